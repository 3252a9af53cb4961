package com.telranor.telranor.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadStatusDelegate;

/**
 * This class allows to send a media to a specific web path
 */
public class MediaUploadService {


    /**
     * Context
     */
    private Context context;
    /**
     * Media object type
     */
    private String mediableType;
    /**
     * Unique id of the mediable object
     */
    private String mediableId;
    /**
     * Media type, used as the prefix of the form fields
     */
    private String mediaType;
    /**
     * URL to send the media
     */
    private String uploadPath;
    /**
     * File path + file name to be send
     */
    private String mediaURL;
    /**
     * Session token
     */
    private String sessionToken;

    /**
     * The upload service holds its delegates weakly: each running one is kept here until it ends.
     */
    private static final Set<UploadStatusDelegate> sRunningDelegates = new HashSet<>();

    /**
     * Send a media on a webservice.
     *
     * @param context      Context
     * @param mediableType type of the object the media belongs to
     * @param mediableId   id of the object the media belongs to
     * @param mediaType    media type
     * @param uploadPath   URL to send the media (POST)
     * @param mediaURL     file path
     * @param sessionToken session token
     */
    public MediaUploadService(Context context, String mediableType, String mediableId, String mediaType, String uploadPath, String mediaURL, String sessionToken) {
        this.context = context;
        this.mediableType = mediableType;
        this.mediableId = mediableId;
        this.mediaType = mediaType;
        this.uploadPath = uploadPath;
        this.mediaURL = transformMediaURL(mediaURL);
        this.sessionToken = sessionToken;
    }

    /**
     * Start the service to upload the file.
     * A new random UUID is used as the upload id for each upload.
     */
    public void perform() {
        try {
            Log.e("MediaUploadService", "uploadPath: " + uploadPath);
            // Each call gets a fresh id, so calling perform() twice starts two independent uploads
            // rather than replacing one.
            final String uploadId = UUID.randomUUID().toString();
            // The form field names are prefixed with mediaType; for example "photo" gives
            // "photo[media_file]", "photo[mediable_id]" and "photo[mediable_type]".
            new MultipartUploadRequest(context, uploadId, uploadPath)
                    .setUtf8Charset()
                    .setMethod("POST")
                    .addFileToUpload(mediaURL, mediaType + "[media_file]")
                    .addHeader("Mobile-App", "1")
                    .addHeader("Authorization", sessionToken)
                    .addParameter(mediaType + "[mediable_id]", mediableId)
                    .addParameter(mediaType + "[mediable_type]", mediableType)
                    .setNotificationConfig(new UploadNotificationConfig())
                    .setMaxRetries(5)
                    .setDelegate(new UploadStatusDelegate() {
                        {
                            sRunningDelegates.add(this);
                        }

                        @Override
                        public void onProgress(Context context, UploadInfo uploadInfo) {
                        }

                        @Override
                        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                            sRunningDelegates.remove(this);
                            // No broadcast is sent on error or cancel, so listeners only ever hear
                            // about successful uploads.
                            Log.e("MediaUploadService",
                                    "----------- ERROR");
                            // no server response when the request itself failed
                            if (serverResponse != null) {
                                Log.e("MediaUploadService",
                                        "HTTP Server code: "
                                                + String.valueOf(serverResponse.getHttpCode()));
                                Log.e("MediaUploadService", "HTTP Server response: "
                                        + serverResponse.getBodyAsString());
                            }
                        }

                        @Override
                        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                            sRunningDelegates.remove(this);
                            // The intent which said that uploading finished
                            Intent intent = new Intent(LocalBroadcastIntent.UPLOAD_MEDIA_COMPLETED);

                            // Inform the broadcaster
                            intent.putExtra(LocalBroadcastIntent.MEDIABLE_TYPE, mediableType);

                            // Receivers get back the same type and id given to the constructor,
                            // which lets them tell which object's media finished.
                            intent.putExtra(LocalBroadcastIntent.MEDIABLE_ID, mediableId);

                            // LocalBroadcastManager delivers only inside this app's process.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }

                        @Override
                        public void onCancelled(Context context, UploadInfo uploadInfo) {
                            sRunningDelegates.remove(this);
                            Log.e("MediaUploadService",
                                    "----------- CANCELED");
                        }
                    })
                    .startUpload();

        } catch (Exception exc) {
            // Errors while building or starting the request, such as a bad path or URL, are only
            // logged; no delegate callback or broadcast follows.
            Log.e("MediaUploadService", exc.getMessage(), exc);
        }
    }

    /**
     * Delete "file://" from file path.
     *
     * @param mediaURL file path
     * @return file path without "file://"
     */
    private String transformMediaURL(String mediaURL) {
        if (mediaURL.startsWith("file://")) {
            Uri uri = Uri.parse(mediaURL);
            return uri.getPath();
        }
        return mediaURL;
    }
}
