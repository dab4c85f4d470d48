package coil.singleton;

public final class R {
}
