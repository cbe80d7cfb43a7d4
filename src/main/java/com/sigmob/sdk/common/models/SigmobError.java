/*
 * Error kinds reported to the app, each pairing a fixed numeric code with a short message. The
 * tests build expected listener calls from getErrorCode(); for example, ERROR_SIGMOB_REQUEST gives
 * 600100.
 */
package com.sigmob.sdk.common.models;

public enum SigmobError {
    /**
     * Codes run one by one from 600100 to 600106, in declaration order.
     */
    ERROR_SIGMOB_REQUEST(600100, "ad request failed"),
    ERROR_SIGMOB_NETWORK(600101, "network is not available"),
    ERROR_SIGMOB_INFORMATION_LOSE(600102, "ad information is missing"),
    ERROR_SIGMOB_FILE_DOWNLOAD(600103, "ad file download failed"),
    ERROR_SIGMOB_AD_DB_INSERT(600104, "ad could not be stored"),
    ERROR_SIGMOB_AD_PLAY_CHECK_FAIL(600105, "ad cannot be played now"),
    ERROR_SIGMOB_AD_PLAY(600106, "ad play failed");

    private final int errorCode;
    private final String message;

    SigmobError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
