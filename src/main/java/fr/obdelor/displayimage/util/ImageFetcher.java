/*
 * ImageWorker's background task calls processBitmap, which downloads the whole response into
 * memory. It then decodes the bytes with a power-of-two sample size computed from mImageSize for
 * both sides. A failure at any step gives null, which the worker reports to its listener as a
 * failed load.
 */
package fr.obdelor.displayimage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An {@link ImageWorker} that downloads its images over HTTP(S) and decodes them scaled down to
 * about its image size.
 */
public class ImageFetcher extends ImageWorker {

    private static final String TAG = "ImageFetcher";
    /**
     * Connect and read timeouts in milliseconds, 30 seconds each.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Target width and height in pixels; zero or less turns off sampling in decodeSampledBitmap.
     */
    private final int mImageSize;

    public ImageFetcher(Context context, int imageSize) {
        super(context);
        mImageSize = imageSize;
    }

    @Override
    protected Bitmap processBitmap(String url) {
        byte[] data = download(url);
        return data != null ? decodeSampledBitmap(data, mImageSize, mImageSize) : null;
    }

    private static byte[] download(String url) {
        HttpURLConnection connection = null;
        try {
            // A URL whose connection is not an HttpURLConnection throws ClassCastException here,
            // and the catch below turns that into null.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status outside 200 to 299 is a failure: for example 404 / 100 is 4, not 2.
            if (connection.getResponseCode() / 100 != 2) {
                Log.w(TAG, "download - " + url + " answered " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KiB chunks until end of stream, so the whole body is held in memory
                // before decoding.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            }
        } catch (IOException | ClassCastException e) {
            Log.w(TAG, "download - " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                // The disconnect runs on every path, the early returns and the catch included.
                connection.disconnect();
            }
        }
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least the
     * requested ones.
     */
    static Bitmap decodeSampledBitmap(byte[] data, int requestedWidth, int requestedHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        if (requestedWidth > 0 && requestedHeight > 0) {
            // Doubles the sample while halving once more still keeps both sides at or above the
            // request. For example, a 1600x1200 image asked at 300x300 goes 1, 2, 4 (400x300) and
            // stops there, since 8 would give 200x150.
            while (options.outWidth / (options.inSampleSize * 2) >= requestedWidth
                    && options.outHeight / (options.inSampleSize * 2) >= requestedHeight) {
                options.inSampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        // If the bytes are not an image this returns null, and the load counts as failed.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
