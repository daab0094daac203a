/*
 * Splits a rectangle into photo pieces for a collage. A caller passes the frame to layout(RectF),
 * which seeds the piece list with a copy of the frame and then runs the subclass's layout(). That
 * method picks pieces through getBorder or getOuterBorder and cuts them with the protected
 * helpers. Every helper ends in replace, so after each cut the new parts stand in place of the old
 * piece and the list is re-sorted by the comparator, while the cut lines pile up in mLines until
 * the next layout(RectF) clears both lists.
 */
package com.obdarel.filemanager.collage.collagelayout;

import android.graphics.PointF;
import android.graphics.RectF;

import com.obdarel.filemanager.collage.border.Border;
import com.obdarel.filemanager.collage.border.BorderComparator;
import com.obdarel.filemanager.collage.border.Line;
import com.obdarel.filemanager.collage.border.Line.Direction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Cuts a collage frame into pieces, one arrangement per theme. Each cut replaces its border by
 * the parts it makes, and the pieces are kept sorted row by row (top, then left), which is the
 * order getBorder indexes.
 */
public abstract class NumberPieceLayout {
    protected int mTheme;
    private int mLayoutType;
    /**
     * Returned to callers as is, not copied, so the next layout(RectF) call empties a list a
     * caller may still hold.
     */
    private final List<Border> mBorders = new ArrayList<Border>();
    /**
     * Segments are only ever added here, never removed, until layout(RectF) clears the list.
     */
    private final List<Line> mLines = new ArrayList<Line>();
    private final BorderComparator mComparator = new BorderComparator();

    public NumberPieceLayout(int theme) {
        mTheme = theme;
    }

    public abstract int getThemeCount();

    public abstract void layout();

    /**
     * Lays the current theme out inside the given frame and returns the pieces.
     */
    public List<Border> layout(RectF frame) {
        mBorders.clear();
        mLines.clear();
        mBorders.add(new Border(frame));
        layout();
        return mBorders;
    }

    public List<Border> getBorders() {
        return mBorders;
    }

    public List<Line> getLines() {
        return mLines;
    }

    public int getmLayoutType() {
        return mLayoutType;
    }

    protected void setmLayoutType(int type) {
        mLayoutType = type;
    }

    /**
     * Index 0 is the whole frame only before the first cut; after that it is whichever piece sorts
     * first.
     */
    protected Border getOuterBorder() {
        return mBorders.get(0);
    }

    /**
     * Indices shift after every cut because replace re-sorts the whole list, so a subclass must
     * choose an index by the order left by the cuts already made.
     */
    protected Border getBorder(int index) {
        return mBorders.get(index);
    }

    /**
     * One cut at ratio of the border's height (HORIZONTAL) or width (VERTICAL); e.g. HORIZONTAL
     * 0.4 on a border spanning y 0 to 100 gives parts 0 to 40 and 40 to 100.
     */
    protected void addLine(Border border, Direction direction, float ratio) {
        cut(border, direction == Direction.HORIZONTAL ? new float[] {ratio} : new float[0],
                direction == Direction.VERTICAL ? new float[] {ratio} : new float[0]);
    }

    protected void addCross(Border border, float ratio) {
        addCross(border, ratio, ratio);
    }

    /**
     * One horizontal and one vertical line through the whole border give four parts, made
     * top-left, top-right, bottom-left, bottom-right.
     */
    protected void addCross(Border border, float hRatio, float vRatio) {
        cut(border, new float[] {hRatio}, new float[] {vRatio});
    }

    /**
     * Takes a number of parts, so it makes parts - 1 lines: 3 gives ratios 1/3 and 2/3. A value of
     * 1 leaves one part, a copy of the border; below 1 the array size is negative and equalRatios
     * throws NegativeArraySizeException.
     */
    protected void cutBorderEqualPart(Border border, int parts, Direction direction) {
        float[] ratios = equalRatios(parts - 1);
        cut(border, direction == Direction.HORIZONTAL ? ratios : new float[0],
                direction == Direction.VERTICAL ? ratios : new float[0]);
    }

    /**
     * Takes counts of lines, not parts: hLines 1 and vLines 2 give 2 rows by 3 columns, six parts.
     */
    protected void cutBorderEqualPart(Border border, int hLines, int vLines) {
        cut(border, equalRatios(hLines), equalRatios(vLines));
    }

