package androidx.compose.animation;

public final class R {
}
