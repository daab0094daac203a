/*
 * Drives the album grid shown when picking a target album, with a fixed "new album" cell at
 * position 0 ahead of the loaded albums and an optional collapse cell at the end. Clicks open the
 * new-album dialog, select an album by its slot index, or open the collapse page, and long clicks
 * are ignored. Adapter positions sit one ahead of loader indices, so the item count and change
 * notifications both add one.
 */
package com.obdarel.filemanager.app.adapter;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.View;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.AbstractGalleryFragment;
import com.obdarel.filemanager.app.NewAlbumDialogActivity;
import com.obdarel.filemanager.app.fragment.GalleryFragment;
import com.obdarel.filemanager.app.view.AlbumItem;
import com.obdarel.filemanager.app.view.CollapseAlbumItem;
import com.obdarel.filemanager.ui.ActionModeHandler;

public class AlbumSelectDataAdapter extends BaseAlbumSetDataAdapter{
    private static final String TAG = "AlbumSelectDataAdapter";

    public AlbumSelectDataAdapter(GalleryFragment context, GridLayoutManager layoutManager) {
        super(context, layoutManager);
        Log.d(TAG, "AlbumSelectDataAdapter");
        mState = ActionModeHandler.PAGE_ALBUM_SELECT;
    }

    @Override
    public int getItemCount() {
        // The extra item is the new-album cell at position 0.
        return mTotal + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Because of the header, the collapse cell is at mTotal rather than mTotal - 1: with
        // mTotal 5 the positions run 0–5, position 0 is the add cell and position 5 the collapse
        // cell when shown.
        return (position == 0) ? VIEW_TYPE_ADD
                : ((mShowCollapse && position == mTotal) ? VIEW_TYPE_COLLAPSE_ALBUM
                : VIEW_TYPE_ITEM);
    }

    @Override
    public boolean onLongClick(View v) {
        // Not consuming the long press means selection mode never starts from this grid.
        return false;
    }

    @Override
    public void onClick(View v) {
        if(!AbstractGalleryFragment.checkClickable(mContext)) {
            return;
        }
        if (v.getId() == R.id.new_album_header) {
            Intent intent = new Intent(mContext, NewAlbumDialogActivity.class);
            intent.putExtra(NewAlbumDialogActivity.KEY_CREATE_NEW_ALBUM,
                    true);
            intent.putExtra(NewAlbumDialogActivity.KEY_NEED_SELECT_FRAGMENT,
                    false);
            mContext.startActivityForResult(intent,
                    104);
        } else if (v instanceof AlbumItem) {
            AlbumItem item = (AlbumItem) v;
            // The slot index is the loader index, not the adapter position, so no header shift is
            // applied here.
            int index = item.getSlotIndex();
            selectAlbum(index);
        } else if (v instanceof CollapseAlbumItem) {
            startCollapsePage(true);
        }
    }

    @Override
    public void onContentChanged(int index) {
        // Shifts the loader index past the header so the right row is redrawn, e.g. index 0
        // refreshes position 1.
        notifyItemChanged(index + 1);
    }
}
