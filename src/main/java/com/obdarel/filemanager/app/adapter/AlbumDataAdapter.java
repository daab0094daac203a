/*
 * Backs a drag-select grid with one album's media items and routes taps, long presses and
 * selection changes. resume registers for content changes and reloads the whole album into a list.
 * Change notices are posted to the view and applied only while resumed. A SelectionManager holds
 * the selection and reports to this adapter, which rebinds cells and keeps the ActionModeHandler's
 * title and operations current. initLocation and setContentVisible let the photo page find the
 * tapped cell, hide it, and show it again.
 */
package com.obdarel.filemanager.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.AbstractGalleryActivity;
import com.obdarel.filemanager.app.AbstractGalleryFragment;
import com.obdarel.filemanager.app.fragment.GalleryFragment;
import com.obdarel.filemanager.app.fragment.PhotoFragment;
import com.obdarel.filemanager.app.view.DragSelectRecyclerView;
import com.obdarel.filemanager.app.view.PhotoItem;
import com.obdarel.filemanager.data.ContentListener;
import com.obdarel.filemanager.data.MediaItem;
import com.obdarel.filemanager.data.MediaSet;
import com.obdarel.filemanager.data.Path;
import com.obdarel.filemanager.image.ImageWorker;
import com.obdarel.filemanager.ui.ActionModeHandler;
import com.obdarel.filemanager.ui.SelectionManager;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The grid of one album's items (the "media-path" argument): a tap opens the photo page, or in a
 * picker returns the item; a long press starts selecting, whose actions the action mode offers.
 */
