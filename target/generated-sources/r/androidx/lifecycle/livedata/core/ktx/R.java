package androidx.lifecycle.livedata.core.ktx;

public final class R {
}
