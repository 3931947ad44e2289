/*
 * Shows an image from a given path in a crop view inside a frameless dialog. The user can rotate
 * the image, cancel, or confirm. On confirm, the cropped bitmap goes to the listener and the
 * dialog closes. The path comes from the arguments Bundle, while the listener is held only in a
 * field.
 */
package com.dranozo.note.android.phone.image_view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.image_view.image_crop.CropImageView;

public class ImageCropFragment extends DialogFragment implements View.OnClickListener {
    /**
     * 事件监听接口
     */
    public interface OnCropListener {
        /**
         * 裁剪回调函数
         * @param croppedImage 裁剪后的图片
         */
        void onCropped(Bitmap croppedImage);
    }

    public OnCropListener listener;
    public CropImageView cropView;
    /**
     * 图片路径
     */
    public String imagePath;

    public ImageCropFragment() {

    }

    public static ImageCropFragment newInstance(String imagePath, OnCropListener listener)
    {
        ImageCropFragment fragment = new ImageCropFragment();

        Bundle args = new Bundle();
        // The path is kept in the arguments so onCreate can read it back.
        args.putString("imgPath", imagePath);
        fragment.setArguments(args);

        fragment.listener = listener;

        return fragment;
    }

    public void setListener(OnCropListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.img_rotat:
                // Each tap turns the image by a further -90 degrees.
                cropView.rotateImage(-90);
                break;
            case R.id.img_ok:
                // The crop is taken only when a listener is present; the dialog closes either way.
                if (this.listener != null) {
                    Bitmap croped = cropView.getCroppedImage();
                    this.listener.onCropped(croped);
                }
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate so it applies when the dialog is built.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ImageBrowseTransitionTheme);

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            imagePath = getArguments().getString("imgPath");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_crop_fragment, container, false);

        cropView = view.findViewById(R.id.cropImageView);

        view.findViewById(R.id.img_rotat).setOnClickListener(this);
        view.findViewById(R.id.img_ok).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);

        // The image loads asynchronously from the path parsed as a Uri.
        cropView.setImageUriAsync(Uri.parse(imagePath));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The listener is dropped on detach, so a crop confirmed afterwards reaches nobody.
        listener = null;
    }
}
