/*
 * Shows a full-screen, frameless dialog that pages through a note's attached images and videos,
 * with controls to crop, draw on, rotate, save, share and delete the current item. The joined path
 * string from the arguments is split into a list of full paths. The inner pager adapter builds a
 * zoomable photo view or a video view for each entry and records the page in front as currentView.
 * Most actions read the entry at the pager's current index, and edits come back as a bitmap
 * through applyBitmap, which writes a temp file, replaces the list entry and informs the edit
 * listener. The bottom bar and title hide while a photo is zoomed or dragged, and reappear on a
 * page change or a tap that resets the zoom.
 */
package com.dranozo.note.android.phone.image_view;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.android.phone.paint.PaintViewFragment;
import com.dranozo.note.android.phone.utils.BlackBgTextErrorDrawable;
import com.dranozo.note.android.phone.utils.DragFrameLayout;
import com.dranozo.note.android.phone.utils.ImageUtil;
import com.dranozo.note.android.phone.utils.UITool;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pager.BasePagerAdapter;
import photoview.ScaleChangeListener;
import photoview.ViewDragListener;
import share.ShareHelper;

public class ImageViewFragment extends DialogFragment implements View.OnClickListener, ImageCropFragment.OnCropListener, PaintViewFragment.PaintFinishListener, DragFrameLayout.DragFrameLayoutListener {

    /**
     * Joined attachment paths from the arguments, split on "#%#" by loadImagePaths.
     */
    public String imgsPath;
    /**
     * Path of the item to open first; onCreate makes it absolute unless it is a web path, so it
     * matches an entry of imgPaths.
     */
    public String startImgPath;
    public HackyViewPager viewPager;
    public ImageViewFragment.ImagePagerAdapter pagerAdapter;
    /**
     * Full paths or web links, one per pager page. The adapter's count and every action's target
     * index come from this list, so any change to it must be followed by notifyDataSetChanged.
     */
    public List imgPaths;
    public TextView titleView;
    public View bottomBar;
    public AppCompatImageView editButton;
    public AppCompatImageView rotateButton;
    public AppCompatImageView drawButton;
    public AppCompatImageView playButton;
    /**
     * Held only in this field, not in the arguments, so a fragment recreated by the system has it
     * null; every use checks for null.
     */
    public ImageEditListener listener;

