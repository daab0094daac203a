/*
 * Lists the image and video files of the creations folder as a grid, newest first, with each cell
 * as tall as one column is wide. resume rescans the folder, and each cell stores its position as a
 * tag. onClick looks that position up, tells the optional listener, finds the file's
 * media-provider Uri and opens it in a viewer. MIME types come from the file extension, both for
 * filtering and for the view intent.
 */
package com.obdarel.filemanager.app.adapter;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.fragment.CreateFragment;
import com.obdarel.filemanager.collage.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The "my creations" grid of the Create page: the photos and videos in Pictures/MyCreations (the
 * saved collages and videos), newest first, in square cells. A tap opens the creation.
 */
public class MyCreationsAdapter extends RecyclerView.Adapter<MyCreationsAdapter.CreationHolder>
        implements View.OnClickListener {
    private final CreateFragment mFragment;
    private final List<File> mFiles = new ArrayList<File>();
    private GridLayoutManager mLayoutManager;
    private OnConfirmClickListener mOnConfirmClickListener;
    /**
     * Used for the cell height; it follows the layout manager once one is set.
     */
    private int mNumColumns = 2;
    /**
     * When false, cells are bound invisible.
     */
    private boolean mContentVisible = true;

    /**
     * Told before a creation opens, so the page can stop its previews.
     */
    public interface OnConfirmClickListener {
        void click();
    }

    public MyCreationsAdapter(CreateFragment fragment) {
        mFragment = fragment;
    }

    public void setmOnConfirmClickListener(OnConfirmClickListener listener) {
        mOnConfirmClickListener = listener;
    }

    /**
     * Adopts the layout manager's current span count, so cell heights match it.
     */
    public void setLayoutManager(GridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        mNumColumns = layoutManager.getSpanCount();
    }

    public void setNumColumns(int columns) {
        mNumColumns = columns;
        if (mLayoutManager != null) {
            mLayoutManager.setSpanCount(columns);
        }
        notifyDataSetChanged();
    }

    /**
     * Reads the creations folder again; the title shows only when there is something.
     */
    public void resume() {
        mFiles.clear();
        // A missing or unreadable folder gives null, which leaves the list empty.
        File[] files = FileUtil.getCreationsDir().listFiles();
        if (files != null) {
            for (File file : files) {
                String type = mimeType(file);
                // Subfolders and files whose extension gives no image or video type are left out.
                if (file.isFile() && type != null
                        && (type.startsWith("image/") || type.startsWith("video/"))) {
                    mFiles.add(file);
                }
            }
        }
        Collections.sort(mFiles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Sorted by last-modified time, descending, so the newest file comes first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        // The title view may be null, in which case it is left alone.
        if (mFragment.mCreationsTitle != null) {
            mFragment.mCreationsTitle.setVisibility(mFiles.isEmpty() ? View.GONE : View.VISIBLE);
        }
        notifyDataSetChanged();
    }

    public void pause() {
    }

    public void destroy() {
        mFiles.clear();
    }

    /**
     * Scrolls the grid to position; false when there is no such creation.
     */
    public boolean initLocation(int position) {
        // Also false before setLayoutManager.
        if (position < 0 || position >= mFiles.size() || mLayoutManager == null) {
            return false;
        }
        mLayoutManager.scrollToPosition(position);
        return true;
    }

    public void setContentVisible(boolean visible) {
        mContentVisible = visible;
        notifyDataSetChanged();
    }

    public List<File> getCreations() {
        return mFiles;
    }

    /**
     * Looks the type up from the lowercased extension, e.g. "clip.MP4" gives "mp4" and then
     * "video/mp4". A name without a dot gives null.
     */
    private static String mimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
    }

    @Override
    public CreationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_creations_item, parent, false);
        view.setOnClickListener(this);
        return new CreationHolder(view);
    }

    @Override
    public void onBindViewHolder(CreationHolder holder, int position) {
        View parent = (View) holder.itemView.getParent();
        // Until the parent has been measured its width is 0, and the inflated height is kept.
        // Otherwise the height is width divided by columns, e.g. 1080 / 2 = 540.
        int width = parent != null ? parent.getWidth() : 0;
        if (width > 0) {
            holder.itemView.getLayoutParams().height = width / mNumColumns;
        }
        // onClick reads the position back from this tag.
        holder.itemView.setTag(position);
        holder.itemView.setVisibility(mContentVisible ? View.VISIBLE : View.INVISIBLE);
        Glide.with(mFragment).load(mFiles.get(position)).centerCrop().into(holder.mCover);
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    @Override
    public void onClick(View view) {
        // A tag from a binding made before a rescan may point past the end; such taps are ignored.
        int position = (Integer) view.getTag();
        if (position >= mFiles.size()) {
            return;
        }
        // The listener is told before the Uri lookup, so it runs even when nothing opens.
        if (mOnConfirmClickListener != null) {
            mOnConfirmClickListener.click();
        }
        File file = mFiles.get(position);
        Uri uri = contentUri(file);
        // A file the media provider has no row for does not open.
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // With no app able to show the file, the tap does nothing.
            mFragment.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Nothing on the device shows this kind of file.
        }
    }

    /**
     * The media provider's Uri of the file, or null when it has no row.
     */
    private Uri contentUri(File file) {
        // Looks up the row of the external Files table whose DATA column equals the absolute path,
        // and builds the Uri from that row's id.
        Uri files = MediaStore.Files.getContentUri("external");
        Cursor cursor = mFragment.getContext().getContentResolver().query(files,
                new String[] {MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?",
                new String[] {file.getAbsolutePath()}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? ContentUris.withAppendedId(files, cursor.getLong(0))
                    : null;
        } finally {
            cursor.close();
        }
    }

    static class CreationHolder extends RecyclerView.ViewHolder {
        final ImageView mCover;

        CreationHolder(View itemView) {
            super(itemView);
            mCover = (ImageView) itemView.findViewById(R.id.my_creations_cover);
        }
    }
}
