package androidx.compose.ui.test.manifest;

public final class R {
}
