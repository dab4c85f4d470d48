package androidx.compose.runtime.saveable;

public final class R {
}
