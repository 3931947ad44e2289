/*
 * Stand-in for the iFlytek MSC speech SDK (not served on Maven Central): a small replacement with only
 * the members this app calls. The codes are the SDK's own: 10118 no speech, 20001 no network,
 * 20006 recording failed, 21001 component not installed.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    public static final int ERROR_NO_SPEECH = 10118;
    public static final int ERROR_NO_NETWORK = 20001;
    public static final int ERROR_AUDIO_RECORD = 20006;
    public static final int ERROR_COMPONENT_NOT_INSTALLED = 21001;
    public static final int ERROR_ENGINE = 20999;

    private final int errorCode;
    private final String description;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @param withCode 是否在描述后附上错误码
     */
    public String getPlainDescription(boolean withCode) {
        return withCode ? description + "(错误码:" + errorCode + ")" : description;
    }
}
