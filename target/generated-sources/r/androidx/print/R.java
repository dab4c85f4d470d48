package androidx.print;

public final class R {
}
