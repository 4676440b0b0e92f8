/*
 * A screen listing one wall post followed by its comments. Row 0 is the post and rows 1..n are the
 * comments, all built from the delegate's wall JSON through an STFBThreadDataController. The list
 * is rebuilt in onCreate, in onRestart and after a refresh. Each rebuild first finds the active
 * post's index by its id, then binds a new FacebookAdapter to the STListView. Reply opens the
 * comment screen unless the post is read-only. Refresh runs an STFBGetter thread whose result
 * codes facebookHandler turns into a rebuild or a message. The delegate's wall JSON, wall index
 * and active wall id are the state shared with the data controller.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class STFBThreadViewController extends STScreen {

	private Button replyButton;
	private Button refreshButton;
	private STFBThreadDataController dataController;
	private STDelegate myDelegate;
	private STListView myListView;
	private ProgressBar progressBar;
	private SimpleAdapter aa;
	/**
	 * Replaced with a new list by every populateList call; the adapter is then rebuilt around it.
	 */
	private ArrayList<HashMap<String, String>> list;

	// Layout resource used for each list row
	private int resID;
	/**
	 * Only ever set to true. Once set, reply() shows the warning instead of opening the comment
	 * screen for the rest of this activity's life.
	 */
	private boolean readOnly;

	private static final String TAG = STFBThreadViewController.class.getSimpleName();
	
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.myDelegate = STDelegate.getInstance(this.getApplicationContext());
		this.dataController = new STFBThreadDataController(this.myDelegate);

		// Inflate view from XML file
		this.setContentView(R.layout.stfbthreadviewcontroller);

		this.myListView = (STListView) this.findViewById(R.id.stFBThreadListView);
		this.myListView.setSelector(R.drawable.list_selector);

		this.progressBar = (ProgressBar) this.findViewById(R.id.stProgress);
		this.progressBar.setIndeterminate(true);
		this.progressBar.setVisibility(View.INVISIBLE);

		this.replyButton = (Button) this.findViewById(R.id.stReply);
		this.replyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				STFBThreadViewController.this.reply();
			}
		});

		this.refreshButton = (Button) this.findViewById(R.id.stRefresh);
		this.refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				STFBThreadViewController.this.refresh();
			}
		});

		// Must be set before setItUp, because the adapter built there uses it as the row layout.
		this.resID = R.layout.list_row_icon_2lines_wrap1;

		this.setItUp();
	}

	private void setItUp() {

		// Without a theme only the header image is shown. With one, each view lookup sits in a
		// try, so a missing view or failed cast skips the rest of the theme steps but still builds
		// the list.
		final STTheme currentTheme = this.myDelegate.getCurrentTheme();
		if (currentTheme != null) {
			this.myListView.setTheme(currentTheme, true);

			try {
				final TableLayout topBar = (TableLayout) this
						.findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());
				final ImageView stella = (ImageView) this
						.findViewById(R.id.header_IV);
				stella.setVisibility(currentTheme.getStellaVisibility());
				final LinearLayout wholeView = (LinearLayout) this
						.findViewById(R.id.wholeView);

				wholeView.setBackgroundColor(currentTheme
						.getScreenBackgroundColor());
			} catch (final Exception e) {
			}
		} else {
			final ImageView stella = (ImageView) this
					.findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE);
		}

		this.populateList();

		STUtils.debug(STFBThreadViewController.TAG, "list length = "
				+ this.list.size());

		// Map keys bind in order to views: image1 to the image, text1 to the title and text2 to
		// the detail line. image1 holds the sender's id as a string.
		this.aa = new FacebookAdapter(this, this.list, this.resID, new String[] {
				"image1", "text1", "text2" }, new int[] {
				R.id.lrmi2lwrapfirst_ImageView01,
				R.id.lrmi2lwrapfirst_titleText,
				R.id.lrmi2lwrapfirst_detailText }, this);

		this.myListView.setAdapter(this.aa);
	}

	@Override
	public void onRestart() {

		// The controller and list are rebuilt before super.onRestart, so a returning screen shows
		// whatever wall data the delegate holds now.
		this.dataController = new STFBThreadDataController(this.myDelegate);

		this.populateList();

		STUtils.debug(STFBThreadViewController.TAG, "list length = "
				+ this.list.size());

		this.aa = new FacebookAdapter(this, this.list, this.resID, new String[] {
				"image1", "text1", "text2" }, new int[] {
				R.id.lrmi2lwrapfirst_ImageView01,
				R.id.lrmi2lwrapfirst_titleText,
				R.id.lrmi2lwrapfirst_detailText }, this);

		this.myListView.setAdapter(this.aa);

		super.onRestart();

	}

	private void populateList() {
		this.list = new ArrayList<HashMap<String, String>>();

		// The post is found again by its id, which replies go to: a refresh may have reordered the wall.
		final JSONArray wall = STUtils.getArrayFromJSON(this.myDelegate.getFacebookWallJSONData(), "wallArr");
		// No break: if several posts match, the last one wins. If none match, the stored index
		// keeps its previous value. For example, if the active id equals post 2's "id", the index
		// becomes 2.
		for (int i = 0; (wall != null) && (i < wall.length()); i++) {
			if (STUtils.getStringFromJSON(STUtils.getObjectAtIndexFromJSONArray(wall, i), "id", "").equals(this.myDelegate.getActiveFBWallId())) {
				this.myDelegate.setFacebookWallIdx(i);
			}
		}

		final STFBModel model = this.dataController.parentObject();

		HashMap<String, String> firstTemp = new HashMap<String, String>();
		if (model != null) {
			firstTemp.put("text1", model.getFbMessage());
			firstTemp.put("text2", model.getFbMemberName());

			final String pictureURL = "" + model.getFbMemberId();
			STUtils.debug(STFBThreadViewController.TAG, pictureURL);

			firstTemp.put("image1", pictureURL);
		}
		// Row 0 is always added, even as an empty map when the post can't be read, so comment i
		// always sits at list position i+1.
		this.list.add(firstTemp);

		for (int i = 0; i < this.dataController.countOfList(); i++) {

			final STFBModel modeli = this.dataController.objectInListAtIndex(i);

			final HashMap<String, String> temp = new HashMap<String, String>();
			// A null comment still adds an empty row, keeping the positions aligned with
			// comments.data.
			if (modeli != null) {
				temp.put("text1", modeli.getFbMessage());
				temp.put("text2", modeli.getFbMemberName());

				final String pictureURL = "" + modeli.getFbMemberId();
				STUtils.debug(STFBThreadViewController.TAG, pictureURL);

				temp.put("image1", pictureURL);
			}

			this.list.add(temp);
		}

		// Warn if the post has been deleted
		if ((model != null) && model.isReadOnly()) {
			STUtils
					.displayQuickerMessage(this, this
							.getString(R.string.alert_Facebook_post_deleted_warn));
			this.readOnly = true;
		}
	}

	private void reply() {
		if (!this.readOnly) {
			final Intent newIntent = new Intent(this,
					STFBPostCommentViewController.class);
			this.startActivityForResult(newIntent, 201);
		} else {
			STUtils
					.displayQuickerMessage(this, this
							.getString(R.string.alert_Facebook_post_deleted_warn));
		}
	}

	private void refresh() {
		this.progressBar.setVisibility(View.VISIBLE);
		// The progress bar stays visible until facebookHandler receives any result code.
		final STFBGetter fbg = new STFBGetter(this, this.facebookHandler);
		fbg.start();
	}

	private Handler facebookHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			STFBThreadViewController.this.progressBar
					.setVisibility(View.INVISIBLE);
			// Codes 1 and 3 rebuild the list from the delegate's current data, 2 and 4 show the
			// can't-connect and offline messages, and 7 opens the connect screen. Exceptions from
			// the rebuild are swallowed after the spinner is already hidden.
			if ((msg.what == 1) || (msg.what == 3)) {
				try {
					STFBThreadViewController.this.goToFacebookWall();
				} catch (final Exception ex) {
					// oops caught an error
				}
			} else if (msg.what == 2) {
				STUtils
						.displayCantConnectMessage(STFBThreadViewController.this);
			} else if (msg.what == 4) {
				STUtils.displayOfflineMessage(STFBThreadViewController.this);
			} else if (msg.what == 7) {
				STFBThreadViewController.this.goToFacebookConnect();
			}
		}
	};

	private void goToFacebookConnect() {
		final Intent newIntent = new Intent(this,
				STFBConnectViewController.class);
		this.startActivityForResult(newIntent, 201);
	}

	private void goToFacebookWall() {
		// A fresh controller, then setItUp: the theme is reapplied and a new adapter replaces the
		// old one.
		this.dataController = new STFBThreadDataController(this.myDelegate);
		this.setItUp();
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		if (this.myDelegate.getCurrentTripId() != null) {
			inflater.inflate(R.menu.main_menu, menu);
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}
		return true;
	}

	@Override
	public void closePage() {
		this.finish();
	}

	@Override
	public void closeApp() {
		this.setResult(STConstants.CLOSE_APP, new Intent());
		this.finish();
	}

	@Override
	public void backToStart() {
		this.setResult(STConstants.BACK_TO_START);
		this.finish();
	}

}
