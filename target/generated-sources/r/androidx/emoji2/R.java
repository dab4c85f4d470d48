package androidx.emoji2;

public final class R {
}