    public View.OnClickListener photoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            PhotoView photoview = (PhotoView) view;
            double scale = photoview.getScale();
            // Tapping a zoomed or shrunk photo resets it instead of closing the viewer: a scale of
            // 2.0 or 0.5 goes back to 1 and shows the bars, while any scale from 0.8 to 1.3, such
            // as 1.0, dismisses the viewer.
            if (scale > 1.3 || scale < 0.8) {
                photoview.setScale(1f);
                setBtnVisible(true);

            } else {
                dismiss();

            }
        }
    };

    public interface ImageEditListener{
        void onImageEdited(String oldImgPath, Uri newImagePath);
        void onImageDel(String oldImgPath);
    }

    public ScaleChangeListener scaleListener = new ScaleChangeListener() {

        @Override
        public void onScaleChange(float scaleFactor, float focusX, float focusY) {

            // Zooming hides or shows the bars based on the current page's scale.
            pagerAdapter.updateButtonVisibility();

        }
    };

    public static ImageViewFragment newInstance(String imgsPath, String startImgPath, ImageEditListener listener){
        ImageViewFragment fg = new ImageViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("imgsPath", imgsPath);
        bundle.putString("startImgPath", startImgPath);
        fg.setArguments(bundle);
        fg.listener = listener;

        return fg;
    }


    /**
     * Web entries are shared as a link, local ones as a file.
     */
    public void share(){
        String imgPath = (String) imgPaths.get(viewPager.getCurrentItem());
        if (AnnexUtil.isWebPath(imgPath)){
            new ShareHelper().shareLink(getContext(),imgPath);
        }else {
            new ShareHelper().shareFile(getContext(), imgPath);
        }
    }

    private void saveToGallery() {
        String path = (String) imgPaths.get(viewPager.getCurrentItem());
        // A web entry cannot be saved from here, so it is opened as a link and the method stops.
        if (AnnexUtil.isWebPath(path)) {
            UITool.openWebLink(getContext(), path);
            return;
        }
        // The video check decides whether the gallery save treats the file as an image or as a
        // video.
        boolean isImg = !AnnexUtil.isVideo(getContext(), Uri.parse(path));
        AnnexUtil.saveMediaToGallery(
                getContext(),
                (String) imgPaths.get(viewPager.getCurrentItem()),
                isImg,
                new SaveListener(this)
        );
    }

    /**
     * Reports the outcome of a gallery save with a toast. Both toasts go through runOnUiThread, so
     * they appear on the UI thread whichever thread delivers the callback.
     */
    public static class SaveListener implements AnnexUtil.OnSaveListener {
        private final ImageViewFragment fragment;

        public SaveListener(ImageViewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(String filePath) {
            fragment.requireActivity().runOnUiThread(() ->
                    Toast.makeText(fragment.getContext(),
                            fragment.getString(R.string.saveImgToPhoto),
                            Toast.LENGTH_SHORT).show()
            );
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onFailed(String error) {
            fragment.requireActivity().runOnUiThread(() ->
                    Toast.makeText(fragment.getContext(),
                            fragment.getString(R.string.saveFail) + ":" + error,
                            Toast.LENGTH_LONG).show()
            );
        }
    }

    private void updateTitle(int showIndex){
        // With fewer than two items the counter is hidden; otherwise it is one-based, for example
        // "3/5" for index 2 of five. Nothing here makes the title visible again; setBtnVisible
        // does that.
        if (imgPaths.size() < 2){
            titleView.setVisibility(View.GONE);
        }else {
            titleView.setText(showIndex + "/" + imgPaths.size());
        }
    }

    public void updateControls(int currentIndex){

        String mediaPath = (String) imgPaths.get(currentIndex);
        boolean isVideo = AnnexUtil.isVideo(getContext(), Uri.parse(mediaPath));
        boolean isWebImg = AnnexUtil.isWebPath(mediaPath);

        playButton.setVisibility(isVideo ? View.VISIBLE : View.GONE);

        // Crop, draw and rotate work only on local image files, so they are hidden for web images
        // and videos.
        boolean hideImageControls = isWebImg || isVideo;

        editButton.setVisibility(hideImageControls ? View.GONE : View.VISIBLE);
        drawButton.setVisibility(hideImageControls ? View.GONE : View.VISIBLE);
        rotateButton.setVisibility(hideImageControls ? View.GONE : View.VISIBLE);

        boolean isVideoForPlay = isVideo;
        // A video page starts playing by itself 800 ms later, but only if the pager is still on
        // that page; swiping away within that time skips the autoplay.
        if(isVideoForPlay){
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (isVideoForPlay && viewPager.getCurrentItem() == currentIndex){
                    toggleVideoPlayback();
                }

            }, 800);
        }
    }

    public void pauseAllVideos() {
        // Only pages the pager currently holds as children are checked, which covers the visible
        // page and any neighbours it keeps alive.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View v = viewPager.getChildAt(i);
            if (v instanceof MyVideoView) {
                MyVideoView videoView = (MyVideoView) v;
                videoView.pausePlayback();
            }
        }
    }

    public void toggleVideoPlayback() {
        View currentView = pagerAdapter.getCurrentView();
        if (currentView instanceof MyVideoView) {
            MyVideoView videoView = (MyVideoView) currentView;
            // The play button shows the next action: the pause icon while playing, and the play
            // icon once paused or when the video completes.
            if (videoView.isPlaying2()) {
                videoView.pausePlayback();
                playButton.setImageResource(android.R.drawable.ic_media_play);
            } else {
                videoView.startPlayback();
                playButton.setImageResource(android.R.drawable.ic_media_pause);
            }
        }
    }

    public void showCropDialog(){
        String imgPath = getCurrentImagePath(false);
        // Null means the current entry is a web image or a video, which cannot be cropped.
        if (imgPath == null){
            return;
        }
        ImageCropFragment.newInstance(imgPath, this).show(getChildFragmentManager(), "imageScopFrag");
    }

    public void showPaintDialog() {
        String imgPath =  getCurrentImagePath(false);
        if (imgPath == null){
            return;
        }
        PaintViewFragment fg = PaintViewFragment.newInstance(imgPath);
        fg.setFinishListener(this);
        fg.show(getChildFragmentManager(), "paintFragment");
    }

    public String getCurrentImagePath(boolean ignoreType){
        String imgPath;
        imgPath = (String) imgPaths.get(viewPager.getCurrentItem());

        if (!ignoreType && AnnexUtil.isWebPath(imgPath)){
            return null;
        }

        if (!ignoreType && AnnexUtil.isVideo(getContext(), Uri.parse(imgPath)))
            return null;

        if (AnnexUtil.isWebPath(imgPath)){
            return imgPath;
        }else {
            return "file:///"+imgPath;
        }
    }

    @Override
    public void onPaintViewFinish(Bitmap bitmap) {
        applyBitmap(bitmap);
    }

    public void applyBitmap(Bitmap bitmap){
        if (bitmap == null){
            return;
        }
        String imgPath;
        // The edited bitmap is written to a temp jpg in the cache; if that fails, nothing is
        // changed.
        Uri imgUri = AnnexUtil.saveImage(bitmap, AnnexUtil.getCacheTempJpgFilePath(getContext()), false);
        if (imgUri == null){
            return;
        }
        // set returns the previous entry, so the list now points at the temp file while imgPath
        // keeps the old path for the listener.
        imgPath = (String) imgPaths.set(viewPager.getCurrentItem(), imgUri.getPath());

        if (imgPath == null){
            return;
        }
        // The listener receives the old path relative to the annex directory, the same form the
        // arguments used, plus the new file's URI. The current photo view shows the bitmap
        // directly instead of reloading it.
        String oldRelPath = imgPath.replace(AnnexUtil.getAnnexDirPath(getContext()), "");
        pagerAdapter.setCurrentBitmap(bitmap);
        if (listener != null){
            listener.onImageEdited(oldRelPath, imgUri);
        }

    }

    @Override
    public void onCropped(Bitmap bitmap) {
        applyBitmap(bitmap);
    }

    /**
     * Returns -1 when no entry equals the path. Matching is exact, so both sides must be in
     * full-path form.
     */
    public int indexOfImage(String imgPath){
        for (int i =0; i < imgPaths.size(); i++){
            if (((String)imgPaths.get(i)).equals(imgPath)){
                return i;
            }
        }
        return -1;
    }

    public void loadImagePaths() {
        imgPaths = new ArrayList<>();
        // Empty segments, such as those from a leading or doubled separator, are skipped. Local
        // segments get the annex directory prefix, so "a.jpg#%#b.jpg" becomes annexDir+"a.jpg" and
        // annexDir+"b.jpg".
        String[] parts = imgsPath.split("#%#");
        String annexDir = AnnexUtil.getAnnexDirPath(getContext());
        boolean found = false;
        for (String part : parts) {
            if (part.isEmpty()) continue;
            String fullPath = AnnexUtil.isWebPath(part) ? part : annexDir + part;
            imgPaths.add(fullPath);
            if (fullPath.equals(startImgPath)) found = true;
        }
        // If the start item is not among the joined paths, it is appended as the last page so
        // indexOfImage can still find it.
        if (!found) imgPaths.add(startImgPath);
    }

    public class ImagePagerAdapter extends BasePagerAdapter {

        /**
         * Number of upcoming getItemPosition calls that must report their page as gone.
         */
        public int refreshCount = 0;
        /**
         * Page in front, set by setPrimaryItem; the fragment's toggle, drag, bitmap and
         * button-visibility methods all act on it.
         */
        public View currentView;

        @Override
        public int getCount() {
            return imgPaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            String path =  (String) imgPaths.get(position);
            Uri uri = Uri.parse(path);

            // Entries are told apart by the video check on the parsed URI. Videos get a
            // MyVideoView whose completion resets the play icon; everything else gets a PhotoView
            // loaded by Glide.
            if (AnnexUtil.isVideo(getContext(), uri)) {
                // Video player
                MyVideoView vv = new MyVideoView(container.getContext(), () -> {
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                });

                container.addView(vv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                vv.setVideoURI(uri);

                return vv;

            }else {
                PhotoView photoView = new PhotoView(container.getContext());
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Shown in place of the image when Glide fails to load it.
                BlackBgTextErrorDrawable blackBgTextErrorDrawable = new BlackBgTextErrorDrawable(getContext(), R.string.waitDownload);

                if (AnnexUtil.isWebPath(path)){

                    Glide.with(ImageViewFragment.this)
                            .load(uri)
                            .error(blackBgTextErrorDrawable)
                            .into(photoView);

                }else {
                    // Glide 加载本地图片文件
                    File imageFile = new File(path);
                    Glide.with(ImageViewFragment.this)
                            .load(imageFile)
                            .error(blackBgTextErrorDrawable)
                            .into(photoView);
                }
                photoView.setOnClickListener(photoClickListener);
                photoView.setOnScaleChangeListener(scaleListener);
                // Dragging a zoomed photo re-checks bar visibility, just as a scale change does.
                photoView.setOnViewDragListener(new ViewDragListener() {

                    @Override
                    public void onDrag(float dx, float dy) {
                        updateButtonVisibility();
                    }
                });
                return photoView;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Releasing stops playback and the progress timer before the page is removed.
            if (object instanceof MyVideoView) {
                MyVideoView videoView = (MyVideoView) object;
                videoView.release(); // 停止播放、释放资源
            }
            View view = (View)object;
            container.removeView(view);
            view.destroyDrawingCache();
        }

        @Override
        public int getItemPosition(Object object) {
            // After a data change every page is reported as gone, so all pages are rebuilt from
            // the new list. With 3 pages left, the next 3 calls return -2 (POSITION_NONE) and
            // later calls fall back to the default.
            if (refreshCount > 0) {
                refreshCount--;
                // page no longer valid, so it gets recreated
                return -2;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void notifyDataSetChanged() {
            // Sets the recreate counter before the base class asks each page for its position.
            refreshCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Does not call the base method; it only records which page is in front.
            currentView = (View) object;
        }

        public View getCurrentView() {
            return currentView;
        }

        public void updateButtonVisibility(){

            // Bars are hidden on video pages and on photos zoomed to 1.5 or more; for example, a
            // scale of 1.2 shows them and 2.0 hides them.
            if (currentView instanceof MyVideoView) {
                // 视频状态，不显示缩放控件
                setBtnVisible(false);
            } else {
                // 图片状态，根据缩放比例判断
                setBtnVisible(((PhotoView) currentView).getScale() < 1.5);
            }
        }

        public void setCurrentBitmap(Bitmap bitmap) {
            // A video page cannot show an edited bitmap, so it is left untouched.
            if (currentView instanceof MyVideoView) {
                return;
            }
            PhotoView photoView = (PhotoView) currentView;
            photoView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void rotateImage(){
        Bitmap bitmap;
        // Only a local file that exists can be rotated; web links fail the exists check and the
        // method returns without any message.
        String path = (String) imgPaths.get(viewPager.getCurrentItem());
        if (path == null){
            return;
        }
        File file = new File(path);
        if (!file.exists()){
            return;
        }
        try {
            bitmap = BitmapFactory.decodeFile(path);
            // Rotates by -90 degrees and saves through applyBitmap, so a rotation is handled
            // exactly like a crop or a drawing.
            applyBitmap(new ImageUtil().bitmapRotation(bitmap, -90));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while decoding or rotating ends in a save-failed toast.
            Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        // Sends each toolbar button, by view id, to its action.
        int id = view.getId();
        if (id == R.id.img_rotat){
            rotateImage();
        }else if (id == R.id.img_cancel){
            dismiss();
        }else if (id == R.id.img_save){
            saveToGallery();
        }else if (id == R.id.img_share){
            share();
        }else if (id == R.id.img_play) {
            toggleVideoPlayback();
        }else if (id == R.id.img_draw){
            showPaintDialog();
        }else if (id == R.id.img_edit){
            showCropDialog();
        }else if (id == R.id.img_del){
            del();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.ImageBrowseTransitionTheme);
        if (getArguments() != null){
            imgsPath = getArguments().getString("imgsPath");
            startImgPath = getArguments().getString("startImgPath");
            // Makes the start path absolute the same way loadImagePaths builds local entries.
            if (!AnnexUtil.isWebPath(startImgPath)){
                startImgPath = AnnexUtil.getAnnexDirPath(getContext()) + startImgPath;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().getDecorView().setBackgroundColor(Color.BLACK);


        View view = inflater.inflate(R.layout.image_view_fragment, container, false);

        DragFrameLayout dragFrameLayout = view.findViewById(R.id.fly_main);
        dragFrameLayout.setListener(this);
        // Clears Glide's in-memory cache before any page loads.
        Glide.get(getContext()).clearMemory();

        // The path list must exist before the adapter is set, since getCount reads it.
        loadImagePaths();

        viewPager = view.findViewById(R.id.view_pager);
        pagerAdapter = new ImagePagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        titleView = view.findViewById(R.id.tv_title);
        bottomBar = view.findViewById(R.id.ly_bottom);

        // 初始化所有按钮
        playButton = view.findViewById(R.id.img_play);
        drawButton = view.findViewById(R.id.img_draw);
        editButton = view.findViewById(R.id.img_edit);
        rotateButton = view.findViewById(R.id.img_rotat);

        // 设置点击监听
        playButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        drawButton.setOnClickListener(this);

        view.findViewById(R.id.img_del).setOnClickListener(this);
        view.findViewById(R.id.img_save).setOnClickListener(this);
        view.findViewById(R.id.img_share).setOnClickListener(this);
        view.findViewById(R.id.img_cancel).setOnClickListener(this);

        viewPager.c(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void b(int state) {
            }

            @Override
            public void c(int position) {
                // The body shows a one-based counter, brings back the bars, pauses videos on other
                // pages and refreshes the controls for the new index.
                updateTitle(position+1);
                setBtnVisible(true);
                pauseAllVideos();
                updateControls(position);
            }
        });

        int imgIndex = indexOfImage(startImgPath);
        viewPager.setCurrentItem(imgIndex, false);
        // When the start item is the first page, the title and controls are set directly here.
        if (imgIndex == 0){
            updateControls(imgIndex);
            updateTitle(imgIndex + 1);

        }

        if (savedInstanceState != null){
            // reattach listeners to child dialogs restored by the system
            ImageCropFragment fragment = (ImageCropFragment)getChildFragmentManager().findFragmentByTag("imageScopFrag");
            if (fragment != null) {
                fragment.setListener(this);
            }
            PaintViewFragment paintFragment = (PaintViewFragment)getChildFragmentManager().findFragmentByTag("paintFragment");
            if (paintFragment != null) {
                paintFragment.setFinishListener(this);
            }
        }

        return view;
    }

    @Override
    public boolean canDragOut() {
        // Video pages never drag out; photos can only while they are not zoomed to 1.5 or beyond.
        View view = pagerAdapter.getCurrentView();
        if (view instanceof MyVideoView){
            return false;
        }
        return ((PhotoView)view).getScale() < 1.5;
    }

    public void del(){
        new AlertDialog.Builder(getContext())
                .i(getString(R.string.delAnnexMsg))
                .p(getString(R.string.confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String imgPath = (String) imgPaths.get(viewPager.getCurrentItem());
                        // The listener gets the path relative to the annex directory; web links
                        // are passed unchanged.
                        imgPath = imgPath.replace(AnnexUtil.getAnnexDirPath(getContext()), "");
                        if (listener != null){
                            listener.onImageDel(imgPath);
                        }

                        // Removes by value, taking the first entry equal to the current one;
                        // removing the last remaining item closes the viewer.
                        imgPaths.remove((String)imgPaths.get(viewPager.getCurrentItem()));
                        if (imgPaths.size() < 1){
                            dismiss();
                            return;
                        }
                        // Rebuilds every page, then refreshes the bars, videos, controls and title
                        // for whichever index the pager now shows.
                        pagerAdapter.notifyDataSetChanged();
                        setBtnVisible(true);
                        pauseAllVideos();
                        updateControls(viewPager.getCurrentItem());
                        updateTitle(viewPager.getCurrentItem()+1);
                    }
                })
                .k(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .a()
                .show();
    }

    @Override
    public void setBackgroundColor(int color){
        getDialog().getWindow().getDecorView().setBackgroundColor(color);
    }

    @Override
    public void setBtnVisible(boolean visible){
        // Both branches return early when the bottom bar is already in the wanted state, so
        // repeated scale and drag events do little work.
        if (visible){
            if (bottomBar.getVisibility() != View.GONE){
                return;
            }

            titleView.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            // After the title is made visible, updateTitle hides it again when only one item
            // remains.
            updateTitle(viewPager.getCurrentItem()+1);

        }else {
            if (bottomBar.getVisibility() == View.GONE){
                return;
            }

            titleView.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        }
    }
    @Override
    public void closeWindow(){
        dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener so this fragment no longer reports edits or deletes.
        listener = null;
        // 清理 Glide 内存缓存
        Glide glide = Glide.get(getContext());
        glide.clearMemory();

        // 清理 Glide 磁盘缓存（需在子线程）
        new Thread(() -> glide.clearDiskCache()).start();

    }

}
