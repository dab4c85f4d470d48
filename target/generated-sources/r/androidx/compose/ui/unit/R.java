package androidx.compose.ui.unit;

public final class R {
}
