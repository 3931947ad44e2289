/*
 * Wraps Android runtime-permission checks and requests for an activity or fragment. One of the two
 * init overloads registers a multiple-permission launcher on its host and stores a callback.
 * requestPermissions then starts the system prompt, and the result map reaches that callback. The
 * remaining methods query the current grant and rationale state, map permissions to display names,
 * and, for a permission that can no longer be requested, show a dialog leading to the app's system
 * settings page.
 */
package com.dranozo.note.android.phone.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dranozo.note.android.phone.R;

import java.util.HashMap;
import java.util.Map;

public class PermissionHandler {

    /**
     * Ready-made argument for allPermissionsGranted or requestPermissions when only the camera is
     * needed.
     */
    public static final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA};

    /**
     * Null until an init overload runs; requestPermissions depends on it being set.
     */
    private ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Read when the result arrives, not when registered, so a later init call redirects the
     * results.
     */
    private PermissionCallback permissionCallback;

    public interface PermissionCallback {
        /**
         * Receives each requested permission mapped to whether it was granted.
         */
        void onPermissionResult(Map<String, Boolean> permissions);
    }

    /**
     * Stops at the first permission not granted; an empty array yields true.
     */
    public boolean allPermissionsGranted(@NonNull final Context context,
                                         @NonNull final String[] permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public String[] getDeniedPermissions(@NonNull final Context context,
                                         @NonNull final String[] permissions) {
        // Using map keys drops duplicate entries, and the returned array does not keep input
        // order.
        Map<String, Boolean> denied = new HashMap<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p)
                    != PackageManager.PERMISSION_GRANTED) {
                denied.put(p, true);
            }
        }
        // Example: {CAMERA, READ_MEDIA_IMAGES} with only the camera granted gives
        // [READ_MEDIA_IMAGES]; all granted gives an empty array.
        return denied.keySet().toArray(new String[0]);
    }

    public String getPermissionName(@NonNull final Context context,
                                    @NonNull final String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                return context.getString(R.string.camera);
            case Manifest.permission.READ_MEDIA_IMAGES:
                return context.getString(R.string.readImages);
        }
        // Any other permission gets an empty name, so the permanently-denied dialog then shows
        // only its fixed message.
        return "";
    }

    /**
     * True as soon as any listed permission should have a rationale shown first; an empty array
     * gives false.
     */
    public boolean hasPermissionsThatNeedExplanation(@NonNull androidx.fragment.app.Fragment fragment,
                                                     @NonNull final String[] permissions) {
        for (String p : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * registerForActivityResult must run before the activity reaches STARTED, typically in
     * onCreate, or the library throws.
     */
    public void init(
            @NonNull final androidx.appcompat.app.AppCompatActivity activity,
            @NonNull final PermissionCallback callback) {
        permissionCallback = callback;
        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    if (permissionCallback != null) {
                        permissionCallback.onPermissionResult(result);
                    }
                }
        );
    }

    // On Android 11+ a denied permission without rationale means "don't ask again" was chosen
    public boolean isPermissionPermanentlyDenied(@NonNull final Context context,
                                                 @NonNull final String permission) {
        // Before API 30 this is always false; context must be an Activity, since it is cast for
        // the rationale check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !ActivityCompat.shouldShowRequestPermissionRationale(
                        (Activity) context, permission)
                && ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED;
    }

    public void openAppSettings(@NonNull final Context context) {
        // The package URI makes the settings screen open on this app's own details page.
        var intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        var uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public void requestPermissions(@NonNull final String[] permissions) {
        if (permissionLauncher != null) {
            permissionLauncher.launch(permissions);
        } else {
            // Fails loudly instead of dropping the request when neither init overload has run.
            throw new IllegalStateException("PermissionHandler not initialized. Call init() first.");
        }
    }

    public boolean shouldShowRequestPermissionRationale(@NonNull final android.app.Activity activity,
                                                        @NonNull final String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public void showPermissionPermanentlyDeniedDialog(@NonNull final Context context,
                                                      @NonNull final String permission) {
        // The message is the permission's display name followed directly by the shared suffix
        // string; the positive button leads to app settings, where the user can grant the
        // permission by hand.
        new AlertDialog.Builder(context)
                .setMessage(getPermissionName(context, permission) +
                        context.getString(R.string.permissionPermanentlyDeniedMsg))
                .setPositiveButton(context.getString(R.string.toSet), (dialog, which) -> {
                    openAppSettings(context);
                })
                .setNegativeButton(context.getString(R.string.cancel), (dialog, which) ->
                        dialog.dismiss()
                ).show();
    }

    /**
     * Activity counterpart of the fragment overload, with the same any-match rule.
     */
    public boolean hasPermissionsThatNeedExplanation(@NonNull android.app.Activity activity,
                                                     @NonNull final String[] permissions) {
        for (String p : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same registration as the activity overload; must likewise happen before the fragment is
     * started, and it replaces any earlier launcher and callback.
     */
    public void init(
            @NonNull final androidx.fragment.app.Fragment fragment,
            @NonNull final PermissionCallback callback) {
        permissionCallback = callback;
        permissionLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    if (permissionCallback != null) {
                        permissionCallback.onPermissionResult(result);
                    }
                }
        );
    }
}
