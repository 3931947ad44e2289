/*
 * Stand-in for the Baidu OCR SDK (not served on Maven Central): a small replacement with only the
 * members this app calls. Recognition is handed to Debian's tesseract (tesseract-ocr with the eng and
 * chi_sim languages); answers keep the SDK's JSON shape.
 */
package com.baidu.ocr.sdk;

import com.baidu.ocr.sdk.exception.OCRError;

/**
 * 识别/授权结果回调，在主线程上调用。
 */
public interface OnResultListener<T> {
    void onResult(T result);

    void onError(OCRError error);
}