    /**
     * Five pieces: four around a centre square, each a third and two thirds long, turning like a
     * pinwheel.
     */
    protected void cutSpiral(Border border) {
        // On a 90 by 90 frame at the origin, x1 and y1 are 30 and x2 and y2 are 60, giving parts
        // (0,0)-(60,30), (60,0)-(90,60), (30,60)-(90,90), (0,30)-(30,90) and the centre
        // (30,30)-(60,60).
        RectF r = border.getRect();
        float x1 = r.left + r.width() / 3f;
        float x2 = r.left + r.width() * 2f / 3f;
        float y1 = r.top + r.height() / 3f;
        float y2 = r.top + r.height() * 2f / 3f;
        List<Border> parts = new ArrayList<Border>();
        parts.add(new Border(new RectF(r.left, r.top, x2, y1)));
        parts.add(new Border(new RectF(x2, r.top, r.right, y2)));
        parts.add(new Border(new RectF(x1, y2, r.right, r.bottom)));
        parts.add(new Border(new RectF(r.left, y1, x1, r.bottom)));
        parts.add(new Border(new RectF(x1, y1, x2, y2)));
        // Each line runs only along the long inner edge of one outer part, not across the whole
        // border, so no line crosses a neighbouring part.
        mLines.add(new Line(new PointF(r.left, y1), new PointF(x2, y1), Direction.HORIZONTAL));
        mLines.add(new Line(new PointF(x1, y2), new PointF(r.right, y2), Direction.HORIZONTAL));
        mLines.add(new Line(new PointF(x2, r.top), new PointF(x2, y2), Direction.VERTICAL));
        mLines.add(new Line(new PointF(x1, y1), new PointF(x1, r.bottom), Direction.VERTICAL));
        replace(border, parts);
    }

    private static float[] equalRatios(int lines) {
        float[] ratios = new float[lines];
        for (int i = 0; i < lines; i++) {
            // Spaces the lines evenly: 3 lines give 1/4, 2/4 and 3/4; 0 lines give an empty array,
            // so that direction is not cut.
            ratios[i] = (i + 1f) / (lines + 1f);
        }
        return ratios;
    }

    /**
     * Cuts the border with horizontal lines at hRatios of its height and vertical lines at
     * vRatios of its width, each across the whole border, into a grid of parts.
     */
    private void cut(Border border, float[] hRatios, float[] vRatios) {
        RectF r = border.getRect();
        float[] ys = edges(r.top, r.height(), r.bottom, hRatios);
        float[] xs = edges(r.left, r.width(), r.right, vRatios);
        // Only inner edges become lines; the first and last entries are the border's own sides.
        for (int i = 1; i < ys.length - 1; i++) {
            mLines.add(new Line(new PointF(r.left, ys[i]), new PointF(r.right, ys[i]),
                    Direction.HORIZONTAL));
        }
        for (int i = 1; i < xs.length - 1; i++) {
            mLines.add(new Line(new PointF(xs[i], r.top), new PointF(xs[i], r.bottom),
                    Direction.VERTICAL));
        }
        // Parts are made row by row, left to right within a row; with no ratios at all the single
        // part is a copy of the border.
        List<Border> parts = new ArrayList<Border>();
        for (int i = 0; i < ys.length - 1; i++) {
            for (int j = 0; j < xs.length - 1; j++) {
                parts.add(new Border(new RectF(xs[j], ys[i], xs[j + 1], ys[i + 1])));
            }
        }
        replace(border, parts);
    }

    private static float[] edges(float start, float length, float end, float[] ratios) {
        float[] edges = new float[ratios.length + 2];
        edges[0] = start;
        for (int i = 0; i < ratios.length; i++) {
            edges[i + 1] = start + length * ratios[i];
        }
        // The last edge is set to end itself rather than start + length, so it equals the border's
        // side exactly instead of a floating-point sum that may round away from it.
        edges[edges.length - 1] = end;
        return edges;
    }

    private void replace(Border border, List<Border> parts) {
        // Border does not override equals, so remove matches this exact object; a border not in
        // the list removes nothing, yet its parts are still added.
        mBorders.remove(border);
        mBorders.addAll(parts);
        Collections.sort(mBorders, mComparator);
    }
}
