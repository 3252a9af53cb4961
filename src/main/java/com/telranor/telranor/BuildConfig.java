package com.telranor.telranor;

/**
 * The build's flags.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
