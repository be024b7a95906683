package com.jaldano.invoicechecker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
