/*
 * Builds plain-text and HTML versions of notes and note lists, wraps them or files in ACTION_SEND
 * intents shown through a system chooser, renders views into bitmaps, saves bitmaps to the
 * gallery, sends a web page through the WeChat open SDK, and opens a store page or website for
 * rating. The class has no fields, so every method works from its arguments, resources and the
 * ConfigCenter, SkinUtil and Tool calls it makes. Text sharing uses buildNoteText,
 * buildTextNoteList or buildHtmlNoteList and then appends a footer. File sharing turns a path into
 * a content Uri through FileProvider on API 24 and above, with toMediaUri as the fallback when
 * that gives null, and into a file Uri below API 24. The capture and concatenation methods paint
 * getBackgroundColor first, because their RGB_565 output has no alpha and any area left undrawn
 * would otherwise have no set colour.
 */
package app.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.note.NoteItemData;
import com.dranozo.note.android.phone.share.ShareNoteActivity;
import com.dranozo.note.android.phone.share.ShareTreeActivity;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.Tool;
import com.dranozo.note.entity.Note;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import wechat.WeChatApiHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

/**
 * Has no instance state, so any instance behaves the same as any other.
 */
public class ShareHelper {

    /**
     * 使用系统自带接口分享笔记内容
     *
     * @param activity 宿主页面
     * @param note     笔记内容
     */
    public void shareNote(@NonNull Context activity, @NonNull final Note note) {
        // A caller that ignores the NonNull annotation gets no chooser and no error.
        if (note == null) {
            return;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, note.getTitle());
        // A note with a blank body still produces its title followed by the app-name footer.
        String sharedTxt=buildNoteText(activity, note);
        sharedTxt=sharedTxt+buildTextFooter(activity);
        shareIntent.putExtra(Intent.EXTRA_TEXT,sharedTxt);
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.shareActivityTitle)));
    }

    /**
     * 分享pdf到其他应用
     *
     * @param act 宿主页面
     * @param title 分享页面标题
     * @param pdfPath pdf路径
     */
    public void sharePdf(@NonNull Context act, @NonNull final String title, @NonNull final String pdfPath) {
        File file = new File(pdfPath);
        // A missing path and a directory both end with the failure toast, and no intent is
        // started.
        if (!file.exists() || !file.isFile()) {
            Toast.makeText(act, act.getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);
        share_intent.setType("application/pdf");
        Uri uri = null;
        // From API 24 a file Uri passed to another app is refused, so a FileProvider content Uri
        // is used instead. Its authority is the package name plus ".fileProvider", and
        // getUriForFile throws if no configured path of that provider covers the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = act.getPackageName() + ".fileProvider";
            uri = FileProvider.getUriForFile(act, authority, file);
            // toMediaUri looks up the file in MediaStore or inserts it there.
            if (uri == null) {
                uri = toMediaUri(act, file);
            }
            // The grant flags give the receiving app temporary access to the content Uri. setFlags
            // replaces any earlier flags, so NEW_TASK is added back after both branches.
            share_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            // Below API 24 a plain file Uri is accepted.
            uri = Uri.fromFile(file);
            share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        share_intent.putExtra(Intent.EXTRA_STREAM, uri);
        share_intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // addFlags keeps whichever flags the branch above set and adds NEW_TASK on both paths.
        share_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(Intent.createChooser(share_intent, act.getString(R.string.shareActivityTitle)));
    }

    /**
     * 分享文本内容到其他应用
     *
     * @param act 宿主页面
     * @param title 分享页面标题
     * @param content 分享文本
     */
    public void shareText(@NonNull Context act, @NonNull final String title, @NonNull final String content) {
        // Works like shareNote, but the caller's subject and text are passed through unchanged and
        // no footer is added.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        act.startActivity(Intent.createChooser(shareIntent, act.getString(R.string.shareActivityTitle)));
    }

    /**
     * 将两张图片上下拼接
     * @param bitmap1 上方图片
     * @param bitmap2 下方图片，可为空
     * @param activity
     * @return 拼接后的图片，过高时返回空
     */
    public Bitmap concatBitmaps(Bitmap bitmap1, Bitmap bitmap2, @NonNull Context activity) {
        // The canvas is 40 px wider than the top image. When a second image is given, it is as
        // tall as both images plus 20. The second image is drawn right at bit1Height, so the 20 px
        // end up below it. Example: 1000x600 over 1000x300 gives a 1040x920 canvas, with
        // background in columns 1000-1040 and rows 900-920.
        int width = bitmap1.getWidth() + 40;
        int height = bitmap1.getHeight() + (bitmap2 == null ? 0 : (bitmap2.getHeight() + 20));
        int bit1Height = bitmap1.getHeight();
        // Heights above 52600 return null without allocating anything. Heights below 800 are
        // padded to 800, so a 1040x500 result becomes 1040x800 with its lower 300 rows in
        // background colour.
        if (height > 52600) {//最大就那么多了
            return null;
        } else if (height < 800) {
            height = 800;
        }
        // RGB_565 takes two bytes per pixel. The drawColor call that follows sets every pixel that
        // neither image covers.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        android.graphics.Canvas cv = new android.graphics.Canvas(bitmap);
        cv.drawColor(getBackgroundColor());
        cv.drawBitmap(bitmap1, 0, 0, null);
        if(bitmap2 != null){
            cv.drawBitmap(bitmap2, 0, bit1Height, null);
        }
        return bitmap;
    }


    /**
     * The result is a line break, then another break and a 14px link to the myWebUrl string
     * resource, with the app name as the link text.
     */
    public final String buildHtmlFooter(@NonNull Context activity) {
        String url="<br/>"+"<a href='" + activity.getString(R.string.myWebUrl)+"' style='font-size:14px;'>";
        return "<br/>"+url+activity.getString(R.string.app_name)+"</a>";
    }

    /**
     * A CRLF and then the app name. It is appended after text from buildNoteText or
     * buildTextNoteList.
     */
    public final String buildTextFooter(@NonNull Context activity) {
        return "\r\n"+activity.getString(R.string.app_name);
    }

    /**
     * Finds a content Uri for an image file in up to three steps and stops at the first that gives
     * one: it queries MediaStore for a row whose DATA equals the absolute path, then inserts a new
     * row with that path, then calls insertImage. If all three fail, or insertImage throws, the
     * result is null.
     */
    public final Uri toMediaUri(@NonNull Context context, File file) {
        Uri uri = null;
        String filePath = file.getAbsolutePath();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                uri = Uri.withAppendedPath(baseUri, "" + id);
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        if (uri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); //增加到媒体库中
        }
        if (uri == null) {
            try {
                String resUri = MediaStore.Images.Media.insertImage(cr, filePath, null, null);
                uri = Uri.parse(resUri);
            } catch (Exception e) {
            }
        }
        return uri;
    }

    /**
     * A null or empty list gives an empty string, and a single item gives only its bare title.
     * With more items, the first title heads a div and every later item becomes an li, nested by
     * level. The first item's level is never read.
     */
    public final String buildHtmlNoteList(List<NoteItemData> listData) {
        if (listData == null || listData.size() < 1) {
            return "";
        }
        // For a single item, the return value is plain text with no HTML.
        if (listData.size() == 1) {
            return listData.get(0).getNote().getTitle();
        }
        StringBuilder builder = new StringBuilder();
        builder.append("<div>");
        builder.append(listData.get(0).getNote().getTitle());
        builder.append("<br/><ul>");

        // Levels are compared against 1, so an item at level 1 stays in the first list; each step
        // deeper opens one nested ul and each step shallower closes one. For example, levels 1, 3,
        // 1 produce two extra ul tags before the level-3 item and two closing tags before the next
        // level-1 item.
        int lastLevel = 1;
        for (int i = 1; i < listData.size(); i++) {
            NoteItemData item = listData.get(i);
            int curLevel = item.getLevel();
            if (curLevel > lastLevel) {
                for (int tempLevel = lastLevel; tempLevel < curLevel; tempLevel++) {
                    builder.append("<ul>");
                }
            } else if (curLevel < lastLevel) {
                int tempLevel = lastLevel;
                while (tempLevel > curLevel) {
                    builder.append("</ul>");
                    tempLevel -= 1;
                }
            }
            // lastLevel follows the item just written, so the next item's nesting is computed
            // relative to it.
            lastLevel = item.getLevel();
            builder.append("<li>" + item.getNote().getTitle() + "</li>");
        }
        // Nested lists still open when the loop ends are closed first, then the outer list and div.
        for (int tempLevel = lastLevel; tempLevel > 1; tempLevel--) {
            builder.append("</ul>");
        }
        // For items at levels 1, 2 and 3, the tail loop writes two closing tags, and this line
        // closes the outermost ul and the div.
        builder.append("</ul></div>");
        return builder.toString();
    }

    /**
     * Every item, the first included, becomes one CRLF-terminated line: two dashes per level, then
     * " . " and the title. For example, a level 2 item titled Plan gives "---- . Plan", and a
     * level 0 item gives " . Plan".
     */
    public final String buildTextNoteList(List<NoteItemData> listData) {
        if (listData == null || listData.size() < 1) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (NoteItemData item : listData) {
            builder.append(buildIndent(item.getLevel()));
            builder.append(" . ");
            builder.append(item.getNote().getTitle());
            builder.append("\r\n");
        }
        return builder.toString();
    }

    /**
     * The result is a CRLF, the title, a blank line, and then the body converted by Tool.html2Text
     * followed by a CRLF. A body that is null or only whitespace is left out, so only the title
     * part remains.
     */
    public final String buildNoteText(@NonNull Context activity, @NonNull Note note) {
        if(note==null){
            return "";
        }
        StringBuilder builder=new StringBuilder();
        builder.append("\r\n");
        builder.append(note.getTitle());
        builder.append("\r\n");
        builder.append("\r\n");
        String body=note.getBody();
        if(body!=null && !body.trim().isEmpty()){
            Tool tool = new Tool();
            body = tool.html2Text(body);
            builder.append(body);
            builder.append("\r\n");
        }
        return builder.toString();
    }

    /**
     * Two dashes per level. Zero or a negative level gives an empty string, and 3 gives six
     * dashes.
     */
    public final String buildIndent(int level) {
        String indent = "";
        for (int i = 0; i < level; i++) {
            indent += "--";
        }
        return indent;
    }

    
    /**
     * 截屏
     *
     * @param rv
     * @return
     */
    @Nullable
    public Bitmap captureRecyclerView(@NonNull RecyclerView rv, int margin, int offset) {
        // Renders every adapter item, not only the visible ones, into one tall bitmap. For each
        // position it creates a fresh holder, binds it off-screen, measures it, lays it out and
        // takes a snapshot through the drawing cache. It then stacks the snapshots on a
        // background-filled canvas. The result is null when the RecyclerView has no adapter.
        RecyclerView.Adapter adapter = rv.getAdapter();
        int height = 0;
        Bitmap bitmap = null;
        if(adapter != null){
            int itemCount = adapter.getItemCount();
            android.graphics.Paint paint = new android.graphics.Paint();
            // 缓存
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            LruCache<String, Bitmap> lruCache = new LruCache<>(cacheSize);
            //1. 获取所有条目的总高度
            for (int i = 0; i < itemCount; i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
                adapter.onBindViewHolder(holder, i);
                // GONE items add no height and no snapshot.
                if (holder.itemView.getVisibility() != View.GONE) {
                    // An EXACTLY spec at the RecyclerView's width and an UNSPECIFIED height let
                    // each item take its natural height.
                    holder.itemView.measure(
                            View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
                    holder.itemView.setDrawingCacheEnabled(true);
                    holder.itemView.buildDrawingCache();
                    Bitmap drawingCache = holder.itemView.getDrawingCache();
                    if (drawingCache != null) {
                        // Snapshots are keyed by position as a string, so the drawing loop can
                        // fetch them back in adapter order.
                        lruCache.put(String.valueOf(i), drawingCache);
                    }
                    // The height is added even when getDrawingCache returned null. The drawing
                    // loop skips such positions, so their space stays as background at the bottom.
                    height += holder.itemView.getMeasuredHeight();
                }
            }

            // Example: three 200 px items with margin 30 and offset 60 give a 660 px tall bitmap.
            // The items are drawn at y 30, 230 and 430, and the last 30 px stay background. The
            // width is the RecyclerView's measured width.
            bitmap = Bitmap.createBitmap(rv.getMeasuredWidth(), height + offset, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(getBackgroundColor());
            int iHeight = margin;
            for (int j = 0; j < itemCount; j++) {
                Bitmap drawingCache = lruCache.get(String.valueOf(j));
                if (drawingCache != null) {
                    canvas.drawBitmap(drawingCache, 0f, iHeight, paint);
                    iHeight += drawingCache.getHeight();
                    // Each snapshot is recycled right after it is drawn. The cache is local to
                    // this call and is dropped when the method returns.
                    drawingCache.recycle();
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns black whenever light mode is off. In light mode it returns black for the skins
     * listed in the switch and white for every other skin. Every capture and concatenation uses it
     * as the fill behind its drawing.
     */
    public final int getBackgroundColor() {
        boolean isNight = !ConfigCenter.isLightMode();
        if(isNight){
            return  Color.BLACK;
        }
        switch (SkinUtil.getSkin()){//黑夜模式
            case ColorBlack:
            case ColorGreen:
            case ColorPurple:
            case ColoBlue:
            case FullImageNight1:
            case FullImageNight2:
            case FullImageNight3:
            case FullImageNight4:
            case FullImageNight5:
            case FullImageNight6:
            case FullImageNight7:
            case FullImageNight8:
            case FullImageNight9:
            case FullImageNight10:
            case FullImageNight11:
            case FullImageNight12:
                return  Color.BLACK;
        }
        return Color.WHITE;
    }

    /**
     * 截屏
     *
     * @param view
     * @return
     */
    @Nullable
    public Bitmap captureView(@NonNull View view) {
        // Draws the view at its current laid-out size and never measures it. Bitmap.createBitmap
        // throws for a zero width or height, so the view must already be laid out.
        int h = view.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(getBackgroundColor());
        view.draw(canvas);
        return bitmap;
    }


    /**
     * 对WebView截图
     *
     * @return
     */
    public Bitmap captureWebView(@NonNull WebView webView) {
        // Measures the WebView with unbounded width and height so that it reports its content
        // size, lays it out at that size, and draws it into a bitmap of the same size. Any
        // exception, including createBitmap rejecting a zero size, is logged and the result is
        // null.
        try {
            webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
            webView.setDrawingCacheEnabled(true);
            webView.buildDrawingCache();
            Bitmap bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, 0, webView.getMeasuredHeight(), paint);
            webView.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            Log.e("ShareHelper", "getWebViewBitmap: " + e.getMessage());
            return null;
        }
    }


    /**
     * 去应用商店评分
     *
     * @param activity
     */
    public void openMarketForRating(@NonNull final Context activity) {
        // When no app handles market links, only the toast is shown and the graded flag is left
        // unset.
        if (!isMarketAvailable(activity)) {
            Toast.makeText(activity, activity.getString(R.string.noMark), Toast.LENGTH_LONG).show();
            return;
        }
        // The graded flag is stored before any store app is launched, so it stays set even if the
        // launch below throws.
        new ConfigCenter().setGraded(true);
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        // When isHuaweiMarketInstalled finds that package, the intent is pinned to it with
        // setPackage. If that launch throws, control falls through to the unpinned intent, which
        // any market handler can take.
        if (isHuaweiMarketInstalled(activity)) {//华为手机去华为应用市场
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.huawei.appmarket");
            try {
                activity.startActivity(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }


    /**
     * 判断是否已经安装应用市场
     *
     * @param context
     * @return
     */

    public final boolean isMarketAvailable(@NonNull Context context) {
        // The test URI is resolved against installed activities. MATCH_DEFAULT_ONLY counts only
        // activities that accept CATEGORY_DEFAULT, which an implicit startActivity requires, and
        // any non-empty match means a market app exists.
        Intent intent = new Intent();
        intent.setData(Uri.parse("market://details?id=android.browser"));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos != null && resolveInfos.size() != 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Walks every package that getInstalledPackages returns and stops at the first name that
     * equals the target, ignoring case.
     */
    public final boolean isHuaweiMarketInstalled(@NonNull Context context) {
        PackageManager pManager = context.getPackageManager();
        List<PackageInfo> packageInfos = pManager.getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            PackageInfo app = packageInfos.get(i);
            if (app.packageName.equalsIgnoreCase("com.huawei.appmarket")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 询问是否支持
     *
     * @param activity
     */
    public void openWebsite(@NonNull Context activity) {
        // The URL comes from ConfigCenter.getAskUrl. If no app can view it, startActivity throws
        // ActivityNotFoundException.
        Uri uri = Uri.parse(new ConfigCenter().getAskUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * 显示评分对话框
     */
    public void showGradeDialog(@NonNull final Activity activity) {
        // The destroyed and finishing checks come before any toast or dialog, because showing a
        // dialog on such an activity fails.
        if (activity.isDestroyed()) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        if (!isMarketAvailable(activity)) {
            Toast.makeText(activity, activity.getString(R.string.noMark), Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The positive button goes through openMarketForRating, which also stores the graded flag.
        builder.setPositiveButton(activity.getString(R.string.toGrade), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openMarketForRating(activity);
                dialog.dismiss();
            }
        });
        // The neutral button only dismisses the dialog and leaves the graded state untouched.
        builder.setNeutralButton(activity.getString(R.string.afterTo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(activity.getString(R.string.ask), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On the first press of the ask button, only the current time is stored as the
                // graded date. A press when a date is already stored sets graded instead. Both
                // paths then open the ask website.
                Calendar gradeDate=new ConfigCenter().getGradedDate();
                if (gradeDate != null) {
                    new ConfigCenter().setGraded(true);
                } else {
                    new ConfigCenter().setGradedDate(Calendar.getInstance());
                }
                openWebsite(activity);
                dialog.dismiss();
            }
        });
        // Because the dialog is not cancelable, back presses and outside taps leave it open, and
        // one of the three buttons must be chosen.
        builder.setCancelable(false).setMessage(activity.getString(R.string.gradeNode)).create().show();
    }


    /**
     * 对Bitmap的转换
     */
    public final byte[] bitmapToPngBytes(@NonNull Bitmap bmp, boolean needRecycle) {
        // PNG is lossless, so the quality 100 has no effect. When needRecycle is true, the bitmap
        // is recycled after compression and the caller must not use it again. A failure on close
        // is only logged.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 制造 id
     */
    public final String withTimestamp(@Nullable String type) {
        // Appends the current time in milliseconds to the prefix. For example, "webpage" at 123456
        // ms gives "webpage123456", and a null prefix gives "123456". Two calls in the same
        // millisecond return the same string.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     *分享网页到微信
     * @param activity Activity
     * @param url 网址
     * @param isFriendOrCircle  true:朋友圈  false：好友
     */
    public  void shareWebpageToWeChat(@NonNull Context activity, String url, boolean isFriendOrCircle) {
        // If WeChatApiHolder returns no API instance, the failure toast is shown and nothing is
        // sent.
        IWXAPI iwxApi = WeChatApiHolder.getApi(activity);
        if (iwxApi == null) {
            Toast.makeText(activity, activity.getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = activity.getString(R.string.shareWebTitle);
        msg.description = activity.getString(R.string.shareWebMsg);
        // The drawable is scaled to a 150x150 thumbnail. The decoded bitmap is recycled right
        // after scaling, and the scaled one is recycled inside bitmapToPngBytes.
        Bitmap  thumb = BitmapFactory.decodeResource(activity.getResources(), R.drawable.tree_share);
        Bitmap shareThumb = Bitmap.createScaledBitmap(thumb, 150, 150, true);
        thumb.recycle();
        byte[] pngBytes = bitmapToPngBytes(shareThumb, true);
        msg.thumbData = pngBytes;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = withTimestamp("webpage");
        req.message = msg;
        // true posts to the timeline scene and false sends to a single chat session.
        req.scene = isFriendOrCircle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        iwxApi.sendReq(req);
    }


    /**
     * 保存图片到相册
     * @param bitmap
     */
    public boolean saveBitmapToGallery(@NonNull Context context,Bitmap bitmap) {
        // From API 29 the save goes through MediaStore with a relative path. Below that, the JPEG
        // is written into an app-named folder at the external storage root and then registered
        // with the gallery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
           return   saveBitmapToMediaStore(context,bitmap);
        }else {
            // The folder is the external storage root plus the app name. mkdir's result is not
            // checked, so a folder that cannot be created surfaces as FileNotFoundException and a
            // false return.
            String fileUrl = Environment.getExternalStorageDirectory() + File.separator +
                    context.getString(R.string.app_name);
            File picFile = new File(fileUrl);
            if (!picFile.exists()) {
                picFile.mkdir();
            }
            // The file name is the current millisecond time plus .jpg, for example 123456.jpg.
            String fileName = System.currentTimeMillis() + ".jpg";
            File mPicFile = new File(picFile, fileName);
            try {
                FileOutputStream fos = new FileOutputStream(mPicFile);
                // Quality 100 gives the least lossy JPEG.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            try {
                // This registers the saved file in the gallery by its path. An exception makes the
                // whole save report false, even though the JPEG was already written.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, mPicFile.getAbsolutePath());
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // 通知图库更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + fileUrl + File.separator + fileName)));
            // true means the file was written and its MediaStore insert did not throw.
            return  true;
        }
    }

    //Android 10 图片保存的方式
    public boolean saveBitmapToMediaStore(@NonNull Context context,Bitmap bitmap){
        // Inserts a MediaStore row with a millisecond-based display name, a DCIM/<app name>
        // relative path and a JPEG MIME type. It then compresses the bitmap into the output stream
        // opened on the returned Uri. A null insert result, or any exception, gives false.
        String mFileName=System.currentTimeMillis() + ".jpg";
        String saveDir = Environment.DIRECTORY_DCIM  + "/" + context.getString(R.string.app_name);
       try {
           ContentValues values = new ContentValues();
           values.put(MediaStore.MediaColumns.DISPLAY_NAME, mFileName);
           values.put(MediaStore.MediaColumns.RELATIVE_PATH, saveDir);
           values.put(MediaStore.MediaColumns.MIME_TYPE, "image/JPEG");
           Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
           Uri insertUri = context.getContentResolver().insert(external, values);
           if (insertUri != null) {
               OutputStream os = context.getContentResolver().openOutputStream(insertUri);
               if (os != null) {
                   bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                   os.flush();
                   os.close();
               }
               // The return value is true once a row exists, whether or not openOutputStream
               // returned a stream.
               return  true;
           }else {
               return  false;
           }
       }catch (Exception e){

       }
        return  false;
    }


    //分享图片
    public boolean shareImageFile(@NonNull Context activity,String imgUrl){
        Uri imgPath = Uri.parse(imgUrl);
        File sourceFile=new File(imgPath.getPath());
        if(!sourceFile.exists()){
            return  false;
        }
        // The copy goes to a fixed name in the cache directory and keeps the source extension. For
        // example, photo.png becomes treeNoteShareTemp.png, and every call reuses that name.
        String targetFileUrl = Tool.getCacheDirPath(activity) + "/treeNoteShareTemp." + AnnexUtil.getExtensionName(imgUrl);
        AnnexUtil annexUtil=new AnnexUtil();
        if(!annexUtil.copyInnerFile(imgPath.getPath(),targetFileUrl)) {
             return  false;
        }
        File targetFile=new File(targetFileUrl);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = activity.getPackageName() + ".fileProvider";
            uri = FileProvider.getUriForFile(activity, authority, targetFile);
            if (uri == null) {
                uri = toMediaUri(activity, targetFile);
            }
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(targetFile);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/*");
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.shareActivityTitle)));
        // true only means the chooser was started, not that anything was shared.
        return  true;
    }

    /**
     * 图片分享
     *
     * @param act
     * @param pTitle
     * @param imgPath
     */
    public void shareImage(@NonNull Context act, @NonNull final String pTitle, @NonNull final String imgPath) {
        File file = new File(imgPath);
        if (!file.exists() || !file.isFile()) {
            Toast.makeText(act, act.getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = act.getPackageName() + ".fileProvider";
            uri = FileProvider.getUriForFile(act, authority, file);
            if (uri == null) {
                uri = toMediaUri(act, file);
            }
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, pTitle);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(Intent.createChooser(shareIntent, act.getString(R.string.shareActivityTitle)));
    }

    /**
     * 分享笔记列表
     *
     * @param activity
     * @param listData
     */
    public boolean shareHtmlNotes(@NonNull Context activity, List<NoteItemData> listData, String title) {
        // A null or empty list returns false and starts nothing.
        if (listData == null || listData.size() < 1) {
            return false;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The list is shared as HTML text, so the chooser lists apps whose filters accept
        // text/html.
        shareIntent.setType("text/html");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The HTML list is followed by the linked app-name footer from buildHtmlFooter.
        String html = buildHtmlNoteList(listData);
        String htmlText=html+buildHtmlFooter(activity);
        shareIntent.putExtra(Intent.EXTRA_TEXT,htmlText);
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.shareActivityTitle)));
        return true;
    }

    public boolean shareTextNotes(@NonNull Context activity, List<NoteItemData> listData, String title) {
        // A null or empty list returns false without starting a chooser.
        if (listData == null || listData.size() < 1) {
            return false;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String text;
        StringBuilder builder=new StringBuilder();
        // A single item shares that note's full text under the note's own title. Several items
        // share the indented title list under the given title. Both cases end with the app-name
        // footer.
        if (listData.size() ==1) {
            Note note=listData.get(0).getNote();
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, note.getTitle());
             text = buildNoteText(activity, note);
             builder.append(text);
        }else {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            text = buildTextNoteList(listData);
            builder.append(text);
        }
        String footerText = buildTextFooter(activity);
        builder.append(footerText);
        shareIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.shareActivityTitle)));
        return true;
    }


    /**
     * 分享多个笔记
     * @param noteId
     * @param title  分享标题
     */
    public void shareManyNotes(@NonNull Context activity, String noteId, String title) {
        // Shows the start toast, then hands the id string, isMany true and the title to
        // ShareNoteActivity.
        if (noteId == null || noteId.isEmpty()) {
            return;
        }
        Toast.makeText(activity, activity.getString(R.string.beginDo), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(activity, ShareNoteActivity.class);
        intent.putExtra("noteId", noteId);
        intent.putExtra("isMany", true);
        intent.putExtra("shareTitle", title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * 分享笔记
     *
     * @param context
     * @param noteId
     */
    public void shareSingleNote(@NonNull Context context, String noteId) {
        // Opens the same activity as shareManyNotes, with isMany false and an empty title, and
        // shows no toast.
        if (noteId == null || noteId.isEmpty()) {
            return;
        }
        Intent intent = new Intent(context, ShareNoteActivity.class);
        intent.putExtra("noteId", noteId);
        intent.putExtra("isMany", false);
        intent.putExtra("shareTitle", "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * 分享笔记树
     *
     * @param activity
     * @param rootNoteId
     */
    public void shareNoteTree(@NonNull Context activity, String rootNoteId) {
        // Opens ShareTreeActivity and passes only the root id, under the same noteId key used for
        // ShareNoteActivity.
        if (rootNoteId == null || rootNoteId.isEmpty()) {
            return;
        }
        Intent tree = new Intent(activity, ShareTreeActivity.class);
        tree.putExtra("noteId", rootNoteId);
        tree.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(tree);

    }


}
