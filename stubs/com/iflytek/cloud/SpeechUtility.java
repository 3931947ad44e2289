/*
 * Stand-in for the iFlytek MSC speech SDK (not served on Maven Central): a small replacement with only
 * the members this app calls. The app id is not used; no licence server is asked.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    /**
     * @param params of the form "appid=xxx"
     */
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
