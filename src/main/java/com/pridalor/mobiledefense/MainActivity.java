/*
 * Hosts the main menu in bottomMenuRL, a layer built in code and slid in beneath backgroundLL, and
 * pushes each other screen over it as a back-stack fragment. onCreate registers four local
 * broadcast receivers that live until onDestroy: one rebuilds the menu, one opens alert pages from
 * server replies, and two drive the shared progress and error views. Alert ids arriving in intents
 * are requested from the server, and the reply, not the intent, opens the page. startPictures,
 * onShutter, onPicture and stopPictures form a camera loop that shares camera, cameraPreview,
 * picturesLeft and pictureSequence and sends each picture as soon as it is taken.
 */
package com.pridalor.mobiledefense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridalor.nm_common_android.OnOneClickListener;
import com.pridalor.nm_common_android.model.CmnConstants;
import com.pridalor.nm_common_android.model.CmnGlobals;
import com.pridalor.nm_common_android.model.Types;
import com.pridalor.nm_common_android.model.message.MessageWrapper;
import com.pridalor.nm_common_android.model.message.RetrieveAlertMessage;
import com.pridalor.nm_common_android.task.SendMessageTask;
import com.pridalor.nm_common_android.util.CmnLib;
import com.pridalor.nm_common_android.view.AlertListView;
import com.pridalor.nm_common_android.view.WebPageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity. Every screen is a fragment in backgroundLL; beneath them lies the main
 * menu, which a user who is not set up yet does not see: WelcomeScreen covers it instead.
 */
public class MainActivity extends FragmentActivity {
	// Views that the screens share; Lib sets the header and footer ones.
	public static ImageView topLogoIV;
	public static ImageView topLogo2IV;
	public static ImageView diamondPlateIV;
	public static ImageView topMenuIV;
	public static TextView copyRightTV;
	public static RelativeLayout bottomToolbarRL;
	/**
	 * Created anew in each onCreate rather than taken from the layout; showMainMenu fills it and
	 * makes it visible, and openMenuItem hides it for the profile screen.
	 */
	public static RelativeLayout bottomMenuRL;

	/**
	 * Replaced on each showMainMenu call, after the previous one is removed, so repeated calls
	 * never stack two menus.
	 */
	LinearLayout menuItemsLL;
	Camera camera;
	SurfaceView cameraPreview;
	/**
	 * Counts down in onPicture; the loop stops when it reaches 0 or below.
	 */
	int picturesLeft;
	/**
	 * Numbers the pictures of one startPictures run from 1, so a run of 3 sends sequences 1, 2 and
	 * 3.
	 */
	int pictureSequence;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		MobileShieldApplication.addCustomVariablesToACRA();
		Globals.init(this);
		CmnGlobals.setFromSharedPreferences(this);

