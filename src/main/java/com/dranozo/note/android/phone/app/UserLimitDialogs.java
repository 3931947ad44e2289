/*
 * Gates features for users whose type value is at or below the free tier; higher types always pass
 * without any UI. Attachment adds and scans are blocked on the day the matching saved date equals
 * today. Note creation is blocked once the category-2 count reaches 200. A blocked check shows a
 * BuyFragment, or a toast in the Context variant, and returns true. showBuyAlarm separately
 * prompts a purchase when the subscription end date is near.
 */
package com.dranozo.note.android.phone.app;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.sys.NoteSys;

import app.net.DateUtils;
import app.ui.BuyFragment;

import java.util.Calendar;

/**
 * 免费用户限制统一入口。
 */
public class UserLimitDialogs {

    /**
     * Returns true and shows the purchase prompt only when the saved add-annex date is today; any
     * other day passes.
     */
    public static boolean isAnnexLimitReached(Activity activity, FragmentManager fragmentManager) {
        if (ConfigCenter.getUserType().value() > ConfigCenter.UserType.UserTypeFree.value()) {
            return false;
        }

        if (!DateUtils.isSameDay(Calendar.getInstance(), ConfigCenter.getAddAnnexDate())) {
            return false;
        }

        showBuyFragment(fragmentManager, activity.getString(R.string.freeUserAnnexLimit), false);
        return true;
    }

    public static boolean isCountLimitReached(Activity activity, FragmentManager fragmentManager) {
        if (ConfigCenter.getUserType().value() > ConfigCenter.UserType.UserTypeFree.value()) {
            return false;
        }

        // Free users are capped at 200 notes counted by category 2; this number is also what appears
        // in the message.
        if (NoteSys.countByCategory(2) < 200) {
            return false;
        }

        showBuyFragment(fragmentManager, activity.getString(R.string.freeUserCountLimit, String.valueOf(200)), false);
        return true;
    }

    /**
     * Same rule and threshold as isCountLimitReached, but it reports through a toast, so it only
     * needs a Context.
     */
    public static boolean isCountLimitReachedWithToast(Context context) {
        if (ConfigCenter.getUserType().value() > ConfigCenter.UserType.UserTypeFree.value()) {
            return false;
        }

        if (NoteSys.countByCategory(2) < 200) {
            return false;
        }

        Toast.makeText(context, context.getString(R.string.freeUserCountLimit, String.valueOf(200)), Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Same daily rule as the attachment check, using the saved scan date.
     */
    public static boolean isScanLimitReached(Activity activity, FragmentManager fragmentManager) {
        if (ConfigCenter.getUserType().value() > ConfigCenter.UserType.UserTypeFree.value()) {
            return false;
        }

        if (!DateUtils.isSameDay(Calendar.getInstance(), ConfigCenter.getScanDate())) {
            return false;
        }

        showBuyFragment(fragmentManager, activity.getString(R.string.freeUserScanLimit), false);
        return true;
    }

    /**
     * Skipped when there is no end date, the buy type is above General_A1, or the alarm setting is
     * off. It shows only when the end date is within three days of today: a daysBetween result of
     * 3 or -3 shows the prompt, 4 or -4 does not.
     */
    public void showBuyAlarm(Activity activity, FragmentManager fragmentManager) {
        if (ConfigCenter.getUserEndDate() == null) {
            return;
        }

        if (ConfigCenter.getUserBuyType().value() > ConfigCenter.UserBuyType.UserBuyTypeGeneral_A1.value()) {
            return;
        }

        if (!new ConfigCenter().isBuyAlarm()) {
            return;
        }

        int days = DateUtils.daysBetween(Calendar.getInstance(), ConfigCenter.getUserEndDate());
        if (days >= 4 || days <= -4) {
            return;
        }

        BuyFragment buyFragment = BuyFragment.newInstance(
                activity.getString(R.string.buyAlarmMsg, DateUtils.formatDate(ConfigCenter.getUserEndDate())),
                true);
        buyFragment.show(fragmentManager, "buyFragment");
    }

    /**
     * Shared by every dialog path; all of them use the fragment tag "buyFragment".
     */
    public static void showBuyFragment(FragmentManager fragmentManager, String message, boolean notifyOnClose) {
        BuyFragment buyFragment = BuyFragment.newInstance(message, notifyOnClose);
        buyFragment.show(fragmentManager, "buyFragment");
    }
}
