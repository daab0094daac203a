/*
 * Drives the media picker that fills a new album or returns content to a caller, over the same
 * header-plus-items sections as the moments grid. The constructor picks the page state, reads the
 * target path from the fragment arguments and, unless it serves a get-content request, enters
 * selection mode right away with auto-leave off. A tap either sends a single item back to the
 * caller or toggles selection and rechecks whether its section is fully selected. A long press
 * only adds to the selection and starts drag-select, and showExitDialog offers to delete the
 * target path and close.
 */
package com.obdarel.filemanager.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.AbstractGalleryFragment;
import com.obdarel.filemanager.app.fragment.NewAlbumFragment;
import com.obdarel.filemanager.app.section.SectionCursor;
import com.obdarel.filemanager.app.section.SectionInfo;
import com.obdarel.filemanager.app.view.DragSelectRecyclerView;
import com.obdarel.filemanager.app.view.MomentsHeaderItem;
import com.obdarel.filemanager.app.view.PhotoItem;
import com.obdarel.filemanager.app.view.RecyclingImageView;
import com.obdarel.filemanager.data.MediaItem;
import com.obdarel.filemanager.data.Path;
import com.obdarel.filemanager.ui.ActionModeHandler;

import java.io.File;

public class NewAlbumAdapter extends DragSelectRecyclerViewAdapter {
    public static final String TAG = NewAlbumAdapter.class.getSimpleName();

    /**
     * File path taken from the "targetpath" argument and deleted when the user confirms discarding
     * in the exit dialog.
     */
    private String mTargetPath;
    /**
     * Kept so that calling showExitDialog again does not open a second dialog while one is
     * showing.
     */
    private AlertDialog mExitDialog;

