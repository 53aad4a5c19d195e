/*
 * Collects the app's shared constants in one place: service script names and address prefixes,
 * fixed view ids, intent and extra key names, numeric request-type codes, shared-preference key
 * names and default tuning values. Several keys come paired with a default value, such as
 * specialOfferTextStr with specialOfferTextDefault. CmnGlobals.setFromSharedPreferences opens the
 * preferences file named by SharedPreferencesName and reads the three connect-retry keys, falling
 * back to the matching defaults declared here.
 */
package com.pridalor.nm_common_android.model;

/**
 * Class for the application constants
 * 
 */
public class CmnConstants {
	// Startup time
	public static final int splashViewDelay = 3000;
	
	// Main API script
	public static final String hostUrlStr = "api.php";
	
	// Crash report URL
	public static final String crashReportUrlStr = "crash-report.php";

	/**
	 * Each prefix is an HTTPS address ending in "SessionId=", so the session id is appended directly
	 * and must already be URL-safe.
	 */
	public static final String enrollServiceName = "https://api.sample-service.example/apps/pearlpowermobile/enroll-v1.0?SessionId=";
	public static final String shopServiceName = "https://api.sample-service.example/apps/pearlpowermobile/shop-v1.0?SessionId=";
	public static final String specialOfferServiceName = "https://api.sample-service.example/apps/pearlpowermobile/specialoffer-v1.0?SessionId=";
	
	// Footer and menu button view ids
  	public static final int footerBtnId = Integer.MAX_VALUE;
  	/**
  	 * View ids are taken from the very top of the int range. footerBtnId is MAX_VALUE, the three
  	 * menu ids are MAX_VALUE - 1 to MAX_VALUE - 3, and eventViewMonthViewId is MAX_VALUE - 4, so
  	 * all five are distinct. A new fixed id should continue below MAX_VALUE - 4 to avoid a clash.
  	 */
  	public static final int[] menuBtnIds = {Integer.MAX_VALUE - 1, Integer.MAX_VALUE - 2, Integer.MAX_VALUE - 3};

	// View id for the event month view
  	public static final int eventViewMonthViewId = Integer.MAX_VALUE - 4;

	// WebViewType
	public static final String webViewType = "webScreenType";
	/**
	 * webViewType, webViewPageName and webViewLoadUrl are extra key names. Two of them store text
	 * that differs from the field name ("webScreenType", "webScreenLoadUrl"), so senders and
	 * receivers must both use the constants rather than retyped text.
	 */
	public static final String webViewPageName = "webViewPageName";
	public static final String webViewLoadUrl = "webScreenLoadUrl";
	
	// Value for WebViewType
	public static final String webViewPageNameAboutUs = "ABOUT US";
	/**
	 * Page names are stored in upper case, and String equality is case-sensitive, so any matching
	 * against them should go through these constants.
	 */
	public static final String webViewPageNameMemberBenefit = "MEMBER BENEFITS";
	public static final String webViewPageNameShop = "PRODUCTS";
	public static final String webViewPageNameEnroll = "ENROLL";

	/**
	 * Each of these extra keys holds its own field name as its value.
	 */
	public static final String memberTemplateViewTemplateId = "memberTemplateViewTemplateId";
	public static final String memberTemplateViewInvitationItem = "memberTemplateViewInvitationItem";
	public static final String memberTemplateViewRemindersEnabled = "memberTemplateViewRemindersEnabled";

	public static final String menuViewIntentInvitationList = "menuViewIntentInvitationList";
	public static final String menuViewIntentExitDialog = "menuViewIntentExitDialog";
	public static final String menuViewIntentExitMsgDialog = "menuViewIntentExitMsgDialog";
	public static final String menuViewIntentNoAlertDialog = "menuViewIntentNoAlertDialog";
	public static final String BACK_KEY_INTENT = "backKeyIntent";
	public static final String NAME_CHANGE_INTENT = "nameChangeIntent";
	public static final String MEMBER_SEND_INVITATION_INTENT = "MEMEBER_SEND_INVITATION_INTENT";
	public static final String MSG_MAINVIEW_RESUME = "msgMainViewResume";

