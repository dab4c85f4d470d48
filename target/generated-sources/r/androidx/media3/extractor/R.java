package androidx.media3.extractor;

public final class R {
}
