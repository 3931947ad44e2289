/*
 * Stand-in for the Baidu OCR SDK (not served on Maven Central): a small replacement with only the
 * members this app calls. Recognition is handed to Debian's tesseract (tesseract-ocr with the eng and
 * chi_sim languages); answers keep the SDK's JSON shape.
 */
package com.baidu.ocr.sdk.model;

/**
 * 通用文字识别结果，getJsonRes 为 {"log_id":..,"words_result_num":n,"words_result":[{"words":"一行"}]}。
 */
public class GeneralResult {
    private final String jsonRes;

    public GeneralResult(String jsonRes) {
        this.jsonRes = jsonRes;
    }

    public String getJsonRes() {
        return jsonRes;
    }
}
