package androidx.test.annotation;

public final class R {
}
