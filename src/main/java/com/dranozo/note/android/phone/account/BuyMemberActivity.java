/*
 * Lets a user buy membership years together with any cloud storage beyond the base 5 GB, priced
 * from a cached price list and paid through WeChat. onCreate reads the cached prices and wires the
 * views. onStart leaves at once for an invalid account; otherwise it shows account details and the
 * cached prices, fetches fresh prices and registers the WeChat API on a background task. Choosing
 * 1, 2 or 3 years, or receiving new prices, reruns updatePayDetail to recompute the amount.
 * Pressing pay posts the order fields to the server and hands the reply to WxPayUtil.
 */
package com.dranozo.note.android.phone.account;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.StorageStats;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;
import com.dranozo.note.android.phone.utils.UITool;
import com.dranozo.note.android.phone.wxapi.WxPayUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.HashMap;

import wechat.WxApiFactory;
import common.CalendarUtil;
import common.FileUploader;
import common.FileUtils;
import common.UploadCallback;

public class BuyMemberActivity extends SwipeBackActivity implements View.OnClickListener {
    public TextView price1View;
    public TextView price2View;
    public TextView price3View;

    public IWXAPI wxApi;

    /**
     * Index 0 is the storage price per GB per year, and indexes 1 to 3 are the membership price
     * for that many years, so the array needs at least four entries.
     */
    public int[] prices;
    /**
     * Number of years chosen, also used as the index into prices.
     */
    public int memberYears = 1;
    public int extraStorageGb = 0;
    /**
     * Total GB sent with the order. updatePayDetail resets it to 5 plus the extra GB on each call.
     */
    public int storageGb = 5;
    /**
     * Membership fee plus storage fee, recomputed by updatePayDetail and sent as the pay field of
     * the order.
     */
    public int payAmount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_member_activity);

        SkinUtil.setBackground(this, findViewById(R.id.ly_main));

        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.btn_pay).setOnClickListener(this);
        findViewById(R.id.tv_storage_compute).setOnClickListener(this);
        findViewById(R.id.txt_serverTerms).setOnClickListener(this);
        findViewById(R.id.tvToStorage).setOnClickListener(this);

        price1View = findViewById(R.id.tvSelect1);
        price1View.setOnClickListener(this);
        price2View = findViewById(R.id.tvSelect2);
        price2View.setOnClickListener(this);
        price3View = findViewById(R.id.tvSelect3);
        price3View.setOnClickListener(this);

        // Loaded here so that showPrices in onStart has values before any network reply arrives.
        prices = new ConfigCenter().getPrices(); // 读取缓存价格
    }

    @Override
    public void onStart() {
        super.onStart();

        // An invalid account ends the screen before any view or network work runs.
        if (ConfigCenter.isAccountInvalid(this)) {
            finish();
            return;
        }

        showAccountInfo();
        // Cached prices are shown first. fetchPrices shows them again only if the server answers.
        showPrices();
        fetchPrices();
        // The string argument is not read. The task only assigns wxApi away from the main thread.
        new RegisterWxApiTask().execute("");
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.btn_pay:
                this.payNow();
                break;
            case R.id.tv_storage_compute: // 云容量计算
                UITool.openWebLink(this,
                        "https://www.vendor.example/Note3/Account/StorageExplain.aspx");
                break;
            case R.id.txt_serverTerms:
                UITool.openWebLink(this,
                        "https://www.vendor.example/Note3/Account/ServerTerms.aspx");
                break;
            case R.id.tvToStorage: // 扩容
                UITool.toWebAsUser(this, "https://www.vendor.example/Note3/Account/Buy.aspx");
                // The activity closes once the purchase page opens, unlike the two information
                // links above.
                this.finish();
                break;
            case R.id.tvSelect1:
                selectMemberYears(1);
                break;
            case R.id.tvSelect2:
                selectMemberYears(2);
                break;
            case R.id.tvSelect3:
                selectMemberYears(3);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the TitleImage skins have their background cleared and set again on rotation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switch (SkinUtil.getSkin()) {
                case TitleImage1:
                case TitleImage2:
                case TitleImage3:
                case TitleImage4:
                case TitleImage5:
                case TitleImage6:
                    SkinUtil.setBackgroundDrawableNull();
                    SkinUtil.setBackground(this, findViewById(R.id.ly_main));
                    break;
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            switch (SkinUtil.getSkin()) {
                case TitleImage1:
                case TitleImage2:
                case TitleImage3:
                case TitleImage4:
                case TitleImage5:
                case TitleImage6:
                    SkinUtil.setBackgroundDrawableNull();
                    SkinUtil.setBackground(this, findViewById(R.id.ly_main));
            }
        }
    }

    public final void payNow() {
        createOrder();
    }

    public final void createOrder() {

        Toast.makeText(this, getString(R.string.wxpayBegin), Toast.LENGTH_SHORT).show();

        HashMap<String, String> par = new HashMap<>();
        par.put("user", ConfigCenter.getUserName());
        par.put("memYear", String.valueOf(memberYears));
        // These values come from the last updatePayDetail run, so the order matches the amount on
        // screen.
        par.put("storageG", String.valueOf(storageGb));
        par.put("pay", String.valueOf(this.payAmount));

        FileUploader.post("https://www.vendor.example/Note3/Server/WxNoteGetOrder.ashx", par, new UploadCallback(this) {

            @Override
            public void onFailure(String error) {
                Log.e("BuyMemberActivity", "get server order fail.");
                Toast.makeText(BuyMemberActivity.this, BuyMemberActivity.this.getString(R.string.wxpayError), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String result) {
                // A new PayReq is set before each attempt. The activity closes only when
                // WxPayUtil.pay returns true; otherwise it stays open.
                WxPayUtil.setPayReq(new WxPayUtil.PayReq());
                if (WxPayUtil.pay(BuyMemberActivity.this, result)) {
                    BuyMemberActivity.this.finish();
                }
            }

        });
    }

    public class RegisterWxApiTask extends AsyncTask<String, Void, Boolean> {

        @Override
        public Boolean doInBackground(String... params) {
            wxApi = WxApiFactory.createWxApi(BuyMemberActivity.this);

            return wxApi != null;
        }
    }

    public final void fetchPrices() {
        // When offline, the cached prices stay in place and only a toast is shown.
        if (!FileUploader.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.notConnect), Toast.LENGTH_LONG).show();
            return;
        }

        FileUploader.post("https://www.vendor.example/Note3/Server/GetNotePrice.ashx",
                null, new UploadCallback(this) {

                    @Override
                    public void onFailure(String error) {
                        Log.e("BuyMemberActivity", "onFailure: get server price fail.");
                    }

                    @Override
                    public void onSuccess(String result) {
                        ConfigCenter appConf = new ConfigCenter();
                        // The raw reply is handed to ConfigCenter and prices is read back from it
                        // rather than parsed here. The options and amount are then redrawn.
                        appConf.setPrices(result);
                        prices = appConf.getPrices();

                        showPrices();
                    }
                });
    }

    /**
     * Fills in the three year options, then recomputes the amount, because new prices change
     * payAmount.
     */
    public final void showPrices() {
        price1View.setText(String.format(getString(R.string.price1),
                prices[1]));
        price2View.setText(String.format(getString(R.string.price2),
                prices[2]));
        price3View.setText(String.format(getString(R.string.price3),
                prices[3]));

        updatePayDetail();
    }

    public final void selectMemberYears(int year) {
        // All three backgrounds are cleared before one is highlighted. Any value other than 2 or 3
        // highlights the first option, but memberYears keeps the value as passed.
        price1View.setBackground(null);
        price2View.setBackground(null);
        price3View.setBackground(null);

        switch (year) {
            case 2:
                price2View.setBackgroundColor(getResources().getColor(R.color.bgSelectOrage, null));
                break;
            case 3:
                price3View.setBackgroundColor(getResources().getColor(R.color.bgSelectOrage, null));
                break;
            default:
                price1View.setBackgroundColor(getResources().getColor(R.color.bgSelectOrage, null));
                break;
        }
        memberYears = year;

        updatePayDetail();
    }

    public final void updatePayDetail() {
        // Starts from the membership fee alone on each call, so repeated calls never add the
        // storage fee twice.
        payAmount = prices[memberYears]; // 欲付会员费

        extraStorageGb = 0;
        long size = StorageStats.getUsedSize();

        // Integer division to whole GB, so 6,000 MB gives 5. Anything above 5 GB counts as extra
        // storage already held.
        int totalGb = ConfigCenter.getCloudTotalMB() / 1024;
        int extraStorage = 0;
        if (totalGb > 5)
            extraStorage = totalGb - 5;
        storageGb = 5 + extraStorage;
        // If the used bytes fit within the current quota (1,073,741,824 bytes per GB), the extra
        // GB already held is charged for the chosen years. Otherwise, enough whole GB above 5 are
        // charged to cover usage. For example, with a quota of 5,120 MB and 6.5 GB used, 1.5 GB
        // truncates to 1, plus 1 gives 2 extra GB and storageGb 7. With prices[0] at 10 and 2
        // years, the storage fee is 40.
        if (size < ((5 + extraStorage) * 1073741824L)) {
            extraStorageGb = extraStorage;
        } else {
            extraStorageGb = (int) ((size - 5L * 1073741824L) / 1073741824) + 1;
            storageGb = 5 + extraStorageGb;
        }
        // 付互联网空间费
        int storagePrice = extraStorageGb * prices[0] * memberYears;
        payAmount += storagePrice;

        ((TextView) findViewById(R.id.tvPayCount)).setText("￥" + payAmount);
        if (storagePrice > 0) {
            // The breakdown shows the membership fee as payAmount minus the storage fee, next to
            // the storage fee itself.
            findViewById(R.id.lyDetail).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvPayMember)).setText(
                    getString(R.string.member) + ": " + memberYears + getString(R.string.year) + " ￥" + (payAmount - storagePrice));
            ((TextView) findViewById(R.id.tvPayStorage)).setText(
                    getString(R.string.cloudStorage) + ": " + extraStorageGb + "G ￥" + storagePrice);
        } else {
            // The detail block is hidden here and shown again when a later change adds a
            // storage charge.
            findViewById(R.id.lyDetail).setVisibility(View.GONE);
        }
    }

    public final void showAccountInfo() {
        String info = ConfigCenter.getUserName() + "  ";
        // Free and trial accounts get a label. Any other type shows its account end date.
        ConfigCenter.UserType type = ConfigCenter.getUserType();
        switch (type) {
            case FreeUser:
                info += getString(R.string.freeAccount);
                break;
            case TryUser:
                info += getString(R.string.tryUser);
                break;
            default:
                info += getString(R.string.accountEndDate) + ":" + CalendarUtil.formatDate(ConfigCenter.getAccountEndDate());
                break;
        }

        ((TextView) findViewById(R.id.txtMy)).setText(info);

        int cloudTotalMB = ConfigCenter.getCloudTotalMB();
        // Used size is in bytes and the quota is in MB, hence the two different formatters.
        long cloudUsedB = StorageStats.getUsedSize();
        ((TextView) findViewById(R.id.tvStorage)).setText(this.getString(R.string.cloudStorage) + ": " + FileUtils.formatSize(cloudUsedB) + " / " + FileUtils.formatMB(cloudTotalMB));
    }
}
