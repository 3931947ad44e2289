/*
 * Turns editor HTML into plain text: line-ending tags become newlines, script and style blocks and
 * all other tags are removed, and a few entities are decoded.
 */
package app.codec;

/**
 * 把笔记正文（编辑器产生的 HTML）转成纯文本，供全文索引与比较使用。
 */
public class BodyCodec {

    public static String toPlainText(String html) {
        if (html == null) return "";
        String text = html.replaceAll("(?i)<br\\s*/?>|</(p|div|li|h[1-6])>", "\n")
                .replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", "")
                .replaceAll("(?s)<[^>]*>", "");
        // &amp; is decoded last, so &amp;lt; yields &lt; rather than <.
        return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim();
    }
}
