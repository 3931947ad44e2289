/*
 * Wraps the iFlytek cloud recognizer in one process-wide instance. It records audio to a WAV file
 * in the app's external music folder and turns each JSON result into a segment text and an
 * accumulated full text for a SpeechListener. getInstance sets the paths, builds the instance and
 * configures the recognizer; startRecognizing then begins listening, and the SDK callbacks forward
 * volume, begin, end, results and mapped errors. With stopOnEnd false, each end of speech starts
 * listening again, so dictation runs until stop or an error. saveRecord moves the recording to a
 * named WAV file in the same folder.
 */
package com.dranozo.note.android.phone.speech;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 讯飞语音识别封装
 */
public class SpeechRecognizerXf {
    /**
     * Set only by initPaths; the recognizer writes its audio here, and restart and saveRecord read
     * it.
     */
    public static String recordPath;//录音文件的位置
    public static String cacheDir;
    public static SpeechRecognizerXf instance;
    public SpeechRecognizer recognizer;//语音识别器

    public Context context;
    public SpeechListener listener;
    /**
     * When false, onEndOfSpeech immediately starts a new listening session instead of stopping.
     */
    public boolean stopOnEnd = false;//听完后是否立即停止录音
    public boolean speaking = false;//是否正在说话
    /**
     * 存储所有文字(key:序号，value:该序号词组)
     */
    public HashMap<String, String> resultMap = new LinkedHashMap<>();
    /**
     * Grows by one per result and is not reset by stop or restart; it only makes map keys differ.
     */
    public int sentenceIndex = 0;//当前序号

    /**
     * 获取录音目录
     */
    public static String getCacheDir(Context context) {
        // Lazily fills both static paths on first use without creating an instance.
        if (cacheDir == null) {
            initPaths(context);
        }

        return cacheDir;
    }

    /**
     * 获取录音文件位置
     *
     * @param saveFileName 要保存的录音文件名
     */
    public static String getRecordFilePath(Context context, String saveFileName) {
        if (cacheDir == null) {
            initPaths(context);
        }

        // cacheDir ends with a separator, so the name "memo" gives cacheDir + "memo.wav".
        return cacheDir + saveFileName + ".wav";
    }

    /**
     * 返回单例对象
     */
    public static SpeechRecognizerXf getInstance(Context context, SpeechListener listener) {
        // The context is stored only on this first call; later calls reuse it, rebuild a
        // recognizer that destroy cleared, and always replace the listener.
        if (instance == null) {
            //初始化路径变量
            initPaths(context);
            instance = new SpeechRecognizerXf();
            instance.context = context;
            //初始化语音识别
            instance.initRecognizer();
        } else if (instance.recognizer == null) {
            //重新初始化语音识别
            instance.initRecognizer();
        }
        //设置监听器
        instance.listener = listener;

        return instance;
    }

    /**
     * 保存录音其转换后的目标文件
     * @param targetFilePath 目标录音文件名
     */
    public static boolean saveRecord(Context context, String targetFilePath) {
        try {
            // If paths were never set, recordPath is null and new File(null) throws, which the
            // catch turns into false.
            File file = new File(recordPath);
            if (!file.exists())
                return false;

            // Moves the recording rather than copying it, so a later saveRecord finds no file
            // until a new one is recorded.
            return file.renameTo(new File(getRecordFilePath(context, targetFilePath)));
        } catch (Exception e) {
            return false;
        }
    }

    public static void initPaths(Context context) {
        cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + File.separator + "noteSpeech" + File.separator;
        recordPath = cacheDir + "speechRecord.wav";
    }

    /**
     * getInstance sets the paths first, so the recording folder exists before the first recording.
     */
    public SpeechRecognizerXf() {
        // Built directly without initPaths, cacheDir is null; new File(null) then throws inside
        // createCacheDir, which only prints it.
        createCacheDir();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();

        // Releases the recognizer if the object is collected without destroy having been called.
        destroy();
    }


