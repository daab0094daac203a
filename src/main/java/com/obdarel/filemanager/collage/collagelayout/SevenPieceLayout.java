/*
 * Builds one of eight preset collage arrangements chosen by the inherited mTheme. It applies
 * addLine, addCross and cutBorderEqualPart first to the outer border and then to borders looked up
 * by index. Each index refers to the border list as left by earlier calls in the same case, so the
 * steps must keep their order. Themes 0 to 4 set layout type 0, themes 5 to 7 set 1, and an
 * unknown theme does nothing.
 */
package com.obdarel.filemanager.collage.collagelayout;

import com.obdarel.filemanager.collage.border.Line.Direction;

public class SevenPieceLayout extends NumberPieceLayout {

    private static final int mThemeCount = 8;

    public SevenPieceLayout(int theme) {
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
            cutBorderEqualPart(getBorder(1), 1, 2);
            setmLayoutType(0);
            break;
        case 1:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 1f / 4f);
            addLine(getBorder(0), Direction.VERTICAL, 0.5f);
            addLine(getBorder(2), Direction.HORIZONTAL, 2f / 3f);
            addLine(getBorder(2), Direction.VERTICAL, 1f / 4f);
            addLine(getBorder(3), Direction.VERTICAL, 2f / 3f);
            addLine(getBorder(5), Direction.VERTICAL, 0.5f);
            setmLayoutType(0);
            break;
        case 2:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 1f / 3f);
            addLine(getBorder(1), Direction.HORIZONTAL, 0.5f);
            cutBorderEqualPart(getBorder(2), 3, Direction.VERTICAL);
            cutBorderEqualPart(getBorder(0), 3, Direction.VERTICAL);
            setmLayoutType(0);
            break;
        case 3:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 1f / 3f);
            addLine(getBorder(0), Direction.VERTICAL, 1f / 3f);
            addLine(getBorder(2), Direction.HORIZONTAL, 0.5f);
            cutBorderEqualPart(getBorder(2), 3, Direction.VERTICAL);
            addLine(getBorder(5), Direction.VERTICAL, 2f / 3f);
            setmLayoutType(0);
            break;
        case 4:
            // Nested crosses: the second addCross acts on border 0 as it stands after the first,
            // with its own ratio 0.5f.
            addCross(getOuterBorder(), 2f / 3f);
            addCross(getBorder(0), 0.5f);
            setmLayoutType(0);
            break;
        case 5:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 0.25f);
            addLine(getBorder(1), Direction.HORIZONTAL, 2f / 3f);
            cutBorderEqualPart(getBorder(2), 3, Direction.VERTICAL);
            cutBorderEqualPart(getBorder(0), 3, Direction.VERTICAL);
            setmLayoutType(1);
            break;
        case 6:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 3f / 4f);
            cutBorderEqualPart(getBorder(1), 3, Direction.VERTICAL);
            // Unlike theme 4, this cross goes on border 0 after a horizontal line and a three-way
            // vertical cut rather than after another cross.
            addCross(getBorder(0), 0.5f);
            setmLayoutType(1);
            break;
        case 7:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 0.625f);
            // This addCross overload takes two ratios, 0.6f and 2f / 3f, instead of one.
            addCross(getBorder(0), 0.6f, 2f / 3f);
            addLine(getBorder(2), Direction.VERTICAL, 0.5f);
            addLine(getBorder(5), Direction.VERTICAL, 1f / 3f);
            setmLayoutType(1);
            break;
        default:
            break;
        }
    }
}
