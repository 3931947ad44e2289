/*
 * Delivers HTTP results to subclasses on the main thread: postSuccess and postError wrap the
 * callback in a Runnable posted to a Handler bound to the main Looper.
 */
package app.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * HTTP 请求结果回调。结果总在主线程交给 onSuccess / onError，调用方可直接操作界面。
 */
public abstract class ResultHandler {

    /**
     * The main Looper is bound explicitly, so an instance created on any thread still posts its
     * callbacks to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ResultHandler() {
    }

    /** context 仅为调用方的写法保留，回调不需要它。 */
    public ResultHandler(Context context) {
    }

    public abstract void onSuccess(String result);

    public abstract void onError(String message);

    /** 在主线程投递成功结果。 */
    final void postSuccess(final String result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(result);
            }
        });
    }

    /** 在主线程投递错误信息。 */
    final void postError(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onError(message);
            }
        });
    }
}
