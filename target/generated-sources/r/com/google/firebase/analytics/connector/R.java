package com.google.firebase.analytics.connector;

public final class R {
}
