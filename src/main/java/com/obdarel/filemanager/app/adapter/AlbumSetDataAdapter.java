/*
 * Drives the main album grid with no header cell, so adapter positions equal loader indices and a
 * collapse cell, when shown, is the last position. Tapping an album of type 0 opens
 * NewAlbumSelectActivity with the get-content settings, while other albums are toggled in
 * selection mode or opened otherwise. A long press starts selection mode with the pressed album
 * selected, or adds it to the current selection. A one-time tips dialog is tracked through a
 * shared preference flag written when the dialog closes.
 */
package com.obdarel.filemanager.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.AbstractGalleryFragment;
import com.obdarel.filemanager.app.NewAlbumSelectActivity;
import com.obdarel.filemanager.app.fragment.GalleryFragment;
import com.obdarel.filemanager.app.view.AlbumItem;
import com.obdarel.filemanager.app.view.CollapseAlbumItem;
import com.obdarel.filemanager.data.MediaSet;
import com.obdarel.filemanager.data.Path;
import com.obdarel.filemanager.ui.ActionModeHandler;

public class AlbumSetDataAdapter extends BaseAlbumSetDataAdapter {
    public static final String TAG = "AlbumSetDataAdapter";
    /**
     * While false, showCleanUpAlbumsTips returns at once.
     */
    private static final boolean ENABLE_CLEAN_UP_TIPS = false;

    public AlbumSetDataAdapter(GalleryFragment context, GridLayoutManager layoutManager) {
        super(context, layoutManager);
        Log.d(TAG, "AlbumSetDataAdapter");
        mState = ActionModeHandler.PAGE_ALBUM_SET;
    }

    @Override
    public int getItemViewType(int position) {
        // No header here, so with mTotal 5 the positions are 0–4 and the collapse cell is position
        // 4.
        return  (mShowCollapse && position == mTotal - 1) ? VIEW_TYPE_COLLAPSE_ALBUM
                : VIEW_TYPE_ITEM;
    }

    public ActionModeHandler getActionModeHandler() {
        return mActionModeHandler;
    }

    private void showArchiveTips() {
        final SharedPreferences settings = mContext.getSharedPreferences("Settings.preference", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        // A missing key yields the default "first", so the dialog appears until the flag has been
        // written once.
        String isFirst = settings.getString("first_long_click_album", "first");
        if ("first".equals(isFirst)) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            final View layout = inflater.inflate(R.layout.album_tips_dialog,
                    (ViewGroup) mContext.findViewById(R.id.rl_album_tips));
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlbumTipsDialog)
                    .setView(layout);
            // The flag is written on dismiss, so closing by either button or by any other
            // dismissal marks the tips as seen.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    editor.putString("first_long_click_album", "not_first");
                    editor.apply();
                }
            });
            // The dialog returned by show() is kept so the two buttons below can dismiss it.
            final AlertDialog dialog = builder.show();
            layout.findViewById(R.id.btn_tips).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            layout.findViewById(R.id.img_high_light_tips).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The highlight button also ends selection mode, unlike the plain tips
                            // button.
                            mSelectionManager.leaveSelectionMode();
                        }
                    });
        }

    }

    public void showCleanUpAlbumsTips() {
        if (!ENABLE_CLEAN_UP_TIPS) {
            return;
        }
    }

    @Override
    public void onSelectionChange(Path path, boolean selected) {
        super.onSelectionChange(path, selected);
    }

    @Override
    public void onClick(View v) {
        if(!AbstractGalleryFragment.checkClickable(mContext)) {
            return;
        }
        // Read once before branching so both view types see the same mode for this click.
        boolean inSelectionMode = mSelectionManager.inSelectionMode();
        if (v instanceof AlbumItem) {
            AlbumItem item = (AlbumItem) v;
            // Taps on items whose content has not been set up yet are ignored.
            if (!item.getInitialized()) {
                return;
            }
            int index = item.getSlotIndex();
            MediaSet mediaSet = mLoader.getMediaSet(index);
            int count = mLoader.getTotalCount(index);
            // If the loader has no set for this index the click does nothing.
            if (mediaSet != null) {
                switch (mediaSet.getAlbumType()) {
                    // Type 0 opens the select page whether or not selection mode is active.
                    case 0:
                        startSelectAllPage(mContext);
                        break;
                    default:
                        if (inSelectionMode) {
                            mSelectionManager.toggle(mediaSet.getPath());
                            // The item's highlight is taken from the manager after the toggle,
                            // keeping the view in step with the selection state.
                            item.setSelected(mSelectionManager
                                    .isItemSelected(mediaSet.getPath()));
                        } else {
                            startAlbumPage(mediaSet, count);
                        }
                        break;
                }
            }
        } else if (v instanceof CollapseAlbumItem) {
            // The collapse page opens only outside selection mode.
            if (!inSelectionMode) {
                startCollapsePage();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed.
        if (!AbstractGalleryFragment.checkClickable(mContext)) {
            return false;
        }
        if (v instanceof AlbumItem) {
            AlbumItem item = (AlbumItem) v;
            int index = item.getSlotIndex();
            MediaSet mediaSet = mLoader.getMediaSet(index);
            if (mediaSet == null) {
                return false;
            }
            Path path = mediaSet.getPath();
            if (mSelectionManager.inSelectionMode()) {
                // In selection mode a long press only adds; an album already selected stays
                // selected instead of toggling off.
                if (!mSelectionManager.isItemSelected(path)) {
                    mSelectionManager.toggle(path);
                    v.setSelected(true);
                }

            } else {
                // Toggling before entering makes the pressed album the first selection, and
                // auto-leave is set before selection mode starts.
                mSelectionManager.toggle(path);
                mSelectionManager.setAutoLeaveSelectionMode(true);
                mSelectionManager.enterSelectionMode();
            }

        }
        // Any other view type also consumes the long press.
        return true;
    }

    private void startSelectAllPage(Activity context) {
        Intent intent = new Intent(context, NewAlbumSelectActivity.class);
        Bundle data = new Bundle();
        // Forwards the adapter's get-content, multiple-selection and media id settings so the
        // opened activity behaves the same way.
        data.putBoolean("get-content", mGetContent);
        data.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, mGetMultiContent);
        data.putInt("media-id", mId);
        intent.putExtras(data);
        context.startActivityForResult(intent, 107);
        // Slide animation replaces the default activity transition.
        context.overridePendingTransition(R.anim.slide_in_right_short, R.anim.slide_out_right_short);

    }

}
