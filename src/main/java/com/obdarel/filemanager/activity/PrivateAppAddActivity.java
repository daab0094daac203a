/*
 * Lists the launcher apps that may still be added to the private zone, in a five-column grid, and
 * lets the user pick several and add them in one step. initView must run before loadData, because
 * the background loader reads the package manager that initView stores. The loader skips packages
 * named in the no_need_add array and packages whose lock or private state is already set. It then
 * builds the adapter on the main thread. The adapter reports selection counts through onClick,
 * which switches the toolbar between browse and select mode. The confirm menu item starts AddTask,
 * which marks every selected package as locked, and as private too when the
 * "private_zone_hide_app" preference was set. AddTask then returns RESULT_OK and closes the
 * screen.
 */
package com.obdarel.filemanager.activity;

import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.adapter.PrivateAppAdapter;
import com.obdarel.filemanager.applicationlock.ui.AppInfoParams;
import com.obdarel.filemanager.listener.PrivateAppOnSelectListener;
import com.obdarel.filemanager.ui.DocGridItemDecoration;
import com.obdarel.filemanager.utils.SpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrivateAppAddActivity extends AppCompatActivity implements PrivateAppOnSelectListener {
    private static final String TAG = "PrivateAppAddActivity";
    private RecyclerView mRvPrivateApp;
    Toolbar toolbar;
    private PrivateAppAdapter mAdapterPrivateApp;
    private ProgressBar mProgressBar;
    private PackageManager localPackageManager;
    private MenuItem mItemSelect;
    /**
     * True while at least one app is selected; it decides whether the navigation button leaves
     * select mode or closes the screen.
     */
    private Boolean isSelected = false;
    private ImageView mImageViewEmpty;
    private TextView mEmptyTitle;
    private TextView mEmptyTitleSecondary;
    private LinearLayout mLayoutEmpty;
    /**
     * Read once in onCreate; AddTask uses it to decide whether selected apps also get their
     * private state set.
     */
    private Boolean mAppHide;
    /**
     * Filled by LocalInfoAsync on its worker thread and handed to the adapter as the grid data.
     */
    ArrayList<AppInfoParams> localArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_app_add);
        // FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent-apps
        // view.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        // Read before loadData so the value is in place before any AddTask can run.
        mAppHide = SpUtil.getBoolean(getApplicationContext(), "private_zone_hide_app", false);
        initView();
        loadData();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // In select mode a tap on the navigation icon clears the selection and restores the browse
        // toolbar; otherwise it closes the screen with the slide-left animation.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelected) {
                    String title = toolbar.getTitle().toString();
                    mAdapterPrivateApp.clearSelect();
                    setSelectModeUI(false);
                    isSelected = false;
                } else {
                    Log.i(TAG, "ic_back");
                    finish();
                    overridePendingTransition(R.anim.slide_in_left_short, R.anim.slide_out_left_short);
                }
            }
        });
        mRvPrivateApp = (RecyclerView) findViewById(R.id.rv_private_app);
        mRvPrivateApp.addItemDecoration(new DocGridItemDecoration(5, 10, true));
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this, 5);
        mRvPrivateApp.setLayoutManager(mGridLayoutManager);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Stored here because both background tasks query the package manager through this field.
        localPackageManager = getPackageManager();
        mLayoutEmpty = (LinearLayout) findViewById(R.id.list_no_app);

        mImageViewEmpty = (ImageView) findViewById(R.id.list_no_app_img);
        mImageViewEmpty.setImageResource(R.drawable.no_concent_private_apps);
        mEmptyTitle = (TextView) findViewById(R.id.list_no_app_text);
        mEmptyTitle.setText(R.string.no_app_lock);
        mEmptyTitleSecondary = (TextView) findViewById(R.id.list_no_app_text_secondary);
        mEmptyTitleSecondary.setText(R.string.no_app_lock_add);
        // Only the primary empty-state text is shown on this screen.
        mEmptyTitleSecondary.setVisibility(View.GONE);
    }

    private void loadData() {
        // The progress bar stays visible until LocalInfoAsync.onPostExecute hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        LocalInfoAsync tTask = new LocalInfoAsync(this);
        tTask.execute(new Long[0]);
    }

    /**
     * Called by the adapter with the number of selected apps. Zero returns to browse mode with the
     * default title. Any other count, for example 3, shows "3" as the title, shows the confirm
     * item and turns on select mode.
     */
    @Override
    public void onClick(int size) {
        if (size == 0) {
            setSelectModeUI(false);
            toolbar.setTitle(R.string.add_to_private_zone);
            isSelected = false;
        } else {
            setSelectModeUI(true);
            toolbar.setTitle(size + "");
            isSelected = true;
        }
    }

    @Override
    public void startSelectMode() {
    }

    /**
     * The confirm item starts hidden and appears only once onClick reports a non-zero selection.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu mMenu) {
        getMenuInflater().inflate(R.menu.private_app_add, mMenu);
        mItemSelect = mMenu.findItem(R.id.action_select);
        mItemSelect.setVisible(false);
        setToolbarNavAndTitle(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The adapter's full list is passed, and AddTask keeps only the items whose getSelected()
        // is true. The adapter exists only after LocalInfoAsync has finished.
        if (R.id.action_select == item.getItemId()) {
            isSelected = false;
            AddTask task = new AddTask(this, mAdapterPrivateApp.getmDatas());
            task.execute(new AppInfoParams[0]);
            mProgressBar.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * mItemSelect may still be null if selection changes before onCreateOptionsMenu has run, so it
     * is looked up from the toolbar menu.
     */
    private void setSelectModeUI(Boolean on) {
        if (mItemSelect == null) {
            mItemSelect = toolbar.getMenu().findItem(R.id.action_select);
        }
        if (on) {
            mItemSelect.setIcon(R.drawable.editor_crop_ok);
            mItemSelect.setVisible(true);
            mAdapterPrivateApp.needSelect = true;
            mAdapterPrivateApp.notifyDataSetChanged();
            setToolbarNavAndTitle(true);
        } else {
            mItemSelect.setVisible(false);
            mAdapterPrivateApp.needSelect = true;
            mAdapterPrivateApp.notifyDataSetChanged();
            setToolbarNavAndTitle(false);
        }
    }

    /**
     * In select mode only the icon changes, to a cross, and the title keeps the count set by
     * onClick. Leaving select mode restores the default title and the back arrow.
     */
    private void setToolbarNavAndTitle(Boolean isSelectOn) {
        if (isSelectOn) {
            toolbar.setNavigationIcon(R.drawable.ic_cross);
        } else {
            toolbar.setTitle(R.string.add_to_private_zone);
            toolbar.setNavigationIcon(R.drawable.ic_back);
        }
    }

    /**
     * Linear exact-match scan of the no_need_add string array. The array is re-read from resources
     * on every call, so once for each launcher entry.
     */
    private boolean noNeedAdd(String packagename) {
        boolean isNoNeed = false;
        String[] NoNeedAdd = getResources().getStringArray(R.array.no_need_add);
        for (int i = 0; i < NoNeedAdd.length; i++) {
            if (NoNeedAdd[i].equals(packagename)) {
                isNoNeed = true;
                break;
            }
        }
        return isNoNeed;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isSelected = false;
        finish();
        overridePendingTransition(R.anim.slide_in_left_short, R.anim.slide_out_left_short);
    }

    private class LocalInfoAsync extends AsyncTask<Long, Void, ArrayList<AppInfoParams>> {
        private Context mContext;
        public LocalInfoAsync(Context context){
            this.mContext = context;
        }
        protected ArrayList<AppInfoParams> doInBackground(Long... paramArrayOfLong) {
            // A MAIN/LAUNCHER query returns one ResolveInfo per launcher activity, not per
            // package.
            Intent localIntent = new Intent(Intent.ACTION_MAIN, null);
            localIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> mAllAppList = localPackageManager.queryIntentActivities(localIntent, 0);
            // Sorting by display label before filtering keeps the grid in alphabetical order.
            Collections.sort(mAllAppList, new ResolveInfo.DisplayNameComparator(localPackageManager));
            Log.d(TAG, "size:" + mAllAppList.size());
            localArrayList = new ArrayList<AppInfoParams>();
            for (int i = 0; i < mAllAppList.size(); i++) {
                ResolveInfo appInfo = mAllAppList.get(i);
                try {
                    // The checks run in order: skip packages in the exclusion array, then packages
                    // with a non-zero lock state, then packages whose private state is 1.
                    if (noNeedAdd(appInfo.activityInfo.packageName)) {
                        continue;
                    }

                    if (ApplicationLockState.getApplicationLockState(localPackageManager, (appInfo.activityInfo.packageName)) != 0){
                        continue;
                    }

                    if (ApplicationLockState.getApplicationPrivateState(localPackageManager, (appInfo.activityInfo.packageName)) == 1) {
                        continue;
                    }
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                }
                AppInfoParams mAppInfoParams = new AppInfoParams();
                mAppInfoParams.packageName = appInfo.activityInfo.packageName;
                mAppInfoParams.appName = appInfo.loadLabel(getPackageManager()).toString();
                mAppInfoParams.appIcon = appInfo.loadIcon(getPackageManager());
                mAppInfoParams.setPreLoad(false);
                localArrayList.add(mAppInfoParams);
            }
            return localArrayList;
        }

        /**
         * Runs on the main thread. The context is the activity itself, cast to the selection
         * listener. An empty result shows the empty-state layout in place of the grid.
         */
        protected void onPostExecute(final ArrayList<AppInfoParams> result) {
            mProgressBar.setVisibility(View.GONE);

            mAdapterPrivateApp = new PrivateAppAdapter(mContext, result, (PrivateAppOnSelectListener) mContext);
            mAdapterPrivateApp.needSelect = true;
            mRvPrivateApp.setAdapter(mAdapterPrivateApp);
            if (result.size() == 0) {
                mLayoutEmpty.setVisibility(View.VISIBLE);
                mRvPrivateApp.setVisibility(View.GONE);
            } else {
                mLayoutEmpty.setVisibility(View.GONE);
                mRvPrivateApp.setVisibility(View.VISIBLE);
            }
            Log.d(TAG, "onPostExecute");
        }
    }

    private class AddTask extends AsyncTask<AppInfoParams, Void, ArrayList<AppInfoParams>> {

        private List<AppInfoParams> mDatas;
        private Context mContext;

        public AddTask(Context context, List<AppInfoParams> mDatas) {
            this.mContext = context;
            this.mDatas = mDatas;
        }

        public AddTask(List<AppInfoParams> mDatas) {
            this.mDatas = mDatas;
        }

        /**
         * Walks every item and acts only on the selected ones. Each gets lock state 1, and also
         * private state 1 when mAppHide is true. The return value is null and onPostExecute does
         * not use it.
         */
        protected ArrayList<AppInfoParams> doInBackground(AppInfoParams... params) {
            Log.e(TAG, "doInBackground: mDatas.size()" + mDatas.size());
            for (int i = 0; i < mDatas.size(); i++) {
                AppInfoParams mInfo = mDatas.get(i);
                if (mInfo.getSelected()) {
                    try {
                        ApplicationLockState.setApplicationLockState(localPackageManager, mInfo.getPackageName(), 1);
                        if (mAppHide) {
                            ApplicationLockState.setApplicationPrivateState(localPackageManager, mInfo.getPackageName(), 1);
                        }
                    } catch (NoSuchMethodError e) {
                        e.printStackTrace();
                    }
                    Log.e(TAG, "doInBackground: add" + mInfo.getPackageName());
                }
            }
            return null;
        }

        /**
         * Reports RESULT_OK to the starting activity and closes with the same slide animation as
         * the back path.
         */
        protected void onPostExecute(final ArrayList<AppInfoParams> result) {
            PrivateAppAddActivity.this.setResult(Activity.RESULT_OK);
            finish();
            overridePendingTransition(R.anim.slide_in_left_short, R.anim.slide_out_left_short);
            Log.d(TAG, "onPostExecute");
        }
    }
}
