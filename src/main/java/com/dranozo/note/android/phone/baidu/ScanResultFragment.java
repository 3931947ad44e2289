/*
 * Dialog that lets the user tune how OCR JSON is grouped into paragraphs, edit the resulting text
 * and return it as HTML. The raw JSON travels in the arguments bundle. The paragraph threshold
 * starts from `ConfigCenter` and follows the seek bar, and every change reparses through
 * `ScanService` into the edit box. On OK the threshold is saved and trimmed non-empty text is
 * passed to the listener through `textToHtml`.
 */
package com.dranozo.note.android.phone.baidu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;

/**
 * 扫描结果设置窗口：按段落判断设置整理识别结果，可修改文字后插入备注
 */
public class ScanResultFragment extends DialogFragment implements View.OnClickListener {

    /**
     * 返回整理后的文字(Html)
     */
    public interface ScanResultListener {
        void onReturnScanResult(String scanText);
    }

    public static final String KEY_SCAN_RESULT = "scanResult";

    private ScanResultListener listener;
    private String scanResult;
    private EditText editText;
    private TextView spaceText;
    private CheckBox noShowCheck;
    /**
     * Allowed end-of-line gap, in characters, before a line counts as a paragraph's last; shared
     * by the seek bar, `showText` and the OK handler.
     */
    private int paragraphSpace;

    /**
     * 监听器只保存在字段里，重建后需通过 setListener 重新设置
     *
     * @param scanResult 识别返回的 JSON 文本
     */
    public static ScanResultFragment newInstance(String scanResult, ScanResultListener listener) {
        ScanResultFragment fragment = new ScanResultFragment();
        Bundle args = new Bundle();
        args.putString(KEY_SCAN_RESULT, scanResult);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    public void setListener(ScanResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the JSON is "", which `parseScanResult` cannot parse, so the user sees
        // an "error:" toast and an empty box.
        scanResult = getArguments() == null ? "" : getArguments().getString(KEY_SCAN_RESULT, "");
        paragraphSpace = new ConfigCenter().getScanParagraphSpace();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scan_result_fragment, container, false);
        editText = view.findViewById(R.id.et_scanText);
        spaceText = view.findViewById(R.id.tv_paragraphSpace);
        noShowCheck = view.findViewById(R.id.chk_noShow);
        SeekBar seekBar = view.findViewById(R.id.seekBar_paragraph);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        seekBar.setProgress(paragraphSpace);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                paragraphSpace = progress;
                showText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // On recreation the edit box restores its own saved text, so only the label is refreshed
        // and the user's edits are not overwritten.
        if (savedInstanceState == null) showText();
        else spaceText.setText(getString(R.string.scanParagraphSpace, paragraphSpace));
        return view;
    }

    /**
     * 按当前段落设置重新整理识别结果
     */
    private void showText() {
        spaceText.setText(getString(R.string.scanParagraphSpace, paragraphSpace));
        String text = new ScanService().parseScanResult(scanResult, paragraphSpace, false);
        // Parse failures are shown as a toast and the box is cleared instead of showing the error
        // text.
        if (text.startsWith("error:")) {
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
            text = "";
        }
        editText.setText(text);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            ConfigCenter config = new ConfigCenter();
            config.setScanParagraphSpace(paragraphSpace);
            if (noShowCheck.isChecked()) config.setDisScanSet(false);
            String text = editText.getText().toString().trim();
            // Empty text sends nothing, but the dialog still closes.
            if (listener != null && !text.isEmpty()) {
                listener.onReturnScanResult(ScanService.textToHtml(text));
            }
            dismiss();
        } else if (id == R.id.btn_cancel) {
            dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so no callback reaches a host that is gone; a recreated dialog needs
        // `setListener` again.
        listener = null;
    }
}
