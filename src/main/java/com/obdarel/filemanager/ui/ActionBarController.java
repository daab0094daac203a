package com.obdarel.filemanager.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.fragment.SearchEditTextLayout;

/**
 * Opens and closes the action bar's search box for a screen, with the soft keyboard.
 */
public class ActionBarController {
    public interface ActivityUi {
        boolean isInSearchUi();

        boolean hasSearchQuery();

        int getActionBarHeight();

        void setActionBarHideOffset(int offset);
    }

    private final ActivityUi mActivityUi;
    private final SearchEditTextLayout mSearchBox;

    public ActionBarController(ActivityUi activityUi, SearchEditTextLayout searchBox) {
        mActivityUi = activityUi;
        mSearchBox = searchBox;
    }

    /** The collapsed box was tapped: expand it, focus the query and show the keyboard. */
    public void onSearchBoxTapped() {
        if (!mSearchBox.isExpanded()) {
            mSearchBox.expand(true);
        }
        View query = mSearchBox.findViewById(R.id.search_view);
        imm(query).showSoftInput(query, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Search was left: collapse the box and hide the keyboard. */
    public void onSearchUiExited() {
        if (mSearchBox.isExpanded()) {
            mSearchBox.collapse();
        }
        View query = mSearchBox.findViewById(R.id.search_view);
        imm(query).hideSoftInputFromWindow(query.getWindowToken(), 0);
    }

    private static InputMethodManager imm(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
