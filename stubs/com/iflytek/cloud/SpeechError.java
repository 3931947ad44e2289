/*
 * Stand-in for the iFlytek MSC speech SDK (not served on Maven Central): a small replacement with only
 * the members this app calls. The codes 10118 (no speech) and 20006 (recording failed) are the ones
 * SpeechRecognizerXf tells apart; the stand-in's other failures use negative codes of its own.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    public static final int ERROR_NO_SPEECH = 10118;
    public static final int ERROR_AUDIO_RECORD = 20006;
    public static final int ERROR_COMPONENT_NOT_INSTALLED = -2;
    public static final int ERROR_ENGINE = -1;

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
