/*
 * Shows one saved version of a note's content in a full-screen dialog and lets the user delete or
 * restore it. The version is looked up by id through NoteSys, its body is wrapped in an HTML page
 * with local stylesheets and scripts and loaded into a WebView, and its creation time becomes the
 * title. Delete and restore each ask for confirmation and then hand the version to a
 * NoteHistoryFragmentListener, which does the actual work; the dialog only closes itself. The
 * listener comes from newInstance or, when it is missing, from the parent fragment or activity.
 */
package com.dranozo.note.android.phone.note;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.entity.NoteContentHistory;
import com.dranozo.note.sys.NoteSys;

import app.net.DateUtils;

/**
 * 事情历史浏览
 */
public class HistoryFragment extends DialogFragment implements View.OnClickListener {
    private static final String HISTORY_ID = "historyId";
    /**
     * Asset folder holding the stylesheets linked from the page.
     */
    private static final String CSS_PATH = "file:///android_asset/webedit/";
    /**
     * Null when the id matched no stored history, in which case onCreateView closes the dialog.
     */
    private NoteContentHistory mHistory;
    private WebView mWebView;
    private NoteHistoryFragmentListener mListener;

    public HistoryFragment() {
    }

    /**
     * 获取当前 HistoryFragment实例
     *
     * @param historyId       历史Id
     * @param historyListener 点事件
     * @return HistoryFragment实例
     */
    public static HistoryFragment newInstance(String historyId, NoteHistoryFragmentListener historyListener) {
        HistoryFragment fragment = new HistoryFragment();
        // The history is loaded here and its id is kept in arguments so it can be reloaded after
        // the fragment is recreated.
        Bundle args = new Bundle();
        args.putString(HISTORY_ID, historyId);
        fragment.setArguments(args);
        // The listener passed here is kept only in a field; onCreate looks for one again when it
        // is missing.
        fragment.mHistory = (new NoteSys()).getContentHistory(historyId);
        fragment.mListener = historyListener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws the dialog without a frame, in the TitleImageBackgroundTheme style.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TitleImageBackgroundTheme);
        // After recreation mHistory is null, so the id is read back from the arguments.
        if (mHistory == null && getArguments() != null) {
            mHistory = (new NoteSys()).getContentHistory(getArguments().getString(HISTORY_ID));
        }
        // The parent fragment is tried before the activity; if neither implements the interface,
        // mListener stays null, and delete and restore only close the dialog.
        if (mListener == null) {
            if (getParentFragment() instanceof NoteHistoryFragmentListener) {
                mListener = (NoteHistoryFragmentListener) getParentFragment();
            } else if (getActivity() instanceof NoteHistoryFragmentListener) {
                mListener = (NoteHistoryFragmentListener) getActivity();
            }
        }
    }

    private void bindData() {
        // The stylesheet links are absolute asset paths, while the two scripts are relative and
        // resolve against the base URL passed below.
        String style = "<link rel='stylesheet' type='text/css' href='" + CSS_PATH + "bootstrap.min.css' />"
                + "<link rel='stylesheet' type='text/css' href='" + CSS_PATH + "style.css' />"
                + "<script type=\"text/javascript\" src=\"jquery-3.2.1.min.js\"></script>"
                + "<script type=\"text/javascript\" src=\"share.js\"></script>"
                + "<body style='padding:15px;font-size:17px'>";
        String html = style + mHistory.getBody() + "</body>";
        // The base URL from ConfigCenter.getEditPagePath() is what relative links in the page
        // resolve against; no history URL is given.
        mWebView.loadDataWithBaseURL(ConfigCenter.getEditPagePath(), html, "text/html", "utf-8", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing history shows a toast and dismisses the dialog, returning no view.
        if (mHistory == null) {
            Toast.makeText(getContext(), R.string.noHasData, Toast.LENGTH_LONG).show();
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        mWebView = view.findViewById(R.id.webView);
        TextView txtTitle = view.findViewById(R.id.txt_title);
        // The title is the creation time formatted to the minute.
        txtTitle.setText(DateUtils.formatMinuteDateTime(mHistory.getCreateTime()));
        view.findViewById(R.id.imgBack).setOnClickListener(this);
        view.findViewById(R.id.btn_del).setOnClickListener(this);
        view.findViewById(R.id.btn_restore).setOnClickListener(this);
        bindData();
        return view;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack: {
                dismiss();
                break;
            }
            case R.id.btn_del: {
                del();
                break;
            }
            case R.id.btn_restore: {
                restore();
                break;
            }
        }
    }

    private void restore() {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.restroeThisContentHistory))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the confirmation first, notifies the listener if there is one,
                        // then closes this dialog.
                        dialog.dismiss();
                        if (mListener != null) {
                            mListener.onHistoryRestore(mHistory);
                        }
                        dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }


    private void del() {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.delContentHistory))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mListener != null) {
                            mListener.onHistoryDel(mHistory);
                        }
                        dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart, where the fragment's dialog and its window already exist.
        getDialog().getWindow().setStatusBarColor(Color.parseColor("#FaFaFa"));
        getDialog().getWindow().setNavigationBarColor(Color.WHITE);
        getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); //set icon color to dark
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so that the fragment keeps no reference to a host it has left.
        mListener = null;
    }

    /**
     * Implemented by the host to act on the chosen version; the fragment itself neither deletes
     * nor restores anything.
     */
    public interface NoteHistoryFragmentListener {
        void onHistoryRestore(NoteContentHistory history);

        void onHistoryDel(NoteContentHistory history);
    }
}
