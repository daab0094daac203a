/*
 * Chooses among eight fixed collage arrangements by the inherited mTheme. Each arrangement is
 * built from the outer border with addLine, cutBorderEqualPart or a single cutSpiral call, and
 * later steps address borders by index, so step order matters. Themes 0 to 4 set layout type 0 and
 * themes 5 to 7 set 1.
 */
package com.obdarel.filemanager.collage.collagelayout;

import com.obdarel.filemanager.collage.border.Line.Direction;

public class FivePieceLayout extends NumberPieceLayout {

    private static final int mThemeCount = 8;

    public FivePieceLayout(int theme) {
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
            addLine(getOuterBorder(), Direction.HORIZONTAL, 2f / 3f);
            addLine(getBorder(0), Direction.VERTICAL, 0.5f);
            cutBorderEqualPart(getBorder(2), 3, Direction.VERTICAL);
            setmLayoutType(0);
            break;
        case 1:
            // Theme 1 is the only one here that uses cutSpiral, and that call is its only step
            // before setting the layout type.
            cutSpiral(getOuterBorder());
            setmLayoutType(0);
            break;
        case 2:
            addLine(getOuterBorder(), Direction.VERTICAL, 1f / 3f);
            addLine(getBorder(1), Direction.VERTICAL, 0.5f);
            addLine(getBorder(0), Direction.HORIZONTAL, 0.5f);
            addLine(getBorder(2), Direction.HORIZONTAL, 0.5f);
            setmLayoutType(0);
            break;
        case 3:
            addLine(getOuterBorder(), Direction.VERTICAL, 0.5f);
            cutBorderEqualPart(getBorder(1), 3, Direction.HORIZONTAL);
            addLine(getBorder(0), Direction.HORIZONTAL, 0.5f);
            setmLayoutType(0);
            break;
        case 4:
            // The 0.4f ratio and the follow-up cut of border 0 into three horizontal parts differ
            // from theme 3, which uses 0.5f and cuts border 1 instead.
            addLine(getOuterBorder(), Direction.VERTICAL, 0.4f);
            cutBorderEqualPart(getBorder(0), 3, Direction.HORIZONTAL);
            addLine(getBorder(1), Direction.HORIZONTAL, 0.5f);
            setmLayoutType(0);
            break;
        case 5:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 0.75f);
            cutBorderEqualPart(getBorder(1), 4, Direction.VERTICAL);
            setmLayoutType(1);
            break;
        case 6:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 0.25f);
            addLine(getBorder(1), Direction.HORIZONTAL, 2f / 3f);
            addLine(getBorder(0), Direction.VERTICAL, 0.5f);
            addLine(getBorder(3), Direction.VERTICAL, 0.5f);
            setmLayoutType(1);
            break;
        case 7:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 0.375f);
            addLine(getBorder(1), Direction.HORIZONTAL, 0.4f);
            cutBorderEqualPart(getBorder(1), 3, Direction.VERTICAL);
            setmLayoutType(1);
            break;
        // Any theme outside 0 to 7 lands here: the outer border is cut into five equal horizontal
        // parts and setmLayoutType is not called, so the layout type is left as it was.
        default:
            cutBorderEqualPart(getOuterBorder(), 5, Direction.HORIZONTAL);
            break;
        }
    }

}
