/*
 * Terms dialog. Two links open the server terms or the privacy terms in an HtmlContentFragment
 * child dialog. Cancel finishes the host activity, and OK stores the agreement in ConfigCenter and
 * notifies NoteApp before closing.
 */
package com.dranozo.note.android.phone.account;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.NoteApp;

/**
 * 服务条款弹出框
 */
public class ServerTermsFragment extends DialogFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.server_terms_fragment, container, false);
        view.findViewById(R.id.tv_userAggre).setOnClickListener(this);
        view.findViewById(R.id.tv_privatyTerm).setOnClickListener(this);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        view.findViewById(R.id.btnOk).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Done in onResume, once the dialog window exists. The transparent window background
        // leaves only the layout's own background visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Declining closes the hosting activity as well as this dialog. The activity is finished
     * first.
     */
    private void declineTerms() {
        // 拒绝条款时关闭当前页面
        this.getActivity().finish();
        this.dismiss();
    }

    public final void showTermsDialog(boolean isServer) {
        DialogFragment htmlFrag = isServer
                ? HtmlContentFragment.newInstance("ServerTerms.html")
                : HtmlContentFragment.newInstance("PrivatyTerms.html");
        // Shown through the child fragment manager, so the HTML dialog belongs to this fragment.
        htmlFrag.show(getChildFragmentManager(), "htmlFrag");
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                declineTerms();
                break;
            case R.id.btnOk:
                // The agreement is saved before NoteApp is notified, and both happen before
                // dismiss.
                new ConfigCenter().setServerTermsAgreed(true);
                NoteApp.onTermsAgreed();
                this.dismiss();
                break;
            case R.id.tv_userAggre:
                showTermsDialog(true);
                break;
            case R.id.tv_privatyTerm:
                showTermsDialog(false);
                break;
        }
    }
}
