/*
 * Stand-in for the Baidu OCR SDK (not served on Maven Central): a small replacement with only the
 * members this app calls. Recognition is handed to Debian's tesseract (tesseract-ocr with the eng and
 * chi_sim languages); answers keep the SDK's JSON shape.
 */
package com.baidu.ocr.sdk.exception;

public class OCRError extends Exception {
    /** 本地识别程序不可用 */
    public static final int SERVICE_NOT_AVAILABLE = -1;
    /** 图片不存在或读取失败 */
    public static final int IMAGE_FILE_ERROR = -2;
    /** 识别过程出错 */
    public static final int RECOGNIZE_ERROR = -3;

    private final int errorCode;

    public OCRError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
