package com.google.android.datatransport.backend.cct;

public final class R {
}
