/*
 * Drives the main note screen: a swappable note list fragment, a left drawer of tags and folders,
 * a bottom tab bar and a toolbar popup menu. Taps, drawer picks and add-menu choices all end in
 * calls on mMainListFragment, chiefly bindDataToTop, and the fragment reports back through
 * onListBindData and onMoreSelectChanged so the tabs and logo follow the list. Sync progress
 * arrives through handleSyncEvent, registered in onCreate and removed in onDestroy, and drives a
 * spinning icon plus the pending-upload marker. Each onStart runs a once-a-day gate that schedules
 * delayed prompts on Timer threads, each rechecking whether the activity is still alive before
 * touching the UI.
 */
package com.dranozo.note.android.phone.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ui.folder.FolderAddFragment;
import app.net.DateUtils;
import app.share.ShareHelper;
import app.sync.SyncCounters;
import app.update.ApkInstaller;
import app.update.UpdateDialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.account.MyActivity;
import com.dranozo.note.android.phone.account.RegistActivity;
import com.dranozo.note.android.phone.app.BaseActivity;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.NoteApp;
import com.dranozo.note.android.phone.app.Sync;
import com.dranozo.note.android.phone.app.UserLimitDialogs;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.note.NoteListParam;
import com.dranozo.note.android.phone.note.RecycleActivity;
import com.dranozo.note.android.phone.search.SearchActivity;
import com.dranozo.note.android.phone.tag.TagAdminActivity;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.Tool;
import com.dranozo.note.sys.NoteSys;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

