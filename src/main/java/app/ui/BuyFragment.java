/*
 * Dialog that sells subscriptions for 1, 12 or 36 months and pays for them through WeChat.
 * onCreateView binds the buttons and reads the cached price array. onStart either dismisses at
 * once when ConfigCenter.ensureRegistered returns true, or shows the cached prices, then fetches
 * fresh prices over HTTP and obtains the WeChat API on a background task. A buy button asks the
 * server for an order and hands the response to WxPayHelper.pay. message and noRemind are set by
 * newInstance and carried across recreation through the saved state.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.wxapi.WxPayHelper;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import app.net.HttpHelper;
import app.net.ResultHandler;
import wechat.WeChatApiHolder;

import java.util.HashMap;

public class BuyFragment extends DialogFragment implements View.OnClickListener {

    public Button buy1Button;
    public Button buy12Button;
    public Button buy36Button;
    public View rootView;
    /**
     * Shown in the ly_msg area only when non-null and non-empty.
     */
    public String message="";
    /**
     * When true, the "no remind" text is shown and clickable; otherwise it is hidden.
     */
    public boolean noRemind=false;
    public IWXAPI wxApi;
    /**
     * Index order is 36-month, 12-month, 1-month: prices[0] labels the 36-month button and
     * prices[2] the 1-month button.
     */
    public int [] prices;

    public BuyFragment(){
    }

    /**
     * The constructor leaves the fields at defaults, so after recreation they come back only from
     * onSaveInstanceState through onCreateView.
     */
    public static BuyFragment newInstance(String msg, boolean noRemind) {
        BuyFragment f = new BuyFragment();
        f.message=msg;
        f.noRemind=noRemind;
        return f;
    }

    @SuppressLint("HandlerLeak")
    public final void loadPrice(){
        // Without a connection a toast is shown and the labels keep the cached prices.
        if(HttpHelper.isNotConnected(this.getContext())){
            Toast.makeText(getContext(),getString(R.string.not_connect), Toast.LENGTH_LONG).show();
            return;
        }
        String priceUrl = new ConfigCenter().getPriceUrl();
        HttpHelper.httpGetAsync(priceUrl,null,new ResultHandler(this.getContext()){

            @Override
            public void onSuccess(String result) {
                ConfigCenter configCenter=new ConfigCenter();
                // The raw response is stored first and then read back through getPriceConfig, so
                // the labels and later cached reads use the same parsed array.
                configCenter.setPrice(result);
                prices=configCenter.getPriceConfig();
                updatePriceLabels();
            }

            @Override
            public void onError(String error) {

                // A failure is only logged; the buttons keep showing the cached prices.
                Log.e("BuyFragment", "onFailure: get server price fail.");
            }
        });
    }

    @SuppressLint("HandlerLeak")
    public final void createOrder(int month){
        Toast.makeText(getContext(),getString(R.string.wxpay_begin), Toast.LENGTH_SHORT).show();
        String serviceUrl = new ConfigCenter().getWxOrderUrl();
        HashMap<String,Object> data=new HashMap<>();
        data.put("user",ConfigCenter.getUserEmail());
        // The month count is sent as a string under "count", together with the current user email.
        data.put("count",String.valueOf(month));
        HttpHelper.httpGetAsync(serviceUrl,data,new ResultHandler(this.getContext()){
            @Override
            public void onError(String error) {
                Log.e("BuyFragment", "get server order fail.");
                Toast.makeText(BuyFragment.this.getContext(),BuyFragment.this.getString(R.string.wxpay_err), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String result) {
                // The callback is registered before pay; the dialog is dismissed only when pay
                // returns true, otherwise it stays open so the user can try again.
                WxPayHelper.setCallback(new WxPayHelper.PayCallback() );
                if(WxPayHelper.pay(BuyFragment.this.getContext(),result)){
                    BuyFragment.this.dismiss();
                }
            }
        });
    }

    /**
     * Obtains the WeChat API off the main thread and stores it in wxApi; a null result means
     * payment cannot start.
     */
    public class PriceLoadTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        public Boolean doInBackground(String... input) {
            wxApi=WeChatApiHolder.getApi(getContext());
            return wxApi!=null;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // isAdded is checked because the fragment may be detached when the task ends, and
            // getString needs an attached fragment.
            if(!result && isAdded()){
                Toast.makeText(getContext(),getString(R.string.wxpay_err), Toast.LENGTH_LONG).show();
            }
        }
    }

    @SuppressLint("StringFormatMatches")
    public final void updatePriceLabels() {
        // Network callbacks can arrive after the dialog is closed, so labels are set only while
        // the fragment is attached.
        if (isAdded()) {
            buy1Button.setText(String.format(getString(R.string.price1), this.prices[2]));
            buy12Button.setText(String.format(getString(R.string.price12), this.prices[1]));
            buy36Button.setText(String.format(this.getString(R.string.price36), this.prices[0]));
        }
    }

    @Override
    public void onClick(View btn){
        int id = btn.getId();
        switch (id){
            case R.id.imgBack:
                this.dismiss();
                break;
            case R.id.btn_buy1:
                buy(1);
                break;
            case R.id.btn_buy12:
                buy(12);
                break;
            case R.id.btn_buy36:
                buy(36);
                break;
            // This case can only be reached when noRemind is true, since the listener is attached
            // only then; it turns off the buy alarm and closes the dialog.
            case R.id.txt_noRemind:
                ConfigCenter cc = new ConfigCenter();
                cc.setBuyAlarm(false);
                this.dismiss();
                break;
        }

    }
    public final void buy(int month){
        createOrder(month);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.getDialog().setCanceledOnTouchOutside(false);
        rootView=inflater.inflate(R.layout.buy_fragment,container,false);
        rootView.findViewById(R.id.imgBack).setOnClickListener(this);

        buy36Button = (Button) rootView.findViewById(R.id.btn_buy36);
        buy36Button.setOnClickListener(this);

        buy12Button = (Button) rootView.findViewById(R.id.btn_buy12);
        buy12Button.setOnClickListener(this);

        buy1Button = (Button) rootView.findViewById(R.id.btn_buy1);
        buy1Button.setOnClickListener(this);
        // The 1-month option is hidden whenever the user already has an end date.
        if(ConfigCenter.getUserEndDate()!=null)
        {
            buy1Button.setVisibility(View.GONE);
        }

        ConfigCenter cc = new ConfigCenter();
        prices=cc.getPriceConfig();

        // Saved values override the newInstance fields, using the same keys that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            this.noRemind = savedInstanceState.getBoolean("disNotAlarm");
            this.message = savedInstanceState.getString("key_msg");
        }
        View tx=rootView.findViewById(R.id.txt_msg);
        if(this.message!=null && !this.message.isEmpty()){
            rootView.findViewById(R.id.ly_msg).setVisibility(View.VISIBLE);
            ((TextView)tx).setText(this.message);
        } else {
            rootView.findViewById(R.id.ly_msg).setVisibility(View.GONE);
        }
        View nr = rootView.findViewById(R.id.txt_noRemind);
        if(this.noRemind) {
            nr.setOnClickListener(this);
        } else {
            nr.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams p = window.getAttributes();
        // The dialog spans the screen width minus 30dp, converted to pixels by DisplayUtil.dip2px.
        p.width = dm.widthPixels - DisplayUtil.dip2px(this.getContext(),30.0F);
        window.setAttributes(p);
        // A ColorDrawable of 0 is fully transparent, which removes the default dialog background.
        window.setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("key_msg", this.message);
        out.putBoolean("disNotAlarm", this.noRemind);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cached prices are drawn first and then replaced when loadPrice succeeds; when
        // ensureRegistered returns true, nothing is loaded.
        if(ConfigCenter.ensureRegistered(getActivity())){
            this.dismiss();
        } else {
            updatePriceLabels();
            loadPrice();
            new PriceLoadTask().execute("");
        }
    }
}
