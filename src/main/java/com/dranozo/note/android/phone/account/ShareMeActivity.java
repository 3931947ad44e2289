/*
 * Shows the user's invite link together with actions to share, copy or rate. On create, the invite
 * code is read from local storage or fetched from the server, checked for length and built into
 * inviteUrl. A separate request asks whether invites are enabled. When there is no valid code or
 * invites are off, the invite views are hidden and inviteUrl falls back to a fixed web URL string.
 * Every share and copy action sends whatever inviteUrl holds at that moment.
 */
package com.dranozo.note.android.phone.account;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;
import com.dranozo.note.android.phone.utils.Tool;

import app.net.HttpHelper;
import app.net.ResultHandler;
import app.share.ShareHelper;

import java.net.URLEncoder;

public class ShareMeActivity extends SwipeBackActivity implements View.OnClickListener {
    public TextView inviteUrlView;
    /**
     * Starts empty; filled by setInviteCode or hideInviteViews and saved across recreation.
     */
    public String inviteUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_me_activity);
        SkinUtil.setBackground(this,findViewById(R.id.ly_main));
        inviteUrlView = (TextView) findViewById(R.id.txt_invUrl);

        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.txt_copy).setOnClickListener(this);
        inviteUrlView.setOnClickListener(this);
        findViewById(R.id.button_grade).setOnClickListener(this);
        findViewById(R.id.button_lookInvite).setOnClickListener(this);
        findViewById(R.id.img_wxq).setOnClickListener(this);
        findViewById(R.id.img_wxp).setOnClickListener(this);
        findViewById(R.id.img_more).setOnClickListener(this);

        ConfigCenter config = new ConfigCenter();
        // An empty cached code means the code must come from the server.
        String invCode = config.getLocalNoteKey();
        if (invCode.isEmpty()) {
            try {
                // The email is URL-encoded as UTF-8 into the query. If encoding throws, the catch
                // below treats it as having no code.
                new HttpHelper().HttpPostAsyncByTask(config.getInviteInfoUrl() + "?t=code&em=" + URLEncoder.encode(ConfigCenter.getUserEmail(), "utf-8"), null, new ResultHandler() {
                    @Override
                    public void onSuccess(String msg) {
                        setInviteCode(msg);
                    }

                    @Override
                    public void onError(String msg) {
                        setInviteCode("");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                setInviteCode("");
            }
        } else {
            setInviteCode(invCode);
        }

        // Runs alongside the code fetch: any reply other than "1", or any error, hides the invite
        // views.
        new HttpHelper().HttpPostAsyncByTask(config.getInviteInfoUrl() + "?t=enable", null, new ResultHandler() {
            @Override
            public void onSuccess(String msg) {
                switch (msg) {
                    case "1":
                        break;
                    default:
                        hideInviteViews();
                        break;
                }
            }
            @Override
            public void onError(String msg) {
                hideInviteViews();
            }
        });

        // The restored value replaces what the synchronous setInviteCode call above set; callbacks
        // that arrive later overwrite it again.
        if (savedInstanceState != null)
            inviteUrl = savedInstanceState.getString("InvUrl");

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("InvUrl", inviteUrl);
    }

    public final void setInviteCode(String code) {
        // Only codes of 4 to 9 characters are kept. "abc" (3) or "abcdefghij" (10) become empty
        // and hide the views. Kept codes are cached, so the next open skips the server.
        if (code.length() <= 3 || code.length() >= 10) code = "";
        else new ConfigCenter().setLocalNoteKey(code);
        if (code.isEmpty()) hideInviteViews();
        else {
            inviteUrl = new ConfigCenter().getInvitePageUrl() + "?i=" + code;

            // Drops everything up to and including the first '.', so "a.b.c/p?i=abcd" shows as
            // "b.c/p?i=abcd". With no '.', indexOf gives -1 and the whole string shows.
            String showUrl = inviteUrl.substring(inviteUrl.indexOf(".") + 1);
            inviteUrlView.setText(showUrl);
        }
    }

    public final void hideInviteViews() {
        findViewById(R.id.txt_msg1).setVisibility(View.GONE);
        findViewById(R.id.txt_msg2).setVisibility(View.GONE);
        findViewById(R.id.txt_msg3).setVisibility(View.GONE);
        findViewById(R.id.button_lookInvite).setVisibility(View.GONE);
        inviteUrlView.setVisibility(View.GONE);
        findViewById(R.id.txt_copy).setVisibility(View.GONE);
        findViewById(R.id.txt_title).setVisibility(View.GONE);
        // Sharing still works after hiding, using the general web URL in place of the invite link.
        inviteUrl = getString(R.string.myWebUrl);

    }

    public final void copyInviteUrl() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText("TreedNote invite url", inviteUrl);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(ShareMeActivity.this, getString(R.string.copyToClipboard), Toast.LENGTH_SHORT).show();
    }

    public final void shareInvite() {
        // The message and the URL are joined with CRLF before the system share.
        String msg = getString(R.string.shareWebMsg) + "\r\n" + inviteUrl;
        new ShareHelper().shareText(this, getString(R.string.shareWebTitle), msg);
    }

    @Override
    public void onClick(View v) {
        // txt_copy and txt_invUrl both copy. img_wxq and img_wxp differ only in the boolean passed
        // to shareWebpageToWeChat.
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.img_wxq:
                new ShareHelper().shareWebpageToWeChat(this, inviteUrl, true);
                break;
            case R.id.img_wxp:
                new ShareHelper().shareWebpageToWeChat(this, inviteUrl, false);
                break;
            case R.id.img_more:
                shareInvite();
                break;
            case R.id.txt_copy:
            case R.id.txt_invUrl:
                copyInviteUrl();
                break;
            case R.id.button_grade:
                new ShareHelper().openMarketForRating(this);
                break;
            case R.id.button_lookInvite:
                new Tool().toWebAsUser(this, new ConfigCenter().getMyAccountUrl());
                break;
        }
    }

}
