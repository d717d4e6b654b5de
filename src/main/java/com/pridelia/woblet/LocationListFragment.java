/*
 * Shows the locations held by LocationsSingleton as a filtered list and, behind a toggle, as
 * markers on a map, with both views fed from the same filtered subset. updateLocations applies the
 * text filter, fills the adapter and m_listVisibleLocations, then rebuilds the markers and their
 * bounding box; the map side does nothing until its loaded callback sets m_bMapLoaded. A pull to
 * refresh or a list tap starts GetLocationsServiceTask behind a non-cancelable progress dialog,
 * and onGetLocationsService reloads the list, clears the dialog and opens any pending tapped
 * location. Two marker maps let the map callbacks, which receive only a Marker, get back to the
 * location JSON.
 */
package com.pridelia.woblet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pridelia.woblet.location.CurrentLocationManager;
import com.pridelia.woblet.service.GetLocationsServiceTask;
import com.pridelia.woblet.service.GetLocationsServiceTaskListener;
import com.pridelia.woblet.util.Fonts;
import com.pridelia.woblet.util.NullSafeUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Page fragment that lists locations, with a toggleable map view of the
 * visible locations.
 */
public class LocationListFragment extends ListFragment implements IPageFragment, GetLocationsServiceTaskListener {

    /**
     * Shared app object used here for the user's email, the school id and action bar refreshes.
     */
    Woblet woblet = Woblet.getInstance();

    SwipeRefreshLayout m_layoutSwipeRefresh;
    /**
     * Non-null means a service request is in flight; refresh and onListItemClick both skip
     * starting another while it is set, and onGetLocationsService resets it to null.
     */
    ProgressDialog m_dialogProgress;

    ViewFlipper m_viewFlipper;
    ToggleButton m_toggleMap;
    View m_vwEmptyMessage;

    private GoogleMap m_map;
    private MapView m_mapView;
    /**
     * Set only by the first map loaded callback; updateMapMarkers and centerMapOnPlaces check it,
     * so m_map is never used before the async callback has assigned it.
     */
    private boolean m_bMapLoaded = false;
    /**
     * Box around the current markers, rebuilt by updateMapMarkers; stays null when no marker
     * position was added, and centerMapOnPlaces then leaves the camera where it is.
     */
    private LatLngBounds m_bounds;

    private ArrayList<JSONObject> m_listLocations;
    /**
     * Places that passed the current filter, in the same order as the adapter rows; this list, not
     * m_listLocations, is what the map draws.
     */
    private ArrayList<JSONObject> m_listVisibleLocations;
    /**
     * Keyed by locationID so a location gets at most one marker per rebuild; cleared together with
     * the map.
     */
    private final Map<Integer, Marker> m_mapLocationIdToMarker =
            new TreeMap<Integer, Marker>();
    /**
     * Keyed by the marker id string from the map, so the info window and click handlers can
     * recover the place JSON for a marker.
     */
    private final Map<String, JSONObject> m_mapMarkerIdToLocation =
            new TreeMap<String, JSONObject>();

    View m_vwRoot;
    LocationAdapter m_adapter;
    /**
     * Search text from setFilter, matched with contains against lowercased fields, so the match
     * ignores case only when the text passed in is itself lowercase.
     */
    String m_strFilter;

    private static final String TAG = "Location List Fragment";

    /**
     * Location id saved by a list tap and held until the service callback, so the detail page
     * opens with freshly fetched data.
     */
    String m_clickedLocationID = null;

    public LocationListFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        m_vwRoot = inflater.inflate(R.layout.fragment_location_list, container, false);

        m_viewFlipper = (ViewFlipper)m_vwRoot.findViewById(R.id.viewFlipper);

        // Map Stuff
        m_mapView = (MapView)m_vwRoot.findViewById(R.id.mapViewLocations);
        // MapView needs the host lifecycle forwarded to it; onCreate happens here and the
        // overrides below pass on resume, pause, destroy and low memory.
        m_mapView.onCreate(savedInstanceState);
        setUpMap();

