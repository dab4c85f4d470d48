package androidx.media3.decoder;

public final class R {
}
