/*
 * Holds one billing result. The constructor turns the response code into text with getResponseDesc
 * and either uses that text as the message or appends it to the given one. isSuccess and isFailure
 * compare the code with the billing OK code.
 */
package com.norlania.inapp.google.util;

import com.norlania.inapp.google.Consts;

/**
 * The outcome of a billing operation: a billing response code (see Consts and the billing library's
 * codes) and a message that is never null.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null, empty or blank message, such as "  " with
        // BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, yields only that code's text, "7:Item
        // Already Owned".
        if (message == null || message.trim().length() == 0) {
            mMessage = getResponseDesc(response);
        } else {
            // The message "Timeout" with BILLING_RESPONSE_RESULT_NETWORK_ERROR becomes "Timeout
            // (response: 12:Network Error)".
            mMessage = message + " (response: " + getResponseDesc(response) + ")";
        }
    }

    public String getMessage() { return mMessage; }
    /**
     * Only the billing OK code counts as success; every other code, including the helper's own
     * codes, is a failure.
     */
    public boolean isSuccess() { return mResponse == Consts.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }

    /** Text for a billing response code or one of the helper's own -1000 to -1012 codes. */
    public static String getResponseDesc(int code) {
        // Java rejects duplicate case labels, so the Consts values here are distinct from one
        // another and from -1, -2 and -3.
        switch (code) {
            case Consts.BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case Consts.BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case Consts.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "2:Service Unavailable";
            case Consts.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case Consts.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case Consts.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
            case Consts.BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case Consts.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case Consts.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case Consts.BILLING_RESPONSE_RESULT_NETWORK_ERROR: return "12:Network Error";
            case -1: return "-1:Service Disconnected";
            case -2: return "-2:Feature Not Supported";
            case -3: return "-3:Service Timeout";
            case Consts.ERROR_BASE: return "-1000:OK";
            case Consts.REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case Consts.BAD_RESPONSE: return "-1002:Bad response received";
            case Consts.VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case Consts.SEND_REQUEST_FAILED: return "-1004:Send intent failed";
            case Consts.USER_CANCELLED: return "-1005:User cancelled";
            case Consts.UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case Consts.MISSING_TOKEN: return "-1007:Missing token";
            case Consts.UNKNOWN_ERROR: return "-1008:Unknown error";
            case Consts.SUBSCRIPTIONS_NOT_AVAILABLE: return "-1009:Subscriptions not available";
            case Consts.INVALID_CONSUMPTION: return "-1010:Invalid consumption attempt";
            case Consts.INTERRUPTED_EXCEPTION: return "-1011:Interrupted";
            case Consts.NULL_SKU_DETAILS: return "-1012:Null SKU details";
            // A code that matches no case still gets text: 99, if it is not listed, gives
            // "99:Unknown".
            default: return code + ":Unknown";
        }
    }
}
