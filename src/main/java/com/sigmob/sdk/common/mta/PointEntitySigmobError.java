package com.sigmob.sdk.common.mta;

/**
 * A report point for an error, with its code and message.
 */
public class PointEntitySigmobError extends PointEntitySigmob {

    /**
     * Status is always "error"; error_code and message follow category and status in the logged
     * line.
     */
    private PointEntitySigmobError(String category, int error_code, String message) {
        super(category, "error");
        fields.put("error_code", error_code);
        fields.put("message", message);
    }

    /**
     * The only way to build one, since the constructor is private.
     */
    public static PointEntitySigmobError SigmobError(String category, int error_code, String message) {
        return new PointEntitySigmobError(category, error_code, message);
    }
}
