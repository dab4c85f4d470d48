package androidx.compose.runtime;

public final class R {
}
