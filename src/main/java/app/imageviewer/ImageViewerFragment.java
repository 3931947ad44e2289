/*
 * Displays a set of stored attachment images in a full-screen swipeable pager and lets the user
 * delete, rotate, crop, paint over, share, save or send one to text recognition. The image list is
 * rebuilt from a delimited name string in the arguments, and the start image's Uri is added if
 * missing so the pager can always open on it. Every edit works on the Uri of the current pager
 * item: the file at its path is overwritten, the current page view is updated, and the host is
 * told through ImageEditListener. Crop and paint run as separate dialogs that call back into this
 * fragment, while zoom and drag listeners hide the title and toolbar when a page is enlarged.
 */
package app.imageviewer;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.share.ShareHelper;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.android.phone.image_view.HackyViewPager;
import com.dranozo.note.android.phone.paint.ImagePaintDialogFragment;
import com.dranozo.note.android.phone.utils.DragFrameLayout;
import com.dranozo.note.android.phone.utils.ImageUtil;
import com.dranozo.note.android.phone.utils.Tool;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import io.getstream.photoview.OnScaleChangedListener;
import io.getstream.photoview.OnViewDragListener;
import io.getstream.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageViewerFragment extends DialogFragment implements View.OnClickListener, ImageCropFragment.CropCallback, ImagePaintDialogFragment.PaintFinishListener, DragFrameLayout.DragFrameLayoutListener {

    /**
     * Host callbacks for edits, deletions and text recognition; set by newInstance or
     * setCallback-style assignment and cleared in onDetach.
     */
    public ImageEditListener listener;

    /**
     * Image names joined by the "#%#" separator; empty segments are skipped when it is split.
     */
    public String imagesPath;

    /**
     * Pager data: one Uri per image in the order of the name string, with the start image appended
     * last if it was not among them.
     */
    public List<Uri> imageUris;

    public HackyViewPager viewPager;
    public ImagePagerAdapter adapter;
    public TextView titleView;
    public View bottomLayout;

    /**
     * Built in onCreate and needed by loadImageList, which runs later in onCreateView.
     */
    public Uri startUri;

    public static ImageViewerFragment newInstance(String imgsPath, String startImgName, ImageEditListener lis) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        Bundle data = new Bundle();
        data.putString("imgsPath", imgsPath);//所有的图片名
        data.putString("startImgPath", startImgName);
        fragment.setArguments(data);
        fragment.listener = lis;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ImageBrowseTransitionTheme);
        if (getArguments() != null) {
            imagesPath = getArguments().getString("imgsPath");
            // The start name goes through AnnexUtil.getAnnexFileName before being joined to the
            // directory path, while list names are joined as they are, so a match needs both forms
            // to yield equal strings.
            startUri = Uri.parse(AnnexUtil.getAnnexDirPath(getContext()) + AnnexUtil.getAnnexFileName(getArguments().getString("startImgPath")));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        final View view = inflater.inflate(R.layout.image_view_fragment, container, false);

        ((DragFrameLayout) view.findViewById(R.id.fly_main)).setListener(this);

        // Together with the adapter skipping Glide's memory and disk caches, this makes each file
        // load afresh, since crop, paint and rotate overwrite images at the same path.
        Glide.get(getContext()).clearMemory();

        loadImageList();

        viewPager = view.findViewById(R.id.view_pager);
        adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        titleView = view.findViewById(R.id.tv_title);
        bottomLayout = view.findViewById(R.id.ly_bottom);

        view.findViewById(R.id.img_del).setOnClickListener(this);
        view.findViewById(R.id.img_draw).setOnClickListener(this);
        view.findViewById(R.id.img_edit).setOnClickListener(this);
        view.findViewById(R.id.img_rotat).setOnClickListener(this);
        view.findViewById(R.id.img_more).setOnClickListener(this);
        view.findViewById(R.id.img_cancel).setOnClickListener(this);

        //监控页面变化,更改title显示
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Pages are counted from 1 in the title, so position 0 shows "1/n".
                updateTitle(position + 1);
                setBtnVisible(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Cannot be -1 here because loadImageList puts startUri in the list.
        int imgIndex = indexOfUri(startUri);
        viewPager.setCurrentItem(imgIndex, false);
        updateTitle(imgIndex + 1);

        //用来监控fragment重新创建
        if (savedInstanceState != null) {
            // After re-creation the crop and paint dialogs come back without their callback
            // fields, so they are found by the tags used in openEditor and openPaint and pointed
            // back at this fragment.
            Fragment imageScopFrag = getFragmentManager().findFragmentByTag("imageScopFrag");
            if (imageScopFrag != null) {
                ((ImageCropFragment) imageScopFrag).setCallback(this);
            }
            Fragment paintFragment = getFragmentManager().findFragmentByTag("paintFragment");
            if (paintFragment != null) {
                ((ImagePaintDialogFragment) paintFragment).setFinishListener(this);
            }
        }

        return view;
    }

    /**
     * A tap at a zoom outside 0.8 to 1.3 resets it to 1 and shows the bars; otherwise the viewer
     * closes. For example a scale of 2.0 resets, while 1.0 or 1.2 dismisses.
     */
    public View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PhotoView photoView = (PhotoView) v;

            double scale = photoView.getScale();

            //当前放大了
            if ((scale > 1.3) || scale < 0.8) {
                //放回原状
                photoView.setScale(1);
                setBtnVisible(true);
                return;
            }

            dismiss();
        }
    };


    /**
     * Reads the adapter's primary page rather than the view that fired, hiding the bars once its
     * scale reaches 1.5: 1.6 hides them and 1.4 shows them.
     */
    public OnScaleChangedListener scaleChangeListener = new OnScaleChangedListener() {
        @Override
        public void onScaleChange(float scaleFactor, float focusX, float focusY) {
            //放大超过一定倍率才隐藏按钮
            setBtnVisible(adapter.currentItemView().getScale() < 1.5);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_cancel:
                dismiss();
                break;
            case R.id.img_del://删除按钮
                del();
                break;
            case R.id.img_draw://涂鸦编辑
                openPaint();
                break;
            case R.id.img_edit://图片编辑
                openEditor();
                break;
            case R.id.img_rotat://图片旋转
                rotateImage();
                break;
            case R.id.img_more://更多功能
                showMoreMenu();
                break;
            // The OCR, share and download ids belong to the more-menu popup, whose rows register
            // this same handler.
            case R.id.ly_ocr://OCR识别
                recognizeText();
                break;
            case R.id.ly_share://分享
                share();
                break;
            case R.id.ly_download://保存到相册
                saveToGallery();
                break;
        }
    }

    /**
     * Also the drag layout's hook. Acts only on a change of state, judged by the bottom bar;
     * showing also refreshes the title, which updateTitle hides again when fewer than two images
     * remain.
     */
    @Override
    public void setBtnVisible(boolean show) {
        if (show) {
            if (bottomLayout.getVisibility() == View.GONE) {
                titleView.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                updateTitle(viewPager.getCurrentItem() + 1);
            }
        } else {
            if (bottomLayout.getVisibility() != View.GONE) {
                titleView.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Overwrites the file of whichever page is current when the callback fires, then replaces the
     * shown bitmap and notifies the host.
     */
    @Override
    public void onCropped(Bitmap bitmap) {

        Uri imgUri = imageUris.get(viewPager.getCurrentItem());
        if (imgUri == null) {
            return;
        }

        AnnexUtil.saveImage(getContext(), bitmap, imgUri.getPath());

        //更新显示的图片
        PhotoView photoView = adapter.currentItemView();
        photoView.setImageBitmap(bitmap);
        if (listener != null) {
            listener.onImageEdited(imgUri);
        }
    }

    @Override
    public void onPaintViewFinish(Bitmap bitmap) {
        // Paint may finish with no bitmap, in which case nothing is saved or reported.
        if (bitmap == null) {
            return;
        }
        Uri imgUri = imageUris.get(viewPager.getCurrentItem());
        if (imgUri == null) {
            return;
        }

        AnnexUtil.saveImage(getContext(), bitmap, imgUri.getPath());
        //更新显示的图片
        PhotoView photoView = adapter.currentItemView();
        photoView.setImageBitmap(bitmap);
        if (listener != null) {
            listener.onImageEdited(imgUri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Asked on every start, as the edit actions read and write image files.
        Tool.requestStoragePermiss(getActivity());
    }

    //读取图片列表
    public final void loadImageList() {
        // Rebuilt from scratch on each call, so it must run after onCreate has set imagesPath and
        // startUri.
        imageUris = new ArrayList<>();
        //获取所有的图片路径
        String imgNames[] = imagesPath.split("#%#");
        String annexPath = AnnexUtil.getAnnexDirPath(getContext());
        boolean containStart = false;
        for (String img : imgNames) {
            if (img.isEmpty()) {
                continue;
            }
            Uri uri = Uri.parse(annexPath + img);
            imageUris.add(uri);
            if (uri.equals(startUri)) {
                containStart = true;
            }
        }
        // Example: names "a.jpg#%#b.jpg" with start "c.jpg" give a, b, c, and the pager opens on
        // the third page.
        if (!containStart)//避免有变更，导致开始显示的图片被找不到
        {
            imageUris.add(startUri);
        }
    }

    /**
     * Linear search by Uri equality; returns the first match or -1.
     */
    public final int indexOfUri(Uri uri) {

        for (int i = 0; i < imageUris.size(); i++) {
            if (imageUris.get(i).equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    //更新标题
    public final void updateTitle(int pageIndex) {

        // With a single image no "1/1" title is shown; it is hidden instead.
        if (imageUris.size() < 2) {
            titleView.setVisibility(View.GONE);
            return;
        }

        titleView.setText(pageIndex + "/" + imageUris.size());
    }

    //打开编辑器
    public final void openEditor() {

        // The tag must match the lookup in onCreateView so the callback can be restored after
        // re-creation.
        ImageCropFragment cropFragment = ImageCropFragment.newInstance(getImageUrl(), this);
        cropFragment.show(getFragmentManager(), "imageScopFrag");
    }

    //删除
    public final void del() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setMessage(getString(R.string.delAnnexMsg));
        dialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //获取当前图片地址
                Uri imgUri = imageUris.get(viewPager.getCurrentItem());
                if (listener != null) {
                    listener.onImageDel(imgUri);
                }
                //移除
                imageUris.remove(imgUri);
                //如果没图片了，就直接关闭
                if (imageUris.size() < 1) {
                    dismiss();
                } else {
                    // Goes through the adapter's override, which forces pages to be rebuilt so the
                    // removed view is not kept at its old position.
                    adapter.notifyDataSetChanged();
                    updateTitle(viewPager.getCurrentItem() + 1);
                }
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    //打开画图编辑
    public final void openPaint()
    {
        ImagePaintDialogFragment paintFragment = ImagePaintDialogFragment.newInstance(getImageUrl());
        paintFragment.setFinishListener(this);
        paintFragment.show(getFragmentManager(), "paintFragment");
    }

    /**
     * Builds a file-scheme string from the current item's path, the form handed to the crop and
     * paint dialogs and to sharing.
     */
    public final String getImageUrl() {
        Uri imgUri = imageUris.get(viewPager.getCurrentItem());
        return "file:///" + imgUri.getPath();
    }

    /**
     * Created on first use by showMoreMenu and reused on later calls.
     */
    public PopupWindow morePopup;

    public final void showMoreMenu() {

        if (morePopup == null) {
            morePopup = Tool.getPopupWindow(getActivity(), R.layout.image_view_more_menu);

            View layout = morePopup.getContentView();
            layout.findViewById(R.id.ly_share).setOnClickListener(this);
            layout.findViewById(R.id.ly_download).setOnClickListener(this);
        }
        // Shown at the bottom-right of the window holding bottomLayout, moved by -200 pixels on
        // the y axis.
        morePopup.showAtLocation(bottomLayout, Gravity.BOTTOM | Gravity.RIGHT, 0, -200);
    }

    public final void rotateImage() {
        Uri imgUri = imageUris.get(viewPager.getCurrentItem());
        if (imgUri == null) {
            return;
        }
        // A missing file ends the action silently; decode, rotate or save errors instead show the
        // save-failure toast.
        if (!new File(imgUri.getPath()).exists()) {
            return;
        }
        try {
            Bitmap original = BitmapFactory.decodeFile(imgUri.getPath());
            // Rotated by -90 degrees through ImageUtil and saved over the same path before the
            // shown page is updated.
            Bitmap bitmap = new ImageUtil().bitmapRotation(original, -90);
            AnnexUtil.saveImage(getContext(), bitmap, imgUri.getPath());

            PhotoView photoView = adapter.currentItemView();
            photoView.setImageBitmap(bitmap);
            if (listener != null) {
                listener.onImageEdited(imgUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
        }
    }

    //保存到相册
    public final void saveToGallery() {
        // The popup is closed first since this action is started from it.
        if (morePopup != null) {
            morePopup.dismiss();
        }

        AnnexUtil util = new AnnexUtil();
        boolean success = util.saveImageToGallery(getContext(), imageUris.get(viewPager.getCurrentItem()));

        Toast.makeText(getContext(), getString(success ? R.string.saveImgToPhoto : R.string.saveFail), Toast.LENGTH_SHORT).show();
    }

    //分享
    public final void share() {
        if (morePopup != null) {
            morePopup.dismiss();
        }

        new ShareHelper().shareImageFile(getContext(), getImageUrl());
    }

    //ORC识别
    public final void recognizeText() {
        // The viewer closes after the request even when no listener is set.
        Uri imgUri = imageUris.get(viewPager.getCurrentItem());
        if (imgUri != null) {
            if (listener != null) {
                listener.onImageOCR(imgUri.getPath());
            }
        }
        //退出
        dismiss();
    }

    @Override
    public void setBackgroundColor(int color) {
        getDialog().getWindow().getDecorView().setBackgroundColor(color);
    }

    @Override
    public boolean canDragOut() {
        // The viewer may be dragged out only while the current page is under 1.5 zoom, the same
        // threshold that hides the bars.
        PhotoView currentView = adapter.currentItemView();
        return currentView.getScale() < 1.5;
    }

    @Override
    public void closeWindow() {
        dismiss();
    }

    public interface ImageEditListener {
        void onImageEdited(Uri imgUri);

        void onImageDel(Uri imgUri);

        void onImageOCR(String imgPath);
    }

    public class ImagePagerAdapter extends PagerAdapter {
        /**
         * Number of upcoming getItemPosition calls that must answer POSITION_NONE; set to the item
         * count by notifyDataSetChanged.
         */
        public int pendingRefresh = 0;

        @NonNull
        @Override
        public View instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page gets a new PhotoView that loads its file straight from disk.
            PhotoView photoView = new PhotoView(container.getContext());
            container.addView(photoView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            File imgFile = new File(imageUris.get(position).getPath());

            Glide.with(ImageViewerFragment.this)
                    .load(imgFile)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(photoView);

            photoView.setOnClickListener(toggleClickListener);
            photoView.setOnScaleChangeListener(scaleChangeListener);
            photoView.setOnViewDragListener(new OnViewDragListener() {
                @Override
                public void onDrag(float dx, float dy) {
                    // Reads the adapter's primary page, not necessarily this view, to decide
                    // whether the bars stay visible.
                    setBtnVisible(currentView.getScale() < 1.5);
                }
            });

            return photoView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View view = (View) object;
            container.removeView(view);
            view.destroyDrawingCache();
        }

        @Override
        public int getCount() {
            return imageUris.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        /**
         * Primary page as last reported by setPrimaryItem; every edit action uses it to refresh
         * the shown bitmap.
         */
        public PhotoView currentView;

        public PhotoView currentItemView() {
            return currentView;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            currentView = (PhotoView) object;
        }

        //刷新后让现有页面全部重新创建
        @Override
        public int getItemPosition(Object object) {
            // Example: after a delete leaves two images, pendingRefresh is 2, so the next two
            // position queries return POSITION_NONE and those pages are rebuilt; later queries
            // fall back to the default.
            if (pendingRefresh > 0) {
                pendingRefresh--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void notifyDataSetChanged() {
            // Set before the base call so the position queries that call triggers already see the
            // count.
            pendingRefresh = getCount();
            super.notifyDataSetChanged();
        }
    }

}
