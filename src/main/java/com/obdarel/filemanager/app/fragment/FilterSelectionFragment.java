/*
 * Shows a grid of gallery items from which the user picks photos for a video story or face show.
 * Items are loaded through the LoaderManager under the id mSelectType, and
 * FilterSelectionCallbacks feeds the results to FilterSelectionAdapter. A two-finger pinch on the
 * grid moves mState between day, month and staggered layouts, and each change reloads the data.
 * The column count is derived from the screen layout and mState on first layout, on configuration
 * change and after each load. A FastJumper scrollbar takes its measurements from the adapter, and
 * the picked paths are finally sent to an external face show or video story app.
 */
package com.obdarel.filemanager.app.fragment;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.Toolbar;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.DividerItemDecoration;
import com.obdarel.filemanager.app.FilterSelectionModeActivity;
import com.obdarel.filemanager.app.adapter.FilterSelectionAdapter;
import com.obdarel.filemanager.app.section.FilterSelectionCallbacks;
import com.obdarel.filemanager.app.view.DragSelectRecyclerView;
import com.obdarel.filemanager.data.DataManager;
import com.obdarel.filemanager.data.LocalMediaItem;
import com.obdarel.filemanager.data.Path;
import com.obdarel.filemanager.fastjumper.FastJumper;
import com.obdarel.filemanager.fastjumper.LinearScrollCalculator;
import com.obdarel.filemanager.fastjumper.SpannableCallback;
import com.obdarel.filemanager.image.SDKUtils;
import com.obdarel.filemanager.picturegrouping.ExifInfoFilter;
import com.obdarel.filemanager.ui.ActionModeHandler;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;
import com.obdarel.filemanager.utils.gallery.PLFUtils;
import com.obdarel.filemanager.utils.gallery.ScreenUtils;

import java.util.ArrayList;

public class FilterSelectionFragment extends GalleryFragment implements View.OnTouchListener {

    /**
     * Passed as the starting index to the face-show query in initFaceShowData.
     */
    private static final int FIRST_PHOTO_INDEX = 0;
    public static final String TAG = "PrivateAlbumFragment";
    /**
     * Built in onViewCreated, which runs before onActivityCreated, so it is set by the time
     * initLoader uses it.
     */
    private LoaderManager.LoaderCallbacks mLoaderCallbacks;
    private DragSelectRecyclerView mRecyclerView;
    private FilterSelectionAdapter mAdapter;
    private GridLayoutManager mLayoutManager;
    private FastJumper mFastJumper;
    private SpannableCallback mJumperCallback;
    private SpannableCallback.ScrollCalculator mLinearScrollCalculator;
    private SpannableCallback.ScrollCalculator mScrollCalculator;
    /**
     * Paths preselected by the caller's arguments; mSelectedNum starts as its length.
     */
    private String[] mSelectedPhoto;
    private ArrayList<String> mVideoStoryList;
    /**
     * Column counts for the day, month and staggered layouts. The defaults match full-screen
     * portrait, and setTempScreenSpanCount replaces them for the current screen layout.
     */
    private int mTempScreenDayModeSpanCount = 4;
    private int mTempScreenMonthModeSpanCount = 6;
    private int mTempScreenStagModeSpanCount = 6;
    /**
     * A pinch counts only when the distance between the first two fingers has changed by more than
     * this many pixels.
     */
    private static final float MIN_LENGTH = 100.0f;
    /**
     * The pinch check runs only when at least this many pointers are down.
     */
    private static final int MAX_POINT = 2;
    /**
     * Finger distance at the first two-pointer move of a gesture, which is the baseline for the
     * pinch check.
     */
    private float mStartLength = 0.0f;
    /**
     * True until the baseline is taken, and set back on ACTION_UP or ACTION_CANCEL.
     */
    private boolean isDoubleTouchFirst = true;
    /**
     * Set once a pinch is recognised in the current gesture, and is what onTouch returns.
     */
    private boolean isDoubleTouch = false;
    private boolean isSelected = false;
    /**
     * Records whether the last pinch in day mode spread the fingers apart, which changeViewMode
     * uses to pick staggered over month.
     */
    private boolean isEnLarge = false;
    /**
     * When true, initLoader does not start the loader.
     */
    private boolean mGetContent = false;
    /**
     * Defaults to 1 and is replaced by the arguments; it is also the loader id.
     */
    private int mSelectType = 1;
    private String[] mAllFaceshowPaths = null;
    private ArrayList<String> mReplacePath = null;
    /**
     * Read from the arguments only in face show mode when an image list is given, with 0 when the
     * count is missing.
     */
    public int mMaxSelectCount = 0;
    private int mSelectedNum = 0;

