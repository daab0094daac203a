/*
 * Orders borders by rectangle top, smaller first; equal tops fall back to comparing lhs's
 * rectangle left with rhs.left().
 */
package com.obdarel.filemanager.collage.border;

import java.util.Comparator;

public class BorderComparator implements Comparator<Border> {
    private static final String TAG = BorderComparator.class.getSimpleName();

    @Override
    public int compare(Border lhs, Border rhs) {
        int result = -1;
        if (lhs.getRect().top < rhs.getRect().top) {
            result = -1;
        } else if (lhs.getRect().top == rhs.getRect().top) {
            if (lhs.getRect().left < rhs.left()) {
                result = -1;
            } else {
                result = 1;
            }
        } else {
            result = 1;
        }
        return result;
    }
}
