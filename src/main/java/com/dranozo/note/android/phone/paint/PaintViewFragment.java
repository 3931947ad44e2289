/*
 * Full-screen dialog for drawing on a blank canvas or on an image loaded from an optional
 * imagePath argument; when saved, the result bitmap goes to a PaintFinishListener. Pen color and
 * size are stored together in ConfigCenter as one comma-separated "color,size" string. The string
 * is read when the view is built and rewritten whenever a color button or the size seek bar
 * changes. PaintView reports history changes through onHistoryChanged, which drives the undo
 * button. Cancel and the back key ask for confirmation only when the canvas has changed. Views are
 * looked up in onCreateView, so the click and mode methods need it to have run first.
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.utils.SkinUtil;

import java.util.ArrayList;

public class PaintViewFragment extends DialogFragment implements View.OnClickListener , PaintView.PaintViewListener {
    public Uri imageUri;
    /**
     * True only when a non-empty imagePath argument was given; it also decides the flag passed to
     * getResultBitmap.
     */
    public boolean hasImagePath=false;
    public boolean dragMode=false;
    public PaintFinishListener listener;
    public View rootView;
    public PaintView paintView;
    public ImageView undoButton,penButton,sizeImage;
    public LinearLayout penSetLayout;
    public SeekBar sizeSeekBar;
    public int toolColor;
    /**
     * Pixels per dp as an int from DisplayUtil.dip2px(1), and every dp size here is multiplied by
     * it. For example, a pen size of 4 with density 3 gives a 12 px stroke.
     */
    public int density;

    /**
     * Hides the pen panel first, flips between drawing and dragging, and swaps the pen button icon
     * to match the new mode.
     */
    public final void toggleDrawMode(){
        penSetLayout.setVisibility(View.GONE);
        dragMode = !dragMode;
        paintView.setDragModel(dragMode);
        penButton.setImageResource(dragMode ? R.drawable.ic_move : R.drawable.ic_draw);
    }

    /**
     * Reopens the pen panel to match the stored setting, where penSet[0] is the color tag and
     * penSet[1] the size in dp. A stored value without a comma or with a non-numeric size throws
     * here.
     */
    public final void showPenSettings(){
        penSetLayout.setVisibility(View.VISIBLE);
        ConfigCenter configCenter=new ConfigCenter();
        String[] penSet = configCenter.getPenSet().split(",");
        sizeSeekBar.setProgress(Integer.valueOf(penSet[1]));
        selectPenColor(penSet[0]);
    }

    /**
     * Dismisses at once when nothing was drawn. Otherwise it builds a dialog with the
     * remarkChangeMsg text, where noSubmit discards the drawing and save goes through
     * saveAndDismiss.
     */
    private void showExitConfirm(){
        if (!paintView.isChanged()){
            dismiss();
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .i(getString(R.string.remarkChangeMsg))
                    .k(getString(R.string.noSubmit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    })
                    .p(getString(R.string.save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveAndDismiss();
                        }
                    });
            builder.s();
        }
    }

    /**
     * Marks the option whose tag string equals colorStr with 10 dp padding and the radio icon; all
     * others get 16 dp and the plain circle. Every child of ly_penColor must be an ImageView with
     * a tag, or the cast or the equals call fails.
     */
    public final void selectPenColor(String colorStr){
        ImageView imageView;
        LinearLayout penLayout=(LinearLayout)rootView.findViewById(R.id.ly_penColor);

        int size16=16*density;
        int size10=10*density;
        for (int i=0;i<penLayout.getChildCount();i++){
            imageView=(ImageView)penLayout.getChildAt(i);
            if (imageView.getTag().equals(colorStr)){
                imageView.setPadding(size10,size10,size10,size10);
                imageView.setImageResource(R.drawable.ic_radio_button);
            }else {
                imageView.setPadding(size16,size16,size16,size16);
                imageView.setImageResource(R.drawable.ic_circle);
            }
        }
    }

    public interface PaintFinishListener {
        void onPaintViewFinish(Bitmap result);
    }

    /**
     * 设置监听
     */
    public void setFinishListener(PaintFinishListener listener) {
        this.listener = listener;
    }

    /**
     * 提交保存
     */
    private void saveAndDismiss(){
        // The listener gets a bitmap only when something changed and a listener is set, and the
        // dialog closes in every case. The argument is true when no source image was given.
        if (paintView.isChanged()&& listener!=null){
            listener.onPaintViewFinish(paintView.getResultBitmap(!hasImagePath));
        }
        dismiss();
    }

    /**
     * 画笔颜色改变
     */
    public final void onPenColorClick(View v){
        // The clicked view's tag is the color string, so it must be a value Color.parseColor
        // accepts. The new color is saved while the stored size is kept.
        String tag=v.getTag().toString();
        int color=Color.parseColor(tag);
        paintView.setColor(color);
        selectPenColor(tag);
        sizeImage.setColorFilter(color);
        ConfigCenter configCenter=new ConfigCenter();
        String[] penSet = configCenter.getPenSet().split(",");
        configCenter.setPenSet(tag+","+penSet[1]);
    }

    @Override
    public void onClick(View v) {

        // All seven color buttons share one handler that reads the color from the view's tag, and
        // the settings button toggles the pen panel.
        switch (v.getId()){
            case R.id.tv_cancel:
                showExitConfirm();
                break;
            case R.id.btn_save:
                saveAndDismiss();
                break;
            case R.id.btn_set:
                if (penSetLayout.getVisibility()==View.VISIBLE){
                    penSetLayout.setVisibility(View.GONE);
                }else {
                    showPenSettings();
                }
                break;
            case R.id.btn_undo:
                paintView.undo();
                break;
            case R.id.btn_pen:
                toggleDrawMode();
                break;
            case R.id.btn_pencolor1:
            case R.id.btn_pencolor2:
            case R.id.btn_pencolor3:
            case R.id.btn_pencolor4:
            case R.id.btn_pencolor5:
            case R.id.btn_pencolor6:
            case R.id.btn_pencolor7:
                onPenColorClick(v);
                break;
        }
    }

    public final void updateUndoState(ArrayList steps) {
        // Empty history disables undo and tints it with the gray tool color, while any step
        // enables it in white; onCreateView starts from the empty state.
        if (steps.size()==0){
            undoButton.setEnabled(false);
            undoButton.setColorFilter(toolColor);
        }else {
            undoButton.setEnabled(true);
            undoButton.setColorFilter(Color.WHITE);
        }
    }

    @Override
    public void onPaintSizeChanged(int width, int height) {

    }

    @Override
    public void onHistoryChanged(ArrayList historyList) {
        updateUndoState(historyList);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ImageBrowseTransitionTheme);
        // Without arguments, or with a null or empty imagePath, imageUri stays null and
        // hasImagePath stays false.
        if (getArguments()!=null){
            String imagePath=getArguments().getString("imagePath");
            if (imagePath==null||imagePath.isEmpty()){
                hasImagePath=false;
            }else {
                imageUri=Uri.parse(imagePath);
                hasImagePath=true;
            }
        }
        // Read here so that onCreateView can use it for the undo button's first tint.
        toolColor= SkinUtil.getColor("toolColorGray");
        density= DisplayUtil.dip2px(getContext(),1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.paint_view_fragment,container,false);
        penSetLayout=(LinearLayout)rootView.findViewById(R.id.ly_penSet);

        ConfigCenter config=new ConfigCenter();
        String[] penSet = config.getPenSet().split(",");
        //初始化画笔颜色和粗细
        paintView=(PaintView)rootView.findViewById(R.id.view_paint);
        paintView.setColor(Color.parseColor(penSet[0]));
        paintView.setBgColor(Color.WHITE);
        // The stored size is in dp, so multiplying by density gives the stroke width in pixels.
        paintView.setStrokeWidth(Integer.valueOf(penSet[1])*density);
        paintView.setOnDrawListener(this);
        paintView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the canvas hides the pen panel, and returning false leaves the
                // event to PaintView's own handling.
                getPenSetLayout(PaintViewFragment.this).setVisibility(View.GONE);
                return false;
            }
        });
        // imageUri is null when no path was passed, and the canvas only gets a bitmap when one
        // comes back.
        Bitmap srcBitmap = AnnexUtil.getBitmapByUri(getContext(),imageUri);
        if (srcBitmap != null) {
            paintView.setBitmap(srcBitmap);
        }

        penButton = (ImageView)rootView.findViewById(R.id.btn_pen);
        penButton.setOnClickListener(this);

        undoButton=(ImageView)rootView.findViewById(R.id.btn_undo);
        undoButton.setColorFilter(toolColor);
        // Undo starts disabled and gray because no step exists yet.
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

        int size;
        sizeImage=(ImageView)rootView.findViewById(R.id.img_size);
        sizeImage.setColorFilter(Color.parseColor(penSet[0]));
        size=Integer.valueOf(penSet[1]);
        // The preview dot is a square of size*density pixels, the same as the stroke width.
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(size*density,size*density);
        sizeImage.setLayoutParams(layoutParams);

        sizeSeekBar=(SeekBar)rootView.findViewById(R.id.seekBar);
        sizeSeekBar.setProgress(size);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress is the size in dp, so it resizes the stroke and the preview together
                // and is then saved next to the stored color. For example, progress 6 with density
                // 2 gives 12 px.
                int width=progress*density;
                paintView.setStrokeWidth(width);
                LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(width,width);
                sizeImage.setLayoutParams(layoutParams);
                ConfigCenter configCenter=new ConfigCenter();
                String[] penSet = configCenter.getPenSet().split(",");
                configCenter.setPenSet(penSet[0]+","+progress);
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
        // Clearing the listener keeps a later save from calling back into a host the fragment has
        // left.
        listener = null;
    }

    public static PaintViewFragment newInstance(String imagePath) {
        PaintViewFragment fragment = new PaintViewFragment();
        Bundle args = new Bundle();
        // Read back in onCreate under the same imagePath key.
        args.putString("imagePath", imagePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the key-down of back is consumed and sent to showExitConfirm. The key-up and all
        // other keys fall through by returning false.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // 监听到返回按钮点击事件
                    showExitConfirm();// 处理返回逻辑代码
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Static pass-through helpers give access to the fragment's views, its density, and its
     * private save and exit actions. getPenSetLayout is used by the canvas touch listener.
     */
    public static PaintView getPaintView(PaintViewFragment paintView){
        return paintView.paintView;
    }

    public static LinearLayout getPenSetLayout(PaintViewFragment paintView){
        return paintView.penSetLayout;
    }

    public static ImageView getSizeImage(PaintViewFragment paintView){
        return paintView.sizeImage;
    }

    public static int getDensity(PaintViewFragment paintView){
        return paintView.density;
    }

    public static void handleBackKey(PaintViewFragment paintView){
        paintView.showExitConfirm();
    }

    public static void callSaveAndDismiss(PaintViewFragment paintView){
        paintView.saveAndDismiss();
    }

}
