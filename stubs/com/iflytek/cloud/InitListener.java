/*
 * Stand-in for the iFlytek MSC speech SDK (not served on Maven Central): a small replacement with only
 * the members this app calls. The recognizer records with android.media.AudioRecord and hands the audio
 * to Debian's pocketsphinx for the words.
 */
package com.iflytek.cloud;

/**
 * 识别引擎初始化结束的回调；code 为 0 表示成功 (ErrorCode.SUCCESS)。
 */
public interface InitListener {
    void onInit(int code);
}
