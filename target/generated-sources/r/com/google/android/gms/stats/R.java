package com.google.android.gms.stats;

public final class R {
}
