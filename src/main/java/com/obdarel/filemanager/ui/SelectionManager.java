package com.obdarel.filemanager.ui;

import android.content.Context;

import com.obdarel.filemanager.data.MediaItem;
import com.obdarel.filemanager.data.MediaSet;
import com.obdarel.filemanager.data.Path;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The items (or, on the album page, the albums) the user has selected. "Select all" is kept as an
 * inverted set, so items that arrive later count as selected too.
 */
public class SelectionManager {
    public static final int ENTER_SELECTION_MODE = 1;
    public static final int LEAVE_SELECTION_MODE = 2;
    public static final int SELECT_ALL_MODE = 3;
    public static final int DESELECT_ALL_MODE = 4;

    private final Context mContext;
    private final boolean mIsAlbumSet;
    private final Set<Path> mClickedSet = new HashSet<Path>();
    private MediaSet mSourceMediaSet;
    private SelectionListener mListener;
    private boolean mInverseSelection;
    private boolean mInSelectionMode;
    private boolean mAutoLeave = true;

    public interface SelectionListener {
        void onSelectionModeChange(int mode);

        void onSelectionChange(Path path, boolean selected);
    }

    public SelectionManager(Context context, boolean isAlbumSet) {
        mContext = context;
        mIsAlbumSet = isAlbumSet;
    }

    public void setSelectionListener(SelectionListener listener) {
        mListener = listener;
    }

    public void setSourceMediaSet(MediaSet set) {
        mSourceMediaSet = set;
    }

    public MediaSet getSourceMediaSet() {
        return mSourceMediaSet;
    }

    public boolean inSelectionMode() {
        return mInSelectionMode;
    }

    /**
     * When on, the page leaves selection mode as soon as nothing is selected.
     */
    public void setAutoLeaveSelectionMode(boolean enable) {
        mAutoLeave = enable;
    }

    public void enterSelectionMode() {
        if (mInSelectionMode) {
            return;
        }
        mInSelectionMode = true;
        if (mListener != null) {
            mListener.onSelectionModeChange(ENTER_SELECTION_MODE);
        }
    }

    public void leaveSelectionMode() {
        if (!mInSelectionMode) {
            return;
        }
        mInSelectionMode = false;
        mInverseSelection = false;
        mClickedSet.clear();
        if (mListener != null) {
            mListener.onSelectionModeChange(LEAVE_SELECTION_MODE);
        }
    }

    public void selectAll() {
        mInverseSelection = true;
        mClickedSet.clear();
        enterSelectionMode();
        if (mListener != null) {
            mListener.onSelectionModeChange(SELECT_ALL_MODE);
        }
    }

    public void deSelectAll() {
        mInverseSelection = false;
        mClickedSet.clear();
        if (mAutoLeave) {
            leaveSelectionMode();
        } else if (mListener != null) {
            mListener.onSelectionModeChange(DESELECT_ALL_MODE);
        }
    }

    public boolean inSelectAllMode() {
        return mInverseSelection && getSelectedCount() == getTotalCount();
    }

    public boolean isItemSelected(Path itemId) {
        return mInverseSelection ^ mClickedSet.contains(itemId);
    }

    /**
     * The number of albums (album page) or items in the source set.
     */
    public int getTotalCount() {
        if (mSourceMediaSet == null) {
            return 0;
        }
        return isAlbumSet() ? mSourceMediaSet.getSubMediaSetCount()
                : mSourceMediaSet.getMediaItemCount();
    }

    /**
     * Whether the selection is of albums: asked for, or a source set that holds albums only.
     */
    private boolean isAlbumSet() {
        return mIsAlbumSet || (mSourceMediaSet.getMediaItemCount() == 0
                && mSourceMediaSet.getSubMediaSetCount() > 0);
    }

    public int getSelectedCount() {
        int count = mClickedSet.size();
        if (mInverseSelection) {
            count = Math.max(0, getTotalCount() - count);
        }
        return count;
    }

    public void toggle(Path path) {
        toggleSection(path, true);
    }

    /**
     * Toggles path; the listener hears of it only when notify is set (a whole date section
     * toggles its items one by one and tells once).
     */
    public void toggleSection(Path path, boolean notify) {
        if (mClickedSet.contains(path)) {
            mClickedSet.remove(path);
        } else {
            enterSelectionMode();
            mClickedSet.add(path);
        }
        if (notify && mListener != null) {
            mListener.onSelectionChange(path, isItemSelected(path));
        }
        if (mAutoLeave && getSelectedCount() == 0) {
            leaveSelectionMode();
        }
    }

    /**
     * Forgets path without telling anyone, as when the item is gone.
     */
    public void removePath(Path path) {
        mClickedSet.remove(path);
    }

    /**
     * The selected paths, in the order of the source set.
     */
    public ArrayList<Path> getSelected() {
        ArrayList<Path> selected = new ArrayList<Path>();
        if (!mInverseSelection) {
            selected.addAll(mClickedSet);
            return selected;
        }
        if (mSourceMediaSet == null) {
            return selected;
        }
        if (isAlbumSet()) {
            int count = mSourceMediaSet.getSubMediaSetCount();
            for (int i = 0; i < count; i++) {
                Path id = mSourceMediaSet.getSubMediaSet(i).getPath();
                if (!mClickedSet.contains(id)) {
                    selected.add(id);
                }
            }
        } else {
            ArrayList<MediaItem> items = mSourceMediaSet.getMediaItem(0,
                    mSourceMediaSet.getMediaItemCount());
            for (MediaItem item : items) {
                Path id = item.getPath();
                if (!mClickedSet.contains(id)) {
                    selected.add(id);
                }
            }
        }
        return selected;
    }
}
