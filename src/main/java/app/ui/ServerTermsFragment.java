/*
 * Terms-consent dialog: two links open the user agreement or the privacy terms in an
 * HtmlDialogFragment. Accepting stores the agreement and notifies NoteApp. Declining finishes the
 * host activity.
 */
package app.ui;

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

public class ServerTermsFragment extends DialogFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.server_terms_fragment, container,false);
        v.findViewById(R.id.tv_userAggre).setOnClickListener(this);
        v.findViewById(R.id.tv_privatyTerm).setOnClickListener(this);
        v.findViewById(R.id.btnCancel).setOnClickListener(this);
        v.findViewById(R.id.btnOk).setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the default dialog background so only the layout's own drawing shows.
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onClick(View btn){
        int id = btn.getId();
        switch (id){
            case R.id.tv_userAggre:
                showTerms(true);
                break;
            case R.id.tv_privatyTerm:
                showTerms(false);
                break;
            case R.id.btnCancel:
                close();
                break;
            case R.id.btnOk:
                ConfigCenter cc = new ConfigCenter();
                // Agreement is saved before NoteApp.onTermsAgreed runs, so any code it triggers
                // already sees the stored consent.
                cc.setAgreeTerm(true);
                NoteApp.onTermsAgreed();
                this.dismiss();
                break;
        }
    }

    public final void close(){
        // The host activity is finished first, so declining the terms leaves that screen as well
        // as the dialog.
        this.getActivity().finish();
        this.dismiss();
    }

    public final void showTerms(boolean terms){
        // true opens ServerTerms.html and false opens PrivatyTerms.html; using the child fragment
        // manager ties the HTML dialog to this dialog's lifecycle.
        HtmlDialogFragment dialog = terms ? HtmlDialogFragment.create("ServerTerms.html")
                : HtmlDialogFragment.create("PrivatyTerms.html");
        dialog.show(this.getChildFragmentManager(), "htmlFrag");
    }
}
