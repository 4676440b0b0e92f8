/*
 * Shows one level of an airport guide as a sectioned list, built from the JSON the delegate holds
 * for the current level. Tapping a category row disables the list and starts a background fetch
 * for the next level. The handler then opens another instance of this screen one level deeper, or
 * the final screen when the fetched level is 4. Result codes set by child screens are passed back
 * up the chain of these activities, so a single close or rewind unwinds every level. At level 0
 * the list may also end with a community questions row and a useful-numbers footer.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STAirportList extends STScreen {

	private static final String TAG = STAirportList.class.getSimpleName();

	/**
	 * Row layout with a section header and one wrapping text line; the adapter in setItUp uses it.
	 */
	private int resID;
	private STDelegate myDelegate;
	private STListViewWithSections myListView;
	private SimpleAdapter adapter;
	private ArrayList<HashMap<String, String>> list;
	/**
	 * Guide depth, 0 at the top. It starts from the intent extra but is overwritten with the
	 * "level" stored in the cached JSON whenever that JSON is read, and it picks which category
	 * keys are used.
	 */
	private int level;
	private String displayName;
	private JSONArray usefulNumbers;
	private View footerView;
	private Button rewindButton;
	private WebView footerWebView;
	/**
	 * Estimated footer height: 70 for the title plus 70 for each useful-number entry.
	 */
	private int fvHeight = 0;
	private long portId;
	/**
	 * False when the level has no category entries, so the single placeholder row ignores taps.
	 */
	boolean hasCategories = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myDelegate = STDelegate.getInstance(getApplicationContext());

		// get passed in variables
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// A missing "level" extra reads as 0, so the screen opens at the top level; without
			// extras it also stays 0.
			level = extras.getInt("level");
		}

		setContentView(R.layout.stairportlist);
		fvHeight = 0;

		myListView = (STListViewWithSections) findViewById(R.id.stAirportListListView);
		myListView.setSelector(R.drawable.list_selector);
		myListView.setResizeToFullHeight(false);

		// init progress bar
		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		rewindButton = (Button) findViewById(R.id.stRewind);
		rewindButton.setVisibility(View.INVISIBLE);

		// Passing true makes populateList build the footer; later rebuilds pass false so it is not
		// added twice.
		setItUp(true);

		// attach listeners to table
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (hasCategories)
					handleButtonClick(position);
			}

		});

		rewindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Each parent list that receives this result finishes too, until the level-0 list
				// is reached (see calculateIfAtStart).
				backToAirportStart();
			}
		});

	}

	@Override
	public void onRestart() {
		// Rebuilds rows from the delegate's JSON when returning from a child screen; this also
		// re-enables the list that was disabled when the child was opened.
		setItUp(false);
		super.onRestart();
	}

	public void setItUp(boolean firstTime) {
		myListView.setEnabled(true);

		JSONObject j = myDelegate.getAirportListJSON(level);
		if (j != null) {
			try {
				JSONObject temp = j.getJSONObject("terminalGuide");
				level = temp.getInt("level");
				portId = temp.getLong("port_id");
				// The rewind button is hidden at the top level because there is nothing to rewind
				// to.
				if (level > 0) {
					rewindButton.setVisibility(View.VISIBLE);
				} else {
					rewindButton.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
			}
		}

		resID = R.layout.list_row_noicon_1linewrap2_sections;
		// Replaces list and resets hasCategories before the adapter is built from them.
		populateList(myDelegate.isWorkOffline(), firstTime);

		STUtils.debug(TAG, "list length = " + list.size());

		// Rows without a "header" entry, such as the Questions row, get an empty header text from
		// SimpleAdapter.
		adapter = new SimpleAdapter(this, list, resID, new String[] { "header", "text1" }, new int[] {
				R.id.sectionHeader, R.id.titleText });

		if (firstTime) {
			ArrayList<View> extraViews = new ArrayList<View>();
			extraViews.add(footerView);
		}

		myListView.setAdapter(adapter);
		myListView.setResizeToFullHeight(false);
	}

	/**
	 * Receives the outcome of the fetch started in handleButtonClick. On success the list stays
	 * disabled while the child screen opens; on failure it is re-enabled so the user can tap
	 * again.
	 */
	private Handler airportHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			if (msg.what == 1) {
				// if successful
				int l = msg.getData().getInt("level");
				if (l != 4) {
					goToAirport(l);
				} else {
					goToAirportFinal();
				}
			} else if (msg.what == 2 || msg.what == 3) {
				// if unsuccessful
				STUtils.displayCantConnectMessage(STAirportList.this);
				myListView.setEnabled(true);
			} else if (msg.what == 4) {
				// if unsuccessful
				STUtils.displayOfflineMessage(STAirportList.this);
				myListView.setEnabled(true);
			}
		}
	};

	/**
	 * Maps the tapped position to an entry of this level's category array and fetches level + 1
	 * using that entry's id. tId and direction come from the outer JSON object, not from
	 * terminalGuide.
	 */
	private void handleButtonClick(final int position) {
		// retrieve airport try to get the Json object for this data
		JSONObject j = myDelegate.getAirportListJSON(level);

		JSONArray array = null;
		try {
			if (j != null) {
				JSONObject temp = j.getJSONObject("terminalGuide");
				String tId = j.getString("tId");
				String direction = j.getString("direction");
				level = temp.getInt("level");

				String cat = "categories";
				// Same level-to-key mapping as populateList; a level above 3 falls back to
				// "categories".
				if (level == 0) {
					cat = "categories";
				} else if (level == 1) {
					cat = "subCategories";
				} else if (level == 2) {
					cat = "categories3";
				} else if (level == 3) {
					cat = "categories4";
				}

				array = temp.getJSONArray(cat);
				if (array != null && array.length() != 0) {
					// Blocks repeated taps while a fetch runs; each branch that starts no fetch
					// re-enables the list.
					myListView.setEnabled(false);

					// Positions past the categories belong to extra rows. With 5 categories at
					// level 0 and questions shown, positions 0-4 are categories, 5 is Questions
					// and 6 is the footer; without questions, the footer is at 5 and reaches the
					// final else.
					if (position < array.length()) {
						JSONObject innerJ = array.getJSONObject(position);
						String catId = innerJ.getString("id");
						STAirportGetter myAirportGetter = new STAirportGetter(this, airportHandler,
								getApplicationContext(), tId, direction, level + 1, catId);
						progressBar.setVisibility(View.VISIBLE);
						myAirportGetter.start();
					} else if (position == array.length() && level == 0
							&& getString(R.string.showCommunityQuestions).equals("true")) {
						// the row after the categories is the community questions row
						goToCommunityQuestions();
					} else {
						// the useful-numbers footer is not a category row
						myListView.setEnabled(true);
					}
				}
			}
		} catch (Exception e) {
			// no fetch was started, so taps are allowed again
			myListView.setEnabled(true);
		}
	}

	/**
	 * Opens a deeper instance of this screen; its result code comes back through onActivityResult.
	 */
	private void goToAirport(int level) {
		try {
			Intent myIntent = new Intent(this, STAirportList.class);
			Bundle b = new Bundle();
			b.putInt("level", level);

			myIntent.putExtras(b);
			startActivityForResult(myIntent, 201);
		} catch (Exception e) {
			STUtils.error(TAG, "trouble loading airport list class", e);
		}
	}

	private void goToAirportFinal() {
		try {
			Intent myIntent = new Intent(this, STAirportFinal.class);
			startActivityForResult(myIntent, 201);
		} catch (Exception e) {
			STUtils.error(TAG, "trouble loading airport list class", e);
		}
	}

	/**
	 * Passes the port id from the JSON so the questions screen loads this airport's questions.
	 */
	private void goToCommunityQuestions() {
		Intent myIntent = new Intent(this, STCommunityQuestionsView.class);
		Bundle b = new Bundle();
		b.putLong("reId", portId);
		b.putString("cqt", "AIRPORT");
		myIntent.putExtras(b);

		startActivityForResult(myIntent, 201);
	}

	/**
	 * Applies the theme, then rebuilds list from this level's JSON: one row per category, plus a
	 * Questions row at level 0 when enabled. A placeholder row is used when there are no
	 * categories.
	 */
	private void populateList(boolean offline, boolean firstTime) {

		hasCategories = true;

		STTheme currentTheme = myDelegate.getCurrentTheme();
		if (currentTheme != null) {
			try {

				myListView.setTheme(currentTheme, true);

				TableLayout header = (TableLayout) findViewById(R.id.stTopBar);
				header.setBackgroundColor(currentTheme.getNavBarColor());

				// Header image view
				ImageView tv = (ImageView) findViewById(R.id.header_IV);
				tv.setVisibility(currentTheme.getStellaVisibility());

				LinearLayout wholeView = (LinearLayout) findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			} catch (Exception ex) {

			}
		} else {
			ImageView tv = (ImageView) findViewById(R.id.header_IV);
			tv.setVisibility(View.VISIBLE);
		}

		// A new list on each call, so restarts never duplicate rows.
		list = new ArrayList<HashMap<String, String>>();

		// retrieve airport try to get the Json object for this data
		JSONObject j = myDelegate.getAirportListJSON(level);

		JSONArray array = null;
		if (j != null) {
			try {
				JSONObject temp = j.getJSONObject("terminalGuide");

				String cats = "categories";
				String catName = "category";
				try {
					// Keeps the current level when the JSON has no "level" value.
					level = temp.getInt("level");
				} catch (Exception e) {
				}

				// Each level reads its title and item field from different keys: level 0 uses
				// "name"/"category", 1 uses "category"/"subCategory", 2 uses
				// "subCategory"/"category3", 3 uses "category3"/"category4".
				if (level == 0) {
					displayName = temp.getString("name");
					cats = "categories";
					catName = "category";

					usefulNumbers = STUtils.getArrayFromJSON(temp, "usefulNumbers");
					// The footer is added only on the first build; on later calls the footer
					// already attached to the list view stays as it is.
					if (firstTime) {
						if (usefulNumbers != null) {
							footerView = getLayoutInflater().inflate(R.layout.usefulnumbers_footer, null);

							footerWebView = (WebView) footerView.findViewById(R.id.useful_numbers_footer_webview);

							StringBuffer sb = new StringBuffer();

							if (currentTheme != null) {
								sb.append(currentTheme.getCSS());
								STUtils.debug(TAG, currentTheme.getCSS());
							}

							sb.append("<div class='title'>").append(getString(R.string.subtitle_Useful_numbers))
									.append("</div>");

							sb.append("<div><table cellspacing=\"0\" style=\"width:100%\">");
							// Example: three useful numbers give 70 + 3 × 70 = 280 for the web
							// view and 290 for the footer view.
							fvHeight = 70;

							for (int i = 0; i < usefulNumbers.length(); i++) {
								JSONObject j2 = (JSONObject) usefulNumbers.get(i);
								if (j2 != null) {
									fvHeight = fvHeight + 70;

									// Name and phone are HTML-encoded so text from the data is not
									// read as markup; the phone number also becomes a tel: link
									// target.
									String temp2 = TextUtils.htmlEncode(STUtils.getStringFromJSON(j2, "phone", ""));
									sb.append("<tr><td class=\"listItem\">").append(TextUtils.htmlEncode(STUtils.getStringFromJSON(j2,
											"name", ""))).append("</td><td class=\"listItem\"><a href=\"tel:")
											.append(temp2).append("\">").append(temp2).append("</a>").append("</td></tr>");
								}
							}

							sb.append("</table>");

							sb.append("</body></html>");

							footerWebView.loadDataWithBaseURL("fake://not/needed", sb.toString(), "text/html", "UTF-8",
									"");
							footerWebView.setMinimumHeight(fvHeight);
							footerView.setMinimumHeight(fvHeight + 10);
							myListView.addFooterView(footerView);
						}
					}

				} else if (level == 1) {
					displayName = temp.getString("category");
					cats = "subCategories";
					catName = "subCategory";
				} else if (level == 2) {
					displayName = temp.getString("subCategory");
					cats = "categories3";
					catName = "category3";
				} else if (level == 3) {
					displayName = temp.getString("category3");
					cats = "categories4";
					catName = "category4";
				}

				// A missing key throws here, before any row is added, so the catch leaves the list
				// empty.
				array = temp.getJSONArray(cats);
				if (array != null && array.length() != 0) {
					for (int i = 0; i < array.length(); i++) {
						HashMap<String, String> temp1 = new HashMap<String, String>();
						String d = "";
						// check if name is in the json
						try {
							// An entry that is not an object or lacks the item field produces a
							// row with empty text.
							JSONObject jO = array.getJSONObject(i);

							String uRL = jO.getString(catName);

							if (uRL != null)
								d = uRL;
							
							d = STUtils.replaceHTMLEntities(d, 4000);

						} catch (Exception e) {
						}
						// Only the first row carries the section title, so the list shows one
						// header above the block.
						if (i == 0) {
							temp1.put("header", displayName);
						} else {
							temp1.put("header", "");
						}
						temp1.put("text1", d);
						list.add(temp1);
					}

					String showCommunityQuestions = getString(R.string.showCommunityQuestions);
					if (showCommunityQuestions.equals("true")) {
						// Appended after the category rows so its position equals the array length
						// checked in handleButtonClick.
						if (level == 0) {
							HashMap<String, String> temp1 = new HashMap<String, String>();
							temp1.put("text1", "Questions");
							list.add(temp1);
						}
					}
				} else {
					HashMap<String, String> temp1 = new HashMap<String, String>();
					String d = getString(R.string.airportGuide_missing);
					// Inserts the level's title into the "no guide" message; such a row cannot be
					// tapped because hasCategories is false.
					d = d.replace("$airport", displayName);
					temp1.put("header", displayName);
					temp1.put("text1", d);
					list.add(temp1);
					hasCategories = false;
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Picks the trip menu only when a trip is active and has an id.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// check if I'm in a Trip
		if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
			inflater.inflate(R.menu.main_menu, menu);
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}

		return true;
	}

	public void closePage() {
		finish();
	}

	public void closeApp() {
		setResult(STConstants.CLOSE_APP, new Intent());
		finish();
	}

	public void backToStart() {
		setResult(STConstants.BACK_TO_START);
		finish();
	}

	public void backToAirportStart() {
		setResult(STConstants.BACK_TO_AIRPORT_START);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// See which result the child activity returned.
		switch (resultCode) {
		case STConstants.CLOSE_APP:
			setResult(STConstants.CLOSE_APP, new Intent());
			finish();
			break;
		case STConstants.BACK_TO_START:
			setResult(STConstants.BACK_TO_START);
			finish();
			break;
		case STConstants.BACK_TO_START_OPEN_MORE:
			setResult(STConstants.BACK_TO_START_OPEN_MORE);
			finish();
			break;
		case STConstants.BACK_TO_START_OPEN_LOGIN:
			setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
			finish();
			break;
		case STConstants.BACK_TO_START_OPEN_TRIP_HOME:
			setResult(STConstants.BACK_TO_START_OPEN_TRIP_HOME);
			finish();
			break;
		case STConstants.BACK_TO_START_OPEN_ITINERARY:
			setResult(STConstants.BACK_TO_START_OPEN_ITINERARY);
			finish();
			break;
		case STConstants.BACK_TO_AIRPORT_START:
			// check level, if 0 exit here
			calculateIfAtStart();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stops the rewind at the top level. From level 2, the level-2 and level-1 lists finish and
	 * the level-0 list stays open.
	 */
	private void calculateIfAtStart() {
		if (level > 0) {
			setResult(STConstants.BACK_TO_AIRPORT_START);
			finish();
		}
	}

}
