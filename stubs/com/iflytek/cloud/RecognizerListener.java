/*
 * Stand-in for the iFlytek MSC speech SDK (not served on Maven Central): a small replacement with only
 * the members this app calls.
 */
package com.iflytek.cloud;

import android.os.Bundle;

/**
 * 听写过程的回调，都在主线程上调用。
 */
public interface RecognizerListener {
    /** 音量变化，volume 为 0-30 */
    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(RecognizerResult result, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
