/*
 * Carries a numeric error code, a text description and, for HTTP failures, the status and the
 * server's error body. Each constructor fixes errorCode, then derives description, mostly through
 * getDescriptionByCode, and logs both. httpStatusCode is -1 for failures not tied to an HTTP
 * status, and getMessage uses that to choose between the plain message and a formatted summary.
 */
package com.rest.android.cmsclient.data;

import com.oblezo.mvutil.Log;

public class JsonManagerException extends Exception {

    private static final String TAG = "JsonManagerException";

    /**
     * -1 marks errors that did not come from an HTTP response.
     */
    protected final int httpStatusCode;
    protected final String description;
    protected final int errorCode;
    /**
     * Set only by the ErrorResponse constructor; null otherwise, and then left out of getMessage.
     */
    protected String body;


    public JsonManagerException(String msg) {
        super(msg);
        httpStatusCode = -1;
        // 27 is the generic code; getDescriptionByCode has no entry for it, so description becomes
        // "Unknown Error ID".
        errorCode = 27;
        description = getDescriptionByCode(errorCode);
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description);
    }

    public JsonManagerException(String msg, Throwable cause) {
        super(msg, cause);
        httpStatusCode = -1;
        errorCode = 27;
        description = getDescriptionByCode(errorCode);
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description);
    }

    public JsonManagerException(String msg, SpecialType type) {
        super(msg);
        httpStatusCode = -1;

        // Codes 0, 31 and 29 carry their own text because getDescriptionByCode has no entries for
        // them; AUTHENTICATE_ERROR reuses code 5.
        switch (type) {
            case INITALIZE_ERROR:
                errorCode = 0;
                description = "CMSSManager initialization was not completed";
                break;
            case NOT_CONNECTED:
                errorCode = 31;
                description = "Not connected to internet";
                break;
            case CONNECTION_TIMEOUT:
                errorCode = 29;
                description = "Communication Timeout";
                break;
            case AUTHENTICATE_ERROR:
                //Authenticate Error
                errorCode = 5;
                description = getDescriptionByCode(errorCode);
                break;
            default:
                errorCode = 27;
                description = getDescriptionByCode(errorCode);
        }

        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description);
    }

    public JsonManagerException(String msg, int httpStatusCode) {
        super(msg);
        this.httpStatusCode = httpStatusCode;

        // Only 500 and 401 are mapped: 401 gives code 5 and "Request should be authenticated",
        // while 404 falls to 27 and "Unknown Error ID".
        switch (httpStatusCode) {
            case 500:
                errorCode = 2;
                break;
            case 401:
                errorCode = 5;
                break;
            default:
                errorCode = 27;

        }

        description = getDescriptionByCode(errorCode);
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description + ", httpStatusCode: " + httpStatusCode);

    }

    /**
     * The error code comes from the server's error body, not from the status; no message is passed
     * to super, so getMessage builds the summary from the fields.
     */
    public JsonManagerException(int httpStatusCode, ErrorResponse errorResponse) {

        this.httpStatusCode = httpStatusCode;
        this.body = errorResponse.toString();

        errorCode = errorResponse.getErrorCode();

        description = getDescriptionByCode(errorCode);
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description + ", httpStatusCode: " + httpStatusCode);

    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        // Non-HTTP errors keep the message given; others get a summary such as
        // JsonManagerException{httpStatusCode=401, errorCode='5', description='Request should be
        // authenticated'}.
        if (httpStatusCode == -1)
            return super.getMessage();
        final StringBuilder sb = new StringBuilder();
        sb.append("JsonManagerException");

        sb.append("{httpStatusCode=");
        sb.append(httpStatusCode);
        if (body != null) {
            sb.append(", body='");
            sb.append(body);
            sb.append('\'');
        }
        sb.append(", errorCode='");
        sb.append(errorCode);

        sb.append('\'');
        sb.append(", description='");
        sb.append(description);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }

    public String getDescription() {
        return description;
    }

    /**
     * Covers codes 2 to 15 only; any other code, 27 included, gets "Unknown Error ID".
     */
    private String getDescriptionByCode(int errorCode) {
        String description = "Unknown Error ID";
        switch (errorCode) {
            case 2:
                description = "Some unknown error occurred on the server";
                break;
            case 3:
                description = "Request was denied due to restrictions on the server";
                break;
            case 4:
                description = "During additional entity addon system discovered that the identity is in use by other user";
                break;
            case 5:
                description = "Request should be authenticated";
                break;
            case 6:
                description = "Validation code provided by the user is incorrect";
                break;
            case 7:
                description = "Request ID is invalid, phone number should be validated again";
                break;
            case 8:
                description = "Failed validating mobile number";
                break;
            case 9:
                description = "Validation code has expired";
                break;
            case 10:
                description = "Non mobile number is being used";
                break;
            case 11:
                description = "Validation is ok but was issued for a different user";
                break;
            case 12:
                description = "Login is being performed from an unassigned device";
                break;
            case 13:
                description = "Target user was not located";
                break;
            case 14:
                description = "Target social network is not connected to user or the credentials were changed";
                break;
            case 15:
                description = "User is not active due to expiration reason";
                break;


        }

        return description;
    }


}
