/*
 * Shows the file list held by FileBrowserFragment in a RecyclerView, as rows or as a three-column
 * grid. onListChanged picks the mode and swaps the layout manager only when the mode changes. It
 * then rebinds every row and toggles the empty and permission messages. The adapter reads the
 * shared list, the edit-mode flag and the check state from the parent class, and each row passes
 * taps, long presses and check-box taps back to the parent's handlers. View references are used
 * only between onCreateView and onDestroyView.
 */
package com.obdarel.filemanager.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.utils.FileInfo;

/**
 * The file list as rows ("listMode") or a grid ("gridMode"); check boxes show in selection.
 */
public class ListsFragment extends FileBrowserFragment {
    private static final int GRID_COLUMNS = 3;
    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private TextView mPermissionView;
    private final FileAdapter mAdapter = new FileAdapter();
    /**
     * The mode the RecyclerView is currently set up for; null means none yet, so the next
     * onListChanged installs a layout manager.
     */
    private String mShownMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.files_fragment_list, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.files_list);
        mEmptyView = (TextView) view.findViewById(R.id.files_empty_view);
        mPermissionView = (TextView) view.findViewById(R.id.files_permission_view);
        // Reset for each new view, because a freshly inflated RecyclerView has no layout manager
        // even when the mode is unchanged.
        mShownMode = null;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets onListChanged see that no view exists and return early; the other view fields are
        // only reached past that check.
        mRecyclerView = null;
    }

    @Override
    protected void onListChanged() {
        if (mRecyclerView == null) {
            return;
        }
        // The fragment's own mode takes precedence over the application-wide one, and any value
        // other than "gridMode", null included, becomes "listMode"; for example, "foo" gives a
        // list.
        String mode = mViewMode != null ? mViewMode : mApplication.mViewMode;
        if (!"gridMode".equals(mode)) {
            mode = "listMode";
        }
        if (!mode.equals(mShownMode)) {
            mShownMode = mode;
            mRecyclerView.setLayoutManager("gridMode".equals(mode)
                    ? new GridLayoutManager(getActivity(), GRID_COLUMNS)
                    : new LinearLayoutManager(getActivity()));
            // Setting the adapter again drops holders built for the old layout, so rows are
            // re-created with the new mode's view type.
            mRecyclerView.setAdapter(mAdapter);
        }
        mAdapter.notifyDataSetChanged();
        // The empty message shows only when the list is empty and permission is not denied, so at
        // most one of the two messages is visible.
        mEmptyView.setVisibility(mFileList.isEmpty() && !mPermissionDenied ? View.VISIBLE : View.GONE);
        mPermissionView.setVisibility(mPermissionDenied ? View.VISIBLE : View.GONE);
    }

    private class FileAdapter extends RecyclerView.Adapter<FileHolder> {
        @Override
        public int getItemViewType(int position) {
            // 1 selects the grid item layout and 0 the list item layout in onCreateViewHolder.
            return "gridMode".equals(mShownMode) ? 1 : 0;
        }

        @Override
        public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FileHolder(LayoutInflater.from(parent.getContext()).inflate(
                    viewType == 1 ? R.layout.files_item_grid : R.layout.files_item_list, parent, false));
        }

        @Override
        public void onBindViewHolder(FileHolder holder, int position) {
            FileInfo info = mFileList.get(position);
            // Holders are reused, so the file is stored on each bind and the listeners below act
            // on the row's current file.
            holder.info = info;
            holder.icon.setImageResource(info.isDirectory() ? R.drawable.files_ic_folder : R.drawable.files_ic_file);
            holder.name.setText(info.getFileName());
            holder.check.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
            holder.check.setChecked(isChecked(info));
            // A resource of 0 removes the background, which clears a highlight left over from an
            // earlier bind.
            holder.itemView.setBackgroundResource(isChecked(info) ? R.color.files_checked : 0);
        }

        @Override
        public int getItemCount() {
            return mFileList.size();
        }
    }

    private class FileHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        final ImageView icon;
        final TextView name;
        final CheckBox check;
        FileInfo info;

        FileHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.files_item_icon);
            name = (TextView) view.findViewById(R.id.files_item_name);
            check = (CheckBox) view.findViewById(R.id.files_item_check);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check box toggles the check state itself, apart from the row's click
                    // handler.
                    toggleChecked(info);
                }
            });
        }

        @Override
        public void onClick(View v) {
            onItemClick(info);
        }

        @Override
        public boolean onLongClick(View v) {
            onItemLongClick(info);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }
}