        m_toggleMap = (ToggleButton)m_vwRoot.findViewById(R.id.toggleMap);
        m_toggleMap.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Child 0 is the list and child 1 the map; the flip direction is chosen from the
                // displayed child, not from isChecked. Centering runs after switching to the map
                // so the camera fits the current bounds.
                if (m_viewFlipper.getDisplayedChild() == 0) {
                    m_viewFlipper.setInAnimation(m_vwRoot.getContext(), R.anim.slide_in_from_right);
                    m_viewFlipper.setOutAnimation(m_vwRoot.getContext(), R.anim.slide_out_to_left);
                    m_viewFlipper.showNext();
                    centerMapOnPlaces();
                }
                else {
                    m_viewFlipper.setInAnimation(m_vwRoot.getContext(), R.anim.slide_in_from_left);
                    m_viewFlipper.setOutAnimation(m_vwRoot.getContext(), R.anim.slide_out_to_right);
                    m_viewFlipper.showPrevious();
                }

                // isHelpVisible depends on the toggle state, so the action bar is refreshed after
                // every flip.
                woblet.updateActionBarButtons();
            }
        });

        m_vwEmptyMessage = m_vwRoot.findViewById(R.id.vwEmptyMessage);
        m_adapter = new LocationAdapter();
        setListAdapter(m_adapter);

        // Fills the list from whatever LocationsSingleton already holds, before any network call.
        updateLocations();

        //Pull down to refresh
        m_layoutSwipeRefresh = (SwipeRefreshLayout)m_vwRoot.findViewById(R.id.layoutSwipeRefresh);
        m_layoutSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        return m_vwRoot;
    }

    @Override
    public void onStart() {
        super.onStart();

        //Get the data from web service and update the list
        if (LocationsSingleton.get(getActivity()).getLocations().size() == 0) {
            refresh();
        }
    }

    /**
     * Starts a location fix request and the service task together, showing both the swipe spinner
     * and a dialog; onGetLocationsService clears both. The m_dialogProgress guard stops repeated
     * swipes from running parallel tasks.
     */
    private void refresh() {
        if (m_dialogProgress == null) {
            m_layoutSwipeRefresh.setRefreshing(true);
            CurrentLocationManager.get( getActivity() ).requestHighAccuracyLocation();

            new GetLocationsServiceTask(m_vwRoot.getContext(), this, woblet.getEmail()).execute();

            m_dialogProgress = new ProgressDialog(m_vwRoot.getContext());
            m_dialogProgress.setMessage("Refreshing");
            m_dialogProgress.setCancelable(false);
            m_dialogProgress.show();
        }
    }

    /**
     * The map arrives asynchronously, so every map setting and listener is installed inside the
     * ready callback.
     */
    private void setUpMap() {

        if (m_mapView != null) {
            m_mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    m_map = googleMap;

                    UiSettings uiSettings = m_map.getUiSettings();
                    uiSettings.setZoomControlsEnabled(false);
                    uiSettings.setCompassEnabled(false);
                    uiSettings.setRotateGesturesEnabled(false);
                    uiSettings.setTiltGesturesEnabled(false);


                    // Returning null when the marker has no place or no readable placeName lets
                    // the map fall back to getInfoContents, which also returns null, so the
                    // default window is drawn.
                    m_map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoWindow(Marker marker) {
                            PlaceInfoView v = null;

                            JSONObject place = m_mapMarkerIdToLocation.get(marker.getId());
                            if (place != null) {
                                String strPlaceName = null;

                                try {
                                    strPlaceName = place.getString("placeName");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (strPlaceName != null) {
                                    v = new PlaceInfoView(m_vwRoot.getContext(), strPlaceName);
                                }
                            }
                            return v;
                        }

                        @Override
                        public View getInfoContents(Marker arg) {
                            return null;
                        }
                    });

                    m_map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                        }
                    });

                    // Returning true consumes the click, so the map's own marker handling is
                    // skipped and only the info window is shown explicitly.
                    m_map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            marker.showInfoWindow();
                            return true;
                        }
                    });

                    m_map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            // A marker with no mapped place makes the getInt call below throw; the
                            // catch only logs it and nothing opens.
                            JSONObject place = m_mapMarkerIdToLocation.get(marker.getId());
                            Intent i = new Intent(getActivity(), LocationDetailController.class);

                            try {
                                // Student-only places (onlyStudents 1) get an alert instead of the
                                // detail page when schoolID is 0; otherwise the place JSON travels
                                // to the detail activity as a string extra.
                                if (place.getInt("onlyStudents") == 1 && schoolID == 0) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getString(R.string.collegeOnlyTitle))
                                            .setMessage(getString(R.string.collegeOnlyMessage))
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).setIcon(R.drawable.ic_launcher).show();
                                } else {
                                    i.putExtra("woblet.LOCATION", place.toString());
                                    startActivity(i);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // The flag makes only the first loaded callback build markers and center the
                    // camera; later marker changes come from updateLocations.
                    m_map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            if (!m_bMapLoaded) {
                                m_bMapLoaded = true;

                                updateMapMarkers();
                                centerMapOnPlaces();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The status value is not inspected: the list is reloaded from the singleton and the dialog
     * cleared whatever the outcome.
     */
    @Override
    public void onGetLocationsService(Integer status) {
        m_layoutSwipeRefresh.setRefreshing(false);
        updateLocations();

        if (m_dialogProgress != null && m_dialogProgress.isShowing()) {
            m_dialogProgress.dismiss();
        }
        m_dialogProgress = null;

        //Open the detail page for the location that was clicked
        if (m_clickedLocationID != null) {
            try {
                JSONObject c = LocationsSingleton.get(getActivity()).getLocation(m_clickedLocationID);
                // Cleared before use, so an exception or a missing location cannot leave a stale
                // id that would open again after the next refresh.
                m_clickedLocationID = null;

                if (c != null) {
                    if (c.getInt("onlyStudents") == 1 && schoolID == 0) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.collegeOnlyTitle))
                                .setMessage(getString(R.string.collegeOnlyMessage))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                }).setIcon(R.drawable.ic_launcher).show();
                    } else {
                        Intent i = new Intent(getActivity(), LocationDetailController.class);
                        i.putExtra("woblet.LOCATION", c.toString());
                        startActivity(i);
                    }
                }
            } catch (Exception e ) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Parsed once in onCreate from woblet.getSchoolID(); a non-numeric value makes parseInt throw
     * there.
     */
    int schoolID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate(Bundle) called");

        //Allow blocking calls on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The policy applies to the whole main thread, not only to this fragment.
        StrictMode.setThreadPolicy(policy);

        schoolID = Integer.parseInt(woblet.getSchoolID());
    }


    @Override
    public void onResume()
    {
        super.onResume();
        if (m_mapView != null)
            m_mapView.onResume();
    }


    @Override
    public void onPause()
    {
        super.onPause();
        if (m_mapView != null)
            m_mapView.onPause();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (m_mapView != null)
            m_mapView.onDestroy();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        if (m_mapView != null)
            m_mapView.onLowMemory();
    }

    /**
     * Does nothing before onCreateView creates the adapter, so an early setFilter only stores the
     * text. Adapter notifications are turned off while adding, so the list redraws once at the end
     * instead of once per place.
     */
    private void updateLocations()
    {
        if (m_adapter != null) {
            if (LocationsSingleton.get(getActivity()).getLocations() != null) {

                m_listLocations = LocationsSingleton.get(getActivity()).getLocations();
                m_listVisibleLocations = new ArrayList<JSONObject>();

                m_adapter.setNotifyOnChange(false);
                m_adapter.clear();

                for (JSONObject place : m_listLocations) {
                    try {
                        if (NullSafeUtils.isEmpty(m_strFilter) == true) {
                            // By default, add the place if no filter specified
                            m_listVisibleLocations.add(place);
                            m_adapter.add(place);
                            continue;
                        }

                        // Check place name, description, city and place type vs. filter
                        String strPlaceName = place.getString("placeName").toLowerCase();
                        String strPlaceDesc = place.getString("description").toLowerCase();
                        String strCity      = place.getString("city").toLowerCase();
                        String strPlaceType = place.getString("placeType").toLowerCase();

                        if (strPlaceName.contains(m_strFilter) == true ||
                            strPlaceDesc.contains(m_strFilter) == true ||
                            strCity.contains(m_strFilter) == true ||
                            strPlaceType.contains(m_strFilter) == true) {

                            // Filter matches place name, description, city or place type
                            m_listVisibleLocations.add(place);
                            m_adapter.add(place);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                m_adapter.notifyDataSetChanged();
                updateMapMarkers();

                // INVISIBLE rather than GONE keeps the message's layout space reserved.
                m_vwEmptyMessage.setVisibility(m_listVisibleLocations.isEmpty() ?
                        View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Rebuilds all markers from scratch; the two lookup maps are cleared with the map so marker
     * ids never point at removed markers.
     */
    private void updateMapMarkers()
    {
        if (m_bMapLoaded) {
            m_map.clear();
            m_mapLocationIdToMarker.clear();
            m_mapMarkerIdToLocation.clear();
            m_bounds = null;

            if (m_listVisibleLocations != null && m_listVisibleLocations.isEmpty() == false) {
                LatLngBounds.Builder bldr = new LatLngBounds.Builder();

                for (JSONObject place : m_listVisibleLocations) {
                    try {
                        Marker m = addPlaceToMap(place);
                        // addPlaceToMap returns null for a duplicate locationID or bad data;
                        // getPosition then throws, the catch logs it and that place adds no point
                        // to the bounds.
                        bldr.include(m.getPosition());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // build throws when no point was included, which leaves m_bounds null.
                    m_bounds = bldr.build();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Marker addPlaceToMap(JSONObject place)
    {
        Marker m = null;
        if (place != null) {
            try {
                int locationID = place.getInt("locationID");

                // A second place with an already mapped locationID gets no marker.
                if (!m_mapLocationIdToMarker.containsKey(locationID)) {
                    String strPlaceName = place.getString("placeName");
                    double dLat = place.getDouble("lat");
                    double dLon = place.getDouble("lon");

                    Bitmap bmpPin = BitmapFactory.decodeResource(getResources(), R.drawable.pin_blue);

                    MarkerOptions options = new MarkerOptions();
                    // The coordinate sits at the horizontal middle, 81% of the way down the pin
                    // image, and the info window opens from the pin's top center.
                    options.anchor(0.5f, 0.81f);
                    options.infoWindowAnchor(0.5f, 0.0f);
                    options.position(new LatLng(dLat, dLon));
                    options.icon(BitmapDescriptorFactory.fromBitmap(bmpPin));
                    options.title(strPlaceName);
                    m = m_map.addMarker(options);

                    m_mapMarkerIdToLocation.put(m.getId(), place);
                    m_mapLocationIdToMarker.put(locationID, m);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return m;
    }

    private void centerMapOnPlaces()
    {
        // Set camera to be just outside of most extreme points
        if (m_bMapLoaded && m_bounds != null) {
            // The box is widened by Woblet.ensureMinimumBounds with 0.04 and stored back, then
            // fitted with 50 pixels of padding on the map.
            m_bounds = Woblet.ensureMinimumBounds(m_bounds, 0.04);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(m_bounds, 50);
            m_map.moveCamera(cu);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A tap does not open the detail page directly: it stores the id and refetches, and
        // onGetLocationsService opens the page. Taps while a request runs are ignored.
        JSONObject c = ((LocationAdapter) getListAdapter()).getItem(position);

        try {
            if (m_dialogProgress == null) {
                m_clickedLocationID = c.getString("locationID");
                new GetLocationsServiceTask(m_vwRoot.getContext(), this, woblet.getEmail()).execute();

                m_dialogProgress = new ProgressDialog(m_vwRoot.getContext());
                m_dialogProgress.setMessage("Refreshing");
                m_dialogProgress.setCancelable(false);
                m_dialogProgress.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only redraws the rows; the result data is not read.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((LocationAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onPageFragmentShowing(boolean bShowing) {
        // Resets to the list when the page is hidden. If the toggle was on, setChecked fires the
        // listener, which flips back from child 1; setDisplayedChild(0) then covers the case where
        // the toggle was already off.
        if (bShowing == false) {
            m_toggleMap.setChecked(false);
            m_viewFlipper.setDisplayedChild(0);
        }
    }

    @Override
    public void showHelpOverlay() {

        // A translucent full-screen dialog that any tap on the overlay, a touch outside it or the
        // back key dismisses.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.help_overlay);
        dialog.setCanceledOnTouchOutside(true);

        View vw = dialog.findViewById(R.id.layoutHelpOverlay);
        vw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ImageView i = (ImageView) dialog.findViewById(R.id.imgOverlay);
        i.setImageResource(R.drawable.help_overlay_homepage);

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                // Returning true consumes every key while the overlay is up, not only back.
                return true;
            }
        });

        dialog.show();
    }

    @Override
    public void setFilter(String strFilter) {
        m_strFilter = strFilter;
        updateLocations();
    }

    @Override
    public boolean isSearchVisible() {
        return true;
    }

    @Override
    public boolean isHelpVisible() {
        // Help is offered only in list mode, that is, while the toggle is off.
        return !m_toggleMap.isChecked();
    }

    static class ViewHolder {
        int position;
        TextView titleTextView;
        TextView placeType;
        TextView distance;
        TextView priceOn;
        TextView priceOff;
        ImageView i;
    }

    /**
     * Rows come from list_item_location rather than the simple layout passed to super, and their
     * views are looked up again on each call.
     */
    private class LocationAdapter extends ArrayAdapter<JSONObject>
    {
        public LocationAdapter() {
            super(getActivity(), android.R.layout.simple_list_item_1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.list_item_location, null);
            }

            getListView().setDivider(null);

            JSONObject c = getItem(position);

            final ViewHolder holder = new ViewHolder();

            holder.titleTextView = (TextView)convertView.findViewById(R.id.location_name);
            holder.placeType = (TextView)convertView.findViewById(R.id.place_type);
            holder.distance = (TextView)convertView.findViewById(R.id.deal_list_exp);
            holder.priceOn = (TextView)convertView.findViewById(R.id.priceOn);
            holder.priceOff = (TextView)convertView.findViewById(R.id.priceOff);
            holder.i = ((ImageView) convertView.findViewById(R.id.deal_list_image));

            ImageView imgModeWireless = (ImageView)convertView.findViewById(R.id.imgModeWireless);
            ImageView imgModeQRCode = (ImageView)convertView.findViewById(R.id.imgModeQRCode);
            // Both mode icons are hidden first because rows are recycled; exactly one is shown
            // again below.
            imgModeWireless.setVisibility(View.INVISIBLE);
            imgModeQRCode.setVisibility(View.INVISIBLE);

            holder.titleTextView.setTypeface(Fonts.getHelveticaCondensedBold(getContext()));
            holder.priceOn.setTypeface(Fonts.getHelveticaCondensedBold(getContext()));
            holder.priceOff.setTypeface(Fonts.getHelveticaCondensedBold(getContext()));

            convertView.setTag(holder);

            try {
                final String strPlaceName = c.getString("placeName").toUpperCase();
                holder.titleTextView.setText(strPlaceName);
                holder.placeType.setText(c.get("placeType").toString());

                //Locations normally just have miles from your current location for their approximate distance
                double dist = Double.parseDouble(c.get("distance").toString());
                // Truncates to one decimal place: 3.47 becomes 34, then 3.4, so a row reads "3.4
                // mi, " followed by the city.
                double miles = (int)(dist*10);
                miles = miles/10;
                String city = c.getString("city");
                holder.distance.setText(String.valueOf(miles) + " mi, " + city);

                int priceRating = c.getInt("priceRating");
                // Splits five dollar signs between two views: a priceRating of 2 gives "$$" in
                // priceOn and "$$$" in priceOff. A value outside 0 to 5 throws, and the rest of
                // the row is left unset.
                holder.priceOn.setText("$$$$$".substring(0, priceRating));
                holder.priceOff.setText("$$$$$".substring(0, 5 - priceRating));

                int sitDown = c.getInt("sitDown");
                // sitDown 1 shows the wireless icon; any other value shows the QR code icon.
                if (sitDown == 1) {
                    imgModeWireless.setVisibility(View.VISIBLE);
                } else {
                    imgModeQRCode.setVisibility(View.VISIBLE);
                }

                String logoURL = c.get("appHeaderImg").toString();

                // The placeholder replaces any image left from the row's previous use while the
                // new one loads.
                holder.i.setImageResource(R.drawable.blank_image);

                ImageLoader.getInstance().loadImage(logoURL, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Loading is asynchronous, and the row may have been reused for another
                        // place by the time it ends, so the bitmap is applied only if the row's
                        // title still matches this place's uppercased name.
                        String placeName = holder.titleTextView.getText().toString();
                        if (placeName.equalsIgnoreCase(strPlaceName)) {
                            holder.i.setImageBitmap(loadedImage);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }
}
