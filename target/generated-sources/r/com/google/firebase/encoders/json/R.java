package com.google.firebase.encoders.json;

public final class R {
}
