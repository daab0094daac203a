/*
 * Shows a list of apps, colours the search keyword in their names, and switches between a launch
 * mode and a multi-select mode. Each row's view holder forwards taps to the adapter's onClick and
 * onLongClick with the current position. A long press on an app that is not preloaded starts
 * select mode. After that, taps toggle selection and the select listener gets the number selected.
 * getFilter copies the full list once into mFilterDatas, then swaps mDatas for the matches and
 * records keyWord for onBindViewHolder to colour. Outside select mode, a tap opens the gallery or
 * files screen when the name matches those strings, and otherwise launches the app's package.
 */
package com.obdarel.filemanager.adapter;

import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.activity.ApplicationLockActivity;
import com.obdarel.filemanager.activity.FileBaseMainActivity;
import com.obdarel.filemanager.app.GalleryActivity;
import com.obdarel.filemanager.applicationlock.ui.AppInfoParams;
import com.obdarel.filemanager.listener.PrivateAppOnClickListener;
import com.obdarel.filemanager.listener.PrivateAppOnSelectListener;
import com.obdarel.filemanager.utils.SpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 呈现私密空间应用列表的适配器
 */

public class PrivateAppAdapter extends RecyclerView.Adapter implements PrivateAppOnClickListener, Filterable {

    private static final String TAG = "PrivateAppAdapter";
    /**
     * True while in select mode; onLongClick sets it, and it is public so callers can reset it;
     * the checkbox visibility and the meaning of a tap follow it.
     */
    public Boolean needSelect = false;
    /**
     * The list currently shown, so positions index into it; publishResults swaps in each filter
     * result.
     */
    protected List<AppInfoParams> mDatas;
    public PrivateAppOnSelectListener mOnSelectListener;
    /**
     * Unfiltered copy of mDatas taken on the first filter run; nothing in this class rebuilds it,
     * so every later search matches against that first copy.
     */
    private ArrayList<AppInfoParams> mFilterDatas;
    private PrivateAppAdapterFilter mPrivateAppAdapterFilter = null;
    /**
     * Guards the copies of mFilterDatas, since filtering runs on a worker thread.
     */
    private final Object mLock = new Object();
    /**
     * Lowercase query of the last search that matched at least one app; empty after an empty
     * query.
     */
    private String keyWord = "";
    /**
     * For this one package a fixed component is started instead of the package's launch intent.
     */
    private static final String BROWSER_CLASS_NAME = "org.mozilla.focus.activity.MainActivity";
    private static final String BROWSER_PACKAGE_NAME = "org.mozilla.focus.gecko.beta";


    protected LayoutInflater mInflater;
    protected Context mContext;

