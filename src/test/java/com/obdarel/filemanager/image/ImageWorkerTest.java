/*
 * Drives the application's image worker with a real JPEG that is registered in the test media
 * store. A first load returns at once with a work tag set on the view and fills the drawable
 * later. A second load of the same item at the same size gets the very same Bitmap. A load made
 * while work is paused and then cancelled leaves the view empty. Native graphics mode makes Bitmap
 * compress and decode do real work.
 */
package com.obdarel.filemanager.image;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.data.MediaItem;
import com.obdarel.filemanager.utils.gallery.BucketNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Thumbnails load into their views in the background and are kept in the memory cache; a
 * recycled view's pending load is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageWorkerTest {

    @Test
    public void thumbnailLoadsIntoTheViewAndIsCached() throws Exception {
        TestHost.storage();
        TestHost.media();
        FileManagerApplication app = FileManagerApplication.getInstance();
        File file = new File(BucketNames.PRIVATE_FOLDER_PATH + "big.jpg");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The row's 800 by 600 dimensions match the bitmap written above, and its date is 1000.
        TestHost.addMedia(file.getPath(), "image/jpeg", 1000L, 800, 600);
        MediaItem item = app.getDataManager().getMediaSet("/local/moments").getMediaItem(0, 1).get(0);

        final ImageView view = new ImageView(app);
        app.getImageWorker().loadImage(item, view, 200);
        // The tag under gdata_image_work is already set when loadImage returns, before any
        // background work ends, and it marks the pending load.
        assertNotNull(view.getTag(R.id.gdata_image_work));
        // waitFor polls the condition for up to 5000 ms, because the drawable arrives from the
        // background.
        assertTrue(TestHost.waitFor(() -> view.getDrawable() != null, 5000));
        Bitmap thumb = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // From an 800-pixel-wide source with 200 requested, any width from 200 to 400 passes, so
        // the check does not pin an exact scaling.
        assertTrue(thumb.getWidth() <= 400 && thumb.getWidth() >= 200);

        // The same thumbnail again comes from the cache at once.
        ImageView again = new ImageView(app);
        app.getImageWorker().loadImage(item, again, 200);
        // assertSame checks identity, not equality, and there is no wait, so the bitmap must be
        // handed over at once from memory.
        assertSame(thumb, ((BitmapDrawable) again.getDrawable()).getBitmap());

        // A recycled view drops the load it waited for.
        app.getImageWorker().setPauseWork(true);
        // Work is paused, so this load stays pending instead of finishing.
        ImageView recycled = new ImageView(app);
        app.getImageWorker().loadImage(item, recycled, 100);
        // Cancelling before unpausing drops the load while it can still only wait.
        ImageWorker.cancelWork(recycled);
        app.getImageWorker().setPauseWork(false);
        // Cancelling clears the work tag that loadImage set.
        assertNull(recycled.getTag(R.id.gdata_image_work));
        // A condition that is always false turns waitFor into a plain 300 ms wait, time enough for
        // a load that was not dropped to show up.
        TestHost.waitFor(() -> false, 300);
        assertNull(recycled.getDrawable());
    }
}
