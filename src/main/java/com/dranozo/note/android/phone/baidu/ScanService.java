/*
 * Sends an image file to the Baidu OCR SDK's accurate basic recognition and reports the result
 * through a listener as one JSON string. On failure it builds a JSON with error_code and error_msg
 * instead. `parseScanResult` reads the words_result lines, drops blank ones and joins lines into
 * paragraphs. A line shorter than the longest by more than `paragraphSpace` code points ends a
 * paragraph. Output is plain text separated by newlines, or escaped HTML separated by `<br/>`.
 */
package com.dranozo.note.android.phone.baidu;

import android.content.Context;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文字识别服务：调用百度 OCR 识别图片，并把识别结果(JSON)整理成备注文本
 */
public class ScanService {

    /**
     * 识别结果监听，result 为识别返回的 JSON 文本(出错时为含 error_code/error_msg 的 JSON)
     */
    public interface ServiceListener {
        void onResult(String result);
    }

    /**
     * 通用文字识别(高精度版)
     *
     * @param filePath 图片文件路径
     */
    public void recAccurateBasic(Context ctx, String filePath, final ServiceListener listener) {
        GeneralBasicParams param = new GeneralBasicParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeAccurateBasic(param, new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult result) {
                listener.onResult(result.getJsonRes());
            }

            @Override
            public void onError(OCRError error) {
                // The error is packed into the same shape `parseScanResult` checks for, so both
                // paths reach the listener as JSON.
                JSONObject json = new JSONObject();
                try {
                    json.put("error_code", error.getErrorCode());
                    json.put("error_msg", error.getMessage());
                } catch (JSONException ignored) {
                }
                listener.onResult(json.toString());
            }
        });
    }

    /**
     * 把识别结果整理成文本：相邻的行合并成段落，行尾空缺超过 paragraphSpace 个字的行视为段落结束。
     *
     * @param scanResult     识别返回的 JSON 文本
     * @param paragraphSpace 段落判断的行尾空缺字数
     * @param isHtml         true 时返回 Html(段落间以 &lt;br/&gt; 分隔)，否则段落间以换行分隔
     * @return 整理后的文本；没有文字时为空串；出错时以 "error:" 开头
     */
    public String parseScanResult(String scanResult, int paragraphSpace, boolean isHtml) {
        List<String> lines = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(scanResult);
            if (json.has("error_code")) {
                // E.g. {"error_code":110,"error_msg":"x"} gives "error:x(110)".
                return "error:" + json.optString("error_msg") + "(" + json.optString("error_code") + ")";
            }
            JSONArray words = json.optJSONArray("words_result");
            if (words != null) {
                for (int i = 0; i < words.length(); i++) {
                    String line = words.getJSONObject(i).optString("words").trim();
                    if (!line.isEmpty()) lines.add(line);
                }
            }
        } catch (JSONException e) {
            // Text that is not JSON is returned whole after "error:".
            return "error:" + scanResult;
        }
        if (lines.isEmpty()) return "";

        // Lengths are counted in code points, so a surrogate pair counts as one character.
        int maxLength = 0;
        for (String line : lines) {
            maxLength = Math.max(maxLength, line.codePointCount(0, line.length()));
        }

        List<String> paragraphs = new ArrayList<>();
        StringBuilder paragraph = new StringBuilder();
        for (String line : lines) {
            // E.g. "hello" then "world" join as "hello world", while CJK lines join directly;
            // `line.charAt(0)` is safe because empty lines were dropped.
            if (paragraph.length() > 0 && isLatin(paragraph.charAt(paragraph.length() - 1)) && isLatin(line.charAt(0))) {
                paragraph.append(' ');
            }
            paragraph.append(line);
            // 行尾空缺较多(没写满一行)，该行是段落的最后一行
            if (maxLength - line.codePointCount(0, line.length()) > paragraphSpace) {
                paragraphs.add(paragraph.toString());
                paragraph.setLength(0);
            }
        }
        // Lines after the last short line still form a final paragraph.
        if (paragraph.length() > 0) paragraphs.add(paragraph.toString());

        StringBuilder sb = new StringBuilder();
        for (String p : paragraphs) {
            if (sb.length() > 0) sb.append(isHtml ? "<br/>" : "\n");
            sb.append(isHtml ? escapeHtml(p) : p);
        }
        return sb.toString();
    }

    /**
     * 纯文本转为 Html：转义并把换行变为 &lt;br/&gt;
     */
    public static String textToHtml(String text) {
        // Escaping runs before `<br/>` is inserted so the tags survive; "\r\n" is folded first so
        // it becomes one break, not two.
        return escapeHtml(text).replace("\r\n", "\n").replace("\n", "<br/>");
    }

    private static boolean isLatin(char c) {
        // Any non-whitespace character below U+3000 counts, so digits and ASCII punctuation do
        // too, while CJK ideographs and full-width forms do not.
        return c < 0x3000 && !Character.isWhitespace(c);
    }

    private static String escapeHtml(String text) {
        // "&" is replaced first so the entities added for "<" and ">" are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
