package androidx.annotation.experimental;

public final class R {
}
