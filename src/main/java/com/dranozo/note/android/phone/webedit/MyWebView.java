/*
 * A WebView subclass that runs page JavaScript with file access on but cross-file-URL access off,
 * and exposes a bridge named javaHandler to page script. When the page reports a broken local
 * image, the bridge either rewrites the path through a page function, or, for other "../" paths,
 * tries to decrypt an existing encrypted annex file and falls back to re-downloading it. A
 * per-path timestamp map limits how often that recovery runs.
 */
package com.dranozo.note.android.phone.webedit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.annex.AnnexSync;
import com.dranozo.note.android.phone.annex.AnnexUtil;

import app.net.AnnexCrypto;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MyWebView extends WebView {
    public Context context;
    public Handler uiHandler = new Handler();
    /**
     * Maps each recovered image path to the millisecond time of its last attempt; entries are
     * overwritten but never removed.
     */
    public Map<String, Long> imageLoadTimes = new HashMap<String, Long>();

    public final class JsHandler {

        @JavascriptInterface
        public void onImageError(final String path) {
            if (path.toLowerCase().startsWith("http")) {
                return;
            }
            // Case-insensitive: paths without a "../" prefix, or under "../annex/", are not
            // re-fetched but redirected to "../" plus the annex file name.
            if (!path.startsWith("../") || path.toLowerCase().startsWith("../annex/")) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String newPath = "../" + AnnexUtil.getAnnexFileName(path);
                        // evaluateJavascript needs the UI thread, hence the post; both paths are
                        // escaped because they land inside single-quoted literals.
                        evaluateJavascript("javascript:" + "updateNewImage('" + escapeJs(path) + "','"
                                + escapeJs(newPath) + "')", null);
                    }
                });
                return;
            }

            long now = System.currentTimeMillis();

            if (imageLoadTimes.containsKey(path)) {
                long lastTime = imageLoadTimes.get(path); // 上次reload時間點
                long MAX_RELOAD_INTERVAL = 3 * 60 * 1000; // 允許reload的最小間隔

                // With a last attempt at 0 ms, a call at 100000 ms is dropped (0 + 180000 >
                // 100000), while one at 180000 ms proceeds.
                if (lastTime + MAX_RELOAD_INTERVAL > now) {
                    return; // 這個path再次觸發時間距離上次太近，忽略本次觸發
                }
            }

            // 允許reload
            imageLoadTimes.put(path, now);
            final String newPath = AnnexUtil.getAnnexDirPath(context) +
                    AnnexUtil.getAnnexFileName(path);
            final File file = new File(newPath);
            // A missing file counts as not encrypted, so it goes straight to re-download.
            final boolean encrypted = file.exists() ? new AnnexCrypto().isEncrypted(file) : false;

            if (encrypted) {
                // 已加密圖檔存在，印toast提示 (on the UI thread)
                uiHandler.post(() -> Toast.makeText(context, context.getString(R.string.reDecryptMsg), Toast.LENGTH_LONG)
                        .show());
                try {
                    // Returns only when decryption throws nothing; any exception falls through to
                    // the re-download below.
                    AnnexCrypto.decryptFile(newPath, AnnexUtil.getAnnexDirPath(context));
                    return;
                } catch (Exception e) {
                }
            }

            // 圖檔不存在或解密失敗，重新下載並印toast提示 (on the UI thread: both need a Looper)
            uiHandler.post(() -> {
                AnnexSync.getInstance().reDownloadFile(context, path);
                Toast.makeText(context, context.getString(R.string.reLoadFileMsg), Toast.LENGTH_LONG)
                        .show();
            });
        }

        @JavascriptInterface
        public void showMessage(final String message) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public MyWebView(Context context) {
        this(context, null);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public MyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(createCompatContext(context), attrs, defStyle);
        // The compat context goes only to the superclass; this field keeps the caller's context
        // for toasts and annex paths.
        this.context = context;
        setBackgroundColor(Color.TRANSPARENT);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(true);

        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        // Pages may load local files, but their scripts cannot read other file URLs or
        // cross-origin content.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);

        // Page script reaches only the @JavascriptInterface methods, as window.javaHandler.
        this.addJavascriptInterface(new JsHandler(), "javaHandler");
    }

    public static Context createCompatContext(Context context) {
        // API 23 以下使用預設 Configuration 建立新的 context
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Configuration configuration = new Configuration();
            context = context.createConfigurationContext(configuration);
        }
        return context;
    }

    // 轉義字串以便安全放入單引號的 JavaScript 字串常值
    private static String escapeJs(String value) {
        // Backslashes are doubled first so the escapes added afterwards are not doubled again; for
        // example, a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
