package com.valnozo.android.streamthru.gatwick;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
