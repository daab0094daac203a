/*
 * Runs a gallery grid in which the user picks photos for a purpose chosen by the fragment's select
 * type: face show, video story, a no-private mode, or DRM-free video. Besides the selection
 * manager, the adapter keeps mPhotoList, the ordered file paths picked so far. It is seeded in the
 * constructor from the fragment's preselected array or video story list, and that seeding puts it
 * in a mode where counts are read from the fragment instead. initPageSet, run on entering
 * selection mode, sets the cap and its reminder text. Taps, long presses and drag-select each
 * check the cap before changing both lists, and onSelectionChange then shows count warnings and
 * updates the title. setLayoutInfo brings each bound cell back in line with mPhotoList.
 */
package com.obdarel.filemanager.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.AbstractGalleryFragment;
import com.obdarel.filemanager.app.fragment.FilterSelectionFragment;
import com.obdarel.filemanager.app.fragment.GalleryFragment;
import com.obdarel.filemanager.app.section.SectionCursor;
import com.obdarel.filemanager.app.section.SectionInfo;
import com.obdarel.filemanager.app.view.DragSelectRecyclerView;
import com.obdarel.filemanager.app.view.MomentsHeaderItem;
import com.obdarel.filemanager.app.view.PhotoItem;
import com.obdarel.filemanager.app.view.RecyclingImageView;
import com.obdarel.filemanager.data.MediaItem;
import com.obdarel.filemanager.data.Path;
import com.obdarel.filemanager.ui.SelectionManager;
import com.obdarel.filemanager.utils.gallery.DragUtil;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;
import com.obdarel.filemanager.utils.gallery.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Relies on state held by the superclass (selection manager, action mode handler, section lists,
 * mPhotoList and mFromThirdApks) and keeps mPhotoList in step with the selection manager on every
 * path that selects an item.
 */
public class FilterSelectionAdapter extends DragSelectRecyclerViewAdapter {
    public static final String TAG = FilterSelectionAdapter.class.getSimpleName();
    /**
     * Count seen by the previous onSelectionChange call; getMsg compares the new count against it
     * so the minimum warning only appears when the count drops.
     */
    private int mCount = 0;
    /**
     * Cap reminder text, filled by initPageSet for face show, video story and DRM-free video; it
     * stays null until then and for the no-private mode.
     */
    private String mRemindMsg;
    /**
     * One toast is reused, so rapid repeats replace its text instead of queueing new toasts.
     */
    private Toast mToast;

    private FilterSelectionFragment mFragment;
    /**
     * Re-read from the context in resume. While true, a tap on an unlisted photo returns it as the
     * activity result, and the title and toggling paths are skipped.
     */
    private boolean mCollageChangeState = false;

    /**
     * Stays 9 for DRM-free video, because initPageSet does not assign it for that type.
     */
    private int mMaxNum = 9; // default set collage Max num
    // video
    private static final int VIDEO_STORY = 1;
    // faceshow
    private static final int FACE_SHOW = 3;
    // no private mode
    private static final int NO_PRIVATE_MODE = 2;
    // no drm video
    private static final int NO_DRM_VIDEO = 4;

    /**
     * The minimum and maximum pairs feed getMsg's warnings; the maximums are also the caps set in
     * initPageSet, unless face show was started with preselected photos.
     */
    private static final int MIN_VIDEOSTORY_PHOTO_NUM = 6;
    private static final int MAX_VIDEOSTORY_PHOTO_NUM = 30;

    private static final int MIN_FACESHOW_VIDEOSTORY_NUM = 5;
    private static final int MAX_FACESHOW_VIDEOSTORY_NUM = 25;

    /**
     * checkConditions enforces the cap only when the fragment's type equals this value. The
     * no-private mode never assigns it, so it keeps the VIDEO_STORY default and drag-select is not
     * capped for that type.
     */
    private int mCurrentType = VIDEO_STORY;
    // image alpha values
    private static final float MAX_ALPHA = 1.0f;
    /**
     * Used in setLayoutInfo to dim already-listed photos while in collage change state.
     */
    private static final float MIN_ALPHA = 0.5f;

