/*
 * Turns one media item's details into label and value rows for a RecyclerView, and reports its
 * location to a listener. The constructor does all of the work at once: it looks up the item named
 * by the "media-item-path" extra and formats each labelled detail into a row. It then finds a
 * latitude and longitude, from the details or else from the file's EXIF GPS tags. When there is a
 * location, the listener is called before the constructor returns.
 */
package com.obdarel.filemanager.app.adapter;

import android.content.Context;
import android.media.ExifInterface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.DetailsActivity;
import com.obdarel.filemanager.data.DataManager;
import com.obdarel.filemanager.data.MediaDetails;
import com.obdarel.filemanager.data.MediaObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The details of the media item named by the activity's "media-item-path" extra, one row each,
 * and its location, handed to the listener when the item has one.
 */
public class DetailsAdapter extends RecyclerView.Adapter<DetailsAdapter.DetailsHolder> {
    public static final String KEY_MEDIA_ITEM_PATH = "media-item-path";

    private final Context mContext;
    /**
     * Each entry holds a label and its value.
     */
    private final List<String[]> mRows = new ArrayList<String[]>();

    public interface DetailsLoaderListener {
        void onDetailsReady(LatLng latLng);
    }

    public DetailsAdapter(DetailsActivity activity, DetailsLoaderListener listener) {
        mContext = activity;
        String path = activity.getIntent().getStringExtra(KEY_MEDIA_ITEM_PATH);
        MediaObject item = path == null ? null : DataManager.from(activity).getMediaObject(path);
        // Without a path or a matching item, the adapter stays empty and the listener is never
        // called.
        if (item == null) {
            return;
        }
        MediaDetails details = item.getDetails();
        for (Map.Entry<Integer, Object> entry : details) {
            String value = format(entry.getKey(), entry.getValue());
            int label = label(entry.getKey());
            // A detail is skipped when its value is null or label() has no string for its key (0).
            if (value != null && label != 0) {
                mRows.add(new String[] {activity.getString(label), value});
            }
        }
        double[] latLong = location(details, item.getFilePath());
        if (latLong != null) {
            // When the details held a location, the loop already added its row; this row is added
            // only for a location found in EXIF.
            if (details.getDetail(MediaDetails.INDEX_LOCATION) == null) {
                mRows.add(new String[] {activity.getString(R.string.details_location),
                        format(MediaDetails.INDEX_LOCATION, latLong)});
            }
            listener.onDetailsReady(new LatLng(latLong[0], latLong[1]));
        }
    }

    /**
     * The item's latitude and longitude: from its details, else from the file's EXIF GPS tags.
     */
    private static double[] location(MediaDetails details, String filePath) {
        Object value = details.getDetail(MediaDetails.INDEX_LOCATION);
        // A location in the details counts only as a two-element double array. Anything else falls
        // back to EXIF.
        if (value instanceof double[] && ((double[]) value).length == 2) {
            return (double[]) value;
        }
        if (filePath == null) {
            return null;
        }
        try {
            float[] latLong = new float[2];
            // getLatLong fills latLong and returns false when the file has no GPS tags.
            if (new ExifInterface(filePath).getLatLong(latLong)) {
                return new double[] {latLong[0], latLong[1]};
            }
        } catch (IOException e) {
            // Not a file EXIF can be read from: no location.
        }
        return null;
    }

    /**
     * Maps a detail key to its label string, or to 0 for keys that get no row.
     */
    private static int label(int key) {
        switch (key) {
            case MediaDetails.INDEX_TITLE: return R.string.details_title;
            case MediaDetails.INDEX_DATETIME: return R.string.details_time;
            case MediaDetails.INDEX_LOCATION: return R.string.details_location;
            case MediaDetails.INDEX_WIDTH: return R.string.details_width;
            case MediaDetails.INDEX_HEIGHT: return R.string.details_height;
            case MediaDetails.INDEX_ORIENTATION: return R.string.details_orientation;
            case MediaDetails.INDEX_DURATION: return R.string.details_duration;
            case MediaDetails.INDEX_MIMETYPE: return R.string.details_mimetype;
            case MediaDetails.INDEX_SIZE: return R.string.details_size;
            case MediaDetails.INDEX_PATH: return R.string.details_path;
            case MediaDetails.INDEX_NAME: return R.string.details_name;
            default: return 0;
        }
    }

    /**
     * Returns null for a null value, which drops the row.
     */
    private String format(int key, Object value) {
        if (value == null) {
            return null;
        }
        switch (key) {
            case MediaDetails.INDEX_DATETIME:
                return DateUtils.formatDateTime(mContext, ((Number) value).longValue(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_YEAR);
            case MediaDetails.INDEX_SIZE:
                return Formatter.formatFileSize(mContext, ((Number) value).longValue());
            case MediaDetails.INDEX_DURATION:
                // The value is taken as milliseconds and divided down to whole seconds, e.g. 75000
                // gives 75, shown as "01:15".
                return DateUtils.formatElapsedTime(((Number) value).longValue() / 1000);
            case MediaDetails.INDEX_LOCATION:
                if (value instanceof double[]) {
                    double[] latLong = (double[]) value;
                    // For example, {48.1, 11.5} becomes "48.1, 11.5".
                    return latLong[0] + ", " + latLong[1];
                }
                return String.valueOf(value);
            default:
                return String.valueOf(value);
        }
    }

    @Override
    public DetailsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DetailsHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.details_item, parent, false));
    }

    @Override
    public void onBindViewHolder(DetailsHolder holder, int position) {
        holder.mLabel.setText(mRows.get(position)[0]);
        holder.mValue.setText(mRows.get(position)[1]);
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    static class DetailsHolder extends RecyclerView.ViewHolder {
        final TextView mLabel;
        final TextView mValue;

        DetailsHolder(View itemView) {
            super(itemView);
            mLabel = (TextView) itemView.findViewById(R.id.details_label);
            mValue = (TextView) itemView.findViewById(R.id.details_value);
        }
    }
}
