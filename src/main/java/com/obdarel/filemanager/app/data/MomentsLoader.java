package com.obdarel.filemanager.app.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.obdarel.filemanager.app.fragment.GalleryFragment;
import com.obdarel.filemanager.app.section.MonthSection;
import com.obdarel.filemanager.app.section.SectionCursor;
import com.obdarel.filemanager.app.section.SectionInfo;

/**
 * Loads the media rows of a moments grid in the background and hands them on as a SectionCursor:
 * one header per month in the MONTH state, one per day otherwise, with the places found for the
 * days. The query reads mSelection, which a subclass may set before calling loadInBackground().
 */
public class MomentsLoader extends CursorLoader {
    protected String mSelection;
    private final Uri mUri;
    private final String[] mProjection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private volatile GalleryFragment.State mState = GalleryFragment.State.DAY;

    public MomentsLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    /** The grouping of the next load: MONTH groups by month, DAY and STAGGERED by day. */
    public void setState(GalleryFragment.State state) {
        mState = state;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = getContext().getContentResolver().query(mUri, mProjection, mSelection,
                mSelectionArgs, mSortOrder);
        if (cursor == null) {
            return null;
        }
        try {
            cursor.getCount();
            cursor.registerContentObserver(mObserver);
            SectionCursor<SectionInfo> sections = mState == GalleryFragment.State.MONTH
                    ? new MonthSection(getContext(), cursor)
                    : new SectionCursor<SectionInfo>(getContext(), cursor);
            sections.createLocation(sections.getSectionListInfo().locationList);
            return sections;
        } catch (RuntimeException ex) {
            cursor.close();
            throw ex;
        }
    }

    /** Stops loading: a load under way is cancelled and no new one starts. */
    public void release() {
        stopLoading();
        cancelLoad();
    }
}
