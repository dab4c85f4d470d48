package com.google.android.datatransport;

public final class R {
}
