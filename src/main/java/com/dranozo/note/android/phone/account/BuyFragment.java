/*
 * Shows a dialog offering 1, 12 or 36-month plans and starts a WeChat payment for the one the user
 * picks. Prices come from ConfigCenter and are refreshed from a server. onCreateView wires the
 * clicks and restores the message and the no-remind flag. onStart then either closes the dialog at
 * once when ConfigCenter.isVip is true, or shows the cached prices, fetches fresh ones and
 * registers the WeChat API in the background. A buy click posts an order request, hands the reply
 * JSON to WxPayHelper.startPay, and closes the dialog only if that returns true.
 */
package com.dranozo.note.android.phone.account;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.wxapi.WxPayHelper;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.HashMap;

import q2.WxApiFactory;
import u2.HttpCallback;
import u2.HttpUtil;

public class BuyFragment extends DialogFragment implements View.OnClickListener {

	private Button btnBuy1, btnBuy12, btnBuy36;
	private IWXAPI wxApi;
	private int[] prices;
	private View rootView;
	private String msg = "";
	private boolean showNoRemind = false;

	public BuyFragment() {
	}

	/**
	 * The fields are set directly on the instance, so they survive recreation only because
	 * onSaveInstanceState writes them and onCreateView reads them back.
	 */
	public static BuyFragment newInstance(String msg, boolean showNoRemind) {
		BuyFragment dialog = new BuyFragment();
		dialog.msg = msg;
		dialog.showNoRemind = showNoRemind;
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			dismiss();
			break;

		case R.id.btn_buy36:
			buy(36);
			break;

		case R.id.btn_buy12:
			buy(12);
			break;

		case R.id.btn_buy1:
			buy(1);
			break;
		case R.id.txt_serverTerms:
			// The terms address from ConfigCenter opens in whatever app handles ACTION_VIEW for
			// that URI.
			String terms = new ConfigCenter().getServerTerms();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(terms));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		// 取消不再提醒
		case R.id.txt_noRemind:
			new ConfigCenter().setShowNoRemind(false);
			dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Outside taps are ignored, so the back image or a successful payment closes the dialog.
		getDialog().setCanceledOnTouchOutside(false);
		rootView = inflater.inflate(R.layout.buy_fragment, container, false);

		rootView.findViewById(R.id.imgBack).setOnClickListener(this);
		btnBuy36 = (Button) rootView.findViewById(R.id.btn_buy36);
		btnBuy36.setOnClickListener(this);
		btnBuy12 = (Button) rootView.findViewById(R.id.btn_buy12);
		btnBuy12.setOnClickListener(this);
		btnBuy1 = (Button) rootView.findViewById(R.id.btn_buy1);
		btnBuy1.setOnClickListener(this);

		rootView.findViewById(R.id.txt_serverTerms).setOnClickListener(this);

		// When user info is present, the one-month plan is hidden and only the 12 and 36-month
		// buttons stay.
		if (ConfigCenter.getUserInfo() != null) {
			btnBuy1.setVisibility(View.GONE);
		}

		ConfigCenter cc = new ConfigCenter();
		prices = cc.getPrices();
		// Saved values override those given to newInstance, and the keys must match the ones
		// written in onSaveInstanceState.
		if (savedInstanceState != null) {
			this.showNoRemind = savedInstanceState.getBoolean("disNotAlarm");
			this.msg = savedInstanceState.getString("key_msg");
		}
		View txtMsg = rootView.findViewById(R.id.txt_msg);
		if (msg != null && !msg.isEmpty()) {
			rootView.findViewById(R.id.ly_msg).setVisibility(View.VISIBLE);
			((TextView) txtMsg).setText(msg);
		} else {
			rootView.findViewById(R.id.ly_msg).setVisibility(View.GONE);
		}
		View txtNoRemind = rootView
				.findViewById(R.id.txt_noRemind);
		// The no-remind link gets a click listener only when it is shown.
		if (showNoRemind) {
			txtNoRemind.setOnClickListener(this);
		} else {
			txtNoRemind.setVisibility(View.GONE);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		android.view.Window window = getDialog().getWindow();
		android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		android.view.WindowManager.LayoutParams params = window
				.getAttributes();
		// The dialog spans the full screen width minus 30dp, which leaves a margin around it.
		params.width = dm.widthPixels
				- DisplayUtil.dip2px(getContext(), 30);
		window.setAttributes(params);
		// A zero colour gives the window a transparent background, so only the inflated layout is
		// visible.
		window.setBackgroundDrawable(new ColorDrawable(0));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("key_msg", msg);
		outState.putBoolean("disNotAlarm", showNoRemind);
	}

