package com.ellero.andmcufree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
