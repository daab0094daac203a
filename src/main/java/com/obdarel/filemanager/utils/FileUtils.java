/*
 * Stateless helpers over java.io.File and MimeTypeMap. They list a folder's regular files, get a
 * name and MIME type from a path, and build FileInfo entries. They also format transfer sizes,
 * find free names, and move, copy or delete files.
 */
package com.obdarel.filemanager.utils;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * File helpers: listing, names and types, sizes, moves.
 */
public class FileUtils {
    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;

    /** The regular files lying directly in dir (no folders); empty when there are none. */
    public static List<File> listAllFile(String dir) {
        List<File> result = new ArrayList<File>();
        // listFiles gives null for a missing path, a non-folder or an unreadable folder; those
        // cases and a null dir all give an empty list.
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int index = path.lastIndexOf('/');
        // "/a/b/c.txt" gives "c.txt"; a path without a slash comes back whole, and one ending in a
        // slash gives "".
        return index < 0 ? path : path.substring(index + 1);
    }

    /** The MIME type by the name's extension; null for a folder or an unknown extension. */
    public static String getMIMEType(boolean isDir, Context context, String path, String name) {
        if (isDir) {
            return null;
        }
        if (name == null) {
            name = getFileName(path);
        }
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // No dot, or a trailing dot as in "notes.", means no extension; a leading dot as in
        // ".bashrc" still counts as one.
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        // Lower-cased with a fixed locale, so "IMG.JPG" looks up "jpg".
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    public static FileInfo createFileInfo(Context context, File file, String path, String srcPath,
                                          String mimeType, boolean isDrm, boolean isPrivate) {
        FileInfo info = new FileInfo(file);
        info.setSrcPath(srcPath != null ? srcPath : path);
        info.setMime(mimeType);
        info.setDrm(isDrm);
        info.setPrivate(isPrivate);
        return info;
    }

    /** "done/total" in the unit that suits total, e.g. "1.5 MB/4.0 MB". */
    public static String safeFileSizeToString(Context context, long progress, long total) {
        long unit;
        String name;
        if (total >= GB) {
            unit = GB;
            name = "GB";
        } else if (total >= MB) {
            unit = MB;
            name = "MB";
        } else if (total >= KB) {
            unit = KB;
            name = "KB";
        } else {
            // Below 1 KB both values stay whole bytes, e.g. "500 B/900 B".
            return progress + " B/" + total + " B";
        }
        // The unit follows total only, so progress shares it: 1572864 of 4194304 bytes gives "1.5
        // MB/4.0 MB".
        return String.format(Locale.US, "%.1f %s/%.1f %s",
                progress / (double) unit, name, total / (double) unit, name);
    }

    /** A name for name in dir that no file there has yet: "a.jpg", then "a(1).jpg", ... */
    public static File getUniqueFile(File dir, String name) {
        File target = new File(dir, name);
        if (!target.exists()) {
            return target;
        }
        int dot = name.lastIndexOf('.');
        // Only a dot past the first character splits off an extension, so ".nomedia" becomes
        // ".nomedia(1)" and "a.tar.gz" becomes "a.tar(1).gz".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            target = new File(dir, base + "(" + i + ")" + ext);
            if (!target.exists()) {
                return target;
            }
        }
    }

    /** Moves the file into destDir (created if needed) under its own name. */
    public static boolean moveFile(String srcPath, String destDir) {
        File src = new File(srcPath);
        File dir = new File(destDir);
        // Fails when the source is missing or the destination folder can't be made.
        if (!src.exists() || (!dir.isDirectory() && !dir.mkdirs())) {
            return false;
        }
        File dest = new File(dir, src.getName());
        // A rename is tried first; it fails across file systems, and that case falls back to
        // copying and then deleting the source.
        if (src.renameTo(dest)) {
            return true;
        }
        try {
            copy(src, dest);
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the partly written copy so no half file is left behind.
            dest.delete();
            return false;
        }
        return src.delete();
    }

    public static void copy(File src, File dest) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                // Copies in 64 KiB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The nested finally blocks close both streams even when a read or a write throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Deletes the file, or the folder with all it holds. */
    public static boolean delete(String path) {
        return path != null && delete(new File(path));
    }

    private static boolean delete(File file) {
        // listFiles is null for a regular file, so only folders recurse; children go first because
        // a folder must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // The result reflects only this file's own delete, so a child that could not be removed
        // leaves the parent in place and false is returned.
        return file.delete();
    }
}
