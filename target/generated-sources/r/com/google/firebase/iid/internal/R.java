package com.google.firebase.iid.internal;

public final class R {
}
