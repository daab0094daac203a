/*
 * Tests the details page for one image: its list of label and value rows, and the map marking
 * where it was taken. open passes the item as "/local/image/item/" plus the media-store id parsed
 * from the Uri, then idles the main looper so posted loading has run. rows flattens each row into
 * "label=value" strings for contains checks. map gets the GoogleMap from the map fragment. A
 * further test adds a DetailsFragment into the map container and checks where its view is placed.
 */
package com.obdarel.filemanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.app.adapter.DetailsAdapter;
import com.obdarel.filemanager.app.fragment.DetailsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {
    private static final String DIR = "/storage/emulated/0/DCIM/Camera/";

    @Before
    public void setUp() {
        TestHost.storage();
        TestHost.media();
    }

    /**
     * The id comes from the last path segment of the content Uri, so addMedia's Uri for image 7
     * gives "/local/image/item/7".
     */
    private static DetailsActivity open(Uri uri) {
        Intent intent = new Intent(DetailsActivity.DETAILS_ACTION).putExtra(
                DetailsAdapter.KEY_MEDIA_ITEM_PATH,
                "/local/image/item/" + ContentUris.parseId(uri));
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> rows(DetailsActivity activity) {
        List<String> rows = new ArrayList<String>();
        for (View row : TestHost.rows((RecyclerView) activity.findViewById(R.id.recycler_view),
                View.class)) {
            rows.add(((TextView) row.findViewById(R.id.details_label)).getText() + "="
                    + ((TextView) row.findViewById(R.id.details_value)).getText());
        }
        return rows;
    }

    private static GoogleMap map(DetailsActivity activity) {
        // A one-element array lets the anonymous callback pass the map out. Idling the looper lets
        // getMapAsync deliver it; if it is never delivered, null is returned.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.map_fragment)).getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void detailsListTheItemAndTheMapMarksWhereItWasTaken() throws Exception {
        File photo = TestHost.picture(DIR + "gps.jpg", 64, 48, Color.BLUE);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // EXIF stores each coordinate as rationals for degrees, minutes and seconds. So 48 + 51/60
        // + 30.24/3600 = 48.8584 north, and below, 2 + 17/60 + 40.20/3600 = 2.2945 east. These are
        // the values the camera target and the marker are checked against within 0.001.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,3024/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,17/1,4020/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        Uri uri = TestHost.addMedia(photo.getAbsolutePath(), "image/jpeg", 1700000000000L, 64, 48);

        DetailsActivity activity = open(uri);
        List<String> rows = rows(activity);
        assertTrue(rows.toString(), rows.contains("Path=" + photo.getAbsolutePath()));
        assertTrue(rows.toString(), rows.contains("Width=64"));
        assertTrue(rows.toString(), rows.contains("Height=48"));

        GoogleMap map = map(activity);
        assertEquals(48.8584, map.getCameraTarget().latitude, 1e-3);
        assertEquals(2.2945, map.getCameraTarget().longitude, 1e-3);
        // Once a location is present, the map centers on it at zoom 10 in normal map type, with
        // one marker titled "Marker".
        assertEquals(10f, map.getCameraZoom(), 0f);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        List<Marker> markers = map.getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Marker", markers.get(0).getTitle());
        assertEquals(48.8584, markers.get(0).getPosition().latitude, 1e-3);
    }

    @Test
    public void anItemWithoutLocationLeavesTheMapAlone() throws Exception {
        File photo = TestHost.picture(DIR + "plain.png", 30, 20, Color.GREEN);
        DetailsActivity activity = open(TestHost.addMedia(photo.getAbsolutePath(), "image/png",
                1700000000000L, 30, 20));
        assertTrue(rows(activity).contains("Path=" + photo.getAbsolutePath()));
        GoogleMap map = map(activity);
        // Without GPS tags the camera target stays null and no marker is added.
        assertNull(map.getCameraTarget());
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void detailsAddedToAContainerGoInAsTheirOwnPage() throws Exception {
        File photo = TestHost.picture(DIR + "added.png", 30, 20, Color.GREEN);
        DetailsActivity activity = open(TestHost.addMedia(photo.getAbsolutePath(), "image/png",
                1700000000000L, 30, 20));
        // The added fragment's view must be attached directly to map_container, not nested inside
        // another view.
        DetailsFragment added = new DetailsFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.map_container, added).commitNow();
        assertSame(activity.findViewById(R.id.map_container), added.getView().getParent());
    }
}
