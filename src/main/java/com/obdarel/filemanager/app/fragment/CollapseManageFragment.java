/*
 * Builds one check box per album of the "/local/all" set. Each box is tagged with its MediaSet and
 * is checked when the album's isArchive reports true. Toggling a box at once calls
 * collapseMediaSet on that album and records the change, which the host reads through
 * isCheckChanged(). The set is reloaded and read while the view is built, and an empty-state view
 * shows when no box was added.
 */
package com.obdarel.filemanager.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.data.MediaSet;

/**
 * Lists the private albums with a check box each: checked albums are collapsed into the album
 * list's single "collapsed" entry, unchecked ones shown on their own.
 */
public class CollapseManageFragment extends Fragment
        implements CompoundButton.OnCheckedChangeListener {
    private static final String ALBUMS_PATH = "/local/all";
    private boolean mCheckChanged;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collapse_manage_page, container, false);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.collapse_manage_list);
        Context context = inflater.getContext();
        MediaSet albums = FileManagerApplication.getInstance().getDataManager()
                .getMediaSet(ALBUMS_PATH);
        // Reloaded first so that the count and albums read below are current; this runs while the
        // view is being created.
        albums.reload();
        for (int i = 0, n = albums.getSubMediaSetCount(); i < n; i++) {
            MediaSet album = albums.getSubMediaSet(i);
            CheckBox box = new CheckBox(context);
            box.setText(album.getName());
            // The checked state is set before the listener is attached, so filling the list does
            // not count as a change.
            box.setChecked(album.isArchive(context));
            box.setTag(album);
            box.setOnCheckedChangeListener(this);
            list.addView(box);
        }
        // The empty view shows only when the set had no sub-albums.
        view.findViewById(R.id.collapse_manage_empty).setVisibility(
                list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        ((MediaSet) button.getTag()).collapseMediaSet(button.getContext(), checked);
        mCheckChanged = true;
    }

    /**
     * True once an album was collapsed or expanded here.
     */
    public boolean isCheckChanged() {
        return mCheckChanged;
    }
}
