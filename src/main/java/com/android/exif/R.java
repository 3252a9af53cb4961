package com.android.exif;

public final class R {

    private R() {}

}
