package com.solrelin.onlyyou;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
