/*
 * Shows one image in a frameless dialog for cropping and hands the result back through a callback.
 * The path arrives in the arguments bundle and is loaded into the crop view when the view is
 * built. The rotate, confirm and cancel buttons all go through the single click handler, and
 * confirm passes the cropped bitmap to the callback before the dialog closes.
 */
package app.imageviewer;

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

    public CropCallback callback;

    public String imagePath;

    public CropImageView cropView;

    /**
     * The path goes in the arguments so it survives re-creation, but the callback is only a field,
     * so a re-created instance has none until setCallback is called again.
     */
    public static ImageCropFragment newInstance(String imgFilePath, CropCallback cb) {
        ImageCropFragment fragment = new ImageCropFragment();
        Bundle data = new Bundle();
        data.putString("imgPath", imgFilePath);
        fragment.setArguments(data);
        fragment.callback = cb;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ImageBrowseTransitionTheme);
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            imagePath = getArguments().getString("imgPath");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.image_crop_fragment, container, false);

        cropView = view.findViewById(R.id.cropImageView);

        view.findViewById(R.id.img_rotat).setOnClickListener(this);
        view.findViewById(R.id.img_ok).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);

        // imagePath is parsed as a Uri string, so callers pass a scheme-prefixed form such as the
        // file-scheme string the viewer builds.
        cropView.setImageUriAsync(Uri.parse(imagePath));

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.img_ok:
                // With no callback the crop is thrown away and the dialog just closes.
                if (callback != null) {
                    callback.onCropped(cropView.getCroppedImage());
                }
                dismiss();
                break;
            case R.id.img_rotat:
                // Rotation only changes the crop view; nothing reaches the callback until the
                // confirm button.
                cropView.rotateImage(-90);
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so a closed dialog holds no reference to the viewer.
        callback = null;
    }

    public void setCallback(CropCallback callback) {
        this.callback = callback;
    }

    public interface CropCallback {
        void onCropped(Bitmap bitmap);
    }
}
