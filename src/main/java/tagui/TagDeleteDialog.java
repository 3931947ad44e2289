/*
 * Asks the user to confirm deleting a tag; confirm removes it through TagSys and cancel only
 * closes the dialog.
 */
package tagui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.TagSys;

public class TagDeleteDialog {

    public void showDeleteConfirm(final Context context, final Tag tag) {
        // The child count is read once, when the dialog is built. With children, the message is
        // noteDelNote formatted with the tag name and that count; without, just the name. Both are
        // followed by the delTag line.
        final int size = tag.getChilds().size();
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.delTitle))
                .setMessage((size > 0 ? String.format(context.getString(R.string.noteDelNote), tag.getName(), size) : tag.getName()) + "\n"
                        + context.getString(R.string.delTag))
                .setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new TagSys().removeTag(tag);
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
