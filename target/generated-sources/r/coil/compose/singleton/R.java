package coil.compose.singleton;

public final class R {
}
