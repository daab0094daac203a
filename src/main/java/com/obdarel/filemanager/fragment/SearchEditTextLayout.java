package com.obdarel.filemanager.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.obdarel.filemanager.R;

/**
 * The action bar's search box: a collapsed box (search_box_collapsed) that is tapped to search and
 * an expanded box (search_box_expanded) with the query field (search_view) and a back button
 * (search_back_button). Key events seen before the IME go to the pre-IME listener.
 */
public class SearchEditTextLayout extends FrameLayout {
    public interface Callback {
        void onBackButtonClicked();

        void onSearchViewClicked();
    }

    private View.OnKeyListener mPreImeKeyListener;
    private Callback mCallback;
    private View mCollapsed;
    private View mExpanded;
    private boolean mIsExpanded;

    public SearchEditTextLayout(Context context) {
        super(context);
    }

    public SearchEditTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCollapsed = findViewById(R.id.search_box_collapsed);
        mExpanded = findViewById(R.id.search_box_expanded);
        View searchView = findViewById(R.id.search_view);
        searchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onSearchViewClicked();
                }
            }
        });
        findViewById(R.id.search_back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onBackButtonClicked();
                }
            }
        });
    }

    public void setPreImeKeyListener(View.OnKeyListener listener) {
        mPreImeKeyListener = listener;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (mPreImeKeyListener != null && mPreImeKeyListener.onKey(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /** Shows the query field in place of the collapsed box; with requestFocus it takes focus. */
    public void expand(boolean requestFocus) {
        mCollapsed.setVisibility(GONE);
        mExpanded.setVisibility(VISIBLE);
        mIsExpanded = true;
        if (requestFocus) {
            findViewById(R.id.search_view).requestFocus();
        }
    }

    public void collapse() {
        mExpanded.setVisibility(GONE);
        mCollapsed.setVisibility(VISIBLE);
        mIsExpanded = false;
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }
}
