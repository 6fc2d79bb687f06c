package com.mirovia.tsbrowser;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