		// The menu lies beneath backgroundLL, so every screen covers it.
		bottomMenuRL = new RelativeLayout(this);
		// Stays hidden until showMainMenu runs, so on the WelcomeScreen path the menu never shows
		// through.
		bottomMenuRL.setVisibility(View.INVISIBLE);
		((ViewGroup) findViewById(R.id.backgroundLL).getParent()).addView(bottomMenuRL, 0,
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		Lib.addHeaderFooterAndFooter(this, bottomMenuRL, true);
		Lib.addDiamongPlate(this, bottomMenuRL, false);

		// These receivers stay registered while the activity is paused, which is why onMsgError
		// checks CmnGlobals.activityVisible before showing a dialog.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(onMainViewResume, new IntentFilter(CmnConstants.MSG_MAINVIEW_RESUME));
		broadcastManager.registerReceiver(onMsgReceive, new IntentFilter(CmnConstants.MSG_RECEIVE_INTENT));
		broadcastManager.registerReceiver(onMsgProgress, new IntentFilter(CmnConstants.MSG_PROGRESS_INTENT));
		broadcastManager.registerReceiver(onMsgError, new IntentFilter(CmnConstants.MSG_ERROR_INTENT));
		// Runs on every back-stack change; the visibility check keeps showMainMenu from rebuilding
		// a menu that is already showing.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// The first helper saved from the login path pops every screen off.
				if (getSupportFragmentManager().getBackStackEntryCount() == 0 && Globals.hasFirstHelper
						&& bottomMenuRL.getVisibility() != View.VISIBLE)
					showMainMenu();
			}
		});

		// Only a user with a first helper gets the menu and push registration at once; any other
		// user starts on WelcomeScreen.
		if (Globals.hasFirstHelper) {
			showMainMenu();
			// Pushed alerts show their dialog on this activity.
			GCMIntentService.registerDevice(this, this);
		} else
			getSupportFragmentManager().beginTransaction().add(R.id.backgroundLL, new WelcomeScreen()).commit();
		// Runs whichever first view was chosen, so an alert from a notification is asked for even
		// behind WelcomeScreen.
		retrieveAlert(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return this newest intent rather than the one that first started the
		// activity.
		setIntent(intent);
		retrieveAlert(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read by onMsgError, which shows its error dialog only while this is true.
		CmnGlobals.activityVisible = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		CmnGlobals.activityVisible = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onMainViewResume);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onMsgReceive);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onMsgProgress);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onMsgError);
		// Releases the camera if pictures were still being taken when the activity ends.
		stopPictures();
	}

	/**
	 * A notification brings the id of its alert; the alert opens once the server sends it.
	 */
	void retrieveAlert(Intent intent) {
		// A missing extra gives 0, so only a positive id leads to a request.
		int alertId = intent.getIntExtra("AlertId", 0);
		if (alertId > 0) {
			// Removed so a later retrieveAlert on the same intent does not ask for the alert
			// again.
			intent.removeExtra("AlertId");
			// Sent as the foreground type and marked as read, so the reply reaches onMsgReceive,
			// which opens the alert's page.
			RetrieveAlertMessage.send(this, alertId, true, false);
		}
	}

	/**
	 * Drops WelcomeScreen and shows the menu with at most Globals.limitMenuItems items when that
	 * is above 0.
	 */
	void showMainMenu() {
		// findFragmentById gives the fragment most recently added to backgroundLL, so
		// WelcomeScreen is removed only while it is on top.
		Fragment welcome = getSupportFragmentManager().findFragmentById(R.id.backgroundLL);
		if (welcome instanceof WelcomeScreen)
			getSupportFragmentManager().beginTransaction().remove(welcome).commit();

		bottomMenuRL.removeView(menuItemsLL);
		menuItemsLL = new LinearLayout(this);
		menuItemsLL.setOrientation(LinearLayout.VERTICAL);
		// Two thirds of the display width, e.g. 720 px on a display 1080 px wide.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Lib.getDisplayWidth(this) * 2 / 3, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		bottomMenuRL.addView(menuItemsLL, params);
		int[] labels = { R.string.myHelpersStr, R.string.myAlertsStr, R.string.myProfileStr, R.string.testStr };
		// With limitMenuItems 2 only My Helpers and My Alerts appear; 0 or below, or any value
		// from 4 up, gives all four items.
		int count = Globals.limitMenuItems > 0 ? Math.min(Globals.limitMenuItems, labels.length) : labels.length;
		for (int i = 0; i < count; i++) {
			// A final copy is needed so each listener keeps the index of its own button rather
			// than the loop variable.
			final int item = i;
			CustomButton button = new CustomButton(this);
			button.setText(labels[i]);
			button.setTextColor(Color.WHITE);
			button.setOnClickListener(new OnOneClickListener() {
				@Override
				public void onOneClick(View v) {
					openMenuItem(item);
				}
			});
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The 8 dp gap is converted for the screen's density.
			itemParams.setMargins(0, Lib.convertDpToPixel(this, 8), 0, 0);
			menuItemsLL.addView(button, itemParams);
		}
		bottomMenuRL.setVisibility(View.VISIBLE);
	}

	/**
	 * Indexes follow the labels order in showMainMenu; any index other than 0, 1 or 2 opens
	 * TestAppView.
	 */
	void openMenuItem(int item) {
		Fragment fragment;
		if (item == 0) {
			fragment = new HelperListView();
		} else if (item == 1) {
			fragment = new AlertListView();
		} else if (item == 2) {
			// ProfileView shows the menu again when it closes.
			bottomMenuRL.setVisibility(View.INVISIBLE);
			fragment = new ProfileView();
		} else {
			fragment = new TestAppView(this);
		}
		showScreen(fragment);
	}

	void showScreen(Fragment fragment) {
		// Added rather than replaced, so the screen below stays in place; the back stack entry
		// lets Back pop it, and an empty stack can bring back the menu.
		getSupportFragmentManager().beginTransaction().add(R.id.backgroundLL, fragment).addToBackStack(null).commit();
	}

	private BroadcastReceiver onMainViewResume = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showMainMenu();
		}
	};

	/**
	 * An alert the server sent (8) opens its PostUrl, whichever screen asked for it.
	 */
	private BroadcastReceiver onMsgReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every reply comes through this broadcast; replies to the background alert type are
			// not handled here.
			if (intent.getIntExtra(CmnConstants.MSG_TYPE, -1) != CmnConstants.MsgTypeRetrieveAlert)
				return;
			try {
				JSONObject reply = new JSONObject(intent.getStringExtra(CmnConstants.MSG_MSG));
				// Only Status 1 with a non-null PostUrl opens a page; a reply without Status, or
				// one that is not JSON, ends in the catch and opens nothing.
				if (reply.getInt("Status") == 1 && !reply.isNull("PostUrl")) {
					Bundle args = new Bundle();
					args.putString(CmnConstants.webViewLoadUrl, reply.getString("PostUrl"));
					WebPageView webPageView = new WebPageView();
					webPageView.setArguments(args);
					showScreen(webPageView);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * A message sent with the progress view shows the retry view while it is retried; the second
	 * retry view has Cancel.
	 */
	private BroadcastReceiver onMsgProgress = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Messages sent without the progress view are retried and dropped silently.
			if (!SendMessageTask.showProgressForMessage(intent.getIntExtra(CmnConstants.MSG_TYPE, -1)))
				return;
			// Any type other than RETRY1, an unknown value included, shows the second retry view.
			if (Types.ProgressViewType.of(intent.getIntExtra(CmnConstants.MSG_PROGRESS_TYPE, -1)) == Types.ProgressViewType.PROGRESS_RETRY1)
				CmnLib.ShowProgressRetry1(MainActivity.this, Types.ProgressViewType.PROGRESS_RETRY1);
			else
				CmnLib.ShowProgressRetry2(MainActivity.this, Types.ProgressViewType.PROGRESS_RETRY2);
		}
	};

	/**
	 * A message sent with the progress view that is given up drops the progress view, and shows
	 * the network error while the app is in sight.
	 */
	private BroadcastReceiver onMsgError = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!SendMessageTask.showProgressForMessage(intent.getIntExtra(CmnConstants.MSG_TYPE, -1)))
				return;
			// The progress view is dropped even while the app is hidden, so it is gone when the
			// app is shown again.
			CmnLib.RemoveProgress();
			if (CmnGlobals.activityVisible)
				CmnLib.ShowErrorAlertDialog(MainActivity.this, null, false);
		}
	};

	/**
	 * Takes count pictures one after another with the camera showing in camera_preview, and sends
	 * each to the server (7) as it is taken.
	 */
	public void startPictures(int count) {
		// A count of 0 or less still takes one picture: onPicture sends it, decrements
		// picturesLeft to -1 and stops.
		picturesLeft = count;
		pictureSequence = 0;
		// The camera is opened only in surfaceCreated, because the preview needs the surface's
		// holder before a picture can be taken.
		cameraPreview = new SurfaceView(this);
		cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				try {
					// Any failure, such as no camera or one already in use, goes to stopPictures.
					camera = Camera.open();
					camera.setPreviewDisplay(holder);
					camera.startPreview();
					camera.takePicture(onShutter, null, onPicture);
				} catch (Exception e) {
					stopPictures();
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				stopPictures();
			}
		});
		((FrameLayout) findViewById(R.id.camera_preview)).addView(cameraPreview);
	}

	private Camera.ShutterCallback onShutter = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			// MediaPlayer.create returns null when the sound cannot be prepared; a player that
			// does start is released when it finishes.
			MediaPlayer click = MediaPlayer.create(MainActivity.this, R.raw.camera_click);
			if (click != null) {
				click.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				click.start();
			}
		}
	};

	private Camera.PictureCallback onPicture = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera takenBy) {
			Time now = new Time(Time.TIMEZONE_UTC);
			now.setToNow();
			// The pre-increment numbers the first picture 1.
			sendPicture(new ImageInfo(data, now, ++pictureSequence));
			// The null check covers stopPictures having run between pictures, e.g. from onDestroy.
			if (--picturesLeft > 0 && camera != null) {
				// The preview stops with each picture.
				camera.startPreview();
				camera.takePicture(onShutter, null, onPicture);
			} else {
				stopPictures();
			}
		}
	};

	void sendPicture(ImageInfo picture) {
		JSONObject msg = new MessageWrapper().create();
		try {
			msg.put("Type", CmnConstants.MsgTypeSendAlert);
			// data is the JPEG passed as the third takePicture callback, sent whole as Base64.
			msg.put("Image", Lib.EncodeBase64(picture.Image, 0, picture.Image.length));
			msg.put("DateTimeUTC", Lib.formatUTCTime(picture.DateTimeUTC));
			msg.put("Sequence", picture.sequence);
			if (CmnGlobals.pictureForTestApp)
				msg.put("Test", 1);
		} catch (JSONException e) {
		}
		// Sent directly rather than through MessageWrapper.send, so Type is set above and no
		// progress view is shown.
		new SendMessageTask(this, CmnConstants.MsgTypeSendAlert, msg, Types.SuccessStatus.SUCCESS).execute();
	}

	/**
	 * Releases the camera and drops the preview, whose surface going away calls this again.
	 */
	void stopPictures() {
		// The fields are cleared before release and removeView, so the nested call from
		// surfaceDestroyed finds nothing and does not release the camera twice.
		Camera taken = camera;
		SurfaceView preview = cameraPreview;
		camera = null;
		cameraPreview = null;
		if (taken != null) {
			taken.stopPreview();
			taken.release();
		}
		if (preview != null)
			((ViewGroup) findViewById(R.id.camera_preview)).removeView(preview);
	}
}
