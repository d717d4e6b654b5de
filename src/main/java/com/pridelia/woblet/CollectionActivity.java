/*
 * Runs the main screen: a ViewPager of five page fragments kept in step with a RadioGroup of tabs
 * and a custom action bar whose title, search box and help button follow the current page.
 * onCreate builds the action bar and search field, then initContentViews links the pager and the
 * radio group so a swipe checks the matching tab and a tab moves the pager. Search text and help
 * taps go to the current page through IPageFragment. When the activity resumes after going to the
 * background, it returns to the first page and starts FetchTransactionsTask, whose callback shows
 * an overlay when the newest transaction is missing or over 30 days old. A timer checks location
 * services every two seconds and keeps at most one warning dialog up.
 */
package com.pridelia.woblet;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.MapsInitializer;
import com.pridelia.woblet.service.FetchTransactionsTask;
import com.pridelia.woblet.service.FetchTransactionsTaskListener;
import com.pridelia.woblet.util.Fonts;
import com.pridelia.woblet.util.NullSafeUtils;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class CollectionActivity extends FragmentActivity implements FetchTransactionsTaskListener, MemoryBossListener {
	Woblet woblet;
	Fragment fragment;

	String email, userType;

	ViewPager m_vwPager;
	PagerAdapter m_pagerAdapter;

	private static final String TAG = "Collection Activity";
	JSONObject jsonResponse;
	String deliveryCode, savings;
	int status;

	CharSequence mTitle;
	SharedPreferences m_prefs;
	private static final String SHOWED_TUTORIAL_KEY = "ShowedTutorial";

	RadioGroup radioTabGroup;
	RadioButton radioPlaces;
	RadioButton radioDeals;
	RadioButton radioEvents;
	RadioButton radioCharities;
	RadioButton radioSettings;

	ImageView m_btnHelp, m_btnSearch, m_btnJiggles;
	TextView textTitle;

	boolean m_bWentToBackground;

	RelativeLayout m_layoutSearch;
	TextView m_editSearchText;
	View m_layoutPlaceholder;

	View m_vwActionBar;

	View m_vwPlacesOverlayParent;

	AlertDialog m_alertLocationServices;

	MemoryBoss m_memoryboss;
	Timer m_timer;

	/**
	 * m_bWentToBackground starts true so the first onResume is handled like a return from the
	 * background: the pager goes to page 0 and transactions are fetched.
	 */
	public CollectionActivity() {
		woblet = Woblet.getInstance();

		fragment = null;

		m_vwPager = null;
		m_pagerAdapter = null;

		radioTabGroup = null;

		m_btnHelp = m_btnSearch = m_btnJiggles = null;
		m_layoutSearch = null;
		m_editSearchText = null;
		m_layoutPlaceholder = null;

		m_vwActionBar = null;

		m_vwPlacesOverlayParent = null;

		m_bWentToBackground = true;

		m_alertLocationServices = null;

		m_memoryboss = null;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection);

		Log.d(TAG, "onCreate Called");

		// The activity passes itself to MemoryBoss and registers it for component callbacks;
		// onApplicationWentToBackground, the listener method here, sets the flag that onResume
		// consumes.
		m_memoryboss = new MemoryBoss(this);
		registerComponentCallbacks(m_memoryboss);

		woblet.setCollectionActivity(this);

		m_prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());

		MapsInitializer.initialize(getApplicationContext());

		// The standard home and title are hidden and replaced by an inflated custom view; the
		// title text and the search, help and jiggles buttons below are all looked up inside that
		// view.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wobletBlue)));

			LayoutInflater layoutinflater = getLayoutInflater();
			m_vwActionBar = layoutinflater.inflate(R.layout.fragment_actionbar, null);
			actionBar.setCustomView(m_vwActionBar);
			actionBar.setDisplayShowCustomEnabled(true);

			textTitle = (TextView) m_vwActionBar.findViewById(R.id.textTitle);
			textTitle.setText("");
			textTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
			textTitle.setTextSize(21);
		}

		// The jiggles button only dismisses the overlay; each action bar button calls
		// removeOverlay first so the overlay is cleared by any action bar tap.
		m_btnJiggles = (ImageView) m_vwActionBar.findViewById(R.id.imgJiggles);
		m_btnJiggles.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeOverlay();
			}
		});

		m_btnHelp = (ImageView) m_vwActionBar.findViewById(R.id.imgHelp);
		m_btnHelp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				removeOverlay();
				// getItem returns the adapter's own list entry, which after a recreation is the
				// fragment restored by the fragment manager, so the help overlay reaches the page
				// actually on screen.
				int page = m_vwPager.getCurrentItem();
				Fragment fragment = m_pagerAdapter.getItem(page);
				if (fragment instanceof IPageFragment) {
					IPageFragment pagefragment = (IPageFragment) fragment;
					pagefragment.showHelpOverlay();
				}
			}
		});

		m_layoutSearch = (RelativeLayout) findViewById(R.id.layoutSearch);
		m_layoutSearch.setVisibility(View.GONE);
		m_layoutPlaceholder = findViewById(R.id.layoutPlaceholder);
		m_layoutPlaceholder.setVisibility(View.VISIBLE);

		m_editSearchText = (TextView) findViewById(R.id.editSearchText);
		m_editSearchText.setText("");

		m_editSearchText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence text, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// The text is passed through NullSafeUtils.deAccent and lowercased before it
				// reaches the page, so pages receive the filter in that normalized form.
				String strFilter = NullSafeUtils.deAccent(s.toString()).toLowerCase();

				// INVISIBLE keeps the placeholder's layout space, so the search row does not shift
				// as the first character is typed or the last is deleted.
				m_layoutPlaceholder.setVisibility(NullSafeUtils.isEmpty(strFilter) ? View.VISIBLE : View.INVISIBLE);

				int page = m_vwPager.getCurrentItem();
				Fragment fragment = m_pagerAdapter.getItem(page);
				if (fragment instanceof IPageFragment) {
					IPageFragment pagefragment = (IPageFragment) fragment;
					pagefragment.setFilter(strFilter);
				}
			}
		});

		m_btnSearch = (ImageView) m_vwActionBar.findViewById(R.id.imgSearch);
		m_btnSearch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				removeOverlay();
				// Both branches clear the text; through the TextWatcher that sends an empty filter
				// to the current page and shows the placeholder again, whether the box opens or
				// closes.
				int visibility = m_layoutSearch.getVisibility();

				if (visibility == View.GONE) {
					m_layoutSearch.setVisibility(View.VISIBLE);
					m_editSearchText.setText("");
				} else {
					m_layoutSearch.setVisibility(View.GONE);
					m_editSearchText.setText("");
				}
			}
		});

		radioTabGroup = (RadioGroup) findViewById(R.id.radioTabGroup);
		radioPlaces = (RadioButton) findViewById(R.id.radioPlaces);
		radioDeals = (RadioButton) findViewById(R.id.radioDeals);
		radioEvents = (RadioButton) findViewById(R.id.radioEvents);
		radioCharities = (RadioButton) findViewById(R.id.radioCharities);
		radioSettings = (RadioButton) findViewById(R.id.radioSettings);

		PreferenceManager.getDefaultSharedPreferences(getApplication());

		// The flag is set before TutorialActivity starts, so this screen launches the tutorial
		// only while getShowedTutorial reports false.
		if (!Woblet.getInstance().getShowedTutorial()) {
			Woblet.getInstance().setShowedTutorial(true);
			Intent i = new Intent(this, TutorialActivity.class);
			startActivity(i);
		}

		initContentViews();

		// Timer callbacks run on the Timer's own thread, so each tick posts checkLocationServices
		// to the UI thread, where the dialog may be created and shown; the first tick is immediate
		// and later ones follow every 2000 ms until onDestroy cancels the timer.
		final Runnable RunnableCheckLocationServices = new Runnable() {
			public void run() {
				checkLocationServices();
			}
		};
		m_timer = new Timer();
		m_timer.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(RunnableCheckLocationServices);
			}
		}, 0, 2000);
	}

	/**
	 * The current page decides whether search and help are shown; a page that is not an
	 * IPageFragment hides both. INVISIBLE keeps the other action bar views in place.
	 */
	public void updateActionBarButtons() {
		int page = m_vwPager.getCurrentItem();
		Fragment fragment = m_pagerAdapter.getItem(page);
		if (fragment instanceof IPageFragment) {
			IPageFragment pagefragment = (IPageFragment) fragment;
			m_btnSearch.setVisibility(pagefragment.isSearchVisible() ? View.VISIBLE : View.INVISIBLE);
			m_btnHelp.setVisibility(pagefragment.isHelpVisible() ? View.VISIBLE : View.INVISIBLE);
		} else {
			m_btnSearch.setVisibility(View.INVISIBLE);
			m_btnHelp.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The location check timer and the memory callback would otherwise keep polling and keep
		// this activity referenced forever.
		m_timer.cancel();
		unregisterComponentCallbacks(m_memoryboss);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is consumed here, so later resumes without a background trip neither reset the
		// page nor fetch again.
		if (m_bWentToBackground) {
			m_bWentToBackground = false;

			if (m_vwPager != null) {
				m_vwPager.setCurrentItem(0);
			}

			// The activity is both the context and the listener, so the result arrives in
			// onFetchedTransactions.
			FetchTransactionsTask task = new FetchTransactionsTask(this, this, woblet.getEmail(), woblet.getToken());
			task.execute();
		}

		// Checking on every resume, besides the timer, updates the dialog as soon as the user
		// comes back from the location settings screen.
		checkLocationServices();
	}

	@Override
	public void onBackPressed() {
	}

	void initContentViews() {
		m_pagerAdapter = new PagerAdapter(getSupportFragmentManager());
		m_vwPager = (ViewPager) findViewById(R.id.collectionPager);
		m_vwPager.setAdapter(m_pagerAdapter);
		m_vwPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageSelected(int page) {
				// Page 0 keeps the overlay; selecting any other page dismisses it.
				if (page != 0) {
					removeOverlay();
				}

				textTitle.setText(m_pagerAdapter.getPageTitle(page));

				m_layoutSearch.setVisibility(View.GONE);
				m_editSearchText.setText("");

				// Every page is told whether it is the one showing, and all filters are reset, so
				// a filter typed on one page does not carry over to another.
				for (int index = 0; index < m_pagerAdapter.getCount(); ++index) {
					Fragment fragment = m_pagerAdapter.getItem(index);
					if (fragment instanceof IPageFragment) {
						IPageFragment pagefragment = (IPageFragment) fragment;
						pagefragment.onPageFragmentShowing((index == page));
						pagefragment.setFilter("");
					}
				}

				// Checking the tab triggers the radio listener, which compares against
				// getCurrentItem and only moves the pager when the two differ.
				switch (page) {
				case 0:
					radioPlaces.setChecked(true);
					break;

				case 1:
					radioDeals.setChecked(true);
					break;

				case 2:
					radioEvents.setChecked(true);
					break;

				case 3:
					radioCharities.setChecked(true);
					break;

				case 4:
					radioSettings.setChecked(true);
					break;
				}

				updateActionBarButtons();
			}
		});

		// clearCheck runs before the listener is attached, and radioPlaces is checked only at the
		// end, so that final check goes through the listener with the pager already on page 0.
		radioTabGroup.clearCheck();
		radioTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId != R.id.radioPlaces) {
					removeOverlay();
				}

				int prev_page = m_vwPager.getCurrentItem();
				int page_count = m_pagerAdapter.getCount();

				int page = prev_page;
				// A tab maps to its page index only if the adapter has that many pages; an unknown
				// id, such as the -1 a cleared group reports, keeps prev_page. Example:
				// radioSettings with 5 pages gives page 4.
				if ((checkedId == R.id.radioPlaces) && (page_count > 0)) {
					page = 0;
				} else if ((checkedId == R.id.radioDeals) && (page_count > 1)) {
					page = 1;
				} else if ((checkedId == R.id.radioEvents) && (page_count > 2)) {
					page = 2;
				} else if ((checkedId == R.id.radioCharities) && (page_count > 3)) {
					page = 3;
				} else if ((checkedId == R.id.radioSettings) && (page_count > 4)) {
					page = 4;
				}

				if (page != prev_page) {
					m_vwPager.setCurrentItem(page);
				}

				if (textTitle != null) {
					textTitle.setText(m_pagerAdapter.getPageTitle(page));
				}
			}
		});

		m_vwPager.setCurrentItem(0);
		textTitle.setText(m_pagerAdapter.getPageTitle(0));
		radioPlaces.setChecked(true);
	}

	/**
	 * At most one overlay exists, guarded by m_vwPlacesOverlayParent; it is added full size over
	 * layoutContent, slides down, and any touch on it removes it and consumes the event.
	 */
	void createOverlay() {
		if (m_vwPlacesOverlayParent == null) {
			RelativeLayout layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);

			LayoutInflater inflater = getLayoutInflater();
			m_vwPlacesOverlayParent = inflater.inflate(R.layout.place_overlay_view, null);
			android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutContent.addView(m_vwPlacesOverlayParent, params);

			View vwOverlay = m_vwPlacesOverlayParent.findViewById(R.id.vwOverlay);
			Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_overlay_down);
			vwOverlay.startAnimation(slideDown);

			m_vwPlacesOverlayParent.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View vw, MotionEvent event) {
					removeOverlay();
					return true;
				}
			});
		}
	}

	/**
	 * The field is cleared at once, so calls during the slide-up animation return false and
	 * createOverlay may add a new overlay, while the old view is removed from layoutContent only
	 * when its animation ends. Returns true only when an overlay was showing.
	 */
	boolean removeOverlay() {
		boolean result;

		if (m_vwPlacesOverlayParent == null) {
			result = false;
		} else {
			final View vwOverlayParent = m_vwPlacesOverlayParent;
			m_vwPlacesOverlayParent = null;

			Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_overlay_up);
			slideUp.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					RelativeLayout layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
					layoutContent.removeView(vwOverlayParent);
				}
			});

			View vwOverlay = vwOverlayParent.findViewById(R.id.vwOverlay);
			vwOverlay.startAnimation(slideUp);

			result = true;
		}

		return result;
	}

	/**
	 * With location enabled, any open dialog is dismissed; with it disabled, a dialog is built
	 * only while the field is null, so repeated timer ticks never stack dialogs.
	 */
	protected void checkLocationServices() {
		if (Woblet.isLocationEnabled(this)) {
			if (m_alertLocationServices != null) {
				m_alertLocationServices.dismiss();
			}
		} else {
			if (m_alertLocationServices == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.locationServicesNotAvailableTitle);
				builder.setMessage(R.string.locationServicesNotAvailableMessage);

				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						Intent settings = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
						startActivity(settings);
					}
				});
				builder.setNegativeButton(R.string.no, null);

				m_alertLocationServices = builder.create();
				// The field is cleared 2000 ms after dismissal, so with location still off the
				// dialog comes back on the next tick after that: between 2 and 4 seconds after the
				// user answers No.
				m_alertLocationServices.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								m_alertLocationServices = null;
							}
						}, 2000);
					}
				});

				m_alertLocationServices.show();
			}
		}
	}

	/**
	 * Maps a position to an action: 0 and 2 only log, 1 and 5 to 7 open activities, 3 handles the
	 * user type, 4 opens the store page, 8 opens the terms link and 9 asks to sign out.
	 */
	public void SelectItem(int position) {
		Intent i;

		switch (position) {
		case 0:
			Log.d(TAG, "case 0");

			break;
		case 1:
			Log.d(TAG, "case 1");
			startActivity(new Intent(this, TransactionHistoryActivity.class));

			break;
		case 2:
			Log.d(TAG, "case 2");

			break;
		case 3:
			Log.d(TAG, "case 3");
			userType = woblet.getUserType();

			// Comparing with the literal first means a null user type matches neither value, and
			// nothing happens.
			if ("2".equals(userType)) {

				new AlertDialog.Builder(this).setTitle(R.string.downgradeTitle).setMessage(R.string.downgradeMessage)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new downgrade().execute();
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setIcon(R.drawable.ic_launcher).show();

			} else {
				if ("1".equals(userType)) {
					i = new Intent(getApplication(), UpgradeActivity.class);
					startActivity(i);
				}
			}
			break;
		case 4:
			Log.d(TAG, "case 4");

			// The market URI is tried first; if no activity handles it, the
			// ActivityNotFoundException leads to the web store URL for the same package.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
			}

			break;
		case 5:
			Log.d(TAG, "case 5");
			i = new Intent(this, ChangeEmail.class);
			startActivity(i);
			break;
		case 6:
			Log.d(TAG, "case 6");
			i = new Intent(this, ChangePassword.class);
			startActivity(i);
			break;
		case 7:
			Log.d(TAG, "case 7");
			i = new Intent(this, ReportIssue.class);
			startActivity(i);
			break;
		case 8:
			Log.d(TAG, "case 8");
			startActivity(new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.termsLink))));
			break;
		case 9:
			Log.d(TAG, "case 9");

			new AlertDialog.Builder(this).setTitle(R.string.signout_title).setMessage(R.string.signout_message)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							woblet.signOut();
							Intent intent = new Intent(CollectionActivity.this, LoginController.class);
							// CLEAR_TOP with NEW_TASK clears activities above an existing
							// LoginController in the task and brings it to the front.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setIcon(R.drawable.ic_launcher).show();

			break;

		default:
			Log.d(TAG, "default");
			break;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@SuppressWarnings("static-access")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Apart from the toast or UpgradeActivity for the QR code item, this returns false for
		// every item.
		switch (item.getItemId()) {
		case R.id.action_qrcode:

			userType = woblet.getUserType();
			try {
				if (userType.equals("2")) {
					Toast.makeText(getApplicationContext(), R.string.alreadyupgraded, Toast.LENGTH_SHORT).show();
				} else {

					Intent i = new Intent(this, UpgradeActivity.class);
					startActivity(i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		default:
			break;
		}

		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Finds the newest createDate among the transactions; entries whose date is missing or does
	 * not match the pattern are skipped.
	 */
	public void onFetchedTransactions(ArrayList<JSONObject> transactions) {
		Date dateLast = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		for (JSONObject transaction : transactions) {
			try {
				String strDate = transaction.getString("createDate");

				Date date = format.parse(strDate);
				if (dateLast == null || dateLast.compareTo(date) < 0) {
					dateLast = date;
				}
			} catch (ParseException exception) {
				exception.printStackTrace();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		// -1 marks that no parsable date was found, which the check below treats the same as an
		// old transaction.
		long days = -1;

		if (dateLast != null) {
			Calendar calPrev = Calendar.getInstance();
			calPrev.setTime(dateLast);
			// Counting from midnight of the newest day makes days the number of calendar-day
			// boundaries passed. Example: a transaction 31 days and 5 hours ago, measured from its
			// midnight, gives 31 and shows the overlay; exactly 30 does not.
			calPrev.set(Calendar.HOUR_OF_DAY, 0);
			calPrev.set(Calendar.MINUTE, 0);
			calPrev.set(Calendar.SECOND, 0);
			calPrev.set(Calendar.MILLISECOND, 0);

			Calendar calNow = Calendar.getInstance();

			long msElaspsed = calNow.getTimeInMillis() - calPrev.getTimeInMillis();
			days = msElaspsed / (24 * 60 * 60 * 1000);
		}

		if ((days < 0) || days > 30) {
			createOverlay();
		}
	}

	@Override
	public void onApplicationWentToBackground() {
		m_bWentToBackground = true;
	}

	/**
	 * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a
	 * fragment representing an item in the list.
	 */
	public class PagerAdapter extends FragmentPagerAdapter {
		/**
		 * Fixed order of five pages; an index here is the pager position, the tab order in
		 * onPageSelected and the title index in getPageTitle.
		 */
		ArrayList<Fragment> listPages;

		public PagerAdapter(FragmentManager fm) {
			super(fm);

			listPages = new ArrayList<Fragment>();
			listPages.add(new LocationListFragment());
			listPages.add(new DealListFragment());
			listPages.add(new EventListFragment());
			listPages.add(new CharitiesListFragment());
			listPages.add(new SettingsListFragment());
			// After a recreation the fragment manager has already restored the pages it showed,
			// under the pager's tags, and those are the ones displayed, so the list takes them.
			for (int index = 0; index < listPages.size(); ++index) {
				Fragment restored = fm.findFragmentByTag("android:switcher:" + R.id.collectionPager + ":" + index);
				if (restored != null) {
					listPages.set(index, restored);
				}
			}
		}

		/**
		 * An empty list gives null; a position past the end is clamped to the last page, so 7 with
		 * five pages returns the settings page.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment pageFragment;

			if (listPages.size() == 0) {
				pageFragment = null;
			} else {
				if (position >= listPages.size()) {
					position = listPages.size() - 1;
				}

				pageFragment = listPages.get(position);
			}

			return pageFragment;
		}

		@Override
		public int getCount() {
			return listPages.size();
		}

		/**
		 * Titles by position; any position without a title gives an empty string.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			String result;

			switch (position) {
			case 0:
				result = "PLACES";
				break;
			case 1:
				result = "DEALS";
				break;
			case 2:
				result = "EVENTS";
				break;
			case 3:
				result = "CHARITIES";
				break;
			case 4:
				result = "SETTINGS";
				break;
			default:
				result = "";
				break;
			}

			return result;
		}

		/**
		 * Only logs and does not call super, so pages that leave the offscreen range are not
		 * detached, and once created all five fragments stay attached.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d(TAG, "destroy!");
		}
	}

	/**
	 * Posts a JSON request and parses the reply in the background, then on the UI thread reads its
	 * status: 1 stores user type "1", and anything else shows the upgradeFailed toast.
	 */
	private class downgrade extends AsyncTask<String, Integer, JSONObject> {

		/**
		 * Created with the task object, so it belongs to the thread that constructs the task, the
		 * UI thread in the dialog's click handler.
		 */
		private ProgressDialog dialog = new ProgressDialog(CollectionActivity.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Please wait");
			this.dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... paramaters) {
			jsonResponse = null;
			try {
				org.apache.http.client.HttpClient httpclient = services.getNewHttpClient();
				org.apache.http.client.methods.HttpPost httppost = new org.apache.http.client.methods.HttpPost(getResources().getString(R.string.url));

				// Set up the JSON Object

				JSONObject jsonObjSend = new JSONObject();
				// The request carries the stored token and email along with the fixed requestID
				// and userTypeTo values.
				jsonObjSend.put("requestID", 258);
				jsonObjSend.put("token", woblet.getToken());
				jsonObjSend.put("username", woblet.getEmail());
				jsonObjSend.put("userTypeTo", 1);

				// Set the JSON Object as a post parm
				String jsonString = jsonObjSend.toString();

				StringEntity se = new StringEntity(jsonString);

				try {

					httppost.setEntity(se);
					HttpResponse response = httpclient.execute(httppost);

					// Once we have a response, we read the response from server
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					String serviceResponse = services.inputStreamToString(is).toString();
					Log.d(TAG, serviceResponse);

					try {
						// The result goes into the activity field jsonResponse. If parsing fails,
						// that field stays null, as this task cleared it when it started.
						jsonResponse = new JSONObject(serviceResponse);

					} catch (Exception ex) {
						Log.d(TAG, "Exception response creation : " + ex);
						ex.printStackTrace();
						Log.d(TAG, serviceResponse);
					}
					Log.d(TAG, jsonResponse.toString());

				} catch (Exception ex) {
					Log.d(TAG, "Exception : " + ex);
					ex.printStackTrace();
				}

			} catch (Throwable t) {
				// Any throwable during setup or sending is logged and the method returns whatever
				// jsonResponse holds, which is null if nothing was parsed.
				Log.i("Animation", "Thread  exception " + t);
			}

			return jsonResponse;
		}

		@Override
		protected void onPostExecute(JSONObject json) {

			// The progress dialog is dismissed before the result is examined, so it closes on
			// success and failure alike.
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}

			try {

				// A null result, or a missing or non-numeric status, ends in the catch and shows
				// the same toast as a status other than 1.
				status = Integer.parseInt(json.getString("status"));

				if (status == 1) {
					woblet.setUserType("1");
				} else {
					Toast.makeText(getApplicationContext(), R.string.upgradeFailed, Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.upgradeFailed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
