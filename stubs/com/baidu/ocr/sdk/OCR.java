/*
 * Stand-in for the Baidu OCR SDK (not served on Maven Central): a small replacement with only the
 * members this app calls. Recognition is handed to Debian's tesseract (tesseract-ocr with the eng and
 * chi_sim languages) on a worker thread; the answer keeps the SDK's JSON shape
 * {"log_id":..,"words_result_num":n,"words_result":[{"words":"line"}]} and reaches the listener on the
 * main thread.
 */
package com.baidu.ocr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OCR {
    private static final String LANGUAGES = "eng+chi_sim";
    private static OCR instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OCR() {
    }

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) instance = new OCR();
        return instance;
    }

    /**
     * 授权：本地识别只需 tesseract 已安装。
     */
    public void initAccessToken(final OnResultListener<AccessToken> listener, final String licenseFile, Context context) {
        // The licence file and context are not used and no token is fetched: this stub only checks
        // that a tesseract binary exists and returns an empty AccessToken, whereas the Baidu SDK
        // obtains an access token from Baidu's service.
        final String tesseract = findTesseract();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (tesseract == null) {
                    listener.onError(new OCRError(OCRError.SERVICE_NOT_AVAILABLE, "tesseract is not installed"));
                } else {
                    listener.onResult(new AccessToken());
                }
            }
        });
    }

    /**
     * 通用文字识别(高精度版)：每个识别出的非空行是 words_result 的一项。
     */
    public void recognizeAccurateBasic(final GeneralBasicParams params, final OnResultListener<GeneralResult> listener) {
        // Recognition runs tesseract on this machine and uses only the image file from params,
        // whereas the Baidu SDK sends the image to Baidu's cloud recognition service.
        new Thread("OCR-recognize") {
            @Override
            public void run() {
                try {
                    final GeneralResult result = new GeneralResult(recognize(params.getImageFile()));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(result);
                        }
                    });
                } catch (final OCRError error) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
            }
        }.start();
    }

    public void release() {
        synchronized (OCR.class) {
            if (instance == this) instance = null;
        }
    }

    static String findTesseract() {
        List<String> dirs = new ArrayList<>();
        dirs.add("/usr/bin");
        dirs.add("/usr/local/bin");
        String path = System.getenv("PATH");
        if (path != null) {
            for (String d : path.split(File.pathSeparator)) dirs.add(d);
        }
        for (String d : dirs) {
            File f = new File(d, "tesseract");
            if (f.canExecute()) return f.getPath();
        }
        return null;
    }

    /**
     * 调用 tesseract 识别图片，返回 SDK 格式的 JSON 文本。
     */
    static String recognize(File image) throws OCRError {
        String tesseract = findTesseract();
        if (tesseract == null) {
            throw new OCRError(OCRError.SERVICE_NOT_AVAILABLE, "tesseract is not installed");
        }
        if (image == null || !image.isFile()) {
            throw new OCRError(OCRError.IMAGE_FILE_ERROR, "image file not found");
        }
        String text;
        try {
            ProcessBuilder pb = new ProcessBuilder(tesseract, image.getAbsolutePath(), "stdout", "-l", LANGUAGES);
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process process = pb.start();
            byte[] out;
            try (InputStream in = process.getInputStream()) {
                out = in.readAllBytes();
            }
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new OCRError(OCRError.RECOGNIZE_ERROR, "tesseract timed out");
            }
            if (process.exitValue() != 0) {
                throw new OCRError(OCRError.RECOGNIZE_ERROR, "tesseract exit " + process.exitValue());
            }
            text = new String(out, StandardCharsets.UTF_8);
        } catch (IOException | InterruptedException e) {
            throw new OCRError(OCRError.RECOGNIZE_ERROR, e.getMessage());
        }
        try {
            JSONArray words = new JSONArray();
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.isEmpty() || line.equals("\f")) continue;
                words.put(new JSONObject().put("words", line));
            }
            JSONObject json = new JSONObject();
            // log_id is just the current time in milliseconds here, not an id assigned by Baidu's
            // service.
            json.put("log_id", System.currentTimeMillis());
            json.put("words_result_num", words.length());
            json.put("words_result", words);
            return json.toString();
        } catch (Exception e) {
            throw new OCRError(OCRError.RECOGNIZE_ERROR, e.getMessage());
        }
    }
}
