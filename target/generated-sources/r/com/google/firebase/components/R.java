package com.google.firebase.components;

public final class R {
}
