/*
 * Stand-in for the Baidu OCR SDK (not served on Maven Central): a small replacement with only the
 * members this app calls. Recognition is handed to Debian's tesseract (tesseract-ocr with the eng and
 * chi_sim languages); answers keep the SDK's JSON shape.
 */
package com.baidu.ocr.sdk.model;

/**
 * 授权结果；本地识别不需要令牌，这里只是回调的类型。
 */
public class AccessToken {
}
