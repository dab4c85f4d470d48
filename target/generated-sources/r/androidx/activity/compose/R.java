package androidx.activity.compose;

public final class R {
}
