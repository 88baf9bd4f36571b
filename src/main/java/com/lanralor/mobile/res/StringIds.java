/*
 * Holds two blocks of public int constants: 121 literal values under the stringLow and stringCap
 * names, and aliases that copy R.string entries under the names those entries carry. There is no
 * logic and no mutable state, and callers read each field directly as StringIds.name. The literal
 * values are all distinct and, sorted, span 2131886082 to 2131886528. Each alias gets its value
 * from R, either at compile time or when this class initializes, depending on how R declares the
 * matching field.
 */
package com.lanralor.mobile.res;

/**
 * Final, and made only of static fields, so it is used by name alone and cannot be subclassed.
 */
public final class StringIds {
    /**
     * Each literal field is a static final int with a constant initializer, which makes it a
     * constant variable. javac copies the number into every class that reads it, so a changed
     * value reaches those classes only once they are recompiled. The fields may also appear as
     * switch case labels.
     */
    public static final int stringLowA = 2131886082;
    /**
     * Inside each letter group the values rise with the suffix: stringLowA is 2131886082,
     * stringLowA0 is 2131886276 and stringLowA1 is 2131886486.
     */
    public static final int stringLowA0 = 2131886276;
    public static final int stringLowA1 = 2131886486;
    /**
     * Values also rise across groups within one suffix. stringLowB, at 2131886111, is above
     * stringLowA, and the unsuffixed series keeps rising through stringCapZ. Listing the
     * unsuffixed fields, then the 0 fields, then the 1 fields therefore gives a strictly
     * increasing run with no repeated value.
     */
    public static final int stringLowB = 2131886111;
    public static final int stringLowB0 = 2131886277;
    public static final int stringLowB1 = 2131886487;
    public static final int stringLowC = 2131886113;
    public static final int stringLowC0 = 2131886278;
    public static final int stringLowC1 = 2131886488;
    /**
     * stringLowD, at 2131886128, sits 15 above stringLowC at 2131886113, and stringLowE follows at
     * 2131886129. The steps vary, so no value can be found by adding a fixed offset to another.
     */
    public static final int stringLowD = 2131886128;
    public static final int stringLowD0 = 2131886281;
    public static final int stringLowD1 = 2131886490;
    public static final int stringLowE = 2131886129;
    /**
     * stringLowE0, at 2131886347, is 66 above stringLowD0 at 2131886281, the widest step in the
     * suffix-0 series.
     */
    public static final int stringLowE0 = 2131886347;
    public static final int stringLowE1 = 2131886491;
    public static final int stringLowF = 2131886131;
    public static final int stringLowF0 = 2131886348;
    public static final int stringLowF1 = 2131886499;
    public static final int stringLowG = 2131886132;
    public static final int stringLowG0 = 2131886350;
    public static final int stringLowG1 = 2131886501;
    public static final int stringLowH = 2131886133;
    public static final int stringLowH0 = 2131886351;
    public static final int stringLowH1 = 2131886504;
    public static final int stringLowI = 2131886134;
    public static final int stringLowI0 = 2131886352;
    /**
     * stringLowI1, at 2131886517, is 13 above stringLowH1 at 2131886504.
     */
    public static final int stringLowI1 = 2131886517;
    public static final int stringLowJ = 2131886135;
    public static final int stringLowJ0 = 2131886353;
    public static final int stringLowJ1 = 2131886518;
    public static final int stringLowK = 2131886136;
    public static final int stringLowK0 = 2131886355;
    public static final int stringLowK1 = 2131886520;
    public static final int stringLowL = 2131886137;
    public static final int stringLowL0 = 2131886356;
    public static final int stringLowL1 = 2131886521;
    public static final int stringLowM = 2131886138;
    public static final int stringLowM0 = 2131886357;
    /**
     * The stringLow block has 69 fields: three for each of stringLowA to stringLowQ, and two for
     * each of stringLowR to stringLowZ.
     */
    public static final int stringLowM1 = 2131886522;
    public static final int stringLowN = 2131886139;
    public static final int stringLowN0 = 2131886358;
    public static final int stringLowN1 = 2131886524;
    public static final int stringLowO = 2131886140;
    public static final int stringLowO0 = 2131886362;
    public static final int stringLowO1 = 2131886525;
    public static final int stringLowP = 2131886141;
    public static final int stringLowP0 = 2131886363;
    public static final int stringLowP1 = 2131886526;
    public static final int stringLowQ = 2131886142;
    public static final int stringLowQ0 = 2131886364;
    /**
     * All values here are positive and below Integer.MAX_VALUE, 2147483647. The largest,
     * stringLowQ1 at 2131886528, is 15597119 short of that limit.
     */
    public static final int stringLowQ1 = 2131886528;
    /**
     * From stringLowR on, the lowercase groups stop at the 0 suffix. Only the 17 groups stringLowA
     * through stringLowQ carry a 1 field, so stringLowQ1 is both the last suffix-1 field and the
     * largest value in the class.
     */
    public static final int stringLowR = 2131886143;
    public static final int stringLowR0 = 2131886365;
    /**
     * stringLowS, at 2131886157, is 14 above stringLowR at 2131886143.
     */
    public static final int stringLowS = 2131886157;
    public static final int stringLowS0 = 2131886366;
    public static final int stringLowT = 2131886162;
    public static final int stringLowT0 = 2131886379;
    public static final int stringLowU = 2131886163;
    public static final int stringLowU0 = 2131886380;
    public static final int stringLowV = 2131886164;
    public static final int stringLowV0 = 2131886383;
    /**
     * stringLowW, at 2131886188, is 24 above stringLowV at 2131886164.
     */
    public static final int stringLowW = 2131886188;
    public static final int stringLowW0 = 2131886384;
    public static final int stringLowX = 2131886192;
    public static final int stringLowX0 = 2131886385;
    /**
     * stringLowY0, at 2131886391, is six above stringLowX0 at 2131886385.
     */
    public static final int stringLowY = 2131886195;
    public static final int stringLowY0 = 2131886391;
    public static final int stringLowZ = 2131886197;
    public static final int stringLowZ0 = 2131886396;
    /**
     * The stringCap groups hold only an unsuffixed field and a 0 field each, 52 in all.
     * stringCapA, at 2131886202, is five above stringLowZ at 2131886197, so the unsuffixed
     * stringCap values continue the stringLow ones rather than start a separate range.
     */
    public static final int stringCapA = 2131886202;
    /**
     * stringCapA0, at 2131886398, is two above stringLowZ0 at 2131886396, the same hand-off for
     * the 0 series.
     */
    public static final int stringCapA0 = 2131886398;
    public static final int stringCapB = 2131886203;
    public static final int stringCapB0 = 2131886399;
    public static final int stringCapC = 2131886208;
    public static final int stringCapC0 = 2131886400;
    public static final int stringCapD = 2131886209;
    public static final int stringCapD0 = 2131886401;
    public static final int stringCapE = 2131886210;
    public static final int stringCapE0 = 2131886402;
    public static final int stringCapF = 2131886213;
    public static final int stringCapF0 = 2131886408;
    public static final int stringCapG = 2131886217;
    public static final int stringCapG0 = 2131886409;
    public static final int stringCapH = 2131886224;
    public static final int stringCapH0 = 2131886412;
    public static final int stringCapI = 2131886225;
    public static final int stringCapI0 = 2131886415;
    public static final int stringCapJ = 2131886226;
    public static final int stringCapJ0 = 2131886416;
    public static final int stringCapK = 2131886231;
    public static final int stringCapK0 = 2131886422;
    public static final int stringCapL = 2131886237;
    public static final int stringCapL0 = 2131886423;
    public static final int stringCapM = 2131886238;
    public static final int stringCapM0 = 2131886425;
    public static final int stringCapN = 2131886239;
    /**
     * stringCapN0 lies 33 above stringCapM0, going from 2131886425 to 2131886458.
     */
    public static final int stringCapN0 = 2131886458;
    public static final int stringCapO = 2131886244;
    public static final int stringCapO0 = 2131886459;
    public static final int stringCapP = 2131886245;
    public static final int stringCapP0 = 2131886460;
    public static final int stringCapQ = 2131886246;
    public static final int stringCapQ0 = 2131886461;
    public static final int stringCapR = 2131886247;
    public static final int stringCapR0 = 2131886462;
    public static final int stringCapS = 2131886248;
    public static final int stringCapS0 = 2131886463;
    public static final int stringCapT = 2131886249;
    public static final int stringCapT0 = 2131886464;
    public static final int stringCapU = 2131886255;
    /**
     * stringCapU0, at 2131886479, is 15 above stringCapT0 at 2131886464.
     */
    public static final int stringCapU0 = 2131886479;
    public static final int stringCapV = 2131886256;
    public static final int stringCapV0 = 2131886480;
    public static final int stringCapW = 2131886263;
    public static final int stringCapW0 = 2131886481;
    public static final int stringCapX = 2131886267;
    public static final int stringCapX0 = 2131886483;
    public static final int stringCapY = 2131886271;
    public static final int stringCapY0 = 2131886484;
    public static final int stringCapZ = 2131886272;
    /**
     * stringCapZ0, at 2131886485, is one below stringLowA1 at 2131886486, so every suffix-0 field
     * is below every suffix-1 field.
     */
    public static final int stringCapZ0 = 2131886485;