	public static final String invitationDefaultFirstName = "invitationDefaultFirstName";
	public static final String invitationDefaultLastName = "invitationDefaultLastName";
	public static final String invitationDefaultEmail = "invitationDefaultEmail";
	public static final String invitationDefaultTelephone = "invitationDefaultTelephone";

	// Type Id
	public static final String MSG_TYPE = "msgType";
	/**
	 * BroadcastType's value is "PendingAlerts" rather than its field name, while the two broadcast
	 * kinds after it hold their own names.
	 */
	public static final String BroadcastType = "PendingAlerts";
	public static final String BroadcastTypePendingAlerts = "BroadcastTypePendingAlerts";
	public static final String BroadcastTypeAlertMsg = "BroadcastTypeAlertMsg";

	/**
	 * -1 lies below every other code in this group, all of which are positive.
	 */
	public static final int MsgTypeUnknown = -1;
	/**
	 * Codes are grouped by feature, not in numeric order. Every value from 1 to 46 other than 21
	 * appears exactly once, with 30 and 35 placed among the alert codes and 36 beside 28 and 29,
	 * so check the whole list before choosing a new value.
	 */
	public static final int MsgTypeActivate = 1;
	public static final int MsgTypeVideos = 2;
	public static final int MsgTypeReport = 3;
	public static final int MsgTypeSpecialOffer = 4;
	public static final int MsgTypeInvite = 5;
	public static final int MsgTypePushData = 6;
	public static final int MsgTypeSendAlert = 7;
	public static final int MsgTypeRetrieveAlert = 8;
	public static final int MsgTypeRetrieveAlertReceipt = 35;
	public static final int MsgTypeRetrieveAlertBackground = 30;
	
	public static final int MsgTypeMemberList = 9;
	public static final int MsgTypeNewMember = 10;
	public static final int MsgTypeEventList = 11;
	public static final int MsgTypeNewEvent = 12;
	
	public static final int MsgTypeHelperList = 13;
	public static final int MsgTypeHelper = 14;
	public static final int MsgTypeHelperDelete = 15;
	public static final int MsgTypeHelperCallRequest = 16;
	public static final int MsgTypeHelperCallRequestCancel = 17;
	public static final int MsgTypeHelperRequestStatus = 18;
	
	public static final int MsgTypeAlertList = 19;
	public static final int MsgTypeAlertDelete = 20;
	public static final int MsgTypeEventAttend = 22;
	public static final int MsgTypeEventModify = 23;
	
	public static final int MsgTypeProfileFields = 24;
	public static final int MsgTypeProfileModify = 25;
	public static final int MsgTypeLogin = 26;
	public static final int MsgTypeInterest = 27;

	public static final int MsgTypeInvitations = 28;
	public static final int MsgTypePostToFacebook = 29;
	public static final int MsgTypeIdToName = 36;
	
	public static final int MsgTypeEventDelete = 31;
	public static final int MsgTypeEventInvite = 32;
	public static final int MsgTypeEventInvitees = 33;
	public static final int MsgTypeContacts = 34;
	
	public static final int MsgTypeVideoRecipients = 37;
	public static final int MsgTypeVideoShare = 38;
	public static final int MsgTypeMemberNote = 39;
	public static final int MsgTypeNewsFeedMessage = 40;
	public static final int MsgTypeWebPage = 41;
	public static final int MsgTypeMemberModify = 42;
	public static final int MsgTypeForgotPassword = 43;
	public static final int MsgTypeTemplates = 44;
	public static final int MsgTypeTemplatePreview = 45;
	public static final int MsgTypeNewUser = 46;

	public static final int MEDIA_IMAGE_REQUEST_CODE = 203955;

	// Welcome View Message Types
  	public static final String welcomeViewMsgType = "welcomeViewMsgType";
	
