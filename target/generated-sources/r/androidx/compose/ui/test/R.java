package androidx.compose.ui.test;

public final class R {
}
