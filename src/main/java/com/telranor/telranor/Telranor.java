/*
 * Collects the string constants the app shares: host names, HTTP header names, JSON keys, event
 * names and result values, plus a mutable debug switch and an upload flag. Every value is compared
 * as an exact string, so the constant's name need not match its value. For example,
 * kSliderLauncher holds displayNativeSlider. Changing a value changes what is sent or matched, not
 * just a label.
 */
package com.telranor.telranor;

public final class Telranor {

    /**
     * Resolves to Telranor, the simple class name, for log tags.
     */
    final static public String TAG = Telranor.class.getSimpleName();

    /**
     * Starts from the build type but is not final, so code can switch debug behaviour at runtime.
     */
    public static boolean DEBUG = BuildConfig.DEBUG;

    /**
     * Host names only, with no scheme or path. Callers add those when they build a URL.
     */
    public static final String kTelranorHost = "www.appsite.example";
    public static final String kApiTelranorHost = "api.appsite.example";

    public static final String POST_HTTP_METHOD = "POST";
    public static final String kTelranor = "telranor";
    public static final String kDailymotion = "dailymotion";
    public static final String kYoutube = "youtube";

    public static final String kAction = "action";
    public static final String kInput = "input";
    public static final String kTexts = "texts";
    public static final String kColor = "color";
    public static final String kImportantButton = "importantButton";
    public static final String kPlaceholderText = "placeholderText";

    /**
     * Event names in this file follow a prefix:verb form, such as sidemenu:show. Prefix and verb
     * are both part of the exact string that is matched.
     */
    public static final String kWSLoaderSetVisible = "wsloader:setVisible";
    public static final String kWSBlockingLoaderSetVisible = "wsblockingloader:setVisible";

    public static final String kSideMenuEnable = "sidemenu:enable";
    public static final String kSideMenuDisable = "sidemenu:disable";
    public static final String kSideMenuShow = "sidemenu:show";
    public static final String kSideMenuHide = "sidemenu:hide";
    public static final String kSideMenuToggle = "sidemenu:toggle";
    public static final String kSideMenuSwitch = "sidemenu:switch";

    public static final String kCommentBoxHide = "commentBox:hide";
    public static final String kCommentBoxShow = "commentBox:show";
    public static final String kCommentBoxClear = "commentBox:clear";
    public static final String kCommentBoxSubmit = "commentBox:submit";

    /**
     * Used as HTTP request header names, so their case and hyphens are part of the header name
     * sent.
     */
    public static final String kAppPlatform = "App-Platform";
    public static final String kMobileApp = "Mobile-App";
    public static final String kMobileAppVersion = "Mobile-App-Version";
    public static final String kAuthorization = "Authorization";

    /**
     * A request code is passed with a permission request and checked again when the result
     * arrives, so it must not clash with other request codes in the same activity.
     */
    public static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 99;

    public static final String kPageChanged = "pageChanged";
    public static final String kSessionChanged = "sessionChanged";
    public static final String kSubmit = "submit";
    public static final String kUserId = "userId";
    public static final String kSessionToken = "sessionToken";
    public static final String kProfile = "profile";
    public static final String kId = "id";

    public static final String kPickImagesFromGallery = "pickImagesFromGallery";
    public static final String kImagesPathFromGallery = "imagesPathFromGallery";
    public static final String kImagePathFromSource = "imagePathFromSource";
    public static final String kSaveImageAtPath = "saveImageAtPath";
    public static final String kBase64ImageAtPath = "base64ImageAtPath";
    public static final String kPath = "path";
    public static final String kError = "error";
    public static final String kBase64Image = "base64Image";
    public static final String kPlayVideo = "playVideo";
    /**
     * The value ends in uppercase URL while the constant is kVideoUrl, so the exact string
     * videoURL is what gets matched.
     */
    public static final String kVideoUrl = "videoURL";
    public static final String kShowAlbum = "showAlbum";
    public static final String kPickVideo= "pickVideo";

    public static final String kRunning = "running";

    public static final String kChanged = "changed";
    /**
     * Several keys here are snake_case (image_path, photo_id, video_id, album_id) and others are
     * camelCase. Each must keep the exact spelling its counterpart expects.
     */
    public static final String kImage_path = "image_path";
    public static final String kUrl_thumb = "url_thumb";
    public static final String kUrlNormal = "url_normal";
    public static final String kUrlOriginal = "url_original";
    public static final String kImages = "images";
    public static final String kStartId = "startId";
    public static final String kPhotoId = "photo_id";
    public static final String kVideoId = "video_id";
    public static final String kComponentType = "componentType";
    public static final String kPhotos = "photos";
    public static final String kContent = "content";
    public static final String kImage = "image";
    public static final String kAlbumId = "album_id";
    public static final String kText = "text";
    public static final String kPageContentLoaded = "pageContentLoaded";
    public static final String kType = "type";

    /**
     * The constant name differs from its value. Only displayNativeSlider is sent or compared.
     */
    public static final String kSliderLauncher = "displayNativeSlider";
    public static final String kSlideShowOnChange = "slideshow:onChange";
    public static final String kSlideShowOnTouch = "slideshow:onTouch";
    public static final String kSlideShowOnLongTouch = "slideshow:onLongTouch";
    public static final String kSlideShowDeletePhoto = "slideshow:deletePhoto";
    public static final String kSlideShowSetBackground = "slideshow:setBackground";
    public static final String kSlideShowSavePhoto = "slideshow:savePhoto";
    public static final String kSlideShowInit = "slideshow:init";
    public static final String kLimit = "limit";
    public static final String kPage = "page";
    public static final String kPartial = "partial";

    public static final String kResult = "result";
    public static final String kHeaders = "headers";
    public static final String kResponseJSON = "responseJSON";
    public static final String kBack = "back";
    public static final String kFailure = "failure";
    public static final String kSuccess = "success";

    // IAB keys
    public static final String kBuyProduct = "buyProduct";
    public static final String kCanBuy = "canBuy";
    public static final String kGetProductDetails = "getProductDetails";
    public static final String kProductDetailsList = "productDetailsList";

    // Facebook keys
    public static final String kThirdPartyAuth = "thirdPartyAuth";

    public static final String kImagesUploadEnded = "imagesUploadEnded";
    public static final String kUploadToAlbum = "uploadToAlbum";
    public static final String kUploadedImageToAlbum = "uploadedImageToAlbum";
    public static final String kUploadingImageToAlbum = "uploadingImageToAlbum";

    public static final String kUploadMedia = "uploadMedia";
    public static final String kCanUpload = "canUpload";

    /**
     * The two permission-message keys use the perm_ prefix. The two status values below are the
     * short words refused and disabled.
     */
    public static final String kPermTitle = "perm_title";
    public static final String kPermMessage = "perm_message";
    public static final String kPermissionRefused = "refused";
    public static final String kPermissionDisabled = "disabled";

    public static final String kSource = "source";

    public static final String kBaseUrl = "baseUrl";

    /**
     * A mutable static flag shared by every caller in the process. It starts false each time the
     * class loads.
     */
    public static boolean UPLOAD_PENDING = false;

}
