package androidx.compose.animation.core;

public final class R {
}
