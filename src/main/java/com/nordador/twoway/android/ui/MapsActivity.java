/*
 * Lets the user pick a location-based channel by panning a map. A 20 km circle is redrawn around
 * the camera target on every camera move. If the current channel is a local one, the camera opens
 * on its coordinates at zoom 10. The button reverse-geocodes the target on a worker thread, posts
 * a new coordinate-based UserId labelled with the place name, and closes the screen.
 */
package com.nordador.twoway.android.ui;

import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.nordador.twoway.android.model.Coordinates;
import com.nordador.twoway.android.model.UserId;
import com.nordador.twoway.android.state.AppState;
import com.nordador.twoway.androidvk.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends FragmentActivity implements
  OnMapReadyCallback,
  GoogleMap.OnCameraMoveStartedListener,
  GoogleMap.OnCameraMoveListener,
  GoogleMap.OnCameraMoveCanceledListener,
  GoogleMap.OnCameraIdleListener {

  /**
   * The circle radius, in meters.
   */
  private static final Integer RADIUS_METERS = 20000;

  private GoogleMap map;
  private Circle radiusCircle;

  // Draw a circle of RADIUS_METERS radius in semi-transparent blue with a black
  // outline around the camera target
  private void drawRadiusCircle() {
    // Camera moves can only happen once onMapReady has set map, so this guard covers the time
    // before that.
    if (map == null) {
      return;
    }

    CircleOptions circleOptions = new CircleOptions();
    circleOptions.center(map.getCameraPosition().target);
    circleOptions.radius(RADIUS_METERS.intValue());
    circleOptions.strokeColor(Color.BLACK);
    circleOptions.strokeWidth(10.0F);
    circleOptions.fillColor(0x220000FF);

    // The new circle is added before the old one is removed, so there is no moment with no circle
    // on screen.
    Circle newCircle = map.addCircle(circleOptions);
    if (radiusCircle != null) {
      radiusCircle.remove();
    }

    radiusCircle = newCircle;
  }

  @Override
  public void onCameraMoveCanceled() {
  }

  @Override
  public void onCameraMove() {
    drawRadiusCircle();
  }

  @Override
  public void onCameraIdle() {
  }

  @Override
  public void onCameraMoveStarted(int reason) {

  }

  @Override
  public void onMapReady(GoogleMap gmap) {
    map = gmap;
    map.setOnCameraIdleListener(this);
    map.setOnCameraMoveStartedListener(this);
    map.setOnCameraMoveListener(this);
    map.setOnCameraMoveCanceledListener(this);

    UserId locationOrChannel = AppState.getInstance().getChannel().getValue();

    // Check if we have a location
    if (locationOrChannel.isLocal()) {
      CameraUpdate cameraUpdate
          = CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(
          new LatLng(
              locationOrChannel.getCoordinates().getLatitude(),
              locationOrChannel.getCoordinates().getLongitude()),
          10));

      map.moveCamera(cameraUpdate);
    }
    drawRadiusCircle();

  }

  public void handleButtonClick(View view) {

    // A press before the map is ready closes the screen without changing the channel.
    if (map == null) {
      finish();
      return;
    }

    final ProgressBar progressBar = findViewById(R.id.progressBar);
    progressBar.setVisibility(View.VISIBLE);

    // Retrieve the location for the current viewport
    Double latitude = map.getCameraPosition().target.latitude;
    Double longitude = map.getCameraPosition().target.longitude;

    // The place name is looked up off the UI thread, so the screen keeps drawing meanwhile.
    new Thread(() -> {
      Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
      List<Address> addresses = null;
      String placeName = null;


      try {
        // Up to 10 addresses are fetched. The first one with a locality wins, and an address with
        // only an admin area is used as well. Example: if the first address has neither and the
        // second has only an admin area, that area becomes the label.
        addresses = geocoder.getFromLocation(latitude, longitude, 10);
        for (Address addr: addresses) {
          placeName = addr.getLocality();
          if (placeName == null) {
            placeName = addr.getAdminArea();
          }
          if (placeName != null) {
            break;
          }
        }
      } catch (IOException e) {
      }

      UserId channel = new UserId(
          new Coordinates(latitude, longitude));
      channel.setLabel(placeName);

      // postValue is needed here because this runs on a worker thread, where setValue is not
      // allowed.
      AppState.getInstance().getChannel().postValue(channel);

      runOnUiThread(this::finish);
    }).start();
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_maps);
    SupportMapFragment mapFragment =
        (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
    mapFragment.getMapAsync(this);
    final ProgressBar progressBar = findViewById(R.id.progressBar);
    // The progress bar stays hidden until the button starts a lookup.
    progressBar.setVisibility(View.GONE);
  }
}
