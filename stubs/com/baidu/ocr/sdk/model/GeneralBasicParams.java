/*
 * Stand-in for the Baidu OCR SDK (not served on Maven Central): a small replacement with only the
 * members this app calls. Recognition is handed to Debian's tesseract (tesseract-ocr with the eng and
 * chi_sim languages); answers keep the SDK's JSON shape.
 */
package com.baidu.ocr.sdk.model;

import java.io.File;

/**
 * 通用文字识别参数：要识别的图片文件。
 */
public class GeneralBasicParams {
    private File imageFile;

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public File getImageFile() {
        return imageFile;
    }
}
