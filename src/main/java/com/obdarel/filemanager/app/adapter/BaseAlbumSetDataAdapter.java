/*
 * Base RecyclerView adapter for a grid of albums, built on an AlbumSetDataLoader over the media
 * set named by the fragment's "media-path" argument. The constructor reads the fragment arguments
 * and builds the loader, SelectionManager and ActionModeHandler, registering this adapter as
 * listener on the first two. The loader reports size, collapse and content changes, which update
 * mTotal and trigger notify calls. Binding widens the loader's active window around the visible
 * rows, then reads each position's media set, count and cover back from the loader. Selection mode
 * changes drive the ActionModeHandler and the activity's toolbar, menu and drawer, while
 * subclasses supply onClick and onLongClick and may return the other view types.
 */
package com.obdarel.filemanager.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.AbstractGalleryActivity;
import com.obdarel.filemanager.app.AbstractGalleryFragment;
import com.obdarel.filemanager.app.AlbumActivity;
import com.obdarel.filemanager.app.CollapseAlbumsActivity;
import com.obdarel.filemanager.app.GalleryApp;
import com.obdarel.filemanager.app.LoadingListener;
import com.obdarel.filemanager.app.data.AlbumSetDataLoader;
import com.obdarel.filemanager.app.fragment.GalleryFragment;
import com.obdarel.filemanager.app.view.AlbumItem;
import com.obdarel.filemanager.app.view.CollapseAlbumItem;
import com.obdarel.filemanager.data.DataManager;
import com.obdarel.filemanager.data.LocalAlbum;
import com.obdarel.filemanager.data.LocalMergeAlbum;
import com.obdarel.filemanager.data.MediaItem;
import com.obdarel.filemanager.data.MediaObject;
import com.obdarel.filemanager.data.MediaSet;
import com.obdarel.filemanager.data.Path;
import com.obdarel.filemanager.drm.gallery.DrmManager;
import com.obdarel.filemanager.ui.ActionModeHandler;
import com.obdarel.filemanager.ui.SelectionManager;

import java.util.Comparator;
import java.util.List;

/**
 * Abstract because View.OnClickListener and View.OnLongClickListener are implemented without
 * onClick or onLongClick here, so each subclass must provide them.
 */
