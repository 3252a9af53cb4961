/*
 * Connects a web page shown in the inherited WebView to native features through named events
 * handled in onUnhandledEvent: image and video picking, media and album uploads, billing,
 * contacts, SMS, video players, a comment box and the side menu. Requests that finish later
 * (activity results, billing setup, permission results, Image, Contacts and Facebook listeners)
 * first store the page's callback name in a field, and the matching listener method reads it back
 * to send the reply. A local broadcast receiver, registered in onResume and removed in onPause,
 * turns upload progress broadcasts into events. Several listener methods reply to mCallback, which
 * every event overwrites, so their reply goes to whichever event arrived last.
 */
package com.telranor.telranor.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.telranor.telranor.Telranor;
import com.telranor.telranor.TelranorApplication;
import com.telranor.telranor.R;
import com.telranor.telranor.activities.AbstractActivity;
import com.telranor.telranor.activities.ContactsActivity;
import com.telranor.telranor.activities.DailymotionPlayerActivity;
import com.telranor.telranor.activities.DefaultActivity;
import com.telranor.telranor.activities.DefaultWithSideMenuActivity;
import com.telranor.telranor.activities.SliderActivity;
import com.telranor.telranor.activities.YoutubePlayerActivity;
import com.telranor.telranor.util.BillingManager;
import com.telranor.telranor.util.Contacts;
import com.telranor.telranor.util.Facebook;
import com.telranor.telranor.util.Image;
import com.telranor.telranor.util.LocalBroadcastIntent;
import com.telranor.telranor.util.MediaUploadService;
import com.telranor.telranor.util.Session;
import com.telranor.telranor.util.UploadPhotosService;
import com.telranor.telranor.util.ValidatePayment;

import io.calnoria.videoplayer.VideoPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Contacts, Image and Facebook listener interfaces so those helpers call straight
 * back into this fragment, which turns each result into a JSON reply.
 */
public class DefaultFragment extends AbstractFragment implements Contacts.ContactsAvailabilityListener, Image.ImageSaveListener, Image.ImageListener, Facebook.FacebookListener {

    private static final String TAG = "DefaultFragment";

    /**
     * Public view fields. setUpViews fills each one only while it is still null, so a view
     * assigned earlier is kept.
     */
    public LinearLayout mCommentBox;
    public Button mSubmitBtn;
    public EditText mCommentTxt;

    /**
     * Request code for the ContactsActivity launch. onActivityResult tells contacts results from
     * video picks by comparing against this value (0) and MEDIA_PICKER_SELECT (1).
     */
    private final static int PICK_CONTACTS_REQUEST_CODE = 0;
    /**
     * Set to true by contacts:pickOne and false by contacts:pickMultiple;
     * onResultContactsAvailability copies it into the picker intent.
     */
    private boolean mPickContactsSingle;
    /**
     * mPickContactsCallback is cleared after every contacts result; mSendSMSCallback is set only
     * when an SMS app resolved the intent, and onResume answers it once.
     */
    private String mPickContactsCallback, mSendSMSCallback;
    private static final int MEDIA_PICKER_SELECT = 1;
    /**
     * Kept across the storage permission request and cleared only in onSelectedVideo.
     */
    private String mPickVideoCallback;

    /**
     * Reuses the app-wide read-storage request code so onRequestPermissionsResult can recognise
     * the grant that a pickVideo event asked for.
     */
    private static final int REQUEST_ACCESS_STORAGE = Telranor.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE;

    /**
     * Read by ProductBillingUpdatesListener once the billing client finishes setup, so it must be
     * set before the BillingManager is created.
     */
    private JSONArray productIds;
    private String mProductDetailsCallback;
    private String mCanBuyCallback;
    /**
     * Replaced on every canBuy, buyProduct or getProductDetails event; the listener handed to the
     * constructor decides what runs when setup finishes.
     */
    private BillingManager billingManager;

    /**
     * Set by the buyProduct event and read when the billing client is ready to start the purchase
     * flow.
     */
    private String productIdToBuy;
    private String mBuyProductCallback;
    /**
     * Session token stored by buyProduct and passed to ValidatePayment for each purchase reported
     * afterwards.
     */
    private String sessionToken;

    /**
     * Assigned at the top of onUnhandledEvent for every event, before the switch. Listener methods
     * that get no callback argument reply to this value.
     */
    String mCallback;

    /**
     * Listener for getProductDetails. Nothing is queried until setup completes, so the details
     * request always follows client setup.
     */
    class ProductBillingUpdatesListener implements BillingManager.BillingUpdatesListener{
        @Override
        public void onBillingClientSetupFinished() {
            billingManager.querySkuDetailsAsync(productIds, new ProductDetailsListener());
        }

        @Override
        public void onConsumeFinished(String token, int result) {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            for (Purchase purchase : purchases) {
            }
        }
    }

    /**
     * Listener for buyProduct. It starts the purchase as soon as setup completes, then validates
     * and reports each purchase the client returns.
     */
    class BuyProductBillingUpdatesListener implements BillingManager.BillingUpdatesListener{
        @Override
        public void onBillingClientSetupFinished() {
            // The product is always bought with the subscription SKU type.
            billingManager.initiatePurchaseFlow(productIdToBuy, BillingClient.SkuType.SUBS);
        }

