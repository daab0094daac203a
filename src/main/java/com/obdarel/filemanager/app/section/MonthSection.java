/*
 * Groups gallery items under month headers for a sectioned list. With a non-empty list of dates,
 * the sections come from that list. Otherwise the superclass builds them from the cursor and reads
 * each row's date through createSectionFromCursor. Both paths turn a date into a header label with
 * formatDateByMonth.
 */
package com.obdarel.filemanager.app.section;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.List;

public class MonthSection extends SectionCursor<SectionInfo> {

    public MonthSection(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public MonthSection(Context context, Cursor cursor, List<Long> dateAddedList) {
        super(context,cursor,dateAddedList);
    }

    @Override
    public SectionListInfo<SectionInfo> createSectionListInfo() {
        if(mDateAddedList == null || mDateAddedList.isEmpty()){
            return super.createSectionListInfo();
        }
        return getSectionListInfoByList();
    }

    /**
     * Left empty because getSectionListInfoByList adds each new section to locationList itself.
     */
    @Override
    public void createLocation(List<SectionInfo> sections) {
    }

    /**
     * Walks the dates in their given order and opens a new section only when a date's section
     * differs from the one before it. Months are grouped only when adjacent, so the dates need to
     * be sorted for each month to get a single header.
     */
    private SectionListInfo<SectionInfo> getSectionListInfoByList(){
        SectionListInfo<SectionInfo> list = new SectionListInfo<SectionInfo>();
        SectionInfo lastSection = null;
        int realCount = 0;
        int validCount = 0;
        for (long dateAdded : mDateAddedList) {
            SectionInfo curSection = formatDateByMonth(dateAdded);
            if (curSection == null) {
                throw new IllegalStateException("Section should not be null");
            }
            if (!curSection.equals(lastSection)) {
                // This is the position in the combined list of headers and items, where each
                // earlier header shifts the items down by one. For the months Jan, Jan, Feb the
                // headers land at 0 and 3, and the items at 1, 2 and 4.
                int location = realCount + validCount;
                list.sectionList.put(location, curSection);
                validCount ++;
                list.locationList.add(curSection);
            }
            lastSection = curSection;
            realCount ++;
        }
        return list;
    }
    @Override
    protected SectionInfo createSectionFromCursor() {
        // column 9 of the gallery projection holds the date
        long dateTaken = getWrappedCursor().getLong(9);
        return formatDateByMonth(dateTaken);
    }

    private SectionInfo formatDateByMonth(long dateTaken) {
        SectionInfo sInfo = new SectionInfo();
        // The current year comes from the device clock and default time zone.
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(System.currentTimeMillis());
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateTaken);
        // month only; the year is added for dates outside the current year
        String text;
        if (current.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
            text = DateUtils.formatDateTime(getContext(), dateTaken,
                    DateUtils.FORMAT_NO_MONTH_DAY);
        } else {
            text = DateUtils.formatDateTime(getContext(), dateTaken,
                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);

        }
        sInfo.setTime(text);
        return sInfo;
    }
}
