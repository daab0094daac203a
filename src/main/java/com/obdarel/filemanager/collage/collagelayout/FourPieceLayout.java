/*
 * Picks one of eight preset collage arrangements from the inherited mTheme. Each is built from the
 * outer border through addCross, addLine and cutBorderEqualPart, and later steps reach borders by
 * index, so their order matters. Themes 0 to 4 set layout type 0 and themes 5 to 7 set 1.
 */
package com.obdarel.filemanager.collage.collagelayout;

import com.obdarel.filemanager.collage.border.Line.Direction;

public class FourPieceLayout extends NumberPieceLayout {
    private final static String TAG = FourPieceLayout.class.getSimpleName();
    private static final int mThemeCount = 8;

    public FourPieceLayout(int theme) {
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
            addCross(getOuterBorder(), 0.5f);
            setmLayoutType(0);
            break;
        case 1:
            addLine(getOuterBorder(), Direction.VERTICAL, 0.5f);
            addLine(getBorder(0), Direction.HORIZONTAL, 2f / 3f);
            addLine(getBorder(1), Direction.HORIZONTAL, 1f / 3f);
            setmLayoutType(0);
            break;
        case 2:
            // Same call as theme 0, but with 2f / 3f in place of 0.5f.
            addCross(getOuterBorder(), 2f / 3f);
            setmLayoutType(0);
            break;
        case 3:
            addLine(getOuterBorder(), Direction.VERTICAL, 2f / 3f);
            cutBorderEqualPart(getBorder(1), 3, Direction.HORIZONTAL);
            setmLayoutType(0);
            break;
        case 4:
            cutBorderEqualPart(getOuterBorder(), 4, Direction.VERTICAL);
            setmLayoutType(0);
            break;
        case 5:
            cutBorderEqualPart(getOuterBorder(), 4, Direction.HORIZONTAL);
            setmLayoutType(1);
            break;
        case 6:
            addLine(getOuterBorder(), Direction.HORIZONTAL, 0.5f);
            addLine(getBorder(0), Direction.VERTICAL, 2f / 3f);
            addLine(getBorder(2), Direction.VERTICAL, 1f / 3f);
            setmLayoutType(1);
            break;
        case 7:
            // Same two opening steps as theme 7 in FivePieceLayout; here border 1 then gets one
            // vertical line at 0.5f instead of a three-way cut.
            addLine(getOuterBorder(), Direction.HORIZONTAL, 0.375f);
            addLine(getBorder(1), Direction.HORIZONTAL, 0.4f);
            addLine(getBorder(1), Direction.VERTICAL, 0.5f);
            setmLayoutType(1);
            break;
        // An unknown theme falls back to four equal horizontal parts, the same cut as theme 5, but
        // without calling setmLayoutType.
        default:
            cutBorderEqualPart(getOuterBorder(), 4, Direction.HORIZONTAL);
            break;
        }

    }

}
