package com.telranor.telranor.util;

/**
 * This class contains String constants for the LocalBroadcast
 * library for Android.
 */
public final class LocalBroadcastIntent
{
    /**
     * Action broadcasted when an album of images has been added/edited
     */
    public static final String ACTION_UPDATE_ALBUM
            = "com.telranor.telranor.util.LocalBroadcastIntent.ACTION_UPDATE_ALBUM";

    /**
     * Action broadcasted when a single photo has been updated
     */
    public static final String ACTION_UPDATING_PHOTO
            = "com.telranor.telranor.util.LocalBroadcastIntent.ACTION_UPDATING_PHOTO";

    /**
     * Action broadcasted when an image is being uploaded.
     */
    public static final String ACTION_UPLOADING_IMAGE
            = "com.telranor.telranor.util.LocalBroadcastIntent.ACTION_UPLOADING_IMAGE";

    /**
     * Extra key telling whether the upload is still partial.
     */
    public static final String EXTRA_PARTIAL = "com.telranor.telranor.util.LocalBroadcastIntent.EXTRA_PARTIAL";

    /**
     * Constant to put a JSON object inside the extras.
     *
     * <p>Used to put a response JSON object inside the extras of a
     * {@link android.content.Intent Intent}.</p>
     */
    public static final String EXTRA_RESPONSE = "com.telranor.telranor.util.LocalBroadcastIntent.EXTRA_RESPONSE";

    /**
     * Constant to put album id inside intent extras.
     *
     * <p>Used to put album id inside intent extras  {@link android.content.Intent Intent}.</p>
     */
    public static final String EXTRA_ALBUM_ID = "com.telranor.telranor.util.LocalBroadcastIntent.EXTRA_ALBUM_ID";

    /**
     * Constant to put image path inside intent extras.
     *
     * <p>Used to put image path inside intent extras  {@link android.content.Intent Intent}.</p>
     */
    public static final String EXTRA_IMAGE_PATH = "com.telranor.telranor.util.LocalBroadcastIntent.EXTRA_IMAGE_PATH";

    /**
     * Action broadcasted when a media upload has completed.
     */
    public static final String UPLOAD_MEDIA_COMPLETED
            = "com.telranor.telranor.util.LocalBroadcastIntent.UPLOAD_MEDIA_COMPLETED";

    /**
     * Extra key for the type of the object the media belongs to.
     */
    public static final String MEDIABLE_TYPE = "com.telranor.telranor.util.LocalBroadcastIntent.MEDIABLE_TYPE";

    /**
     * Extra key for the id of the object the media belongs to.
     */
    public static final String MEDIABLE_ID = "com.telranor.telranor.util.LocalBroadcastIntent.MEDIABLE_ID";

}
