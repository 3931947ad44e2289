/*
 * A full-screen dialog lets the user draw on a blank canvas or over an image loaded from a URI,
 * then hands back the resulting bitmap. The pen's colour and size are kept in ConfigCenter as one
 * "colour,size" string, which is read when the view is built and rewritten whenever the user picks
 * a colour or moves the size slider. The PaintView reports shape changes back through
 * OnDrawListener, which enables the undo button. Cancel, back and save all end in confirmClose or
 * ok, and ok delivers the bitmap to finishListener only when the canvas changed.
 */
package com.dranozo.note.android.phone.paint;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.utils.SkinUtil;

import java.util.ArrayList;

/**
 * 编辑图像/绘制图像对话框
 */
public class ImagePaintDialogFragment extends DialogFragment implements View.OnClickListener, PaintView.OnDrawListener {
    /**
     * 图片路径
     */
    public Uri imageUri;

    /**
     * True only when a non-empty image path arrived in the arguments; ok passes its negation to
     * buildBitmap.
     */
    public boolean hasImage;

    /**
     * 画笔是否为拖拽模式
     */
    public boolean dragMode;

    /**
     * 根布局
     */
    public View rootView;

    /**
     * 画笔设置布局
     */
    public LinearLayout penSetLayout;
    /**
     * 灰色
     */
    public int grayColor;
    /**
     * Shows the draw icon or the move icon to match dragMode.
     */
    public ImageView penButton;
    public ImageView undoButton;
    /**
     * 画笔尺寸和颜色预览
     */
    public ImageView sizePreview;
    /**
     * 画笔大小
     */
    public SeekBar sizeSeekBar;
    /**
     * 画笔控件
     */
    public PaintView paintView;
    /**
     * 屏幕像素密度
     */
    public int density;

    /**
     * 编辑图像结束监听
     */
    public PaintFinishListener finishListener;

    /**
     * Both flags start false, so a fragment created without arguments behaves as a blank canvas.
     */
    public ImagePaintDialogFragment() {
        hasImage = false;
        dragMode = false;
    }

