/*
 * Adapts a Cursor to RecyclerView: position n binds the cursor's row n. The row's "_id" column,
 * when there is one, supplies stable item ids. swapCursor moves two observers from the old cursor
 * to the new one. The DataSetObserver tracks whether the rows are usable, and the ContentObserver,
 * on the main looper, forwards content changes to onContentChanged. changeCursor is swapCursor
 * plus closing the old cursor.
 */
package com.obdarel.filemanager.app.adapter;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over a Cursor: one row a position, the row's "_id" as the item id. A
 * change of the cursor's content calls onContentChanged.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    private Cursor mCursor;
    /**
     * False while there is no cursor or after the cursor reports invalidation; binding is refused
     * and the count reads 0 until it is valid again.
     */
    private boolean mDataValid;
    /**
     * Index of "_id", or -1 when there is no cursor or no such column.
     */
    private int mRowIdColumn = -1;
    private final ChangeObserver mChangeObserver = new ChangeObserver();
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            notifyDataSetChanged();
        }
    };

    /**
     * cursor may be null, which gives an empty adapter.
     */
    public CursorRecyclerAdapter(Cursor cursor) {
        swapCursor(cursor);
    }

    public abstract void onBindViewHolderCursor(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Binding a position requires a valid cursor that can move to that row; otherwise the
        // method fails loudly.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewHolderCursor(holder, mCursor);
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        return mDataValid && mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Gives NO_ID when the cursor is invalid, lacks "_id", or cannot reach the position.
        if (mDataValid && mCursor != null && mRowIdColumn >= 0 && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    /**
     * Unlike swapCursor, this closes the replaced cursor.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Puts newCursor in place and returns the old one, not closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor returns null, so changeCursor never closes the cursor still
        // in use.
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null) {
            // Both observers move, so a replaced cursor no longer notifies this adapter.
            oldCursor.unregisterContentObserver(mChangeObserver);
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (newCursor != null) {
            newCursor.registerContentObserver(mChangeObserver);
            newCursor.registerDataSetObserver(mDataSetObserver);
            mRowIdColumn = newCursor.getColumnIndex("_id");
            mDataValid = true;
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
        }
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * The content of the cursor changed: a loader usually brings a new one.
     */
    protected void onContentChanged() {
    }

    private class ChangeObserver extends ContentObserver {
        ChangeObserver() {
            // A main-looper handler delivers onChange, and thus onContentChanged, on the main
            // thread.
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes this process makes itself are reported too.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }
}