  	// Mobile Shield Service Type
  	public static final int MobileShieldMsgLogin = 501;
  	/**
  	 * These codes start at 501 with the login code declared just above and run to 508, well clear
  	 * of the 1 to 46 MsgType codes, so the two sets never overlap.
  	 */
  	public static final int MobileShieldMsgForgotPassword = 502;
  	public static final int MobileShieldMsgTypeProfileFields = 503;
  	public static final int MobileShieldMsgTypeProfileModify = 504;
  	public static final int MobileShieldMsgTypeHelperList = 505;
  	public static final int MobileShieldMsgTypeHelper = 506;
  	public static final int MobileShieldMsgTypeHelperDelete = 507;
  	public static final int MobileShieldMsgTypeTestApp = 508;

  	// Shared Preference Record Keys
	public static final String SharedPreferencesName = "Preferences";
	/**
	 * These strings are the actual key names written to the preferences file, so changing one
	 * means values saved under the old name are no longer read.
	 */
	public static final String SharedPreferencesEmail="Email";
	public static final String SharedPreferencesSessionId="SessionId";
	public static final String SharedPreferencesLoginId="LoginId";
	public static final String SharedPreferencesUserSignature="UserSignature";
	public static final String SharedPreferencesUserId="UserId";
	public static final String SharedPreferencesUserName="UserName";
	public static final String SharedPreferencesActivationComplete="ActivationComplete";
	public static final String SharedPreferencesAppMode="AppMode";
	/**
	 * Newer keys repeat their field name as the stored key, while older ones use short forms such
	 * as "Email". Either way, the stored text, not the field name, identifies the value.
	 */
	public static final String SharedPreferencesAutoLoginDate="SharedPreferencesAutoLoginDate";
	public static final String SharedPreferencesAlertPollingTimeOut="SharedPreferencesAlertPollingTimeOut";
	public static final String SharedPreferencesAlertUseServerPush="SharedPreferencesAlertUseServerPush";

	public static final String SharedPreferencesHideInfoPage ="HideInfoPage";
	
	public static final String SharedPreferencesFirstTimeAlertListView ="SharedPreferencesFirstTimeAlertListView";
	public static final String SharedPreferencesFirstTimeViewAlertView ="SharedPreferencesFirstTimeViewAlertView";
	public static final String SharedPreferencesFirstTimeReportView ="SharedPreferencesFirstTimeReportView";

	public static final String SharedPreferencesFirstTimeQuickVideoView ="SharedPreferencesFirstTimeQuickVideoView";

	public static final String SharedPreferencesFirstTimeVideoListView ="SharedPreferencesFirstTimeVideoListView";
	public static final String SharedPreferencesFirstTimeSendAlertView ="SharedPreferencesFirstTimeSendAlertView";
	public static final String SharedPreferencesFirstTimeProfileView ="SharedPreferencesFirstTimeProfileView";
	public static final String SharedPreferencesFirstTimeSocialMediaView ="SharedPreferencesFirstTimeSocialMediaView";
	
	public static final String SharedPreferencesFirstTimeMemberListView ="SharedPreferencesFirstTimeMemberListView";
	public static final String SharedPreferencesFirstTimeSendInvitationView ="SharedPreferencesFirstTimeSendInvitationView";
	public static final String SharedPreferencesFirstTimeViewInvitationView ="SharedPreferencesFirstTimeViewInvitationView";

	public static final String SharedPreferencesFirstTimeNewsFeedView ="SharedPreferencesFirstTimeNewsFeedView";
	public static final String SharedPreferencesFirstTimeShopView ="SharedPreferencesFirstTimeShopView";
	public static final String SharedPreferencesFirstTimeEnrollView ="SharedPreferencesFirstTimeEnrollView";
	
	public static final String SharedPreferencesFirstTimeEventListView ="SharedPreferencesFirstTimeEventListView";
	public static final String SharedPreferencesEventListViewIndex ="SharedPreferencesEventListViewIndex";
	
	public static final String SharedPreferencesFirstTimeThreeWayCallListView ="SharedPreferencesFirstTimeThreeWayCallListView";
	