    public NewAlbumAdapter(NewAlbumFragment context,
            DragSelectRecyclerView recyclerView) {
        super(context, recyclerView);
        // Multi-content requests get their own page state, and all other requests are treated as
        // the new-album page.
        if (mGetMultiContent) {
            mPageState = ActionModeHandler.PAGE_GET_MULTI_CONTENT;
        } else {
            mPageState = ActionModeHandler.PAGE_NEW_ALBUM;
        }
        mTargetPath = context.getArguments().getString("targetpath");

        // Outside a get-content request, selection mode is entered up front with auto-leave turned
        // off, so a plain tap picks an item.
        if (!mGetContent) {
            if (!mSelectionManager.inSelectionMode()) {
                mSelectionManager.setAutoLeaveSelectionMode(false);
                mSelectionManager.enterSelectionMode();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (!AbstractGalleryFragment.checkClickable(mContext))
            return;
        SectionCursor<SectionInfo> cursor = getCursor();
        mSectionPositionList = cursor.getSectionPositionList();

        if (v instanceof PhotoItem) {
            PhotoItem item = (PhotoItem) v;
            MediaItem mediaItem = item.getMediaItem();
            if (mediaItem == null)
                return;
            Path path = mediaItem.getPath();
            // A single get-content request ends on the first tap: the item's content URI goes back
            // to the caller with read permission granted, and the activity finishes.
            if (mGetContent && (!mGetMultiContent)) {
                Intent intent = new Intent(null, mediaItem.getContentUri())
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.setResult(Activity.RESULT_OK, intent);
                mContext.finish();
            } else {
                // Otherwise taps only toggle selection while in selection mode, and the section
                // state is then rechecked.
                if (mSelectionManager.inSelectionMode()) {
                    // With headers at [0, 3] and a tap at position 5, sectionStart is 3 and
                    // sectionPosition is 1, and the section's first item at position 4 maps to ID
                    // index 4 - 1 - 1 = 2, after the items at positions 1 and 2.
                    int sectionStart = getSectionPosition(mSectionPositionList, v);
                    int sectionItemStart = sectionStart + 1;
                    int sectionPosition = mSectionPositionList.indexOf(sectionStart);
                    int sectionEnd = getSectionEndPosition(sectionStart, mSectionPositionList);
                    mSelectionManager.toggle(path);

                    boolean isSelected = mSelectionManager.isItemSelected(path);
                    item.setSelected(isSelected);
                    SectionInfo info = cursor.getSection(sectionStart);
                    ImageView sectionIcon = info.getSectionIcon();
                    if (sectionIcon != null) {
                        if (isSelected) {
                            // The section is selected only while all of its items are selected
                            for (int sectionItem = sectionItemStart; sectionItem <= sectionEnd; sectionItem++) {
                                cursor.moveToPosition(sectionItem);
                                Long id = cursor.getIDList().get(sectionItem - sectionPosition - 1);
                                Path parentPath = getParentPath(cursor);
                                Path pathTemp = parentPath.getChild(id);
                                // Each path is rebuilt from the cursor's parent path and item ID,
                                // so off-screen items are checked too.
                                boolean selected = mSelectionManager.isItemSelected(pathTemp);
                                if (selected) {
                                    if (!mSelectedSectionList.contains(sectionStart)) {
                                        mSelectedSectionList.add(sectionStart);
                                    }
                                } else {
                                    if (mSelectedSectionList.contains(sectionStart)) {
                                        // The cast to Integer removes the value, not the element
                                        // at that index.
                                        mSelectedSectionList.remove((Integer) sectionStart);
                                    }
                                    // The first unselected item settles that the section is not
                                    // fully selected.
                                    break;
                                }
                            }
                            sectionIcon.setEnabled(mSelectedSectionList.contains(sectionStart));
                        } else {
                            if (mSelectedSectionList.contains(sectionStart)) {
                                mSelectedSectionList.remove((Integer) sectionStart);
                            }
                            sectionIcon.setEnabled(false);
                        }
                    }
                }
            }
        } else if (v instanceof MomentsHeaderItem) {
            // Header taps outside selection mode do nothing, and otherwise flip the header and its
            // entry in mSelectedSectionList.
            if (mSelectionManager.inSelectionMode()) {
                mSectionPosition = ((MomentsHeaderItem) v).getPosition();
                if (v.isSelected()) {
                    mSelectedSectionList.remove((Integer) mSectionPosition);
                    v.setSelected(false);
                } else {
                    mSelectedSectionList.add(mSectionPosition);
                    v.setSelected(true);
                }
                setSectionItemsSelected();
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Unlike onClick, no checkClickable test runs before a long press is handled.
        PhotoItem item = null;
        MomentsHeaderItem headerItem = null;
        SectionCursor<SectionInfo> cursor = getCursor();
        mSectionPositionList = cursor.getSectionPositionList();
        if (view instanceof PhotoItem) {
            item = (PhotoItem) view;
        } else if (view instanceof MomentsHeaderItem) {
            headerItem = (MomentsHeaderItem) view;
        }
        if (item == null && headerItem == null) {
            return false;
        }
        if (item != null) {
            MediaItem mediaItem = item.getMediaItem();
            if (mediaItem == null) {
                return false;
            }
            Path path = mediaItem.getPath();
            // A long press only adds to the selection: a selected item is left as it is, and
            // outside selection mode the item is toggled on and the mode is entered with
            // auto-leave off, as in the constructor.
            if (mSelectionManager.inSelectionMode()) {
                if (!mSelectionManager.isItemSelected(path)) {
                    mSelectionManager.toggle(path);
                    view.setSelected(true);
                }
            } else {
                mSelectionManager.toggle(path);
                mSelectionManager.setAutoLeaveSelectionMode(false);
                mSelectionManager.enterSelectionMode();
            }
            // Rechecks whether the section is fully selected, with the same position arithmetic as
            // onClick.
            int sectionStart = getSectionPosition(mSectionPositionList, view);
            int sectionItemStart = sectionStart + 1;
            int sectionPosition = mSectionPositionList.indexOf(sectionStart);
            int sectionEnd = getSectionEndPosition(sectionStart, mSectionPositionList);
            cursor.moveToPosition(sectionItemStart);
            for (int sectionItem = sectionItemStart; sectionItem <= sectionEnd; sectionItem++) {
                cursor.moveToPosition(sectionItem);
                // The header count up to and including this section is removed to index the
                // item-only ID list.
                Long id = cursor.getIDList().get(sectionItem - sectionPosition - 1);
                Path parentPath = getParentPath(cursor);
                Path pathTemp = parentPath.getChild(id);
                boolean selected = mSelectionManager.isItemSelected(pathTemp);
                if (selected) {
                    if (!mSelectedSectionList.contains(sectionStart)) {
                        mSelectedSectionList.add(sectionStart);
                    }
                } else {
                    if (mSelectedSectionList.contains(sectionStart)) {
                        mSelectedSectionList.remove((Integer) sectionStart);
                    }
                    break;
                }
            }
            SectionInfo info = cursor.getSection(sectionStart);
            ImageView sectionIcon = info.getSectionIcon();
            if (sectionIcon != null) {
                sectionIcon.setEnabled(mSelectedSectionList.contains(sectionStart));
            }

            // Also begin drag select
            mRecyclerView.setDragSelectActive(true, item.getPosition(), false);
        } else if (headerItem != null) {
            // Enters selection mode if needed, records the section only once, and applies it
            // through setSectionItemsSelected.
            mContext.resetToolBarPosition();
            mSectionPosition = headerItem.getPosition();
            if (!mSelectionManager.inSelectionMode()) {
                mSelectionManager.setAutoLeaveSelectionMode(false);
                mSelectionManager.enterSelectionMode();
            } else {
                headerItem.setSelected(true);
            }
            if (!mSelectedSectionList.contains(mSectionPosition)) {
                mSelectedSectionList.add(mSectionPosition);
            }
            setSectionItemsSelected();
        }
        // Consumes the long press for both item and header views.
        return true;
    }

    public void showExitDialog() {
        // Builds a new dialog only when none exists or the last one is no longer showing.
        if ((mExitDialog == null) || !mExitDialog.isShowing()) {
            mExitDialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.discard_album)
                    .setPositiveButton(R.string.discard,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Confirming deletes the file at mTargetPath when it exists,
                                    // then finishes the activity whether or not a file was
                                    // deleted.
                                    File file = new File(mTargetPath);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    mContext.finish();

                                }
                            })
                    .setNegativeButton(R.string.create_new_album_cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Cancel only dismisses the dialog, and the guard skips one
                                    // that is already gone.
                                    if ((mExitDialog != null)
                                            && mExitDialog.isShowing()) {
                                        mExitDialog.dismiss();
                                    }

                                }
                            }).create();
            // Touches outside the dialog do not close it.
            mExitDialog.setCanceledOnTouchOutside(false);
            mExitDialog.show();
        }
    }

    @Override
    protected void setLayoutInfo(PhotoItem item, int index, MediaItem mediaItem) {
        RecyclingImageView iv = item.getContent();
        // Always uses the regular thumbnail loader, with no switch on layout state.
        mFragment.loadThumbnail(mediaItem, iv);
        item.setMediaItem(mediaItem);
        item.setSlotIndex(index);
        item.setInnerIndex(index);
        // Marks show whenever selection mode is on, which the constructor enters when the adapter
        // is not serving a get-content request.
        boolean showSelected = mSelectionManager.inSelectionMode();
        item.showSelected(showSelected);
        item.setSelected(mSelectionManager.isItemSelected(mediaItem
                .getPath()));
        ViewGroup.LayoutParams lp = item.mShadowLayout.getLayoutParams();
        // Every item gets the large shadow height.
        lp.height = (int)mContext.getResources().getDimension(R.dimen.moments_shadow_large_height);
    }
}
