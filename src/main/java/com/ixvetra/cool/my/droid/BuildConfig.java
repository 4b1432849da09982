package com.ixvetra.cool.my.droid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
