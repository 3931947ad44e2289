/*
 * Account and settings screen: it shows the signed-in email, account type and end date, the last
 * sync time and note counts, and sends each tapped row or switch through one onClick dispatch to a
 * dialog, a web page or another activity. Several actions call ConfigCenter.ensureRegistered first
 * and stop when it returns true. The activity registers with Sync in onCreate and unregisters in
 * onDestroy, so handleSyncEvent can refresh the account text after a manual sync. ApkInstaller
 * reports back through onGotUpdateInfo, and PasswordDialog calls onCorrect to wipe the local
 * account. Many actions close this screen after starting the next one.
 */
package com.dranozo.note.android.phone.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.HelpActivity;
import com.dranozo.note.android.phone.app.NoteApp;
import com.dranozo.note.android.phone.app.Sync;
import com.dranozo.note.android.phone.main.SyncFragment;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;
import com.dranozo.note.android.phone.utils.Tool;
import com.dranozo.note.sys.NoteSys;

import app.sync.AppInfo;

import app.net.AnnexCrypto;
import app.net.DateUtils;
import app.net.HttpHelper;
import app.net.ResultHandler;

import app.ui.AccountHelper;
import app.ui.BuyFragment;
import app.ui.NotePasswordFragment;

import app.update.ApkInstaller;
import app.update.UpdateDialogFragment;

import java.net.URLEncoder;
import java.util.Calendar;

