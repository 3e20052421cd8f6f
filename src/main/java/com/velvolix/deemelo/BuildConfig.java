package com.velvolix.deemelo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
