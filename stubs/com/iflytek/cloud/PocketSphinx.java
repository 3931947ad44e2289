/*
 * Part of the stand-in for the iFlytek MSC speech SDK (not served on Maven Central): hands a recording
 * to Debian's pocketsphinx (package pocketsphinx with the pocketsphinx-en-us model) and returns the
 * words. Uses `pocketsphinx_continuous -infile` (0.8 series) or, where only the 5.x CLI is installed,
 * `pocketsphinx single` (JSON lines with the text in "t").
 */
package com.iflytek.cloud;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class PocketSphinx {
    private static final String[] DIRS = {"/usr/bin", "/usr/local/bin", "/bin"};

    private PocketSphinx() {
    }

    static String findCommand(String name) {
        for (String dir : DIRS) {
            File f = new File(dir, name);
            if (f.canExecute()) return f.getPath();
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                File f = new File(dir, name);
                if (f.canExecute()) return f.getPath();
            }
        }
        return null;
    }

    public static boolean isInstalled() {
        return findCommand("pocketsphinx_continuous") != null || findCommand("pocketsphinx") != null;
    }

    /**
     * 识别 16 位单声道 PCM 音频，返回识别出的文字(词之间以空格分隔)。
     */
    public static String recognize(byte[] pcm, int sampleRate) throws IOException {
        File wav = File.createTempFile("asr", ".wav");
        try {
            WavFile.write(wav, pcm, sampleRate);
            return recognizeFile(wav);
        } finally {
            wav.delete();
        }
    }

    /**
     * 识别一个 16 kHz、16 位单声道 WAV 文件。
     */
    public static String recognizeFile(File wav) throws IOException {
        String continuous = findCommand("pocketsphinx_continuous");
        List<String> cmd = new ArrayList<>();
        if (continuous != null) {
            cmd.add(continuous);
            cmd.add("-infile");
            cmd.add(wav.getAbsolutePath());
            cmd.add("-logfn");
            cmd.add("/dev/null");
        } else {
            String cli = findCommand("pocketsphinx");
            if (cli == null) throw new IOException("pocketsphinx is not installed");
            cmd.add(cli);
            cmd.add("single");
            cmd.add(wav.getAbsolutePath());
        }
        String out = run(cmd);
        StringBuilder sb = new StringBuilder();
        for (String line : out.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String text = line;
            if (continuous == null) {
                try {
                    text = new JSONObject(line).optString("t", "");
                } catch (Exception e) {
                    continue;
                }
            }
            if (text.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(text);
        }
        return sb.toString();
    }

    private static String run(List<String> cmd) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = pb.start();
        byte[] out;
        try (InputStream in = process.getInputStream()) {
            out = in.readAllBytes();
        }
        try {
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("pocketsphinx timed out");
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            throw new IOException(e);
        }
        if (process.exitValue() != 0) throw new IOException("pocketsphinx exit " + process.exitValue());
        return new String(out, StandardCharsets.UTF_8);
    }
}