    /**
     * The path is stored under "imagePath" so it survives fragment re-creation and is read back in
     * onCreate.
     */
    public static ImagePaintDialogFragment newInstance(String imgPath) {
        ImagePaintDialogFragment fragment = new ImagePaintDialogFragment();
        Bundle args = new Bundle();
        args.putString("imagePath", imgPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ImageBrowseTransitionTheme);

        // With no arguments, hasImage keeps its constructor value and imageUri stays null.
        if (getArguments() != null) {
            String path = getArguments().getString("imagePath");
            if (path == null || path.isEmpty()) {
                hasImage = false;
            } else {
                hasImage = true;
                imageUri = Uri.parse(path);
            }
        }

        grayColor = SkinUtil.getColor("toolColorGray");

        // The pixel size of one dp is kept as an int; every dp value here, such as stroke width
        // and padding, is multiplied by it.
        density = DisplayUtil.dip2px(getContext(), 1.0F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.paint_view_fragment, container, false);

        penSetLayout = rootView.findViewById(R.id.ly_penSet);

        ConfigCenter configCenter = new ConfigCenter();

        // The stored value is split on commas: index 0 must parse with Color.parseColor and index
        // 1 must parse as an integer number of dp.
        String[] colorSize = configCenter.getPaintSizeColor().split(",");

        paintView = rootView.findViewById(R.id.view_paint);
        paintView.setColor(Color.parseColor(colorSize[0]));
        paintView.setBgColor(Color.WHITE);
        // The stored size is in dp; with density 3 and a stored size of 5, the stroke is 15 px
        // wide.
        paintView.setStrokeWidth(density * Integer.valueOf(colorSize[1]));
        paintView.setOnDrawListener(this);
        paintView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                penSetLayout.setVisibility(View.GONE);
                // Returning false lets the touch still reach the PaintView, so drawing works while
                // the touch also hides the pen settings.
                return false;
            }
        });

        Bitmap bitmap = AnnexUtil.getBitmapByUri(getContext(), imageUri);
        if (bitmap != null) {
            paintView.setBitmap(bitmap);
        }

        penButton = rootView.findViewById(R.id.btn_pen);
        penButton.setOnClickListener(this);

        // Undo starts disabled and grey because no shapes exist yet; updateUndoState changes this
        // once the PaintView reports shapes.
        undoButton = rootView.findViewById(R.id.btn_undo);
        undoButton.setColorFilter(grayColor);
        undoButton.setEnabled(false);
        undoButton.setOnClickListener(this);

        rootView.findViewById(R.id.tv_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_save).setOnClickListener(this);
        rootView.findViewById(R.id.btn_set).setOnClickListener(this);

        rootView.findViewById(R.id.btn_pencolor1).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor2).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor3).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor4).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor5).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor6).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor7).setOnClickListener(this);

        sizePreview = rootView.findViewById(R.id.img_size);

        // The preview circle is tinted with the pen colour and sized to the stroke width, so it
        // shows the pen as it will draw.
        sizePreview.setColorFilter(Color.parseColor(colorSize[0]));
        int size = Integer.valueOf(colorSize[1]) * density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        sizePreview.setLayoutParams(params);

        sizeSeekBar = rootView.findViewById(R.id.seekBar);
        // Slider progress is the size in dp, the same unit as the stored value.
        sizeSeekBar.setProgress(Integer.valueOf(colorSize[1]));
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The same dp-to-pixel conversion as at creation, so the stroke and the preview
                // square stay the same size.
                int size = progress * density;
                paintView.setStrokeWidth(size);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                sizePreview.setLayoutParams(params);

                // The stored string is read again so that only the size field changes and the
                // saved colour is kept.
                ConfigCenter configCenter = new ConfigCenter();
                String value = configCenter.getPaintSizeColor();
                String[] colorSize = value.split(",");
                configCenter.setPaintSizeColor(colorSize[0] + "," + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener here means a later ok sends no bitmap to a host the fragment has
        // left.
        finishListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The key listener is set in onStart because the dialog is created only after
        // onCreateView.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the press of back is handled and consumed, so closing goes through the
                // unsaved-changes check.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    confirmClose();
                    return true;
                }

                return false;
            }
        });
    }

    public void setFinishListener(PaintFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                confirmClose();
                break;
            case R.id.btn_save:
                ok();
                break;
            // The settings button works as a toggle; opening goes through showPenSettings so the
            // slider and highlight are refreshed from storage.
            case R.id.btn_set: {
                if (penSetLayout.getVisibility() == View.VISIBLE) {
                    penSetLayout.setVisibility(View.GONE);
                } else {
                    showPenSettings();
                }
                break;
            }
            case R.id.btn_pencolor1:
            case R.id.btn_pencolor2:
            case R.id.btn_pencolor3:
            case R.id.btn_pencolor4:
            case R.id.btn_pencolor5:
            case R.id.btn_pencolor6:
            case R.id.btn_pencolor7: {
                onPenColorSelected(v);
                break;
            }
            case R.id.btn_undo: {
                paintView.undo();
                break;
            }
            case R.id.btn_pen: {
                toggleDragMode();
                break;
            }
        }
    }

    /**
     * 确认是否关闭
     */
    public final void confirmClose() {
        // An unchanged canvas closes at once; a changed one asks first, where the negative button
        // discards and the positive button saves through ok.
        if (paintView.isChanged()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getString(R.string.remarkChangeMsg)).setNegativeButton(getString(R.string.noSubmit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            }).setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ok();
                }
            }).show();
        } else {
            dismiss();
        }
    }

    /**
     * 保存图像并退出
     */
    public final void ok() {
        // Without changes nothing is sent to the listener, but the dialog still closes.
        if (paintView.isChanged()) {
            if (finishListener != null) {
                // buildBitmap receives true when there was no source image, and false when drawing
                // was done over a loaded image.
                finishListener.onPaintViewFinish(paintView.buildBitmap(!hasImage));
            }
        }
        dismiss();
    }

    /**
     * 画笔颜色选择
     */
    public final void onPenColorSelected(View v) {
        // Each colour button carries its colour string as its tag, and that exact string is saved
        // and later matched in highlightPenColor.
        String color = v.getTag().toString();
        int c = Color.parseColor(color);
        paintView.setColor(c);
        highlightPenColor(color);
        sizePreview.setColorFilter(c);

        ConfigCenter configCenter = new ConfigCenter();
        String value = configCenter.getPaintSizeColor();
        String[] colorSize = value.split(",");
        // The new colour is written with the stored size kept.
        configCenter.setPaintSizeColor(color + "," + colorSize[1]);
    }

    /**
     * 显示画笔操作选项
     */
    public final void showPenSettings() {
        penSetLayout.setVisibility(View.VISIBLE);

        ConfigCenter configCenter = new ConfigCenter();
        String[] colorSize = configCenter.getPaintSizeColor().split(",");
        // When this differs from the current progress, the slider listener runs and writes back
        // the same size.
        sizeSeekBar.setProgress(Integer.valueOf(colorSize[1]));
        highlightPenColor(colorSize[0]);
    }

    /**
     * 切换画笔模式/拖拽模式
     */
    public final void toggleDragMode() {
        if (dragMode) {
            dragMode = false;
            penButton.setImageResource(R.drawable.ic_draw);
        } else {
            dragMode = true;
            penButton.setImageResource(R.drawable.ic_move);
        }
        // The PaintView gets the new mode after the icon changes, and the pen panel is hidden so
        // it does not cover the canvas while moving.
        paintView.setDragModel(dragMode);

        penSetLayout.setVisibility(View.GONE);
    }

    /**
     * 高亮选中画笔颜色
     */
    public final void highlightPenColor(String color) {
        LinearLayout penLayout = rootView.findViewById(R.id.ly_penColor);

        // The chosen colour gets the smaller padding, 10 dp against 16 dp, so its icon draws
        // larger inside the same button.
        int padding = density * 16;
        int smallPadding = density * 10;

        for (int i = 0; i < penLayout.getChildCount(); i++) {
            ImageView iv = (ImageView) penLayout.getChildAt(i);
            // Each child of the colour row must be an ImageView with a tag; matching is plain
            // string equality, so the colour strings must agree exactly.
            if (iv.getTag().equals(color)) {
                iv.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
                iv.setImageResource(R.drawable.ic_radio_button);
            } else {
                iv.setPadding(padding, padding, padding, padding);
                iv.setImageResource(R.drawable.ic_circle);
            }
        }
    }

    /**
     * Nothing in this dialog depends on canvas size, so this callback does nothing.
     */
    @Override
    public void onCanvasSizeChanged(int width, int height) {

    }

    @Override
    public void onShapesChanged(ArrayList<DrawShape> shapes) {
        updateUndoState(shapes);
    }

    /**
     * 更新撤销按钮状态
     */
    public final void updateUndoState(ArrayList<DrawShape> shapes) {
        // An empty shape list means there is nothing to undo, so the button is disabled and drawn
        // grey, otherwise enabled and white.
        if (shapes.size() == 0) {
            undoButton.setEnabled(false);
            undoButton.setColorFilter(grayColor);
        } else {
            undoButton.setEnabled(true);
            undoButton.setColorFilter(Color.WHITE);
        }
    }

    /**
     * 绘图完成监听
     */
    public interface PaintFinishListener {
        /**
         * Called at most once per save, and only when the canvas changed.
         */
        void onPaintViewFinish(Bitmap bitmap);
    }
}
