/*
 * Shows a MapView of the device's current location and, when one is set, a target drawn as a
 * marker inside a circle whose radius comes from the target's accuracy. Tapping the marker
 * launches navigation through a google.navigation URI. The fragment is the map's LocationSource:
 * updates arrive in onLocationChanged, are stored as currentLocation, forwarded to the map's
 * listener and passed to zoomMap, which frames the current and target points according to
 * ZoomMode. Zooming needs both the map delivered to mapReadyCallback and a global layout after
 * onResume, which sets mapReady. The target survives recreation through the saved-instance Bundle,
 * and lifecycle callbacks are forwarded to the MapView.
 */
package com.lanralor.mobile.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.lanralor.mobile.R;
import com.lanralor.mobile.service.LocationChangeListener;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.GeoUtils;
import com.lanralor.mobile.view.WorkOrderDetailsActivity;

public class WorkOrderMapFragment extends Fragment implements LocationChangeListener, LocationSource, ViewTreeObserver.OnGlobalLayoutListener {
  private MapView mapView;
  private GoogleMap map;
  private Location currentLocation = null;
  private Location previousLocation;

  /**
   * Retains the instance across configuration changes, so fields such as targetLocation and the
   * listeners persist while the view and map are rebuilt.
   */
  public static WorkOrderMapFragment newInstance() {
    WorkOrderMapFragment result = new WorkOrderMapFragment();
    result.setRetainInstance(true);
    return result;
  }

  private LocationSource.OnLocationChangedListener locationListener = null;
  private ZoomMode zoomMode = ZoomMode.ZS_BOTH;
  private GoogleMap.OnMapClickListener cameraListener;
  /**
   * Adds points on a ring around pos so that a single point still gives the box some extent. The
   * 50f radius is converted by GeoUtils at pos's latitude, with sine giving the north offset and
   * cosine the east offset. The step 360 / 5 is 72, so the angles are 0, 72, 144, 216, 288 and
   * 360, and the last one repeats the first.
   */
  private void extendBounds(LatLng pos, LatLngBounds.Builder bounds) {
    for (int angle = 0; angle <= 360; angle += 360 / 5) {
      Double northLat = pos.latitude + GeoUtils.metersToLatDegrees(50f, pos.latitude) * Math.sin(angle * Math.PI / 180.0F);
      Double eastLng = pos.longitude + GeoUtils.metersToLngDegrees(50f, pos.latitude) * Math.cos(angle * Math.PI / 180.0F);
      LatLng posTest = new LatLng(northLat, eastLng);
      bounds.include(posTest);
    }
  }

