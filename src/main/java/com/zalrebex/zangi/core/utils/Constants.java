package com.zalrebex.zangi.core.utils;

/**
 * The names some Kotlin callers use for the values in {@link AppConstants}; each holds the same
 * value as its AppConstants counterpart, so a key or action written under one name is read under the other.
 */
public class Constants {
    public static final boolean readReceiptsEnabled = AppConstants.readReceiptsEnabled;
    public static final boolean vibrationEnabled = AppConstants.vibrationEnabled;
    public static final boolean syncEnabled = AppConstants.syncEnabled;
    public static final boolean emojiEnabled = AppConstants.emojiEnabled;
    public static final boolean callbackEnabled = AppConstants.callBackEnabled;
    /**
     * These three are fixed here and have no AppConstants counterpart, so changing AppConstants
     * never moves them.
     */
    public static final boolean ID_NUMBER_ENABLED = true;
    public static final boolean CALLER_ID_ENABLED = true;
    public static final boolean IS_SEND_STICKER = true;
    public static final int DEFAULT_PACK_ID = AppConstants.defaultRequestCode;
    public static final String languageCodeKey = AppConstants.languageCodeKey;
    /**
     * Unlike its neighbours, this key is written out here rather than taken from AppConstants. Its
     * exact text is what identifies it, so changing the text changes the key.
     */
    public static final String BUCKET_REDOWNLOAD_SHOWN = "com.zalrebex.sociosnetwork.BUCKET_REDOWNLOAD_SHOWN";
    public static final String SWITCH_TO_LEFT = AppConstants.switchToLeftKey;
    public static final String JOIN_PUSH = AppConstants.joinPushKey;
    public static final String updateViewAfterDownloadAction = AppConstants.updateViewAfterDownloadAction;
    public static final String stickerFeaturedBucketCompleteAction = AppConstants.stickerFeaturedBucketCompleteAction;
    public static final String stickerBucketIsReadyAction = AppConstants.stickerBucketIsReadyAction;
    public static final String stickerDownloadBroadcastAction = AppConstants.stickerDownloadBroadcastAction;
    public static final String CHOOSE_BACKGROUND_NUMBER = AppConstants.userIndividualBackgroundKey;
    public static final String SHARED_MEDIA_NUMBERS = AppConstants.userPhoneNumberForMediaKey;
}
