package androidx.documentfile;

public final class R {
}