        @Override
        public void onConsumeFinished(String token, int result) {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            for (Purchase purchase : purchases) {
                Log.e("Product:", purchase.getOrderId());
                try {
                    // Validation is performed with the stored token before the success reply. One
                    // callback is sent per purchase, so a list of two purchases answers
                    // mBuyProductCallback twice.
                    new ValidatePayment(sessionToken, purchase).perform();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("result", "success");
                    sendCallback(mBuyProductCallback, jsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Listener for canBuy. Once setup is done it answers "success" when subscriptions are
     * supported and "failure" otherwise.
     */
    class CanBuyBillingUpdatesListener implements  BillingManager.BillingUpdatesListener{

        @Override
        public void onBillingClientSetupFinished() {
            try {
                JSONObject jsonObject = new JSONObject();
                if (billingManager.areSubscriptionsSupported()) {
                    jsonObject.put("result", "success");
                } else {
                    jsonObject.put("result", "failure");
                }
                sendCallback(mCanBuyCallback, jsonObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConsumeFinished(String token, int result) {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            for (Purchase purchase : purchases) {
            }
        }
    }

    /**
     * Receives the answer to querySkuDetailsAsync and replies to the getProductDetails callback.
     */
    class ProductDetailsListener implements SkuDetailsResponseListener{

        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
            // Only an OK response with a non-null list produces a reply. Any other response code
            // sends nothing to mProductDetailsCallback.
            if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("result", "success");
                    jsonObject.put("productDetailsList", skuDetailsListToJSON(skuDetailsList));
                    sendCallback(mProductDetailsCallback, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Builds a JSON object keyed by SKU id, with price in micro-units and the currency code.
         * For example, SKU "a" at 1.99 EUR becomes {"a":{"price":1990000,"currency":"EUR"}}. A
         * repeated SKU replaces the earlier entry, and an entry whose put fails is left out.
         */
        private JSONObject skuDetailsListToJSON(List<SkuDetails> skuDetailsList) {
            JSONObject jsonArray = new JSONObject();
            for (SkuDetails skuDetails : skuDetailsList) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("price", skuDetails.getPriceAmountMicros());
                    jsonObject.put("currency", skuDetails.getPriceCurrencyCode());
                    jsonArray.put(skuDetails.getSku(), jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonArray;
        }
    } 

    /**
     * Maps four upload-related local broadcasts to events. It is registered only between onResume
     * and onPause, so broadcasts sent while the fragment is paused never reach it.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case LocalBroadcastIntent.ACTION_UPDATE_ALBUM: {
                    try {
                        // A broadcast without an album id reports -1 as album_id.
                        long albumId = intent.getLongExtra(LocalBroadcastIntent.EXTRA_ALBUM_ID, -1);
                        boolean partial = intent.getBooleanExtra(LocalBroadcastIntent.EXTRA_PARTIAL, false);

                        try {
                            JSONObject jsonData = new JSONObject();
                            jsonData.put("album_id", albumId);
                            jsonData.put("partial", partial);
                            // Reports the end of an album upload with the album id and whether
                            // only part of it succeeded (false when the extra is absent).
                            sendEvent("imagesUploadEnded", jsonData, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } catch (NumberFormatException exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case LocalBroadcastIntent.ACTION_UPDATING_PHOTO: {
                    try {
                        long albumId = intent.getLongExtra(LocalBroadcastIntent.EXTRA_ALBUM_ID, -1);
                        String imagePath = intent.getStringExtra(LocalBroadcastIntent.EXTRA_IMAGE_PATH);
                        String responseString = intent.getStringExtra(LocalBroadcastIntent.EXTRA_RESPONSE);
                        try {
                            JSONObject jsonData = new JSONObject();
                            jsonData.put("album_id", albumId);
                            jsonData.put("image", imagePath);
                            // The server response is attached only when present, parsed into a
                            // JSON object. A string that is not a JSON object throws
                            // JSONException, and then the whole event is dropped.
                            if (responseString != null) {
                                JSONObject responseJSON = new JSONObject(responseString);
                                jsonData.put("responseJSON", responseJSON);
                            }
                            sendEvent("uploadedImageToAlbum", jsonData, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (NumberFormatException exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case LocalBroadcastIntent.ACTION_UPLOADING_IMAGE: {
                    try {
                        long albumId = intent.getLongExtra(LocalBroadcastIntent.EXTRA_ALBUM_ID, -1);
                        String imagePath = intent.getStringExtra(LocalBroadcastIntent.EXTRA_IMAGE_PATH);

                        try {
                            JSONObject jsonData = new JSONObject();
                            jsonData.put("album_id", albumId);
                            jsonData.put("image", imagePath);
                            // Reports that an image upload started, with the album id and the
                            // local image path.
                            sendEvent("uploadingImageToAlbum", jsonData, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (NumberFormatException exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case LocalBroadcastIntent.UPLOAD_MEDIA_COMPLETED:
                    // Builds the event name from the type and id extras. For example, type "post"
                    // and id "42" give "uploadMediaCompleted-post-42"; a missing extra is
                    // concatenated as the text "null". No data is sent.
                    String methodName = "uploadMediaCompleted-";
                    String mediableType = intent.getStringExtra(LocalBroadcastIntent.MEDIABLE_TYPE);
                    methodName += mediableType + "-";
                    methodName += intent.getStringExtra(LocalBroadcastIntent.MEDIABLE_ID);
                    sendEvent(methodName, null, null);
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Enables pinch zoom in the page while hiding the on-screen zoom buttons.
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setDisplayZoomControls(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterReceivers in onPause, so the receiver is registered exactly while
        // the fragment is resumed.
        registerReceivers();

        // when coming back after a sendSMS event, we send the callback
        if (mSendSMSCallback != null) {
            try {
                JSONObject response = new JSONObject();
                // The SMS app was started with startActivity, not for a result, so returning here
                // is the only signal available. The reply says "sent" in every case.
                response.put("result", "sent");
                sendCallback(mSendSMSCallback, response);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Cleared in finally so a later resume never answers the same callback again, even
                // if building the reply failed.
                mSendSMSCallback = null;
            }
        }

        // if we come from a notification, we launch the event processing
        FragmentActivity parentActivity = getActivity();
        // Only a side-menu activity carries notification data. Its "notification" object is
        // forwarded as an event.
        if (parentActivity != null) {
            if (parentActivity instanceof DefaultWithSideMenuActivity) {
                DefaultWithSideMenuActivity activity = (DefaultWithSideMenuActivity) parentActivity;
                JSONObject notification = activity.getDataNotification();

                if (notification != null) {
                    // optJSONObject yields null when the key is missing or is not an object; in
                    // that case no event is sent.
                    JSONObject jo = notification.optJSONObject("notification");
                    if (jo != null) sendEvent("notification:received", jo, null);
                }

                // we make sure we won't handle the notification twice
                activity.setDataNotification(null);
            }
        }
    }

    @Override
    public void onPause() {
        // Removes the receiver before the superclass pauses, mirroring registration in onResume.
        unregisterReceivers();
        super.onPause();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Contacts results: OK sends the picked contacts and cancel sends null data. Any other
        // result code sends nothing, but the callback is still cleared below.
        if (requestCode == PICK_CONTACTS_REQUEST_CODE) {
            JSONObject response = null;
            switch (resultCode) {
                case Activity.RESULT_OK:
                    try {
                        // ContactsActivity returns its selection as a JSON string. A parse failure
                        // skips the reply.
                        final String contactsString = data.getStringExtra(ContactsActivity.CONTACTS_EXTRA);
                        response = new JSONObject(contactsString);
                        sendCallback(mPickContactsCallback, response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    sendCallback(mPickContactsCallback, null);
                    break;
                default:
                    break;
            }
            // Reset the callback.
            mPickContactsCallback = null;
        } else if (requestCode == MEDIA_PICKER_SELECT && resultCode == Activity.RESULT_OK) {
            // Only a successful video pick is handled here. A cancelled pick goes to the
            // superclass and leaves mPickVideoCallback set.
            onSelectedVideo(data);
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves the picked URI to a MediaStore id, loads that video's mini thumbnail, and replies
     * with the URI, a time-based path and the thumbnail as a base64 data URI.
     */
    void onSelectedVideo(Intent data) {
        Uri selectedMediaUri = data.getData();
        Log.d(TAG, "selectedMediaUri = " + String.valueOf(selectedMediaUri));

        int videoId = getVideoId(selectedMediaUri);
        Log.d(TAG, "Video Id = " + videoId);

        Bitmap thumb = getVideoThumbnail(videoId);
        Log.d(TAG, "thumb = " + thumb);

        Date date = new Date();
        // Six slash-separated fields: year, month, day, 12-hour-clock hour, minutes and seconds,
        // formatted in the default locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd/hh/mm/ss");
        String fileName = format.format(date);

        JSONObject response = new JSONObject();
        try {
            response.put("result", "success");
            response.put("videoURL", selectedMediaUri);
            response.put("path", fileName);
            response.put("base64Image", completeBase64ImageFromBitmap(thumb));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCallback(mPickVideoCallback, response);
        // Cleared after replying so a later stray result cannot answer the same page callback.
        mPickVideoCallback = null;
    }

    private String completeBase64ImageFromBitmap(Bitmap imageBitmap) {
        // Prefixes the encoded bitmap so the page can use the string directly as an image data
        // URI.
        return "data:image/jpg;base64," + Image.getInstance().base64ImageFromBitmap(imageBitmap);
    }

    /**
     * Queries the picked URI with every column and reads the _ID column from the first row.
     * getVideoThumbnail needs this id.
     */
    private int getVideoId(Uri uri) {
        Cursor cursor = getActivity().getApplicationContext().getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();

        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
        cursor.close();
        return id;
    }

    private Bitmap getVideoThumbnail(int id) {
        ContentResolver crThumb = getActivity().getApplicationContext().getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 keeps the mini thumbnail at its full decoded size, with no
        // downsampling.
        options.inSampleSize = 1;
        return MediaStore.Video.Thumbnails.getThumbnail(crThumb, id, MediaStore.Video.Thumbnails.MINI_KIND, options);
    }

    @Override
    protected void setUpViews(View view) {
        super.setUpViews(view);

        if (mCommentBox == null)
            mCommentBox = (LinearLayout) view.findViewById(R.id.footer_comment_box);
        if (mSubmitBtn == null)
            mSubmitBtn = (Button) view.findViewById(R.id.button_submit);
        if (mCommentTxt == null)
            mCommentTxt = (EditText) view.findViewById(R.id.edit_text_comment);
    }

    @Override
    protected void setUpListeners() {
        // The submit button sends commentBox:submit carrying the field's current text. No listener
        // is attached when the layout has no button.
        if (mSubmitBtn != null) {
            mSubmitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject jsonData = new JSONObject();
                    try {
                        jsonData.put("text", mCommentTxt.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    sendEvent("commentBox:submit", jsonData, null);
                }
            });
        }
    }

    /**
     * Both hooks report that nothing was handled here.
     */
    @Override
    protected boolean onUnhandledMessage(JSONObject data) {
        return false;
    }

    @Override
    protected boolean onUnhandledCallback(String methodName, JSONObject data) {
        return false;
    }

    /**
     * Dispatches page events by name. Every named case returns true; unknown names are passed to
     * the superclass and its result is returned.
     */
    @Override
    protected boolean onUnhandledEvent(String methodName, JSONObject data, String callback) {
        this.mCallback = callback;
        JSONObject dataResponse;
        // getActivity() may return null, which is why most cases below check activity before using
        // it.
        final AbstractActivity activity = (AbstractActivity) getActivity();

        switch (methodName) {
            // A camera request carries this event's callback, so didSelectedImage answers it
            // directly. A gallery request passes null, so its answer goes to mCallback. Other
            // sources are only logged in debug builds.
            case "imagePathFromSource":
                try {
                    if (data != null) {

                        String source = data.getString("source");
                        if ("camera".equals(source)) {
                            createImageObject(Image.REQUEST_CAMERA, callback);
                        } else if ("gallery".equals(source)) {
                            createImageObject(Image.REQUEST_GALLERY, null);
                        } else {
                            if (Telranor.DEBUG) {
                                Log.d(TAG, "source " + source + " is not defined in DefaultFragment");
                            }
                        }

                    } else {
                        if (Telranor.DEBUG) {
                            Log.d(TAG, "data is null in event ImagePathFromSource");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "pickVideo":
                    // Stored before the permission check so the callback survives the permission
                    // dialog. onRequestPermissionsResult opens the picker once access is granted.
                    mPickVideoCallback = callback;
                    if (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_ACCESS_STORAGE);
                    }else {
                        createVideoPickerObject();
                    }
                break;
            case "uploadMedia":

                try {
                    if (data != null) {
                        // All six keys are required; a missing one throws JSONException and no
                        // reply is sent.
                        String mediableType = data.getString("mediableType"),
                                mediableId = data.getString("mediableId"),
                                mediaType = data.getString("mediaType"),
                                uploadPath = data.getString("uploadPath"),
                                sessionToken = data.getString("sessionToken"),
                                mediaURL = data.getString("mediaURL");
                        MediaUploadService uploadService = new MediaUploadService(getContext(), mediableType, mediableId, mediaType, uploadPath, mediaURL, sessionToken);
                        uploadService.perform();

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("result", "success");
                        // Success is replied once perform() returns. A later
                        // UPLOAD_MEDIA_COMPLETED broadcast, if received, becomes its own event.
                        sendCallback(callback, jsonObject);

                    } else {
                        if (Telranor.DEBUG) {
                            Log.d(TAG, "data is null in event UploadMedia");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "canBuy":
                // No key is read, but the event is ignored without data. The reply comes from
                // CanBuyBillingUpdatesListener once the client is set up.
                if (data != null) {
                    mCanBuyCallback = callback;
                    billingManager = new BillingManager(activity, new CanBuyBillingUpdatesListener());
                } else {
                    if (Telranor.DEBUG) {
                        Log.d(TAG, "data is null in event canBuy");
                    }
                }
                break;

            case "buyProduct":
                try {
                    if (data != null) {
                        mBuyProductCallback = callback;
                        // productId and sessionToken must be stored before the BillingManager is
                        // created, because its listener reads them when setup finishes.
                        this.productIdToBuy = data.getString("productId");
                        this.sessionToken = data.getString("sessionToken");
                        billingManager = new BillingManager(activity, new BuyProductBillingUpdatesListener());
                    } else {
                        if (Telranor.DEBUG) {
                            Log.d(TAG, "data is null in event buyProduct");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "getProductDetails":
                try {
                    if (data != null) {
                        mProductDetailsCallback = callback;
                        // A missing or non-array productIds throws before a BillingManager is
                        // created, so no reply follows.
                        this.productIds = data.getJSONArray("productIds");
                        billingManager = new BillingManager(activity, new ProductBillingUpdatesListener());
                    } else {
                        if (Telranor.DEBUG) {
                            Log.d(TAG, "data is null in event getProductDetails");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "imagesPathFromGallery":
                // Goes through createImageObject, which uses a fixed limit of 20 images; the
                // selection arrives in didSelectedImages.
                createImageObject(Image.REQUEST_MULTIPLE_GALLERY, null);
                break;

            case "saveImageAtPath":
                try {
                    if (data != null) {

                        String imagePath = data.getString("path");
                        Uri imageUri = Uri.parse(imagePath);
                        // The bitmap is loaded from the given URI and saved. The outcome arrives
                        // in onImageSaved, which replies to mCallback, set to this event's
                        // callback above.
                        Bitmap bitmap = Image.imageAtPath(mContext, imageUri);
                        Image.getInstance().saveBitmap(activity, null, bitmap, null, null, this);

                    } else {
                        if (Telranor.DEBUG) {
                            Log.d(TAG, "data is null in event SaveImageAtPath");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "pageChanged":
                String context = null;

                if (data != null) {
                    // The page name is optional; without it, null is passed as the context.
                    context = data.optString("page", null);
                }
                Session.getInstance(mContext).setBugsnagContext(mContext.getClass(), getClass(), context);
                break;

            case "base64ImageAtPath":
                if (data != null) {
                    try {
                        String imagePath = data.getString("path");
                        Uri imageUri = Uri.parse(imagePath);
                        // Only a DefaultActivity context is asked for the base64 data. Any other
                        // context, or a null answer, falls through to Image.saveImage, which
                        // answers through onAccessStorage with this callback.
                        String base64Data = mContext != null && mContext instanceof DefaultActivity ? ((DefaultActivity) mContext).base64AtUri(imageUri) : null;
                        dataResponse = new JSONObject();
                        if (base64Data != null) {
                            String result = "success";
                            // An empty string from the activity is reported as "failure", still
                            // with the empty base64Image.
                            if (base64Data.equals("")) {
                                result = "failure";
                            }
                            try {
                                dataResponse.put("result", result);
                                dataResponse.put("base64Image", base64Data);
                                sendCallback(callback, dataResponse);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Image.getInstance().saveImage(mContext, imageUri, callback, this);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case "sessionChanged":
                if (data != null) {
                    // Both keys are optional, and optString with a null fallback leaves missing
                    // keys as null before they are stored in the session.
                    String host = data.optString("baseUrl", null);
                    String userId = data.optString("userId", null);

                    Session.getInstance(mContext).setSession(userId, host);

                    // A registration id is requested only once a user id is known.
                    if (userId != null && activity != null) {
                        activity.getRegistrationId();
                    }
                }
                break;

            case "sidemenu:disable":
                // The five sidemenu cases apply only to a side-menu activity and run the drawer
                // change through runOnUiThread so the view call happens on the main thread.
                if (activity != null && activity instanceof DefaultWithSideMenuActivity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((DefaultWithSideMenuActivity) activity).setDrawerState(false);
                        }
                    });
                }
                break;

            case "sidemenu:enable":
                if (activity != null && activity instanceof DefaultWithSideMenuActivity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((DefaultWithSideMenuActivity) activity).setDrawerState(true);
                        }
                    });
                }
                break;

            case "sidemenu:show":
                if (activity != null && activity instanceof DefaultWithSideMenuActivity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((DefaultWithSideMenuActivity) activity).setDrawerVisible(true);
                        }
                    });
                }
                break;

            case "sidemenu:hide":
                if (activity != null && activity instanceof DefaultWithSideMenuActivity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((DefaultWithSideMenuActivity) activity).setDrawerVisible(false);
                        }
                    });
                }
                break;

            case "sidemenu:toggle":
                if (activity != null && activity instanceof DefaultWithSideMenuActivity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((DefaultWithSideMenuActivity) activity).setDrawerToggle();
                        }
                    });
                }
                break;

            case "commentBox:show":
                if (activity != null) {
                    // setCommentBoxShow reads placeholderText, focus and submitText from data.
                    setCommentBoxShow(data);
                }
                break;

            case "commentBox:clear":
                if (activity != null) {
                    clearEditText();
                }
                if (getActivity() instanceof AbstractActivity) {
                    clearEditText();
                }
                break;

            case "commentBox:hide":
                if (activity != null) {
                    // hideCommentBox acts only while the box is visible, so hiding twice is
                    // harmless.
                    hideCommentBox();
                }
                break;

            case "canUpload": {
                JSONObject response = new JSONObject();
                try {
                    // The value is the inverse of the global UPLOAD_PENDING flag: true when no
                    // upload is pending.
                    response.put("value", !Telranor.UPLOAD_PENDING);
                    sendCallback(callback, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }

            case "pickImagesFromGallery":
                if (data != null) {
                    try {
                        // The page chooses the limit here, unlike imagesPathFromGallery. The
                        // selection is answered through didSelectedImages to mCallback.
                        int limit = data.getInt("limit");
                        Image.getInstance().pickImagesFromGallery(mContext, limit, this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case "uploadToAlbum":
                if (data != null) {
                    try {
                        // album_id is expected as a decimal string, e.g. "15" becomes 15L. images,
                        // headers and texts must all be present, or JSONException stops the
                        // upload.
                        long albumId = Long.parseLong(data.getString("album_id"));
                        JSONArray photos = data.getJSONArray("images");
                        JSONObject headers = data.getJSONObject("headers");

                        String headerAuthString = "";
                        String headerMobileAppString = "";
                        String headerMobileAppVersionString = "";

                        // headers
                        if (headers != null) {
                            // optString yields an empty string for a missing header, and
                            // uploadToAlbum leaves empty values out of the service intent.
                            headerAuthString = headers.optString("Authorization");
                            headerMobileAppString = headers.optString("Mobile-App");
                            headerMobileAppVersionString = headers.optString("Mobile-App-Version");
                        }

                        String runningString = "";
                        String successString = "";
                        String failureString = "";
                        String partialSuccessString = "";

                        //texts
                        JSONObject texts = data.getJSONObject("texts");
                        if (texts != null) {
                            // Texts missing from the object also become empty strings and are
                            // omitted from the intent.
                            runningString = texts.optString("running");
                            successString = texts.optString("success");
                            failureString = texts.optString("failure");
                            partialSuccessString = texts.optString("partial");
                        }

                        uploadToAlbum(Session.getInstance(mContext).getBaseUrl(), albumId, photos, headerAuthString, headerMobileAppString, headerMobileAppVersionString, runningString, successString, failureString, partialSuccessString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;

            case "thirdPartyAuth":
                try {
                    if (data != null) {
                        String provider = data.getString("provider");
                        // Only the "facebook" provider is acted on, with an optional scope array.
                        // The result arrives later in onLogIn as a thirdPartyAuthResult event, not
                        // as a callback reply.
                        if (provider.equals("facebook")) {
                            JSONArray jsonArray = data.optJSONArray("scope");
                            Facebook.getInstance(mContext).login(this, jsonArray);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case "contacts:pickMultiple":
                // The callback and the single/multiple choice are stored first;
                // onResultContactsAvailability then opens the picker or replies with null.
                mPickContactsCallback = callback;
                mPickContactsSingle = false;
                if (activity != null) {
                    Contacts.getInstance().getContactsAvailability(activity, this);
                }
                break;

            case "contacts:pickOne":
                mPickContactsCallback = callback;
                mPickContactsSingle = true;
                if (activity != null) {
                    Contacts.getInstance().getContactsAvailability(activity, this);
                }
                break;

            case "sendSMS":
                // Both data and a callback are required, because the reply is sent later from
                // onResume.
                if (data != null && callback != null) {
                    try {
                        final JSONArray phoneNumbers = data.getJSONArray("phone_numbers");
                        final String smsBody = data.getString("message");
                        String smsNumbers = "";
                        // Numbers are joined with a trailing comma, e.g. ["111","222"] gives
                        // "smsto:111,222,".
                        for (int i = 0, n = phoneNumbers.length(); i < n; i++) smsNumbers += phoneNumbers.getString(i) + ",";

                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        sendIntent.setData(Uri.parse("smsto:" + smsNumbers));
                        sendIntent.putExtra("sms_body", smsBody);
                        sendIntent.putExtra("exit_on_sent", true);

                        // The callback is stored and the SMS app started only when some app can
                        // handle the intent; otherwise no reply is ever sent.
                        if (sendIntent.resolveActivity(mContext.getPackageManager()) != null) {
                            mSendSMSCallback = callback;
                            startActivity(sendIntent);
                        }
                    } catch (JSONException e) {
                        if (Telranor.DEBUG) Log.w(TAG, "onUnhandledEvent sendSMS - possible issues: \n" +
                            "\t- missing phone_numbers field or not an array, " +
                            "\t- missing message field or not a string.");
                        e.printStackTrace();
                    }
                }
                break;

            case "playVideo":
                if (data != null) {
                    try {
                        String source = data.getString("source");
                        // video_id is read for every source. For "telranor" it is passed to the
                        // player as the URL extra.
                        String videoUrl = data.getString("video_id");
                        Intent videoIntent = null;
                        // YouTube and Dailymotion players receive the value as "video_id". An
                        // unknown source leaves videoIntent null, so nothing starts.
                        if (source.equals("youtube")) {
                            videoIntent = new Intent(mContext, YoutubePlayerActivity.class);
                            videoIntent.putExtra("video_id", videoUrl);
                        } else if (source.equals("dailymotion")) {
                            videoIntent = new Intent(mContext, DailymotionPlayerActivity.class);
                            videoIntent.putExtra("video_id", videoUrl);
                        } else if (source.equals("telranor")) {
                            videoIntent = new Intent(mContext, VideoPlayerActivity.class);
                            videoIntent.putExtra(VideoPlayerActivity.EXTRA_URL, videoUrl);
                        } else if (Telranor.DEBUG) {
                            Log.d(TAG, "error for value in data for playVideo events");
                        }

                        if (videoIntent != null && videoUrl != null) {
                            startActivity(videoIntent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case "pageContentLoaded":
                // Marks the first launch as done, then fades the splash screen on the UI thread
                // when a side-menu activity hosts the fragment.
                TelranorApplication.setFirstLaunch();
                if (activity != null && activity instanceof DefaultWithSideMenuActivity ) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((DefaultWithSideMenuActivity) activity).fadeSplashscreen();
                        }
                    });
                }
                break;

            case "wsblockingloader:setVisible":
                if (activity != null) {
                    // A missing "visible" key, or no data, hides the loader.
                    activity.setWSBlockingLoaderVisible(data != null && data.optBoolean("visible", false));
                }
                break;

            case "wsloader:setVisible":
                // Same visibility rule as the blocking loader, applied only to a side-menu
                // activity's progress bar.
                if (activity != null && activity instanceof DefaultWithSideMenuActivity ) {
                    ((DefaultWithSideMenuActivity)activity).setWSProgressBar(data != null && data.optBoolean("visible", false));
                }
                break;

            case "getCountryPhoneInformation":
                // The phone information is computed only when there is a callback to receive it.
                if ( callback != null ) {
                    sendCallback(callback, getCountryPhoneInformation());
                }
                break;
            case "displayNativeSlider":
                Intent intent = new Intent(getActivity(), SliderActivity.class);
                // The whole event payload is passed to SliderActivity as a JSON string extra named
                // "data".
                intent.putExtra("data",data.toString());
                startActivity(intent);
                break;
            default:
                return super.onUnhandledEvent(methodName, data, callback);
        }
        // Tells the superclass the event was consumed.
        return true;
    }

    // typeImage: Image.REQUEST_GALLERY (one image), REQUEST_MULTIPLE_GALLERY (several) or REQUEST_CAMERA
    public void createImageObject(int typeImage, String callback){
        // Any other value is ignored.
        switch (typeImage){
            // Single gallery picks and camera captures share pickImageFromSource; the callback is
            // forwarded so didSelectedImage can answer it.
            case Image.REQUEST_GALLERY:
            case Image.REQUEST_CAMERA:
                Image.getInstance().pickImageFromSource(mContext, typeImage, this, callback);
                break;
            case Image.REQUEST_MULTIPLE_GALLERY:
                // Multiple selection is capped at 20 images for callers that go through this
                // method.
                Image.getInstance().pickImagesFromGallery(mContext, 20, this);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the system picker over external video media. The result returns to onActivityResult
     * with MEDIA_PICKER_SELECT.
     */
    public void createVideoPickerObject(){
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        startActivityForResult(intent, MEDIA_PICKER_SELECT);
    }

    /**
     * Maps the save status to "success", "disabled" or "failure" and replies to mCallback. A
     * status not listed leaves the reply empty.
     */
    @Override
    public void onImageSaved(Image.SaveStatusCode statusCode) {
        JSONObject data = new JSONObject();
        try {
            switch (statusCode) {
                case SAVE_OK:
                    data.put("result", "success");
                    break;

                case SAVE_ERROR_UNAVAILABLE:
                    data.put("result", "disabled");
                    break;

                case SAVE_ERROR_IO:
                    data.put("result", "failure");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCallback(mCallback, data);
    }

    /**
     * Both disabled and failure are reported as "refused". The path is added when known. An
     * explicit callback, as passed by camera requests, takes precedence over mCallback.
     */
    @Override
    public void didSelectedImage(Image.ResultSaveCode resultSaveCode, Uri pathImage, String callback) {
        JSONObject data = new JSONObject();
        try {
            switch (resultSaveCode) {
                case RESULT_SUCCESS:
                    data.put("result", "success");
                    break;
                case RESULT_DISABLED:
                case RESULT_FAILURE:
                    data.put("result", "refused");
                    break;
            }

            if (pathImage != null) {
                data.put("path", pathImage.toString());
            }

            if (callback != null) {
                sendCallback(callback, data);
            }else {
                sendCallback(mCallback, data);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same result mapping as for a single image. The selected URIs go into an "images" array,
     * serialised through their string form, and the reply always goes to mCallback.
     */
    @Override
    public void didSelectedImages(Image.ResultSaveCode resultSaveCode, ArrayList<Uri> pathImages) {
        JSONObject data = new JSONObject();
        try {
            switch (resultSaveCode) {
                case RESULT_SUCCESS:
                    data.put("result", "success");
                    break;
                case RESULT_DISABLED:
                case RESULT_FAILURE:
                    data.put("result", "refused");
                    break;
            }

            if (pathImages != null) {
                JSONArray images = new JSONArray();
                for (Uri uri : pathImages) images.put(uri);
                data.put("images", images);
            }

            sendCallback(mCallback, data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Denied access is reported under the key "error", not "result". When access is enabled the
     * image is read as base64, and an empty result is reported as "failure". The reply goes to the
     * callback argument, not to mCallback.
     */
    @Override
    public void onAccessStorage(int codeAccess, Uri pathImage, String callback) {
        JSONObject data = new JSONObject();
        try {
            switch (codeAccess) {
                case Image.ImageListener.ACCESS_STORAGE_DISABLED:
                    data.put("result", "disabled");
                    break;
                case Image.ImageListener.ACCESS_STORAGE_DENIED:
                    data.put("error", "refused");
                    break;
                case Image.ImageListener.ACCESS_STORAGE_ENABLED:
                    String b64Data = Image.getInstance().base64ImageAtPath(mContext, pathImage);

                    String value = "success";
                    if (b64Data.equals("")) {
                        value = "failure";
                    }

                    data.put("result", value);
                    data.put("base64Image", b64Data);
                    break;
            }

            sendCallback(callback, data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply always has success:false. Denied and disabled add an error reason; any other code
     * sends success:false alone.
     */
    @Override
    public void onAccessCameraResult(int accessResultCode) {
        try {
            JSONObject data = new JSONObject();
            data.put("success", false);
            switch (accessResultCode) {
                case Image.ImageListener.ACCESS_CAMERA_DENIED:
                    data.put("error", "refused");
                    break;
                case Image.ImageListener.ACCESS_CAMERA_DISABLED:
                    data.put("error", "disabled");
                    break;
            }

            sendCallback(mCallback, data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as the camera result, for storage access during image saving.
     */
    @Override
    public void onAccessStorageResult(int accessResultCode) {
        try {
            JSONObject data = new JSONObject();
            data.put("success", false);
            switch (accessResultCode) {
                case Image.ImageSaveListener.ACCES_STORAGE_RESULT_DENIED:
                    data.put("error", "refused");
                    break;
                case Image.ImageSaveListener.ACCES_STORAGE_RESULT_DISABLED:
                    data.put("error", "disabled");
                    break;
            }

            sendCallback(mCallback, data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the upload parameters into an intent for UploadPhotosService. Only non-empty header
     * and text strings become extras, so the service sees absent keys rather than empty values.
     */
    protected void uploadToAlbum(String baseUrl, long albumId, JSONArray photos, String authString, String mobileAppNameString, String mobileAppVersionString, String runningString, String successString, String failureString, String partialSuccessString) {
        Intent uploadServiceIntent = new Intent(mContext, UploadPhotosService.class);
        uploadServiceIntent.putExtra(UploadPhotosService.EXTRAS_BASE_URL, baseUrl);
        uploadServiceIntent.putExtra(UploadPhotosService.EXTRAS_ALBUM_ID, albumId);

        // headers
        if (!authString.isEmpty()) {
            uploadServiceIntent.putExtra(UploadPhotosService.EXTRAS_HEADER_AUTH, authString);
        }
        if (!mobileAppNameString.isEmpty()) {
            uploadServiceIntent.putExtra(UploadPhotosService.EXTRAS_HEADER_MOBILEAPP, mobileAppNameString);
        }
        if (!mobileAppVersionString.isEmpty()) {
            uploadServiceIntent.putExtra(UploadPhotosService.EXTRAS_HEADER_MOBILEAPPVERSION, mobileAppVersionString);
        }

        // texts
        if (!runningString.isEmpty()) {
            uploadServiceIntent.putExtra(UploadPhotosService.EXTRAS_RUNNING_TEXT, runningString);
        }
        if (!successString.isEmpty()) {
            uploadServiceIntent.putExtra(UploadPhotosService.EXTRAS_SUCCESS_TEXT, successString);
        }
        if (!failureString.isEmpty()) {
            uploadServiceIntent.putExtra(UploadPhotosService.EXTRAS_FAILURE_TEXT, failureString);
        }
        if (!partialSuccessString.isEmpty()) {
            uploadServiceIntent.putExtra(UploadPhotosService.EXTRAS_PARTIAL_SUCCESS_TEXT, partialSuccessString);
        }

        // photos
        int imagesCount = photos.length();
        // The service starts only when at least one photo is listed; an empty array only logs a
        // warning in debug builds.
        if (imagesCount > 0) {
            ArrayList<String> photosArray = new ArrayList<>();

            for (int i = 0; i < imagesCount; i++) {
                try {
                    // An entry that getString cannot read is skipped and logged in debug builds,
                    // and the rest are still uploaded.
                    photosArray.add(photos.getString(i));
                } catch (JSONException e) {
                    if (Telranor.DEBUG) {
                        Log.w(TAG, "onHandleIntent: photo " + i + " cannot be parsed or id field is missing.");
                        e.printStackTrace();
                    }
                }
            }

            uploadServiceIntent.putExtra(UploadPhotosService.EXTRAS_PHOTOS_ARRAY, photosArray);
            mContext.startService(uploadServiceIntent);
        } else {
            if (Telranor.DEBUG) Log.w(TAG, "uploadToAlbum: no photo to upload. Photos : " + photos.toString());
        }
    }

    @Override
    protected int getLayoutToInflate() {
        // Layout inflated by the superclass; it must contain the comment box views looked up in
        // setUpViews.
        return R.layout.default_fragment;
    }

    /**
     * Runs on the UI thread. Missing keys give an empty hint and button text and no keyboard. The
     * box is made visible only after the field and button are configured.
     */
    private void setCommentBoxShow(final JSONObject data) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCommentTxt.setHint(data.optString("placeholderText", ""));
                showKeyboard(data.optBoolean("focus", false));
                mCommentTxt.setFocusable(true);
                mSubmitBtn.setText(data.optString("submitText", ""));
                mCommentBox.setVisibility(View.VISIBLE);
            }
        });
    }

    private void clearEditText() {
        // The keyboard is hidden first; clearing the text and focus is then posted to the UI
        // thread, and the null check covers layouts without the field.
        showKeyboard(false);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCommentTxt != null) {
                    mCommentTxt.getText().clear();
                    mCommentTxt.clearFocus();
                }
            }
        });
    }

    /**
     * Showing is posted to the text field with a 100 ms delay, while hiding runs at once using the
     * field's window token.
     */
    private void showKeyboard(boolean show) {
        final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            mCommentTxt.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imm.showSoftInput(mCommentTxt, 0);
                }
            }, 100);

        } else {
            imm.hideSoftInputFromWindow(mCommentTxt.getWindowToken(), 0);
        }
    }

    private void hideCommentBox() {
        // Acts only while the box is visible. It clears the field and keyboard before removing the
        // box from layout with GONE.
        if (mCommentBox != null && mCommentBox.getVisibility() == View.VISIBLE) {
            clearEditText();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCommentBox.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The same receiver is registered once per action, so each filter delivers to one onReceive.
     */
    private void registerReceivers() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        broadcastManager.registerReceiver(mLocalBroadcastReceiver, new IntentFilter(LocalBroadcastIntent.ACTION_UPDATE_ALBUM));
        broadcastManager.registerReceiver(mLocalBroadcastReceiver, new IntentFilter(LocalBroadcastIntent.ACTION_UPDATING_PHOTO));
        broadcastManager.registerReceiver(mLocalBroadcastReceiver, new IntentFilter(LocalBroadcastIntent.ACTION_UPLOADING_IMAGE));
        broadcastManager.registerReceiver(mLocalBroadcastReceiver, new IntentFilter(LocalBroadcastIntent.UPLOAD_MEDIA_COMPLETED));
    }

    private void unregisterReceivers() {
        // A single unregister call removes the receiver from all four filters registered above.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocalBroadcastReceiver);
    }

    @Override
    public void onLogIn(JSONObject data, int status) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("provider", "facebook");
            switch (status) {
                case Facebook.FacebookListener.LOGIN_ERROR:
                    jsonObject.put("success", false);
                    jsonObject.put("errorCode", status);
                    break;
                case Facebook.FacebookListener.LOGIN_CANCELLED:
                    jsonObject.put("success", false);
                    jsonObject.put("errorCode", "cancelled");
                    break;
                case Facebook.FacebookListener.LOGIN_SUCCESS:
                    jsonObject.put("success", true);

                    Iterator<String> keys = data.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        jsonObject.put(key, data.getJSONObject(key));
                    }
                    break;
            }

            sendEvent("thirdPartyAuthResult", jsonObject, null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultContactsAvailability(boolean available, int status) {
        if (!available && status != -2) {
            sendCallback(mPickContactsCallback, null);
            mPickContactsCallback = null;
        } else {
            final Intent intent = new Intent(mContext, ContactsActivity.class);
            intent.putExtra(ContactsActivity.SINGLE_PICK_EXTRA, mPickContactsSingle);
            startActivityForResult(intent, PICK_CONTACTS_REQUEST_CODE);
        }
    }

    /**
     * Looks up the SIM country code as a string resource name in this package and falls back to
     * the default locale's country in lower case. For example, if a resource "fr" holds "33", the
     * reply is phoneCode "+33", countryCode "FR" and the locale's display name for FR. With no
     * match, phoneCode and countryName are empty and countryCode is omitted.
     */
    private JSONObject getCountryPhoneInformation() {
        JSONObject data = new JSONObject();

        final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String countryStrCode = tm.getSimCountryIso();

        String countryCode = null;

        try {
            // getIdentifier returns 0 when no resource has that name, which leaves countryCode
            // null and triggers the locale fallback.
            int resourceId = getResources().getIdentifier(countryStrCode, "string", mContext.getPackageName());
            if (resourceId != 0) {
                countryCode = getResources().getString(resourceId);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        if (countryCode == null) {
            countryStrCode = Locale.getDefault().getCountry().toLowerCase();
            try {
                int resourceId = getResources().getIdentifier(countryStrCode, "string", mContext.getPackageName());
                if (resourceId != 0) {
                    countryCode = getResources().getString(resourceId);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        try {

            if (countryCode == null) {
                data.put("phoneCode", "");
                data.put("countryName", "");
            } else {
                data.put("phoneCode", "+" + countryCode);
                data.put("countryCode", countryStrCode.toUpperCase());
                // The display name comes from a Locale built with only a country, shown in the
                // device's default language.
                data.put("countryName", (new Locale("", countryStrCode.toUpperCase())).getDisplayCountry());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request from pickVideo is handled. The picker opens only when the first
        // result is a grant; a denial sends no reply and leaves mPickVideoCallback set.
        if (requestCode == REQUEST_ACCESS_STORAGE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createVideoPickerObject();
            }
        }
    }
}
