package androidx.compose.material.icons;

public final class R {
}
