/*
 * Checks the collage piece layouts against a 900 by 1200 frame. The create method maps a piece
 * count from 4 to 9 to its layout class. The assertTiles method proves that a list of borders
 * tiles the frame: every piece must lie inside with positive size, no pair may overlap, and the
 * areas must sum to the frame's 1,080,000. Every theme of every count is checked this way, along
 * with the piece counts of the OnePieceLayout themes and the order of pieces in one five-piece
 * theme.
 */
package com.obdarel.filemanager.collage.collagelayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.obdarel.filemanager.collage.border.Border;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NumberPieceLayoutTest {
    private static final RectF FRAME = new RectF(0, 0, 900, 1200);
    private static final float EPS = 0.01f;

    private static NumberPieceLayout create(int pieces, int theme) {
        switch (pieces) {
            case 4: return new FourPieceLayout(theme);
            case 5: return new FivePieceLayout(theme);
            case 6: return new SixPieceLayout(theme);
            case 7: return new SevenPieceLayout(theme);
            case 8: return new EightPieceLayout(theme);
            case 9: return new NinePieceLayout(theme);
            // Any other count, 1 included, falls back to OnePieceLayout.
            default: return new OnePieceLayout(theme);
        }
    }

    /** Pieces lie inside the frame, do not overlap and cover it whole. */
    private static void assertTiles(String what, List<Border> borders) {
        float area = 0;
        for (int i = 0; i < borders.size(); i++) {
            RectF r = borders.get(i).getRect();
            assertTrue(what + " piece " + i + " inside", r.left >= FRAME.left - EPS
                    && r.top >= FRAME.top - EPS && r.right <= FRAME.right + EPS
                    && r.bottom <= FRAME.bottom + EPS && r.width() > 0 && r.height() > 0);
            area += r.width() * r.height();
            for (int j = i + 1; j < borders.size(); j++) {
                // A copy is needed because RectF.intersect overwrites the rectangle it is called
                // on.
                RectF o = new RectF(borders.get(j).getRect());
                // Shared edges and float slivers no wider than EPS do not count as overlap.
                boolean overlap = o.intersect(r) && o.width() > EPS && o.height() > EPS;
                assertFalse(what + " pieces " + i + "," + j + " overlap", overlap);
            }
        }
        // With no overlaps and every piece inside, the areas add up to the frame's only if nothing
        // is left uncovered.
        assertEquals(what + " covers the frame", FRAME.width() * FRAME.height(), area, 1f);
    }

    @Test
    public void eachLayoutAndThemeGivesItsNumberOfPiecesInsideTheFrame() {
        for (int pieces = 4; pieces <= 9; pieces++) {
            NumberPieceLayout probe = create(pieces, 0);
            assertEquals(8, probe.getThemeCount());
            for (int theme = 0; theme < probe.getThemeCount(); theme++) {
                NumberPieceLayout layout = create(pieces, theme);
                List<Border> borders = layout.layout(FRAME);
                String what = pieces + " pieces, theme " + theme;
                assertEquals(what, pieces, borders.size());
                // Themes 0 to 4 must report layout type 0 and themes 5 to 7 type 1.
                assertEquals(what + " layout type", theme < 5 ? 0 : 1, layout.getmLayoutType());
                assertTiles(what, borders);
            }
        }
    }

    @Test
    public void onePieceLayoutThemesGiveTheirPieceCounts() {
        int[] expected = {2, 2, 4, 4, 9, 2, 2, 2};
        for (int theme = 0; theme < expected.length; theme++) {
            List<Border> borders = new OnePieceLayout(theme).layout(FRAME);
            assertEquals("theme " + theme, expected[theme], borders.size());
            assertTiles("one, theme " + theme, borders);
        }
    }

    @Test
    public void laterCutsIndexThePiecesRowByRow() {
        // Five, theme 6: rows of 1/4, 1/2 and 1/4 of the height, holding 2, 1 and 2 pieces.
        List<Border> borders = new FivePieceLayout(6).layout(FRAME);
        // On the 1200-high frame the rows start at 0, 300 and 900. The outer rows split at x 450
        // into two pieces each, and the middle piece spans all 900.
        float[] tops = {0, 0, 300, 900, 900};
        float[] lefts = {0, 450, 0, 0, 450};
        for (int i = 0; i < tops.length; i++) {
            assertEquals(tops[i], borders.get(i).getRect().top, EPS);
            assertEquals(lefts[i], borders.get(i).getRect().left, EPS);
        }
        assertEquals(900, borders.get(2).getRect().width(), EPS);
        // Relaying out starts again from the whole frame.
        assertEquals(5, new FivePieceLayout(1).layout(FRAME).size());
    }
}
