/*
 * Wraps a page-based editor in a WebView: each Java call becomes a JavaScript call run on the main
 * thread, and the page reports back through the EditorBridge object. Until the bridge's onReady
 * arrives, setHtml, setEditorFontSize and scrollToSearchMark store their request for onReady to
 * replay, while formatting commands are dropped. Every formatting command raises a busy counter
 * and asks the page to report its HTML afterwards. Each onHtmlChange lowers that counter again and
 * refreshes the cached HTML that getHtml returns. Format state, colours and font size reported by
 * the page are cached in volatile fields for the getters.
 */
package com.dranozo.note.android.phone.webedit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.android.phone.app.ConfigCenter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 正文编辑器：载入编辑页（附件目录/webedit/edit.html），每个操作调用页面里的同名 JS 函数；
 * 页面通过 JS 接口 "editor" 回调：载入完成、正文 Html、格式状态、撤销状态、正文点击、搜索标记位置。
 * 页面回调发生在 JS 线程，监听器一律在主线程调用。
 */
public class WebEditView extends MyWebView {
    /**
     * Name under which EditorBridge is exposed to the page's JavaScript; the page must call its
     * methods on this object.
     */
    public static final String JS_INTERFACE = "editor";

    /**
     * Handler on the main looper; bridge callbacks and exec calls from other threads are posted
     * through it, so the WebView and the listeners are only touched on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only inside onReady's posted runnable; volatile because setHtml, command and the other
     * callers may read it from other threads.
     */
    private volatile boolean mIsReady = false;
    /**
     * Number of commands sent whose HTML report has not come back yet; raised in command and
     * lowered in onHtmlChange, never below zero.
     */
    private volatile int mBusyCount = 0;
    /**
     * Latest HTML on the Java side, set by setHtml and overwritten by every onHtmlChange coming
     * from the JS thread.
     */
    private volatile String mHtml = "";
    /**
     * HTML given before the page was ready; only the last call is kept, and onReady sends it once
     * and then clears it.
     */
    private String mPendingHtml = null;
    private boolean mPendingSearchMark = false;
    /**
     * Base font size in px; 0 means none has been set, and onReady only applies values above 0.
     */
    private int mEditorFontSize = 0;
    /**
     * Font size and the two colours below hold what the page last reported, or an empty string
     * when the page sent null.
     */
    private volatile String mFontSize = "";
    private volatile String mForeColor = "";
    private volatile String mBackColor = "";

    private WebTextStateListener mDecorationListener;
    private BodyClickListener mBodyClickListener;
    private UndoChangeListener mUndoChangeListener;
    private ReturnSearchMarkTopListener mSearchMarkTopListener;

    public WebEditView(Context context) {
        this(context, null);
    }