  private Location targetLocation = null;
  private Marker targetCircle = null;
  private boolean targetDrawn = false;
  /**
   * Clears the map, then adds the target marker and circle polygon and installs a marker click
   * listener.
   */
  private void drawTarget() {
    // Draws only once per target and map. setTargetLocation and onMapReady clear the flag so the
    // next call redraws.
    if (targetDrawn) return;
    if (targetLocation == null || map == null) return;

    Double eastLng = targetLocation.getLongitude();
    Double northLat = targetLocation.getLatitude();

    // The radius is the target's accuracy when it has one; otherwise the previous targetRange,
    // initially 0, is kept.
    if (targetLocation.hasAccuracy()) targetRange = targetLocation.getAccuracy();

    MarkerOptions mo = new MarkerOptions();
    mo.position(new LatLng(northLat, eastLng))
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.target_marker))
        .anchor(0.5f, 0.5f);
    PolygonOptions po = new PolygonOptions();
    // A step of 18 degrees gives 21 vertices from 0 to 360, the last equal to the first, tracing a
    // closed circle of radius targetRange around the target.
    for (int angle = 0; angle <= 360; angle+=360/20) {
      Double locY = northLat + GeoUtils.metersToLatDegrees(targetRange, northLat) * Math.sin(angle * Math.PI / 180.0F);
      Double locX = eastLng + GeoUtils.metersToLngDegrees(targetRange, northLat) * Math.cos(angle * Math.PI / 180.0F);
      LatLng testPos = new LatLng(locY, locX);
      po.add(testPos);
    }
    po.fillColor(fillColor);
    po.strokeColor(strokeColor);
    po.strokeWidth(4f);
    po.geodesic(false);

    if (targetCircle != null) targetCircle.remove();
    // map.clear removes everything drawn earlier, including a previous polygon, so only one target
    // is shown.
    map.clear();

    targetCircle = map.addMarker(mo);
    map.addPolygon(po);

    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
      @Override
      public boolean onMarkerClick(Marker gpc) {
        Uri gmmIntentUri = Uri.parse("google.navigation:ll=" + gpc.getPosition().latitude + ", " + gpc.getPosition().longitude);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        try {
          startActivity(mapIntent);
        } catch (ActivityNotFoundException ane) {
          FragmentActivity context = getActivity();
          if (context != null) Toast.makeText(context, "Unable to start navigation.", Toast.LENGTH_SHORT).show();
        }
        // Returning false keeps the map's default marker-click behaviour as well.
        return false;
      }
    });
    targetDrawn = true;
  }

  public void setTargetLocation(Location t) {
    targetLocation = t;
    // Only clears the drawn flag. Drawing happens in drawTarget, which this class calls from
    // mapReadyCallback.
    targetDrawn = false;
  }

  public void setFollowState(int followState) {
    // Only a state of 1 turns following on; any other value turns it off.
    followLocation = followState == 1;
  }

  public void setCameraListener(GoogleMap.OnMapClickListener listener) {
    cameraListener = listener;
    // If the map already exists the listener is attached now; otherwise onMapReady attaches it.
    if (map != null) map.setOnMapClickListener(cameraListener);
  }

  private int strokeColor = 0;
  private int fillColor = 0;
  private float targetRange = 0;
  private boolean mapReady = false;
  /**
   * Decides whether to move the camera and to what box. forceZoom is true from setZoomMode and
   * false from the map, layout and location callbacks.
   */
  private void zoomMap(boolean forceZoom) {
    if (!mapReady || map == null) return;

    Double eastLng = -1d;
    Double northLat = -1d;
    // With no target, the mode is forced to ZS_CURRENT, so the -1 placeholder coordinates are
    // never framed.
    ZoomMode zs = ZoomMode.ZS_CURRENT;
    if (targetLocation != null) {
      eastLng = targetLocation.getLongitude();
      northLat = targetLocation.getLatitude();
      zs = zoomMode;
    }

    LatLng PROPERTY_LOCATION = new LatLng(northLat, eastLng);
    LatLng CURRENT_LOCATION = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    extendBounds(CURRENT_LOCATION, bounds);
    // The bounds always hold the ring around the current location. They also hold the ring around
    // the target in every mode except ZS_CURRENT, ZS_PROPERTY included.
    if (zs != ZoomMode.ZS_CURRENT) {
      extendBounds(PROPERTY_LOCATION, bounds);
    }
    VisibleRegion vr;
    try {
      // An IllegalArgumentException from the projection aborts this zoom with a logged error and,
      // if attached, a toast.
      vr = map.getProjection().getVisibleRegion();
    } catch (IllegalArgumentException iae) {
      if (getActivity() != null) {
        DbLogger.logError("WorkOrderMapFragment", "gMap zoom failed: " + iae.getMessage());
        Toast.makeText(getActivity(), "Unable to zoom map.", Toast.LENGTH_SHORT).show();
      }
      return;
    }

    // While following the location, only re-zoom once it has moved more than 10 meters
    boolean moved = forceZoom;
    // While following, the distance test replaces forceZoom. A move of 8 m gives false and one of
    // 12 m gives true, even when setZoomMode asked for a forced zoom.
    if (previousLocation != null && followLocation) {
      float distance = currentLocation.distanceTo(previousLocation);
      moved = distance > 10;
    }
    // This is updated on every call that gets this far, so distance is measured from the last
    // evaluation, not from the last zoom.
    previousLocation = currentLocation;

    // Ensure All Points on Map
    boolean zoom = true;
    // In ZS_CURRENT the camera moves when the current point lies outside the visible region, or
    // when it is inside and moved is true.
    if (zs == ZoomMode.ZS_CURRENT) {
      if (CURRENT_LOCATION.latitude < vr.latLngBounds.southwest.latitude) bounds.include(CURRENT_LOCATION);
      else if (CURRENT_LOCATION.longitude < vr.latLngBounds.southwest.longitude) bounds.include(CURRENT_LOCATION);
      else if (CURRENT_LOCATION.latitude > vr.latLngBounds.northeast.latitude) bounds.include(CURRENT_LOCATION);
      else if (CURRENT_LOCATION.longitude > vr.latLngBounds.northeast.longitude) bounds.include(CURRENT_LOCATION);
      else if (!moved) zoom = false;
      else bounds.include(CURRENT_LOCATION);
    }
    else if (zs == ZoomMode.ZS_PROPERTY) {
      bounds.include(PROPERTY_LOCATION);
      // ZS_PROPERTY moves only on a forced zoom, which comes from setZoomMode.
      zoom = forceZoom;
    }
    else if (zs == ZoomMode.ZS_BOTH) {
      // ZS_BOTH moves when either point is outside the visible region, or when both are inside and
      // moved is true. For example, a target north of the view's north-east corner hits the
      // northLat > northeast.latitude branch.
      if (CURRENT_LOCATION.latitude < vr.latLngBounds.southwest.latitude) {
        bounds.include(CURRENT_LOCATION);
        bounds.include(PROPERTY_LOCATION);
      }
      else if (CURRENT_LOCATION.longitude < vr.latLngBounds.southwest.longitude) {
        bounds.include(CURRENT_LOCATION);
        bounds.include(PROPERTY_LOCATION);
      }
      else if (CURRENT_LOCATION.latitude > vr.latLngBounds.northeast.latitude) {
        bounds.include(CURRENT_LOCATION);
        bounds.include(PROPERTY_LOCATION);
      }
      else if (CURRENT_LOCATION.longitude > vr.latLngBounds.northeast.longitude) {
        bounds.include(CURRENT_LOCATION);
        bounds.include(PROPERTY_LOCATION);
      }
      else if (northLat < vr.latLngBounds.southwest.latitude) {
        bounds.include(CURRENT_LOCATION);
        bounds.include(PROPERTY_LOCATION);
      }
      else if (eastLng < vr.latLngBounds.southwest.longitude) {
        bounds.include(CURRENT_LOCATION);
        bounds.include(PROPERTY_LOCATION);
      }
      else if (northLat > vr.latLngBounds.northeast.latitude) {
        bounds.include(CURRENT_LOCATION);
        bounds.include(PROPERTY_LOCATION);
      }
      else if (eastLng > vr.latLngBounds.northeast.longitude) {
        bounds.include(CURRENT_LOCATION);
        bounds.include(PROPERTY_LOCATION);
      }
      else if (!moved) zoom = false;
      else {
        bounds.include(CURRENT_LOCATION);
        bounds.include(PROPERTY_LOCATION);
      }
    } else zoom = false;

    if (zoom) {
      LatLngBounds rect = bounds.build();
      // Adds 30 pixels of padding around the bounding box.
      CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(rect, 30);
      try {
        map.animateCamera(cu);
      } catch (IllegalStateException ise) {
        // Clearing mapReady skips further zooms until onResume and the next layout set it again.
        mapReady = false;
        DbLogger.logError("WorkOrderMapFragment", "gMap zoom failed: " + ise.getMessage());
        Toast.makeText(getActivity(), "Unable to zoom map.", Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Sets up each newly delivered map: hybrid tiles, this fragment as location source,
   * zoom-dependent map type, any pending click listener and location layer, then the target.
   */
  private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
    @Override
    public void onMapReady(GoogleMap googleMap) {
      map = googleMap;
      map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
      map.setLocationSource(WorkOrderMapFragment.this);
      UiSettings gmUiSettings = map.getUiSettings();
      gmUiSettings.setMapToolbarEnabled(false);
      map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition position) {
          double result = position.zoom;
          // At zoom 15 or more the map shows hybrid tiles, and below that normal tiles; a zoom of
          // 14.5, for example, switches to normal.
          if (result >= 15f) {
            if (map.getMapType() != GoogleMap.MAP_TYPE_HYBRID) map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
          } else {
            if (map.getMapType() != GoogleMap.MAP_TYPE_NORMAL) map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
          }
        }
      });
      if (cameraListener != null) map.setOnMapClickListener(cameraListener);
      // Applies a request made before the map existed.
      if (myLocationRequested)
        enableMyLocation();
      gmUiSettings = map.getUiSettings();
      if (!followLocation) gmUiSettings.setMyLocationButtonEnabled(true);
      gmUiSettings.setZoomControlsEnabled(true);

      if (targetLocation != null) {
        // A newly created map holds none of the earlier drawing.
        targetDrawn = false;
        drawTarget();
        zoomMap(false);
      }
      // When hosted in WorkOrderDetailsActivity, asks the host to refresh the location once the
      // map is ready.
      if (getActivity() instanceof WorkOrderDetailsActivity) {
        WorkOrderDetailsActivity woda = (WorkOrderDetailsActivity) getActivity();
        if (woda != null) woda.refreshLocation();
      }
    }
  };

  private boolean myLocationRequested = false;
  /**
   * Records the request even without a map so that onMapReady can repeat it. The location layer is
   * turned on only when fine-location permission is granted.
   */
  public void enableMyLocation() {
    myLocationRequested = true;
    if (map != null)
      if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        map.setMyLocationEnabled(true);
      }
  }

  private boolean followLocation = false;
  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    enableMyLocation();
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    // Starts from a fixed coordinate so zoomMap has a current location before the first update;
    // onLocationChanged uses the same coordinate for a null location.
    currentLocation = new Location("");
    currentLocation.setLatitude(40.4230d);
    currentLocation.setLongitude(-98.7372d);
    if (savedInstanceState != null) {
      // A target is restored only when both coordinates were saved, and its saved accuracy becomes
      // the circle radius in drawTarget.
      if (savedInstanceState.containsKey("TARGET_LAT") && savedInstanceState.containsKey("TARGET_LNG")) {
        targetLocation = new Location("");
        targetLocation.setLongitude(savedInstanceState.getDouble("TARGET_LNG"));
        targetLocation.setLatitude(savedInstanceState.getDouble("TARGET_LAT"));
        targetLocation.setAccuracy(savedInstanceState.getFloat("TARGET_RANGE"));
      }
    }

    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_work_order_map, container, false);
    // The colours are read before the map is requested, so drawTarget has them when onMapReady
    // runs.
    fillColor = getResources().getColor(R.color.target_fill);
    strokeColor = getResources().getColor(R.color.target_stroke);
    mapView = (MapView) rootView;
    // The MapView must get its onCreate before getMapAsync and then receive the fragment's later
    // lifecycle calls.
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(mapReadyCallback);

    return rootView;
  }

  @Override
  public void deactivate() {
    locationListener = null;
  }

  @Override
  public void activate(LocationSource.OnLocationChangedListener listener) {
    // Pushes the last known location at once, so the map's location dot appears without waiting
    // for the next update.
    if (currentLocation != null) listener.onLocationChanged(currentLocation);
    enableMyLocation();
    locationListener = listener;
  }

  @Override
  public void onDestroyView() {
    if (targetCircle != null) targetCircle.remove();
    if (map != null) map.setLocationSource(null);
    mapView.onDestroy();
    super.onDestroyView();
  }

  @Override
  public void onGlobalLayout() {
    // One-shot listener: removed on its first call and added again on each onResume.
    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    mapReady = true;

    // The map can only be zoomed once its view has been laid out
    zoomMap(false);
  }

  @Override
  public void onLocationChanged(Location location) {
    if (location == null) {
      location = new Location("");
      location.setLatitude(40.423);
      location.setLongitude(-98.7372);
    }
    currentLocation = location;
    zoomMap(false);
    // Forwards to the map only while it has activated this source.
    if (locationListener != null)
      locationListener.onLocationChanged(location);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    mapView.onLowMemory();
  }

  @Override
  public void onPause() {
    super.onPause();
    mapView.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Blocks zooming until the view has been laid out again; onGlobalLayout sets it back.
    mapReady = false;
    mapView.onResume();
    mapView.getViewTreeObserver().addOnGlobalLayoutListener(this);

    if (map != null) {
      UiSettings gmUiSettings = map.getUiSettings();
      if (!followLocation) gmUiSettings.setMyLocationButtonEnabled(true);
      gmUiSettings.setZoomControlsEnabled(true);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (targetLocation != null) {
      outState.putDouble("TARGET_LAT", targetLocation.getLatitude());
      outState.putDouble("TARGET_LNG", targetLocation.getLongitude());
      // getAccuracy returns 0 for a target without accuracy, so such a target is restored with
      // radius 0.
      outState.putFloat("TARGET_RANGE", targetLocation.getAccuracy());
    }
    super.onSaveInstanceState(outState);
    mapView.onSaveInstanceState(outState);
  }

  /**
   * Changing the mode forces a zoom, which is the only path that lets ZS_PROPERTY move the camera.
   */
  public void setZoomMode(ZoomMode zoomMode) {
    this.zoomMode = zoomMode;
    zoomMap(true);
  }

  /**
   * ZS_CURRENT frames only the current location, ZS_PROPERTY frames the target on forced zooms,
   * and ZS_BOTH frames both points.
   */
  public enum ZoomMode {
    ZS_CURRENT,
    ZS_PROPERTY,
    ZS_BOTH
  }
}
