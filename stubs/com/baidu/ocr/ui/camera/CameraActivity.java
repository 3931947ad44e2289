/*
 * Stand-in for the Baidu OCR SDK's camera screen (not served on Maven Central): a plain activity with
 * the SDK's extras. It lets the device's own camera take the picture (or a picture be picked), writes
 * it as JPEG to the "outputFilePath" extra and answers RESULT_OK; anything else answers
 * RESULT_CANCELED.
 */
package com.baidu.ocr.ui.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraActivity extends Activity {
    public static final String KEY_OUTPUT_FILE_PATH = "outputFilePath";

    private static final int REQUEST_PICTURE = 1;

    private String outputPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        outputPath = getIntent().getStringExtra(KEY_OUTPUT_FILE_PATH);
        if (savedInstanceState != null) return;

        // Instead of the Baidu SDK's own camera screen, this stub offers the system image picker
        // with the device camera app as an extra choice. It reads no extra other than
        // outputFilePath.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(pick, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        try {
            startActivityForResult(chooser, REQUEST_PICTURE);
        } catch (ActivityNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICTURE) return;
        boolean saved = resultCode == RESULT_OK && data != null && outputPath != null && save(data);
        setResult(saved ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * 选取的图片原样复制；相机只回传缩略图时把它存为 JPEG。
     */
    private boolean save(Intent data) {
        File out = new File(outputPath);
        Uri uri = data.getData();
        try {
            if (uri != null) {
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream os = new FileOutputStream(out)) {
                    if (in == null) return false;
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
                }
                return true;
            }
            Bundle extras = data.getExtras();
            Object thumb = extras == null ? null : extras.get("data");
            if (thumb instanceof Bitmap) {
                try (OutputStream os = new FileOutputStream(out)) {
                    return ((Bitmap) thumb).compress(Bitmap.CompressFormat.JPEG, 95, os);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