    public PrivateAppAdapter(Context mContext, List<AppInfoParams> datas, PrivateAppOnSelectListener listener) {
        this.mContext = mContext;
        this.mDatas = datas;
        this.mInflater = LayoutInflater.from(mContext);
        this.mOnSelectListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_private_app, null);
        // The adapter itself is the holder's click listener, so row taps reach onClick and
        // onLongClick below.
        return new PrivateAppViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppInfoParams data = mDatas.get(position);
        Drawable icon = data.getAppIcon();
        String name = data.getAppName();
        Boolean isSelected = data.getSelected();
        Boolean preLoad = data.getPreLoad();
        PrivateAppViewHolder viewHolder = (PrivateAppViewHolder) holder;
        viewHolder.mImgIcon.setImageDrawable(icon);
        // The lock badge is handled only on the app-lock screen, shown for apps that are not
        // preloaded and hidden for preloaded ones; elsewhere it keeps whatever visibility the row
        // already had.
        if (mContext instanceof ApplicationLockActivity) {
            if (!preLoad) {
                viewHolder.mImgIconLock.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mImgIconLock.setVisibility(View.GONE);
            }
        }
        // Colours each occurrence of the keyword in the name. The name itself is matched, ignoring
        // case, so the offsets hold even where lowercasing would change the length. Example:
        // keyword "al" in "Gallery" colours offsets 1 to 3.
        if (!keyWord.equals("")) {
            String pattern = "" + keyWord;
            String tempName = name.toLowerCase();
            // The keyword is matched literally, not as a regular expression
            Pattern p = Pattern.compile(Pattern.quote(pattern), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher m = p.matcher(name);
            SpannableString spannableString = new SpannableString(name);
            while (m.find()) {
                if (tempName.contains(m.group().toLowerCase())) {
                    spannableString.setSpan(
                            new ForegroundColorSpan(Color.rgb(236, 139, 68)),
                            m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            viewHolder.mTvName.setText(spannableString);
        } else {
            SpannableString spannableString = new SpannableString(name);
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.BLACK),
                    0, name.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A plain String replaces any highlight spans left from this recycled row's previous
            // binding.
            viewHolder.mTvName.setText(name);
        }

        // In select mode every app except a preloaded one shows a checkbox, whose image follows
        // the item's selected flag.
        if (needSelect) {
            viewHolder.mImgSelect.setVisibility(View.VISIBLE);
            if (preLoad) {
                viewHolder.mImgSelect.setVisibility(View.GONE);
            }
            if (isSelected) {
                viewHolder.mImgSelect.setImageResource(R.drawable.ic_item_checkbox_on);
            } else {
                viewHolder.mImgSelect.setImageResource(R.drawable.ic_item_checkbox_off);
            }
        } else {
            viewHolder.mImgSelect.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public void onClick(View v, int p) {
        AppInfoParams data = mDatas.get(p);
        // In select mode a preloaded app is forced to unselected and unchecked without a redraw,
        // while any other app flips its flag and only its row is redrawn.
        if (needSelect) {
            if (data.getPreLoad()) {
                data.setSelected(false);
                data.setChecked(false);
            } else if (data.getSelected()) {
                data.setSelected(false);
                notifyItemChanged(p);
            } else {
                data.setSelected(true);
                notifyItemChanged(p);
            }
            // The count is taken again over the whole shown list after each tap. For example, with
            // two of five apps selected, the listener gets 2.
            int count = 0;
            for (int i = 0; i < mDatas.size(); i++) {
                Log.e(TAG, "onClick: mDatas.get(i).getSelected():" + mDatas.get(i).getSelected());
                if (mDatas.get(i).getSelected()) {
                    count++;
                }
            }
            mOnSelectListener.onClick(count);
        } else {
            String appName = data.getAppName();
            Log.i(TAG, "click :" + p);
            // Internal screens are chosen by comparing the displayed name with the localized
            // strings, so these entries are recognised only by name.
            if (appName.equals(mContext.getResources().getString(R.string.private_gallery))) {
                Intent intent = new Intent(mContext, GalleryActivity.class);
                mContext.startActivity(intent);
            } else if (appName.equals(mContext.getResources().getString(R.string.private_files))) {
                // Opens the files screen on a fixed folder, with the finish_directly flag set.
                Intent intent = new Intent(mContext, FileBaseMainActivity.class);
                intent.putExtra("foldername", "/storage/emulated/0/Locker/Documents");
                intent.putExtra("finish_directly", true);
                mContext.startActivity(intent);
            } else {
                PackageManager mPackageManager = mContext.getPackageManager();
                // The package's lock state is set before it is launched.
                ApplicationLockState.setApplicationLockState(mPackageManager, data.getPackageName(), 2);
                Intent intent = new Intent();
                if (data.getPackageName().equals(BROWSER_PACKAGE_NAME)) {
                    intent.setComponent(new ComponentName(BROWSER_PACKAGE_NAME, BROWSER_CLASS_NAME));
                } else {
                    // getLaunchIntentForPackage returns null for a package with no launcher
                    // activity; the null check below then skips the launch.
                    intent = mPackageManager.getLaunchIntentForPackage(data.getPackageName());
                }
                if (intent != null) {
                    mContext.startActivity(intent);
                }
            }
        }

    }

    @Override
    public void onLongClick(View v, int p) {
        // A long press does something only outside select mode. A preloaded app is just unchecked.
        if (!needSelect) {
            AppInfoParams data = mDatas.get(p);
            if (data.getPreLoad()) {
                data.setChecked(false);
            } else {
                // Entering select mode selects the pressed app and redraws every row so all
                // checkboxes appear; the count sent is therefore at least 1.
                mOnSelectListener.startSelectMode();
                needSelect = true;
                data.setSelected(true);
                notifyDataSetChanged();
                int count = 0;
                for (int i = 0; i < mDatas.size(); i++) {
                    Log.e(TAG, "onClick: mDatas.get(i).getSelected():" + mDatas.get(i).getSelected());
                    if (mDatas.get(i).getSelected()) {
                        count++;
                    }
                }
                mOnSelectListener.onClick(count);
            }
        }
    }

    @Override
    public Filter getFilter() {
        // One filter instance is created lazily and reused for every query.
        if (mPrivateAppAdapterFilter == null) {
            mPrivateAppAdapterFilter = new PrivateAppAdapterFilter();
        }
        return mPrivateAppAdapterFilter;
    }

    /**
     * 执行搜索结果列表的第一项点击事件
     */
    public void searchResultClick() {
        // This repeats the launch-mode tap for position 0 of the shown list. When a search leaves
        // the list empty, get(0) throws, the exception is caught and printed, and nothing opens.
        try {
            if (mDatas != null) {
                AppInfoParams data = this.mDatas.get(0);
                String appName = data.getAppName();
                if (appName.equals(mContext.getResources().getString(R.string.private_gallery))) {
                    Intent intent = new Intent(mContext, GalleryActivity.class);
                    mContext.startActivity(intent);
                } else if (appName.equals(mContext.getResources().getString(R.string.private_files))) {
                    Intent intent = new Intent(mContext, FileBaseMainActivity.class);
                    intent.putExtra("foldername", "/storage/emulated/0/Locker/Documents");
                    intent.putExtra("finish_directly", true);
                    mContext.startActivity(intent);
                } else {
                    PackageManager mPackageManager = mContext.getPackageManager();
                    ApplicationLockState.setApplicationLockState(mPackageManager, data.getPackageName(), 2);
                    Intent intent = new Intent();
                    if (data.getPackageName().equals(BROWSER_PACKAGE_NAME)) {
                        intent.setComponent(new ComponentName(BROWSER_PACKAGE_NAME, BROWSER_CLASS_NAME));
                    } else {
                        intent = mPackageManager.getLaunchIntentForPackage(data.getPackageName());
                    }
                    if (intent != null) {
                        mContext.startActivity(intent);
                    }
                }
            }
        } catch (IndexOutOfBoundsException IndexOutOfBoundsError) {
            IndexOutOfBoundsError.printStackTrace();
        }
    }

    class PrivateAppAdapterFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            if (mFilterDatas == null) {
                synchronized (mLock) {
                    mFilterDatas = new ArrayList<AppInfoParams>(mDatas);
                }
            }
            // An empty query restores the full copy. It gives an empty list instead when the
            // stored "search_hide" flag is true. The keyword is cleared so names are drawn plain.
            if (charSequence == null || charSequence.length() == 0) {
                ArrayList<AppInfoParams> tempDatas;
                synchronized (mLock) {
                    if (searchHide()) {
                        tempDatas = new ArrayList<AppInfoParams>();
                    } else {
                        tempDatas = new ArrayList<AppInfoParams>(mFilterDatas);
                    }
                }
                filterResults.values = tempDatas;
                filterResults.count = tempDatas.size();
                keyWord = "";
            } else {
                // Matching is a substring test on the lowercased name and query; for example,
                // "GAL" matches "Gallery".
                String keyWordString = charSequence.toString().toLowerCase();
                final ArrayList<AppInfoParams> values;
                synchronized (mLock) {
                    values = new ArrayList<AppInfoParams>(mFilterDatas);
                }

                final int count = values.size();
                final ArrayList<AppInfoParams> newValues = new ArrayList<AppInfoParams>();

                for (int i = 0; i < count; i++) {
                    final AppInfoParams value = values.get(i);
                    final String valueText = value.getAppName().toLowerCase();
                    if (valueText.contains(keyWordString)) {
                        newValues.add(value);
                        // keyWord is written only when an app matches, so a query with no matches
                        // keeps the previous keyword.
                        keyWord = keyWordString;
                    }
                }
                filterResults.values = newValues;
                filterResults.count = newValues.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The filtered lists hold the same AppInfoParams objects as the full copy, so
            // selection flags survive from one search to the next.
            mDatas = (ArrayList<AppInfoParams>) filterResults.values;
            notifyDataSetChanged();
        }
    }

    public void clearSelect() {
        // Only apps in the shown list are cleared; apps hidden by the current filter keep their
        // flags, and needSelect is left unchanged.
        for (int i = 0; i < mDatas.size(); i++) {
            AppInfoParams data = mDatas.get(i);
            data.setSelected(false);
        }
        notifyDataSetChanged();
    }


    public List<AppInfoParams> getmDatas() {
        // Returns the live shown list, which publishResults swaps on each search.
        return mDatas;
    }

    private boolean searchHide() {
        // Reads the stored "search_hide" flag through SpUtil, passing false as the fallback.
        return SpUtil.getBoolean(mContext.getApplicationContext(), "search_hide", false);
    }

    /**
     * Routes taps on the row's layout to the adapter, together with the item's current adapter
     * position.
     */
    public class PrivateAppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView mImgIcon;

        ImageView mImgIconLock;

        TextView mTvName;

        ImageView mImgSelect;

        RelativeLayout mLayoutPriApp;

        PrivateAppOnClickListener mListener;

        public PrivateAppViewHolder(View itemView, PrivateAppOnClickListener listener) {
            super(itemView);
            this.mImgIcon = (ImageView) itemView.findViewById(R.id.img_icon);
            this.mImgIconLock = (ImageView) itemView.findViewById(R.id.img_icon_lock);
            this.mTvName = (TextView) itemView.findViewById(R.id.tv_name);
            this.mImgSelect = (ImageView) itemView.findViewById(R.id.img_select);
            this.mLayoutPriApp = (RelativeLayout) itemView.findViewById(R.id.layout_private_app);
            this.mListener = listener;
            this.mLayoutPriApp.setOnClickListener(this);
            this.mLayoutPriApp.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION comes while the item is being removed or a layout is pending; such taps
            // are dropped.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                mListener.onClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                mListener.onLongClick(view, getAdapterPosition());
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }

    }


}
