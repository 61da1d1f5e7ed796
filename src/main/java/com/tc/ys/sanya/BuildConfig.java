package com.tc.ys.sanya;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