public class AlbumDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener, ContentListener,
        SelectionManager.SelectionListener, ActionModeHandler.ActionModeListener {
    private final GalleryFragment mFragment;
    private final AbstractGalleryActivity mContext;
    private final DragSelectRecyclerView mRecyclerView;
    private final MediaSet mMediaSet;
    private final String mMediaPath;
    private final boolean mGetContent;
    private final boolean mGetMultiContent;
    private final SelectionManager mSelectionManager;
    private final ActionModeHandler mActionModeHandler;
    /**
     * A snapshot of the album, replaced in full by reload; positions index into it.
     */
    private final ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
    private GridLayoutManager mLayoutManager;
    private int mItemHeight;
    /**
     * The last cell initLocation hid; setContentVisible toggles only this one.
     */
    private PhotoItem mHiddenItem;
    /**
     * Posted reloads check this flag, so a change notice arriving after pause does nothing.
     */
    private boolean mResumed;

    /**
     * Reads the fragment's arguments. Without "media-path", mMediaSet is null and the grid stays
     * empty. Multi-content page state is used only when both get-content and allow-multiple are
     * set.
     */
    public AlbumDataAdapter(GalleryFragment fragment, DragSelectRecyclerView recyclerView) {
        mFragment = fragment;
        mContext = (AbstractGalleryActivity) fragment.getGalleryContext();
        mRecyclerView = recyclerView;
        Bundle data = fragment.getArguments();
        mMediaPath = data.getString("media-path");
        mGetContent = data.getBoolean("get-content", false);
        mGetMultiContent = data.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);
        mMediaSet = mMediaPath == null ? null : mContext.getDataManager().getMediaSet(mMediaPath);
        mSelectionManager = new SelectionManager(mContext, false);
        mSelectionManager.setSourceMediaSet(mMediaSet);
        mSelectionManager.setSelectionListener(this);
        mActionModeHandler = new ActionModeHandler(mContext, mFragment, mSelectionManager);
        mActionModeHandler.setActionModeListener(this);
        mActionModeHandler.setPageState(mGetContent && mGetMultiContent
                ? ActionModeHandler.PAGE_GET_MULTI_CONTENT : ActionModeHandler.PAGE_ALBUM);
        setHasStableIds(false);
    }

    public void setLayoutManager(GridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    /**
     * Does nothing before setLayoutManager, or when the span count is already columns.
     */
    public void setNumColumns(int columns) {
        if (mLayoutManager != null && mLayoutManager.getSpanCount() != columns) {
            mLayoutManager.setSpanCount(columns);
        }
    }

    /**
     * Rebinds every cell, but only when the height actually changes.
     */
    public void setItemHeight(int height) {
        if (mItemHeight != height) {
            mItemHeight = height;
            notifyDataSetChanged();
        }
    }

    /**
     * The listener is registered before the reload, so a change made during or after the reload
     * still posts another reload.
     */
    public void resume() {
        mResumed = true;
        if (mMediaSet != null) {
            mMediaSet.addContentListener(this);
        }
        reload();
        mActionModeHandler.resume();
    }

    public void pause() {
        mResumed = false;
        if (mMediaSet != null) {
            mMediaSet.removeContentListener(this);
        }
        mActionModeHandler.pause();
    }

    /**
     * Detaches this adapter from the handler and selection manager; the adapter is not meant to be
     * used afterwards.
     */
    public void destroy() {
        mActionModeHandler.setActionModeListener(null);
        mActionModeHandler.destroy();
        mSelectionManager.setSelectionListener(null);
    }

    /**
     * Reads the album again; items gone from it leave the selection.
     */
    private void reload() {
        mItems.clear();
        if (mMediaSet != null) {
            mMediaSet.reload();
            // Loads the whole album in one call, from index 0 through the item count. A null
            // result leaves the list empty, which shows the empty view.
            ArrayList<MediaItem> items = mMediaSet.getMediaItem(0, mMediaSet.getMediaItemCount());
            if (items != null) {
                mItems.addAll(items);
            }
        }
        notifyDataSetChanged();
        mFragment.showEmptyView(mItems.isEmpty());
        // Items removed from the album can change the selected count, so it is recounted while
        // selecting.
        if (isInActionMode()) {
            mActionModeHandler.refreshSelectedCount();
        }
    }

    @Override
    public void onContentDirty() {
        // Posting defers the reload to the view's thread, after the notice returns.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (mResumed) {
                    reload();
                }
            }
        });
    }

    public ActionModeHandler getActionModeHandler() {
        return mActionModeHandler;
    }

    public boolean isInActionMode() {
        return mSelectionManager.inSelectionMode();
    }

    public void enterSelectionMode(boolean autoLeave) {
        mSelectionManager.setAutoLeaveSelectionMode(autoLeave);
        mSelectionManager.enterSelectionMode();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false);
        view.setOnClickListener(this);
        // Long press is offered only where selecting is possible: not in a single-item picker.
        if (!mGetContent || mGetMultiContent) {
            view.setOnLongClickListener(this);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoItem item = (PhotoItem) holder.itemView;
        MediaItem mediaItem = mItems.get(position);
        // The adapter position serves as position, slot index and inner index alike. openPhotoPage
        // and initLocation depend on that.
        item.setPosition(position);
        item.setSlotIndex(position);
        item.setInnerIndex(position);
        item.setMediaItem(mediaItem);
        item.setVisibility(View.VISIBLE);
        boolean selecting = mSelectionManager.inSelectionMode();
        item.showSelected(selecting);
        // A cell shows as selected only while selection mode is on, whatever the manager
        // remembers.
        item.setSelected(selecting && mSelectionManager.isItemSelected(mediaItem.getPath()));
        mFragment.loadThumbnail(mediaItem, item.getContent());
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancels a thumbnail load still pending for this view, so a reused cell does not receive
        // an earlier item's image.
        ImageWorker.cancelWork(((PhotoItem) holder.itemView).getContent());
        super.onViewRecycled(holder);
    }

    @Override
    public void onClick(View v) {
        if (!AbstractGalleryFragment.checkClickable(mContext) || !(v instanceof PhotoItem)) {
            return;
        }
        PhotoItem item = (PhotoItem) v;
        MediaItem mediaItem = item.getMediaItem();
        if (mediaItem == null) {
            return;
        }
        // The order decides: in selection mode a tap toggles; a single picker returns the item and
        // finishes; a normal page opens the photo page. A multi picker outside selection mode
        // ignores the tap.
        if (mSelectionManager.inSelectionMode()) {
            mSelectionManager.toggle(mediaItem.getPath());
        } else if (mGetContent && !mGetMultiContent) {
            // The result carries no action, only the item's content Uri, with read permission
            // granted to the caller.
            Intent result = new Intent(null, mediaItem.getContentUri());
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.setResult(Activity.RESULT_OK, result);
            mContext.finish();
        } else if (!mGetContent) {
            openPhotoPage(item, mediaItem);
        }
    }

    private void openPhotoPage(PhotoItem item, MediaItem mediaItem) {
        Bundle data = new Bundle();
        data.putInt("from_page", 2);
        data.putInt("index-slot", item.getSlotIndex());
        data.putInt("index-hint", item.getInnerIndex());
        data.putString("media-set-path", mMediaPath);
        data.putString("media-item-path", mediaItem.getPath().toString());
        data.putInt("media-item-count", getItemCount());
        // The cell's position, width and height go with the arguments, together with its current
        // drawable.
        int[] position = new int[2];
        GalleryUtils.getLocation(item, position);
        data.putInt("locationX", position[0]);
        data.putInt("locationY", position[1]);
        data.putInt("width", item.getWidth());
        data.putInt("height", item.getHeight());
        mContext.setActionMenuVisibility(View.GONE);
        mContext.startPhotoPage(data, item.getContent().getDrawable());
    }

    @Override
    public boolean onLongClick(View v) {
        if (!AbstractGalleryFragment.checkClickable(mContext) || !(v instanceof PhotoItem)) {
            return false;
        }
        MediaItem mediaItem = ((PhotoItem) v).getMediaItem();
        if (mediaItem == null) {
            return false;
        }
        // Outside selection mode, auto-leave is set before the toggle. An already selected item is
        // not toggled off, so a long press only adds to the selection.
        if (!mSelectionManager.inSelectionMode()) {
            mSelectionManager.setAutoLeaveSelectionMode(true);
        }
        if (!mSelectionManager.isItemSelected(mediaItem.getPath())) {
            mSelectionManager.toggle(mediaItem.getPath());
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    public void onSelectionModeChange(int mode) {
        // Entering selection mode hides the action menu, locks the drawer, starts the action mode
        // and rebinds cells to show their check marks. Leaving either finishes the activity, when
        // monitorCloseEvent says so, or restores the menu and drawer. Any other mode refreshes the
        // count and the operations.
        switch (mode) {
            case SelectionManager.ENTER_SELECTION_MODE:
                mContext.resetToolBarPosition();
                mContext.setActionMenuVisibility(View.GONE);
                mContext.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mActionModeHandler.startActionMode();
                notifyDataSetChanged();
                break;
            case SelectionManager.LEAVE_SELECTION_MODE:
                if (ActionModeHandler.monitorCloseEvent(mActionModeHandler)) {
                    mContext.finish();
                } else {
                    mContext.setActionMenuVisibility(View.VISIBLE);
                    mContext.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    mActionModeHandler.finishActionMode();
                    notifyDataSetChanged();
                }
                break;
            default:
                mActionModeHandler.refreshSelectedCount();
                mActionModeHandler.updateSupportedOperation();
                notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onSelectionChange(Path path, boolean selected) {
        mActionModeHandler.setTitle(String.valueOf(mSelectionManager.getSelectedCount()));
        mActionModeHandler.updateSupportedOperation(path, selected);
        // Paths are compared by reference, and only the first matching cell is rebound.
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getPath() == path) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public boolean onActionItemClicked(MenuItem item) {
        return mFragment.onOptionsItemSelected(item);
    }

    /**
     * After a confirmation, deletes every item of the album and its folder; the page closes.
     */
    public void deleteAlbum() {
        // Without an album there is nothing to delete and no dialog shows.
        if (mMediaSet == null) {
            return;
        }
        new AlertDialog.Builder(mContext)
                .setMessage(R.string.delete_album_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<Path> paths = new ArrayList<Path>();
                        paths.add(mMediaSet.getPath());
                        // The album's own path is deleted; the Runnable runs after the handler has
                        // done that.
                        mActionModeHandler.actionDelete(paths, new Runnable() {
                            @Override
                            public void run() {
                                String folder = mMediaSet.getAlbumFilePath();
                                if (folder != null) {
                                    // File.delete removes a directory only if it is empty. The
                                    // album is then dropped with deleteMediaSet, and the activity
                                    // finishes either way.
                                    new File(folder).delete();
                                    mMediaSet.deleteMediaSet(mContext, folder);
                                }
                                mContext.finish();
                            }
                        });
                    }
                }).show();
    }

    /**
     * Brings the cell of position into view; when it is laid out, the photo page gets its place
     * and the cell hides under the page.
     */
    public boolean initLocation(int slotIndex, int innerIndex) {
        // Returns true when done, or when there is no layout manager. It returns false after
        // scrolling toward a cell that is not laid out yet, so a later call can find it.
        // innerIndex is used as the adapter position.
        if (mLayoutManager == null) {
            return true;
        }
        View content = mLayoutManager.findViewByPosition(innerIndex);
        if (content == null) {
            mLayoutManager.scrollToPosition(innerIndex);
            return false;
        }
        PhotoItem item = (PhotoItem) content;
        int[] location = new int[2];
        item.getLocationOnScreen(location);
        // Hidden and remembered so setContentVisible can show it again.
        item.setVisibility(View.INVISIBLE);
        mHiddenItem = item;
        PhotoFragment photoPage = (PhotoFragment) mFragment.getFragment(PhotoFragment.TAG);
        // The photo page, when present, receives the cell's size and screen position.
        if (photoPage != null) {
            photoPage.setOriginalInfo(item.getWidth(), item.getHeight(), location[0], location[1]);
        }
        return true;
    }

    public void setContentVisible(boolean visible) {
        if (mHiddenItem != null) {
            mHiddenItem.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