    /**
     * A non-empty preselected photo array takes priority over a non-empty video story list, and
     * either one sets mFromThirdApks. The array is copied into a new list, while the video story
     * list becomes mPhotoList itself, so later adds and removes also change the fragment's list.
     */
    public FilterSelectionAdapter(FilterSelectionFragment context,
            DragSelectRecyclerView recyclerView) {
        super(context, recyclerView);

        mFragment = context;

        // Default when neither source has entries, so mPhotoList is never null after construction.
        mPhotoList = new ArrayList<String>();

        String[] temp = mFragment.getSelectedPhoto();
        ArrayList<String> videoStoryList = mFragment.getmVideoStoryList();

        boolean faceshow = temp != null && temp.length > 0;
        boolean videoStory = videoStoryList != null && videoStoryList.size() > 0;

        if (faceshow) {
            mFromThirdApks = true;
            mPhotoList = new ArrayList<String>(Arrays.asList(temp));
        } else if (videoStory) {
            mFromThirdApks = true;
            mPhotoList = videoStoryList;
        }
        mActionModeHandler.setFromThirdApk(mFromThirdApks);
    }

    /**
     * Called when selection mode is entered. For face show with preselected photos, the cap is the
     * fragment's mMaxSelectCount, otherwise 25; video story always uses 30. The reminder string is
     * formatted with the chosen cap, for example "30" for video story. The no-private mode only
     * sets the page state and leaves cap, type and message unchanged.
     */
    public void initPageSet() {
        switch (mFragment.getmSelectType()) {
            case FACE_SHOW: {
                mActionModeHandler.setPageState(101);
                if (mFromThirdApks) {
                    mMaxNum = mFragment.mMaxSelectCount;
                } else {
                    mMaxNum = MAX_FACESHOW_VIDEOSTORY_NUM;
                }
                mCurrentType = FACE_SHOW;
                mRemindMsg = String.format(mContext.getResources().getString(
                        R.string.face_show_requires_max_num), mMaxNum);
                break;
            }
            case VIDEO_STORY: {
                mActionModeHandler.setPageState(102);
                mMaxNum = MAX_VIDEOSTORY_PHOTO_NUM;
                mCurrentType = VIDEO_STORY;
                mRemindMsg = String.format(mContext.getResources().getString(
                        R.string.video_story_requires_max_num), mMaxNum);
                break;
            }
            case NO_PRIVATE_MODE: {
                mActionModeHandler.setPageState(103);
                break;
            }
            case NO_DRM_VIDEO: {
                mActionModeHandler.setPageState(104);
                mCurrentType = NO_DRM_VIDEO;
                // DRM-free video formats the collage count message with whatever mMaxNum holds,
                // which is the default 9 unless a different type was set up earlier.
                mRemindMsg = String.format(mContext.getString(
                        R.string.collage_pricture_max_count_toast), mMaxNum);
                break;
            }
        }
    }

    /**
     * Collage change state takes its own page state. Otherwise the page state is restored from the
     * select type, repeating initPageSet's choice without recomputing the cap.
     */
    @Override
    public void resume() {
        Log.d(TAG, "resume");
        mCollageChangeState = mContext.isPhotoChangeState();
        if (mCollageChangeState) {
            mActionModeHandler.setPageState(105);
            mActionModeHandler.resume();
        } else {
            switch (mFragment.getmSelectType()) {
                case FACE_SHOW: {
                    mActionModeHandler.setPageState(101);
                    break;
                }
                case VIDEO_STORY: {
                    mActionModeHandler.setPageState(102);
                    break;
                }
                case NO_PRIVATE_MODE: {
                    mActionModeHandler.setPageState(103);
                    break;
                }
                case NO_DRM_VIDEO: {
                    mActionModeHandler.setPageState(104);
                    break;
                }
            }
        }

        // Selection mode is entered on every resume unless the superclass's mGetContent flag is
        // set, so the grid opens ready for picking.
        if (!(mGetContent) && !(mSelectionManager.inSelectionMode())) {
            mSelectionManager.enterSelectionMode();
        }

        if ((isInActionMode()) && !(mCollageChangeState) && !(mFromThirdApks)) {
            mActionModeHandler.refreshSelectedCount();
        }

        // A replace path list from the fragment replaces mPhotoList outright as the same object,
        // so the rebind below marks exactly those paths.
        if (mFragment.getReplacePath() != null) {
            mPhotoList = mFragment.getReplacePath();
        }

        mActionModeHandler.resume();
        // A full rebind runs setLayoutInfo for every visible cell, which brings selection marks
        // and the selection manager back in line with mPhotoList.
        notifyDataSetChanged();
    }

