/*
 * Builds real JPEG bytes in memory with ImageIO and, when an orientation is given, splices a
 * minimal EXIF APP1 segment in right after the JPEG's first two bytes, so readers of the EXIF tag
 * see that orientation. The file method writes such bytes to disk and the tests call both
 * together. QueryProvider gives a provider whose subclasses only need to supply query.
 */
package com.telranor.telranor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Real JPEG files for the tests, made here: a small picture, with an EXIF orientation when asked.
 */
public final class Media {

    private Media() {
    }

    /**
     * The picture is a gradient with red rising along x and green rising along y, so turned or
     * cropped copies can be told apart from the original. Orientation 0 returns the plain JPEG
     * without any EXIF segment.
     */
    public static byte[] jpeg(int width, int height, int orientation) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // With x below width, x * 255 / width stays within 0..254 and fits one colour
                // byte; for width 40 and x = 39 it gives 248.
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        byte[] plain = out.toByteArray();
        if (orientation == 0) {
            return plain;
        }
        // APP1 "Exif" with a big-endian TIFF header and IFD0 holding the orientation (0x0112)
        ByteBuffer exif = ByteBuffer.allocate(2 + 2 + 6 + 8 + 2 + 12 + 4);
        // The length field counts itself but not the 0xFFE1 marker: the buffer holds 36 bytes, so
        // the field is 34.
        exif.putShort((short) 0xFFE1).putShort((short) (exif.capacity() - 2));
        exif.put(new byte[]{'E', 'x', 'i', 'f', 0, 0});
        // The TIFF header is big-endian ("MM", 42), and offset 8 puts IFD0 straight after the
        // eight-byte header.
        exif.put(new byte[]{'M', 'M', 0, 42}).putInt(8);
        exif.putShort((short) 1);
        // The single entry has type 3 (SHORT) and count 1, so the value sits left-justified in the
        // four value bytes and is padded with a zero short.
        exif.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0);
        // An offset of 0 means IFD0 is followed by no other IFD.
        exif.putInt(0);
        ByteArrayOutputStream withExif = new ByteArrayOutputStream();
        // The first two bytes are the JPEG start marker, which must stay first; the APP1 segment
        // goes right after it and the rest of the image follows unchanged.
        withExif.write(plain, 0, 2);
        withExif.write(exif.array());
        withExif.write(plain, 2, plain.length - 2);
        return withExif.toByteArray();
    }

    /**
     * The folder is created when needed, and an existing file of that name is overwritten.
     */
    public static File file(File folder, String name, byte[] content) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /**
     * A content provider that only answers queries, in place of one of the device's.
     */
    public abstract static class QueryProvider extends ContentProvider {
        /**
         * onCreate returns true so the provider counts as started; the other operations do nothing
         * and answer null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
