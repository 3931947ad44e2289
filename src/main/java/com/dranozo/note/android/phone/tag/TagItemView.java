/*
 * A LinearLayout showing one line of text: the String constructor inflates tag_del_item_view into
 * itself and sets its txtName, while the XML constructor inflates nothing.
 */
package com.dranozo.note.android.phone.tag;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranozo.note.android.phone.R;

public class TagItemView extends LinearLayout {
    public TagItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagItemView(Context context, String text) {
        super(context);
        inflate(context, R.layout.tag_del_item_view, this);
        ((TextView) findViewById(R.id.txtName)).setText(text);
    }

}
