/*
 * Lays out one of eight preset collage arrangements selected by the inherited mTheme. Each case
 * starts from the outer border and then works on borders fetched by index with getBorder. An index
 * means whatever border sits at that position after the preceding calls in the same case, so
 * reordering the steps changes the result. Themes 0 to 4 end with layout type 0 and themes 5 to 7
 * with 1, while an unknown theme does nothing at all.
 */
package com.obdarel.filemanager.collage.collagelayout;

import com.obdarel.filemanager.collage.border.Line.Direction;

public class NinePieceLayout extends NumberPieceLayout {

    private static final int mThemeCount = 8;

    public NinePieceLayout(int theme) {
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
            // Uses the int, int overload of cutBorderEqualPart, with the same arguments as
            // OnePieceLayout theme 4.
            cutBorderEqualPart(getOuterBorder(), 2, 2);
            setmLayoutType(0);
            break;
        case 1:
            addLine(getOuterBorder(), Direction.VERTICAL, 0.5f);
            cutBorderEqualPart(getBorder(1), 3, 1);
            setmLayoutType(0);
            break;
        case 2:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 0.75f);
            addLine(getBorder(0), Direction.HORIZONTAL, 1f / 3f);
            cutBorderEqualPart(getBorder(2), 4, Direction.VERTICAL);
            cutBorderEqualPart(getBorder(0), 4, Direction.VERTICAL);
            setmLayoutType(0);
            break;
        case 3:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 0.25f);
            addLine(getBorder(1), Direction.HORIZONTAL, 2f / 3f);
            addLine(getBorder(0), Direction.VERTICAL, 0.5f);
            addLine(getBorder(3), Direction.VERTICAL, 0.5f);
            // Border 2 is cut twice in a row, vertically at 0.25f and then horizontally at 0.5f,
            // so the second call acts on whatever is at index 2 after the first.
            addLine(getBorder(2), Direction.VERTICAL, 0.25f);
            addLine(getBorder(2), Direction.HORIZONTAL, 0.5f);
            addLine(getBorder(3), Direction.VERTICAL, 2f / 3f);
            addLine(getBorder(4), Direction.HORIZONTAL, 0.5f);
            setmLayoutType(0);
            break;
        case 4:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 5f / 12f);
            addLine(getBorder(1), Direction.HORIZONTAL, 4f / 7f);
            cutBorderEqualPart(getBorder(0), 2, Direction.VERTICAL);
            cutBorderEqualPart(getBorder(2), 3, Direction.VERTICAL);
            cutBorderEqualPart(getBorder(5), 4, Direction.VERTICAL);
            setmLayoutType(0);
            break;
        case 5:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 7f / 12f);
            cutBorderEqualPart(getBorder(1), 1, 3);
            setmLayoutType(1);
            break;
        case 6:
            addLine(getOuterBorder(), Direction.VERTICAL, 2f / 3f);
            cutBorderEqualPart(getBorder(1), 4, Direction.HORIZONTAL);
            addLine(getBorder(0), Direction.HORIZONTAL, 0.25f);
            cutBorderEqualPart(getBorder(0), 2, Direction.VERTICAL);
            addLine(getBorder(3), Direction.HORIZONTAL, 2f / 3f);
            addLine(getBorder(6), Direction.VERTICAL, 0.5f);
            setmLayoutType(1);
            break;
        case 7:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 1f / 3f);
            addLine(getBorder(1), Direction.HORIZONTAL, 0.5f);

            addLine(getBorder(0), Direction.VERTICAL, 2f / 3f);
            // Index 1 is looked up again after the vertical line on border 0, so it may not be the
            // border that got the horizontal line two steps above.
            addLine(getBorder(1), Direction.HORIZONTAL, 0.5f);

            addLine(getBorder(3), Direction.VERTICAL, 1f / 3f);
            addLine(getBorder(3), Direction.HORIZONTAL, 0.5f);

            addLine(getBorder(6), Direction.VERTICAL, 2f / 3f);
            addLine(getBorder(7), Direction.HORIZONTAL, 0.5f);
            setmLayoutType(1);
            break;
        default:
            break;
        }
    }
}
