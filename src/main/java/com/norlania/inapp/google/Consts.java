package com.norlania.inapp.google;

public class Consts {

    public static final String TAG = "InAppStore"; //$NON-NLS-1$

    // For debugging.
    public static final boolean DEBUG = false;

    //----------------------------------------------------------------
    // Billing responses
    // These are codes that are returned from the GoogleBilling open API
    // within the responses.
    //
    public static final int BILLING_RESPONSE_RESULT_OK =0;
    /**
     * Values match the Google Play billing response codes, which is why 9 to 11 are skipped.
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED =1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE =2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE =3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE =4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR =5;
    public static final int BILLING_RESPONSE_RESULT_ERROR =6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED =7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED =8;
    public static final int BILLING_RESPONSE_RESULT_NETWORK_ERROR =12;

    //----------------------------------------------------------------
    // Purchase state
    // These are purchase states returned from Google Server in the JSON
    //
    public static final int PAID_PURCHASE_STATE = 1;
    public static final int DELAYED_PAID_PURCHASE_STATE = 2;

    //----------------------------------------------------------------
    // ERROR CODES
    //
    public static final int ERROR_BASE = -1000;

    public static final int REMOTE_EXCEPTION = (-1001);

    /**
     * If it cannot verify the signature of the response.
     */
    public static final int VERIFICATION_FAILED = (-1003);

    /**
     * If it receives an unexpected server error.
     */
    public static final int SEND_REQUEST_FAILED = (-1004);

    /**
     * If the user chooses to cancel when connecting to the ledger service.
     */
    public static final int USER_CANCELLED = (-1005);

    /**
     * If a purchase operation is executed with an unexpected state.
     */
    public static final int UNKNOWN_PURCHASE_RESPONSE = (-1006);

    /**
     * If a consume operation is executed with no purchase token.
     */
    public static final int MISSING_TOKEN = (-1007);

    /**
     * The error code is unknown.
     */
    public static final int UNKNOWN_ERROR = (-1008);

    /**
     * The subscriptions is not supported.
     */
    public static final int SUBSCRIPTIONS_NOT_AVAILABLE = (-1009);

    public static final int INVALID_CONSUMPTION = (-1010);

    /** Signals thread interruption errors. */
    public static final int INTERRUPTED_EXCEPTION = (-1011);

    /** Signals that SKU details have a null value. */
    public static final int NULL_SKU_DETAILS = (-1012);

    /**
     * Fills the -1002 gap in the run from -1001 to -1012; each new code needs a value not already
     * taken.
     */
    public static final int BAD_RESPONSE = -1002;

}
