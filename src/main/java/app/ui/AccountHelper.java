/*
 * Email, phone-number and length checks for account input, plus the steps that open the login
 * screen or start the app in trial mode. The checks are plain regex or length tests on the given
 * string. openLogin finishes the main activity held in NoteApp and starts LoginActivity with a
 * flag in the extras. showTryAlert asks for confirmation and then moves from the calling activity
 * to MainActivity.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.account.LoginActivity;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.NoteApp;
import com.dranozo.note.android.phone.main.MainActivity;

import app.sync.AppInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountHelper {

    public Pattern emailPattern;
    /**
     * Holds the matcher from the most recent isValidEmail call; each call replaces it.
     */
    public Matcher matcher;

    public AccountHelper(){
        emailPattern = Pattern.compile("^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$");
    }

    public boolean isValidEmail(String email){
        matcher = emailPattern.matcher(email);
        return matcher.matches();
    }

    /**
     * 是否是手机号
     */
    public boolean isPhoneNumber(String mobiles) {
        // The pattern is compiled on every call and accepts exactly 11 digits, so "+8613..." or a
        // number with spaces fails.
        Pattern p = Pattern.compile("^\\d{11}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    public boolean isLongEnough(String value){
        // Needs at least 6 characters, so "abcde" fails and "abcdef" passes; a null value throws
        // NullPointerException.
        return value.length()>5;
    }

    public void openLogin(Context context, boolean mustWebVerify){
        Activity current = NoteApp.mainActivity;
        if(current!=null) {
            current.finish();
        }
        Intent intent= new Intent(context, LoginActivity.class);
        // NEW_TASK is needed because the context passed in may not be an Activity, and starting an
        // activity from a non-activity context requires it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle param=new Bundle();
        // LoginActivity must read the flag under this same "mustWebVerify" key.
        param.putBoolean("mustWebVerify",mustWebVerify);
        intent.putExtras(param);
        context.startActivity(intent);
    }

    public void showTryAlert(final Activity activity) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.tryAlert))
                        .setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Settings are cleared and the placeholder email stored only for
                                // the first-open user type; any other user type goes straight to
                                // MainActivity with its settings unchanged.
                                if (ConfigCenter.getUserType() == ConfigCenter.UserType.UserTypeFirstOpen) {
                                    new AppInfo().clearSettings();
                                    new ConfigCenter().setUserEmail("TempTryUser");
                                }

                                activity.startActivity(new Intent(activity, MainActivity.class));
                                // Finishing the caller after starting MainActivity keeps Back from
                                // returning to it.
                                activity.finish();
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.show();
    }
}
