/*
 * Feeds a list view with one row per AppInfoParams item, showing the app name, the icon and a lock
 * switch. getView reuses rows through a holder kept in each row's tag. It then works out the lock
 * state for the item and writes that state both to the switch, through setCheckedInternal, and
 * back into the item through setChecked, so the row and the data agree after every bind.
 */
package com.obdarel.filemanager.applicationlock.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.applicationlock.ui.AppInfoParams;
import com.obdarel.filemanager.applicationlock.ui.ToggleSwitch;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {

    private static final String TAG = "CategoryAdapter";
    private Context mContext;
    private List<AppInfoParams> mDatas;
    private LayoutInflater mInflater;
    private static int lockedAppNum = 0;

    private PackageManager localPackageManager;

    public CategoryAdapter(Context context, List<AppInfoParams> datas,
                           PackageManager pm) {
        mContext = context;
        mDatas = datas;
        localPackageManager = pm;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to an item only while the list order
        // does not change.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AppInfoViewHolder holder;
        // A null convertView means no recycled row is available: inflate one and keep its child
        // views in a holder stored as the tag, so later binds of that row skip the findViewById
        // lookups.
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.applock_item, null);
            holder = new AppInfoViewHolder();
            holder.iv_app_icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
            holder.tv_app_name = (TextView) convertView.findViewById(R.id.tv_app_label);
            holder.sw_app_lock = (ToggleSwitch) convertView.findViewById(R.id.switch_widget1);
            convertView.setTag(holder);
        } else {
            holder = (AppInfoViewHolder) convertView.getTag();
        }

        final AppInfoParams appInfo = (AppInfoParams) getItem(position);
        holder.tv_app_name.setText(appInfo.appName);
        holder.iv_app_icon.setImageDrawable(appInfo.appIcon);
        // Every bind sets the switch and the item again, which overwrites whatever a recycled row
        // showed for an earlier position.
        boolean isLocked = isPackageLocked(appInfo.packageName, position);
        holder.sw_app_lock.setCheckedInternal(isLocked);
        setChecked(position, isLocked);
        return convertView;
    }

    private boolean isPackageLocked(String packageName, int position) {
        return false;
    }

    /**
     * Stores the flag in the item at position. The position must lie inside the list or List.get
     * throws, and a null entry is skipped.
     */
    public void setChecked(int position, boolean checked) {
        AppInfoParams tag = mDatas.get(position);
        if (tag != null) {
            tag.setChecked(checked);
        }
    }

    /**
     * Holds the child views of one inflated row; the switch is public, so it can be reached
     * through a row's tag from outside this adapter.
     */
    public class AppInfoViewHolder {
        ImageView iv_app_icon;
        TextView tv_app_name;
        public ToggleSwitch sw_app_lock;
    }
}
