package coil.compose.base;

public final class R {
}