    public WebEditView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public WebEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The interface is added before loadUrl so the page can call editor.onReady from its first
        // script.
        addJavascriptInterface(new EditorBridge(), JS_INTERFACE);
        // In a layout editor preview no page is loaded, so the view never becomes ready there.
        if (isInEditMode()) return;
        String page = ConfigCenter.getEditPagePath();
        // With no edit page path nothing is loaded and mIsReady stays false, so every formatting
        // command is dropped.
        if (page != null) loadUrl(page);
    }

    // ==================== 内容 ====================

    public String getHtml() {
        return mHtml == null ? "" : mHtml;
    }

    public void setHtml(String html) {
        // Stored even before the page is ready, so getHtml returns the new text at once; null
        // becomes an empty string.
        mHtml = html == null ? "" : html;
        if (mIsReady) {
            // JSONObject.quote turns the text into a double-quoted JSON string literal with
            // quotes, backslashes and line breaks escaped, so the whole HTML reaches the page
            // function as one string argument.
            exec("setHtml(" + JSONObject.quote(mHtml) + ")");
        } else {
            // Parked until onReady; a second call before then replaces the first.
            mPendingHtml = mHtml;
        }
    }

    public boolean getIsReady() {
        return mIsReady;
    }

    /**
     * 已发出的修改命令还没有回传正文时为 true
     */
    public boolean isBusy() {
        return mBusyCount > 0;
    }

    public void setEditorFontSize(int px) {
        mEditorFontSize = px;
        // Before the page is ready only the field is stored, and onReady sends it later.
        if (mIsReady) exec("setBaseFontSize(" + px + ")");
    }

    public String getFontSize() {
        return mFontSize;
    }

    public String getForeColor() {
        return mForeColor;
    }

    public String getBackColor() {
        return mBackColor;
    }

    // ==================== 命令 ====================

    public void undo() {
        command("undo()");
    }

    public void redo() {
        command("redo()");
    }

    public void setBold() {
        command("setBold()");
    }

    public void setItalic() {
        command("setItalic()");
    }

    public void setUnderline() {
        command("setUnderline()");
    }

    public void setStrikeThrough() {
        command("setStrikeThrough()");
    }

    public void setSubscript() {
        command("setSubscript()");
    }

    public void setSuperscript() {
        command("setSuperscript()");
    }

    public void setAlignLeft() {
        command("setAlignLeft()");
    }

    public void setAlignCenter() {
        command("setAlignCenter()");
    }

    public void setAlignRight() {
        command("setAlignRight()");
    }

    public void setAlignFull() {
        command("setAlignFull()");
    }

    public void setIndent() {
        command("setIndent()");
    }

    public void setOutdent() {
        command("setOutdent()");
    }

    public void setBullets() {
        command("setBullets()");
    }

    public void setNumbers() {
        command("setNumbers()");
    }

    public void setBlockquote() {
        command("setBlockquote()");
    }

    public void clearFormat() {
        command("clearFormat()");
    }

    public void insertHr() {
        command("insertHr()");
    }

    public void insertNewLine() {
        command("insertNewLine()");
    }

    public void insertHtml(String html) {
        // Quoted the same way as in setHtml, so arbitrary HTML stays a single JS string argument.
        command("insertHtml(" + JSONObject.quote(html) + ")");
    }

    public void setFontSize(int size) {
        command("setFontSize(" + size + ")");
    }

    public void setTextColor(String color) {
        command("setTextColor(" + JSONObject.quote(color) + ")");
    }

    public void setTextBackgroundColor(String color) {
        command("setTextBackgroundColor(" + JSONObject.quote(color) + ")");
    }

    /**
     * color 为 -1 时清除背景色
     */
    public void setTextBackgroundColor(int color) {
        // -1 sends the CSS value transparent instead of a colour.
        if (color == -1) {
            command("setTextBackgroundColor('transparent')");
        } else {
            // Only the low 24 bits are kept, so alpha is dropped: 0x80336699 becomes "#336699",
            // and 0x0000FF is zero-padded to "#0000FF".
            setTextBackgroundColor(String.format("#%06X", 0xFFFFFF & color));
        }
    }

    public void setHeading(String heading) {
        command("setHeading(" + JSONObject.quote(heading) + ")");
    }

    /**
     * 插入图片
     *
     * @param relPath 相对编辑页的路径
     * @param alt     替代文字
     * @param more    后面还要插入图片（不换行、不滚动）
     */
    public void insertImage(String relPath, String alt, boolean more) {
        // A null alt is sent as an empty string, and more is written as a bare JS true or false.
        command("insertImage(" + JSONObject.quote(relPath) + "," + JSONObject.quote(alt == null ? "" : alt) + "," + more + ")");
    }

    /**
     * 图片文件已改动：重新载入引用它的图片
     */
    public void replaceImage(String path) {
        // Only AnnexUtil.getAnnexFileName(path) reaches the page, not the full path; removeImage
        // below does the same.
        command("replaceImage(" + JSONObject.quote(AnnexUtil.getAnnexFileName(path)) + ")");
    }

    public void removeImage(String path) {
        command("removeImage(" + JSONObject.quote(AnnexUtil.getAnnexFileName(path)) + ")");
    }

    public void scrollToSearchMark() {
        if (mIsReady) {
            exec("scrollToSearchMark()");
        } else {
            mPendingSearchMark = true; // 页面载入后再滚动
        }
    }

    // ==================== 监听 ====================

    public void setOnDecorationChangeListener(WebTextStateListener listener) {
        mDecorationListener = listener;
    }

    public void setOnBodyClickListener(BodyClickListener listener) {
        mBodyClickListener = listener;
    }

    public void setOnUndoChangeListener(UndoChangeListener listener) {
        mUndoChangeListener = listener;
    }

    public void setOnReturnSearchMarkTopListener(ReturnSearchMarkTopListener listener) {
        mSearchMarkTopListener = listener;
    }

    private void command(String js) {
        // Before onReady the command is dropped without being queued, and the busy count is left
        // unchanged.
        if (!mIsReady) return;
        // Raised before the JS runs, so isBusy() is true from this point until an onHtmlChange
        // lowers the count again.
        mBusyCount++;
        // The finally block runs the page's notifyHtml() even when the command throws inside the
        // page.
        exec("try{" + js + "}finally{notifyHtml()}");
    }

    private void exec(final String js) {
        // evaluateJavascript is called directly on the main thread; from any other thread the call
        // is posted, so calls made from one thread run in the order they were posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(js, null);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(js, null);
                }
            });
        }
    }

    /**
     * 页面回调（JS 线程）
     */
    public final class EditorBridge {

        @JavascriptInterface
        public void onReady() {
            // Called on the JS thread, so setting the ready flag and the replays are moved onto
            // the main thread.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mIsReady = true;
                    // The replays are sent in this order: base font size, then the parked HTML,
                    // then the search-mark scroll.
                    if (mEditorFontSize > 0) exec("setBaseFontSize(" + mEditorFontSize + ")");
                    if (mPendingHtml != null) {
                        exec("setHtml(" + JSONObject.quote(mPendingHtml) + ")");
                        // Cleared after sending so the parked HTML is replayed only once.
                        mPendingHtml = null;
                    }
                    if (mPendingSearchMark) {
                        mPendingSearchMark = false;
                        exec("scrollToSearchMark()");
                    }
                }
            });
        }

        @JavascriptInterface
        public void onHtmlChange(String html) {
            // The cache is updated right away on the JS thread; only the busy-count decrement is
            // posted to the main thread, where it stops at zero.
            mHtml = html == null ? "" : html;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBusyCount > 0) mBusyCount--;
                }
            });
        }

        @JavascriptInterface
        public void onDecorationChange(final String state, String fontSize, String foreColor, String backColor) {
            // Null values become empty strings, so the getters never return null.
            mFontSize = fontSize == null ? "" : fontSize;
            mForeColor = foreColor == null ? "" : foreColor;
            mBackColor = backColor == null ? "" : backColor;
            final List<TextType> types = new ArrayList<>();
            if (state != null) {
                // The state is a comma-separated list matched to TextType after trimming and
                // upper-casing: "bold, justifyLeft,foo" gives [BOLD, JUSTIFYLEFT], while blanks
                // and unknown names are skipped through the caught IllegalArgumentException.
                for (String s : state.split(",")) {
                    try {
                        if (!s.isEmpty()) types.add(TextType.valueOf(s.trim().toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener gets both the raw state string and the parsed list.
                    if (mDecorationListener != null) mDecorationListener.onStateChangeListener(state, types);
                }
            });
        }

        @JavascriptInterface
        public void onUndoChange(final boolean canUndo, final boolean canRedo) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mUndoChangeListener != null) mUndoChangeListener.onUndoChange(canUndo, canRedo);
                }
            });
        }

        /**
         * @param type  Image / Link / Text
         * @param url   图片 src 或链接 href
         * @param outer 图片：本地附件为 "1"、网络图片为 "0"；链接：链接文字
         */
        @JavascriptInterface
        public void onBodyClick(String type, String url, final String outer) {
            // An unknown or null type name falls back to Text, because valueOf throws on either
            // and the catch takes any exception.
            AnnexUtil.AnnexType annexType;
            try {
                annexType = AnnexUtil.AnnexType.valueOf(type);
            } catch (Exception e) {
                annexType = AnnexUtil.AnnexType.Text;
            }
            String target = url == null ? "" : url;
            // Only an image whose outer is "1" is rewritten; for network images and links the url
            // passes through unchanged.
            if (annexType == AnnexUtil.AnnexType.Image && "1".equals(outer)) {
                // 本地附件图片给出绝对文件地址
                target = "file://" + AnnexUtil.getAnnexDirPath(getContext()) + AnnexUtil.getAnnexFileName(target);
            }
            final String finalUrl = target;
            final AnnexUtil.AnnexType finalType = annexType;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null outer reaches the listener as an empty string.
                    if (mBodyClickListener != null) mBodyClickListener.onBodyClick(finalUrl, outer == null ? "" : outer, finalType);
                }
            });
        }

        @JavascriptInterface
        public void onSearchMarkTop(final int top) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSearchMarkTopListener != null) mSearchMarkTopListener.onReturnSearchMarkTop(top);
                }
            });
        }
    }

    /**
     * Names must equal, after upper-casing, the entries the page sends in onDecorationChange's
     * state list.
     */
    public enum TextType {
        BOLD, ITALIC, UNDERLINE, STRIKETHROUGH, SUBSCRIPT, SUPERSCRIPT,
        ORDEREDLIST, UNORDEREDLIST, JUSTIFYLEFT, JUSTIFYCENTER, JUSTIFYRIGHT, JUSTIFYFULL
    }

    public interface WebTextStateListener {
        void onStateChangeListener(String text, List<TextType> types);
    }

    public interface BodyClickListener {
        void onBodyClick(String url, String outer, AnnexUtil.AnnexType type);
    }

    public interface UndoChangeListener {
        void onUndoChange(boolean canUndo, boolean canRedo);
    }

    public interface ReturnSearchMarkTopListener {
        void onReturnSearchMarkTop(int top);
    }
}
