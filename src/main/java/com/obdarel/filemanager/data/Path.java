/*
 * Interns paths as a tree of segments that hangs from a hidden root, so each distinct path string
 * maps to one Path object. fromString splits the string and walks down with getChild, creating
 * nodes that are missing; toString walks back up through the parents. Every change to the tree
 * happens under one static lock.
 */
package com.obdarel.filemanager.data;

import java.util.HashMap;

/**
 * The identity of a media object, such as "/local/all/123" or "/local/image/item/42". There is one
 * Path instance per string, so paths can be compared with ==.
 */
public class Path {
    private static final Object LOCK = new Object();
    private static final Path sRoot = new Path(null, "ROOT");

    private final Path mParent;
    private final String mSegment;
    /**
     * Created on the first getChild call, so leaf paths carry no map.
     */
    private HashMap<String, Path> mChildren;

    private Path(Path parent, String segment) {
        mParent = parent;
        mSegment = segment;
    }

    public Path getChild(String segment) {
        // The lock is static, so lookups on all paths are serialized together; fromString already
        // holds it, which is allowed because Java monitors are reentrant.
        synchronized (LOCK) {
            if (mChildren == null) {
                mChildren = new HashMap<String, Path>();
            } else {
                Path p = mChildren.get(segment);
                if (p != null) {
                    return p;
                }
            }
            Path p = new Path(this, segment);
            mChildren.put(segment, p);
            return p;
        }
    }

    public Path getChild(int segment) {
        return getChild(String.valueOf(segment));
    }

    public Path getChild(long segment) {
        return getChild(String.valueOf(segment));
    }

    public Path getParent() {
        synchronized (LOCK) {
            return mParent;
        }
    }

    /** The last segment: "123" for "/local/all/123". */
    public String getSuffix() {
        return mSegment;
    }

    public static Path fromString(String s) {
        synchronized (LOCK) {
            Path current = sRoot;
            // split drops empty segments, so "/local//all/" gives the same Path as "/local/all".
            for (String segment : split(s)) {
                current = current.getChild(segment);
            }
            return current;
        }
    }

    /** The segments of a path string: "/local/all/123" gives local, all, 123. */
    public static String[] split(String s) {
        int n = s.length();
        if (n == 0 || s.charAt(0) != '/') {
            throw new RuntimeException("malformed path:" + s);
        }
        java.util.ArrayList<String> segments = new java.util.ArrayList<String>();
        int i = 1;
        while (i < n) {
            int j = s.indexOf('/', i);
            if (j < 0) {
                j = n;
            }
            if (j > i) {
                segments.add(s.substring(i, j));
            }
            i = j + 1;
        }
        return segments.toArray(new String[segments.size()]);
    }

    @Override
    public String toString() {
        synchronized (LOCK) {
            StringBuilder sb = new StringBuilder();
            appendTo(sb);
            return sb.toString();
        }
    }

    private void appendTo(StringBuilder sb) {
        // The root adds no segment, so its "ROOT" name never appears and each printed path starts
        // with a slash.
        if (mParent == null) {
            return;
        }
        mParent.appendTo(sb);
        sb.append('/').append(mSegment);
    }
}
