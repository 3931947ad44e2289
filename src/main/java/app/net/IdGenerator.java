/*
 * Generates random UUID-based keys and escapes text for use inside single-quoted SQL literals. All
 * the escape and quote methods reduce to escapeSql, which doubles each single quote; null becomes
 * empty text, so quoteValue(null) gives ''.
 */
package app.net;

import java.util.UUID;

/**
 * 主键生成与 SQL 字面量转义。所有 SQL 都以字符串拼接，值放在 '…' 之中。
 */
public class IdGenerator {

    /** 笔记与历史记录的主键。 */
    public static String next() {
        // The result is 32 hex characters without hyphens; newUuid keeps the 36-character
        // hyphenated form.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** 标签的主键。 */
    public static String generateId() {
        return next();
    }

    /** 附件记录的主键。 */
    public static String newUuid() {
        return UUID.randomUUID().toString();
    }

    /** 放入 '…' 之中的文本：单引号加倍。 */
    public static String escapeSql(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    public static String escape(String value) {
        return escapeSql(value);
    }

    public static String escapeForMatch(String value) {
        return escapeSql(value);
    }

    /** 完整的 SQL 文本字面量 '…'。 */
    public static String quoteValue(String value) {
        return "'" + escapeSql(value) + "'";
    }

    public static String quoteText(String value) {
        return quoteValue(value);
    }
}
