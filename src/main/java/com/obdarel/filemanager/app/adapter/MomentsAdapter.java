/*
 * Drives the moments grid, a sectioned list where each header row is followed by its media items,
 * turning taps and long presses into either opening a photo page or changing a multi-selection.
 * The click and long-click handlers read header positions from the shared cursor and toggle item
 * paths in the selection manager. They then recheck the touched section, so that
 * mSelectedSectionList and the header icon show whether every item in that section is selected.
 * Header taps act on a whole section through setSectionItemsSelected, setLayoutInfo binds each
 * item view according to the current layout state, and resume forgets the remembered section
 * selection.
 */
package com.obdarel.filemanager.app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.AbstractGalleryFragment;
import com.obdarel.filemanager.app.fragment.GalleryFragment;
import com.obdarel.filemanager.app.fragment.MomentsFragment;
import com.obdarel.filemanager.app.section.SectionCursor;
import com.obdarel.filemanager.app.section.SectionInfo;
import com.obdarel.filemanager.app.view.DragSelectRecyclerView;
import com.obdarel.filemanager.app.view.MomentsHeaderItem;
import com.obdarel.filemanager.app.view.PhotoItem;
import com.obdarel.filemanager.app.view.RecyclingImageView;
import com.obdarel.filemanager.data.MediaItem;
import com.obdarel.filemanager.data.MediaObject;
import com.obdarel.filemanager.data.MediaSet;
import com.obdarel.filemanager.data.Path;
import com.obdarel.filemanager.drm.gallery.DrmManager;
import com.obdarel.filemanager.ui.ActionModeHandler;
import com.obdarel.filemanager.utils.gallery.DragUtil;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;
import com.obdarel.filemanager.utils.gallery.ScreenUtils;

/**
 * Both ways into selection mode here turn auto-leave on, unlike the new-album picker.
 */
public class MomentsAdapter extends DragSelectRecyclerViewAdapter {
    public static final String TAG = MomentsAdapter.class.getSimpleName();

    public MomentsAdapter(MomentsFragment context,
                          DragSelectRecyclerView recyclerView) {
        super(context, recyclerView);
        // Marks this adapter as the moments page in the page-state field held by the base class.
        mPageState = ActionModeHandler.PAGE_MOMENTS;
    }

    /**
     * Only a media set of images alone allows a slideshow.
     */
    public boolean canSlideShow() {
        return mMediaSet.getMediaSetType() == MediaSet.MEDIASET_TYPE_IMAGE;
    }

