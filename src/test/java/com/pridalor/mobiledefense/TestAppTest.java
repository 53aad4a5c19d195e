/*
 * Tests the app test screen. Its button fetches timed steps, shows each step's text in the
 * progress view in turn, then a summary. Afterwards the camera takes a series of pictures that
 * reach the server flagged as test pictures. A camera shadow hands over each picture at once with
 * a fixed size, and createPreviewSurface fires the surface callbacks the host would fire when
 * drawing the preview. Other tests cover a refused request, a step list with a gap, and a screen
 * recreated by the system.
 */
package com.pridalor.mobiledefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.pridalor.nm_common_android.model.CmnGlobals;
import com.pridalor.nm_common_android.model.Types;
import com.pridalor.nm_common_android.util.CmnLib;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

public class TestAppTest extends AppHarness {
	/**
	 * Counts media players created; the test expects it to match the nine pictures.
	 */
	int clicks = 0;

	/** The host draws the camera preview, which creates its surface. */
	static void createPreviewSurface(MainActivity activity) {
		SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0);
		// Only surfaceCreated is fired; the pictures follow it, as the first test shows.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(preview.getHolder());
	}

	/** The host's camera, handing over each picture with bytes of its own. */
	@Implements(Camera.class)
	public static class CameraWithPictures extends ShadowCamera {
		@RealObject
		Camera realCamera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Shutter, then jpeg, with raw skipped; the byte length is what the server records for
			// each picture.
			shutter.onShutter();
			jpeg.onPictureTaken(new byte[PICTURE_BYTES], realCamera);
		}
	}

	static final int PICTURE_BYTES = 1234;

	@Test
	@Config(shadows = CameraWithPictures.class)
	public void stepsShowInTurnThenPicturesReachServerMarkedAsTest() throws Exception {
		// Every media source gets a 100 ms length, so playback ends quickly.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> clicks++);
		MainActivity activity = openFromMenu("Test");
		assertTrue(dialogText().contains("Press the button to test the app"));
		TestAppView testApp = (TestAppView) screen(activity);
		testApp.testIB.performClick();
		settle();
		// The button hides while the steps run and returns with the summary.
		assertEquals(View.INVISIBLE, testApp.testIB.getVisibility());
		assertEquals("Ann Lee would get a text message.", progressText());
		// Each step lasts two seconds here, so two waits pass both steps and reach the summary.
		waitSeconds(2);
		assertEquals("Bob Ray would get a text message and a call.", progressText());
		waitSeconds(2);
		assertEquals("Test complete: 2 of your helpers would be alerted.", dialogMessage());
		assertTrue(CmnGlobals.pictureForTestApp);
		assertEquals(View.VISIBLE, testApp.testIB.getVisibility());
		// After the summary no screen is shown and the picture flag is set.
		assertNull(screen(activity));

		createPreviewSurface(activity);
		settle();
		JSONArray pictures = serverUser("alice").getJSONArray("Pictures");
		// Nine pictures numbered 1 to 9 in order, each marked as test, with the shadow's byte
		// count and a UTC time to the second.
		assertEquals(9, pictures.length());
		for (int i = 0; i < 9; i++) {
			JSONObject picture = pictures.getJSONObject(i);
			assertEquals(i + 1, picture.getInt("Sequence"));
			assertTrue(picture.getBoolean("Test"));
			assertEquals(PICTURE_BYTES, picture.getInt("Bytes"));
			assertTrue(picture.getString("DateTimeUTC").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		}
		assertEquals(9, clicks);
		// The camera is released and its preview view removed once the pictures are done.
		assertNull(activity.camera);
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildCount());
	}

	@Test
	public void refusalShowsTextAndMissingStepStopsProgress() throws Exception {
		MainActivity activity = openFromMenu("Test");
		TestAppView testApp = (TestAppView) screen(activity);
		Globals.UserToken = "stale";
		testApp.testIB.performClick();
		settle();
		assertEquals("Your session has ended. Please log in again.", dialogMessage());
		assertEquals(Types.ProgressViewType.PROGRESS_NONE, CmnLib.getProgressType());
		assertEquals(View.VISIBLE, testApp.testIB.getVisibility());

		// Calls the step display directly from step 1. The list jumps from sequence 1 to 3, so
		// after step 1 the progress ends with no summary, no picture flag and the screen still
		// shown.
		testApp.appTestShowProgress(1, new JSONArray("[{\"Sequence\": 1, \"Second\": 1, \"Text\": \"one\"},"
				+ " {\"Sequence\": 3, \"Second\": 0, \"Text\": \"never\"}]"));
		assertEquals("one", progressText());
		waitSeconds(2);
		// progressText reads the latest dialog even after it closes, so the text stays while the
		// type reads NONE.
		assertEquals("one", progressText());
		assertEquals(Types.ProgressViewType.PROGRESS_NONE, CmnLib.getProgressType());
		assertTrue(screen(activity) instanceof TestAppView);
		assertEquals(false, CmnGlobals.pictureForTestApp);
	}

	@Test
	public void screenMadeAgainByTheSystemStillRunsTheTest() {
		openFromMenu("Test");
		// recreate builds a new activity; from here the test uses app.get(), the new one.
		app.recreate();
		settle();
		((TestAppView) screen(app.get())).testIB.performClick();
		settle();
		waitSeconds(5); // two steps of two seconds each
		assertEquals("Test complete: 2 of your helpers would be alerted.", dialogMessage());
	}
}
