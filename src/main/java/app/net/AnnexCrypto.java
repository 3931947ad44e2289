/*
 * Encrypts text and attachment files with AES-128 in CBC mode under a key derived from a
 * passphrase by SHA-256, using a new random 16-byte IV each time. Text results are the Base64 of
 * the IV followed by the ciphertext. Files are rewritten as an 8-byte mark, the IV and the
 * ciphertext. The static methods use the built-in application key, and every file rewrite goes
 * through a temporary file. decryptFile first strips a leading upload tag when one is present,
 * then decrypts only files that carry the mark.
 */
package app.net;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密：AES/CBC/PKCS5Padding，密钥取口令的 SHA-256 前 16 字节，随机 IV 放在密文前，
 * 整体以 Base64 文本保存或传输。带 key 的实例方法用于偏好与服务器参数，静态方法用于笔记正文
 * 与同步中的标题、正文。
 */
public class AnnexCrypto {

    private static final String APP_KEY = "dranozo.note.android";

    public static String getKey() {
        return APP_KEY;
    }

    public String encrypt(String text, String key) throws Exception {
        // A new IV per call makes equal texts encrypt to different results.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + data.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(data, 0, out, iv.length, data.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String text, String key) throws Exception {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        // 32 bytes is the IV plus one cipher block, the shortest possible ciphertext; the
        // exception makes the static decrypt return such text unchanged.
        if (in.length < 32) throw new IllegalArgumentException("not encrypted");
        byte[] iv = new byte[16];
        System.arraycopy(in, 0, iv, 0, iv.length);
        byte[] data = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, iv.length, in.length - iv.length);
        return new String(data, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        // Only the first 16 of the 32 digest bytes become the key, so the cipher runs as AES-128.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** 以应用密钥加密；null 与空文本原样返回。 */
    public static String encrypt(String text) {
        if (text == null || text.isEmpty()) return text;
        try {
            return new AnnexCrypto().encrypt(text, APP_KEY);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** encrypt 的逆运算；不是密文的文本原样返回。 */
    public static String decrypt(String text) {
        if (text == null || text.isEmpty()) return text;
        try {
            return new AnnexCrypto().decrypt(text, APP_KEY);
        } catch (Exception e) {
            // Any failure, whether a Base64 error on plain text or a padding error, is taken to
            // mean the text was not encrypted.
            return text;
        }
    }

    public static String encodeKey(String key) {
        return encrypt(key);
    }

    public static String decodeKey(String key) {
        return decrypt(key);
    }

    // ==================== 附件文件加解密 ====================
    // 文件格式：8 字节标记 "DZNENC01"，随后是 16 字节随机 IV 与 AES/CBC/PKCS5Padding 密文（应用密钥）。

    private static final byte[] FILE_MARK = "DZNENC01".getBytes(StandardCharsets.US_ASCII);

    /** 文件是否为 encryptFile 写出的加密文件（看文件头标记）。 */
    public boolean isEncrypted(File file) {
        // The minimum size is the mark plus one IV; the rest of the file is not checked here.
        if (file == null || !file.isFile() || file.length() < FILE_MARK.length + 16) return false;
        byte[] head = new byte[FILE_MARK.length];
        try (FileInputStream in = new FileInputStream(file)) {
            if (in.read(head) != head.length) return false;
        } catch (IOException e) {
            return false;
        }
        return Arrays.equals(head, FILE_MARK);
    }

    /** 加密附件文件（就地替换）；已加密的文件不再加密。dir 为写临时文件的目录。 */
    public static void encryptFile(String path, String dir) throws Exception {
        File file = new File(path);
        if (!file.isFile()) throw new FileNotFoundException(path);
        // Checking the mark first makes a second call on an already encrypted file do nothing.
        if (new AnnexCrypto().isEncrypted(file)) return;
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] data = cipher(Cipher.ENCRYPT_MODE, APP_KEY, iv).doFinal(readAll(file));
        ByteArrayOutputStream out = new ByteArrayOutputStream(FILE_MARK.length + iv.length + data.length);
        out.write(FILE_MARK);
        out.write(iv);
        out.write(data);
        replaceFile(file, out.toByteArray(), dir);
    }

    /**
     * 解密附件文件（就地替换）；不是加密文件的原样保留。dir 为写临时文件的目录。
     * 从附件服务器下载的文件先去掉上传时加在头部的 "$nsec1$" 标记（保留修改时间）。
     */
    public static void decryptFile(String path, String dir) throws Exception {
        File file = new File(path);
        if (!file.isFile()) throw new FileNotFoundException(path);
        byte[] head = new byte[7];
        try (FileInputStream in = new FileInputStream(file)) {
            // A file shorter than 7 bytes gets an empty head, which never matches the tag.
            if (in.read(head) != head.length) head = new byte[0];
        }
        // ISO-8859-1 maps each byte to one char, so the comparison is byte-exact.
        if (new String(head, StandardCharsets.ISO_8859_1).equals("$nsec1$")) {
            byte[] all = readAll(file);
            long modified = file.lastModified();
            replaceFile(file, Arrays.copyOfRange(all, head.length, all.length), dir);
            // Rewriting the file sets a new modification time, so the previous one is restored
            // here.
            file.setLastModified(modified);
        }
        if (!new AnnexCrypto().isEncrypted(file)) return;
        byte[] in = readAll(file);
        byte[] iv = new byte[16];
        // The file layout is the mark in bytes 0 to 7, the IV in bytes 8 to 23, and the ciphertext
        // from byte 24 on.
        System.arraycopy(in, FILE_MARK.length, iv, 0, iv.length);
        int start = FILE_MARK.length + iv.length;
        byte[] data = cipher(Cipher.DECRYPT_MODE, APP_KEY, iv).doFinal(in, start, in.length - start);
        replaceFile(file, data, dir);
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] buf = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(buf);
        }
        return buf;
    }

    /** 先写到 dir 下的临时文件，再替换原文件，避免写一半时原文件损坏。 */
    private static void replaceFile(File file, byte[] data, String dir) throws IOException {
        // With no dir, the temp file sits beside the target, so the rename stays on one
        // filesystem.
        File tempDir = dir == null ? file.getParentFile() : new File(dir);
        File temp = new File(tempDir, file.getName() + ".crypt.tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
        }
        // If renameTo fails, for example across filesystems or where the target cannot be
        // replaced, the data is written straight over the target and the temp file is deleted.
        if (!temp.renameTo(file)) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            temp.delete();
        }
    }
}
