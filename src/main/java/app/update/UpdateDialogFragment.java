/*
 * Shows a release note with update and cancel buttons and starts a background download of the new
 * build when the user agrees. Each time the fragment starts on Android O or later, it checks
 * whether the app may install packages and, if not, offers to open the matching system settings.
 * The update button first makes sure storage write permission is held, requesting it through
 * EasyPermissions if needed. Those callbacks lead to startDownload or to a settings prompt. The
 * note and URL live in plain fields and survive recreation through the saved-instance bundle.
 */
package app.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.AppUpdateService;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.AppSettingsDialog;

public class UpdateDialogFragment extends DialogFragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    public String releaseNote;
    public String downloadUrl;
    /**
     * Sent with the install-sources settings intent.
     */
    public final int requestCode = 1201;

    /**
     * The values are set on fields rather than fragment arguments, so after recreation they come
     * only from the bundle written in onSaveInstanceState.
     */
    public static UpdateDialogFragment newInstance(String releaseNote, String downloadUrl) {
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        fragment.releaseNote = releaseNote;
        fragment.downloadUrl = downloadUrl;
        return fragment;
    }

    /**
     * Because this runs on every start, the install-permission prompt can appear again each time
     * the dialog comes back to the foreground while the permission is still missing.
     */
    @Override
    public void onStart() {
        super.onStart();
        checkInstallPermission();
    }

    /**
     * Before Android O there is no per-app install permission to query, so no prompt is shown.
     */
    public final void checkInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = getContext().getPackageManager().canRequestPackageInstalls();
            if (!canInstall) {
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.requestInstallPermission))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                openInstallSettings();
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        }
    }

    /**
     * Opens the settings screen for this package only; any failure to launch it is swallowed and
     * the dialog stays as it was.
     */
    public final void openInstallSettings() {
        try {
            Uri packageUri = Uri.parse("package:" + getContext().getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
            startActivityForResult(intent, requestCode);
        } catch (Exception ex) {
        }
    }

    /**
     * Request code 330 tags the storage request. onPermissionsGranted does not check the code and
     * starts the download for any grant delivered to this fragment.
     */
    public final void startDownloadOrRequestPermission() {
        if (EasyPermissions.hasPermissions(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            startDownload();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.updateAppMsg), 330, "android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }

    /**
     * The service receives the URL under the updateUrl extra. The confirmation alert is built on
     * the context before dismiss, so it stays visible after this fragment closes.
     */
    public final void startDownload() {
        Intent intent = new Intent(getContext(), AppUpdateService.class);
        intent.putExtra("updateUrl", downloadUrl);
        getContext().startService(intent);

        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.downloading))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update:
                startDownloadOrRequestPermission();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_update_fragment, container, false);
        // Removing the title must happen before the dialog's content is set, which is why it is
        // done while the view is being created.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Restores values that would otherwise be lost on recreation, since newInstance keeps them
        // only in fields.
        if (savedInstanceState != null) {
            releaseNote = savedInstanceState.getString("note");
            downloadUrl = savedInstanceState.getString("url");
        }

        ((TextView) view.findViewById(R.id.tv_note)).setText(releaseNote);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_update).setOnClickListener(this);

        return view;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        startDownload();
    }

    /**
     * A plain denial does nothing, so the user can tap update again; only a permanent denial leads
     * to the app settings dialog.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle(R.string.toAccredit)
                    .setRationale(getString(R.string.updateAppMsg) + getString(R.string.toLimitSet))
                    .build()
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets EasyPermissions dispatch to onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("note", releaseNote);
        outState.putString("url", downloadUrl);
    }
}
