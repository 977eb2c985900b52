package main;

/**
 * Stand-in for the licence server's client, which cannot be had here. It always refuses: check
 * neither allows opening nor sends to signup, and register answers with a blank status.
 */
public final class LicenseApiClient {

    private static final String REFUSAL_TITLE = "رسالة تنبيه:";
    private static final String REFUSAL_MESSAGE = "خادم التراخيص غير متاح، تعذر التحقق من الحساب.";

    private LicenseApiClient() {
    }

    public static LicenseApiResponse check(String phone, String programCode, String deviceId, String appVersion) {
        return refusal();
    }

    public static LicenseApiResponse register(String name, String phone, String city, String programCode,
                                              String deviceId, String appVersion) {
        return refusal();
    }

    private static LicenseApiResponse refusal() {
        LicenseApiResponse response = new LicenseApiResponse();
        response.status = "";
        response.messageTitle = REFUSAL_TITLE;
        response.message = REFUSAL_MESSAGE;
        response.messageType = "warning";
        return response;
    }

    /** The answer of the licence server. */
    public static final class LicenseApiResponse {
        public boolean allowOpen;
        public boolean openSignupPage;
        public boolean exitApp;
        public String status;
        public String schoolName;
        public String schoolCity;
        public int isSignup;
        public String messageTitle;
        public String message;
        public String messageType;
    }
}
