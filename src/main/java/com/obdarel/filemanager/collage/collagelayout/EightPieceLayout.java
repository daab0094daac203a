/*
 * Builds one of eight preset collage arrangements, picked by the theme handed to the superclass.
 * layout() switches on the inherited mTheme and issues a fixed sequence of addLine, addCross and
 * cutBorderEqualPart calls. Each sequence starts from the outer border and then reaches further
 * borders by index, so each index depends on the calls before it in the same case. Themes 0 to 4
 * end by setting layout type 0 and themes 5 to 7 set 1, while an unknown theme does nothing.
 */
package com.obdarel.filemanager.collage.collagelayout;

import com.obdarel.filemanager.collage.border.Line.Direction;

public class EightPieceLayout extends NumberPieceLayout {

    /**
     * Equals the number of case labels, 0 through 7, in layout().
     */
    private static final int mThemeCount = 8;

    public EightPieceLayout(int theme) {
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
            addLine(getOuterBorder(), Direction.HORIZONTAL, 0.5f);
            cutBorderEqualPart(getBorder(0), 2, Direction.VERTICAL);
            // Index 2 is read only after the two calls above have run, so moving this line earlier
            // would change which border it addresses; this overload takes two ints instead of a
            // Direction.
            cutBorderEqualPart(getBorder(2), 1, 2);
            setmLayoutType(0);
            break;
        case 1:
            addCross(getOuterBorder(), 0.5f);
            addLine(getBorder(1), Direction.HORIZONTAL, 0.5f);
            addLine(getBorder(1), Direction.VERTICAL, 0.5f);
            addLine(getBorder(4), Direction.HORIZONTAL, 0.5f);
            // getBorder(6) relies on the calls above having produced at least seven borders, and
            // the order of these addLine calls fixes which border each index names.
            addLine(getBorder(6), Direction.VERTICAL, 0.5f);
            setmLayoutType(0);
            break;
        case 2:
            cutBorderEqualPart(getOuterBorder(), 3, Direction.HORIZONTAL);
            cutBorderEqualPart(getBorder(2), 3, Direction.VERTICAL);
            cutBorderEqualPart(getBorder(1), 2, Direction.VERTICAL);
            cutBorderEqualPart(getBorder(0), 3, Direction.VERTICAL);
            setmLayoutType(0);
            break;
        case 3:
            // 1f / 3f is a float division, about 0.3333; without the f suffixes, int division
            // would give 0.
            addLine(getOuterBorder(), Direction.HORIZONTAL, 1f / 3f);
            addLine(getBorder(1), Direction.HORIZONTAL, 0.5f);
            cutBorderEqualPart(getBorder(0), 2, Direction.VERTICAL);
            cutBorderEqualPart(getBorder(2), 4, Direction.VERTICAL);
            cutBorderEqualPart(getBorder(6), 2, Direction.VERTICAL);
            setmLayoutType(0);
            break;
        case 4:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 5f / 12f);
            addLine(getBorder(1), Direction.HORIZONTAL, 4f / 7f);
            cutBorderEqualPart(getBorder(1), 3, Direction.VERTICAL);
            cutBorderEqualPart(getBorder(4), 4, Direction.VERTICAL);
            setmLayoutType(0);
            break;
        case 5:
            cutBorderEqualPart(getOuterBorder(), 3, 1);
            setmLayoutType(1);
            break;
        case 6:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 3f / 8f);
            cutBorderEqualPart(getBorder(0), 2, Direction.VERTICAL);
            addLine(getBorder(2), Direction.HORIZONTAL, 3f / 5f);
            cutBorderEqualPart(getBorder(2), 2, Direction.VERTICAL);
            cutBorderEqualPart(getBorder(4), 4, Direction.VERTICAL);
            setmLayoutType(1);
            break;
        case 7:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 1f / 4f);
            addLine(getBorder(1), Direction.HORIZONTAL, 2f / 3f);
            cutBorderEqualPart(getBorder(0), 3, Direction.VERTICAL);
            cutBorderEqualPart(getBorder(3), 2, Direction.VERTICAL);
            cutBorderEqualPart(getBorder(5), 3, Direction.VERTICAL);
            setmLayoutType(1);
            break;
        default:
            break;
        }
    }

}