@SuppressLint("NonConstantResourceId")
public class MainActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks,
        TagFolderDrawerFragment.OnTagFolderDrawerListener, AddMenuFragment.AddMenuFragmentListener,
        MainListFragment.MainListFragmentListener, ApkInstaller.UpdateListener, Sync.SyncListener {
    /**
     * Tag under which the list fragment is added, so it can be found again after the activity is
     * recreated.
     */
    private static final String KEY_LIST_FRAGMENT = "keyListFragment";
    private static final String KeyAddMenuFragment = "KeyAddMenuFragment";

    /**
     * Intent extras read only on a fresh create; KEY_LIST_TYPE must hold a
     * NoteListParam.NoteListType constant name.
     */
    public static final String KEY_FOLDER_ID = "folderId";
    public static final String KEY_LIST_TYPE = "listType";

    private TagFolderDrawerFragment mDrawerFragment;
    private MainListFragment mMainListFragment;
    private DrawerLayout mDrawer;
    /**
     * Time of the last "press again to exit" toast; 0 means none yet, so the first root-level back
     * press always shows the toast.
     */
    private long mExitTime = 0;

    private TextView mTvTitle;
    private View mLyBottomMenu;
    private ImageView mImgLogo;
    private View mImgUpload;

    public TextView txtLately;
    public TextView txtOften;
    public TextView txtHome;

    public ImageView imgLately;
    public ImageView imgOften;
    public ImageView imgHome;
    /**
     * Tab colours read from the current skin once in onCreate and reused by onListBindData.
     */
    private int mActiveColor;
    private int mGrayColor;

    private SwipeRefreshLayout mySwipeRefreshLayout;
    private RotateAnimation rotateAnim;

    /**
     * Created lazily on first openToolMenu and then kept, so its click listeners are wired only
     * once.
     */
    private PopupWindow mToolMenuWindow = null;

    /**
     * Request code for the storage permission; onPermissionsDenied uses it to choose the rationale
     * text.
     */
    private final int STORAGE_PERM = 323;
    private final String[] READ_WRITE_EXTERNAL_STORAGE_CONTACTS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private void addShortcut() {
        // Only acts on folder lists, since the shortcut is built from the folder id held in the
        // list factor and the folder's name.
        closeToolMenu();
        NoteListParam listParam = mMainListFragment.getListParam();
        if (listParam.getType() != NoteListParam.NoteListType.Folder) return;
        new Tool().addFolderShortcut(this, listParam.getFactor(), listParam.getName(this));
    }

    private void bindListData(NoteListParam.NoteListType listType, String factor) {
        // Wraps the type and factor into a fresh NoteListParam; the tab handlers pass "0" as the
        // factor to reach the top of each list.
        mMainListFragment.bindDataToTop(new NoteListParam(listType, factor));
    }

    private void checkAppUpdate(ConfigCenter configCenter, int delay) {
        //3天
        if (DateUtils.daysBetween(Calendar.getInstance(), configCenter.getSysUpLastDate()) < 3) {
            return;
        }

        // The TimerTask runs on the Timer's own background thread after delay ms; the result comes
        // back through onGotUpdateInfo, which repeats the alive check.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                //升级
                ApkInstaller apkInstaller = new ApkInstaller(MainActivity.this, MainActivity.this);
                apkInstaller.checkUpdate(true);
            }
        }, delay);
    }

    private void checkBuyAlarm(int delay) {

        // Checked three times: here, on the Timer thread after the delay, and again on the UI
        // thread, because the activity can finish during any of those gaps.
        if (isFinishOrDestroyed()) return;

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (isFinishOrDestroyed()) return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishOrDestroyed()) return;

                        UserLimitDialogs userLimit = new UserLimitDialogs();
                        userLimit.showBuyAlarm(MainActivity.this, getSupportFragmentManager());
                    }
                });
            }
        }, delay);
    }

    private void checkGrade(int delay) {
        // The rating prompt needs every gate to pass: not yet graded, user type not UserTypeA1,
        // installed at least 14 days, at least 100 items from countByCategory(2), and no earlier
        // grade or one at least 150 days back.
        ConfigCenter configCenter = new ConfigCenter();
        if (configCenter.isGraded()) return;
        if (ConfigCenter.getUserType() == ConfigCenter.UserType.UserTypeA1) return;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            long time_ms = System.currentTimeMillis() - packageInfo.firstInstallTime;
            // 86400000 ms is one day, so the limit is 1,209,600,000 ms; if the package lookup
            // throws, this age gate is skipped and the other checks still decide.
            if (time_ms < 86400000L * 14) return;
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (NoteSys.countByCategory(2) < 100) return;

        Calendar gradedDate = configCenter.getGradedDate();
        // A null graded date means no earlier grade was stored, so only a stored date within 150
        // days blocks the prompt.
        if (gradedDate != null && DateUtils.daysBetween(Calendar.getInstance(), gradedDate) < 150) return;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (isFinishOrDestroyed()) return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishOrDestroyed()) return;

                        // Failures while building the dialog are printed and dropped so a rating
                        // prompt can never crash the main screen.
                        try {
                            new ShareHelper().showGradeDialog(MainActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, delay);
    }

    private void checkTryUser(int delay) {
        if (isFinishOrDestroyed()) return;

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (isFinishOrDestroyed()) return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishOrDestroyed()) return;

                        // The count and user type are read on the UI thread at show time, after
                        // the delay, not when the check was scheduled.
                        if (NoteSys.countByCategory(2) < 50) return;
                        if (ConfigCenter.getUserType() == ConfigCenter.UserType.UserTypeTry)
                            new AlertDialog.Builder(MainActivity.this).setMessage(getString(R.string.tryUserMsg))
                                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Accepting sends the user to registration and
                                            // finishes this screen; cancelling only closes the
                                            // dialog.
                                            startActivity(new Intent(MainActivity.this, RegistActivity.class));
                                            finish();
                                        }
                                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    }
                });
            }
        }, delay);
    }

    /**
     * Returns true when it actually closed the drawer, which lets onBackPressed consume the press.
     */
    private boolean closeDrawer() {
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }

    private boolean isFinishOrDestroyed() {
        if (isDestroyed()) {
            return true;
        }

        return isFinishing();
    }

    private void onStartDo() {
        ConfigCenter configCenter = new ConfigCenter();
        // Runs on every start, before the daily gate, so the upload marker is refreshed even when
        // no daily checks run; passing false suppresses the toast.
        setHasNoUpload(false);

        // Daily gate: fewer than one day since the last run returns early, so the prompts below
        // appear at most once per day.
        if (DateUtils.daysBetween(Calendar.getInstance(), configCenter.getEverydayCheckDate()) < 1) {
            return;
        }

        // Staggered delays in ms (3000, 5000, 8000, 10000) keep the try-user, rating, purchase and
        // update prompts from opening together.
        checkTryUser(3000);
        checkBuyAlarm(8000);
        checkGrade(5000);

        checkAppUpdate(configCenter, 10000);

        // The date is stored right after the timers are scheduled, so a prompt whose activity has
        // closed by the time it fires is not retried until the next day.
        new ConfigCenter().setEverydayCheckDate(Calendar.getInstance());
    }

    private void openAddMenu() {
        AddMenuFragment.newInstance(this).show(getSupportFragmentManager(), KeyAddMenuFragment);
    }

    private void openAddNote(@NonNull NoteHelper.AddMode addMode) {

        NoteListParam listParam = mMainListFragment.getListParam();
        // The new note is added as a child of the current list's note and tag, so the list being
        // viewed decides where it lands.
        NoteHelper.openAdd(this, getSupportFragmentManager(), NoteHelper.getListParamNoteId(listParam), NoteHelper.getListParamTagId(listParam), NoteHelper.DoType.AddChild, addMode);
    }

    private void openSearch() {
        startActivity(new Intent(this, SearchActivity.class));
        // Passing 0, 0 turns off the window transition so the search screen appears at once.
        overridePendingTransition(0, 0);
    }

    private void openSyncWin() {
        closeToolMenu();
        SyncFragment.newInstance().show(getSupportFragmentManager(), "syncWin");
    }

    private void openToolMenu() {
        if (mToolMenuWindow == null) {
            mToolMenuWindow = Tool.getPopupWindow(this, R.layout.main_activity_tool_menu_layout);
            View rootView = mToolMenuWindow.getContentView();

            // Every menu item routes to onClick, which tells them apart by view id alongside the
            // activity's own buttons.
            rootView.findViewById(R.id.chkMenuSortModify).setOnClickListener(this);
            rootView.findViewById(R.id.chkMenuSortTitle).setOnClickListener(this);
            rootView.findViewById(R.id.chkMenuSortLev).setOnClickListener(this);
            rootView.findViewById(R.id.txtShortcut).setOnClickListener(this);
            rootView.findViewById(R.id.lySync).setOnClickListener(this);
            rootView.findViewById(R.id.txtToRecycle).setOnClickListener(this);
            rootView.findViewById(R.id.lySyncWin).setOnClickListener(this);
        }

        // Everything below reruns on each open so the menu reflects the current list type, saved
        // sort field and sync state.
        NoteListParam.NoteListType listType = mMainListFragment.getListParam().getType();
        View rootView = mToolMenuWindow.getContentView();

        rootView.findViewById(R.id.txtShortcut).setVisibility(listType == NoteListParam.NoteListType.Folder ? View.VISIBLE : View.GONE);

        CheckedTextView chkMenuSortModify = rootView.findViewById(R.id.chkMenuSortModify);
        chkMenuSortModify.setCheckMarkDrawable(R.drawable.check_statu);

        CheckedTextView chkMenuSortTitle = rootView.findViewById(R.id.chkMenuSortTitle);
        chkMenuSortTitle.setCheckMarkDrawable(R.drawable.check_statu);

        CheckedTextView chkMenuSortLev = rootView.findViewById(R.id.chkMenuSortLev);
        chkMenuSortLev.setCheckMarkDrawable(R.drawable.check_statu);

        // Sort rules: a Folder list shows only the title item, relabelled and always checked; a
        // Lately list shows only the modified item, always checked; other lists show all three,
        // checked by the saved field.
        boolean isFolder = listType == NoteListParam.NoteListType.Folder;
        boolean isLately = listType == NoteListParam.NoteListType.Lately;
        NoteHelper.OrderField orderField = ConfigCenter.getOrderField();

        chkMenuSortTitle.setChecked(orderField.equals(NoteHelper.OrderField.Title));
        chkMenuSortLev.setChecked(orderField.equals(NoteHelper.OrderField.Lev));
        chkMenuSortLev.setVisibility(isFolder || isLately ? View.GONE : View.VISIBLE);
        chkMenuSortModify.setChecked(isLately || orderField.equals(NoteHelper.OrderField.LastEdit));
        chkMenuSortModify.setVisibility(isFolder ? View.GONE : View.VISIBLE);

        chkMenuSortTitle.setText(isFolder ? getString(R.string.sortDrawLeft) : getString(R.string.sortTitle));
        chkMenuSortTitle.setVisibility(isLately ? View.GONE : View.VISIBLE);
        if (isFolder) {
            chkMenuSortTitle.setChecked(true);
        }

        Calendar syncDate = ConfigCenter.getLastSyncTime();
        if (syncDate != null) {
            // The stored sync time is converted to local time before formatting; with no stored
            // time the label is left blank.
            syncDate = DateUtils.toLocalTime(syncDate);
        }
        ((TextView) rootView.findViewById(R.id.txtMenuSync)).setText(syncDate == null ? "" : DateUtils.formatMinuteDateTime(syncDate));

        TextView txtSyncStatus = rootView.findViewById(R.id.txtSyncStatus);
        boolean hasNoUpload = SyncCounters.canSync();
        // Status text reads "syncing" while a sync runs, otherwise the pending-upload text; it is
        // shown when either applies and hidden when neither does.
        txtSyncStatus.setText(Sync.isBusy() ? R.string.syncIn : R.string.hasNoUpload);
        txtSyncStatus.setVisibility(Sync.isBusy() || hasNoUpload ? View.VISIBLE : View.GONE);

        // Dropped below the overflow icon and lifted by 6 dp so it overlaps the toolbar slightly.
        mToolMenuWindow.showAsDropDown(findViewById(R.id.imgToolMore), 0, -DisplayUtil.dip2px(this, 6));
    }

    private void requestStoragePermiss() {
        // Asks only when at least one of the two storage permissions is missing; results come back
        // through onRequestPermissionsResult into EasyPermissions.
        if (!EasyPermissions.hasPermissions(this, READ_WRITE_EXTERNAL_STORAGE_CONTACTS)) {
            EasyPermissions.requestPermissions(this, getString(R.string.readFileLimitMsg), STORAGE_PERM, READ_WRITE_EXTERNAL_STORAGE_CONTACTS);
        }
    }

    /**
     * 设置侧边框
     */
    private void setDrawerEdgeSize() {
        // Reaches DrawerLayout's private left ViewDragHelper by reflection; if a field name is not
        // found the exception is printed and the drawer keeps its default edge.
        try {
            Field mDragger = mDrawer.getClass().getDeclaredField("mLeftDragger");
            mDragger.setAccessible(true);
            ViewDragHelper draggerObj = (ViewDragHelper) mDragger.get(mDrawer);

            Field mEdgeSize = draggerObj.getClass().getDeclaredField("mEdgeSize");
            mEdgeSize.setAccessible(true);
            int edge = mEdgeSize.getInt(draggerObj);
            Log.d("AAA", "mEdgeSize: " + edge);
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(point);
            Log.d("AAA", "point: " + point.x);
            // Widens the edge zone where a drag opens the drawer to at least half the real screen
            // width, e.g. a 1080 px wide display gives max(edge, 540).
            mEdgeSize.setInt(draggerObj, Math.max(edge, point.x / 2));

            Field mLeftCallbackFiled = mDrawer.getClass().getDeclaredField("mLeftCallback");
            mLeftCallbackFiled.setAccessible(true);
            ViewDragHelper.Callback mLeftCallback = (ViewDragHelper.Callback) mLeftCallbackFiled.get(mDrawer);
            Field mPeekRunnable = mLeftCallback.getClass().getDeclaredField("mPeekRunnable");
            mPeekRunnable.setAccessible(true);
            // Swaps the drawer's peek runnable for an empty one so touching the widened edge does
            // not make the drawer peek out.
            mPeekRunnable.set(mLeftCallback, new Runnable() {
                @Override
                public void run() {
                }
            });
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void setHasNoUpload(boolean byTips) {
        // SyncCounters.canSync() decides the marker; the toast shows only when byTips is true and
        // something is pending.
        boolean hasNo = SyncCounters.canSync();
        mImgUpload.setVisibility(hasNo ? View.VISIBLE : View.GONE);
        if (hasNo && byTips) {
            Toast.makeText(this, getString(R.string.hasNoUpload), Toast.LENGTH_SHORT).show();
        }
    }

    private void setListFragment(NoteListParam.NoteListType listType, String folderId) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // A new fragment replaces any existing one under KEY_LIST_FRAGMENT; a null listType or
        // folderId is passed on unchanged to newInstance.
        mMainListFragment = MainListFragment.newInstance(this, listType, folderId);
        transaction.replace(R.id.main_content, mMainListFragment, KEY_LIST_FRAGMENT);
        transaction.commit();
    }

    private void setSortMode(@NonNull NoteHelper.OrderField orderField) {
        closeToolMenu();
        NoteListParam.NoteListType listType = mMainListFragment.getListParam().getType();
        // Folder and Lately lists have fixed ordering, matching the items hidden in openToolMenu,
        // so choosing a sort there only closes the menu.
        if (listType == NoteListParam.NoteListType.Folder || listType == NoteListParam.NoteListType.Lately) {
            return;
        }
        // Choosing the already saved field does nothing, avoiding a needless reorder.
        if (ConfigCenter.getOrderField().equals(orderField)) return;

        // The field is saved globally before reOrder, so reOrder and later menu opens both see the
        // new value.
        new ConfigCenter().setOrderField(orderField);
        mMainListFragment.reOrder();
    }

    private void setStarSync() {
        // Try users get no automatic sync when the activity is first created.
        if (ConfigCenter.getUserType() == ConfigCenter.UserType.UserTypeTry) {
            return;
        }

        // Waits 3 s, then starts the sync on the UI thread; differs from the manual sync() call
        // only in its first argument.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Sync.getInstance().sync(MainActivity.this, true, true, true);
                    }
                });
            }
        }, 3000);
    }

    private void setSyncRotateAnim(boolean start) {
        View img = findViewById(R.id.imgSync);
        if (start) {
            // One animation is built on first use and reused: a full turn about the icon's centre
            // every 800 ms, repeating forever at constant speed.
            if (rotateAnim == null) {
                rotateAnim = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnim.setDuration(800);
                rotateAnim.setRepeatMode(Animation.RESTART);
                rotateAnim.setRepeatCount(Animation.INFINITE);
                rotateAnim.setInterpolator(new LinearInterpolator());
            }
            img.setVisibility(View.VISIBLE);
            img.startAnimation(rotateAnim);
        } else {
            // Stopping hides the icon and clears its animation; if that throws, the same stop is
            // tried again after 500 ms.
            try {
                img.setVisibility(View.GONE);
                img.clearAnimation();
            } catch (Exception ignored) {
                // retry a little later
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setSyncRotateAnim(false);
                    }
                }, 500);
            }
        }
    }

    private void sync() {
        closeToolMenu();
        // When ensureRegistered returns true no sync starts; the pull-to-refresh gesture and the
        // menu sync item both come here.
        boolean unRegistered = ConfigCenter.ensureRegistered(this);
        if (unRegistered) return;

        Sync.getInstance().sync(this, false, true, true);
    }

    @Override
    public void OnTagFolderSelected(NoteListParam listParam) {
        // Closes the drawer before rebinding so the chosen list is visible at once.
        closeDrawer();
        mMainListFragment.bindDataToTop(listParam);
    }

    @Override
    public void handleSyncEvent(Sync.SyncStatus syncStatus, boolean addParam, String lastFailMsg) {
        try {
            // begin and annexSyncBegin start the spinner; succeed stops it only when addParam is
            // true; the annex outcomes also recheck pending uploads with a toast; fail and
            // succeedNoDataChange just stop it.
            switch (syncStatus) {
                case begin:
                    setSyncRotateAnim(true);
                    break;
                case succeed:
                    if (addParam) setSyncRotateAnim(false);
                    break;
                case annexSyncBegin:
                    setSyncRotateAnim(true);
                    break;
                case annexSyncSucceed:
                case annexSyncFail:
                    setSyncRotateAnim(false);
                    setHasNoUpload(true);
                    break;
                case fail:
                case succeedNoDataChange:
                    setSyncRotateAnim(false);
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onAddMenuClick(NoteHelper.DoType doType, NoteHelper.AddMode addMode) {
        switch (doType) {
            case AddFolder:
                // The new folder's parent is the note id of the list being viewed; the count limit
                // check can show its own dialog and stops the add when reached.
                String parentId = NoteHelper.getListParamNoteId(mMainListFragment.getListParam());
                if (UserLimitDialogs.isCountLimitReached(this, getSupportFragmentManager())) return;
                FolderAddFragment.newInstance(0, parentId).show(getSupportFragmentManager(), "FolderAddFragment");
                break;
            case Merge:
                // Merge opens the drawer instead of adding anything.
                openDrawMenu();
                break;
            default:
                openAddNote(addMode);
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling order: close the drawer, then let the list close its open windows, then
        // climb folders, then return to the Often list, then require a second press to exit.
        if (closeDrawer()) return;

        // When this activity is not the task root, back goes straight to the default handling.
        if (isTaskRoot()) {
            if (mMainListFragment != null) {
                if (mMainListFragment.closeAllWin(false)) return;

                NoteListParam listParam = mMainListFragment.getListParam();
                // A folder other than the root "0" steps up to its parent, one level per press.
                if (listParam.getType() == NoteListParam.NoteListType.Folder
                        && !listParam.getFactor().equals("0")) {
                    mMainListFragment.toParent();
                    return;
                }

                // Any other list away from "0" returns to the Often list at "0"; at "0" presses
                // fall through to the exit check.
                if (!listParam.getFactor().equals("0")) {
                    mMainListFragment.bindDataToTop(new NoteListParam(NoteListParam.NoteListType.Often, "0"));
                    return;
                }
            }

            // Exit needs two presses within 3000 ms: a first press at 10000 ms after a stored 0
            // shows the toast and stores 10000, and a second at 11500 gives 1500, which falls
            // through to exit.
            if (System.currentTimeMillis() - mExitTime > 3000) {
                Toast.makeText(this, getString(R.string.exitMsg), Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Handles views from both the main layout and the tool menu popup, since all of them
        // register this activity as their click listener.
        switch (v.getId()) {
            case R.id.txtShortcut:
                addShortcut();
                break;
            case R.id.bottom_menu_add:
                openAddMenu();
                break;
            case R.id.chkMenuSortLev:
                setSortMode(NoteHelper.OrderField.Lev);
                break;
            case R.id.chkMenuSortModify:
                setSortMode(NoteHelper.OrderField.LastEdit);
                break;
            case R.id.chkMenuSortTitle:
                setSortMode(NoteHelper.OrderField.Title);
                break;
            case R.id.imgMyLogo:
                // When the list's closeAllWin(false) returns true, the drawer is not opened for
                // that tap.
                if (mMainListFragment == null || !mMainListFragment.closeAllWin(false)) {
                    openDrawMenu();
                }
                break;
            case R.id.imgSearch:
                openSearch();
                break;
            case R.id.lySync:
                sync();
                break;
            case R.id.txtToRecycle:
                closeToolMenu();
                startActivity(new Intent(this, RecycleActivity.class));
                break;
            case R.id.lySyncWin:
                openSyncWin();
                break;
            case R.id.imgToolMore:
                openToolMenu();
                break;
            case R.id.bottom_menu_my:
                openMy();
                break;
            case R.id.bottom_menu_home:
                toHome();
                break;
            case R.id.bottom_menu_near:
                toLately();
                break;
            case R.id.bottom_menu_often:
                toOften();
                break;
            case R.id.txtTitle:
                openDrawMenu();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only for the six image title skins is the skin background reset and applied again to the
        // drawer after an orientation change.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ||
                newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switch (SkinUtil.getSkin()) {
                case TitleImage1:
                case TitleImage2:
                case TitleImage3:
                case TitleImage4:
                case TitleImage5:
                case TitleImage6:
                    SkinUtil.setBackgroundDrawableNull();
                    SkinUtil.setBackground(this, mDrawer);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static handle to the live main screen; onDestroy clears it only while it still points at
        // this instance, so a newer instance is not wiped.
        NoteApp.mainActivity = this;
        setContentView(R.layout.main_activity);

        mDrawerFragment = (TagFolderDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.frag_draw);
        mDrawer = findViewById(R.id.drawer_layout);
        // A transparent scrim leaves the list undimmed while the drawer is open.
        mDrawer.setScrimColor(Color.TRANSPARENT);
        mDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Opening the drawer clears any list selection and lets the drawer fragment load
                // its data the first time it is needed.
                if (mMainListFragment != null) mMainListFragment.clearSelected();
                mDrawerFragment.bindDataIfNull();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        SkinUtil.setBackground(this, mDrawer);
        mDrawer.setStatusBarBackgroundColor(Color.TRANSPARENT);

        // Must run after mDrawer is found, since it reaches into that drawer's internals.
        setDrawerEdgeSize();

        View btnAdd = findViewById(R.id.bottom_menu_add);
        btnAdd.setOnClickListener(this);
        btnAdd.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long-pressing the add button skips the add menu and starts a speech note
                // directly.
                openAddNote(NoteHelper.AddMode.Speech);
                return true;
            }
        });
        mLyBottomMenu = findViewById(R.id.lyBottomMenu);

        mImgLogo = findViewById(R.id.imgMyLogo);
        mTvTitle = findViewById(R.id.txtTitle);
        mTvTitle.setOnClickListener(this);
        mImgLogo.setOnClickListener(this);
        mImgUpload = findViewById(R.id.imgHasNoUpload);

        findViewById(R.id.bottom_menu_home).setOnClickListener(this);
        findViewById(R.id.bottom_menu_my).setOnClickListener(this);
        findViewById(R.id.bottom_menu_often).setOnClickListener(this);
        findViewById(R.id.bottom_menu_near).setOnClickListener(this);

        findViewById(R.id.imgSearch).setOnClickListener(this);
        findViewById(R.id.imgToolMore).setOnClickListener(this);

        mActiveColor = SkinUtil.getColor("toolImgColor");
        mGrayColor = SkinUtil.getColor("toolColorGray");
        imgHome = findViewById(R.id.img_home);
        imgOften = findViewById(R.id.img_often);
        imgLately = findViewById(R.id.img_lately);
        txtHome = findViewById(R.id.txt_home);
        txtOften = findViewById(R.id.txt_often);
        txtLately = findViewById(R.id.txt_latyly);
        // A fresh start builds the list from the intent extras and schedules the startup sync; a
        // restore keeps the fragments the FragmentManager recreated.
        if (savedInstanceState == null) {
            String folderId = getIntent().getStringExtra(KEY_FOLDER_ID);
            String listTypeString = getIntent().getStringExtra(KEY_LIST_TYPE);
            NoteListParam.NoteListType listType =
                    listTypeString != null && !listTypeString.isEmpty() ? NoteListParam.NoteListType.valueOf(listTypeString) : null;
            setListFragment(listType, folderId);
            setStarSync();
        } else {
            // Recreated fragments do not carry their listener references, so the list and any open
            // add menu are found by tag and pointed back at this activity.
            mMainListFragment = (MainListFragment) getSupportFragmentManager().findFragmentByTag(KEY_LIST_FRAGMENT);
            if (mMainListFragment != null) mMainListFragment.setListener(this);
            AddMenuFragment addMenuFragment = (AddMenuFragment) getSupportFragmentManager().findFragmentByTag(KeyAddMenuFragment);
            if (addMenuFragment != null) addMenuFragment.setListener(this);
        }

        // Paired with removeListener in onDestroy.
        Sync.addListener(this);

        mySwipeRefreshLayout = findViewById(R.id.main_refresh);
        // A 500 px pull is needed before a refresh fires.
        mySwipeRefreshLayout.setDistanceToTriggerSync(500);
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is hidden at once; sync progress is shown by the toolbar sync
                // icon instead.
                mySwipeRefreshLayout.setRefreshing(false);
                sync();
            }
        });

        mySwipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
                // While the list reports a drag in progress, the refresh layout treats the child
                // as scrollable and does not start a pull.
                return mMainListFragment.isDragIng();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (NoteApp.mainActivity == this) NoteApp.mainActivity = null;
        Sync.removeListener(this);
        // Clears the app's cache files each time this screen is destroyed.
        new Tool().clearCacheFiles(this);
    }

    @Override
    public void onGotUpdateInfo(ApkInstaller.UpdateInfo updateInfo) {
        // Delivered after the delayed update check, so the activity may have closed in the
        // meantime.
        if (isFinishOrDestroyed()) return;
        if (updateInfo == null) return;
        try {
            ConfigCenter configCenter = new ConfigCenter();
            // The dialog opens only when ConfigCenter reports a newer version; any failure showing
            // it is printed and dropped.
            if (configCenter.hasNewVersion()) {
                UpdateDialogFragment
                        .newInstance(updateInfo.releaseNote, updateInfo.downloadUrl)
                        .show(getSupportFragmentManager(), "updateAppFrag");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListBindData(NoteListParam listParam) {
        // All three tabs are first reset to grey outline icons, then only the tab matching the
        // list type is highlighted; other list types leave all tabs grey.
        imgHome.setColorFilter(mGrayColor);
        imgOften.setColorFilter(mGrayColor);
        imgOften.setImageResource(R.drawable.ic_favorite_border);
        imgHome.setImageResource(R.drawable.ic_home);
        imgLately.setImageResource(R.drawable.ic_lately);
        imgLately.setColorFilter(mGrayColor);
        txtHome.setTextColor(mGrayColor);
        txtOften.setTextColor(mGrayColor);
        txtLately.setTextColor(mGrayColor);
        switch (listParam.getType()) {
            case Folder:
                imgHome.setImageResource(R.drawable.ic_home_s);
                imgHome.setColorFilter(mActiveColor);
                txtHome.setTextColor(mActiveColor);
                break;
            case Often:
                imgOften.setImageResource(R.drawable.ic_favorite);
                imgOften.setColorFilter(mActiveColor);
                txtOften.setTextColor(mActiveColor);
                break;
            case Lately:
                imgLately.setImageResource(R.drawable.ic_lately_s);
                imgLately.setColorFilter(mActiveColor);
                txtLately.setTextColor(mActiveColor);
                break;
        }
    }

    @Override
    public void onMoreSelectChanged(boolean canEdit) {
        // In edit mode the logo becomes a back arrow and the bottom menu is made INVISIBLE,
        // keeping its layout space so the list does not shift.
        mImgLogo.setImageResource(canEdit ? R.drawable.ic_arrow_back : R.drawable.tree);
        mLyBottomMenu.setVisibility(canEdit ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial leads anywhere: a dialog that sends the user to the app's system
        // settings, with text chosen by request code.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            int msgId = requestCode == STORAGE_PERM ? R.string.readFileLimitMsg : R.string.app_name;
            new AppSettingsDialog.Builder(this).setTitle(R.string.toAccredit)
                    .setRationale(getString(msgId) + getString(R.string.toLimitSet)).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results so EasyPermissions can call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions,
                grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes an APK install that was waiting, for example after the user came back from a
        // system screen.
        if (ApkInstaller.pendingApkUri != null) {
            ApkInstaller.installApk(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Storage permission is requested only below Android 10 (API 29).
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
            requestStoragePermiss();
        onStartDo();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Mirrors the title into the custom toolbar TextView; mTvTitle is set in onCreate, so this
        // depends on onCreate having run first.
        mTvTitle.setText(title);
    }

    @Override
    public void toTagAdmin() {
        closeDrawer();
        startActivity(new Intent(this, TagAdminActivity.class));
    }

    private void closeToolMenu() {
        if (mToolMenuWindow != null) mToolMenuWindow.dismiss();
    }

    @SuppressLint("RtlHardcoded")
    private void openDrawMenu() {
        if (null != mDrawer) {
            // Opens from the left edge, the same drawer that closeDrawer closes as
            // GravityCompat.START.
            mDrawer.openDrawer(Gravity.LEFT);
        }
    }

    private void openMy() {
        startActivity(new Intent(this, MyActivity.class));
    }

    private void toHome() {
        // "0" is the top level of each list; the fragment calls back onListBindData, which moves
        // the tab highlight.
        bindListData(NoteListParam.NoteListType.Folder, "0");
    }

    private void toLately() {
        bindListData(NoteListParam.NoteListType.Lately, "0");
    }

    private void toOften() {
        bindListData(NoteListParam.NoteListType.Often, "0");
    }
}
