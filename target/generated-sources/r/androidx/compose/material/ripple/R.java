package androidx.compose.material.ripple;

public final class R {
}
