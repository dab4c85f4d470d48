package androidx.compose.ui.text;

public final class R {
}
