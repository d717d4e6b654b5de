/*
 * Shows the cached deals as a filterable list and, behind a toggle, as markers on a map, and
 * starts redemption of a deal from its map info window. Deals come from LocationsSingleton;
 * updateDeals applies m_strFilter to fill m_listVisibleDeals and the adapter, then
 * updateMapMarkers rebuilds the markers and both marker maps from that same visible list. Map work
 * waits for the map's load callback, which sets m_bMapLoaded, so marker and camera calls made
 * before it return early. Swipe refresh runs GetLocationsServiceTask, and its callback re-reads
 * the cache. The redeem tasks report back through onRedeemDeal and onRedeemWirelessDeal, which
 * show a QR dialog or a toast.
 */
package com.pridelia.woblet;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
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
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.pridelia.woblet.service.GetLocationsServiceTask;
import com.pridelia.woblet.service.GetLocationsServiceTaskListener;
import com.pridelia.woblet.service.RedeemDealTask;
import com.pridelia.woblet.service.RedeemDealTaskListener;
import com.pridelia.woblet.service.RedeemWirelessDealTask;
import com.pridelia.woblet.service.RedeemWirelessDealTaskListener;
import com.pridelia.woblet.util.Fonts;
import com.pridelia.woblet.util.NullSafeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Serves as a page for its host through IPageFragment and as the listener for the location refresh
 * task and both redeem tasks, so all their results come back to this object.
 */
public class DealListFragment extends ListFragment implements IPageFragment, GetLocationsServiceTaskListener, RedeemDealTaskListener, RedeemWirelessDealTaskListener {
	
	// View Pager Stuff
	ViewFlipper m_viewFlipper;
	SwipeRefreshLayout m_layoutSwipeRefresh;
	ToggleButton m_toggleMap;
	View m_vwEmptyMessage, m_vwNoDeals; // FIXME: Store less references to views. Create them if needed.
	/**
	 * Search text set by setFilter. When it is null or empty, every cached deal is visible;
	 * otherwise it is matched as a substring against lowercased deal and location fields.
	 */
	String m_strFilter;

	private static final String TAG = "Deal List Fragment";	

	DealAdapter m_adapter;
	private ArrayList<JSONObject> m_listDeals, m_listVisibleDeals; // All Deals and Deals matching the current filter, respectively.
	
	View m_vwRoot; // Root view
	/**
	 * Shared app object from getInstance, used here for the account email, card code, user type
	 * and action bar refresh.
	 */
	Woblet woblet = Woblet.getInstance();
	
	// MapView Stuff
	private MapView m_mapView;
	private GoogleMap m_map;
	/**
	 * Turns true once, in the map's load callback. Until then updateMapMarkers and
	 * centerMapOnPlaces do nothing, and that callback calls both to catch up.
	 */
	private boolean m_bMapLoaded = false;
	private LatLngBounds m_bounds; // bounds of the visible deal markers
	/**
	 * Deal id to marker, filled in addDealToMap so that a deal already placed is not placed twice;
	 * cleared together with the map in updateMapMarkers.
	 */
	private final Map<Integer, Marker> m_mapDealIdToMarker = new TreeMap<>();
	/**
	 * Marker id to its deal, read by the info window adapter and the info window click to find the
	 * deal behind a tapped marker. Both maps are rebuilt together, so no id outlives the marker it
	 * names.
	 */
	private final Map<String, JSONObject> m_mapMarkerIdToDeal = new TreeMap<>();
	DisplayImageOptions displayOptions; 

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment returns this view and the
		// framework attaches it.
		m_vwRoot = inflater.inflate(R.layout.fragment_deal_list, parent, false);
		
		// ViewPager Stuff
		m_viewFlipper = (ViewFlipper) m_vwRoot.findViewById(R.id.viewFlipper);
		
