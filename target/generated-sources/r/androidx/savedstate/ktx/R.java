package androidx.savedstate.ktx;

public final class R {
}
