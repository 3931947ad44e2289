/*
 * Receives WeChat SDK callbacks for payments. onCreate and onNewIntent pass the incoming intent to
 * IWXAPI.handleIntent, which calls onReq or onResp on this activity. onResp reacts only to pay
 * responses: success goes through showPaySuccess, which relies on the static callback kept in
 * WxPayHelper.
 */
package com.dranozo.note.android.phone.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.BaseActivity;
import com.dranozo.note.android.phone.app.Sync;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import wechat.WeChatApiHolder;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    public IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wxpay_activity);

        api = WeChatApiHolder.getApi(this);
        if (api != null) {
            // No intent is handled when WeChatApiHolder returns no api.
            api.handleIntent(getIntent(), this);
        }

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (api != null) {
            // Updating the stored intent keeps getIntent consistent with the response now being
            // handled.
            setIntent(intent);
            api.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Responses of any other command type are ignored.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    showPaySuccess();
                    break;
                // A general error shows the error text and keeps the screen open; any other
                // non-success code closes it.
                case BaseResp.ErrCode.ERR_COMM:
                    ((TextView) findViewById(R.id.txt_note)).setText(R.string.wxpay_err);
                    break;
                default:
                    finish();
                    break;
            }
        }
    }

    /**
     * Acts only while a pay callback is registered. Clearing it at the end means a repeated
     * success response shows nothing and does not start another sync.
     */
    public final void showPaySuccess() {
        WxPayHelper.PayCallback callback = WxPayHelper.getCallback();
        if (callback == null) {
            return;
        }
        ((TextView) findViewById(R.id.txt_note)).setText(R.string.wxpay_vip_success);

        Sync.getInstance().sync(this, false, true, false);

        WxPayHelper.setCallback(null);
    }

}