    // Named ids, each equal to its resource's id in the linked R class.
    public static final int acceptLabel = R.string.acceptLabel;
    /**
     * Each alias repeats its R.string name exactly. The aliases run in code-point order of those
     * names, where uppercase letters and then the underscore sort before lowercase ones; that is
     * why checkInLabel precedes checkinConfirmMessage. Whether an alias is inlined into callers
     * depends on whether R declares the matching field as a constant variable.
     */
    public static final int attemptsRemaining = R.string.attemptsRemaining;
    public static final int audioRationale = R.string.audioRationale;
    /**
     * cameraPermissionRationale and cameraRationale are distinct R.string entries, and each alias
     * names only its own. The same holds for the locationPermissionRationale and locationRationale
     * pair, the storagePermissionRationale and storageRationale pair, and audioRationale against
     * recordAudioRationale.
     */
    public static final int cameraPermissionRationale = R.string.cameraPermissionRationale;
    public static final int cameraRationale = R.string.cameraRationale;
    /**
     * cameraStoragePermissionRationale precedes cameraStorageRationale because P sorts before R.
     */
    public static final int cameraStoragePermissionRationale = R.string.cameraStoragePermissionRationale;
    public static final int cameraStorageRationale = R.string.cameraStorageRationale;
    public static final int cancel = R.string.cancel;
    public static final int cancelCheckin = R.string.cancelCheckin;
    /**
     * checkInLabel and checkinLabel differ only in the case of one letter, yet they alias two
     * separate R.string entries. Getting the case wrong still compiles and picks the other
     * resource.
     */
    public static final int checkInLabel = R.string.checkInLabel;
    public static final int checkinConfirmMessage = R.string.checkinConfirmMessage;
    public static final int checkinLabel = R.string.checkinLabel;
    public static final int checkinRequiredMessage = R.string.checkinRequiredMessage;
    public static final int checkinRequiredTitle = R.string.checkinRequiredTitle;
    public static final int checkinSurveyButton = R.string.checkinSurveyButton;
    public static final int cleanUpConfirm = R.string.cleanUpConfirm;
    public static final int cleanUpMessage = R.string.cleanUpMessage;
    public static final int cleanUpTitle = R.string.cleanUpTitle;
    public static final int clearWarning = R.string.clearWarning;
    public static final int close = R.string.close;
    public static final int configureDateTime = R.string.configureDateTime;
    public static final int confirmDeleteMessage = R.string.confirmDeleteMessage;
    public static final int confirmDeleteNegative = R.string.confirmDeleteNegative;
    public static final int confirmDeletePositive = R.string.confirmDeletePositive;
    public static final int confirmDeleteTitle = R.string.confirmDeleteTitle;
    public static final int confirmPinPrompt = R.string.confirmPinPrompt;
    public static final int continueCheckin = R.string.continueCheckin;
    public static final int deprecatedVersionMessage = R.string.deprecatedVersionMessage;
    public static final int deprecatedVersionTitle = R.string.deprecatedVersionTitle;
    /**
     * dismiss and dismissLabel are separate entries, as are cancel and cancelCheckin above.
     */
    public static final int dismiss = R.string.dismiss;
    public static final int dismissLabel = R.string.dismissLabel;
    public static final int drawerClose = R.string.drawerClose;
    public static final int drawerOpen = R.string.drawerOpen;
    public static final int duplicateBadgeMessage = R.string.duplicateBadgeMessage;
    public static final int duplicateBadgeTitle = R.string.duplicateBadgeTitle;
    public static final int duplicateWorkOrderNumber = R.string.duplicateWorkOrderNumber;
    public static final int editNotAllowed = R.string.editNotAllowed;
    public static final int enterPinPrompt = R.string.enterPinPrompt;
    public static final int finish = R.string.finish;
    public static final int forceUploadCancel = R.string.forceUploadCancel;
    public static final int forceUploadConfirm = R.string.forceUploadConfirm;
    public static final int forceUploadMenuTitle = R.string.forceUploadMenuTitle;
    public static final int forceUploadMessage = R.string.forceUploadMessage;
    public static final int formHasErrors = R.string.formHasErrors;
    public static final int futureStatus = R.string.futureStatus;
    public static final int geocodeFailed = R.string.geocodeFailed;
    public static final int geocoderError = R.string.geocoderError;
    public static final int geocodingAddress = R.string.geocodingAddress;
    public static final int highResolutionWarning = R.string.highResolutionWarning;
    public static final int incorrectDateMessage = R.string.incorrectDateMessage;
    public static final int incorrectDateTitle = R.string.incorrectDateTitle;
    public static final int invalidBadges = R.string.invalidBadges;
    public static final int invalidLink = R.string.invalidLink;
    public static final int invalidPin = R.string.invalidPin;
    public static final int invalidWorkOrderNumber = R.string.invalidWorkOrderNumber;
    public static final int invalidZip = R.string.invalidZip;
    public static final int itemLabel = R.string.itemLabel;
    public static final int itemRemoved = R.string.itemRemoved;
    public static final int locationDeniedMessage = R.string.locationDeniedMessage;
    public static final int locationPermissionRationale = R.string.locationPermissionRationale;
    public static final int locationRationale = R.string.locationRationale;
    public static final int locationTimeout = R.string.locationTimeout;
    public static final int loggedOutMessage = R.string.loggedOutMessage;
    public static final int loginRequiredMessage = R.string.loginRequiredMessage;
    public static final int maxPhotosMessage = R.string.maxPhotosMessage;
    public static final int maxPhotosTitle = R.string.maxPhotosTitle;
    public static final int messageDialogText = R.string.messageDialogText;
    public static final int moreNotificationsFormat = R.string.moreNotificationsFormat;
    public static final int newPinPrompt = R.string.newPinPrompt;
    public static final int newVersionMessage = R.string.newVersionMessage;
    public static final int newVersionTitle = R.string.newVersionTitle;
    public static final int nextQuestion = R.string.nextQuestion;
    public static final int noGeocoder = R.string.noGeocoder;
    public static final int noLocation = R.string.noLocation;
    public static final int noNetwork = R.string.noNetwork;
    public static final int noPhotosMessage = R.string.noPhotosMessage;
    public static final int noPhotosTitle = R.string.noPhotosTitle;
    public static final int noSurveyPhotos = R.string.noSurveyPhotos;
    public static final int notificationChannelName = R.string.notificationChannelName;
    public static final int notificationsDialogNegative = R.string.notificationsDialogNegative;
    public static final int notificationsDialogPositive = R.string.notificationsDialogPositive;
    public static final int notificationsDisabledMessage = R.string.notificationsDisabledMessage;
    public static final int notificationsDisabledTitle = R.string.notificationsDisabledTitle;
    public static final int openGallery = R.string.openGallery;
    /**
     * pendingUploads and pendingUploadsWithStatus are separate entries.
     */
    public static final int pendingUploads = R.string.pendingUploads;
    public static final int pendingUploadsWithStatus = R.string.pendingUploadsWithStatus;
    public static final int pinMismatch = R.string.pinMismatch;
    public static final int purgeWarningMessage = R.string.purgeWarningMessage;
    public static final int purgeWarningNeutral = R.string.purgeWarningNeutral;
    public static final int purgeWarningSettings = R.string.purgeWarningSettings;
    public static final int purgeWarningTitle = R.string.purgeWarningTitle;
    public static final int recordAudioRationale = R.string.recordAudioRationale;
    public static final int rejectLabel = R.string.rejectLabel;
    public static final int requiredField = R.string.requiredField;
    public static final int resetPinMessage = R.string.resetPinMessage;
    public static final int resetPinNegative = R.string.resetPinNegative;
    public static final int resetPinPositive = R.string.resetPinPositive;
    public static final int resetPinTitle = R.string.resetPinTitle;
    public static final int resolvingLocation = R.string.resolvingLocation;
    public static final int retry = R.string.retry;
    public static final int save = R.string.save;
    public static final int service = R.string.service;
    public static final int startDateMessage = R.string.startDateMessage;
    public static final int storagePermissionRationale = R.string.storagePermissionRationale;
    public static final int storageRationale = R.string.storageRationale;
    public static final int storageUnavailable = R.string.storageUnavailable;
    /**
     * support_site_url is the only alias in this block with underscores, copied from its R entry's
     * name. Code-point order puts it after storageUnavailable and before trashFilesMessage.
     */
    public static final int support_site_url = R.string.support_site_url;
    public static final int trashFilesMessage = R.string.trashFilesMessage;
    public static final int trashFilesTitle = R.string.trashFilesTitle;
    public static final int undo = R.string.undo;
    public static final int unverifiedBadges = R.string.unverifiedBadges;
    public static final int upgradeRequiredTitle = R.string.upgradeRequiredTitle;
    public static final int videoRecordingFailed = R.string.videoRecordingFailed;
    public static final int workOrderDetails = R.string.workOrderDetails;
    public static final int workOrderInfoHint = R.string.workOrderInfoHint;
    public static final int workOrderNumberHint = R.string.workOrderNumberHint;
    public static final int workOrderNumberTooLong = R.string.workOrderNumberTooLong;
    public static final int workOrderRejected = R.string.workOrderRejected;
    public static final int workOrderUpdateFormat = R.string.workOrderUpdateFormat;
    /**
     * workOrderUpdateFormat precedes workOrdersUpdated because uppercase U sorts before lowercase
     * s.
     */
    public static final int workOrdersUpdated = R.string.workOrdersUpdated;
    /**
     * workTypeNotFound is the last alias; a new alias goes where its name falls in the same
     * code-point order.
     */
    public static final int workTypeNotFound = R.string.workTypeNotFound;
}
