/*
 * Shows one page from the app's assets in a full-screen dialog. `create` stores the asset path in
 * the fragment arguments, which outlive recreation. `onCreateView` builds a `WebView` for that
 * asset, and `onStart` stretches the dialog window to fill the screen.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

/**
 * 以对话框显示 assets 下的一个 HTML 页面(服务条款、隐私政策)。
 */
public class HtmlDialogFragment extends DialogFragment {

    private static final String KEY_ASSET = "assetHtml";

    public static HtmlDialogFragment create(String assetHtml) {
        HtmlDialogFragment f = new HtmlDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ASSET, assetHtml);
        f.setArguments(args);
        return f;
    }

    public String getAssetHtml() {
        return getArguments() == null ? null : getArguments().getString(KEY_ASSET);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            // The title bar must be removed before the dialog's content is set, which is why it
            // happens here, before the view is returned.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        WebView webView = new WebView(requireContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl("file:///android_asset/" + getAssetHtml());
        return webView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists only once the dialog is started, so sizing is done after
        // `super.onStart()`, replacing the default wrap-content dialog size.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
