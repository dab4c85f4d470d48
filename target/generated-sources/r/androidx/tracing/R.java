package androidx.tracing;

public final class R {
}
