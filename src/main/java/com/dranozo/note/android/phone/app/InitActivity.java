/*
 * Routes each launch. A first open goes to IntroActivity, a user without auto login goes to
 * LoginActivity, and everyone else goes to MainActivity. The activity then finishes, so it never
 * stays in the back stack.
 */
package com.dranozo.note.android.phone.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.dranozo.note.android.phone.account.LoginActivity;
import com.dranozo.note.android.phone.main.MainActivity;

public class InitActivity extends Activity
{
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent;
        if (ConfigCenter.getUserType() == ConfigCenter.UserType.UserTypeFirstOpen)
        {
            intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
        }
        else
        {
            if (!ConfigCenter.isAutoLogin())
            {
                intent = new Intent(this, LoginActivity.class);
                Bundle bundle = new Bundle();
                // Login must verify on the web when no user email is stored.
                bundle.putBoolean("mustWebVerify", ConfigCenter.getUserEmail().isEmpty());
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else
            {
				startActivity(new Intent(this, MainActivity.class));
            }
        }
        this.finish();
    }
}
