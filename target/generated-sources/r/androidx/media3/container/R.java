package androidx.media3.container;

public final class R {
}