public abstract class BaseAlbumSetDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener,
        View.OnLongClickListener,
        AlbumSetDataLoader.DataListener,
        LoadingListener,
        SelectionManager.SelectionListener {
    public static final String TAG = "BaseAlbumSetDataAdapter";

    protected static final int ADD_ITEM_INDEX = 0;
    /**
     * Passed to the AlbumSetDataLoader as its cache size when the loader is built.
     */
    protected static final int CACHE_SIZE = 64;

    /**
     * The base getItemViewType only ever returns VIEW_TYPE_ITEM, so the add header and collapse
     * tile appear only when a subclass overrides it.
     */
    protected static final int VIEW_TYPE_ADD = 0;
    protected static final int VIEW_TYPE_ITEM = 1;
    protected static final int VIEW_TYPE_COLLAPSE_ALBUM = 2;
    /**
     * Number of cover slots on the collapse tile; binding fills min(this, collapsed count) slots
     * and resets the remainder.
     */
    public static final int MAX_COLLAPSE_COVER_AMOUNT = 4;

    protected GalleryFragment mFragment;
    protected AbstractGalleryActivity mContext;
    protected AlbumSetDataLoader mLoader;

    /**
     * Row count reported to RecyclerView, set by onSizeChanged and onCollapseChanged; it is one
     * more than the loader size while the collapse tile is shown.
     */
    protected int mTotal;
    /**
     * Page state compared with ActionModeHandler.PAGE_ALBUM_SELECT to shift adapter positions by
     * one and handed to the action mode handler; it is never assigned in this class, so it stays 0
     * unless a subclass sets it.
     */
    protected int mState;

    protected GridLayoutManager mLayoutManager;

    protected SelectionManager mSelectionManager;
    protected ActionModeHandler mActionModeHandler;
    protected DataManager mDataManager;

    /**
     * Starts at 0 and changes only through setItemHeight.
     */
    protected int mItemHeight;
    protected boolean mGetContent;
    private String mPath;
    protected RecyclerView.LayoutParams mImageViewLayoutParams;
    protected CollapseAlbumItem mCollapseAlbumItem;
    protected boolean mShowCollapse = false;
    protected boolean mGetMultiContent;

    /**
     * Read from "media-id" with a default of 1.
     */
    protected int mId;

    /**
     * The fragment must have arguments, since the bundle is read without a null check; the layout
     * manager is later queried for visible positions and span count.
     */
    public BaseAlbumSetDataAdapter(GalleryFragment fragment, GridLayoutManager layoutManager) {
        mFragment = fragment;
        mLayoutManager = layoutManager;

        mContext = (AbstractGalleryActivity) fragment.getGalleryContext();
        Bundle data = fragment.getArguments();
        mPath = data.getString("media-path");
        mGetContent = data.getBoolean("get-content", false);
        mGetMultiContent = data.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);
        mId = data.getInt("media-id", 1);
        mImageViewLayoutParams =
                new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);

        // Must run after mGetContent and mPath are read, because it uses both.
        initManager(mPath);

        // Ids come from getItemId, which returns the position itself.
        setHasStableIds(true);
    }

    private void initManager(String path) {
        // Albums are flagged for update only when picking content
        if (mGetContent) {
            FileManagerApplication.getInstance().getDataManager().mNeedUpdateAlbums = true;
        } else {
            FileManagerApplication.getInstance().getDataManager().mNeedUpdateAlbums = false;
        }

        // The loader and the selection manager share this one media set, so selection paths match
        // the sets the loader returns.
        MediaSet mediaSet = mContext.getDataManager().getMediaSet(path);
        mLoader = new AlbumSetDataLoader(mContext, mediaSet, CACHE_SIZE);
        mLoader.setModelListener(this);
        mLoader.setLoadingListener(this);

        mSelectionManager = new SelectionManager(mContext, false);
        mSelectionManager.setSelectionListener(this);
        mSelectionManager.setSourceMediaSet(mediaSet);

        // Built last because it takes the already configured selection manager.
        mActionModeHandler = new ActionModeHandler(mContext, mFragment, mSelectionManager);
    }

    public boolean isInActionMode() {
        return mSelectionManager != null
                && mSelectionManager.inSelectionMode();
    }

    public void enterSelectionMode(boolean autoLeave) {
        mSelectionManager.setAutoLeaveSelectionMode(autoLeave);
        mSelectionManager.enterSelectionMode();
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so a row that moves to another position also gets a
        // different id.
        return position;
    }

    @Override
    public int getItemCount() {
        return mTotal;
    }

    public void resume() {
        Log.d(TAG, "resume");
        mLoader.resume();
    }

    public void pause() {
        Log.d(TAG, "pause");
        mLoader.pause();
    }

    /**
     * Only detaches both listeners so the loader stops calling back into this adapter; it does not
     * pause the loader.
     */
    public void destroy() {
        mLoader.setLoadingListener(null);
        mLoader.setModelListener(null);
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type outside the three handled cases.
        RecyclerView.ViewHolder holder = null;
        View itemView = null;
        switch (viewType) {
            case VIEW_TYPE_ADD:
                itemView = LayoutInflater.from(mContext)
                        .inflate(R.layout.new_album_header, parent, false);
                holder = new SectionViewHolder(itemView);

                itemView.setOnClickListener(this);
                break;
            case VIEW_TYPE_ITEM:
                itemView = LayoutInflater.from(mContext)
                        .inflate(R.layout.album_item, parent, false);
                holder = new AlbumViewHolder(itemView);

                itemView.setOnClickListener(this);
                // Long press is only wired when not picking content, so in picker mode a long
                // press cannot start selection mode.
                if (!mGetContent) {
                    itemView.setOnLongClickListener(this);
                }
                break;
            case VIEW_TYPE_COLLAPSE_ALBUM:
                itemView = LayoutInflater.from(mContext)
                        .inflate(R.layout.item_collapse_album, parent, false);
                holder = new CollapseViewHolder(itemView);

                itemView.setOnClickListener(this);
                break;
            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the position, so a subclass that overrides getItemViewType
        // also controls which branch binds the row.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_ADD:
                SectionViewHolder headerHolder = (SectionViewHolder) holder;
                headerHolder.mImageView.setImageResource(R.drawable.ic_add_album);
                break;
            case VIEW_TYPE_ITEM:
                // On the album picker page, adapter positions run one ahead of loader indices, so
                // the position is shifted down before it is used to index the loader.
                if (mState == ActionModeHandler.PAGE_ALBUM_SELECT) {
                    position--;
                }

                // With an empty loader the holder is left showing whatever it was last bound to.
                int size = mLoader.size();
                AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
                if (size > 0) {
                    setActiveWindow(size, position);
                    // Apply the current item height to the content view
                    AlbumItem contentItem = albumViewHolder.mContent;
                    // The content view takes the shared params, whose height is mItemHeight once
                    // setItemHeight has run and MATCH_PARENT before that.
                    if (contentItem.getLayoutParams().height != mItemHeight) {
                        contentItem.setLayoutParams(mImageViewLayoutParams);
                    }
                    contentItem.getCover().measure(mImageViewLayoutParams.width,
                            mImageViewLayoutParams.height);
                    setLayoutInfo(contentItem, position);
                }
                break;
            case VIEW_TYPE_COLLAPSE_ALBUM:
                CollapseViewHolder collapseViewHolder = (CollapseViewHolder) holder;
                // Keeps a reference to the most recently bound collapse tile.
                mCollapseAlbumItem = collapseViewHolder.mContent;
                mCollapseAlbumItem.enterSelectionMode(isInActionMode());
                // The collapsed sets are fetched again on every bind of the tile.
                List<MediaSet> mediaSetList = MediaSet.getCollapseMediaSet(mContext);
                int collapsedCount = mediaSetList.size();
                Log.e(TAG, "4675663" + "collapsedCount:" + collapsedCount + "time:" + System.currentTimeMillis());
                mCollapseAlbumItem.setAlbumItemCount(mContext.getResources().
                                                     getQuantityString(R.plurals.collapse_count,
																	   collapsedCount,
																	   collapsedCount));
                mCollapseAlbumItem.initAlbumSet();
                // For example, with 2 collapsed sets coverCount is 2, so slots 0 and 1 get the
                // first cover of each set.
                int coverCount = Math.min(MAX_COLLAPSE_COVER_AMOUNT, collapsedCount);
                for (int i = 0; i < coverCount; i++) {
                    MediaSet mediaSet = mediaSetList.get(i);
                    List<MediaItem> coverItemList = mediaSet.getCoverMediaItem();
                    // The cover list may be null or empty
                    if (coverItemList != null && coverItemList.size() > 0) {
                        MediaItem coverItem = coverItemList.get(0);
                        mFragment.loadThumbnail(coverItem, mCollapseAlbumItem.getCover(i));
                    }
                }

                // Continuing the example, i runs 0 and 1, resetting slots 3 and 2, so a recycled
                // tile never keeps covers from an earlier bind.
                if (coverCount < MAX_COLLAPSE_COVER_AMOUNT) {
                    for (int i = 0; i < MAX_COLLAPSE_COVER_AMOUNT - coverCount; i++) {
                        mCollapseAlbumItem.resetCover(MAX_COLLAPSE_COVER_AMOUNT - i - 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Derives the loader window from two spans before to four spans after both the bound position
     * and the visible range, clamped to [0, size]. The visible positions are shifted by diff so
     * they match loader indices on the album select page. Example: spanCount 3, position 10,
     * visible 6 to 14, diff 0 gives start min(4, 0) = 0 and end max(22, 26) = 26, clamped to size
     * 20, so the window is 0 to 20.
     */
    protected void setActiveWindow(int size, int position) {
        int diff = mState == ActionModeHandler.PAGE_ALBUM_SELECT ? 1 : 0;
        int start = mLayoutManager.findFirstVisibleItemPosition() - diff;
        int end = mLayoutManager.findLastVisibleItemPosition() - diff;
        int spanCount = mLayoutManager.getSpanCount();

        int contentStart = position - (spanCount * 2);
        int contentEnd = position + (spanCount * 4);

        // When nothing is laid out the first visible position is RecyclerView.NO_POSITION (-1), so
        // the window falls back to the bound position alone.
        if (mLayoutManager.findFirstVisibleItemPosition() >= 0) {
            contentStart = Math.min(contentStart, start - (spanCount * 2));
            contentEnd = Math.max(contentEnd, end + (spanCount * 4));
        }
        contentStart = Math.max(0, contentStart);
        contentEnd = Math.min(contentEnd, size);
        mLoader.setActiveWindow(contentStart, contentEnd);
    }

    /**
     * Under DataManager.LOCK, reuses and reloads any object already registered at parent's child
     * id and otherwise builds a new one. Type 2 and type 4 build a LocalAlbum with true and false
     * as the boolean argument, and type 6 merges the type 2 album under /local/image with the type
     * 4 album under /local/video, ordered by DataManager.sDateTakenComparator. Any other type
     * throws IllegalArgumentException with the type as its message.
     */
    private MediaSet getLocalAlbum(
            DataManager manager, int type, Path parent, int id, String name) {
        synchronized (DataManager.LOCK) {
            Path path = parent.getChild(id);
            MediaObject object = manager.peekMediaObject(path);
            MediaSet album = null;
            if (object != null) {
                album = (MediaSet) object;
                album.reload();
            } else {
                switch (type) {
                    case 2:
                        album = new LocalAlbum(path,
                                (GalleryApp) (mContext.getApplication()), id, true, name);
                        break;
                    case 4:
                        album = new LocalAlbum(path,
                                (GalleryApp) (mContext.getApplication()), id, false, name);
                        break;
                    case 6:
                        Comparator<MediaItem> comp = DataManager.sDateTakenComparator;
                        // The recursive calls take DataManager.LOCK again, which Java allows
                        // because the monitor is reentrant on the same thread.
                        album = new LocalMergeAlbum(path, comp, new MediaSet[]{
                                getLocalAlbum(manager, 2,
                                        Path.fromString("/local/image"), id, name),
                                getLocalAlbum(manager, 4,
                                        Path.fromString("/local/video"), id, name)
                        }, id);
                        break;
                    default:
                        throw new IllegalArgumentException(String.valueOf(type));
                }
            }
            return album;
        }
    }

    /**
     * Holds the loader's monitor while reading the media set, item count and cover for one
     * position, then binds them and the selection state to the view.
     */
    private void setLayoutInfo(AlbumItem albumItem, int position) {
        synchronized (mLoader) {
            MediaSet mediaSet = mLoader.getMediaSet(position);
            // The loader has no set at this position yet, so the view is left untouched.
            if (mediaSet == null) {
                return;
            }

            albumItem.initAlbumSet(mediaSet);

            int coverItemCount = mLoader.getTotalCount(position);
            albumItem.setAlbumItemCount(coverItemCount);
            MediaItem coverItem = mLoader.getCoverItem(position);
            albumItem.setSlotIndex(position);
            if (coverItem != null) {
                // DRM covers go through loadThumbnail when DRM is enabled, and all other covers
                // through loadAlbumCover.
                if (DrmManager.isDrmEnable
                        && coverItem.isDrm() == 1) {
                    mFragment.loadThumbnail(coverItem, albumItem.getCover());
                } else {
                    mFragment.loadAlbumCover(coverItem, albumItem.getCover());
                }
            }

            // isSelected means the page is in selection mode, which decides whether the selection
            // marker is shown, while setSelected carries this album's own checked state; without a
            // selection manager the marker is hidden.
            boolean isSelected = false;
            if (mSelectionManager != null) {
                isSelected = mSelectionManager.inSelectionMode();
                albumItem.setSelected(
                        mSelectionManager.isItemSelected(mediaSet.getPath()));
            }
            albumItem.showSelected(isSelected);
        }
    }

    /**
     * Rebuilds the shared layout params and rebinds every row only when the height actually
     * changes, and onBindViewHolder then applies the new params.
     */
    public void setItemHeight(int itemHeight) {
        if (itemHeight != mItemHeight) {
            mItemHeight = itemHeight;
            mImageViewLayoutParams =
                    new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, mItemHeight);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onContentChanged(int index) {
        // Refreshes just the one changed row instead of the whole grid.
        notifyItemChanged(index);
    }

    @Override
    public void onSizeChanged(int size) {
        // Skips the full rebind when the count is unchanged.
        if (mTotal != size) {
            mTotal = size;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onCollapseChanged(int size, boolean showCollapse) {
        // The collapse tile takes one extra row: a loader size of 5 with showCollapse true gives
        // mTotal 6. Unlike onSizeChanged, this always rebinds every row.
        mShowCollapse = showCollapse;
        if (mShowCollapse) {
            mTotal = size + 1;
        } else {
            mTotal = size;
        }

        notifyDataSetChanged();
    }

    @Override
    public void onLoadingStarted() {
        mFragment.showEmptyView(false);
    }

    @Override
    public void onLoadingFinished(boolean loadingFailed) {
        // Shows the empty view only when no rows were counted, whatever the value of
        // loadingFailed.
        mFragment.showEmptyView(mTotal == 0);
    }

    @Override
    public void onSelectionModeChange(int mode) {
        // Entering selection mode hides the action menu, locks the drawer closed and passes mState
        // to the handler before starting action mode. Leaving reverses these and finishes action
        // mode, and select all refreshes the supported operations. Each case rebinds every row so
        // the selection markers redraw.
        switch (mode) {
            case SelectionManager.ENTER_SELECTION_MODE:
                mContext.resetToolBarPosition();
                mContext.setActionMenuVisibility(View.GONE);
                mContext.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mActionModeHandler.setPageState(mState);
                mActionModeHandler.startActionMode();
                notifyDataSetChanged();
                break;
            case SelectionManager.LEAVE_SELECTION_MODE:
                mContext.setActionMenuVisibility(View.VISIBLE);
                mContext.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                mContext.resetToolBarPosition();
                mActionModeHandler.finishActionMode();
                notifyDataSetChanged();
                break;
            case SelectionManager.SELECT_ALL_MODE:
                mContext.resetToolBarPosition();
                mActionModeHandler.updateSupportedOperation();
                notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSelectionChange(Path path, boolean selected) {
        // The action mode title shows the selected count as plain digits.
        int count = mSelectionManager.getSelectedCount();
        mActionModeHandler.setTitle(String.valueOf(count));
        mActionModeHandler.updateSupportedOperation(path, selected);
    }

    /**
     * Returns RecyclerView.NO_POSITION when no row is fully visible.
     */
    public int getFirstPosition() {
        return mLayoutManager.findFirstCompletelyVisibleItemPosition();
    }

    /**
     * Opens the album page for the given media set.
     */
    protected void startAlbumPage(MediaSet mediaSet, int itemCount) {
        // The album page gets the path, name and item count, plus either the picking flags when
        // picking content or the album's file path otherwise.
        String path = mediaSet.getPath().toString();
        String name = mediaSet.getName();
        Bundle data = new Bundle();
        data.putString("media-path", path);
        data.putString("media-name", name);
        data.putInt("media-item-count", itemCount);
        Intent intent = new Intent(mContext, AlbumActivity.class);
        if (mGetContent) {
            data.putBoolean("get-content", mGetContent);
            data.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, mGetMultiContent);
        } else {
            data.putString("album_filepath", mediaSet.getAlbumFilePath());
        }
        intent.putExtras(data);
        mContext.startActivityForResult(intent, 107);
        mContext.overridePendingTransition(R.anim.slide_in_right_short, R.anim.slide_out_right_short);
    }

    protected void startCollapsePage() {
        startCollapsePage(false);
    }

    /**
     * Maps the current path to its collapsed counterpart: "/local/image" gives
     * "/local/collapsed_image", "/local/video" gives "/local/collapsed_video", and an empty or any
     * other path gives "/local/collapsed". The picking flags are always forwarded, and
     * "select-path" is added only when requested.
     */
    protected void startCollapsePage(boolean selectPath) {
        Bundle data = new Bundle();
        data.putBoolean("get-content", mGetContent);
        data.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, mGetMultiContent);
        String path = "/local/collapsed";
        if (!TextUtils.isEmpty(mPath)) {
            switch (mPath) {
                case "/local/all":
                case "/local/select/all":
                    path = "/local/collapsed";
                    break;
                case "/local/image":
                    path = "/local/collapsed_image";
                    break;
                case "/local/video":
                    path = "/local/collapsed_video";
                    break;
                default:
                    break;
            }
        }
        data.putString("media-path", path);
        if (selectPath) {
            data.putBoolean("select-path", true);
        }
        Intent intent = new Intent(mContext, CollapseAlbumsActivity.class);
        intent.putExtras(data);
        mContext.startActivityForResult(intent, 106);
    }

    /**
     * Proceeds only when AbstractGalleryFragment.checkClickable allows it, and uses the position
     * directly as the loader index.
     */
    protected void selectAlbum(int position) {
        if (AbstractGalleryFragment.checkClickable(mContext)) {
            MediaSet mediaSet = mLoader.getMediaSet(position);
            selectAlbum(mediaSet);
        }
    }

    /**
     * Returns the album's file path with a trailing slash as "path-return" with RESULT_OK and
     * finishes the activity; a null set or an empty path does nothing.
     */
    protected void selectAlbum(MediaSet mediaSet) {
        if (mediaSet != null) {
            String path = mediaSet.getAlbumFilePath();
            if (!TextUtils.isEmpty(path)) {
                Intent intent = new Intent();
                intent.putExtra("path-return", path + "/");
                mContext.setResult(Activity.RESULT_OK, intent);
                mContext.finish();
            }
        }
    }

    /**
     * Holder for the add album header, whose image is set to the add icon on bind.
     */
    protected class SectionViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;
        TextView mTextView;

        public SectionViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.new_album_header_img);
            mTextView = (TextView) itemView.findViewById(R.id.new_album_header_title);
        }
    }

    /**
     * Both this holder and CollapseViewHolder look up R.id.item but cast it to different types, so
     * each layout must hold the matching view under that id.
     */
    protected class AlbumViewHolder extends RecyclerView.ViewHolder {
        public AlbumItem mContent;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            mContent = (AlbumItem) itemView.findViewById(R.id.item);
        }
    }

    protected class CollapseViewHolder extends RecyclerView.ViewHolder {
        public CollapseAlbumItem mContent;

        public CollapseViewHolder(View itemView) {
            super(itemView);
            mContent = (CollapseAlbumItem) itemView.findViewById(R.id.item);
        }
    }
}
