package com.android.exif;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the EXIF tags of a JPEG stream. The parsing is done by the support library's
 * ExifInterface; this class gives the tags by their numeric ids.
 */
public class ExifInterface {

    /**
     * The orientation tag (0x0112): 1 normal, 3 turned 180, 6 turned 90, 8 turned 270.
     */
    public static final int TAG_ORIENTATION = 0x0112;

    private android.support.media.ExifInterface mExif;

    public ExifInterface() {
    }

    /**
     * Reads the tags of the stream, replacing those read before.
     */
    public void readExif(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new IOException("no stream to read");
        }
        mExif = new android.support.media.ExifInterface(inputStream);
    }

    /**
     * The tag's value, or null when it is missing or not read.
     */
    public Integer getTagIntValue(int tagId) {
        if (mExif == null || tagId != TAG_ORIENTATION
                || mExif.getAttribute(android.support.media.ExifInterface.TAG_ORIENTATION) == null) {
            return null;
        }
        return mExif.getAttributeInt(android.support.media.ExifInterface.TAG_ORIENTATION, 0);
    }

    /**
     * The clockwise rotation in degrees for an orientation value; 0 for the others.
     */
    public static int getRotationForOrientationValue(short orientation) {
        switch (orientation) {
            case 3:
                return 180;
            case 6:
                return 90;
            case 8:
                return 270;
            default:
                return 0;
        }
    }
}