    @Override
    public void onClick(View v) {
        // Taken before any other work so that the time stored for a large video is the moment of
        // the tap itself.
        long clickTime = System.currentTimeMillis();
        // Drops the tap when checkClickable refuses it for this fragment.
        if (!AbstractGalleryFragment.checkClickable(mContext))
            return;
        SectionCursor<SectionInfo> cursor = getCursor();
        // Read fresh on every tap, since every section position computed below is derived from
        // this list.
        mSectionPositionList = cursor.getSectionPositionList();

        if (v instanceof PhotoItem) {
            PhotoItem item = (PhotoItem) v;
            MediaItem mediaItem = item.getMediaItem();
            if (mediaItem == null)
                return;
            Path path = mediaItem.getPath();
            if (mSelectionManager.inSelectionMode()) {
                // sectionStart is the adapter position of the tapped item's header,
                // sectionPosition is that header's index among all headers, and sectionEnd comes
                // from getSectionEndPosition; with headers at [0, 4, 9] and a tap at position 6,
                // the first two are 4 and 1.
                int sectionStart = getSectionPosition(mSectionPositionList, v);
                int sectionItemStart = sectionStart + 1;
                int sectionPosition = mSectionPositionList.indexOf(sectionStart);
                int sectionEnd = getSectionEndPosition(sectionStart, mSectionPositionList);
                // The path is toggled before it is read back, so isSelected holds the new state.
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
                            // The ID list holds media items only, so each earlier header and this
                            // section's own header are subtracted; with headers at [0, 4, 9],
                            // position 5 gives 5 - 1 - 1 = 3, the fourth item after the three at
                            // positions 1 to 3.
                            Long id = cursor.getIDList().get(sectionItem - sectionPosition - 1);
                            Path parentPath = getParentPath(cursor);
                            // Each path is rebuilt from the cursor row's parent path and the item
                            // ID, so the check relies on cursor data rather than on views that are
                            // currently bound.
                            Path pathTemp = parentPath.getChild(id);
                            boolean selected = mSelectionManager.isItemSelected(pathTemp);
                            if (selected) {
                                if (!mSelectedSectionList.contains(sectionStart)) {
                                    mSelectedSectionList.add(sectionStart);
                                }
                            } else {
                                if (mSelectedSectionList.contains(sectionStart)) {
                                    // The cast to Integer removes the value itself, not the
                                    // element at that index.
                                    mSelectedSectionList.remove((Integer) sectionStart);
                                }
                                // One unselected item proves the section is not fully selected, so
                                // the scan can stop.
                                break;
                            }
                        }
                        sectionIcon.setEnabled(mSelectedSectionList.contains(sectionStart));
                    } else {
                        // Deselecting any item means the section can no longer be fully selected,
                        // so no scan is needed.
                        if (mSelectedSectionList.contains(sectionStart)) {
                            mSelectedSectionList.remove((Integer) sectionStart);
                        }
                        sectionIcon.setEnabled(false);
                    }
                }
            } else {
                // Does not open the item when checkDrmPlayRight refuses it.
                if (!DrmManager.checkDrmPlayRight(mContext, mediaItem)) {
                    return;
                }

                int slotIndex = item.getSlotIndex();
                int innerIndex = item.getInnerIndex();
                String mediaSetPath = mMediaSet.getPath().toString();
                // The bundle carries the set and item paths, the slot and inner index (both the
                // bound position, see setLayoutInfo), the item count, and the view's on-screen
                // location and size for the photo page.
                Bundle data = new Bundle();
                data.putInt("from_page",
                        0);
                data.putInt("index-slot", slotIndex);
                data.putInt("index-hint", innerIndex);
                data.putString("media-set-path", mediaSetPath);
                data.putString("media-item-path", mediaItem
                        .getPath().toString());
                data.putInt("media-item-count", getItemCount());
                int[] position = new int[2];
                // getLocation fills the two-element array, which is read back as x then y.
                GalleryUtils.getLocation(v, position);
                data.putInt("locationX", position[0]);
                data.putInt("locationY", position[1]);
                data.putInt("width", v.getWidth());
                data.putInt("height", v.getHeight());

                String mediaPath = mediaItem.getFilePath();
                // Remember when a large video was opened
                if ((mediaItem.getMediaType() == MediaObject.MEDIA_TYPE_VIDEO)
                        && !TextUtils.isEmpty(mediaPath)
                        && (mediaItem.getSize() >= (1024 * 1024))) {
                    // The threshold is 1024 * 1024 = 1,048,576 bytes, and the tap time is stored
                    // under the file path in the private "Gallery" preferences, so reopening the
                    // same file overwrites it; apply() writes without blocking the tap.
                    SharedPreferences sp = mContext.getSharedPreferences(
                            "Gallery", Context.MODE_PRIVATE);
                    sp.edit().putLong(mediaPath, clickTime).apply();
                }
                // The thumbnail drawable currently on screen is handed to startPhotoPage together
                // with the bundle.
                ImageView iv=item.getContent();
                Drawable drawable=iv.getDrawable();
                mContext.setActionMenuVisibility(View.GONE);
                // Lock the drawer closed
                mContext.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mContext.startPhotoPage(data,drawable);
                // Remembers the view that was opened in the shared mItem field.
                mItem=item;
            }
        } else if (v instanceof MomentsHeaderItem) {
            // Outside selection mode, header taps do nothing.
            if (mSelectionManager.inSelectionMode()) {
                mSectionPosition = ((MomentsHeaderItem) v).getPosition();
                if (v.isSelected()) {
                    // The header's own selected state decides whether the section is removed or
                    // added, and setSectionItemsSelected then runs with mSectionPosition set to
                    // this header.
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
    public void resume() {
        super.resume();
        // Runs after the base resume and clears only a list that is non-null and holds entries.
        if (mSelectedSectionList != null && mSelectedSectionList.size() > 0) {
            mSelectedSectionList.clear();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long press unconsumed, here and for views of any other type.
        if (!AbstractGalleryFragment.checkClickable(mContext))
            return false;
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
            mContext.resetToolBarPosition();
            Path path = mediaItem.getPath();
            // A long press never deselects: an item that is already selected stays so, and outside
            // selection mode the item is toggled on before the mode is entered with auto-leave
            // turned on.
            if (mSelectionManager.inSelectionMode()) {
                if (!mSelectionManager.isItemSelected(path)) {
                    mSelectionManager.toggle(path);
                    view.setSelected(true);
                }
            } else {
                mSelectionManager.toggle(path);
                mSelectionManager.setAutoLeaveSelectionMode(true);
                mSelectionManager.enterSelectionMode();
            }
            // The section is rechecked after either branch, with the same position arithmetic and
            // all-selected scan as onClick.
            int sectionStart = getSectionPosition(mSectionPositionList, view);
            int sectionItemStart = sectionStart + 1;
            int sectionPosition = mSectionPositionList.indexOf(sectionStart);
            int sectionEnd = getSectionEndPosition(sectionStart, mSectionPositionList);
            for (int sectionItem = sectionItemStart; sectionItem <= sectionEnd; sectionItem++) {
                cursor.moveToPosition(sectionItem);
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

            // Outside split screen, drag-select starts from this item's adapter position; in split
            // screen, a drag of the media item starts instead, with a toast when more than one
            // item is selected.
            if(!ScreenUtils.isInSplitScreen(mContext)){
                // Also begin drag select
                mRecyclerView.setDragSelectActive(true, item.getPosition(), false);
            } else {
                DragUtil.startDrag(mediaItem, view, mContext);
                if (mSelectionManager.getSelectedCount() > 1) {
                    Toast.makeText(mContext, R.string.drag_item_toast,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else if (headerItem != null) {
            mContext.resetToolBarPosition();
            // Enters selection mode if needed, records the section only once, and applies it
            // through setSectionItemsSelected.
            mSectionPosition = headerItem.getPosition();
            if (!mSelectionManager.inSelectionMode()) {
                mSelectionManager.setAutoLeaveSelectionMode(true);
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

    @Override
    protected void setLayoutInfo(PhotoItem item, int index, MediaItem mediaItem) {
        RecyclingImageView iv = item.getContent();
        // The staggered layout loads thumbnails through loadThumbnailToMiddle, and every other
        // state uses loadThumbnail.
        if(mState == GalleryFragment.State.STAGGERED){
            mFragment.loadThumbnailToMiddle(mediaItem, iv);
        }else {
            mFragment.loadThumbnail(mediaItem, iv);
        }
        item.setMediaItem(mediaItem);
        // Slot and inner index both take the bound index, and onClick passes them to the photo
        // page.
        item.setSlotIndex(index);
        item.setInnerIndex(index);

        ViewGroup.LayoutParams lp = item.mShadowLayout.getLayoutParams();
        // Month view hides the video duration and uses the small shadow height; every other state
        // uses the large one.
        if(mState == GalleryFragment.State.MONTH) {
            item.mVideoTime.setVisibility(View.GONE);
            lp.height = (int)mContext.getResources().getDimension(R.dimen.moments_shadow_small_height);
        } else {
            lp.height = (int)mContext.getResources().getDimension(R.dimen.moments_shadow_large_height);
        }
        boolean showSelected = false;
        // Without a selection manager, selection marks stay hidden.
        if (mSelectionManager != null) {
            showSelected = mSelectionManager.inSelectionMode();
            item.setSelected(mSelectionManager
                    .isItemSelected(mediaItem.getPath()));
        }
        item.showSelected(showSelected);
    }
}
