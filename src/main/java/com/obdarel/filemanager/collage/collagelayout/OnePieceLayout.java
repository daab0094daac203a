/*
 * Offers eight preset collage arrangements chosen by the inherited mTheme, ranging from one
 * addLine call at a given ratio to addCross and cutBorderEqualPart calls; themes 0 to 4 set layout
 * type 0 and themes 5 to 7 set 1.
 */
package com.obdarel.filemanager.collage.collagelayout;

import com.obdarel.filemanager.collage.border.Line.Direction;

public class OnePieceLayout extends NumberPieceLayout {
    private static final int mThemeCount = 8;

    public OnePieceLayout(float ratio, int theme) {
        super(theme);
    }
    public OnePieceLayout( int theme) {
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
            setmLayoutType(0);
            break;
        case 1:
            addLine(getOuterBorder(), Direction.VERTICAL, 0.5f);
            setmLayoutType(0);
            break;
        case 2:
            addCross(getOuterBorder(), 0.5f);
            setmLayoutType(0);
            break;
        case 3:
            addLine(getOuterBorder(), Direction.VERTICAL, 2f / 3f);
            cutBorderEqualPart(getBorder(1), 3, Direction.HORIZONTAL);
            setmLayoutType(0);
            break;
        case 4:
            cutBorderEqualPart(getOuterBorder(), 2, 2);
            setmLayoutType(0);
            break;
        case 5:
            // Themes 5 to 7 differ only in the horizontal ratio, 0.5f, 2f / 3f and 1f / 3f, and
            // share layout type 1.
            addLine(getOuterBorder(), Direction.HORIZONTAL, 0.5f);
            setmLayoutType(1);
            break;
        case 6:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 2f / 3f);
            setmLayoutType(1);
            break;
        case 7:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 1f / 3f);
            setmLayoutType(1);
            break;
        // An unknown theme adds no lines and never calls setmLayoutType.
        default:
            break;
        }
    }
}
