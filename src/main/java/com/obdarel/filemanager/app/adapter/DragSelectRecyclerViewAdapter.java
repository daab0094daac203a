/*
 * Shows media rows from a SectionCursor in a RecyclerView grid, where header rows split the items
 * into sections and the other rows become photo or video tiles. Selection runs through a
 * SelectionManager and an ActionModeHandler, and this adapter listens to both. It also keeps
 * mSelectedSectionList, the adapter positions of headers whose items all count as selected. For
 * the STAGGERED state, setSpanList fills mSpanSizeMap and mItemHeightMap, keyed by item index
 * (adapter position minus the headers before it), and bindItemHolder, getSpanSize, the span lookup
 * and getItemHeight read those maps. The constructor runs create, setLayoutManager must come
 * before any span or scroll query, and a cursor must be swapped in before binding.
 */
package com.obdarel.filemanager.app.adapter;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images.ImageColumns;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.AbstractGalleryActivity;
import com.obdarel.filemanager.app.GalleryApp;
import com.obdarel.filemanager.app.fragment.FilterSelectionFragment;
import com.obdarel.filemanager.app.fragment.GalleryFragment;
import com.obdarel.filemanager.app.fragment.PhotoFragment;
import com.obdarel.filemanager.app.section.SectionCursor;
import com.obdarel.filemanager.app.section.SectionInfo;
import com.obdarel.filemanager.app.view.DragSelectRecyclerView;
import com.obdarel.filemanager.app.view.ImageInformation;
import com.obdarel.filemanager.app.view.MomentsHeaderItem;
import com.obdarel.filemanager.app.view.PhotoItem;
import com.obdarel.filemanager.data.DataManager;
import com.obdarel.filemanager.data.LocalImage;
import com.obdarel.filemanager.data.LocalVideo;
import com.obdarel.filemanager.data.MediaItem;
import com.obdarel.filemanager.data.MomentsNewAlbum;
import com.obdarel.filemanager.data.Path;
import com.obdarel.filemanager.image.ImageWorker;
import com.obdarel.filemanager.ui.ActionModeHandler;
import com.obdarel.filemanager.ui.SelectionManager;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract base whose hooks setLayoutInfo, checkConditions, updateFaceShowNum and updateAddress
 * have default bodies that subclasses may replace; the cursor it adapts is always cast to
 * SectionCursor.
 */
public abstract class DragSelectRecyclerViewAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder>
        implements SelectionManager.SelectionListener, ActionModeHandler.ActionModeListener, View.OnClickListener,
        View.OnLongClickListener, MomentsNewAlbum.ContentChangeListener {
    public static final String TAG = DragSelectRecyclerViewAdapter.class.getSimpleName();
    /**
     * View type returned for header rows; a header always fills a whole grid row.
     */
    protected static final int VIEW_TYPE_SECTION = 0;
    /**
     * View type for media rows, and also the fallback when no cursor is set.
     */
    protected static final int VIEW_TYPE_ITEM = 1;
    /**
     * Span used by non-staggered items, and also the value getCount returns when an item stands
     * alone in its row.
     */
    protected static final int DEFAULT_SPAN_SIZE = 1;
    /**
     * Sentinel for "no position"; selectRange treats index bounds at or below it as absent.
     */
    protected static final int INVALID_POSITION = -1;
    /**
     * Default selection budget. setSectionItemsSelected counts the items a header would add only
     * when mMaxCanSelectNum differs from this value.
     */
    protected static final int MAX_CAN_SELECT_SIZE = 10000;
    protected GalleryApp mApplication;
    protected AbstractGalleryActivity mContext;
    protected GalleryFragment mFragment;
    protected PhotoItem mItem;
    protected SelectionManager mSelectionManager;
    protected MomentsNewAlbum mMediaSet;
    protected ActionModeHandler mActionModeHandler;
    protected int mPageState;
    /**
     * Screen width divided by height; getCount folds it to at most 1 the first time it runs.
     */
    protected float mScreenRatio = 0;
    /**
     * One list of item width and height per section, in cursor order; setSpanList rebuilds it.
     */
    protected List<List<ImageInformation>> mValuesList = new ArrayList<List<ImageInformation>>();
    /**
     * Item index to span width, in a six-column scheme (a row's spans add up to 6), filled only by
     * setSpanList.
     */
    protected HashMap<Integer, Integer> mSpanSizeMap = new HashMap<Integer, Integer>();
    /**
     * Item index to pixel height for staggered tiles; bindItemHolder and getItemHeight unbox these
     * values directly.
     */
    protected HashMap<Integer, Integer> mItemHeightMap = new HashMap<Integer, Integer>();
    /**
     * Adapter position of the header that setSectionItemsSelected acts on.
     */
    protected int mSectionPosition = INVALID_POSITION;
    protected List<Integer> mSectionPositionList = new ArrayList<Integer>();
    /**
     * Header positions stored as Integer objects, so removals cast to Integer to remove by value
     * rather than by list index.
     */
    protected List<Integer> mSelectedSectionList = new ArrayList<Integer>();
    protected String mMediaPath;
    protected boolean mGetContent;
    protected int mHeaderHeight;
    protected DragSelectRecyclerView mRecyclerView;
    private static final int SCALE_SCREEN_WIDTH_EQUALS_HEIGHT = 1;
    /**
     * Last mode passed to onSelectionModeChange; onContentChange reapplies select-all when it
     * equals SELECT_ALL_MODE.
     */
    protected int mMode;
    protected int mMaxCanSelectNum = MAX_CAN_SELECT_SIZE;
    protected boolean mFromThirdApks;
    /**
     * When non-null, holds the file paths of the chosen items; bindSectionHolder and
     * setSectionItemsSelected check membership by file path.
     */
    protected ArrayList<String> mPhotoList;
    protected boolean mGetMultiContent;
    protected GridLayoutManager mLayoutManager;
    protected GalleryFragment.State mState = GalleryFragment.State.DAY;
    /**
     * Row counts returned by getCount: one, two or three items sharing a six-span row.
     */
    protected static final int ITEM_VIEW_ONE = 1;
    protected static final int ITEM_VIEW_TWO = 2;
    protected static final int ITEM_VIEW_THREE = 3;
    /**
     * Message code that refreshes one header after its address text changes; the header position
     * travels in msg.obj.
     */
    protected static final int MESSAGE_UPDATE_ADDRESS = 0;
    /**
     * Size limit for the recycled item-view pool, set in the constructor.
     */
    protected static final int MAX_RECYCLED_VIEW_SIZE = 50;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the adapter, and notifyItemChanged runs on that thread.
     */
    protected Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_UPDATE_ADDRESS:
                    // obj is the Integer that bindSectionHolder boxed into obtainMessage; the cast
                    // unboxes it back to the header position.
                    notifyItemChanged((int) msg.obj);
                    break;
                default:
                    break;
            }
        }

    };

    public DragSelectRecyclerViewAdapter(GalleryFragment c, DragSelectRecyclerView recyclerView) {
        // Starts with no cursor; getItemViewType treats a null cursor as all items until one is
        // swapped in.
        super(null);
        mContext = (AbstractGalleryActivity) c.getGalleryContext();
        mApplication = (GalleryApp) mContext.getApplication();
        // Stored as width over height and folded to at most 1 later, so portrait and landscape
        // screens of the same size give the same layout.
        mScreenRatio = (float) GalleryUtils.getScreenWidth(mContext) / GalleryUtils.getScreenHeight(mContext);
        mHeaderHeight = mContext.getResources().getDimensionPixelSize(R.dimen.moments_header_height);
        mFragment = c;
        mRecyclerView = recyclerView;
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(VIEW_TYPE_ITEM, MAX_RECYCLED_VIEW_SIZE);
        // The fragment must have arguments, since the bundle is read without a null check.
        Bundle bundle = c.getArguments();
        // Falls back to the moments set when no media path argument is given.
        mMediaPath = bundle.getString("media-path", "/local/moments");
        mGetContent = bundle.getBoolean("get-content", false);
        mGetMultiContent = bundle.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // create must run before setHasStableIds and any later call, because it creates mMediaSet,
        // mSelectionManager and mActionModeHandler, which almost every other method uses.
        create();
        setHasStableIds(true);
    }

    /**
     * Returns null both when no media set exists and when its path string is empty, so callers
     * test only for null.
     */
    public final String getAlbumPath() {
        String albumSetPath = null;
        if (mMediaSet != null) {
            albumSetPath = mMediaSet.getPath().toString();
            if (TextUtils.isEmpty(albumSetPath)) {
                albumSetPath = null;
            }
        }
        return albumSetPath;
    }

    public void create() {
        initDataManager();
    }

    /**
     * The media set found at mMediaPath must be a MomentsNewAlbum, or the cast throws. The adapter
     * registers itself here as content, selection and action-mode listener, and destroy undoes
     * each registration. The source set is given to the selection manager before the
     * ActionModeHandler is built around it.
     */
    private void initDataManager() {
        mMediaSet = (MomentsNewAlbum) mContext.getDataManager().getMediaSet(mMediaPath);
        mMediaSet.addContentChangeListener(this);
        mSelectionManager = new SelectionManager(mContext, false);
        mSelectionManager.setSourceMediaSet(mMediaSet);
        mActionModeHandler = new ActionModeHandler(mContext, mFragment, mSelectionManager);
        mSelectionManager.setSelectionListener(this);
        mActionModeHandler.setActionModeListener(this);
    }

    public void enterSelectionMode(boolean fromClickPhoto) {
        // The auto-leave flag is set before entering, so it applies to the selection session that
        // starts here.
        mSelectionManager.setAutoLeaveSelectionMode(fromClickPhoto);
        mSelectionManager.enterSelectionMode();
    }

    @Override
    public boolean onActionItemClicked(MenuItem item) {
        return mFragment.onOptionsItemSelected(item);
    }

    @Override
    public void onSelectionChange(Path path, boolean selected) {
        // The action bar title is the selected count as plain text, and the supported operations
        // are updated for the path that changed.
        final int count = mSelectionManager.getSelectedCount();
        mActionModeHandler.setTitle(String.valueOf(count));
        mActionModeHandler.updateSupportedOperation(path, selected);
    }

    @Override
    public void onSelectionModeChange(int mode) {
        // Entering selection mode hides the menu, locks the drawer shut and starts the action
        // mode, then rebinds every row so tiles and headers show their selection state. On
        // leaving, when monitorCloseEvent is true the activity finishes instead of restoring the
        // menu and drawer. Select-all marks every header selected.
        switch (mode) {
            case SelectionManager.ENTER_SELECTION_MODE:
                mContext.resetToolBarPosition();
                mContext.setActionMenuVisibility(View.GONE);
                mContext.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mActionModeHandler.setPageState(mPageState);
                mActionModeHandler.startActionMode();
                notifyDataSetChanged();
                if (ActionModeHandler.monitorCloseEvent(mActionModeHandler)) {
                    GalleryUtils.monitorCloseButton(mContext);
                }
                break;
            case SelectionManager.LEAVE_SELECTION_MODE:
                if (ActionModeHandler.monitorCloseEvent(mActionModeHandler)) {
                    mContext.finish();
                } else {
                    mContext.setActionMenuVisibility(View.VISIBLE);
                    mContext.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    mContext.resetToolBarPosition();
                    mActionModeHandler.finishActionMode();
                    mSelectedSectionList.clear();
                    notifyDataSetChanged();
                }
                break;
            case SelectionManager.SELECT_ALL_MODE:
                mContext.resetToolBarPosition();
                mActionModeHandler.updateSupportedOperation();
                selectAllSection();
                break;
        }
        // Recorded after the switch, so onContentChange sees the latest mode.
        mMode = mode;
    }

    /**
     * Must be called before getSpanCount, getFirstPosition, initLocation or
     * setSectionItemsSelected, all of which use mLayoutManager without a null check.
     */
    public void setLayoutManager(GridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        new CustomSpanSize().setSpanIndexCacheEnabled(true);
        // Installs the lookup that gives headers the full row and staggered items their
        // precomputed spans.
        mLayoutManager.setSpanSizeLookup(new CustomSpanSize());
    }

    public void resume() {
        Log.d(TAG, "resume");
        mActionModeHandler.resume();
        // Outside selection mode there is no count to refresh.
        if (isInActionMode()) {
            mActionModeHandler.refreshSelectedCount();
        }
    }

    public void pause() {
        Log.d(TAG, "pause");
        mActionModeHandler.pause();
    }

    /**
     * Clears the listeners that initDataManager set and stops listening for content changes on the
     * media set.
     */
    public void destroy() {
        mActionModeHandler.setActionModeListener(null);
        mActionModeHandler.destroy();
        mSelectionManager.setSelectionListener(null);
        mMediaSet.removeContentChangeListener(this);
    }

    /**
     * Unchecked cast; any cursor swapped into this adapter must be a SectionCursor.
     */
    @Override
    public SectionCursor<SectionInfo> getCursor() {
        return (SectionCursor<SectionInfo>) super.getCursor();
    }

    /**
     * Optionally provide a view type for a given position in the cursor.
     */
    @Override
    public int getItemViewType(int currentPosition) {
        // Header rows are found by the cursor's isSection test on the adapter position.
        final int viewType;
        final SectionCursor<SectionInfo> cursor = getCursor();
        if (cursor != null) {
            boolean isSection = cursor.isSection(currentPosition);
            viewType = isSection ? VIEW_TYPE_SECTION : VIEW_TYPE_ITEM;
        } else {
            viewType = VIEW_TYPE_ITEM;
        }
        return viewType;
    }

    @Override
    public long getItemId(int position) {
        // Stable ids: a header takes the hash of its time text and an item takes the id from the
        // cursor row, so the two kinds of row come from different sources.
        long headerId = 0;
        int type = getItemViewType(position);
        switch (type) {
            case VIEW_TYPE_SECTION:
                SectionInfo section = getSectionForPosition(position);
                headerId = section.getTime().hashCode();
                break;
            default:
                headerId = super.getItemId(position);
                break;
        }
        return headerId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Headers accept both click and long click. Items always accept a click, but accept a long
        // click only when the screen is not picking content, or when multiple picks are allowed.
        RecyclerView.ViewHolder vh = null;
        switch (viewType) {
            case VIEW_TYPE_SECTION:
                View keyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.moments_header_item, parent,
                        false);
                vh = new SectionHolder(keyView);
                keyView.setOnClickListener(this);
                keyView.setOnLongClickListener(this);
                break;
            case VIEW_TYPE_ITEM:
                View backgroundView = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent,
                        false);
                vh = new ItemHolder(backgroundView);
                backgroundView.setOnClickListener(this);
                if (!mGetContent || mGetMultiContent) {
                    backgroundView.setOnLongClickListener(this);
                }
                break;
            default:
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolderCursor(RecyclerView.ViewHolder holder, Cursor cursor) {

        // The holder is stored as the view tag, so the click listeners can get the holder back
        // from the clicked view.
        holder.itemView.setTag(holder);
        // The base adapter has already moved the cursor to the row being bound, so its position is
        // the adapter position.
        final int position = cursor.getPosition();
        int viewType = getItemViewType(position);
        SectionCursor<SectionInfo> sectionCursor = getCursor();
        switch (viewType) {
            case VIEW_TYPE_SECTION:
                bindSectionHolder((SectionHolder) holder, sectionCursor, position);
                break;
            case VIEW_TYPE_ITEM:
                bindItemHolder((ItemHolder) holder, sectionCursor, position);
                break;
            default:
                break;
        }
    }

    /**
     * The address listener captures this header's position and posts MESSAGE_UPDATE_ADDRESS, so
     * that row is rebound on the handler's thread when the address changes. When mPhotoList has
     * entries, the header counts as selected only if every item of its section that resolves to a
     * media item has its file path in mPhotoList. Media objects that cannot be found count as
     * selected.
     */
    protected void bindSectionHolder(SectionHolder holder, SectionCursor<SectionInfo> cursor, final int position) {
        MomentsHeaderItem content = holder.mContent;
        content.setPosition(position);
        SectionInfo section = cursor.getSection(position);
        section.setSelectIcon(content.getSelectIcon());
        section.setOnAddressChangedListener(new SectionInfo.AddressChangedListener() {

            @Override
            public void onAddressChange() {
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_UPDATE_ADDRESS, position));
            }

        });
        boolean isSelected = mSelectedSectionList.contains(position);
        if (mPhotoList != null && mPhotoList.size() > 0) {
            // Works out the item index with i - currentPosition - 1, where currentPosition is the
            // number of headers before this one. With headers at [0, 5], header 5 has
            // currentPosition 1, so position 6 reads ids[4], the item just after the four items at
            // positions 1 to 4.
            int startPosition = position + 1;
            mSectionPositionList = cursor.getSectionPositionList();
            int endPosition = getSectionEndPosition(position, mSectionPositionList);
            int currentPosition = mSectionPositionList.indexOf(position);
            DataManager dataManager = mContext.getDataManager();
            List<Long> ids = cursor.getIDList();
            for (int i = startPosition; i <= endPosition; i++) {
                // Moves the shared cursor off the row being bound, because getParentPath reads the
                // media type from the current row.
                cursor.moveToPosition(i);
                // Stops once the id list is too short for this position.
                if (ids.size() < i - currentPosition) {
                    break;
                }
                Long id = ids.get(i - currentPosition - 1);
                Path parentPath = getParentPath(cursor);
                Path path = parentPath.getChild(id);
                MediaItem mediaItem = (MediaItem) dataManager.getMediaObject(path);
                if (mediaItem != null && !mPhotoList.contains(mediaItem.getFilePath())) {
                    isSelected = false;
                    break;
                } else {
                    isSelected = true;
                }
            }
            // Brings mSelectedSectionList in line with what the scan found, so later reads of the
            // list agree with the checkbox shown.
            if (isSelected && !mSelectedSectionList.contains(position)) {
                mSelectedSectionList.add(position);
            } else if (!isSelected && mSelectedSectionList.contains(position)) {
                mSelectedSectionList.remove((Integer) position);
            }
        }
        content.setSelected(isSelected);
        // The header checkbox is visible only while in selection mode and only when the action
        // mode handler allows date selection.
        if (ActionModeHandler.showDateSelect(mActionModeHandler)) {
            content.showSelected(mSelectionManager.inSelectionMode());
        } else {
            content.showSelected(false);
        }
        content.setTime(section.getTime());
        updateAddress(content, section);
    }

    /**
     * In STAGGERED state the tile height comes from mItemHeightMap under the item index; for
     * example, position 7 with two headers before it uses key 5. Other states mark the tile square
     * and keep its layout height.
     */
    protected void bindItemHolder(ItemHolder holder, SectionCursor<SectionInfo> cursor, final int position) {
        PhotoItem content = holder.mContent;
        MediaItem item = createItem(cursor, mApplication);
        item.setState(mState);
        content.setPosition(position);
        content.setMediaItem(item);
        boolean isStaggered = mState == GalleryFragment.State.STAGGERED;
        content.setSquare(!isStaggered);
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) content.getLayoutParams();
        int headerNum = countHeaderSize(position);
        if (isStaggered) {
            layoutParams.height = mItemHeightMap.get(position - headerNum);
            content.setLayoutParams(layoutParams);
        } else {
            content.setLayoutParams(layoutParams);
        }
        setLayoutInfo(content, position - headerNum, item);
    }

    protected void setLayoutInfo(PhotoItem content, int absPosition, MediaItem item) {
    }

    /**
     * The media type in column 3 decides between an image and a video; every type that is not an
     * image is built as a LocalVideo.
     */
    protected MediaItem createItem(Cursor cursor, GalleryApp app) {
        MediaItem item = null;
        // column 3 holds the media type
        boolean isImage = FileColumns.MEDIA_TYPE_IMAGE == cursor.getInt(3);
        int columnId = cursor.getColumnIndex(ImageColumns._ID);
        long id = cursor.getLong(columnId);
        Path parent = isImage ? LocalImage.ITEM_PATH : LocalVideo.ITEM_PATH;
        Path childPath = parent.getChild(id);
        item = isImage ? new LocalImage(childPath, app, cursor, true) : new LocalVideo(childPath, app, cursor, true);
        return item;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (ItemHolder.class.isInstance(holder)) {
            PhotoItem photoItem = (PhotoItem) holder.itemView;
            ImageView content = photoItem.getContent();
            ImageWorker.cancelWork(content);
        }
        super.onViewRecycled(holder);
    }

    /**
     * Clamps the position into the adapter range: -3 becomes 0, and 25 becomes 19 when there are
     * 20 rows. With no rows, the position ends up as -1.
     */
    public SectionInfo getSectionForPosition(int position) {
        if (position < 0) {
            position = 0;
        }
        int items = getItemCount();
        if (position >= items) {
            position = items - 1;
        }
        return getDateOrPathSection(position);
    }

    private SectionInfo getDateOrPathSection(int position) {
        return getCursor().getSection(position);
    }

    /**
     * Drag selection around the anchor start, where indexStart and indexEnd bound the range
     * touched earlier. toggleRange(i, false) selects an unselected tile and toggleRange(i, true)
     * clears a selected one, and the anchor itself is never toggled here. For start 3, end 6 and
     * indexEnd 9, tiles 4 to 6 are selected and 7 to 9 are cleared. Only tiles that have a view
     * holder are affected.
     */
    public void selectRange(int start, int end, int indexStart, int indexEnd) {
        if (start == end) {
            for (int i = indexStart; i <= indexEnd; i++) {
                if (i != start)
                    toggleRange(i, true);
            }
            // if end < start,need deselect
        }
        // When dragging upward, tiles from end up to start are selected, and whatever lies outside
        // that range but inside the earlier bounds is cleared.
        if (end < start) {
            for (int i = end; i <= start; i++) {
                if (i != start)
                    toggleRange(i, false);
            }

            if (indexStart > INVALID_POSITION && indexStart < end) {
                for (int i = indexStart; i < end; i++) {
                    if (i != start)
                        toggleRange(i, true);
                }
            }
            if (indexEnd > INVALID_POSITION) {

                for (int i = start + 1; i <= indexEnd; i++)
                    toggleRange(i, true);

            }
        } else {

            for (int i = start; i <= end; i++) {
                if (i != start)
                    toggleRange(i, false);
            }
            if (indexEnd > INVALID_POSITION && indexEnd > end) {

                for (int i = end + 1; i <= indexEnd; i++) {
                    if (i != start)
                        toggleRange(i, true);

                }
            }
            if (indexStart > INVALID_POSITION) {
                for (int i = indexStart; i < start; i++)
                    toggleRange(i, true);
            }

        }

        // Sets each header's state again from the tiles that are on screen. A header is unmarked
        // at the first visible unselected tile, and marked only when its last tile has a view and
        // every visible tile seen so far is selected. Tiles without a holder are skipped.
        mSectionPositionList = getSectionPositionList();
        for (int i = 0; i < mSectionPositionList.size(); i++) {
            int endsp = 0;
            if (i < mSectionPositionList.size() - 1) {
                endsp = mSectionPositionList.get(i + 1) - 1;
            } else {
                endsp = getItemCount() - 1;
            }
            int startsp = mSectionPositionList.get(i);
            for (int j = startsp + 1; j <= endsp; j++) {
                RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForLayoutPosition(j);
                PhotoItem item = null;
                if (holder != null) {
                    View view = holder.itemView;
                    if (view instanceof PhotoItem) {
                        item = (PhotoItem) view;
                    }
                }
                if (item != null) {
                    Path path = item.getMediaItem().getPath();
                    if (!mSelectionManager.isItemSelected(path)) {
                        if (mSelectedSectionList.contains(startsp)) {
                            mSelectedSectionList.remove((Integer) startsp);
                        }
                        break;
                    } else {
                        if (j >= endsp && !mSelectedSectionList.contains(startsp)) {
                            mSelectedSectionList.add(startsp);
                        }

                    }
                }
            }
            // The header icon is enabled to match the list, and the header row is rebound.
            ImageView sectionIcon = getCursor().getSection(startsp).getSectionIcon();
            if (sectionIcon != null) {
                sectionIcon.setEnabled(mSelectedSectionList.contains(startsp));
                notifyItemChanged(startsp);
            }
        }
    }

    /**
     * Toggles only when the tile's current state differs from the one requested, that is, when
     * select is false and the tile is unselected, or select is true and it is selected.
     * checkConditions can veto the toggle. Positions without a PhotoItem view are ignored.
     */
    private void toggleRange(int position, boolean select) {
        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForLayoutPosition(position);
        PhotoItem item = null;
        if (holder != null) {
            View view = holder.itemView;
            if (view instanceof PhotoItem) {
                item = (PhotoItem) view;
            }
        }
        if (item != null) {
            Path path = item.getMediaItem().getPath();
            boolean isItemSelected = mSelectionManager.isItemSelected(path);
            if ((select && !isItemSelected) || (!select && isItemSelected)) {
                return;
            }
            if (checkConditions(item, path)) {
                return;
            }
            mSelectionManager.toggle(path);
            item.setSelected(mSelectionManager.isItemSelected(path));
        }
    }

    /**
     * Hook that returns true to block a toggle; the default blocks nothing.
     */
    protected boolean checkConditions(PhotoItem item, Path path) {
        return false;
    }

    /**
     * Returns the header just before the tile's position; v must be a PhotoItem, or the cast
     * throws. With headers [0, 5, 12], position 7 gives 5, and positions past 12 reach the last
     * entry and give 12. An empty list gives 0.
     */
    public int getSectionPosition(List<Integer> list, View v) {
        int headPosition = 0;
        int listSize = list.size();
        for (int i = 0; i < listSize; i++) {
            if (listSize == i + 1) {
                headPosition = list.get(i);
                break;
            }
            if (list.get(i) < ((PhotoItem) v).getPosition() && list.get(i + 1) > ((PhotoItem) v).getPosition()) {
                headPosition = list.get(i);
                break;
            }
        }
        return headPosition;
    }

    /**
     * Returns the position just before the next header, or the last adapter position for the final
     * section. With headers [0, 5, 12] and 20 rows, header 5 gives 11 and header 12 gives 19.
     */
    public int getSectionEndPosition(int sectionHead, List<Integer> sectionStartIndexes) {
        int indexOfSectionHead = sectionStartIndexes.indexOf(sectionHead);
        int sectionEndPosition = 0;
        if (indexOfSectionHead < sectionStartIndexes.size() - 1) {
            sectionEndPosition = sectionStartIndexes.get(indexOfSectionHead + 1) - 1;
        } else {
            sectionEndPosition = getItemCount() - 1;
        }
        return sectionEndPosition;
    }

    /**
     * The budget left for this header is the cap minus what is already chosen, counted from
     * mPhotoList when it is present. A cap of 9 with 4 chosen leaves 5.
     */
    protected boolean setSectionItemsSelected(int maxCanSelectNum) {
        if (mPhotoList != null) {
            mMaxCanSelectNum = maxCanSelectNum - mPhotoList.size();
        } else {
            mMaxCanSelectNum = maxCanSelectNum - mSelectionManager.getSelectedCount();
        }
        return setSectionItemsSelected();
    }

    /**
     * The caller must already have added or removed mSectionPosition in mSelectedSectionList,
     * since that membership decides whether the header's items are selected or cleared. Returns
     * true when selecting would go over the budget; the header is then unmarked and nothing
     * changes. Returns false once the items have been updated and every row rebound.
     */
    protected boolean setSectionItemsSelected() {
        int startPosition = mSectionPosition + 1;
        PhotoItem item = null;
        int needSelectCount = 0;
        boolean isSectionSelected = mSelectedSectionList.contains(mSectionPosition);
        final SectionCursor<SectionInfo> cursor = getCursor();
        mSectionPositionList = cursor.getSectionPositionList();
        int currentPosition = mSectionPositionList.indexOf(mSectionPosition);
        int endPosition = getSectionEndPosition(mSectionPosition, mSectionPositionList);
        DataManager dataManager = mContext.getDataManager();
        // Items that would be newly selected are counted only when a budget other than the default
        // applies. Paths already in mPhotoList do not count.
        if (isSectionSelected && mMaxCanSelectNum != MAX_CAN_SELECT_SIZE) {
            for (int i = startPosition; i <= endPosition; i++) {
                cursor.moveToPosition(i);
                RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForLayoutPosition(i);
                if (holder != null) {
                    View view = holder.itemView;
                    if (view instanceof PhotoItem) {
                        item = (PhotoItem) view;
                    }
                }
                if (item != null) {
                    List<Long> ids = cursor.getIDList();
                    if (ids.size() < i - currentPosition) {
                        break;
                    }
                    Long id = ids.get(i - currentPosition - 1);
                    Path parentPath = getParentPath(cursor);
                    Path path = parentPath.getChild(id);
                    if (isSectionSelected && !mSelectionManager.isItemSelected(path)) {
                        if (mPhotoList != null) {
                            MediaItem mediaItem = (MediaItem) dataManager.getMediaObject(path);
                            if (mediaItem != null) {
                                String filePath = mediaItem.getFilePath();
                                if (!mPhotoList.contains(filePath)) {
                                    needSelectCount++;
                                }
                            }
                        } else {
                            needSelectCount++;
                        }
                    }
                }
            }
        }
        // A budget of zero or below rejects any header selection, and so does a need larger than
        // the budget; for example, 7 needed against 5 left is rejected.
        if (isSectionSelected && (mMaxCanSelectNum <= 0 || needSelectCount > mMaxCanSelectNum)) {
            mSelectedSectionList.remove((Integer) mSectionPosition);
            return true;
        } else {
            for (int i = startPosition; i <= endPosition; i++) {
                cursor.moveToPosition(i);
                RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForLayoutPosition(i);
                if (holder != null) {
                    View view = holder.itemView;
                    if (view instanceof PhotoItem) {
                        item = (PhotoItem) view;
                    }
                }
                if (item != null) {
                    List<Long> ids = cursor.getIDList();
                    if (ids.size() < i - currentPosition) {
                        break;
                    }
                    Long id = ids.get(i - currentPosition - 1);
                    Path parentPath = getParentPath(cursor);
                    Path path = parentPath.getChild(id);
                    // When mPhotoList is used, it is kept in step by file path. A
                    // FilterSelectionFragment opened from another app also receives the updated
                    // array.
                    if (mPhotoList != null) {
                        MediaItem mediaItem = (MediaItem) dataManager.getMediaObject(path);
                        if (mediaItem != null) {
                            String filePath = mediaItem.getFilePath();
                            if (isSectionSelected) {
                                if (!mPhotoList.contains(filePath)) {
                                    mPhotoList.add(filePath);
                                }
                            } else {
                                if (mPhotoList.contains(filePath)) {
                                    mPhotoList.remove(filePath);
                                }
                            }
                            if (mFromThirdApks && mFragment instanceof FilterSelectionFragment) {
                                ((FilterSelectionFragment) mFragment)
                                        .setSelectedPhoto(mPhotoList.toArray(new String[mPhotoList.size()]));
                            }
                        }
                    }
                    // Items already in the target state are skipped, but the last item still
                    // reports through onSelectionChange so the title and operations refresh.
                    if (isSectionSelected && mSelectionManager.isItemSelected(path) || !isSectionSelected
                            && !mSelectionManager.isItemSelected(path)) {
                        if (i == endPosition) {
                            onSelectionChange(path, mSelectionManager.isItemSelected(path));
                        }
                        continue;
                    }
                    // Only the section's last item passes true to toggleSection; earlier items
                    // refresh the title on each step.
                    if (i == endPosition) {
                        mSelectionManager.toggleSection(path, true);
                    } else {
                        mSelectionManager.toggleSection(path, false);
                        mActionModeHandler.setTitle(String.valueOf(mSelectionManager.getSelectedCount()));
                    }
                    // Tile views are refreshed only up to two rows of spans past the last visible
                    // position. With the last visible at 40 and 6 spans, positions below 52 are
                    // updated, and notifyDataSetChanged covers the rest.
                    if (i < mLayoutManager.findLastVisibleItemPosition() + getSpanCount() * 2) {
                        item.setSelected(mSelectionManager.isItemSelected(path));
                    }
                }
            }
            if (mPhotoList != null) {
                int selectCount = mPhotoList.size();
                updateFaceShowNum(selectCount);
                mActionModeHandler.setTitle(String.valueOf(selectCount));
            }
            notifyDataSetChanged();
            return false;
        }
    }

    /**
     * Hook given the count chosen through mPhotoList; the default does nothing.
     */
    public void updateFaceShowNum(int selectedCount) {
    }

    /**
     * Reads the cursor's current row, so the caller must move the cursor to an item row first.
     */
    public Path getParentPath(SectionCursor<SectionInfo> cursor) {
        // column 3 holds the media type
        int mediaType = cursor.getInt(3);
        boolean isImage = FileColumns.MEDIA_TYPE_IMAGE == mediaType;
        return isImage ? LocalImage.ITEM_PATH : LocalVideo.ITEM_PATH;
    }

    protected List<Integer> getSectionPositionList() {
        return getCursor().getSectionPositionList();
    }

    public boolean isInActionMode() {
        // Safe to call before initDataManager has created the selection manager.
        return mSelectionManager != null && mSelectionManager.inSelectionMode();
    }

    /**
     * Returns how many items starting at item index i share a row. firstPosition is the index of
     * the section's first item. Only the section's last item always stands alone. A trio is tried
     * only when at least three items follow i, and a pair only when at least two follow. In a
     * section of 3 items, the first two can pair but can never form a trio. Ratio equality in the
     * trio test is exact float comparison.
     */
    protected int getCount(int i, int index, int firstPosition) {
        int count = DEFAULT_SPAN_SIZE;
        // mScreenRatio is the width/height ratio, folded here to at most 1. So 1920/1080 = 1.78
        // becomes 0.5625, the same as a portrait 1080x1920. This rewrites the field on first use.
        if (mScreenRatio > SCALE_SCREEN_WIDTH_EQUALS_HEIGHT) {
            mScreenRatio = SCALE_SCREEN_WIDTH_EQUALS_HEIGHT / mScreenRatio;
        }
        List<ImageInformation> values = mValuesList.get(index);
        if (i < values.size() + firstPosition - 1) {
            float A = (float) values.get(i - firstPosition).getWidth() / values.get(i - firstPosition).getHeight();
            if (i < values.size() + firstPosition - 3) {
                float B = (float) values.get(i - firstPosition + 1).getWidth()
                        / values.get(i - firstPosition + 1).getHeight();
                float C = (float) values.get(i - firstPosition + 2).getWidth()
                        / values.get(i - firstPosition + 2).getHeight();
                // Three in a row needs two equal ratios, the odd one within a factor of 1/3 to 2
                // of them, and a summed ratio 2-4 times mScreenRatio. On a 0.5625 screen that range
                // is 1.125 to 2.25, so three 0.75 portraits (2*0.75 + 0.75 = 2.25) qualify.
                if (A == B && 0.33333 <= (A / C) && (A / C) <= 2 && mScreenRatio * 2 <= 2 * A + C && 2 * A + C <= mScreenRatio * 4) {
                    return ITEM_VIEW_THREE;
                } else if (A == C && 0.33333 <= A / B && A / B <= 2 && mScreenRatio * 2 <= 2 * A + B && 2 * A + B <= mScreenRatio * 4) {
                    return ITEM_VIEW_THREE;
                } else if (B == C && 0.33333 <= B / A && B / A <= 2 && mScreenRatio * 2 <= 2 * B + A && 2 * B + A <= mScreenRatio * 4) {
                    return ITEM_VIEW_THREE;
                }
            }
            if (i < values.size() + firstPosition - 2) {
                float B = (float) values.get(i - firstPosition + 1).getWidth()
                        / values.get(i - firstPosition + 1).getHeight();
                // Two in a row needs ratios within a factor of 4 and a summed ratio of 2 to 4 times
                // mScreenRatio. Two 4:3 landscapes (1.33 + 1.33 = 2.67) fail on a 0.5625 screen, whose
                // upper bound is 2.25.
                if (0.25 <= (A / B) && (A / B) <= 4 && mScreenRatio * 2 <= A + B && A + B <= mScreenRatio * 4) {
                    count = ITEM_VIEW_TWO;
                }
            }
        }
        return count;
    }

    /**
     * Rebuilds the staggered layout from the whole cursor. Rows are split into sections at
     * headers, rows are chosen by getCount, and each item index gets a span out of 6 and a pixel
     * height. Must run after a new cursor arrives and before staggered binding, since missing keys
     * throw when unboxed.
     */
    public synchronized void setSpanList() {
        if (mValuesList.size() != 0) {
            mValuesList.clear();
            mSpanSizeMap.clear();
            mItemHeightMap.clear();
        }
        int screenWidth = GalleryUtils.getScreenWidth(mContext);
        int screenHeight = GalleryUtils.getScreenHeight(mContext);
        SectionCursor<SectionInfo> cursor = getCursor();
        if (cursor != null) {
            cursor.moveToFirst();
            List<ImageInformation> list = new ArrayList<ImageInformation>();

            for (int i = 0; i < cursor.getCount(); i++) {
                if (cursor.isSection(i)) {
                    if (list.size() > 0) {
                        mValuesList.add(list);
                    }
                    list = new ArrayList<ImageInformation>();
                } else {
                    cursor.moveToPosition(i);
                    // columns 10 and 11 hold the media width and height
                    int width = cursor.getInt(10);
                    int height = cursor.getInt(11);
                    // A row with no size recorded is treated as a square of half the screen
                    // height.
                    if (width == 0 || height == 0) {
                        width = screenHeight / 2;
                        height = screenHeight / 2;
                    }
                    list.add(new ImageInformation(width, height));
                }
            }

            if (list.size() > 0) {
                mValuesList.add(list);
            }
            // firstPosition keeps growing across sections, so map keys are item indexes over the
            // whole list, not offsets within a section.
            int firstPosition = 0;
            for (int index = 0; index < mValuesList.size(); index++) {
                int i = firstPosition;
                list = mValuesList.get(index);
                firstPosition += list.size();
                while (i < firstPosition) {
                    int w = list.get(i - (firstPosition - list.size())).getWidth();
                    int h = list.get(i - (firstPosition - list.size())).getHeight();
                    // Integer division, so A is at least 1 exactly when the width is at least the
                    // height; for example, 4000/3000 gives 1 and 3000/4000 gives 0.
                    float A = w / h;
                    switch (getCount(i, index, firstPosition - list.size())) {
                        case DEFAULT_SPAN_SIZE:
                            // A single landscape tile fills the width at its own aspect; 4000x3000
                            // on a 1080-wide screen gets 810. A single portrait tile gets three
                            // fifths of the screen height, 1152 on a 1920-high screen.
                            if (A >= 1) {
                                mItemHeightMap.put(i, screenWidth * h / w);
                            } else {
                                mItemHeightMap.put(i, screenHeight * 3 / 5);
                            }
                            mSpanSizeMap.put(i, 6);
                            i += 1;

                            break;

                        case ITEM_VIEW_TWO:
                            float B = (float) list.get(i - (firstPosition - list.size()) + 1).getWidth()
                                    / list.get(i - (firstPosition - list.size()) + 1).getHeight();
                            // A landscape followed by a portrait splits the row 4 and 2, with the
                            // height taken from the first tile at two thirds of the width. On a
                            // 1080-wide screen a 4000x3000 tile gives 540. The reverse order
                            // splits 2 and 4, and any other pair splits 3 and 3 at half width.
                            if (A >= 1 && B < 1) {
                                mItemHeightMap.put(i, screenWidth * 2 * h / (w * 3));
                                mItemHeightMap.put(i + 1, screenWidth * 2 * h / (w * 3));
                                mSpanSizeMap.put(i, 4);
                                mSpanSizeMap.put(i + 1, 2);
                            } else if (A < 1 && B >= 1) {
                                mItemHeightMap.put(i, screenWidth * h / (w * 3));
                                mItemHeightMap.put(i + 1, screenWidth * h / (w * 3));
                                mSpanSizeMap.put(i, 2);
                                mSpanSizeMap.put(i + 1, 4);
                            } else {
                                mItemHeightMap.put(i, screenWidth * h / (w * 2));
                                mItemHeightMap.put(i + 1, screenWidth * h / (w * 2));
                                mSpanSizeMap.put(i, 3);
                                mSpanSizeMap.put(i + 1, 3);
                            }
                            i += 2;
                            break;
                        case ITEM_VIEW_THREE:
                            // Integer division again, so only a tile at least four times taller
                            // than wide makes the trio one third of the screen height. Otherwise
                            // each tile gets the first tile's height at a third of the width.
                            if (h / w > 3) {
                                mItemHeightMap.put(i, screenHeight / 3);
                                mItemHeightMap.put(i + 1, screenHeight / 3);
                                mItemHeightMap.put(i + 2, screenHeight / 3);
                            } else {
                                mItemHeightMap.put(i, screenWidth * h / (w * 3));
                                mItemHeightMap.put(i + 1, screenWidth * h / (w * 3));
                                mItemHeightMap.put(i + 2, screenWidth * h / (w * 3));
                            }
                            mSpanSizeMap.put(i, 2);
                            mSpanSizeMap.put(i + 1, 2);
                            mSpanSizeMap.put(i + 2, 2);
                            i += 3;
                            break;

                        default:
                    }
                }
            }
        }

    }

    /**
     * Headers span the full row. In STAGGERED mode an item index (the position less the headers
     * before it) equal to the map size reuses the previous index's span. Every other index needs
     * an entry, because a missing key unboxes null and throws.
     */
    public int getSpanSize(int position) {
        int spanSize = DEFAULT_SPAN_SIZE;
        if (getItemViewType(position) == VIEW_TYPE_SECTION) {
            spanSize = getSpanCount();
        } else if (mState == GalleryFragment.State.STAGGERED) {
            int headerNum = countHeaderSize(position);
            if (position - headerNum == mSpanSizeMap.size()) {
                // With 10 entries (keys 0 to 9), item index 10 reuses the span stored under key 9.
                spanSize = mSpanSizeMap.get(position - headerNum - 1);
            } else {
                spanSize = mSpanSizeMap.get(position - headerNum);
            }
        }
        return spanSize;
    }

    /**
     * Depends on setLayoutManager having been called.
     */
    public int getSpanCount() {
        return mLayoutManager.getSpanCount();
    }

    /**
     * Gives -1 when no item is fully visible, as GridLayoutManager reports.
     */
    public int getFirstPosition() {
        return mLayoutManager.findFirstCompletelyVisibleItemPosition();
    }

    /**
     * Same rule as getSpanSize; non-staggered items take one span.
     */
    private class CustomSpanSize extends GridLayoutManager.SpanSizeLookup {

        /**
         * Registered through setLayoutManager, so this is what the grid asks for each position
         * while laying out.
         */
        @Override
        public int getSpanSize(int position) {
            int viewType = getItemViewType(position);
            int spanSize = 1;
            switch (viewType) {
                case VIEW_TYPE_SECTION:
                    spanSize = mLayoutManager.getSpanCount();
                    break;
                case VIEW_TYPE_ITEM:
                    if (mState == GalleryFragment.State.STAGGERED) {
                        int headerNum = countHeaderSize(position);
                        if (position - headerNum == mSpanSizeMap.size()) {
                            spanSize = mSpanSizeMap.get(position - headerNum - 1);
                        } else {
                            spanSize = mSpanSizeMap.get(position - headerNum);
                        }
                    }
                    break;

            }
            return spanSize;
        }

    }

    public void setState(GalleryFragment.State state) {
        mState = state;
    }

    public GalleryFragment.State getState() {
        return mState;
    }

    /**
     * A staggered tile uses its precomputed height. Any other tile is square, so a 1080-pixel-wide
     * list with 4 spans gives 270. Headers use the moments_header_height dimension.
     */
    public int getItemHeight(int position) {
        int height = 0;
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_ITEM) {
            if (mState == GalleryFragment.State.STAGGERED) {
                int headerNum = countHeaderSize(position);
                height = mItemHeightMap.get(position - headerNum);
            } else {
                height = mRecyclerView.getWidth() / getSpanCount();
            }
        } else {
            height = mHeaderHeight;
        }
        return height;
    }

    /**
     * The cursor's header count for this position, subtracted elsewhere to turn an adapter
     * position into an item index.
     */
    protected int countHeaderSize(int position) {
        return getCursor().getSectionCount(position);
    }

    /**
     * Holds the PhotoItem found under the item id inside the inflated photo_item layout.
     */
    protected class ItemHolder extends RecyclerView.ViewHolder {
        public PhotoItem mContent;

        public ItemHolder(View itemView) {
            super(itemView);
            mContent = (PhotoItem) itemView.findViewById(R.id.item);
        }

    }

    /**
     * Holds the MomentsHeaderItem found under the item id inside the inflated moments_header_item
     * layout.
     */
    protected class SectionHolder extends RecyclerView.ViewHolder {
        public MomentsHeaderItem mContent;

        public SectionHolder(View itemView) {
            super(itemView);
            mContent = (MomentsHeaderItem) itemView.findViewById(R.id.item);
        }
    }

    /**
     * Acts on the tile last captured by setOriginalInfo, and does nothing before one is captured.
     */
    public void setContentVisible(boolean b) {
        if (mItem != null) {
            mItem.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public ActionModeHandler getActionModeHandler() {
        return mActionModeHandler;
    }

    /**
     * slotIndex is ignored; only innerIndex picks the item.
     */
    public boolean initLocation(int slotIndex, int innerIndex) {
        return initLocation(innerIndex);
    }

    /**
     * Returns true when the item's view is laid out, after recording its geometry. Otherwise it
     * scrolls toward the item and returns false, so the caller can try again after layout. A
     * target above the first fully visible row keeps that row's top offset, and one below the last
     * keeps the last row's offset. A target in between whose view is missing gets a plain scroll,
     * because the bound stays -1 and finds no view.
     */
    private boolean initLocation(final int index) {
        int relPosition = getCursor().getRelPosition(index);
        View content = mLayoutManager.findViewByPosition(relPosition);
        boolean hasLayout = true;
        if (content == null) {
            int firstPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            int lastPosition = mLayoutManager.findLastCompletelyVisibleItemPosition();
            int boundPosition = -1;
            if (relPosition < firstPosition) {
                boundPosition = firstPosition;
            }
            if (relPosition > lastPosition) {
                boundPosition = lastPosition;
            }
            View v = mLayoutManager.findViewByPosition(boundPosition);
            if (v != null) {
                int offset = v.getTop() - mLayoutManager.getPaddingTop();
                mLayoutManager.scrollToPositionWithOffset(relPosition, offset);
            } else {
                mLayoutManager.scrollToPosition(relPosition);
            }
            hasLayout = false;
        } else {
            setOriginalInfo(content);
        }
        return hasLayout;
    }

    /**
     * Hides the tile and passes its width, height and screen x and y to the photo fragment when
     * that fragment is found by its tag. The tile stays hidden until setContentVisible(true).
     */
    private void setOriginalInfo(View content) {
        if (content != null) {
            mItem = (PhotoItem) content.findViewById(R.id.item);
            int[] originalInfo = new int[2];
            if (mItem != null) {
                mItem.getLocationOnScreen(originalInfo);
                mItem.setVisibility(View.INVISIBLE);
                PhotoFragment photoPage = (PhotoFragment) mFragment.getFragment(PhotoFragment.TAG);
                if (photoPage != null) {
                    photoPage.setOriginalInfo(mItem.getWidth(), mItem.getHeight(), originalInfo[0], originalInfo[1]);
                }
            }
        }
    }

    @Override
    public void onContentChange() {
        // Reloads only while the fragment is attached and the application's load state is false.
        if (mFragment.isAdded() && !FileManagerApplication.getInstance().getLoadState()) {
            mFragment.restartLoader(false);
        }
        if (isInActionMode()) {
            mActionModeHandler.refreshSelectedCount();
            // In select-all mode, headers are marked again, so sections that arrived with the new
            // content appear selected too.
            if (mMode == SelectionManager.SELECT_ALL_MODE) {
                selectAllSection();
            }
        }
    }

    /**
     * Clears and refills mSelectedSectionList with every header position, enables any header icon
     * that was disabled, and rebinds all rows.
     */
    private void selectAllSection() {
        mSelectedSectionList.clear();
        mSectionPositionList = getSectionPositionList();
        SectionCursor<SectionInfo> cursor = getCursor();
        for (int sectionPosition : mSectionPositionList) {
            ImageView sectionIcon = cursor.getSection(sectionPosition).getSectionIcon();
            if (sectionIcon != null) {
                if (!sectionIcon.isEnabled()) {
                    sectionIcon.setEnabled(true);
                }
            }

        }
        mSelectedSectionList.addAll(mSectionPositionList);
        notifyDataSetChanged();
    }

    /**
     * Hook that shows the section's address in the header; it runs on every header bind.
     */
    protected void updateAddress(MomentsHeaderItem content, SectionInfo section) {
        String address = section.getAddress();
        content.updateAddress(address);
    }

}
