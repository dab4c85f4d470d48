package androidx.lifecycle.runtime.compose;

public final class R {
}
