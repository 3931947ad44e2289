/*
 * Reads and writes the system clipboard. A read merges every clip item into one JSON string with
 * text and html keys, and adds rivData and rivNodesData when the clip description carries the
 * is_riv_clip flag. Writing Rivulet data puts only text and html on the clipboard and keeps the
 * two Rivulet strings in static fields. Those strings come back only from a later read in the same
 * process while a flagged clip is current, so the static caches are state shared by the read path
 * and the Rivulet write path.
 */
package com.dranozo.note.android.phone.utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.BaseBundle;
import android.os.PersistableBundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipboardUtil {

    private static final String LABEL = "Rivulet note data";
    private static final String RIV_MIME_KEY = "application/x-rivulet-data";
    private static final String RIV_NODES_MIME_KEY = "application/x-rivulet-nodes-data";
    /**
     * Matches http or https followed by every character up to the next whitespace, so trailing
     * punctuation such as a period becomes part of the link.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s]+");

    // 内部临时存储的 Rivulet 数据
    private static String sRivDataJsonCache = null;
    private static String sRivNodesDataJsonCache = null;

    /**
     * 获取剪贴板数据，以 JSON 返回 text、html 及 Rivulet 数据
     */
    public static String getClipboardData(Context context) {
        android.content.ClipboardManager cm = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();

        // An empty clipboard also drops the cached Rivulet strings, since no flagged clip can
        // still be holding them.
        if (clip == null || clip.getItemCount() == 0) {
            sRivDataJsonCache = null;
            sRivNodesDataJsonCache = null;
            return null;
        }

        BaseBundle bundle = clip.getDescription().getExtras();
        boolean isRivFormat = bundle != null && bundle.getBoolean("is_riv_clip", false);

        StringBuilder sbText = new StringBuilder();
        StringBuilder sbHtml = new StringBuilder();
        boolean hasHtml = false;

        for (int i = 0; i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            String text = (item.getText() != null) ? item.getText().toString() : null;
            String html = item.getHtmlText();

            if (html != null) {
                hasHtml = true;
                sbHtml.append(html);
            } else if (text != null) {
                sbHtml.append("<p>").append(parseHtml(text)).append("</p>");
            }
            if (text != null) {
                if (sbText.length() > 0) sbText.append('\n');
                sbText.append(text);
            }
            // Items with neither text nor HTML, such as URI or intent items, are coerced to text
            // and kept only if the result begins with an http or https scheme; they add nothing to
            // the HTML.
            if (text == null && html == null) {
                CharSequence cs = item.coerceToText(context);
                if (cs != null && cs.length() > 0) {
                    String value = cs.toString();
                    if (value.startsWith("http://") || value.startsWith("https://")) {
                        if (sbText.length() > 0) sbText.append('\n');
                        sbText.append(value);
                    }
                }
            }
        }

        String text = sbText.length() > 0 ? sbText.toString() : null;
        String html = (hasHtml || sbHtml.length() > 0) ? sbHtml.toString() : null;

        // A flagged clip still returns JSON without text or HTML, so the Rivulet fields alone can
        // be delivered, or an empty object if both caches are null.
        if (text == null && html == null && !isRivFormat) {
            return null;
        }

        try {
            JSONObject json = new JSONObject();
            if (text != null) json.put("text", text);
            if (html != null) json.put("html", html);

            // 如果是 Rivulet 格式，额外把缓存的数据塞进去
            if (isRivFormat) {
                if (sRivDataJsonCache != null) {
                    json.put("rivData", sRivDataJsonCache);
                }
                if (sRivNodesDataJsonCache != null) {
                    json.put("rivNodesData", sRivNodesDataJsonCache);
                }
            }

            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String parseHtml(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        Matcher matcher = URL_PATTERN.matcher(input);
        StringBuilder result = new StringBuilder();
        int last = 0;
        while (matcher.find()) {
            // Text between links is HTML-escaped so characters like < and & cannot form markup.
            result.append(TextUtils.htmlEncode(input.substring(last, matcher.start())));
            // 转义 URL 中的 HTML 特殊字符，用于 HTML 属性及文本
            String encodedUrl = TextUtils.htmlEncode(matcher.group());
            result.append("<a href=\"").append(encodedUrl).append("\">").append(encodedUrl).append("</a>");
            last = matcher.end();
        }
        // Appends the escaped remainder after the last match, or the whole escaped input when no
        // URL was found.
        result.append(TextUtils.htmlEncode(input.substring(last)));
        return result.toString();
    }

    /**
     * 写入 HTML 剪贴板
     */
    public static boolean writeClipboardHtml(Context context, String text, String htmlText) {
        android.content.ClipboardManager cm = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newHtmlText(LABEL, text, htmlText);
        cm.setPrimaryClip(data);
        return true;
    }

    /**
     * 写入 Rivulet 约定格式的数据
     * @param jsonString 包含 text, html, rivData, rivNodesData 的 JSON 字符串
     */
    public static boolean writeClipboardRivulteData(Context context, String jsonString) {
        // 先重置缓存
        sRivDataJsonCache = null;
        // Clearing first means a failed parse leaves no Rivulet data from an earlier copy to be
        // attached to the next read.
        sRivNodesDataJsonCache = null;

        String text = null;
        String html = null;

        try {
            JSONObject json = new JSONObject(jsonString);
            // The text key is required: if it is missing getString throws, the method returns
            // false and the clipboard is left unchanged.
            text = json.getString("text");
            if (json.has("html")) {
                html = json.getString("html");
            }

            if (json.has("rivData")) {
                sRivDataJsonCache = json.getString("rivData");
            }
            if (json.has("rivNodesData")) {
                sRivNodesDataJsonCache = json.getString("rivNodesData");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        android.content.ClipboardManager cm = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // 1. 纯文本类型和HTML类型
        List<String> mimeTypes = new ArrayList<>();
        // Plain text is always advertised, and the HTML type only when an html value was supplied,
        // matching the item built next.
        mimeTypes.add(ClipDescription.MIMETYPE_TEXT_PLAIN);
        if (html != null) {
            mimeTypes.add(ClipDescription.MIMETYPE_TEXT_HTML);
        }

        // 2. 内容条目
        ClipData.Item item = new ClipData.Item(text, html);

        // 3. 构造 ClipData
        ClipData clipData = new ClipData(
                LABEL,
                mimeTypes.toArray(new String[mimeTypes.size()]),
                item
        );

        android.os.PersistableBundle extras = new android.os.PersistableBundle();
        // getClipboardData checks this flag before attaching the cached Rivulet strings; the HTML
        // and plain-text writers never set it.
        extras.putBoolean("is_riv_clip", true);
        clipData.getDescription().setExtras(extras);

        cm.setPrimaryClip(clipData);
        return true;
    }

    /**
     * Writes an unflagged plain-text clip, so a later read returns text and escaped HTML but no
     * Rivulet fields, even though the static caches keep their values.
     */
    public static boolean writeClipboardText(Context context, String text) {
        android.content.ClipboardManager cm = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText(LABEL, text);
        cm.setPrimaryClip(data);
        return true;
    }
}
