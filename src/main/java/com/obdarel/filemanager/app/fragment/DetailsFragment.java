/*
 * Shows a details list in a RecyclerView and a marker on a Google map for the location that the
 * list's adapter reports. The fragment is both the map's ready callback and the adapter's details
 * listener, and each callback stores its half before calling initLatLng. The map is updated only
 * once both the map and the coordinate are present, so the two callbacks may arrive in either
 * order. After the marker is placed, the host DetailsActivity is notified through onLatLngReady.
 */
package com.obdarel.filemanager.app.fragment;

import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.DetailsActivity;
import com.obdarel.filemanager.app.adapter.DetailsAdapter;

public class DetailsFragment extends Fragment implements OnMapReadyCallback, DetailsAdapter.DetailsLoaderListener {
	/**
	 * Cast from getActivity in onCreate, so this fragment can only be hosted by a DetailsActivity;
	 * any other host fails the cast.
	 */
	private DetailsActivity mContext;
	private RecyclerView mDetailsView;
	private GoogleMap mGoogleMap;
	private LatLng mLatLng;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = (DetailsActivity) getActivity();
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// The layout is not attached to the container: the fragment manager adds the returned root.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.details_page, container, false);
		mDetailsView = (RecyclerView) root.findViewById(R.id.recycler_view);
		// The list does not dispatch nested scroll events to its parent.
		mDetailsView.setNestedScrollingEnabled(false);
		return root;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		LinearLayoutManager manager = new LinearLayoutManager(mContext);
		mDetailsView.setLayoutManager(manager);
		// Passing this as listener is what later delivers the coordinate to onDetailsReady.
		DetailsAdapter adapter = new DetailsAdapter(mContext, this);
		mDetailsView.setAdapter(adapter);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;
		initLatLng();
	}

	@Override
	public void onDetailsReady(LatLng latLng) {
		this.mLatLng = latLng;
		initLatLng();
	}
	
	/**
	 * Called from both callbacks and does nothing until both fields are non-null; each call after
	 * that adds one more marker. It is synchronized because the adapter's callback may come from a
	 * thread other than the map's.
	 */
	private synchronized void initLatLng() {
		if(mGoogleMap != null && mLatLng != null) {
			// GoogleMap must be driven from the main thread, so work is done inline there and
			// otherwise posted to the UI thread.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				// Zoom level 10 centred on the reported point.
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mLatLng, 10);
				mGoogleMap.moveCamera(cameraUpdate);
				mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mGoogleMap.addMarker(new MarkerOptions()
						.position(mLatLng)
						.title("Marker")
						.flat(true));
				mContext.onLatLngReady();
			} else {
				// The posted Runnable reads mLatLng when it runs, not when it is posted, so a
				// newer coordinate set in between is the one used.
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mLatLng, 10);
						mGoogleMap.moveCamera(cameraUpdate);
						mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						mGoogleMap.addMarker(new MarkerOptions()
								.position(mLatLng)
								.title("Marker")
								.flat(true));
						mContext.onLatLngReady();
					}
				});
			}
		}
	}
}
