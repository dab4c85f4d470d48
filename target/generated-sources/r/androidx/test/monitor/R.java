package androidx.test.monitor;

public final class R {
}
