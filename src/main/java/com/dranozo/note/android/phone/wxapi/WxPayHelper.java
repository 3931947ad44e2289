/*
 * Starts a WeChat payment from the server's unified-order JSON and holds the static callback that
 * WXPayEntryActivity reads when the payment result arrives. pay copies the order fields into a
 * PayReq and sends it through the shared IWXAPI. It returns whether the request was sent and shows
 * a toast when it was not.
 */
package com.dranozo.note.android.phone.wxapi;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.dranozo.note.android.phone.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;

import app.update.CrashHandler;
import wechat.WeChatApiHolder;

/*
 * 微信支付
 * */
public class WxPayHelper {
    public static class PayCallback {
    }

    /**
     * Shared across the process; WXPayEntryActivity.showPaySuccess reads it and clears it to null
     * after a success.
     */
    public static PayCallback callback;

    public static PayCallback getCallback() {
        return callback;
    }

    public static void setCallback(PayCallback value) {
        callback = value;
    }

    /**
     * Returns true only when return_code is "SUCCESS" and every field was read and the request
     * sent. A missing key makes getString throw, which lands in the catch and returns false.
     */
    public static boolean pay(Context context, String result) {
        boolean success = false;
        try {
            JSONObject unifiedOrderJsonObj = new JSONObject(result);
            // Any other return code skips sending and only logs the server's return_msg.
            if ("SUCCESS".equals(unifiedOrderJsonObj.getString("return_code"))) {
                PayReq req = new PayReq();
                req.appId = unifiedOrderJsonObj.getString("appid");
                req.partnerId = unifiedOrderJsonObj.getString("partnerid");
                req.prepayId = unifiedOrderJsonObj.getString("prepayid");
                req.nonceStr = unifiedOrderJsonObj.getString("noncestr");
                req.timeStamp = unifiedOrderJsonObj.getString("timestamp");
                req.packageValue = unifiedOrderJsonObj.getString("package");
                req.sign = unifiedOrderJsonObj.getString("sign");

                IWXAPI api = WeChatApiHolder.getApi(context);
                api.sendReq(req);

                success = true;
            } else {
                Log.d("OrderHelper", "weixin pay return error:" + unifiedOrderJsonObj.getString("return_msg"));
            }
        } catch (Exception e) {
            // Parse and send failures are stored as crash reports as well as logged.
            CrashHandler.getInstance().saveCrashReport(e);
            Log.d("OrderHelper", "weixin pay return error:" + e.getMessage());
        }
        // Both a non-SUCCESS code and an exception end here, so the user sees the same payment
        // error text either way.
        if (!success) {
            Toast.makeText(context, context.getString(R.string.wxpay_err), Toast.LENGTH_LONG).show();
        }
        return success;
    }
}