public class MyActivity extends SwipeBackActivity implements View.OnClickListener,
		 Sync.SyncListener, ApkInstaller.UpdateListener, PasswordDialog.OnPasswordCorrectListener {

	/**
	 * Called once PasswordDialog accepts the password. It clears the AppInfo store and the cached
	 * account values, moves both sync marks back 200 years, then closes the main activity held in
	 * NoteApp and this one before System.exit ends the process.
	 */
	@Override
	public void onCorrect() {
		//删除所有本地数据和配置
		AppInfo appInfo=new AppInfo();
		appInfo.clearStore();
		ConfigCenter config=new ConfigCenter();
	//清除账号缓存，包括邮箱、密码
		config.setUserEmail("");
		config.saveUserPassword("");
		ConfigCenter.setUserEndDate("");
		ConfigCenter.setUserBuyType(ConfigCenter.UserBuyType.UserBuyTypeNone);
		ConfigCenter.setLastSyncTime(null);
		Calendar calendar=Calendar.getInstance();
		calendar.add(Calendar.YEAR,-200);
		config.setAnnexLastSyncTime(calendar); //重置到前200年
		ConfigCenter.setServerSyncTime(DateUtils.formatMillis(calendar));
		Toast.makeText(this,getString(R.string.exitAccount),Toast.LENGTH_LONG).show();
		//关闭当前活动页和主活动页
		if(NoteApp.mainActivity!=null){
			NoteApp.mainActivity.finish();
		}
		this.finish();
		System.exit(0);
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View v) {
		// Rows guarded by ensureRegistered do nothing when it returns true.
		int itemId = v.getId();
		if (itemId == R.id.ly_toAccount) {
			if(ConfigCenter.ensureRegistered(this)){return;}
			Tool tool = new Tool();
			ConfigCenter config = new ConfigCenter();
			tool.toWebAsUser(this, config.getMyAccountUrl());

		} else if (itemId == R.id.ly_editPw) {
			showEditPasswordDialog();

		} else if (itemId == R.id.ly_help) {
			Intent hel = new Intent(this, HelpActivity.class);
			startActivity(hel);
			finish();
		} else if (itemId == R.id.ly_ask) {
			ConfigCenter config = new ConfigCenter();
			openWebUrl(config.getAskUrl());
		} else if (itemId == R.id.ly_entrypw) {
			showEntryPasswordDialog();

		} else if (itemId == R.id.ly_about) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (itemId == R.id.ly_exit) {
			showExitAccountDialog();

		} else if (itemId == R.id.switch_night) {
			toggleNightMode();

		} else if (itemId == R.id.switch_autoLogin) {
			// A Switch toggles itself before its click listener runs, so isChecked is the new
			// state, and that is what gets saved.
			Switch autoLoginSwitch = (Switch) findViewById(R.id.switch_autoLogin);
			new ConfigCenter().setAutoLogin(autoLoginSwitch.isChecked());

		}
		else if (itemId == R.id.switch_scan) {
			Switch switch1 = (Switch) findViewById(R.id.switch_scan);
			new ConfigCenter().setDisScanSet(switch1.isChecked());
		} else if (itemId == R.id.imgBack) {
			finish();
		} else if (itemId == R.id.ly_sync) {
			sync();

		} else if (itemId == R.id.ly_checkUpdate) {
			checkUpdate();

		} else if (itemId == R.id.txtBuy) {
			buy();

		} else if (itemId == R.id.ly_theme_font) {
			openThemeSettings();

		} else if (itemId == R.id.ly_shareApp) {
			if(ConfigCenter.ensureRegistered(this)){return;}
			startActivity(new Intent(this,ShareMeActivity.class));
			finish();
		}
	}

	/**
	 * 配置有变化
	 * @param newConfig
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		// Both values are static constants of Configuration read through an instance, so the check
		// passes for portrait and for landscape.
		int ori1= this.getResources().getConfiguration().ORIENTATION_PORTRAIT;
		int ori2=this.getResources().getConfiguration().ORIENTATION_LANDSCAPE;
		if (orientation == ori1||orientation==ori2) {
			// Only the TitleImage skins are redrawn after a configuration change: SkinUtil's
			// drawable is cleared and then set again on ly_main.
			switch (SkinUtil.getSkin()){
				//图片背景需要特别处理一下
				case TitleImage1:
				case TitleImage2:
				case TitleImage3:
				case TitleImage4:
				case TitleImage5:
				case TitleImage6:
					SkinUtil.setBackgroundDrawableNull();
					SkinUtil.setBackground(this,findViewById(R.id.ly_main));
					break;
				default:
					break;
			}

		}
	}

	@SuppressLint({"HandlerLeak", "SetTextI18n"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_activity);
		SkinUtil.setBackground(this,findViewById(R.id.ly_main));
		TextView verTxt=(TextView)findViewById(R.id.txtVer);
		verTxt.setText(getString(R.string.app_name)+" "+AppInfo.getVersionName());
		TextView myTxt = (TextView) findViewById(R.id.txtMy);
		String email = ConfigCenter.getUserEmail();
		myTxt.setText(email);
		refreshAccountInfo();
		ConfigCenter config=new ConfigCenter();
		TextView countTxt=(TextView)findViewById(R.id.tv_count);
		// The category 1 and category 2 counts fill the two placeholders of noteCount, in that
		// order.
		int todoNum=NoteSys.countByCategory(1);
		int doneNum=NoteSys.countByCategory(2);
		countTxt.setText(String.format(getString(R.string.noteCount),String.valueOf(todoNum),String.valueOf(doneNum)));
		//返回键
		findViewById(R.id.imgBack).setOnClickListener(this);
		//注销
		findViewById(R.id.ly_exit).setOnClickListener(this);
		Switch autoLoginSwitch = (Switch) findViewById(R.id.switch_autoLogin);
		autoLoginSwitch.setChecked(ConfigCenter.isAutoLogin());
		autoLoginSwitch.setOnClickListener(this);
		//夜间模式
		Switch nightSwitch = (Switch) findViewById(R.id.switch_night);
		// The night switch is on whenever light mode is off.
		nightSwitch.setChecked(!ConfigCenter.isLightMode());
		nightSwitch.setOnClickListener(this);

		//是否需要扫码注册用户
		Switch scan = (Switch) findViewById(R.id.switch_scan);
		scan.setChecked(config.isDisScanSet());
		scan.setOnClickListener(this);

		//购买
		findViewById(R.id.txtBuy).setOnClickListener(this);
		findViewById(R.id.ly_toAccount).setOnClickListener(this);
		findViewById(R.id.ly_editPw).setOnClickListener(this);
		findViewById(R.id.ly_help).setOnClickListener(this);
		findViewById(R.id.ly_ask).setOnClickListener(this);
		findViewById(R.id.ly_entrypw).setOnClickListener(this);
		findViewById(R.id.ly_about).setOnClickListener(this);
		findViewById(R.id.ly_theme_font).setOnClickListener(this);
		findViewById(R.id.ly_sync).setOnClickListener(this);
		findViewById(R.id.ly_checkUpdate).setOnClickListener(this);
		findViewById(R.id.ly_shareApp).setOnClickListener(this);

		findViewById(R.id.ly_exit).setOnClickListener(this);
		//检查是否显示新版本
		View tvUpdate=findViewById(R.id.tv_update_new);
		// The new-version marker follows ConfigCenter's flag and is hidden again when an update
		// check starts or reports back.
		tvUpdate.setVisibility(config.hasNewVersion()?View.VISIBLE:View.GONE);
		//check sync status
		Sync.addListener(this);
		//检查是否显示邀请码
		HttpHelper.httpGetAsync(config.getInviteInfoUrl() + "?t=enable", null, new ResultHandler() {
			@Override
			public void onSuccess(String s) {
				if("1".equals(s)){
					return;
				}
				String[] arrShare=getString(R.string.shareApp).split("&");
				TextView tvShare=(TextView)findViewById(R.id.tv_share);
				tvShare.setText(arrShare[0]);
			}

			@Override
			public void onError(String msg) {
				String[] arrShare=getString(R.string.shareApp).split("&");
				TextView tvShare=(TextView)findViewById(R.id.tv_share);
				tvShare.setText(arrShare[0]);
			}
		});
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		Sync.removeListener(this);
	}

	/**
	 * ApkInstaller calls this with the info it received; the update dialog opens only when
	 * ConfigCenter reports a newer version, and it shows the release note and download link.
	 */
	@Override
	public void onGotUpdateInfo(ApkInstaller.UpdateInfo updateInfo) {//通过网络得到升级信息。
		findViewById(R.id.tv_update_new).setVisibility(View.GONE);
		ConfigCenter config = new ConfigCenter();
		if (config.hasNewVersion()) {
			UpdateDialogFragment updateDialogFragment = UpdateDialogFragment.newInstance(updateInfo.releaseNote, updateInfo.downloadUrl);
			updateDialogFragment.show(getSupportFragmentManager(), "appUpdateFragment");
		}
	}

	private void sync(){
		if(ConfigCenter.ensureRegistered(this)){return;}
		SyncFragment fragment= SyncFragment.newInstance();
		fragment.show(getSupportFragmentManager(),"syncWin");
	}

	private void checkUpdate(){
		findViewById(R.id.tv_update_new).setVisibility(View.GONE);
		ApkInstaller apkInstaller=new ApkInstaller(this,this);
		apkInstaller.checkUpdate(false);
	}

	private void showEntryPasswordDialog(){
		if(ConfigCenter.ensureRegistered(this)){return;}
		NotePasswordFragment passwordFragment=new NotePasswordFragment();
		passwordFragment.show(getSupportFragmentManager(),"notePwFrag");
	}

	private void toggleNightMode(){
		Switch nightSwitch = (Switch) findViewById(R.id.switch_night);
		ConfigCenter config = new ConfigCenter();
		// The switch has already toggled, so light mode is saved as its opposite. The image cache
		// is then cleared, the app-wide night mode applied and the main activity recreated before
		// this screen closes.
		config.setLightMode(!nightSwitch.isChecked());
		//删除图片缓存
		new NoteHelper().setImgCacheNull();
		AppCompatDelegate.setDefaultNightMode(ConfigCenter.isLightMode()?AppCompatDelegate.MODE_NIGHT_NO:AppCompatDelegate.MODE_NIGHT_YES);
		if (NoteApp.mainActivity != null) NoteApp.mainActivity.recreate();
		finish();
	}

	@SuppressLint("SetTextI18n")
	private void refreshAccountInfo(){
		TextView myEndDateTxt=(TextView)findViewById(R.id.txtEndTime);
		ConfigCenter.UserType userType= ConfigCenter.getUserType();
		TextView txtBuy=findViewById(R.id.txtBuy);
		switch (userType){
			case UserTypeFree:
				myEndDateTxt.setText(getString(R.string.freeAccount));
				txtBuy.setText(getString(R.string.upAccount));
				break;
			case UserTypeTry:
				myEndDateTxt.setText(getString(R.string.tryUser));
				txtBuy.setText(getString(R.string.tryUserToRegion));
				break;
			default:
				myEndDateTxt.setText(getString(R.string.accountEndDate)+":"+DateUtils.formatDate(ConfigCenter.getUserEndDate()));
				txtBuy.setText(getString(R.string.reNewAccount));
				break;
		}
		if(ConfigCenter.getLastSyncTime()!=null){
			TextView mySyncTime = (TextView) findViewById(R.id.txtSync);
			mySyncTime.setText(DateUtils.formatMinuteDateTime(DateUtils.toLocalTime(ConfigCenter.getLastSyncTime())));
		}
	}

	private void buy(){
		// Trial users are sent to registration instead of the purchase dialog.
		if(ConfigCenter.getUserType()== ConfigCenter.UserType.UserTypeTry){ //体验用户强制是注册
			startActivity(new Intent(this,RegistActivity.class));
			this.finish();
		}else{
			BuyFragment buyFragment=BuyFragment.newInstance("",false);
			buyFragment.show(this.getSupportFragmentManager(),"buyFrag");
		}
	}

	private void showEditPasswordDialog(){
		if(ConfigCenter.ensureRegistered(this)){return;}
		// The positive button encrypts "email=…&url=…&time=" with the current UTC time and
		// URL-encodes it as the v parameter of the account page, then opens the login screen and
		// the browser and closes this screen. If any step fails, a toast shows, the dialog closes
		// and this screen stays open.
		new AlertDialog.Builder(this).setMessage(getString(R.string.editPwMsg)).setPositiveButton(getString(R.string.updatePw), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ConfigCenter configCenter=new ConfigCenter();
				String url = null;
				try {
					String paras="email="+ConfigCenter.getUserEmail()+"&url="+configCenter.getEditNoteLoginPath()+"&time="+ DateUtils.utcNowIsoString();
					//加密
					AnnexCrypto crypto=new AnnexCrypto();
					paras=crypto.encrypt(paras,AnnexCrypto.getKey());
					url= configCenter.getAccountUrl()+"?v="+ URLEncoder.encode(paras,"utf-8");
					AccountHelper accountHelper=new AccountHelper();
					accountHelper.openLogin(getApplicationContext(),true);
					openWebUrl(url);
				} catch (Exception e) {
					Toast.makeText(MyActivity.this,getString(R.string.encryptFail),Toast.LENGTH_LONG).show();
					dialog.dismiss();
					return;
				}
				MyActivity.this.finish();
			}
		}).setNeutralButton(R.string.exitLogin, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The neutral button opens the login screen and closes this one, without opening a
				// web page.
				AccountHelper accountHelper=new AccountHelper();
				accountHelper.openLogin(getApplicationContext(),true);
				MyActivity.this.finish();
			}
		}).show();
	}

	private void showExitAccountDialog(){
		if(ConfigCenter.ensureRegistered(this)){return;}
		// This activity is passed as the listener, so a correct password leads to onCorrect.
		PasswordDialog exitFragment=PasswordDialog.newInstance(this);
		exitFragment.show(getSupportFragmentManager(),"ExitAccountFrag");
	}
	private void openThemeSettings(){
		startActivity(new Intent(this,ThemeActivity.class));
		finish();
	}
	private void openWebUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	public void handleSyncEvent(Sync.SyncStatus status, boolean isManualSync, String msg) {
		// Only successful syncs started by hand refresh the account text; automatic syncs and
		// other statuses change nothing.
		switch(status){
			case succeed:
			case succeedNoDataChange:
				if(isManualSync) {
					refreshAccountInfo();
				}
				break;
		}
	}
}
