/*
 * Writes small real JPEGs, one of them with GPS tags, and registers them in the test media store.
 * It then runs PrefetchService.prefetch with the service's geocoder stubbed. The checks are that
 * the picture got a class and that MomentsLoader's section cursor carries the stubbed locality
 * only for the located day. Other tests check that the service stops itself after a start command,
 * and that placeAt falls back from locality to the admin area.
 */
package com.obdarel.filemanager.picturegrouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.location.Address;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.app.data.MomentsLoader;
import com.obdarel.filemanager.app.section.SectionCursor;
import com.obdarel.filemanager.app.section.SectionInfo;
import com.obdarel.filemanager.utils.gallery.BucketNames;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * The boot-time prefetch: it sorts the pictures into kinds and finds the place of the located ones
 * for the moments headers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrefetchServiceTest {
    /**
     * A fixed base time in milliseconds, so dates and day sections come out the same on every run.
     */
    private static final long T0 = 1583834400000L;

    /**
     * Writes a 64 by 48 JPEG, adds GPS latitude and longitude tags when asked, and registers the
     * file with that date taken and size. It returns the row's URI.
     */
    private static Uri photo(String path, long date, boolean located) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        if (located) {
            ExifInterface exif = new ExifInterface(path);
            // Values are in the EXIF rational form of degrees, minutes and seconds, with N and E
            // as the refs. The stubbed geocoder answers with the same address for any position.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,2376/100");
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,21/1,768/100");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
            exif.saveAttributes();
        }
        return TestHost.addMedia(path, "image/jpeg", date, 64, 48);
    }

    @Test
    public void locatedPicturesGiveTheirDayAPlace() throws Exception {
        TestHost.storage();
        TestHost.media();
        FileManagerApplication app = FileManagerApplication.getInstance();
        Uri paris = photo(BucketNames.PRIVATE_FOLDER_PATH + "paris.jpg", T0, true);
        // 5 * 24 * 3600 * 1000L is 432000000 ms, five days before T0, which puts this picture in
        // another day section. The final long factor makes the last product long.
        photo(BucketNames.PRIVATE_FOLDER_PATH + "home.jpg", T0 - 5 * 24 * 3600 * 1000L, false);
        Address address = new Address(Locale.FRANCE);
        address.setLocality("Paris");
        address.setCountryName("France");
        // mGeocoder is read straight from the created service and stubbed before prefetch needs
        // it.
        PrefetchService service = Robolectric.buildService(PrefetchService.class).create().get();
        shadowOf(service.mGeocoder).setFromLocation(Collections.singletonList(address));
        // Calling prefetch directly, instead of through a start command, means its results are in
        // place when the assertions below run.
        service.prefetch();

        // Only a move away from unknown is required, not a particular class.
        assertNotEquals(ExifInfoFilter.TYPE_UNKNOWN,
                ExifInfoFilter.getInstance(app).queryType(paris.getLastPathSegment()));
        // Sorting by datetaken and then _id, both descending, puts the newest day, the located
        // one, first.
        MomentsLoader loader = new MomentsLoader(app, MediaStore.Files.getContentUri("external"),
                GalleryUtils.getProjection(), null, null, "datetaken DESC, _id DESC");
        @SuppressWarnings("unchecked")
        SectionCursor<SectionInfo> cursor = (SectionCursor<SectionInfo>) loader.loadInBackground();
        // The stubbed address has a locality, so section 0 is given "Paris".
        assertEquals("Paris", cursor.getSection(0).getAddress());
        // Only paris.jpg carries GPS tags, and the section at index 2 is left with no address.
        assertNull(cursor.getSection(2).getAddress());
    }

    @Test
    public void prefetchStopsItselfWhenDone() throws Exception {
        // startCommand(0, 1) passes flags 0 and start id 1, as the system would on the first
        // start.
        final PrefetchService service = Robolectric.buildService(PrefetchService.class)
                .create().startCommand(0, 1).get();
        // Polls for up to 5000 ms until the service has called stopSelf.
        assertTrue(TestHost.waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000));
    }

    @Test
    public void placeFallsBackToTheNextLevel() {
        Address address = new Address(Locale.FRANCE);
        address.setAdminArea("Ile-de-France");
        address.setCountryName("France");
        // The address has no locality, so asking at LOCALITY level yields the admin area, one
        // level up, and not the country.
        assertEquals("Ile-de-France", PrefetchService.placeAt(address, AdminLevel.LOCALITY));
        // An address with no fields set yields null rather than an empty string.
        assertNull(PrefetchService.placeAt(new Address(Locale.FRANCE), AdminLevel.LOCALITY));
    }
}