	public static final String SharedQuickVideoId="QuickVideoId";
	public static final String SharedQuickVideoVideoId="QuickVideoVideoId";
	
	/**
	 * Read by CmnGlobals.setFromSharedPreferences, with defaultMaxConnectTotalRetryCnt,
	 * defaultConnectRetryWaitSec and defaultMaxConnectAllowRetryWithoutCancelCnt (10, 3 and 3)
	 * used when a key is absent.
	 */
	public static final String SharedPreferencesMaxConnectTotalRetryCnt="SharedPreferencesMaxConnectTotalRetryCnt";
	public static final String SharedPreferencesConnectRetryWaitSec="SharedPreferencesConnectRetryWaitSec";
	public static final String SharedPreferencesMaxConnectAllowRetryWithoutCancelCnt="SharedPreferencesMaxConnectAllowRetryWithoutCancelCnt";

	// Max Size of Photos in K bytes
	public static final int defaultMaxPhotoSize = 720;  //720K

	// Services Urls.
	public static final String hostUrlProfileStr = "profile.php";
	/**
	 * Bare script names with no host or path, in the same form as hostUrlStr.
	 */
	public static final String hostUrlProfileModifyStr = "profile-modify.php";
	public  static final String hostUrlHelpersStr = "helpers.php";
	public  static final String hostUrlHelperAddStr = "helper-add.php";
	public  static final String hostUrlHelperDeleteStr = "helper-delete.php";
	public  static final String hostUrlTestAppStr = "test-app.php";
	
	public static final int autoLoginDefaultInSec = 30 * 60;   // 30 minutes
	public static final String autoLoginDefaultInSecStr  = "AutoLoginDefaultInSec";
		
	public static final int getLocationDurationDefaultInSec = 10 * 60;   // 10 minutes
	public static final String GetLocationDurationDefaultInSecStr = "GetLocationDurationDefaultInSecStr";
	
	public static final String MaxTimeWaitForLocationServicesSecStr  = "MaxTimeWaitForLocationServicesSec";
	public static final int DefaultMaxTimeWaitForlocationServicesSec = 60;   // 60 seconds
	
	public static final int HttpTimeout = 30000;
	
	public static final String NotificationIntentAction = "com.pridalor.pearlpowermobile.poll";
	public static final String NotificationMessagArg = "message";
	
	// Alert polling parameters
	public static final int defaultAlertPollingTimeOut = 60000;  /* 60 seconds */
	/**
	 * Paired with defaultAlertPollingTimeOut, which is counted in milliseconds (60000), unlike the
	 * second-based values elsewhere in this class.
	 */
	public static final boolean defaultAlertUseServerPush = true;  /* Yes by default */

	// Special Offer specific parameters
	public static final int specialOfferPendingDisplayDurationDefault = 2;
	/**
	 * Each default here pairs with the key of the same stem. specialOfferPendingTextDefault goes
	 * with specialOfferPendingTextStr and specialOfferTextDefault with specialOfferTextStr, and
	 * the two duration defaults go with their DurationStr keys.
	 */
	public static final String specialOfferPendingTextDefault = "Checking for special offer...";
	public static final String specialOfferTextDefault = "SPECIAL OFFER - CLICK HERE!";
	public static final String specialOfferPendingDisplayDurationStr = "specialOfferPendingDisplayDuration";
	public static final String specialOfferPendingTextStr = "specialOfferPendingText";
	public static final String specialOfferTextStr = "specialOfferText";
	public static final String specialOfferCheckDurationStr = "specialOfferCheckDuration";
	/**
	 * 30 * 60 = 1800, so this value is in seconds, whereas
	 * specialOfferPendingDisplayDurationDefault is a bare 2 with no unit given.
	 */
	public static final int specialOfferCheckDurationDefault = 30 * 60;   // 30 minutes;
	
	
	// Social Media Msg parameters
	public static final String MSG_BACK_INTENT = "messageBackIntent";
	public static final String MSG_PROGRESS_INTENT = "messageProgressIntent";
	public static final String MSG_ERROR_INTENT = "messageErrorIntent";
	public static final String MSG_RECEIVE_INTENT = "messageReceiveIntent";
	