		// MapView Stuff
		m_mapView = (MapView) m_vwRoot.findViewById(R.id.mapViewDeals);
		// MapView needs its host's lifecycle forwarded: onCreate here, and onResume, onPause,
		// onDestroy and onLowMemory below.
		m_mapView.onCreate(savedInstanceState); // FIXME: This may be the wrong place to call this. It might need to be 
		       									     // on DealFragment.onCreate().
		setUpMap(); // Do any other stuff we need to get the map ready.

		// ToggleButton Stuff
		m_toggleMap = (ToggleButton) m_vwRoot.findViewById(R.id.toggleMap);
		// The flipper's displayed child, not isChecked, picks the direction. Child 0 is the list,
		// so a change while it shows slides to the map, and a change while any other child shows
		// slides back.
		m_toggleMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (m_viewFlipper.getDisplayedChild() == 0) {
					m_viewFlipper.setInAnimation(m_vwRoot.getContext(), R.anim.slide_in_from_right);
					m_viewFlipper.setOutAnimation(m_vwRoot.getContext(), R.anim.slide_out_to_left);
					m_viewFlipper.showNext();
					// Markers are rebuilt on entering the map so it reflects the latest filter;
					// both calls return early if the map has not loaded yet.
					updateMapMarkers();
					centerMapOnPlaces();
				} 
				else {
					m_viewFlipper.setInAnimation(m_vwRoot.getContext(), R.anim.slide_in_from_left);
					m_viewFlipper.setOutAnimation(m_vwRoot.getContext(), R.anim.slide_out_to_right);
					m_viewFlipper.showPrevious();
				}
				
