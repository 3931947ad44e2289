/*
 * NoteServer: a small stand-in for the note server, for tests and local runs. It is not the
 * real service. It serves the calls the app makes, under the same paths:
 *   /NoteSync/NoteSyncVerify10.ashx      (POST em, pw) -> "code&endDate&buyType&token"
 *   /NoteSync/NoteSync10.ashx            (POST text)   -> status lines plus changed records
 *   /Note/Account/UserRegist.ashx        (t=add em pw client; t=email em) -> "1", "-2", "0"...
 *   /Note/Account/UserVerifyEmailPhone.ashx (em pw client) -> "1&email&endDate&buyType"
 *   /Account/PhoneAuthCode.ashx          (pn)          -> the SMS code itself
 *   /Note/Account/EmailPhoneVerify.ashx  (t=phone pn)  -> "2" phone bound, "0"
 *   /Note/Account/InviteVerify2.ashx     (em pn iv)    -> "1", "2", "-6", "-3", "-1", "-2"
 *   /NoteServer/GetInviteInfo.ashx       (t=enable; t=code em) -> "1"; the invite code
 *   /NoteServer/GetNotePrice.ashx        -> "119,59,9" (36, 12, 1 months)
 *   /NoteServer/WxNoteGetOrder.ashx      (user count)  -> JSON "no order": billing is unpaid
 *   /NoteAnnexSync/GetNoteDownLoadFiles10.ashx (token beginTime) -> "0" or file rows
 *   /NoteAnnexSync/GetNoteFile10.ashx    (token, fname, Range) -> 206 part, or Return-Code
 *   /NoteAnnexSync/UploadNoteFile10.ashx (token fileId noteId fileName createTime
 *                                         modifyTimeUtc ragne, the chunk) -> code
 *   /Note/SysUpdate/AndroidPhone/UpdateServer.xml and update.apk (setUpdate)
 *   /Note/Error/AndroidCrash.ashx        (the report)  -> "1" (crashReports)
 * Accounts, each account's records and attachment files live in memory. Billing answers unpaid:
 * an account that bought nothing has no end date and buy type 0; only test code makes an account
 * paid. JDK only (com.sun.net.httpserver).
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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NoteServer {
    public static final String VERIFY_PATH = "/NoteSync/NoteSyncVerify10.ashx";
    public static final String SYNC_PATH = "/NoteSync/NoteSync10.ashx";
    public static final String REGIST_PATH = "/Note/Account/UserRegist.ashx";
    public static final String LOGIN_PATH = "/Note/Account/UserVerifyEmailPhone.ashx";
    public static final String PHONE_CODE_PATH = "/Account/PhoneAuthCode.ashx";
    public static final String PHONE_VERIFY_PATH = "/Note/Account/EmailPhoneVerify.ashx";
    public static final String INVITE_VERIFY_PATH = "/Note/Account/InviteVerify2.ashx";
    public static final String INVITE_INFO_PATH = "/NoteServer/GetInviteInfo.ashx";
    public static final String PRICE_PATH = "/NoteServer/GetNotePrice.ashx";
    public static final String ORDER_PATH = "/NoteServer/WxNoteGetOrder.ashx";
    public static final String FILE_LIST_PATH = "/NoteAnnexSync/GetNoteDownLoadFiles10.ashx";
    public static final String FILE_PATH = "/NoteAnnexSync/GetNoteFile10.ashx";
    public static final String UPLOAD_PATH = "/NoteAnnexSync/UploadNoteFile10.ashx";
    public static final String UPDATE_PATH = "/Note/SysUpdate/AndroidPhone/UpdateServer.xml";
    public static final String APK_PATH = "/Note/SysUpdate/AndroidPhone/update.apk";
    public static final String CRASH_PATH = "/Note/Error/AndroidCrash.ashx";

    private static final String CRLF = "\r\n";
    /** The protocol's shared key: passwords arrive encrypted with it (see decrypt). */
    private static final String SHARED_KEY = "dranozo.note.android";
    /** Prices in the client's order: 36 months, 12 months, 1 month (the client's defaults). */
    private static final String PRICES = "119,59,9";
    /**
     * Lines of the sync answers and rows of the attachment list are joined by this literal text,
     * which the client splits on.
     */
    private static final String ROW_SEPARATOR = "\\r\\n";
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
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

    /** One attachment file: the bytes as uploaded (the "$nsec1$" head included) and its fields. */
    static final class Annex {
        final String fileId;
        final String noteId;
        final String fileName;
        final String createTime;
        final String modifyTime;
        final long total;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        long stamp;

        Annex(Map<String, String> params, long total) {
            this.fileId = params.getOrDefault("fileId", "");
            this.noteId = params.getOrDefault("noteId", "");
            this.fileName = params.getOrDefault("fileName", "");
            this.createTime = params.getOrDefault("createTime", "");
            this.modifyTime = params.getOrDefault("modifyTimeUtc", "");
            this.total = total;
        }
    }

    static final class Account {
        final String email;
        final String password;
        final long created;
        final String inviteCode;
        String endDate = "";
        int buyType = 0;
        String phone;
        Account invitedBy;
        /** file name -> complete files; file name -> uploads still under way. */
        final Map<String, Annex> files = new LinkedHashMap<>();
        final Map<String, Annex> uploads = new HashMap<>();
        /** table -> key -> row; deletions are kept as NoteDoInfo rows to pass on to other clients. */
        final Map<String, Map<String, Row>> tables = new LinkedHashMap<>();
        /** client key -> the pages of an answer still to be fetched. */
        final Map<String, List<String>> pending = new HashMap<>();

        Account(String email, String password, long created, String inviteCode) {
            this.email = email;
            this.password = password;
            this.created = created;
            this.inviteCode = inviteCode;
            for (String[] t : TABLES) {
                tables.put(t[0], new LinkedHashMap<>());
            }
        }
    }

    /** A call answered with text, from the request's parameters and its body (or multipart file). */
    private interface Call {
        String answer(Map<String, String> params, byte[] body) throws Exception;
    }

    /** The update file and crash reports are one for all servers: tests set and read them statically. */
    private static int updateVersion;
    private static String updateNote = "";
    private static byte[] updateApk;
    private static final List<String> crashReports = new ArrayList<>();

    private final HttpServer http;
    final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private long lastStamp;
    private int pageSize = 500;
    private final SecureRandom random = new SecureRandom();

    private NoteServer(HttpServer http) {
        this.http = http;
    }

    /** Binds 127.0.0.1 on the port (0 = a free port) and starts serving. */
    public static NoteServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        NoteServer server = new NoteServer(http);
        http.createContext(VERIFY_PATH, exchange -> server.serve(exchange, (p, b) -> server.verify(p), "-21"));
        http.createContext(SYNC_PATH, exchange -> server.serve(exchange,
                (p, b) -> server.sync(new String(b, StandardCharsets.UTF_8)), error(-21)));
        http.createContext(REGIST_PATH, exchange -> server.serve(exchange, (p, b) -> server.regist(p), "-21"));
        http.createContext(LOGIN_PATH, exchange -> server.serve(exchange, (p, b) -> server.login(p), "-3"));
        http.createContext(PHONE_CODE_PATH,
                exchange -> server.serve(exchange, (p, b) -> server.phoneCode(p), "-21"));
        http.createContext(PHONE_VERIFY_PATH,
                exchange -> server.serve(exchange, (p, b) -> server.phoneVerify(p), "-21"));
        http.createContext(INVITE_VERIFY_PATH,
                exchange -> server.serve(exchange, (p, b) -> server.inviteVerify(p), "-21"));
        http.createContext(INVITE_INFO_PATH,
                exchange -> server.serve(exchange, (p, b) -> server.inviteInfo(p), "-21"));
        http.createContext(PRICE_PATH, exchange -> server.serve(exchange, (p, b) -> PRICES, "-21"));
        http.createContext(ORDER_PATH,
                exchange -> server.serve(exchange, (p, b) -> server.order(p), noOrder("server error")));
        http.createContext(FILE_LIST_PATH, exchange -> server.serve(exchange, (p, b) -> server.fileList(p), "-21"));
        http.createContext(FILE_PATH, server::download);
        http.createContext(UPLOAD_PATH, exchange -> server.serve(exchange, server::upload, "-1"));
        http.createContext(UPDATE_PATH, exchange -> server.serve(exchange, (p, b) -> server.updateFile(), "-21"));
        http.createContext(APK_PATH, NoteServer::apk);
        http.createContext(CRASH_PATH, exchange -> server.serve(exchange, (p, b) -> crash(b), "-21"));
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

    /** Seeds an account, as registration (UserRegist t=add) makes one. */
    public synchronized void addAccount(String email, String password) {
        accounts.put(email.toLowerCase(Locale.ROOT), new Account(email, password, nextStamp(), newInviteCode()));
    }

    /** The update file's version and release note, and the APK its updateUrl serves (null = none). */
    public static synchronized void setUpdate(int version, String note, byte[] apk) {
        updateVersion = version;
        updateNote = note;
        updateApk = apk;
    }

    /** The crash reports uploaded so far, as text, oldest first. */
    public static synchronized List<String> crashReports() {
        return new ArrayList<>(crashReports);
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

    /**
     * Parameters come from the query, a form body, or a multipart body's text fields (the query
     * wins); a multipart body's file part stands for the body. A failing call answers failure.
     */
    private void serve(HttpExchange exchange, Call call, String failure) throws IOException {
        String answer;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                query(new String(body, StandardCharsets.UTF_8)).forEach(params::putIfAbsent);
            } else if (type != null && type.startsWith("multipart/form-data")) {
                body = multipart(type, body, params);
            }
            answer = call.answer(params, body);
        } catch (Exception e) {
            e.printStackTrace();
            answer = failure;
        }
        String type = answer.startsWith("<?xml") ? "text/xml"
                : answer.startsWith("{") ? "application/json" : "text/plain";
        send(exchange, 200, type + "; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] out) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The sync login: the plain password; the token it answers opens sync and attachment calls. */
    private synchronized String verify(Map<String, String> params) {
        Account account = find(params.getOrDefault("em", ""));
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

    /** t=add registers em with the encrypted pw: "1", "-2" taken, "-1" refused. t=email: "1" taken, "0" free. */
    private synchronized String regist(Map<String, String> params) {
        String email = params.getOrDefault("em", "").trim();
        switch (params.getOrDefault("t", "")) {
            case "email":
                return find(email) != null ? "1" : "0";
            case "add":
                // An account name without "@" would read as a try user on the client.
                if (email.indexOf('@') < 1) {
                    return "-1";
                }
                if (find(email) != null) {
                    return "-2";
                }
                String password;
                try {
                    password = decrypt(params.getOrDefault("pw", ""));
                } catch (Exception e) {
                    return "-1";
                }
                if (password.isEmpty()) {
                    return "-1";
                }
                addAccount(email, password);
                return "1";
            default:
                return "-1";
        }
    }

    /** The app's log in, by e-mail or bound phone, with the encrypted pw: "1&email&endDate&buyType". */
    private synchronized String login(Map<String, String> params) {
        Account account = find(params.getOrDefault("em", ""));
        if (account == null) {
            return "-1";
        }
        try {
            if (!account.password.equals(decrypt(params.getOrDefault("pw", "")))) {
                return "-5";
            }
        } catch (Exception e) {
            return "-5";
        }
        return "1&" + account.email + "&" + account.endDate + "&" + account.buyType;
    }

    /** No SMS is sent: the code itself is the answer, as the client compares it on its side. */
    private String phoneCode(Map<String, String> params) {
        if (!isPhone(params.getOrDefault("pn", ""))) {
            return "-1";
        }
        return String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
    }

    /** t=phone: "2" when the phone is bound to an account, else "0". */
    private synchronized String phoneVerify(Map<String, String> params) {
        if (!params.getOrDefault("t", "").equals("phone")) {
            return "-1";
        }
        return find(params.getOrDefault("pn", "")) != null ? "2" : "0";
    }

    /**
     * Binds phone pn to account em and takes invite code iv: "1" invite taken, "2" phone bound
     * (no code), "-6" phone bound (an invite was taken before), "-3" phone bound elsewhere, "-1"
     * unknown code, "-2" the account's own code, "-5" unknown account. An invite gives no days:
     * only test code makes an account paid.
     */
    private synchronized String inviteVerify(Map<String, String> params) {
        Account account = find(params.getOrDefault("em", ""));
        String phone = params.getOrDefault("pn", "").trim();
        String code = params.getOrDefault("iv", "").trim();
        if (account == null) {
            return "-5";
        }
        if (!isPhone(phone)) {
            return "-11";
        }
        Account owner = find(phone);
        if (owner != null && owner != account) {
            return "-3";
        }
        Account inviter = null;
        if (!code.isEmpty() && account.invitedBy == null) {
            for (Account a : accounts.values()) {
                if (a.inviteCode.equalsIgnoreCase(code)) {
                    inviter = a;
                }
            }
            if (inviter == null) {
                return "-1";
            }
            if (inviter == account) {
                return "-2";
            }
        }
        account.phone = phone;
        if (inviter != null) {
            account.invitedBy = inviter;
            return "1";
        }
        return code.isEmpty() ? "2" : "-6";
    }

    /** t=enable: "1", invites are on; t=code: the account's invite code, "-1" for no account. */
    private synchronized String inviteInfo(Map<String, String> params) {
        switch (params.getOrDefault("t", "")) {
            case "enable":
                return "1";
            case "code":
                Account account = find(params.getOrDefault("em", ""));
                return account == null ? "-1" : account.inviteCode;
            default:
                return "-1";
        }
    }

    /** Billing answers unpaid: no order is made, whatever the user and month count. */
    private synchronized String order(Map<String, String> params) {
        Account account = find(params.getOrDefault("user", ""));
        return noOrder(account == null ? "unknown user" : "payment is not available");
    }

    /** The order answer the client reads as "no order": return_code other than SUCCESS, return_msg. */
    private static String noOrder(String message) {
        return "{\"return_code\":\"FAIL\",\"return_msg\":\"" + message + "\"}";
    }

    /**
     * The account's files completed after beginTime, one row "fileId,noteId,fileName,modifyTime,
     * createTime" each, rows joined by the literal text \r\n; "0" for none, "-5" for a bad token.
     */
    private synchronized String fileList(Map<String, String> params) {
        Account account = tokens.get(params.get("token"));
        if (account == null) {
            return "-5";
        }
        long since = parseTime(params.getOrDefault("beginTime", ""));
        StringBuilder sb = new StringBuilder();
        for (Annex file : account.files.values()) {
            if (file.stamp > since) {
                sb.append(sb.length() == 0 ? "" : ROW_SEPARATOR).append(file.fileId).append(',')
                        .append(file.noteId).append(',').append(file.fileName).append(',')
                        .append(file.modifyTime).append(',').append(file.createTime);
            }
        }
        return sb.length() == 0 ? "0" : sb.toString();
    }

    /**
     * A file by name (header or parameter fname) from the Range "bytes=N-" on: 206 with
     * Content-Range "N-last/total" (no unit, as the client parses it) and Last-Modified as the
     * uploader's modifyTimeUtc. Otherwise 200 and no body, Return-Code -5 bad token, -15 no such
     * file, -21 server failure. A range past the end starts again from 0.
     */
    private void download(HttpExchange exchange) throws IOException {
        byte[] data = null;
        String code = "-21";
        String modified = "";
        try {
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            String name = params.getOrDefault("fname", exchange.getRequestHeaders().getFirst("fname"));
            synchronized (this) {
                Account account = tokens.get(params.get("token"));
                Annex file = account == null ? null : account.files.get(name);
                code = account == null ? "-5" : file == null ? "-15" : "1";
                if (file != null) {
                    data = file.data.toByteArray();
                    modified = file.modifyTime;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data == null) {
            exchange.getResponseHeaders().set("Return-Code", code);
            send(exchange, 200, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            try {
                start = Long.parseLong(range.substring(6, range.indexOf('-')).trim());
            } catch (RuntimeException e) {
                start = 0;
            }
        }
        if (start < 0 || start > data.length) {
            start = 0;
        }
        exchange.getResponseHeaders().set("Content-Range", start + "-" + (data.length - 1) + "/" + data.length);
        exchange.getResponseHeaders().set("Last-Modified", modified);
        send(exchange, 206, "application/octet-stream", Arrays.copyOfRange(data, (int) start, data.length));
    }

    /**
     * One chunk of a file, at "ragne" = "from-to/total" (to exclusive) of the file as uploaded:
     * "1" taken (the file is complete once to reaches total), "5" the same file is already here,
     * "-5" bad token, "-21" the upload under way is lost or elsewhere (start again from 0),
     * "-11" bad parameters, "-1" the chunk's length does not match the range.
     */
    private synchronized String upload(Map<String, String> params, byte[] chunk) {
        Account account = tokens.get(params.get("token"));
        if (account == null) {
            return "-5";
        }
        String name = params.getOrDefault("fileName", "");
        String modified = params.getOrDefault("modifyTimeUtc", "");
        Matcher m = Pattern.compile("(\\d+)-(\\d+)/(\\d+)").matcher(params.getOrDefault("ragne", "").trim());
        if (name.isEmpty() || modified.isEmpty() || !m.matches()) {
            return "-11";
        }
        long from = Long.parseLong(m.group(1));
        long to = Long.parseLong(m.group(2));
        long total = Long.parseLong(m.group(3));
        if (from > to || to > total) {
            return "-11";
        }
        if (to - from != chunk.length) {
            return "-1";
        }
        Annex stored = account.files.get(name);
        Annex part = account.uploads.get(name);
        if (stored != null && stored.modifyTime.equals(modified) && stored.total == total
                && (from == 0 || part == null)) {
            account.uploads.remove(name);
            return "5";
        }
        if (from == 0) {
            part = new Annex(params, total);
            account.uploads.put(name, part);
        } else if (part == null || part.data.size() != from || part.total != total
                || !part.modifyTime.equals(modified)) {
            return "-21";
        }
        part.data.write(chunk, 0, chunk.length);
        if (part.data.size() == total) {
            account.uploads.remove(name);
            part.stamp = nextStamp();
            account.files.put(name, part);
        }
        return "1";
    }

    /** The update file as the client reads it: ver, note and updateUrl (empty with no APK set). */
    private String updateFile() {
        synchronized (NoteServer.class) {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + CRLF + "<update>" + CRLF
                    + "<ver>" + updateVersion + "</ver>" + CRLF
                    + "<note>" + escapeXml(updateNote) + "</note>" + CRLF
                    + "<updateUrl>" + (updateApk == null ? "" : getRoot() + APK_PATH.substring(1))
                    + "</updateUrl>" + CRLF
                    + "</update>";
        }
    }

    private static void apk(HttpExchange exchange) throws IOException {
        byte[] apk;
        synchronized (NoteServer.class) {
            apk = updateApk;
        }
        if (apk == null) {
            send(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
        } else {
            send(exchange, 200, "application/vnd.android.package-archive", apk);
        }
    }

    /** A crash report is kept as text; the client ignores the answer. */
    private static synchronized String crash(byte[] report) {
        if (report.length == 0) {
            return "-1";
        }
        crashReports.add(new String(report, StandardCharsets.UTF_8));
        return "1";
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
            pages.add((full ? "5" : "1") + ROW_SEPARATOR + finished + ROW_SEPARATOR + "10" + ROW_SEPARATOR
                    + formatTime(serverTime) + render(page, full, since));
        }
        account.pending.remove(client);
        if (pages.size() > 1) {
            account.pending.put(client, pages);
        }
        return pages.get(0);
    }

    /** An error answer: the code, then the finished flag, which the client reads before the code. */
    private static String error(int code) {
        return code + ROW_SEPARATOR + "1";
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
                line.append(ROW_SEPARATOR);
            }
            if (add.length() + edit.length() == 0) {
                continue;
            }
            sb.append(ROW_SEPARATOR).append("@tt.").append(t[0]).append(ROW_SEPARATOR).append(t[1]);
            if (t[0].equals("NoteDoInfo")) {
                sb.append(ROW_SEPARATOR).append(add);
                continue;
            }
            if (add.length() > 0) {
                sb.append(ROW_SEPARATOR).append("add:").append(ROW_SEPARATOR).append(add);
            }
            if (edit.length() > 0) {
                sb.append(ROW_SEPARATOR).append("edit:").append(ROW_SEPARATOR).append(edit);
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

    /** Read as UTC, with or without milliseconds or a time of day; unreadable = "never synced". */
    private static long parseTime(String text) {
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat format = timeFormat();
            format.applyPattern(pattern);
            try {
                return format.parse(text.trim().replace('T', ' ')).getTime();
            } catch (ParseException e) {
                // the next, shorter pattern
            }
        }
        return Long.MIN_VALUE;
    }

    /** An account by e-mail (any case) or by its bound phone number. */
    private Account find(String name) {
        name = name.trim();
        Account account = accounts.get(name.toLowerCase(Locale.ROOT));
        for (Account a : accounts.values()) {
            if (account == null && !name.isEmpty() && name.equals(a.phone)) {
                account = a;
            }
        }
        return account;
    }

    private static boolean isPhone(String text) {
        return text.matches("\\d{11}");
    }

    /** Invite codes are 6 characters, unique among accounts (the client takes 4 to 9). */
    private String newInviteCode() {
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            boolean used = false;
            for (Account a : accounts.values()) {
                used |= a.inviteCode.equals(sb.toString());
            }
            if (!used) {
                return sb.toString();
            }
        }
    }

    /**
     * The client's password scheme: Base64 of a random 16-byte IV followed by AES/CBC/PKCS5 data,
     * the AES key being the first 16 bytes of the SHA-256 of the shared key.
     */
    private static String decrypt(String text) throws Exception {
        // Base64 has no spaces: a space is a "+" that was decoded as form text once too often.
        byte[] in = Base64.getDecoder().decode(text.trim().replace(' ', '+'));
        if (in.length < 32) {
            throw new IllegalArgumentException("not encrypted");
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(SHARED_KEY.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Puts a multipart body's text fields into params; returns its first file part (empty if none). */
    private static byte[] multipart(String type, byte[] body, Map<String, String> params) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        byte[] file = null;
        if (boundary.find()) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = CRLF + "--" + boundary.group(1);
            int pos = text.startsWith(delimiter.substring(2)) ? -2 : text.indexOf(delimiter);
            while (pos != -1 && !text.startsWith("--", pos + delimiter.length())) {
                int head = pos + delimiter.length();
                int content = text.indexOf(CRLF + CRLF, head);
                int next = content < 0 ? -1 : text.indexOf(delimiter, content);
                if (next < 0) {
                    break;
                }
                String headers = text.substring(head, content);
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
                byte[] value = Arrays.copyOfRange(body, content + 4, next);
                if (headers.contains("filename=")) {
                    file = file == null ? value : file;
                } else if (name.find()) {
                    params.putIfAbsent(name.group(1), new String(value, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }
        return file == null ? new byte[0] : file;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    // not form text (a raw upload sent as a form): left out
                }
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
