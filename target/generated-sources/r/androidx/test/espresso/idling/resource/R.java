package androidx.test.espresso.idling.resource;

public final class R {
}
