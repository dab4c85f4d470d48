package com.google.android.gms.cloudmessaging;

public final class R {
}
