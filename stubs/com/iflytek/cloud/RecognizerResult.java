/*
 * Stand-in for the iFlytek MSC speech SDK (not served on Maven Central): a small replacement with only
 * the members this app calls.
 */
package com.iflytek.cloud;

/**
 * 一次听写结果；result_type=json 时为 {"sn":1,"ls":true,"ws":[{"cw":[{"w":"词"}]}]}。
 */
public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
