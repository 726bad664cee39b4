package com.cyvolio.remotedownload;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
