/*
 * Builds a dialog that lists four sources: the value 7 followed by three file-browser categories,
 * shown in a RecyclerView through FolderCategoryAdapter. A tap finds the tapped row's category by
 * its position and stores it in the static CategoryManager.mCurrentCategory. It then starts
 * FileBaseAddActivity from the host activity, passing the application's current path, and closes
 * the dialog. The fragment keeps no state beyond the list built in onCreateDialog.
 */
package com.obdarel.filemanager.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.activity.FileBaseAddActivity;
import com.obdarel.filemanager.adapter.FolderCategoryAdapter;
import com.obdarel.filemanager.manager.CategoryManager;

import java.util.ArrayList;

/**
 * Asks where to add files from: the phone storage (category 7) or a category. The pick opens
 * FileBaseAddActivity for result 100, with the current folder as "despath".
 */
public class FileFolderDialogFragment extends DialogFragment {

    /** One row of the dialog. */
    public static class CategoryItem {
        private final Drawable mIcon;
        private final String mName;
        /**
         * Read directly by the enclosing fragment's click handler, since no getter exposes it.
         */
        private final int mCategory;

        CategoryItem(Drawable icon, String name, int category) {
            mIcon = icon;
            mName = name;
            mCategory = category;
        }

        public Drawable getIcon() {
            return mIcon;
        }

        public String getName() {
            return mName;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The same list backs the adapter and the click lookup, so a row's position indexes this
        // list, and adding or reordering rows keeps both in step.
        final ArrayList<CategoryItem> items = new ArrayList<CategoryItem>();
        items.add(item(R.drawable.ic_storage_phone_white, R.string.phone_storage, 7));
        items.add(item(R.drawable.files_ic_docs, R.string.files_category_docs, FileBrowserFragment.CATEGORY_DOCS));
        items.add(item(R.drawable.files_ic_music, R.string.files_category_music, FileBrowserFragment.CATEGORY_MUSIC));
        items.add(item(R.drawable.files_ic_archive, R.string.files_category_archives,
                FileBrowserFragment.CATEGORY_ARCHIVES));
        FolderCategoryAdapter adapter = new FolderCategoryAdapter(getActivity());
        adapter.setList(items);
        adapter.setOnItemClickListener(new FolderCategoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                open(items.get(position).mCategory);
            }
        });
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.files_add_from).setView(list).create();
    }

    private CategoryItem item(int icon, int name, int category) {
        // Icon and label are resolved from resource ids against the fragment's resources, so the
        // fragment must be attached when this runs.
        return new CategoryItem(getResources().getDrawable(icon, null), getString(name), category);
    }

    private void open(int category) {
        // The chosen category is passed through this static field, not the intent, so it is set
        // before the activity starts.
        CategoryManager.mCurrentCategory = category;
        Intent intent = new Intent(getActivity(), FileBaseAddActivity.class);
        intent.putExtra("despath", FileManagerApplication.getInstance().mCurrentPath);
        // Started from the host activity, so request code 100 comes back to the activity's
        // onActivityResult, not to this fragment's.
        getActivity().startActivityForResult(intent, 100);
        // Each tap ends the dialog once the activity has been launched.
        dismiss();
    }
}