	@Override
	public void onStart() {
		super.onStart();
		// This runs on every start, so prices reload and WeChat registration repeats each time the
		// dialog becomes visible.
		if (ConfigCenter.isVip(getActivity())) {
			this.dismiss();
		} else {
			showPrices();
			loadPrices();
			new WxRegisterTask().execute("");
		}
	}

	private void buy(int month) {
		createOrder(month);
	}

	private void createOrder(int month) {
		Toast.makeText(getContext(), getString(R.string.wxpay_begin),
				Toast.LENGTH_SHORT).show();
		HashMap<String, String> params = new HashMap<>();
		// The request sends the user id and the month count as strings, for example count "12" for
		// the middle button.
		params.put("user", ConfigCenter.getUserId());
		params.put("count", String.valueOf(month));
		ConfigCenter config = new ConfigCenter();
		String url = config.getOrderUrl();

		HttpUtil.post(url, params, new HttpCallback(getContext()) {
			@Override
			public void onFailure(String message) {
				Log.e("BuyFragment", "get server order fail.");
				Toast.makeText(BuyFragment.this.getContext(), BuyFragment.this.getString(R.string.wxpay_err),
						Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(String json) {
				// A new PayRequest is installed before startPay, so each order starts from a new
				// request object.
				WxPayHelper.PayRequest req = new WxPayHelper.PayRequest();
				WxPayHelper.setRequest(req);
				boolean isPaySucc = WxPayHelper.startPay(BuyFragment.this.getContext(), json);
				if (isPaySucc) {
					BuyFragment.this.dismiss();
				}
			}
		});
	}

	private void loadPrices() {
		// When offline, the buttons keep the cached prices that onStart already displayed.
		if (HttpUtil.isNoNetwork(getContext())) {
			Toast.makeText(getContext(), getString(R.string.not_connect),
					Toast.LENGTH_LONG).show();
			return;
		}
		ConfigCenter config = new ConfigCenter();
		String url = config.getPriceUrl();
		HttpUtil.post(url, null, new HttpCallback(getContext()) {

			@Override
			public void onSuccess(String json) {
				ConfigCenter config = new ConfigCenter();
				config.savePrices(json);
				// The prices are read back from ConfigCenter after saving, so the buttons show the
				// stored, parsed values rather than the raw JSON.
				prices = config.getPrices();
				showPrices();
			}

			@Override
			public void onFailure(String message) {
				Log.e("BuyFragment", "onFailure: get server price fail.");
			}
		});
	}

	/**
	 * This is also called from the network callback, and isAdded keeps getString and the views
	 * from being used once the fragment is detached. Index 0 holds the 36-month price, index 1 the
	 * 12-month price and index 2 the one-month price.
	 */
	private void showPrices() {
		if (isAdded()) {
			btnBuy1.setText(String.format(getString(R.string.price1),
					prices[2]));
			btnBuy12.setText(String.format(getString(R.string.price12),
					prices[1]));
			btnBuy36.setText(String.format(getString(R.string.price36),
					prices[0]));
		}
	}

	/**
	 * The factory call runs off the main thread and its result is stored in wxApi, and the outcome
	 * is then reported on the main thread.
	 */
	private class WxRegisterTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			return registerApi(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onRegistered(result);
		}

		private Boolean registerApi(String... params) {
			wxApi = WxApiFactory.create(getContext());
			return wxApi != null;
		}

		private void onRegistered(Boolean registerSucc) {
			// A toast is shown only if registration failed and the fragment is still attached.
			if (!registerSucc && isAdded()) {
				Toast.makeText(getContext(), getString(R.string.wxpay_err),
						Toast.LENGTH_LONG).show();
			}
		}
	}

}
