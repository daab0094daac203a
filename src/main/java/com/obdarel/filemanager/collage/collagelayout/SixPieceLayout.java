/*
 * Chooses among eight preset collage arrangements by the inherited mTheme. Each one combines
 * addCross, with one or two ratios, addLine and cutBorderEqualPart on the outer border and on
 * borders fetched by index, so each step depends on the ones before it. Themes 0 to 4 set layout
 * type 0 and themes 5 to 7 set 1.
 */
package com.obdarel.filemanager.collage.collagelayout;

import com.obdarel.filemanager.collage.border.Line.Direction;

public class SixPieceLayout extends NumberPieceLayout {
    private static final int mThemeCount = 8;

    public SixPieceLayout(int theme) {
        super(theme);
    }

    @Override
    public int getThemeCount() {
        return mThemeCount;
    }

    @Override
    public void layout() {
        switch (mTheme) {
        case 0:
            addCross(getOuterBorder(), 2f / 3f);
            addLine(getBorder(2), Direction.VERTICAL, 0.5f);
            addLine(getBorder(1), Direction.HORIZONTAL, 0.5f);
            setmLayoutType(0);
            break;
        case 1:
            // Theme 5 passes the same two ints in the opposite order, 2 then 1.
            cutBorderEqualPart(getOuterBorder(), 1, 2);
            setmLayoutType(0);
            break;
        case 2:
            addCross(getOuterBorder(), 2f / 3f, 0.5f);
            // Border 3 is split before border 2; swapping these two lines could change what index
            // 2 refers to.
            addLine(getBorder(3), Direction.VERTICAL, 0.5f);
            addLine(getBorder(2), Direction.VERTICAL, 0.5f);
            setmLayoutType(0);
            break;
        case 3:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 0.5f);
            addLine(getBorder(0), Direction.VERTICAL, 2f / 3f);
            addLine(getBorder(1), Direction.HORIZONTAL, 0.5f);
            addLine(getBorder(3), Direction.VERTICAL, 1f / 3f);
            addLine(getBorder(3), Direction.HORIZONTAL, 0.5f);
            setmLayoutType(0);
            break;
        case 4:
            // The ratios 0.25f and 0.5f go to the two-ratio addCross overload; borders 2 and 3
            // each then get a horizontal line at 2f / 3f.
            addCross(getOuterBorder(), 0.25f, 0.5f);
            addLine(getBorder(2), Direction.HORIZONTAL, 2f / 3f);
            addLine(getBorder(3), Direction.HORIZONTAL, 2f / 3f);
            setmLayoutType(0);
            break;
        case 5:
            cutBorderEqualPart(getOuterBorder(), 2, 1);
            setmLayoutType(1);
            break;
        case 6:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 1f / 3f);
            addLine(getBorder(0), Direction.VERTICAL, 2f / 3f);
            addLine(getBorder(2), Direction.HORIZONTAL, 0.5f);
            addLine(getBorder(2), Direction.VERTICAL, 1f / 3f);
            addLine(getBorder(4), Direction.VERTICAL, 2f / 3f);
            setmLayoutType(1);
            break;
        case 7:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 0.5f);
            addLine(getBorder(1), Direction.HORIZONTAL, 0.5f);
            addLine(getBorder(1), Direction.VERTICAL, 0.5f);
            addLine(getBorder(3), Direction.VERTICAL, 1f / 3f);
            addLine(getBorder(4), Direction.VERTICAL, 0.5f);
            setmLayoutType(1);
            break;
        // An out-of-range theme repeats theme 2 exactly, including layout type 0, rather than
        // leaving the layout empty.
        default:
            addCross(getOuterBorder(), 2f / 3f, 0.5f);
            addLine(getBorder(3), Direction.VERTICAL, 0.5f);
            addLine(getBorder(2), Direction.VERTICAL, 0.5f);
            setmLayoutType(0);
            break;
        }
    }
}
