/*
 * Stand-in for the iFlytek MSC speech SDK (not served on Maven Central): a small replacement with only
 * the members this app calls. Dictation records 16 kHz mono 16-bit PCM with android.media.AudioRecord,
 * ends the session on the vad_bos / vad_eos / speech_timeout parameters, writes the recording as WAV
 * to asr_audio_path and hands it to Debian's pocketsphinx for the words (PocketSphinx). Results come
 * in the SDK's JSON shape {"sn":n,"ls":true,"ws":[{"cw":[{"w":"word"}]}]}. All callbacks run on the
 * main thread.
 */
package com.iflytek.cloud;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    /** 采样率(Hz)，单声道 16 位 */
    static final int SAMPLE_RATE = 16000;
    /** 高于此均方根值的音频帧视为有声音 */
    private static final int SPEECH_RMS = 500;

    private final Map<String, String> params = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private volatile Session session;
    private int sessionCount = 0;

    private SpeechRecognizer(Context context) {
        this.context = context;
    }

    /**
     * 创建识别器；pocketsphinx 可用时 onInit(0)，否则 onInit(SpeechError.ERROR_COMPONENT_NOT_INSTALLED)。
     */
    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer(context);
        if (listener != null) {
            final int code = PocketSphinx.isInstalled() ? 0 : SpeechError.ERROR_COMPONENT_NOT_INSTALLED;
            recognizer.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(code);
                }
            });
        }
        return recognizer;
    }

    /**
     * key 为 "params" 且 value 为 null 时清空全部参数。
     */
    public boolean setParameter(String key, String value) {
        synchronized (params) {
            if ("params".equals(key) && value == null) {
                params.clear();
            } else if (value == null) {
                params.remove(key);
            } else {
                params.put(key, value);
            }
        }
        return true;
    }

    /**
     * 开始一次听写；正在录音的上一次听写先停止录音(其结果照常返回)。返回 0 表示成功。
     */
    public int startListening(RecognizerListener listener) {
        if (listener == null) return 20012;
        Session old = session;
        if (old != null) old.stopRecording();
        Map<String, String> copy;
        synchronized (params) {
            copy = new HashMap<>(params);
        }
        Session s = new Session(listener, copy, ++sessionCount);
        session = s;
        s.start();
        return 0;
    }

    /**
     * 停止录音，已录下的音频照常识别并返回结果。
     */
    public void stopListening() {
        Session s = session;
        if (s != null) s.stopRecording();
    }

    /**
     * 取消本次听写，不再有回调。
     */
    public void cancel() {
        Session s = session;
        session = null;
        if (s != null) s.cancelled = true;
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    private int intParam(Map<String, String> p, String key, int def) {
        try {
            return Integer.parseInt(p.get(key));
        } catch (Exception e) {
            return def;
        }
    }

    /** 一次听写：录音线程，结束后识别 */
    private class Session extends Thread {
        final RecognizerListener listener;
        final Map<String, String> p;
        final int sn;
        volatile boolean stopped = false;
        volatile boolean cancelled = false;

        Session(RecognizerListener listener, Map<String, String> p, int sn) {
            super("SpeechRecognizer-" + sn);
            this.listener = listener;
            this.p = p;
            this.sn = sn;
        }

        void stopRecording() {
            stopped = true;
        }

        private void post(Runnable r) {
            if (cancelled) return;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) r.run();
                }
            });
        }

        private void postError(final int code, final String msg) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new SpeechError(code, msg));
                }
            });
        }

        @Override
        public void run() {
            // Only vad_bos, vad_eos, speech_timeout and asr_audio_path are read in this stub.
            // Other parameters such as language or result_type have no effect, whereas the iFlytek
            // SDK applies them, so the result here is always JSON.
            int vadBos = intParam(p, "vad_bos", 5000);
            int vadEos = intParam(p, "vad_eos", 1800);
            int timeout = intParam(p, "speech_timeout", 60000);

            AudioRecord record;
            try {
                int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 6400) * 2);
                record.startRecording();
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    record.release();
                    postError(SpeechError.ERROR_AUDIO_RECORD, "录音启动失败");
                    return;
                }
            } catch (Exception e) {
                postError(SpeechError.ERROR_AUDIO_RECORD, "录音启动失败:" + e.getMessage());
                return;
            }

            post(new Runnable() {
                @Override
                public void run() {
                    listener.onBeginOfSpeech();
                }
            });

            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            short[] buf = new short[SAMPLE_RATE / 10]; // 100 ms
            long start = System.currentTimeMillis();
            long lastLoud = start;
            boolean heard = false;
            boolean endDetected = false;
            try {
                while (!stopped && !cancelled) {
                    int n = record.read(buf, 0, buf.length);
                    if (n < 0) {
                        postError(SpeechError.ERROR_AUDIO_RECORD, "录音读取失败:" + n);
                        return;
                    }
                    long now = System.currentTimeMillis();
                    if (n == 0) {
                        Thread.sleep(10);
                    } else {
                        byte[] bytes = new byte[n * 2];
                        double sum = 0;
                        for (int i = 0; i < n; i++) {
                            bytes[2 * i] = (byte) (buf[i] & 0xff);
                            bytes[2 * i + 1] = (byte) ((buf[i] >> 8) & 0xff);
                            sum += (double) buf[i] * buf[i];
                        }
                        pcm.write(bytes, 0, bytes.length);
                        double rms = Math.sqrt(sum / n);
                        final int volume = (int) Math.min(30, rms / 100);
                        final byte[] data = bytes;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onVolumeChanged(volume, data);
                            }
                        });
                        if (rms > SPEECH_RMS) {
                            heard = true;
                            lastLoud = now;
                        }
                    }
                    // 前端点：开始后 vad_bos 毫秒内没有说话
                    if (!heard && now - start > vadBos) {
                        postError(SpeechError.ERROR_NO_SPEECH, "您好像没有说话哦");
                        return;
                    }
                    // 后端点：说话后静音超过 vad_eos 毫秒；或者总时长到达 speech_timeout
                    if ((heard && now - lastLoud > vadEos) || now - start > timeout) {
                        endDetected = true;
                        break;
                    }
                }
            } catch (InterruptedException e) {
                return;
            } finally {
                try {
                    record.stop();
                } catch (Exception ignored) {
                }
                record.release();
            }
            if (cancelled) return;
            if (endDetected) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEndOfSpeech();
                    }
                });
            }

            byte[] audio = pcm.toByteArray();
            try {
                String audioPath = p.get("asr_audio_path");
                if (audioPath != null && !audioPath.isEmpty()) {
                    // 同一路径上已有录音时接在其后，连续听写的各段都留在一个文件里
                    WavFile.append(new File(audioPath), audio, SAMPLE_RATE);
                }
                String text = audio.length == 0 ? "" : PocketSphinx.recognize(audio, SAMPLE_RATE);
                final RecognizerResult result = new RecognizerResult(toJson(sn, text));
                // Audio is recognised only after recording stops, and exactly one result with
                // isLast true is posted. The iFlytek SDK, by contrast, recognises while listening
                // and can deliver several partial results before the last one.
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(result, true);
                    }
                });
            } catch (IOException | JSONException e) {
                postError(SpeechError.ERROR_ENGINE, "识别失败:" + e.getMessage());
            }
        }
    }

    /**
     * 按 SDK 的听写 JSON 格式组织结果：每个词一个 ws 项。
     */
    static String toJson(int sn, String text) throws JSONException {
        JSONArray ws = new JSONArray();
        for (String word : text.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            JSONObject cw = new JSONObject();
            cw.put("sc", 0);
            cw.put("w", ws.length() == 0 ? word : " " + word);
            JSONObject item = new JSONObject();
            item.put("bg", 0);
            item.put("cw", new JSONArray().put(cw));
            ws.put(item);
        }
        JSONObject root = new JSONObject();
        root.put("sn", sn);
        root.put("ls", true);
        root.put("bg", 0);
        root.put("ed", 0);
        root.put("ws", ws);
        return root.toString();
    }
}