	public static final String MSG_MSG = "msgMsg";
	public static final String MSG_PROGRESS_TYPE = "msgProgressType";
	public static final String msgJsonStr = "msgJsonStr";
	public static final String webViewFragmentDetach = "webViewFragmentDetach";
	
	public static final String infoViewMsgStr = "infoViewMsgStr";
	
	public static final String twitterMsgStr = "twitterMsgStr";
	public static final String twitterImageUriStr = "twitterImageUriStr";
	
	public static final String welcomeViewMsgEMail = "welcomeViewMsgEMail";
	public static final String welcomeViewMsgFirstName = "welcomeViewMsgFirstName";
	public static final String welcomeViewMsgLastName = "welcomeViewMsgLastName";
	public static final String welcomeViewMsgTelephone = "welcomeViewMsgTelephone";
	
	/**
	 * Invitation states as the consecutive codes 0, 1 and 2.
	 */
	public static final int InvitationNotActivated = 0;
	public static final int InvitationUndeliverable = 1;
	public static final int InvitationActivated = 2;

	public static final int EVENTLIST_MSG_NOT_SET = -1;
	
	public static final float DAYS_IN_YEAR = 365.0f;
	public static final float METERS_IN_KM = 1000.0f;
	public static final float METERS_IN_MILE = 1609.34f;
	public static final float KILOMETERS_IN_MILES = 0.621371f;
	/**
	 * Declared as float, so expressions using them are promoted to float. The products are 60,000,
	 * 3,600,000 for an hour and 86,400,000 for a day, and the last is held exactly because it
	 * equals 84,375 × 1024.
	 */
	public static final float MILLISECONDS_IN_MINUTE = 60 * 1000.0f;
	public static final float MILLISECONDS_IN_HOUR = MILLISECONDS_IN_MINUTE * 60;
	public static final float MILLISECONDS_IN_DAY = MILLISECONDS_IN_HOUR * 24;
	
	public static final int HELPER_CALL_STATUS_DEFAULT_DELAY = 10;
	
	public static final String DeviceType = "Android";
	
	public static final String UniveraDistAppPackage = "com.pridalor.univerabusiness";
	public static final String UniveraProsAppPackage = "com.pridalor.univeraproducts";
	public static final String NaturespearlDistAppPackage = "com.pridalor.pearlpowermobile";
	public static final String NaturespearlProsAppPackage = "com.pridalor.pearlpowermobileprospect";
	/**
	 * Defaults for the three connect-retry settings. CmnGlobals uses them as its initial static
	 * values and again as fallbacks when the preference keys are absent.
	 */
	public static final int defaultMaxConnectTotalRetryCnt = 10;
	public static final int defaultConnectRetryWaitSec = 3;
	public static final int defaultMaxConnectAllowRetryWithoutCancelCnt = 3;
	
	/**
	 * The _part1/_part2 pairs form a query when joined as part1 + signature + part2 + user id,
	 * e.g. free-sample.php?Signature=<sig>&UserId=<id>. Nothing here encodes the inserted values,
	 * so they must already be URL-safe.
	 */
	public static final String freeSampleUrlStr_part1 = "free-sample.php?Signature=";
	public static final String freeSampleUrlStr_part2 = "&UserId=";
	
	public static final String helpUrlStr_part1 = "contact.php?Signature=";
	public static final String helpUrlStr_part2 = "&UserId=";
	
	public static final String productsUrlStr_part1 = "products.php?Signature=";
	public static final String productsUrlStr_part2 = "&UserId=";
	
	/**
	 * youTubeThumbnailURL_1 ends with a slash and _2 starts with one, so a video id goes between
	 * them with no separator of its own.
	 */
	public static final String youTubeUrl = "http://youtu.be/";
	public static final String youTubeThumbnailURL_1 = "http://img.youtube.com/vi/";
	public static final String youTubeThumbnailURL_2 = "/default.jpg";
}
