package com.obdarel.filemanager.app.section;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.text.format.DateUtils;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.db.DataBaseManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A cursor of media rows (GalleryUtils.getProjection() order, newest first) with a header row
 * before each day. Positions are flat: headers and rows together. With days A, A, B the headers
 * sit at 0 and 3 and the rows at 1, 2 and 4; getCount() is 5. On a header the wrapped cursor stands
 * on the first row of its section. Subclasses group otherwise through createSectionFromCursor (or
 * createSectionListInfo).
 */
public class SectionCursor<T extends SectionInfo> extends CursorWrapper {
    private static final int INDEX_ID = 0;
    private static final int INDEX_DATE_TAKEN = 9;

    private final Context mContext;
    protected List<Long> mDateAddedList;
    private SectionListInfo<T> mSectionListInfo;
    /** Flat positions of the headers, ascending. */
    private int[] mHeaders = new int[0];
    private int mPosition = -1;

    public SectionCursor(Context context, Cursor cursor) {
        this(context, cursor, null);
    }

    public SectionCursor(Context context, Cursor cursor, List<Long> dateList) {
        super(cursor);
        mContext = context;
        mDateAddedList = dateList;
        mSectionListInfo = createSectionListInfo();
        int n = mSectionListInfo.sectionList.size();
        mHeaders = new int[n];
        for (int i = 0; i < n; i++) {
            mHeaders[i] = mSectionListInfo.sectionList.keyAt(i);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public SectionListInfo<T> getSectionListInfo() {
        return mSectionListInfo;
    }

    /** One header per group of equal sections of consecutive rows. */
    public SectionListInfo<T> createSectionListInfo() {
        SectionListInfo<T> list = new SectionListInfo<T>();
        Cursor cursor = getWrappedCursor();
        T last = null;
        int rows = 0;
        int headers = 0;
        if (cursor.moveToFirst()) {
            do {
                T section = createSectionFromCursor();
                if (!section.equals(last)) {
                    list.sectionList.put(rows + headers, section);
                    list.locationList.add(section);
                    headers++;
                }
                last = section;
                rows++;
            } while (cursor.moveToNext());
        }
        return list;
    }

    /** The day of the current row: "month day", with the year when it is not this year's. */
    @SuppressWarnings("unchecked")
    protected T createSectionFromCursor() {
        long dateTaken = getWrappedCursor().getLong(INDEX_DATE_TAKEN);
        Calendar current = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateTaken);
        int flags = DateUtils.FORMAT_SHOW_DATE;
        if (current.get(Calendar.YEAR) != date.get(Calendar.YEAR)) {
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        }
        SectionInfo info = new SectionInfo();
        info.setTime(DateUtils.formatDateTime(mContext, dateTaken, flags));
        return (T) info;
    }

    /**
     * Gives each section the place PrefetchService found for one of its pictures, if any.
     */
    public void createLocation(List<T> sections) {
        FileManagerApplication app = FileManagerApplication.getInstance();
        if (app == null || sections == null) {
            return;
        }
        DataBaseManager db = app.getDataBaseManager();
        Cursor cursor = getWrappedCursor();
        for (int s = 0; s < mHeaders.length && s < sections.size(); s++) {
            int first = mHeaders[s] - s;
            int end = (s + 1 < mHeaders.length) ? mHeaders[s + 1] - (s + 1) : cursor.getCount();
            for (int row = first; row < end; row++) {
                if (!cursor.moveToPosition(row)) {
                    break;
                }
                String address = db.queryAddress(cursor.getString(INDEX_ID));
                if (address != null) {
                    sections.get(s).setAddress(address);
                    break;
                }
            }
        }
        cursor.moveToPosition(-1);
    }

    /** The number of headers at positions up to and including position. */
    public int getSectionCount(int position) {
        int count = 0;
        for (int header : mHeaders) {
            if (header <= position) {
                count++;
            } else {
                break;
            }
        }
        return count;
    }

    public boolean isSection(int position) {
        for (int header : mHeaders) {
            if (header == position) {
                return true;
            }
            if (header > position) {
                break;
            }
        }
        return false;
    }

    /** The header at or before position; null before the first one. */
    public T getSection(int position) {
        int index = getSectionCount(position) - 1;
        return index < 0 ? null : mSectionListInfo.sectionList.valueAt(index);
    }

    public List<Integer> getSectionPositionList() {
        List<Integer> list = new ArrayList<Integer>(mHeaders.length);
        for (int header : mHeaders) {
            list.add(header);
        }
        return list;
    }

    /** The _id of every media row, in order, without the headers. */
    public List<Long> getIDList() {
        Cursor cursor = getWrappedCursor();
        List<Long> ids = new ArrayList<Long>(cursor.getCount());
        int saved = cursor.getPosition();
        if (cursor.moveToFirst()) {
            do {
                ids.add(cursor.getLong(INDEX_ID));
            } while (cursor.moveToNext());
        }
        cursor.moveToPosition(saved);
        return ids;
    }

    /** The flat position of the item with the given index among the media rows. */
    public int getRelPosition(int itemIndex) {
        int position = itemIndex;
        for (int header : mHeaders) {
            if (header <= position) {
                position++;
            } else {
                break;
            }
        }
        return position;
    }

    @Override
    public int getCount() {
        return getWrappedCursor().getCount() + mHeaders.length;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean moveToPosition(int position) {
        int count = getCount();
        if (position >= count) {
            mPosition = count;
            getWrappedCursor().moveToPosition(getWrappedCursor().getCount());
            return false;
        }
        if (position < 0) {
            mPosition = -1;
            getWrappedCursor().moveToPosition(-1);
            return false;
        }
        mPosition = position;
        // A header stands on the first row of its section, which has the header's flat position
        // less the headers before it.
        int headers = getSectionCount(position);
        int row = isSection(position) ? position - headers + 1 : position - headers;
        getWrappedCursor().moveToPosition(row);
        return true;
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(mPosition + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPosition + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mPosition - 1);
    }

    @Override
    public boolean isFirst() {
        return mPosition == 0 && getCount() != 0;
    }

    @Override
    public boolean isLast() {
        int count = getCount();
        return mPosition == count - 1 && count != 0;
    }

    @Override
    public boolean isBeforeFirst() {
        return getCount() == 0 || mPosition == -1;
    }

    @Override
    public boolean isAfterLast() {
        return getCount() == 0 || mPosition == getCount();
    }
}
