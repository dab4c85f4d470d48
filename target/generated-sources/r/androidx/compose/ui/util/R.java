package androidx.compose.ui.util;

public final class R {
}