    /**
     * 开始语音识别
     */
    public final void startRecognizing() {
        // Set before listening starts so the next onBeginOfSpeech is forwarded.
        speaking = true;
        int result = recognizer.startListening(recognizerListener);
        // A non-zero start code is reported as InitError with the code in the message.
        if (result != 0) {
            if (listener != null)
                listener.onErrorOfSpeech(new SpeechErrorInfo(
                        SpeechErrorEm.InitError,
                        "start iflytek speech error. code:" + result));
        }
    }

    //region 讯飞语音监听器
    public InitListener initListener = new InitListener() {
        @Override
        public void onInit(int i) {//语音识别引擎初始化结束
            // A code of 0 is passed on as success, any other value as failure.
            if (listener != null)
                listener.onInitOfSpeech(i == 0);
        }
    };

    public RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int i, byte[] bytes) {
            // Scales the SDK's volume 0-30 to a level from 0 to 4; the clamp guards a larger input.
            int tmpVolume = i * 5 / 31;
            // For example, 30 gives 150 / 31 = 4, and 6 gives 30 / 31 = 0.
            if (tmpVolume > 4) tmpVolume = 4;
            if (listener != null)
                listener.onVolumeChanged(tmpVolume);
        }

        @Override
        public void onBeginOfSpeech() {
            // Forwarded only while speaking is true, and the flag is then cleared; startRecognizing
            // sets it, so each listening session forwards one begin event.
            if (speaking && listener != null)
                listener.onBeginOfSpeech();

            speaking = false;
        }

        @Override
        public void onEndOfSpeech() {
            // stop also clears resultMap, so the next session's fullText starts empty; the restart
            // branch keeps the map, so fullText keeps growing.
            if (stopOnEnd) {//如果是断句后就暂停，则在此暂停
                stop();
                if (listener != null)
                    listener.onEndOfSpeech();
            } else
                startRecognizing();
        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean b) {
            // Every result callback is parsed, whatever the last-result flag says.
            if (listener != null)
                listener.onResultOfSpeech(parseResult(recognizerResult));
        }

        @Override
        public void onError(SpeechError speechError) {
            // Listening stops and collected text is cleared before the error is reported.
            stop();
            if (listener != null){
                SpeechErrorEm errorEm = SpeechErrorEm.Other;

                // Codes 10118, 10140 and 20006 map to NotSpeakOrLimit, 20001 to NotNetworking, and
                // any other code to Other; the SDK's plain description becomes the message.
                switch (speechError.getErrorCode()){
                    case 10118:
                    case 10140:
                        errorEm = SpeechErrorEm.NotSpeakOrLimit;
                        break;
                    case 20001:
                        errorEm = SpeechErrorEm.NotNetworking;
                        break;
                    case 20006:
                        errorEm = SpeechErrorEm.NotSpeakOrLimit;
                        break;
                }

                listener.onErrorOfSpeech(new SpeechErrorInfo(errorEm, speechError.getPlainDescription(true)));
            }
        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {

        }
    };
    //endregion

    /**
     * 初始化讯飞语音识别
     */
    public final void initRecognizer() {
        //1.创建SpeechRecognizer对象
        recognizer = SpeechRecognizer.createRecognizer(context, initListener);

        //2.设置相关参数
        recognizer.setParameter("params", null);
        // Needs context and recordPath already set, which getInstance does first; JSON results are
        // required by parseJsonText, and the timeouts are in milliseconds.
        recognizer.setParameter("engine_type", "cloud");
        //设置听写引擎
        recognizer.setParameter("result_type", "json");
        //设置返回结果格式 json、xml、plain
        recognizer.setParameter("vad_bos", "5000");
        //前端点超时，即录音开始后用户在指定时间内没有说话，引擎会视为本次听写超时，并且不再录入语音
        recognizer.setParameter("vad_eos", "10000");
        //后端点超时，识别结束后一段录音的时长没有说话，引擎会视为本次听写识别结束
        recognizer.setParameter("speech_timeout", "60000");//语音识别超时时间(设置为60秒)
        recognizer.setParameter("asr_ptt", "1");
        //设置是否添加标点符号

        recognizer.setParameter("audio_format", "wav");//设置音频保存格式
        // Points the SDK's audio output at recordPath, the file that restart deletes and
        // saveRecord moves.
        recognizer.setParameter("asr_audio_path", recordPath);//录音文件名
    }

    public final SpeechResult parseResult(RecognizerResult recognizerResult) {
        SpeechResult result = new SpeechResult();
        //解析当前结果
        result.segmentText = parseJsonText(recognizerResult.getResultString());

        //获取录音内容序号
        String segmentIndexStr = null;
        try {
            JSONObject jsonObject = new JSONObject(recognizerResult.getResultString());
            // If the string is not valid JSON, segmentIndexStr stays null and the key becomes
            // "null" plus the index.
            segmentIndexStr = jsonObject.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //记录当前内容
        sentenceIndex++;//序号每次增加
        // With sn "1" and sentenceIndex 3, the key is "13".
        resultMap.put(segmentIndexStr + sentenceIndex, result.segmentText);//每次识别后记录下最新的内容

        StringBuffer sb = new StringBuffer();
        //解析全部识别结果
        for (String key : resultMap.keySet()) {
            String v = resultMap.get(key);
            sb.append(v);
        }
        // For example, values "Hello" then " world" give fullText "Hello world".
        result.fullText = sb.toString();
        return result;
    }

    /**
     * 解析讯飞语音JSON结构的语音识别结果
     */
    public final String parseJsonText(String jsonStr) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(jsonStr);
            JSONObject joResult = new JSONObject(tokener);

            // Takes the first candidate "w" of each "ws" entry, so
            // {"ws":[{"cw":[{"w":"ab"}]},{"cw":[{"w":"c"}]}]} gives "abc".
            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 获取数组中的每个词结构体
                JSONObject wsItem = words.getJSONObject(i);
                // 取该组数据中的第一个节点
                JSONArray items = wsItem.getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                String word = obj.getString("w");//每个词语

                ret.append(word);
            }
        } catch (Exception e) {
            // On any parse error the words appended so far are still returned, or "" if none were.
            e.printStackTrace();
        }
        return ret.toString();
    }

    /**
     * 重新开始录音
     */
    public void restart() {
        //重新开始就清空以前的
        resultMap.clear();

        //删除以前录音文件
        File file = new File(recordPath);
        // Deleting the old recording means saveRecord returns false until the SDK writes a new
        // file.
        if (file.exists()) {
            file.delete();
        }

        startRecognizing();
    }

    /**
     * 停止录音
     */
    public void stop() {
        // Collected text is discarded as well, so a later result starts fullText over.
        if (recognizer != null)
            recognizer.stopListening();

        resultMap.clear();
    }

    /**
     * 释放资源
     */
    public void destroy() {
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            // Clearing the field lets getInstance build a new recognizer on the same instance.
            recognizer = null;
        }
    }

    /**
     * 创建缓存目录
     */
    public final void createCacheDir() {
        try {
            // mkdirs also creates missing parent folders under the external files dir.
            File file = new File(cacheDir);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region
    public class SpeechResult {
        /**
         * Both default to empty strings; parseResult fills the segment text from one result and
         * the full text from all stored segments.
         */
        public String segmentText = "";//分段的文本
        public String fullText = "";//所有的文本
    }

    public enum SpeechErrorEm {
        None,//无错误
        InitError,//初始化失败
        NotSpeakOrLimit,//没有说话或者说话超过限制
        NotNetworking,
        Other
    }

    public class SpeechErrorInfo {
        public SpeechErrorInfo(SpeechErrorEm errorEm, String errorMsg) {
            this.errorType = errorEm;
            this.message = errorMsg;
        }

        /**
         * The constructor always overwrites this default.
         */
        public SpeechErrorEm errorType = SpeechErrorEm.None;
        public String message;
    }

    /**
     * All calls come from the SDK listener callbacks above; each callback checks the listener for
     * null before calling it.
     */
    public interface SpeechListener {
        void onInitOfSpeech(boolean success);

        void onBeginOfSpeech();//开始说

        void onEndOfSpeech();//等待了太久末说话

        void onResultOfSpeech(SpeechResult result);//语音转换结果

        void onVolumeChanged(int volume);//音量变化

        void onErrorOfSpeech(SpeechErrorInfo errorInfo);//错误
    }
    //endregion
}
