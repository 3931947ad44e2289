/*
 * Creates the shared IWXAPI lazily under the class lock, registers it with the app id once, and on
 * each call hands it out only after checking that WeChat is installed.
 */
package wechat;

import android.content.Context;

import com.dranozo.note.android.phone.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信开放平台 API 的唯一持有者。app id 取字符串资源 wechat_app_id。
 * 手机上没有装微信时返回 null,调用方据此结束支付或分享。
 */
public class WeChatApiHolder {

    private static IWXAPI api;

    public static synchronized IWXAPI getApi(Context context) {
        if (api == null) {
            // The application context keeps the static instance from holding on to an Activity.
            Context appContext = context.getApplicationContext();
            String appId = appContext.getString(R.string.wechat_app_id);
            IWXAPI created = WXAPIFactory.createWXAPI(appContext, appId, true);
            created.registerApp(appId);
            api = created;
        }
        // 由 SDK 判断是否装有微信
        if (!api.isWXAppInstalled()) {
            return null;
        }
        return api;
    }
}
