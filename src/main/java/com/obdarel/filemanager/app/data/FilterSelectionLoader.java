/*
 * Loads gallery media for a filter mode chosen by the id passed at construction. Each background
 * load rebuilds the query selection for that mode, storing it in the inherited mSelection before
 * handing off to MomentsLoader's own loadInBackground. Face-show and private modes first fetch an
 * id list from ExifInfoFilter and turn it into an "in" clause. When DRM is enabled, a clause
 * excluding DRM-flagged rows is appended, except in private mode.
 */
package com.obdarel.filemanager.app.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.app.fragment.GalleryFragment;
import com.obdarel.filemanager.app.section.FilterSelectionCallbacks;
import com.obdarel.filemanager.drm.gallery.DrmManager;
import com.obdarel.filemanager.picturegrouping.ExifInfoFilter;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;

import java.util.List;

public class FilterSelectionLoader extends MomentsLoader {

    private int mId;
    private GalleryFragment mContext;
    /**
     * Holds the id list text from the most recent face-show or private-mode load; other modes
     * leave the previous value in place.
     */
    protected StringBuffer mFaceShowBuffer = new StringBuffer();
    // The constructor's selection; mSelection holds the last query's, with its DRM clause.
    private final String mDefaultSelection;

    public FilterSelectionLoader(GalleryFragment context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder,int id) {
        super(context.getContext(), uri, projection, selection, selectionArgs, sortOrder);
        mId = id;
        mContext = context;
        mSelection = selection;
        mDefaultSelection = selection;
        setState(context.getState());
    }

    @Override
    public Cursor loadInBackground() {
        // Starting again from the constructor's selection keeps one load's clauses from piling
        // onto the next, because mSelection is overwritten below. Unmatched ids fall through to
        // default and keep this selection.
        String selection = mDefaultSelection;
        String selectionDrm = "";
        if (DrmManager.isDrmEnable) {
            // Rows whose DRM flag is NULL count as non-DRM and stay in the results.
            selectionDrm = " AND (" + DrmManager.TCT_IS_DRM + "=0 OR "
                    + DrmManager.TCT_IS_DRM + " IS NULL)";
        }
        switch (mId) {
            // Faceshow images only
            case FilterSelectionCallbacks.FACE_SHOW_MODE:
                List<String> faceShowList = ExifInfoFilter.getInstance(mContext.getContext()).queryFaceshow(mContext.getContext(), 0);
                mFaceShowBuffer = GalleryUtils.buildStringByList(faceShowList);
                selection = MediaStore.Images.ImageColumns._ID + " in " + mFaceShowBuffer.toString();
                break;
            // Still images only, excluding GIFs
            case FilterSelectionCallbacks.COLLAGE_MODE:
                selection = "( " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " AND " + MediaStore.Images.ImageColumns.MIME_TYPE + "!= 'image/gif'" + " )";
                break;
            // Images and videos, without private items, restricted to the no-sdcard id list
            case FilterSelectionCallbacks.PRIVATE_MODEL_MODE:
                List<String> privateModeList = ExifInfoFilter.getInstance(mContext.getContext()).queryNoSdcard(mContext.getContext());
                mFaceShowBuffer = GalleryUtils.buildStringByList(privateModeList);
                selection = "( " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " )";
                if (FileManagerApplication.sHasPrivateColumn) {
                    selection = selection + " AND tct_is_private=0";
                }
                String selectNoSdcard = " AND (" + MediaStore.Images.ImageColumns._ID + " in " + mFaceShowBuffer.toString() + ")";
                selection = selection + selectNoSdcard;
                // Clearing the DRM clause means private mode does not filter out DRM items.
                selectionDrm = "";
                break;
            default:
                break;
        }

        // With DRM enabled in collage mode, this gives "( image-type AND mime_type != 'image/gif'
        // ) AND (drm flag = 0 OR drm flag IS NULL)".
        mSelection = selection + selectionDrm;

        // mSelection must be set before this call, which runs the superclass's load.
        return super.loadInBackground();
    }

}
