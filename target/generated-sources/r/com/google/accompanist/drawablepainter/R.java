package com.google.accompanist.drawablepainter;

public final class R {
}
