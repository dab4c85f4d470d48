package androidx.compose.ui.test.junit4;

public final class R {
}
