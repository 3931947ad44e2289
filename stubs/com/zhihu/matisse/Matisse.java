/*
 * Stand-in for Matisse (the image picker library, not served on Maven Central): a small replacement
 * with only the members this app calls. The pick is handed to the platform picker
 * (Intent.ACTION_GET_CONTENT) and the uris it returns are read back by Matisse.obtainResult.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {
    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(this, mimeTypes);
    }

    Activity getActivity() {
        return activity;
    }

    /**
     * 读取选取结果：多选时在 ClipData 里，单选时是 data 本身。
     */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) return uris;
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) uris.add(uri);
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /**
     * 平台选择器没有"原图"选项，所以总是 false(未选原图)。
     */
    public static boolean obtainOriginalState(Intent data) {
        return false;
    }
}
