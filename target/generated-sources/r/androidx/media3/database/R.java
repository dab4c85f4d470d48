package androidx.media3.database;

public final class R {
}
