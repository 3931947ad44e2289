/*
 * NoteServer: a small stand-in for the note server, for tests and local runs. It is not the
 * real service. It serves the two note-sync calls the app makes, under the same paths:
 *   /NoteSync/NoteSyncVerify10.ashx  (GET em, pw)  -> "code&endDate&buyType&token"
 *   /NoteSync/NoteSync10.ashx        (POST text)   -> status lines plus changed records
 * Accounts and each account's records live in memory. JDK only (com.sun.net.httpserver).
 * Start: java stubs/noteserver/NoteServer.java [port] [email password]   (port 0 = a free one)
 */
package noteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class NoteServer {
    public static final String VERIFY_PATH = "/NoteSync/NoteSyncVerify10.ashx";
    public static final String SYNC_PATH = "/NoteSync/NoteSync10.ashx";

    private static final String CRLF = "\r\n";
    /** Tables in the order the client exports them; the first column (two for links) is the key. */
    private static final String[][] TABLES = {
            {"NoteDoInfo", "DoId,DoUId,DoTable,DoTime,DoInfo"},
            {"NoteTag", "TagId,TagName,ParentId,TagType,SortNumber,IsOften,LastModify,CreateTime"},
            {"Note", "NoteId,ParentId,Title,Body,NoteType,Tags,Flag,Level,SortNumber,IconNumber,IsDel,IsOften,"
                    + "IsEncrypt,LastEditTime,LastModify,CreateTime"},
            {"NoteLinkTag", "TagId,NoteId,LastModify,CreateTime"},
            {"NoteUserConfig", "UKey,UValue,LastModify,CreateTime"},
    };

    /** One stored row, as the client sent its fields (escaped, titles and bodies still encoded). */
    static final class Row {
        final String table;
        final Map<String, String> fields;
        final long firstStamp;
        long stamp;

        Row(String table, Map<String, String> fields, long firstStamp) {
            this.table = table;
            this.fields = fields;
            this.firstStamp = firstStamp;
        }
    }

    static final class Account {
        final String password;
        final long created;
        String endDate = "";
        int buyType = 0;
        /** table -> key -> row; deletions are kept as NoteDoInfo rows to pass on to other clients. */
        final Map<String, Map<String, Row>> tables = new LinkedHashMap<>();
        /** client key -> the pages of an answer still to be fetched. */
        final Map<String, List<String>> pending = new HashMap<>();

        Account(String password, long created) {
            this.password = password;
            this.created = created;
            for (String[] t : TABLES) {
                tables.put(t[0], new LinkedHashMap<>());
            }
        }
    }

    private final HttpServer http;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private long lastStamp;
    private int pageSize = 500;

    private NoteServer(HttpServer http) {
        this.http = http;
    }

    /** Binds 127.0.0.1 on the port (0 = a free port) and starts serving. */
    public static NoteServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        NoteServer server = new NoteServer(http);
        http.createContext(VERIFY_PATH, exchange -> server.serve(exchange, true));
        http.createContext(SYNC_PATH, exchange -> server.serve(exchange, false));
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        NoteServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 2) {
            server.addAccount(args[1], args[2]);
        }
        System.out.println("NoteServer listening on " + server.getRoot());
    }

    public String getRoot() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Registration comes with the account jobs; until then accounts are seeded here. */
    public synchronized void addAccount(String email, String password) {
        accounts.put(email.toLowerCase(Locale.ROOT), new Account(password, nextStamp()));
    }

    /** Billing: for test code only. An account that bought nothing has no end date and buy type 0. */
    public synchronized void markPaid(String email, String endDate, int buyType) {
        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        account.endDate = endDate;
        account.buyType = buyType;
    }

    /** Rows per answer page; a longer answer is fetched over several rounds. */
    public synchronized void setPageSize(int rows) {
        pageSize = rows;
    }

    /** The stored rows of one table of an account, keyed by record key, fields by column name. */
    public synchronized Map<String, Map<String, String>> records(String email, String table) {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Row> e : accounts.get(email.toLowerCase(Locale.ROOT)).tables.get(table).entrySet()) {
            copy.put(e.getKey(), new LinkedHashMap<>(e.getValue().fields));
        }
        return copy;
    }

    private void serve(HttpExchange exchange, boolean verify) throws IOException {
        String answer;
        try {
            if (verify) {
                answer = verify(query(exchange.getRequestURI().getRawQuery()));
            } else {
                answer = sync(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = verify ? "-21" : error(-21);
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized String verify(Map<String, String> params) {
        String email = params.getOrDefault("em", "");
        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null) {
            return "-1";
        }
        if (!account.password.equals(params.get("pw"))) {
            return "-5";
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return "1&" + account.endDate + "&" + account.buyType + "&" + token;
    }

    /**
     * Header: "android_phone:user", client key, the server time of the client's last sync, the
     * round (1 = upload, 2.. = fetch the next page), token. Upload rounds carry @tt.Table sections.
     */
    private synchronized String sync(String body) {
        String[] lines = body.split(CRLF, -1);
        if (lines.length < 5 || !lines[0].startsWith("android_phone:")) {
            return error(-12);
        }
        String client = lines[1];
        int round;
        try {
            round = Integer.parseInt(lines[3].trim());
        } catch (NumberFormatException e) {
            return error(-11);
        }
        Account account = tokens.get(lines[4]);
        if (account == null) {
            return error(-5);
        }
        if (round > 1) {
            List<String> pages = account.pending.get(client);
            if (pages == null || round - 1 >= pages.size()) {
                return error(-11);
            }
            if (round == pages.size()) {
                account.pending.remove(client);
            }
            return pages.get(round - 1);
        }

        long since = parseTime(lines[2]);
        long requestStamp = nextStamp();
        applyUpload(account, lines, requestStamp);
        long serverTime = nextStamp();
        boolean full = since < account.created;

        // Rows for the answer: everything when the client never synced, otherwise what changed
        // after the client's last sync, less what this upload brought. Deletions go first.
        List<Row> rows = new ArrayList<>();
        for (Map<String, Row> table : account.tables.values()) {
            for (Row row : table.values()) {
                if (full ? !row.table.equals("NoteDoInfo") : row.stamp > since && row.stamp != requestStamp) {
                    rows.add(row);
                }
            }
        }

        // Status lines: operator type (5 = full data, 1 = changes), finished flag, server
        // version, server time; the client sends that time back as its last sync next time.
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < rows.size() || i == 0; i += pageSize) {
            List<Row> page = rows.subList(i, Math.min(rows.size(), i + pageSize));
            String finished = i + pageSize >= rows.size() ? "1" : "0";
            pages.add((full ? "5" : "1") + CRLF + finished + CRLF + "10" + CRLF + formatTime(serverTime)
                    + render(page, full, since));
        }
        account.pending.remove(client);
        if (pages.size() > 1) {
            account.pending.put(client, pages);
        }
        return pages.get(0);
    }

    /** An error answer: the code, then the finished flag, which the client reads before the code. */
    private static String error(int code) {
        return code + CRLF + "1";
    }

    private void applyUpload(Account account, String[] lines, long stamp) {
        String table = null;
        String[] columns = null;
        for (int i = 5; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("@tt.")) {
                table = canonical(line.substring(4));
                columns = null;
            } else if (line.isEmpty() || line.equals("add:") || line.equals("edit:") || table == null) {
                continue;
            } else if (columns == null) {
                columns = line.split(",", -1);
            } else {
                String[] values = line.split(",", -1);
                Map<String, String> fields = new LinkedHashMap<>();
                for (int c = 0; c < columns.length && c < values.length; c++) {
                    fields.put(columnName(table, columns[c].trim()), values[c]);
                }
                if (table.equals("NoteDoInfo")) {
                    applyDelete(account, fields, stamp);
                } else if (account.tables.containsKey(table)) {
                    Map<String, Row> rows = account.tables.get(table);
                    String key = key(table, fields);
                    Row old = rows.get(key);
                    // The newer LastModify wins; on a tie the upload wins, as on the client.
                    if (old == null || old.fields.getOrDefault("LastModify", "")
                            .compareTo(fields.getOrDefault("LastModify", "")) <= 0) {
                        Row row = new Row(table, fields, old == null ? stamp : old.firstStamp);
                        row.stamp = stamp;
                        rows.put(key, row);
                    }
                }
            }
        }
    }

    /** A deletion removes a record created before it, and is kept to pass on to other clients. */
    private void applyDelete(Account account, Map<String, String> fields, long stamp) {
        String table = canonical(fields.getOrDefault("DoTable", ""));
        String doTime = fields.getOrDefault("DoTime", "");
        Map<String, Row> rows = account.tables.get(table);
        String key = table.equals("NoteLinkTag")
                ? fields.get("DoUId") + "|" + fields.getOrDefault("DoInfo", "")
                : fields.getOrDefault("DoUId", "");
        if (rows != null && !table.equals("NoteDoInfo")) {
            Row old = rows.get(table.equals("NoteUserConfig") ? key.toLowerCase(Locale.ROOT) : key);
            if (old != null && old.fields.getOrDefault("CreateTime", "").compareTo(doTime) < 0) {
                rows.remove(table.equals("NoteUserConfig") ? key.toLowerCase(Locale.ROOT) : key);
            }
        }
        Row row = new Row("NoteDoInfo", fields, stamp);
        row.stamp = stamp;
        account.tables.get("NoteDoInfo").put(table + "|" + key, row);
    }

    /** Sections in the client's text format: @tt.Table, the column line, add:/edit: and the rows. */
    private static String render(List<Row> page, boolean full, long since) {
        StringBuilder sb = new StringBuilder();
        for (String[] t : TABLES) {
            StringBuilder add = new StringBuilder();
            StringBuilder edit = new StringBuilder();
            String[] columns = t[1].split(",");
            for (Row row : page) {
                if (!row.table.equals(t[0])) {
                    continue;
                }
                StringBuilder line = (full || row.firstStamp > since || t[0].equals("NoteDoInfo")) ? add : edit;
                for (int c = 0; c < columns.length; c++) {
                    line.append(c == 0 ? "" : ",").append(row.fields.getOrDefault(columns[c], ""));
                }
                line.append(CRLF);
            }
            if (add.length() + edit.length() == 0) {
                continue;
            }
            sb.append(CRLF).append("@tt.").append(t[0]).append(CRLF).append(t[1]);
            if (t[0].equals("NoteDoInfo")) {
                sb.append(CRLF).append(add);
                continue;
            }
            if (add.length() > 0) {
                sb.append(CRLF).append("add:").append(CRLF).append(add);
            }
            if (edit.length() > 0) {
                sb.append(CRLF).append("edit:").append(CRLF).append(edit);
            }
        }
        return sb.toString();
    }

    private static String canonical(String table) {
        for (String[] t : TABLES) {
            if (t[0].equalsIgnoreCase(table)) {
                return t[0];
            }
        }
        return table;
    }

    private static String columnName(String table, String column) {
        for (String[] t : TABLES) {
            if (t[0].equals(table)) {
                for (String c : t[1].split(",")) {
                    if (c.equalsIgnoreCase(column)) {
                        return c;
                    }
                }
            }
        }
        return column;
    }

    private static String key(String table, Map<String, String> fields) {
        switch (table) {
            case "NoteLinkTag":
                return fields.get("NoteId") + "|" + fields.get("TagId");
            case "NoteUserConfig":
                return fields.getOrDefault("UKey", "").toLowerCase(Locale.ROOT);
            default:
                return fields.get(table.equals("Note") ? "NoteId" : "TagId");
        }
    }

    /** Server times are strictly increasing, so "changed after" never ties. */
    private long nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String formatTime(long millis) {
        return timeFormat().format(new java.util.Date(millis));
    }

    /** An unreadable time counts as "never synced". */
    private static long parseTime(String text) {
        try {
            return timeFormat().parse(text.trim().replace('T', ' ')).getTime();
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