    private void showToast(String str) {
        if (mToast == null) {
            mToast = Toast.makeText(mContext, str, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(str);
        }
        mToast.show();
    }

    /**
     * A photo tap outside selection mode does nothing here. Inside it, the section bounds are
     * found so that, after the toggle, the section header can be checked only if every child of
     * the section is selected.
     */
    @Override
    public void onClick(View view) {
        if (AbstractGalleryFragment.checkClickable(mContext)) {
            SectionCursor<SectionInfo> cursor = getCursor();
            mSectionPositionList = cursor.getSectionPositionList();
            if (view instanceof PhotoItem) {
                PhotoItem content = (PhotoItem) view;
                MediaItem item = content.getMediaItem();
                if (item == null) {
                    return;
                }
                int selectType = mFragment.getmSelectType();
                Path path = item.getPath();

                if (mSelectionManager.inSelectionMode()) {
                    int sectionPosition = getSectionPosition(mSectionPositionList, view);
                    int childStartPosition = sectionPosition + 1;
                    // start is the section's index among section headers, so i - start - 1 turns
                    // an adapter position into an index into the ID list, which skips headers.
                    // With headers at positions 0 and 4, the child at 5 gives 5 - 1 - 1 = 3, the
                    // fourth ID.
                    int start = mSectionPositionList.indexOf(sectionPosition);
                    int sectionEndPosition = getSectionEndPosition(sectionPosition,
                            mSectionPositionList);

                    SectionInfo sectionInfo = cursor.getSection(sectionPosition);
                    if (sectionInfo == null) {
                        return;
                    }

                    ImageView sectionIcon = sectionInfo.getSectionIcon();
                    if (sectionIcon == null) {
                        return;
                    }

                    // Over the cap only a new pick is refused with the reminder; already-selected
                    // items pass, so they can still be deselected.
                    if (getMaxNumState(selectType, item)) {
                        showToast(mRemindMsg);
                    } else {
                        // In the preselected mode, the fragment's array and count are updated
                        // before the toggle below, using the selection state the item has before
                        // the toggle.
                        updateFaceShowPhotos(item);
                        if (mCollageChangeState) {
                            // hideState ends up true only when the list is non-empty and lacks
                            // this path. The method then returns for selected items, listed paths
                            // or an empty list, and only an unlisted, unselected photo reaches
                            // jumpToCollage.
                            boolean hideState = false;
                            if (mPhotoList.size() > 0 && !mPhotoList.contains(item.getFilePath())) {
                                hideState = !hideState;
                            }
                            if (mSelectionManager.isItemSelected(item.getPath()) || !hideState) {
                                return;
                            }
                            jumpToCollage(mContext, item);
                        } else {
                            // Drops a re-tapped path first. If the toggle selects it, it is
                            // appended again just before the toggle.
                            if (mPhotoList.size() > 0 && mPhotoList.contains(item.getFilePath())
                                    && !mFromThirdApks) {
                                mPhotoList.remove(item.getFilePath());
                                // When the last pick is removed, collage change state is also
                                // switched off.
                                if (mPhotoList.size() == 0) {
                                    mPhotoList.clear();
                                    mCollageChangeState = false;
                                }
                            }
                        }

                        // A new pick is listed before the toggle, whose listener counts the list.
                        if (!mCollageChangeState && !mFromThirdApks
                                && !mSelectionManager.isItemSelected(path)) {
                            mPhotoList.add(item.getFilePath());
                        }
                        if (!mCollageChangeState) {
                            mSelectionManager.toggle(path);
                        }
                        boolean selectState = (mSelectionManager.isItemSelected(item.getPath()));
                        content.setSelected(selectState);

                        // The loop stops at the first unselected child and takes the section out
                        // of the selected list. The section stays in the list only if every child
                        // from childStartPosition to sectionEndPosition is selected.
                        if (selectState) {
                            for (int i = childStartPosition; i <= sectionEndPosition; i++) {
                                cursor.moveToPosition(i);
                                Long id = cursor.getIDList().get(i - start - 1);
                                Path momentsPath = getParentPath(cursor);
                                Path childPath = momentsPath.getChild(id);
                                if (mSelectionManager.isItemSelected(childPath)) {
                                    if (!mSelectedSectionList.contains(sectionPosition)) {
                                        mSelectedSectionList.add(sectionPosition);
                                    }
                                } else {
                                    if (mSelectedSectionList.contains(sectionPosition)) {
                                        mSelectedSectionList.remove(Integer.valueOf(sectionPosition));
                                    }
                                    break;
                                }
                            }
                            sectionIcon.setEnabled(mSelectedSectionList.contains(sectionPosition));

                        } else {
                            // A deselected child means its section can no longer be fully
                            // selected, so the header icon is disabled without scanning.
                            if (mSelectedSectionList.contains(sectionPosition)) {
                                mSelectedSectionList.remove(Integer.valueOf(sectionPosition));
                            }
                            sectionIcon.setEnabled(false);
                        }

                    }
                }
            } else if (view instanceof MomentsHeaderItem) {
                // Header taps are ignored in collage change state. Otherwise the header's own
                // checked state and its entry in mSelectedSectionList are flipped together before
                // setSelected applies the change to the section's children.
                if (!mCollageChangeState) {
                    mSectionPosition = ((MomentsHeaderItem) view).getPosition();
                    if (view.isSelected()) {
                        mSelectedSectionList.remove(Integer.valueOf(mSectionPosition));
                        view.setSelected(false);
                    } else {
                        mSelectedSectionList.add(mSectionPosition);
                        view.setSelected(true);
                    }
                    // Over the cap the header is unchecked again, and so is its section.
                    if (!setSelected(view)) {
                        mSelectedSectionList.remove(Integer.valueOf(mSectionPosition));
                    }
                }
            }
        }

    }

    /**
     * Does nothing unless in the preselected mode and the fragment holds an array. The list is
     * rebuilt from that array. Because this runs before the toggle, a currently selected item
     * means it is about to be removed, and the count drops but never below zero. Otherwise the
     * count rises and the path is appended, for example 3 preselected photos become 4. Count and
     * array are then written back to the fragment.
     */
    private void updateFaceShowPhotos(MediaItem item) {
        if (mFromThirdApks) {
            String[] faceShowPhotos = mFragment.getSelectedPhoto();
            int faceShowNum = mFragment.getSelectedNum();

            if (faceShowPhotos != null) {
                mPhotoList = new ArrayList<String>(Arrays.asList(faceShowPhotos));

                if (mSelectionManager.isItemSelected(item.getPath())) {
                    if (faceShowNum > 0) {
                        faceShowNum -= 1;
                        if (mPhotoList.size() > 0) {
                            mPhotoList.remove(item.getFilePath());
                        }
                    }
                } else {
                    faceShowNum += 1;
                    mPhotoList.add(item.getFilePath());
                }
                mFragment.setSelectedNum(faceShowNum);
                mFragment.setSelectedPhoto(mPhotoList.toArray(new String[mPhotoList.size()]));
            }
        }
    }

    /**
     * Passes the count on to the fragment only in the preselected mode and only while it holds an
     * array; supported operations are refreshed in every case.
     */
    @Override
    public void updateFaceShowNum(int num) {
        super.updateFaceShowNum(num);
        if (mFromThirdApks) {
            String[] faceShowPhotos = mFragment.getSelectedPhoto();
            if (faceShowPhotos != null) {
                mFragment.setSelectedNum(num);
            }
        }
        mActionModeHandler.updateSupportedOperation();

    }

    /**
     * Applies a header's state to its section. For the three capped types, the cap is passed to
     * setSectionItemsSelected; a true result unchecks the header, shows the reminder and returns
     * false so callers can drop the section. Other types use the uncapped variant and always
     * return true.
     */
    private boolean setSelected(View view) {
        int selectType = mFragment.getmSelectType();
        switch (selectType) {
            case FACE_SHOW:
            case NO_DRM_VIDEO:
            case VIDEO_STORY: {
                if (setSectionItemsSelected(mMaxNum)) {
                    view.setSelected(false);
                    showToast(mRemindMsg);
                    return false;
                }
                break;
            }
            default:
                setSectionItemsSelected();
                break;
        }

        return true;
    }

    /**
     * Sends the photo's file path back under "piece_path" with RESULT_OK and finishes the
     * activity, which ends this picking screen.
     */
    private void jumpToCollage(Context context, MediaItem item) {
        if (!mCollageChangeState && mPhotoList.size() > 0) {
            mPhotoList.clear();
        }
        Intent data = new Intent().putExtra("piece_path", item.getFilePath());
        mContext.setResult(Activity.RESULT_OK, data);
        mContext.finish();
    }

    /**
     * Returns true only for face show, video story or DRM-free video, outside collage change
     * state, when the count has reached the cap and the item is not yet selected. The count is the
     * fragment's selected number in the preselected mode and the list size otherwise. Example:
     * video story with 30 listed gives true for a new photo and false for one of the 30.
     */
    private boolean getMaxNumState(int selectType, MediaItem item) {
        boolean infoType = false;
        if ((selectType == NO_DRM_VIDEO || selectType == VIDEO_STORY || selectType == FACE_SHOW)) {
            infoType = true;
        }
        if (!mCollageChangeState && infoType) {
            int selectedCount = mPhotoList.size();
            if (mFromThirdApks) {
                selectedCount = mFragment.getSelectedNum();
            }
            if (selectedCount >= mMaxNum) {
                if (!mSelectionManager.isItemSelected(item.getPath())) {
                    return true;
                } else {

                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Returns false for views that are neither photos nor headers, for taps refused by
     * checkClickable, and when a cap stops the press. In collage change state the press is
     * consumed with no change.
     */
    @Override
    public boolean onLongClick(View view) {
        if (!AbstractGalleryFragment.checkClickable(mContext)) {
            return false;
        }

        PhotoItem photoItem = null;
        MomentsHeaderItem momentsHeaderItem = null;

        SectionCursor<SectionInfo> cursor = getCursor();
        mSectionPositionList = cursor.getSectionPositionList();
        if (view instanceof PhotoItem) {
            photoItem = (PhotoItem) view;
        } else if (view instanceof MomentsHeaderItem) {
            momentsHeaderItem = (MomentsHeaderItem) view;
        }

        if ((photoItem == null) && (momentsHeaderItem == null)) {
            return false;
        }
        if (mCollageChangeState) {
            return true;
        }

        if (photoItem != null) {
            MediaItem item = photoItem.getMediaItem();
            if (item == null) {
                return false;
            }
            Path path = item.getPath();
            // Inside selection mode a long press only adds; an already-selected photo is left
            // selected so that drag-select can start from it.
            if (mSelectionManager.inSelectionMode()) {
                if (!mCollageChangeState) {
                    int selectType = mFragment.getmSelectType();
                    if (getMaxNumState(selectType, item)) {
                        showToast(mRemindMsg);
                        return false;
                    }

                }
                if ((!mSelectionManager.isItemSelected(path))) {
                    updateFaceShowPhotos(item);
                    mSelectionManager.toggle(path);
                    view.setSelected(true);
                    if (!mCollageChangeState && !mFromThirdApks) {
                        mPhotoList.add(item.getFilePath());
                    }
                }
            } else {
                // Outside selection mode the press selects the photo, turns off automatic exit
                // from selection mode and then enters it.
                mSelectionManager.toggle(path);

                if (!mCollageChangeState && !mFromThirdApks) {
                    mPhotoList.add(item.getFilePath());
                }
                mSelectionManager.setAutoLeaveSelectionMode(false);
                mSelectionManager.enterSelectionMode();
            }

            {
                // Repeats the section scan used by onClick, so the header icon reflects whether
                // every child is now selected.
                int sectionPosition = getSectionPosition(mSectionPositionList, view);
                int childStartPosition = sectionPosition + 1;
                int start = mSectionPositionList.indexOf(sectionPosition);
                int sectionEndPosition = getSectionEndPosition(sectionPosition, mSectionPositionList);
                cursor.moveToPosition(childStartPosition);
                for (int i = childStartPosition; i <= sectionEndPosition; i++) {
                    cursor.moveToPosition(i);
                    Long id = cursor.getIDList().get(i - start - 1);
                    Path momentsPath = getParentPath(cursor);
                    Path childPath = momentsPath.getChild(id);
                    if (mSelectionManager.isItemSelected(childPath)) {
                        if (!mSelectedSectionList.contains(sectionPosition)) {
                            mSelectedSectionList.add(sectionPosition);
                        }
                    } else {
                        if (mSelectedSectionList.contains(sectionPosition)) {
                            mSelectedSectionList.remove(Integer.valueOf(sectionPosition));
                        }
                        break;
                    }
                }
                ImageView sectionIcon = cursor.getSection(sectionPosition).getSectionIcon();
                if (sectionIcon != null) {
                    sectionIcon.setEnabled(mSelectedSectionList.contains(Integer
                            .valueOf(sectionPosition)));
                }
            }

            // In a normal window the press starts drag-select from this position. In split screen
            // it starts a drag of the item to another window instead, with a hint toast when more
            // than one item is selected.
            if (!ScreenUtils.isInSplitScreen(mContext)) {
                mRecyclerView.setDragSelectActive(true, photoItem.getPosition(), false);
            } else {
                DragUtil.startDrag(item, view, mContext);
                if (mSelectionManager.getSelectedCount() > 1) {
                    Toast.makeText(mContext, R.string.drag_item_toast, Toast.LENGTH_SHORT).show();
                }
            }

        } else if (momentsHeaderItem != null) {
            // A long-pressed header is always checked and added to the selected sections, never
            // toggled. A false return reports that setSelected refused the section at the cap.
            mContext.resetToolBarPosition();
            mSectionPosition = momentsHeaderItem.getPosition();

            momentsHeaderItem.setSelected(true);
            if (!mSelectedSectionList.contains(mSectionPosition)) {
                mSelectedSectionList.add(mSectionPosition);
            }

            if (!setSelected(view)) {
                return false;
            }
        }

        return true;
    }

    /**
     * On entry, the generic page state is set first and then replaced by initPageSet for the four
     * known select types. In the preselected mode, face show re-reads the fragment's maximum and
     * the cap is passed to the action mode handler.
     */
    @Override
    public void onSelectionModeChange(int mode) {

        switch (mode) {

            case SelectionManager.ENTER_SELECTION_MODE:
                mActionModeHandler.setPageState(5);
                initPageSet();
                mActionModeHandler.startActionMode();
                mFragment.setSelectionModeStatus(true);
                if (mFromThirdApks) {
                    if (mFragment.getmSelectType() == FACE_SHOW) {
                        mMaxNum = mFragment.mMaxSelectCount;
                    }
                    mActionModeHandler.setFaceShowMaxNum(mMaxNum);
                }
                GalleryUtils.monitorCloseButton(mContext);
                break;

            case SelectionManager.LEAVE_SELECTION_MODE:
                if (mCollageChangeState) {
                    mFragment.setSelectionModeStatus(false);
                } else {
                    mFragment.setSelectionModeStatus(false);
                }
                break;

            case SelectionManager.SELECT_ALL_MODE:
                mActionModeHandler.updateSupportedOperation();
                break;

        }
    }

    /**
     * Runs after each selection change. It reads the count from the fragment in the preselected
     * mode, otherwise from mPhotoList, which is why the taps append to the list before they
     * toggle. The title is left unchanged in collage change state.
     */
    @Override
    public void onSelectionChange(Path path, boolean selected) {
        int currentSize;
        if (mFromThirdApks) {
            currentSize = mFragment.getSelectedNum();
        } else {
            currentSize = mPhotoList.size();
        }
        String msg = getMsg(mFragment.getmSelectType(), currentSize);
        if (msg != null) {
            showToast(msg);
        }
        // Saved after getMsg so that the next call compares against this count.
        mCount = currentSize;
        if (!mCollageChangeState) {
            if (mFromThirdApks) {
                mActionModeHandler.setTitle(String.valueOf(mFragment.getSelectedNum()));
            } else {
                mActionModeHandler.setTitle(String.valueOf(mCount));
            }
        }
        mActionModeHandler.updateSupportedOperation(path, selected);
    }

    /**
     * Returns null when no warning applies. The minimum warning requires the count to be below the
     * minimum and lower than the previous count. For video story, going from 6 to 5 warns, while
     * building up from 4 to 5 does not. The maximum warning uses the fixed maximum, not mMaxNum.
     * Other types never warn.
     */
    private String getMsg(int type, int currentSize) {
        String msg = null;
        switch (type) {
            case FACE_SHOW:
                if (currentSize < MIN_FACESHOW_VIDEOSTORY_NUM && currentSize < mCount) {
                    msg =
                            String.format(mContext.getString(R.string.face_show_requires_min_num),
                                    MIN_FACESHOW_VIDEOSTORY_NUM);
                } else if (currentSize > MAX_FACESHOW_VIDEOSTORY_NUM) {
                    msg =
                            String.format(mContext.getString(R.string.face_show_requires_max_num),
                                    MAX_FACESHOW_VIDEOSTORY_NUM);
                }
                break;
            case VIDEO_STORY:
                if (currentSize < MIN_VIDEOSTORY_PHOTO_NUM && currentSize < mCount) {
                    msg =
                            String.format(mContext.getString(R.string.video_story_requires_min_num),
                                    MIN_VIDEOSTORY_PHOTO_NUM);
                } else if (currentSize > MAX_VIDEOSTORY_PHOTO_NUM) {
                    msg =
                            String.format(mContext.getString(R.string.video_story_requires_max_num),

                            MAX_VIDEOSTORY_PHOTO_NUM);
                }
                break;
            default:
                break;
        }
        return msg;
    }

    /**
     * Drag-select check for one item. True is returned together with the cap reminder when the
     * count has reached the cap and the item is unselected. Otherwise both lists are updated as
     * for a tap and false is returned. The cap is checked only when the select type matches
     * mCurrentType.
     */
    @Override
    protected boolean checkConditions(PhotoItem item, Path path) {
        int selectType = mFragment.getmSelectType();
        if (!mCollageChangeState && selectType == mCurrentType) {
            int selectNum;
            if (mFromThirdApks) {
                selectNum = mFragment.getSelectedNum();
            } else {
                selectNum = mPhotoList.size();
            }
            if (selectNum >= mMaxNum) {
                if (!mSelectionManager.isItemSelected(path)) {
                    showToast(mRemindMsg);
                    return true;
                }
            }
        }
        updateFaceShowPhotos(item.getMediaItem());

        boolean selectState = mSelectionManager.isItemSelected(path);

        MediaItem mediaItem = item.getMediaItem();

        // The list change follows the state before the toggle: an unselected path is appended and
        // a selected one removed.
        if (!mCollageChangeState && !mFromThirdApks) {
            if (!selectState) {
                mPhotoList.add(mediaItem.getFilePath());
            } else {
                mPhotoList.remove(mediaItem.getFilePath());
            }
        }
        return false;
    }

    /**
     * Binds one cell. The thumbnail size depends on the staggered layout, and the month layout
     * hides the video time and uses the small shadow height.
     */
    @Override
    protected void setLayoutInfo(PhotoItem contentItem, int index, MediaItem item) {
        RecyclingImageView imageView = contentItem.getContent();

        if (mState == GalleryFragment.State.STAGGERED) {
            mFragment.loadThumbnailToMiddle(item, imageView);
        } else {
            mFragment.loadThumbnail(item, imageView);
        }

        contentItem.setMediaItem(item);
        contentItem.setSlotIndex(index);
        contentItem.setInnerIndex(index);

        ViewGroup.LayoutParams shadowParams = contentItem.mShadowLayout.getLayoutParams();

        if (mState == GalleryFragment.State.MONTH) {
            contentItem.mVideoTime.setVisibility(View.GONE);
            shadowParams.height = (int) mContext.getResources().getDimension(
                    R.dimen.moments_shadow_small_height);
        } else {
            shadowParams.height = (int) mContext.getResources().getDimension(
                    R.dimen.moments_shadow_large_height);
        }

        if (mSelectionManager != null) {
            boolean showSelect = mSelectionManager.inSelectionMode();
            boolean isSelected = mSelectionManager.isItemSelected(item.getPath());

            contentItem.setSelected(isSelected);

            // When in collage change state, in the preselected mode, or when the list is
            // non-empty, mPhotoList decides the selection. Listed paths are forced into the
            // selection manager and unlisted ones removed from it, so binding a cell can change
            // the selection. In collage change state, listed photos are dimmed and show no check
            // mark.
            boolean hasPhotos = mPhotoList.size() > 0;
            boolean hideState = false;

            if (hasPhotos) {
                hideState = mPhotoList.contains(item.getFilePath());
            }

            if (mCollageChangeState || mFromThirdApks || hasPhotos) {

                if (hideState) {
                    if (mCollageChangeState) {
                        imageView.setAlpha(MIN_ALPHA);
                        contentItem.showSelected(false);
                    } else if (mFromThirdApks || (hasPhotos && !mCollageChangeState)) {
                        imageView.setAlpha(MAX_ALPHA);
                        contentItem.showSelected(true);
                    }

                    contentItem.setSelected(true);

                    if (!mSelectionManager.isItemSelected(item.getPath())) {
                        mSelectionManager.toggle(item.getPath());
                    }
                } else {
                    imageView.setAlpha(MAX_ALPHA);
                    contentItem.setSelected(false);
                    if (mFromThirdApks) {
                        contentItem.showSelected(showSelect);
                    } else if (!mCollageChangeState && hasPhotos) {
                        contentItem.showSelected(true);
                    } else {
                        contentItem.showSelected(false);
                    }
                    mSelectionManager.removePath(item.getPath());
                }
            } else {
                imageView.setAlpha(MAX_ALPHA);
                contentItem.setSelected(isSelected);
                contentItem.showSelected(showSelect);
            }
        }
    }

    /**
     * A content reload while the fragment is attached ends the preselected mode, so later counts
     * come from mPhotoList's size and no longer from the fragment's number.
     */
    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        if (mFragment.isAdded()) {
            notifyDataSetChanged();
            mFromThirdApks = false;
            mActionModeHandler.setFromThirdApk(mFromThirdApks);
        }
    }
}
