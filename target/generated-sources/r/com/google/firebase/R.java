package com.google.firebase;

public final class R {
  public static final class raw {
    public static int firebase_common_keep = 0x7f100000;
  }
}
