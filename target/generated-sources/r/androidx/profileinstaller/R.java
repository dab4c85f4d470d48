package androidx.profileinstaller;

public final class R {
}
