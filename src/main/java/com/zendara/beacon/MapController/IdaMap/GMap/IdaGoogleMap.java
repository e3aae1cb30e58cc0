/*
 * Puts a Google MapView behind the IdaMapView interface. setMap creates the view and asks for the
 * map asynchronously. Until onMapReady delivers it, position and POI requests only store the
 * center, context and callback, and onMapReady applies them. mCenpt is shared by camera moves, the
 * icon marker and POI loading. loadPoi asks the Places API for likely current places and keeps
 * those with a phone number and a name. It adds a titled marker for each, passes the list to the
 * callback, and dials the stored number when a marker's info window is clicked.
 */
package com.zendara.beacon.MapController.IdaMap.GMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zendara.beacon.MapController.IdaMap.IdaMapEntity;
import com.zendara.beacon.MapController.IdaMap.IdaMapView;
import com.zendara.beacon.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IdaGoogleMap extends IdaMapEntity implements IdaMapView, OnMapReadyCallback{
	
	/**
	 * Null until onMapReady; every method that draws or snapshots checks it first.
	 */
	private GoogleMap mMap 		= 	null;
	private MapView   mMapView 	= 	null;
	
    /**
     * Last requested position. It is overwritten by moveToPosition, updateHeaderPosition,
     * updateMarker and loadPoi.
     */
    private LatLng mCenpt 					=  		null;
    private BitmapDescriptor mBitmapDescriptor 	=  		null;
    
    /**
     * Only the first camera move sets the zoom; later moves keep whatever zoom the map has.
     */
    private boolean mbFirstLoad 			=  		true;
    
    /**
     * Replaced on each POI query; onStart and onStop connect and disconnect only the latest one.
     */
    private GoogleApiClient mGoogleApiClient = null;
    
    private LoadPOICallback  mLoadPOICallback = null;
    private Context 		 mCt  = null;
    /**
     * Keyed by place name, so two places with the same name leave only the last marker here.
     */
    private HashMap<String, Marker> mMarkerMap = new HashMap<String, Marker>();
    private HashMap<String, String> mMarkerPhone = new HashMap<String, String>();
    
    /**
     * Used only for the first camera move.
     */
    private int mZoomLevel = 15;

	@Override
	public void onResume() {
		// setMap must have run first, or mMapView is null and this throws NullPointerException.
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		mMapView.onPause();
	}

	@Override
	public void onDestroy() {
		mMapView.onDestroy();
	}

	@Override
	public void onStart() {
		// The client exists only after a POI query has been started.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onStop() {
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Position, marker and place requests made before the map arrived were only stored, so
		// they are applied here.
		mMap = googleMap;
		// The callback is set only by loadPoi, which also sets mCenpt and mCt, so they are not
		// null here.
		if(mLoadPOICallback != null) {
			loadPoiMain(mCt, mCenpt.latitude, mCenpt.longitude);
		}
		if(getMapReady2UseCallback() != null) {
			getMapReady2UseCallback().onReady();
		}
		
		// Moves made before the map arrived returned early, so mbFirstLoad is still true and this
		// move applies zoom 15.
		updateCenter();
		updateMarker();
		
		UiSettings ui = mMap.getUiSettings();
		ui.setAllGesturesEnabled(true);
		ui.setCompassEnabled(true);
		ui.setZoomControlsEnabled(false);
		ui.setZoomGesturesEnabled(true);
		ui.setMapToolbarEnabled(false);
	}
	
	/**
	 * For example, the first call centers on mCenpt at zoom 15, and a later call to a new point
	 * pans without changing zoom.
	 */
	private void updateCenter() {
		if(mMap != null && mCenpt != null) {
			if(mbFirstLoad) {
				mbFirstLoad = false;
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCenpt, mZoomLevel));
			} else {
				mMap.moveCamera(CameraUpdateFactory.newLatLng(mCenpt));
			}
		}
	}
	
	private void updateMarker() {
		if(mMap != null && mCenpt != null && mBitmapDescriptor != null) {
			// clear removes every marker, including POI markers, leaving only this icon marker.
			mMap.clear();
			mMap.addMarker(new MarkerOptions().position(mCenpt).icon(mBitmapDescriptor));
		}
	}
	
	@Override
	public void setMap(View mp, MapReady2UseCallback call) {
		super.setMapReady2UseCallback(call);
		mMapView = (MapView)mp;
		// A null bundle means the view starts with no saved state; getMapAsync later calls
		// onMapReady on this object.
		mMapView.onCreate(null);
		mMapView.getMapAsync(this);
	}

	@Override
	public void moveToPosition(double x, double y) {
		// x is taken as latitude and y as longitude.
		mCenpt = new LatLng(x, y);
		updateCenter();
	}

	@Override
	public void AddWindowInfo(IdaPoiInfo info) {
		if(info != null) {
			// Only entries with a non-empty phone number are looked up; a name with no marker does
			// nothing.
			if(info.phoneNum != null && info.phoneNum.length() > 0) {
				Marker marker = mMarkerMap.get(info.name);
				if(marker != null) {
					marker.showInfoWindow();
				}
			}
		}
	}

	@Override
	public void updateHeaderPosition(double x, double y, boolean bFirstLoad) {
		// Same effect as moveToPosition.
		mCenpt = new LatLng(x, y);
		updateCenter();
	}
	
	@Override
	public void updateMarker(double x, double y, Bitmap bitmap) {
		mCenpt = new LatLng(x, y);
		// Before the map exists the bitmap is not stored, so updateMarker draws nothing until a
		// call after onMapReady.
		if(mMap != null) {
			mBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
		}
		updateMarker();
	}
	@Override
	public void snapshot(final SnapshotReadyCallback callback) {
		// With no map yet, the callback is never invoked.
		if(mMap != null) {
			mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
				@Override
				public void onSnapshotReady(Bitmap bitmap) {
					if(callback != null) {
						callback.onSnapshotReady(bitmap);
					}
				}
			});
		}
	}

	@Override
	public void loadPoi(Context ct, double x, double y, LoadPOICallback callback) {
		mLoadPOICallback = callback;
		mCenpt = new LatLng(x, y);
		mCt = ct;
		// Each call builds and connects a new client, once the map is ready to take the markers.
		if(mMap != null) {
			loadPoiMain(mCt, mCenpt.latitude, mCenpt.longitude);
		}
	}
	
	/**
	 * Disconnects the previous client before replacing it. connect is asynchronous, and the query
	 * runs only in onConnected.
	 */
	private void loadPoiMain(Context ct, double x, double y) {
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		mGoogleApiClient = new GoogleApiClient.Builder(ct)
        .addApi(Places.GEO_DATA_API)
        .addApi(Places.PLACE_DETECTION_API)
        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(@Nullable Bundle bundle) {
        		@SuppressWarnings("deprecation")
				PendingResult<PlaceLikelihoodBuffer> result = Places.PlaceDetectionApi.getCurrentPlace(mGoogleApiClient, null);
        		result.setResultCallback(new ResultCallback<PlaceLikelihoodBuffer>() {
        			@Override
        			public void onResult(PlaceLikelihoodBuffer likelyPlaces) {
        				List<IdaPoiInfo> poiList = new ArrayList<IdaPoiInfo>(); 
        				
        				// Only the lookup tables are cleared; markers from the previous query stay
        				// on the map.
        				mMarkerMap.clear();
        				mMarkerPhone.clear();
        				for (PlaceLikelihood placeLikelihood : likelyPlaces) {
        					Log.i("___GOOGLE______", String.format("Place '%s' has likelihood: %g",
        							placeLikelihood.getPlace().getName(),
        							placeLikelihood.getLikelihood()));
        					// A place without a phone number is left out; the length > 3 test
        					// filters out short values.
        					String phone = placeLikelihood.getPlace().getPhoneNumber() == null ? null : String.valueOf(placeLikelihood.getPlace().getPhoneNumber());
        					String name  = String.valueOf(placeLikelihood.getPlace().getName());
        					// For example, a phone value "+1" (2 characters) is dropped, and
        					// "5551" (4 characters) is kept.
        					if(phone != null && phone.length() > 3 && name != null && name.length() > 0) { 
        						LatLng latLng = placeLikelihood.getPlace().getLatLng();
        						poiList.add(new IdaPoiInfo(phone, name, latLng.latitude, latLng.longitude));
        						Marker placeMarker = mMap.addMarker(new MarkerOptions()
        								.position(latLng)
        								.title(String.valueOf(placeLikelihood.getPlace().getName()))
        								);
        						mMarkerMap.put(name, placeMarker);
        						mMarkerPhone.put(name, phone);
        					}
        				}
        				Log.i("___GOOGLE______",likelyPlaces.toString());
        				// Every value needed was copied out in the loop, so the buffer can be
        				// released before the callback runs.
        				likelyPlaces.release();
        				// The list is reported, and the click listener is set, only when a
        				// non-null callback was passed to loadPoi.
        				if(mLoadPOICallback != null) {
        					mLoadPOICallback.onResultCallBack(poiList);
        					// Each query installs a new listener, replacing the previous one.
        					mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
        						@Override
        						public void onInfoWindowClick(Marker marker) {
        							// The marker title is the place name, which is the key into
        							// mMarkerPhone; a marker left from an earlier query has none.
        							String phone = mMarkerPhone.get(marker.getTitle());
        							if(phone != null) {
        								Log.e("___google_phone__", phone);
        								Tools.Call(mCt, phone);
        							}
        						}
        					});
        				}
        			};
        		});
			}
			@Override
			public void onConnectionSuspended(int i) {	
			}
        }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
        		@Override
        		public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        		}
        }).build();
		Log.i("___GOOGLE______", "**********************");
		mGoogleApiClient.connect();
	}
	
}
