/*
 * Contract for a component that returns selected annexes, clears selection, and loads annexes by
 * directory or search.
 */
package com.dranozo.note.android.phone.annex;

import com.dranozo.note.entity.Annex;

import java.util.ArrayList;

public interface AnnexSelectmentInterface {
    ArrayList<Annex> getSelectAnnexs();

    boolean cancelSelect();

    void bindData(String strAnnexDir);

    void bindSearch(String strSearch);
}