				// The host reads isHelpVisible, which depends on the toggle, so its buttons are
				// refreshed after each switch.
				woblet.updateActionBarButtons();
			}
		});
		
		// These two views must be found before updateDeals runs, because it sets their visibility.
		m_vwEmptyMessage = m_vwRoot.findViewById(R.id.vwEmptyMessage);
		m_vwNoDeals = m_vwRoot.findViewById(R.id.vwNoDeals);
		
		// ListFragment Stuff
		m_adapter = new DealAdapter();
		setListAdapter(m_adapter);
		
		// Needs m_adapter and the two message views assigned above. Its map part is skipped until
		// the map loads.
		updateDeals();
		
		m_layoutSwipeRefresh = (SwipeRefreshLayout) m_vwRoot.findViewById(R.id.layoutSwipeRefresh);
		m_layoutSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// The task result arrives in onGetLocationsService, which stops the spinner and
				// reloads from the cache.
				new GetLocationsServiceTask(m_vwRoot.getContext(), DealListFragment.this, woblet.getEmail()).execute();
				m_layoutSwipeRefresh.setRefreshing(true); // Show the Swipe-to-Refresh UI pattern.
			}
		});

		return m_vwRoot;
	}
	
	/**
	 * Requests the map asynchronously and, once it is ready, disables zoom controls, compass,
	 * rotate and tilt, and installs the info window, click and load handlers.
	 */
	private void setUpMap() {
		if (m_mapView != null) {
			// Fetch the map asynchronously and give me a call back when it's ready.
		    m_mapView.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    m_map = googleMap;
                    
                    UiSettings settings = m_map.getUiSettings();
                    settings.setZoomControlsEnabled(false);
                    settings.setCompassEnabled(false);
                    settings.setRotateGesturesEnabled(false);
                    settings.setTiltGesturesEnabled(false);
                    
                    m_map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                        @Override
                        public View getInfoWindow(Marker marker) {
                            PlaceInfoView view = null;
                            // Returning null here, when there is no deal or no placeName, makes
                            // the map fall back to getInfoContents; that also returns null, so the
                            // default window is used.
                            JSONObject deal = m_mapMarkerIdToDeal.get(marker.getId());
                            
                            if (deal != null) {
                                String strPlaceName = null;
                                
                                try {
                                    strPlaceName = deal.getString("placeName");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                
                                if (strPlaceName != null) {
                                    view = new PlaceInfoView(m_vwRoot.getContext(), strPlaceName);
                                }
                            }

                            return view;
                        }

                        @Override
                        public View getInfoContents(Marker marker) {
                            return null;
                        }
                    });
                    
                    m_map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        
                        @Override
                        public void onMapClick(LatLng ll) {
                        }
                    });
                    
                    m_map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            marker.showInfoWindow();
                            // Returning true also skips the map's default camera move to the
                            // tapped marker.
                            return true; // Indicates that we have consumed this event.
                        }
                    });
                    
                    m_map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            JSONObject deal = m_mapMarkerIdToDeal.get(marker.getId());
                            if (deal != null) {
                                // Asks before redeeming. The deal is looked up from the marker map
                                // at tap time.
                                new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.redeemDealTitle)
                                    .setMessage(R.string.redeemDealMessage)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                String strDealId = deal.getString("dealID");
                                                
                                                // sitDown equal to 1 picks the wireless task and any
                                                // other value the standard task; results return to
                                                // onRedeemWirelessDeal or onRedeemDeal. A missing
                                                // dealID or sitDown throws and is caught, so nothing
                                                // is sent.
                                                if (deal.getInt("sitDown") == 1) { // Wireless Deal.
                                                    new RedeemWirelessDealTask(DealListFragment.this, getActivity(), strDealId).execute();
                                                } else { // Not a Wireless Deal.
                                                    new RedeemDealTask(DealListFragment.this, getActivity(), strDealId).execute();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Not redeeming deal.
                                        }
                                    })
                                    .setIcon(R.drawable.ic_launcher).show();
                            }
                        }
                    });
                    
                    m_map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            if (!m_bMapLoaded) { // Only do this once.
                                m_bMapLoaded = true;
                                // Places the deals that were loaded before the map was ready.
                                updateMapMarkers();
                                centerMapOnPlaces();
                            }
                        }
                    });
                }
            });
		}
	}

	@Override
	public void onGetLocationsService(Integer status) {
		// Stop the Swipe-to-Refresh UI from spinning.
		m_layoutSwipeRefresh.setRefreshing(false);
		// The status is not inspected; the list and markers are rebuilt from whatever the cache
		// now holds.
		updateDeals();
	}
	
	/**
	 * Looks up the deal's locationID through LocationsSingleton. Returns null if that throws, such
	 * as when the deal has no locationID; otherwise it returns whatever getLocation returns.
	 */
	JSONObject getLocationFromDeal(JSONObject deal) {
		JSONObject location = null;
		
		try {
			location = LocationsSingleton.get(getActivity()).getLocation(deal.getString("locationID"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return location;
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate(Bundle) called");
		
		// Allow all operations, including network access, on the UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// m_mapView is only set in onCreateView, so each forwarding call checks that a view
		// exists.
		if (m_mapView != null) {
		    m_mapView.onResume();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (m_mapView != null) {
            m_mapView.onPause();
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (m_mapView != null) {
            m_mapView.onDestroy();
        }
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
        if (m_mapView != null) {
            m_mapView.onLowMemory();
        }
	}
	
	/**
	 * Rebuilds the visible list and the adapter from the cache and m_strFilter, then the markers,
	 * then the empty-state views. Example: with filter "pizza", a placeName of "Pizza Barn" is
	 * lowercased to "pizza barn" and matches.
	 */
	private void updateDeals() {
		m_listDeals = LocationsSingleton.get(getActivity()).getDeals();
		m_listVisibleDeals = new ArrayList<>(); // Reset the list of visible deals. We'll re-populate it below ...

		m_adapter.setNotifyOnChange(false); // We will call m_adapter.notifyDataSetChanged() when we're ready ...
		m_adapter.clear();
		
		for (JSONObject deal: m_listDeals) {
			try {
				// If there's a filter in effect see whether this deal is visible.
				if (NullSafeUtils.isEmpty(m_strFilter)) {
					// There's no filter. This deal is visible.
					m_listVisibleDeals.add(deal);
					m_adapter.add(deal);
				} else {
					// There is a filter in effect. See if this location is visible.
					String strPlaceName = deal.getString("placeName").toLowerCase();
					// If any of these keys is missing, a JSONException is thrown and caught below,
					// and that deal is left out of both lists.
					String strDealTitle = deal.getString("dealTitle").toLowerCase();
					String strDealDescription = deal.getString("dealDescLong").toLowerCase();
					
					String strCity = "";
					String strPlaceType = "";
					
					JSONObject location = getLocationFromDeal(deal);
					
					// Without a location, city and placeType stay empty. An empty string never
					// contains a non-empty filter, so only the deal's own fields can match.
					if (location != null) {
						strCity = location.getString("city").toLowerCase();
						strPlaceType = location.getString("placeType").toLowerCase();
					}
					
					// TODO: Add offer restrictions.

					if ((strPlaceName.contains(m_strFilter)) || 
						(strDealTitle.contains(m_strFilter)) || 
						(strDealDescription.contains(m_strFilter)) || 
						(strCity.contains(m_strFilter)) || 
						(strPlaceType.contains(m_strFilter))) {
						// This location is visible with the current filter.
						m_listVisibleDeals.add(deal);
						m_adapter.add(deal);
					}					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		m_adapter.notifyDataSetChanged();
		
		// Markers follow m_listVisibleDeals, so once the map is loaded it shows the same filtered
		// set as the list.
		updateMapMarkers();
		
		if (m_listDeals.isEmpty()) {
			// There are no locations in the App's memory cache.
			m_vwNoDeals.setVisibility(View.VISIBLE);
			m_vwEmptyMessage.setVisibility(View.GONE);
		} else {
			// There are locations in the cache.
			m_vwNoDeals.setVisibility(View.GONE);
			// When deals are cached but none match, the empty message shows. Otherwise it is made
			// INVISIBLE, which keeps its layout space, while the no-deals view uses GONE.
			m_vwEmptyMessage.setVisibility((m_listVisibleDeals.isEmpty()) ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	/* ============================== START: MapView Methods and Classes ============================== */
	
	private void updateMapMarkers() {
		// If the map hasn't fully loaded then return. This method will get called
		// again by a callback in setUpMap().
		if (!m_bMapLoaded) {
			return;
		}
		
		// Clearing the map removes every marker, so both id maps and m_bounds are reset with it to
		// keep stale ids out.
		m_map.clear();
		m_mapDealIdToMarker.clear();
		m_mapMarkerIdToDeal.clear();
		m_bounds = null;
		
		if ((m_listVisibleDeals == null) || (m_listVisibleDeals.isEmpty())) {
			return;
		}

		LatLngBounds.Builder builder = new LatLngBounds.Builder(); // We need this to create the bounds.

		for (JSONObject place: m_listVisibleDeals) {
			try {
				// addDealToMap returns null for a deal with no location or one already placed.
				// getPosition then throws, the catch skips that deal, and it adds no point to the
				// bounds.
				Marker marker = addDealToMap(place);
				
				// Add the marker's LatLng point to the bounding box builder.
				builder.include(marker.getPosition());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Store the map's bounds so we can use them later.
		try {
			// If no point was included, build throws, m_bounds stays null, and centerMapOnPlaces
			// returns without moving the camera.
			m_bounds = builder.build(); // This can fail if there are no markers.
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Return the map marker.
	private Marker addDealToMap(JSONObject deal) {
		// Returns the new marker, or null when the deal is null, has no location, is already on
		// the map, or a field lookup fails.
		Marker marker = null;
		
		if (deal == null) {
			return marker;
		}
		
		JSONObject location = getLocationFromDeal(deal);
		
		if (location == null) {
			return marker;
		}
		
		try {
			int dealID = deal.getInt("dealID");
			
            // Dedupes by dealID, so two entries with the same id in the visible list produce one
            // marker.
            if (m_mapDealIdToMarker.containsKey(dealID)) {
                return marker;
            }
            
			String strPlaceName = location.getString("placeName");
			double dLat = location.getDouble("lat");
			double dLon = location.getDouble("lon");
			
			// The pin bitmap is decoded again for each marker.
			Bitmap bmpPin = BitmapFactory.decodeResource(getResources(), R.drawable.pin_deal);
			
			MarkerOptions options = new MarkerOptions();
			// An anchor of 0.5, 0.76 places the geographic point horizontally centred and 76% of
			// the way down the pin image. The info window is anchored at the pin's top centre.
			options.anchor(0.5f, 0.76f);
			options.infoWindowAnchor(0.5f, 0.0f);
			options.position(new LatLng(dLat, dLon));
			options.icon(BitmapDescriptorFactory.fromBitmap(bmpPin));
			options.title(strPlaceName);
			marker = m_map.addMarker(options);
			
			m_mapMarkerIdToDeal.put(marker.getId(), deal);
			m_mapDealIdToMarker.put(dealID, marker); // TODO remove this ...

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return marker;
	}
	
	/**
	 * Moves the camera, without animation, to fit the visible markers.
	 */
	private void centerMapOnPlaces() {
        // If the map hasn't loaded yet or the bounds are not initialized then bail.
        if (!m_bMapLoaded || (m_bounds == null)) {
            return;
        }
        
        // The result of Woblet.ensureMinimumBounds with 0.04 replaces m_bounds before it is used.
        m_bounds = Woblet.ensureMinimumBounds(m_bounds, 0.04);
        
        // 200 is the padding in pixels kept between the bounds and the map's edges.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(m_bounds, 200);
        m_map.moveCamera(cu);
    }
	
	/* ============================== END: MapView Methods ============================== */
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The deal is passed as its JSON text under the key woblet.DEAL, so the detail activity
		// has to parse it back.
		JSONObject deal = ((DealAdapter) getListAdapter()).getItem(position);
		Intent i = new Intent(getActivity(), DealDetailActivity.class);
		
		try {
			i.putExtra("woblet.DEAL", deal.toString());
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any result redraws the rows, which recomputes days left and reloads logos. requestCode and
	 * resultCode are ignored.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		((DealAdapter) getListAdapter()).notifyDataSetChanged();
	}
	
	/* ============================== START: IPageFragment Methods ============================== */
	
	@Override
	public boolean isSearchVisible() {
		return true;
	}
	
	@Override
	public boolean isHelpVisible() {
		// Help is offered only while the list, not the map, is showing.
		return (m_toggleMap.isChecked() == false);
	}
	
	@Override
	public void onPageFragmentShowing(boolean bShowing) { // From IPageFragment
		// When the page leaves view it is reset to the list. If the toggle was checked, setChecked
		// fires its listener, which flips back from the map; setDisplayedChild(0) makes sure the
		// list shows even when the toggle was already unchecked.
		if (!bShowing) {
			// We need to reset both the map and the visible list.
			m_toggleMap.setChecked(false);
			m_viewFlipper.setDisplayedChild(0); // show list
		}
	}
	
	@Override
	public void showHelpOverlay() {
		// A translucent full-screen dialog; tapping the overlay or pressing back closes it.
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.help_overlay);
		dialog.setCanceledOnTouchOutside(true);
		View vwLayoutHelpOverlay = dialog.findViewById(R.id.layoutHelpOverlay);
		vwLayoutHelpOverlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		
		ImageView imgOverlay = (ImageView) dialog.findViewById(R.id.imgOverlay);
		
		// Picks the image by whether the cache holds any deals at all, not by the filtered list.
		if (m_listDeals.isEmpty()) {
			imgOverlay.setImageResource(R.drawable.help_overlay_deals_empty);
		} else {
			imgOverlay.setImageResource(R.drawable.help_overlay_deals_some);
		}
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				// Returning true consumes every key, so only back has any effect while the overlay
				// is up.
				return true;
			}
		});
		
		dialog.show();
	}
	
	@Override
	public void setFilter(String strFilter) { // From IPageFragment
		// Stores the filter and rebuilds right away, so the list and the map both apply it at
		// once.
		m_strFilter = strFilter;
		updateDeals();
	}
	
	/* ============================== END: IPageFragment Methods ============================== */
	
	/* ============================== START: DealAdapter Class ============================== */

	private class DealAdapter extends ArrayAdapter<JSONObject> {
		/**
		 * Items are supplied through add in updateDeals. The built-in layout passed here goes
		 * unused because getView inflates list_item_deal.
		 */
		public DealAdapter() {
			super(getActivity(), android.R.layout.simple_list_item_1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// If we weren't given a view, inflate one
			if (convertView == null) {
				// Recycled rows keep their old contents, so each field below is set again on every
				// call.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_deal, null);
			}
			getListView().setDivider(null);
			
			JSONObject deal = getItem(position);
			JSONObject location = getLocationFromDeal(deal);
			
			// Update Days Left
			try {
				// endDate is read as year-month-day; on the day part, anything after a space is
				// ignored.
				String ExpireDate = deal.getString("endDate");
				String date[] = ExpireDate.split("-");
				String year = date[0];
				String month = date[1];
				String day = date[2];
				day = day.split(" ")[0];
				// Only the date fields are set, so thatDay keeps the current time of day and the
				// difference comes out in whole days.
				Calendar thatDay = Calendar.getInstance();
				thatDay.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
				thatDay.set(Calendar.MONTH, Integer.parseInt(month) - 1);
				thatDay.set(Calendar.YEAR, Integer.parseInt(year));
				
				Calendar today = Calendar.getInstance();
				long diff = thatDay.getTimeInMillis() - today.getTimeInMillis();
				// Dividing by the 86,400,000 ms in a day truncates toward zero. An end date three
				// days ahead gives x = 3, while today or any past date gives x < 1 and the
				// last-day text.
				int x = (int) (diff / (24 * 60 * 60 * 1000));
				
				String strDaysLeft = (x < 1) ? getString(R.string.lastDay) : Integer.toString(x) + getString(R.string.days);
				((TextView)convertView.findViewById(R.id.deal_list_exp)).setText(strDaysLeft);

				TextView locName = (TextView)convertView.findViewById(R.id.location_name);
				TextView priceOn = (TextView)convertView.findViewById(R.id.priceOn);
				TextView priceOff = (TextView)convertView.findViewById(R.id.priceOff);
				locName.setTypeface(Fonts.getHelveticaCondensedBold(getContext()));
				priceOn.setTypeface(Fonts.getHelveticaCondensedBold(getContext()));
				priceOff.setTypeface(Fonts.getHelveticaCondensedBold(getContext()));
				
				final String placeName = deal.getString("placeName").toUpperCase();
				locName.setText(placeName);
				
				TextView DealName = (TextView)convertView.findViewById(R.id.textDealName);
				DealName.setText(deal.getString("dealTitle").toUpperCase());
				
				// Update the distance.
				TextView txtLocation = (TextView)convertView.findViewById(R.id.deal_location);
				Double dist = Double.parseDouble(deal.get("distance").toString());
				// Truncates to one decimal instead of rounding: 2.37 becomes 23.7, then 23, then
				// 2.3.
				double rounded = (int) (dist * 10) / 10.0;
				txtLocation.setText(String.valueOf(rounded) + " mi");
				
				ImageView imgModeWireless = (ImageView) convertView.findViewById(R.id.imgModeWireless);
				ImageView imgModeQRCode = (ImageView) convertView.findViewById(R.id.imgModeQRCode);
				
				// Both icons are hidden first so that a recycled row never shows both.
				imgModeWireless.setVisibility(View.INVISIBLE);
				imgModeQRCode.setVisibility(View.INVISIBLE);
				
				int sitDown = deal.getInt("sitDown");
				
				if (sitDown == 1) {
					imgModeWireless.setVisibility(View.VISIBLE);
				} else {
					imgModeQRCode.setVisibility(View.VISIBLE);
				}
				
				// Update the location's city.
				if (location != null) {
					String strCity = location.getString("city");
					// Overwrites the distance text to append the city.
					txtLocation.setText(String.valueOf(rounded) + " mi, " + strCity);
					int price = location.getInt("priceRating");
					
					// Set # of active and inactive price bubbles.
					priceOn.setText("$$$$$".substring(0,price)); // First N characters of the string
					priceOff.setText("$$$$$".substring(0,5-price)); // Remaining 5-N characters
					
				}
				final String logoURL = deal.get("logo").toString();	
				final ImageView DealImg = (ImageView) convertView.findViewById(R.id.deal_list_image);
				// The placeholder is set first so that a recycled row does not show the previous
				// logo while the new one loads.
				DealImg.setImageResource(R.drawable.blank_image);
				ImageLoader.getInstance().loadImage(logoURL, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// Only set the image if the row still shows the same place.
						String placeName2 = locName.getText().toString();
						// The row may have been recycled for another deal by the time loading
						// finishes. Comparing the shown place name with the one captured here
						// keeps a late image out of the wrong row.
						if(placeName2.equalsIgnoreCase(placeName)){
							DealImg.setImageBitmap(loadedImage);							
						}
					}
				});

				
			} catch (Exception e) {
				// A missing or malformed field stops filling the row at that point, and the later
				// fields keep their previous contents.
				e.printStackTrace();
			}

			return convertView;
		}
	}
	
	/* ============================== END: DealAdapter Class ============================== */

	@Override
	public void onRedeemDeal(String status) {
		// "1" or "true" means success and shows the QR code; any other status text is shown as it
		// is.
		if (status.equals("1") || status.equals("true")) {
			showQR();
		} else {
			// TODO: Localize
			Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onRedeemWirelessDeal(String status) {
		if (status.equals("1") || status.equals("true")) {
			// FIXME: Put up some sort of dialog and then finish().
			Toast.makeText(getActivity(), getString(R.string.wirelessDealRedemptionSuccess), Toast.LENGTH_SHORT).show();
		} else {
			// TODO: Localize
			Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds a dialog whose QR code encodes the account email, with the card code and user type
	 * shown as text.
	 */
	public void showQR(){
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fragment_use_woblet_qr);
		ImageView imageView = (ImageView) dialog.findViewById(R.id.QRCode);
		String qrData = this.woblet.getEmail();
        String deliveryCode = this.woblet.getCardCode();
        // Regroups the first nine characters of the card code in threes, so it needs at least
        // nine: abcdefghi becomes abc-def-ghi.
        String deliveryCode1 = deliveryCode.substring(0,3);
        String deliveryCode2 = deliveryCode.substring(3,6);
        String deliveryCode3 = deliveryCode.substring(6,9);
        deliveryCode = deliveryCode1 + "-" + deliveryCode2 + "-" + deliveryCode3;
        TextView lblAccountNumberValue = (TextView)dialog.findViewById(R.id.lblAccountNumberValue);
        lblAccountNumberValue.setText(deliveryCode);
        TextView acctTypeTxt = (TextView)dialog.findViewById(R.id.acctTypeTxt);
        String userType = this.woblet.getUserType();
        try{
        	// "2" and "1" each map to their own label; any other value uses the fallback label.
        	if(userType.equals("2")){
                acctTypeTxt.setText(R.string.userType2);
        	}else if(userType.equals("1")){
        		 acctTypeTxt.setText(R.string.userType1);
        	}else{
        		 acctTypeTxt.setText(R.string.userTypeWhat);
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // 800 is the size passed to QRCodeEncoder for the generated bitmap.
        int smallerDimension = 800;
        QRCodeEncoder qrCodeEncoder = null;
        try {
            qrCodeEncoder = new QRCodeEncoder(qrData, null,
                    "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), smallerDimension);
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
                // The next button opens UpgradeActivity without dismissing this dialog.
                ImageButton upgrade = (ImageButton)dialog.findViewById(R.id.nextBtn);
                upgrade.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent i = new Intent(getActivity(), UpgradeActivity.class);
                        startActivity(i);
                    }
                });
            dialog.show();
    }
}
