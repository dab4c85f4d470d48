package androidx.graphics.path;

public final class R {
}