    public void setSelectedPhoto(String[] photo) {
        mSelectedPhoto = photo;
    }

    public void setSelectedNum(int number) {
        mSelectedNum = number;
    }

    public int getSelectedNum() {
        return mSelectedNum;
    }

    public String[] getSelectedPhoto() {
        return mSelectedPhoto;
    }

    public ArrayList<String> getmVideoStoryList(){
    	return mVideoStoryList;
    }

    public ArrayList<String> getReplacePath() {
        return mReplacePath;
    }

    public int getmSelectType() {
        return mSelectType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeData();
    }

    /**
     * Only the two known modes read the image list, the video story list as an ArrayList and the
     * face show list as a String array. For example, a video story list of three paths gives a
     * mSelectedPhoto of three entries and a mSelectedNum of 3. In any other mode the key is
     * ignored and nothing is preselected.
     */
    private void initializeData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getInt returns 0 when the key is absent.
            mSelectType = bundle.getInt("SELECTION_TAG");
            if (bundle.containsKey("com.ralsalia.gallery.imagelist")) {
                if (mSelectType == FilterSelectionCallbacks.VIDEO_STORY_MODE) {
                	mVideoStoryList = bundle.getStringArrayList("com.ralsalia.gallery.imagelist");
                	if (null != mVideoStoryList) {
                		mSelectedPhoto = mVideoStoryList.toArray(new String[mVideoStoryList.size()]);
                	}
                } else if (mSelectType == FilterSelectionCallbacks.FACE_SHOW_MODE) {
                    mSelectedPhoto = bundle.getStringArray("com.ralsalia.gallery.imagelist");
                    if (null != mSelectedPhoto) {
                        mMaxSelectCount = bundle.getInt("com.ralsalia.gallery.maxcount", 0);
                    }
                }
                if (null != mSelectedPhoto) {
                	mSelectedNum = mSelectedPhoto.length;
                }
            }
            // The replace flag comes from the host activity's intent, not from the fragment
            // arguments.
            if (mContext.getIntent().hasExtra("activity_replace")) {
                mContext.setPhotoChangeState(true);
            }
            mGetContent = bundle.getBoolean("get-content", false);
        }
    }

    /**
     * Runs on every onResume and changes mReplacePath only when the intent carries "path_list".
     */
    public void setReplacePath() {
        if (mContext.getIntent().hasExtra("path_list")) {
            mReplacePath = mContext.getIntent().getStringArrayListExtra("path_list");
        }
    }

    @Override
    protected void initActionBar() {
        Toolbar toolbar = mContext.getToolbar();
        if ((toolbar != null)) {
            Resources res = getResources();
            toolbar.setBackgroundColor(res.getColor(R.color.action_mode_background_color));
            toolbar.setTitleTextColor(res.getColor(R.color.toolbar_title_select_color));
            toolbar.setTitle(null);
        }
    }

    /**
     * The listener runs once, on the first layout pass, to set the column count, and then removes
     * itself. Before Jelly Bean the removal method had a different name, hence the two branches.
     */
    private void initItemHeight() {
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                setTempScreenSpanCount();
                if (SDKUtils.hasJellyBean()) {
                    mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.moments_page, viewGroup, false);
        mNoContentView = (LinearLayout) view.findViewById(R.id.no_content_moments);
        mRecyclerView = (DragSelectRecyclerView) view.findViewById(R.id.recycler_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts with the day column count; the first layout pass corrects it for the screen.
        mLayoutManager = new GridLayoutManager(getContext(), mTempScreenDayModeSpanCount);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new FilterSelectionAdapter(FilterSelectionFragment.this, mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setLayoutManager(mLayoutManager);
        // The callbacks take the adapter, so they must be built after it.
        mLoaderCallbacks = new FilterSelectionCallbacks(this, mAdapter);
        // With no item animator, notifyDataSetChanged redraws without change animations.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext));
        // Routes touches on the grid to onTouch for pinch detection.
        mRecyclerView.setOnTouchListener(this);
        initItemHeight();
        // initFastView creates the jumper, callback and calculator that attachFastJumper uses, so
        // this order is required.
        initFastView();
        attachFastJumper();
        mAdapter.enterSelectionMode(false);
    }
    
    @Override
    protected void resumeWork() {
        super.resumeWork();
    }

    /**
     * Detaches first so the new calculator is installed on an unattached jumper. It then
     * reattaches and invalidates so the scrollbar redraws with the new measurements.
     */
    private void attachFastJumper() {
        mFastJumper.attachToRecyclerView(null);
        mScrollCalculator = mLinearScrollCalculator;
        mJumperCallback.setScrollCalculator(mScrollCalculator);
        mJumperCallback.setPrivateModel(true);
        mFastJumper.attachToRecyclerView(mRecyclerView);
        mFastJumper.invalidate();
    }

    /**
     * The calculator asks the adapter for item heights and span sizes, so scroll ratios follow the
     * grid's mixed rows. Each section label is the time string of the section holding the
     * position.
     */
    private void initFastView() {
        mLinearScrollCalculator = new LinearScrollCalculator(mRecyclerView) {
            @Override
            public int getItemHeight(int position) {
                return mAdapter.getItemHeight(position);
            }

            @Override
            public int getSpanSize(int position) {
                return mAdapter.getSpanSize(position);
            }

            @Override
            public int getSpanCount() {
                return mAdapter.getSpanCount();
            }
        };

        mJumperCallback = new SpannableCallback() {
            @Override
            public boolean isSectionEnable() {
                return true;
            }

            @Override
            public String getSection(int position) {
                return mAdapter.getSectionForPosition(position).getTime();
            }

            @Override
            public boolean isEnabled() {
                return true;
            }
        };
        mFastJumper = new FastJumper(mJumperCallback);
        mFastJumper.addListener(new FastJumper.Listener() {
            @Override
            public void onScrolled(float ratio) {
				// When the ratio is 0 or reaches 1.0, the activity's toolbar is put back in place.
				if (ratio == 0 || (ratio >= 1.0)) {
					mContext.resetToolBarPosition();
				}
            }

            @Override
            public void onStateChange(int state) {
                // Pause loading while the jumper is being dragged
                if (state == FastJumper.STATE_DRAGGING) {
                    // Loading work is paused while the jumper is dragged, and any other state
                    // resumes it.
                    pauseWork();
                } else {
                    resumeWork();
                }
            }
        });
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // The replace list is refreshed before the adapter resumes, so the redraw sees it.
        setReplacePath();
        mAdapter.resume();
        mAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        mRecyclerView.setDragSelectActive(true, -1 ,true);
        super.onPause();
    }

    @Override
    public void onStop() {
        // The adapter is paused here and released for good in onDestroy.
        mAdapter.pause();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mAdapter.destroy();
        super.onDestroy();
        // The loader is dropped under the same id it was started with.
        getLoaderManager().destroyLoader(mSelectType);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The jumper outlives the view, so its listeners are cleared. onViewCreated builds a new
        // jumper for the next view.
        mFastJumper.clearListeners();
    }

    @Override
    protected void onActionResult(int requestCode, int resultCode, Intent data) {
        // Results are handled only when they come back with RESULT_OK.
        if (mContext != null && resultCode == FragmentActivity.RESULT_OK) {
            switch (requestCode) {
            case ActionModeHandler.REQUEST_COPY:
                // The target folder comes back under "path-return" and is stored on the
                // DataManager before the copy starts, so the handler can read it.
                mContext.getDataManager().setObjectPath(data.getStringExtra("path-return"));
                mAdapter.getActionModeHandler().copy();
                break;
            case ActionModeHandler.REQUEST_MOVE:
                mContext.getDataManager().setObjectPath(data.getStringExtra("path-return"));
                mAdapter.getActionModeHandler().move();
                break;
            // Takes an updated replace list when the result carries one, then reloads and redraws
            // the grid.
            case 108:
                if (null != data) {
                    if (data.hasExtra("path_list")) {
                        mReplacePath = data.getStringArrayListExtra("path_list");
                    }
                }
                mAdapter.resume();
                mAdapter.notifyDataSetChanged();
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here; all others return false so other handlers can take
        // them.
        boolean ret = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            mContext.onBackPressed();
            break;
        default:
            ret = false;
            break;
        }
        return ret;
    }

    /**
     * Maps each id string from the face-show query to a child of "/local/image/item", looks up its
     * LocalMediaItem and keeps that item's file path. For example, two ids give a two-element
     * array of file paths. A null query result leaves mAllFaceshowPaths and the return value null.
     */
    private String[] initFaceShowData() {
        ArrayList<String> faceshowPath = ExifInfoFilter.getInstance(mContext).
                queryFaceshow(mContext, FIRST_PHOTO_INDEX);
        mAllFaceshowPaths = null;
        if (null != faceshowPath) {
            Path path = Path.fromString("/local/image/item");
            int length = faceshowPath.size();
            mAllFaceshowPaths = new String[length];
            DataManager dm = DataManager.from(mContext);
            LocalMediaItem faceshow = null;
            Path item = null;
            int i = 0;
            for (String str : faceshowPath) {
                item = path.getChild(str);
                faceshow = (LocalMediaItem) dm.getMediaObject(item);
                mAllFaceshowPaths[i++] = faceshow.getFilePath();
            }
        }
        return mAllFaceshowPaths;
    }

    private final static String NAME_FOR_DRANOTO = "com.dranoto.faceshow.FACE_SHOW";
    private final static String DRANOTO_THEME = "com.dranoto.faceshow.theme";
    private final static String DRANOTO_SELFIE = "com.dranoto.faceshow.selfiefolder";
    private final static String DRANOTO_IMAGES = "com.dranoto.faceshow.imagelist";
    private final static String DRANOTO_RESOLUTION = "com.dranoto.faceshow.output.resolution";
    private final static String DRANOTO_BITRATE = "com.dranoto.faceshow.output.bitrate";
    private final static String DRANOTO_THEME_FUN = "3";
    private final static String DRANOTO_FOLDER = "/storage/emulated/0/DCIM/Selfie";
    private final static String DRANOTO_RESOLUTION_TEXT = "720x720";
    /**
     * 8 * 1000 * 1000 gives a bitrate of 8,000,000.
     */
    private final static int DRANOTO_BITRATE_VALUE = 8 * 1000 * 1000;
    /**
     * Parses "3" to the int 3, which is sent as the theme extra.
     */
    private final static int DRANOTO_THEME_INT = Integer.parseInt(DRANOTO_THEME_FUN);

    /**
     * Needs at least five paths in mAllFaceshowPaths: with four, only the toast is shown. The
     * array must already be set, which launchDranoto does.
     */
    private void launchFaceShow() {
        if (mAllFaceshowPaths.length < 5) {
            Toast.makeText(mContext, R.string.dranoto_picture_list_min_count_toast, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            intent.setAction(NAME_FOR_DRANOTO);
            intent.putExtra(DRANOTO_THEME, DRANOTO_THEME_INT);
            intent.putExtra(DRANOTO_SELFIE, DRANOTO_FOLDER);
            intent.putExtra(DRANOTO_IMAGES, mAllFaceshowPaths);
            intent.putExtra(DRANOTO_RESOLUTION, DRANOTO_RESOLUTION_TEXT);
            intent.putExtra(DRANOTO_BITRATE, DRANOTO_BITRATE_VALUE);
            // The app's video goes back to whoever opened this picker.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

            // The custom share flag follows the "def_gallery_custom_share_enable" platform
            // setting.
            if (PLFUtils.getBoolean(mContext, "def_gallery_custom_share_enable")) {
                intent.putExtra("com.dranoto.share.usecustom", true);
            } else {
                intent.putExtra("com.dranoto.share.usecustom", false);
            }

            // If no app answers the action, a toast is shown instead of a crash.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mContext, R.string.no_dranoto_app_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The Create tab's picks go to the face show app (launchFaceShow) or the video story app
     * (its list under "com.ralsalia.gallery.imagelist"); the app answers this picker's caller.
     */
    public void launchDranoto(int type, ArrayList<String> paths) {
        if (type == FilterSelectionCallbacks.FACE_SHOW_MODE) {
            // An empty list gives an array of length 0, so launchFaceShow shows the minimum-count
            // toast.
            mAllFaceshowPaths = paths.toArray(new String[paths.size()]);
            launchFaceShow();
            return;
        }
        Intent intent = new Intent(GalleryUtils.VIDEOSTORY_ACTION)
                .putStringArrayListExtra(FilterSelectionModeActivity.PHOTO_LIST, paths)
                .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, R.string.no_dranoto_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Because position is always 0, child reaches the adapter unchanged. With no adapter the call
     * reports true.
     */
    public boolean initLocation(int group,int child) {
        Log.d(TAG, "initLocation -- slotIndex = " + group + " innerIndex = " + child);
        int position = 0;
        if (mAdapter != null) {
            return mAdapter.initLocation(group, child + position);
        }
        return true;
    }

    @Override
    public void initSystemUI() {
        // Left padding is forced to 0, and the other sides come from the GalleryFragment padding
        // helpers.
        if (mContext != null) {
            int paddingLeft = 0;
            int paddingTop = getPaddingTop();
            int paddingRight = getPaddingRight();
            int paddingBottom = getPaddingBottom(false);
            checkAndResetPadding(mRecyclerView, paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }
    /**
     * Example: FULL_LANDSCAPE in MONTH state gives 10 columns, while SPLIT_LANDSCAPE in DAY state
     * gives 3. An unknown screen value keeps the previous counts, and a state outside the three
     * layouts falls back to 4 columns.
     */
    private void setTempScreenSpanCount() {
        int screenSize = ScreenUtils.getScreenInfo(mContext);
        switch (screenSize) {
            case ScreenUtils.SPLIT_PORTRAIT:
                Log.d(TAG, "go to split-screen in portrait");
                mTempScreenDayModeSpanCount = 4;
                mTempScreenMonthModeSpanCount = 6;
                mTempScreenStagModeSpanCount = 6;
                break;
            case ScreenUtils.FULL_LANDSCAPE:
                Log.d(TAG, "go to fullScreen in Landscape");
                mTempScreenDayModeSpanCount = 6;
                mTempScreenMonthModeSpanCount = 10;
                mTempScreenStagModeSpanCount = 6;
                break;
            case ScreenUtils.FULL_PORTRAIT:
                Log.d(TAG, "go to fullScreen in portrait");
                mTempScreenDayModeSpanCount = 4;
                mTempScreenMonthModeSpanCount = 6;
                mTempScreenStagModeSpanCount = 6;
                break;
            case ScreenUtils.SPLIT_LANDSCAPE:
                Log.d(TAG, "go to split-screen in Landscape");
                mTempScreenDayModeSpanCount = 3;
                mTempScreenMonthModeSpanCount = 5;
                mTempScreenStagModeSpanCount = 6;
                break;
            default:
                break;
        }
        int spanCount = 0;
        if (mState == State.DAY) {
            spanCount = mTempScreenDayModeSpanCount;
        } else if (mState == State.MONTH) {
            spanCount = mTempScreenMonthModeSpanCount;
        } else if (mState == State.STAGGERED) {
            spanCount = mTempScreenStagModeSpanCount;
        } else {
            spanCount = 4;
        }
        mLayoutManager.setSpanCount(spanCount);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Scrolling is stopped and the date tag hidden before the columns are recomputed for the
        // new screen, and the grid is then redrawn.
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged" + mAdapter.isInActionMode());
        hideFastJumperDateTag();
        setTempScreenSpanCount();
        mAdapter.notifyDataSetChanged();
    }

    public void setSelectionModeStatus(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Distance between the first two pointers. For example, points (0,0) and (60,80) give 100. It
     * needs two pointers and is only called when onTouch has seen at least that many.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * In DAY, a spread goes to STAGGERED and a pinch in goes to MONTH, while MONTH and STAGGERED
     * both return to DAY. The loader is then reloaded with work paused, and onLoadFinished applies
     * the new state to the adapter.
     */
    private void changeViewMode() {
        hideFastJumperDateTag();
        switch (mState) {
            case DAY:
                if (isEnLarge) {
                    mState = State.STAGGERED;
                } else {
                    mState = State.MONTH;
                }
                break;
            case MONTH:
                mState = State.DAY;
                break;
            case STAGGERED:
                mState = State.DAY;
                break;
        }
        restartLoader(true);
    }

    /**
     * Returning isDoubleTouch consumes the rest of a gesture once a pinch is recognised. Other
     * touches fall through to the grid.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int pointerCount = event.getPointerCount();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                isDoubleTouch = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerCount >= FilterSelectionFragment.MAX_POINT) {
                    float endLength = spacing(event);
                    // The first two-finger move takes the baseline, so the pinch is measured from
                    // where the fingers started.
                    if (isDoubleTouchFirst) {
                        mStartLength = endLength;
                    }
                    isDoubleTouchFirst = false;
                    // Once a pinch is recognised, or while selection mode is on, distance is no
                    // longer checked.
                    if (!isDoubleTouch && !isSelected) {
                        // Example: a baseline of 200 and a current distance of 320 differ by 120,
                        // which exceeds 100, so this counts as a spread. Only MONTH and DAY react
                        // to it.
                        if ((endLength - mStartLength) > FilterSelectionFragment.MIN_LENGTH) {
                           if (mState == State.MONTH) {
                                isDoubleTouch = true;
                           }
                            if (mState == State.DAY) {
                               isEnLarge = true;
                               isDoubleTouch = true;
                            }

                        } else if ((mStartLength - endLength) > FilterSelectionFragment.MIN_LENGTH) {
                            // A pinch in is acted on only in DAY and STAGGERED, since MONTH has no
                            // smaller layout.
                            if (mState == State.DAY) {
                               isEnLarge = false;
                               isDoubleTouch = true;
                            }
                            if (mState == State.STAGGERED) {
                                isDoubleTouch = true;
                            }
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The mode change is applied on lift or cancel rather than mid-gesture, so each
                // gesture changes the layout at most once.
                isDoubleTouchFirst = true;
                if (isDoubleTouch) {
                    changeViewMode();
                    isDoubleTouch = false;
                }
                break;
        }
        return isDoubleTouch;
    }

    private void hideFastJumperDateTag() {
        // A running fling is stopped before the jumper is hidden.
        mRecyclerView.stopScroll();
        if (mFastJumper != null) {
            mFastJumper.hide();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader is started here because onViewCreated has already built the callbacks and
        // adapter.
        initLoader();
    }

    private void initLoader() {
        // isAdded keeps the LoaderManager from being used while the fragment is detached.
        if (!mGetContent && this.isAdded()) {
            getLoaderManager().initLoader(mSelectType, null, mLoaderCallbacks);
        }
    }

    private Loader getSelectionLoaderManager() {
        return getLoaderManager().
                initLoader(mSelectType, null, mLoaderCallbacks);
    }

    /**
     * An existing loader is told its content changed rather than being recreated. pauseWork
     * pauses work, and onLoadFinished resumes it.
     */
    @Override
    public void restartLoader(boolean pauseWork) {
        // changeViewMode passes true, while onLoadFinished passes false because it has just
        // resumed work.
        if (pauseWork) {
            pauseWork();
        }
        Loader loader = getLoaderManager().getLoader(mSelectType);
        if (null != loader) {
            loader.onContentChanged();
        } else {
            getLoaderManager().restartLoader(mSelectType, null, mLoaderCallbacks);
        }
    }

    @Override
    public void onLoadFinished() {
        // After each load, work resumes, the adapter gets its spans and the current state, and the
        // columns are recomputed for that state. If the application's load-state flag is set,
        // another reload is triggered without pausing, and this repeats for as long as the flag
        // stays set.
        resumeWork();
        mAdapter.setSpanList();
        mAdapter.setState(mState);
        setTempScreenSpanCount();
        if (FileManagerApplication.getInstance().getLoadState()) {
            restartLoader(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        mContext.isPhotoChangeState();
        // The host activity is finished, and returning true marks the press as handled.
        mContext.finish();
        return true;
    }

    @Override
    public void refreshUI() {
        // The null check covers calls that come before onViewCreated has created the adapter.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
