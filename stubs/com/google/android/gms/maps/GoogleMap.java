// Stand-in for Google Maps (a renderer): keeps the markers, camera position, settings and listeners
// it is given and calls back on the main thread, but draws nothing. The map counts as loaded at
// once.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    // At zoom z the world is TILE_DP * 2^z dp wide.
    private static final int TILE_DP = 256;

    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private int mNextMarkerId;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;

    /**
     * The view the map would be drawn in; its size sets the zoom that fits bounds.
     */
    GoogleMap(View view) {
        mView = view;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + mNextMarkerId++, options);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * The markers on the map, oldest first.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    /**
     * Removes every marker. Ids are not reused.
     */
    public void clear() {
        mMarkers.clear();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = apply(update);
    }

    /**
     * Nothing is drawn, so the camera gets there at once; the callback follows on the main thread.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        mCameraPosition = apply(update);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return mInfoWindowAdapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return mOnMapClickListener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return mOnMarkerClickListener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return mOnInfoWindowClickListener;
    }

    /**
     * Nothing needs drawing, so the callback comes on the main thread right after this call.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    private CameraPosition apply(CameraUpdate update) {
        if (update.mBounds != null) {
            return new CameraPosition(update.mBounds.getCenter(), zoomToFit(update.mBounds, update.mPadding));
        }
        LatLng target = (update.mTarget != null) ? update.mTarget : mCameraPosition.target;
        return new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.mZoom)));
    }

    /**
     * The largest zoom at which the bounds fit inside the view less the padding, in Web Mercator.
     * Before layout the view has no size, and the screen's size is used.
     */
    private float zoomToFit(LatLngBounds bounds, int padding) {
        DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
        int width = (mView.getWidth() > 0) ? mView.getWidth() : metrics.widthPixels;
        int height = (mView.getHeight() > 0) ? mView.getHeight() : metrics.heightPixels;
        // Padding wider than the view leaves one pixel, which gives the smallest zoom.
        double innerWidth = Math.max(1, width - 2 * padding);
        double innerHeight = Math.max(1, height - 2 * padding);
        double worldAtZoom0 = TILE_DP * metrics.density;

        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        double xFraction = lngSpan / 360;
        double yFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);

        double zoom = Math.min(log2(innerWidth / (worldAtZoom0 * xFraction)), log2(innerHeight / (worldAtZoom0 * yFraction)));
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
