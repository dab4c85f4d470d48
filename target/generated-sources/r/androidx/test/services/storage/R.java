package androidx.test.services.storage;

public final class R {
}
