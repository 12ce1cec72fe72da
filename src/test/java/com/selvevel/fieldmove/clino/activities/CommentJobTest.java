/*
 * Checks the comment dialog of the compass screen, where a typed comment or a photo is held for
 * the next measurement only. Before each test the model and external storage are reset, a
 * CompassScreen starts the app, the empty rock unit item is tapped, a GPS fix arrives, the compass
 * goes to clino mode and the comment dialog is opened. The tests then type text or play the camera
 * app themselves: they find the ACTION_IMAGE_CAPTURE intent the dialog started, write or skip a
 * photo at its output URI and hand back a result. Each test ends by measuring and reading the
 * newest datum of the current locality.
 */
package com.selvevel.fieldmove.clino.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import android.app.Dialog;
import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.ImageView;

import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.widget.ButtonCompass;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A comment for the next measurement. */
@RunWith(RobolectricTestRunner.class)
public class CommentJobTest
{
	/**
	 * Built anew in each setUp, so every test starts the app from a fresh model.
	 */
	private CompassScreen screen;
	/**
	 * The Dialog of the fragment tagged "comment_dialog"; the waiting-photo test reassigns it
	 * after opening the dialog a second time.
	 */
	private Dialog comment;

	/** A unit and a fix, the compass in clino mode and the comment dialog open. */
	@Before
	public void setUp() throws Exception
	{
		// Runs before the screen is built, so HomeActivity starts on an empty model and a
		// temporary external storage.
		ModelTestSupport.freshModel();
		screen = new CompassScreen();
		// The argument -1 taps the strip's first child, the empty item, not a rock unit.
		screen.tapRockUnitStrip(-1);
		screen.fix(10.0, 20.0);
		screen.clinoMode();
		screen.click(R.id.comment_button);
		// The fragment is looked up by tag after the click has been idled, because the dialog is
		// only added once the posted work has run.
		comment = ((DialogFragment) screen.home.getFragmentManager().findFragmentByTag("comment_dialog")).getDialog();
	}

	@Test
	public void theTypedCommentGoesWithTheNextDatumAndIsThenCleared()
	{
		((EditText) comment.findViewById(R.id.comments)).setText("Folded bed");
		// Save is expected to keep the text and show it on the comment button until a measurement
		// takes it.
		comment.findViewById(R.id.save_button).performClick();
		ModelTestSupport.idle();
		assertEquals("Folded bed", screen.text(R.id.comment_button));

		// measure holds the phone, taps the instrument's centre and presses Save, so this datum is
		// the one that picks up the comment.
		screen.measure(CompassScreen.SCREEN_E_30);
		assertEquals("Folded bed", CompassScreen.lastDatum().comment());
		// After one datum the button shows the plain comment label again, and the second datum
		// gets an empty comment.
		assertEquals(screen.home.getString(R.string.comment), screen.text(R.id.comment_button));
		screen.measure(CompassScreen.TOP_NE_DOWN_40);
		assertEquals("", CompassScreen.lastDatum().comment());
	}

	/** Under the start command's native graphics, where the preview's decode reads the file through java.io. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoTakenInTheDialogIsPreviewedAndGoesWithTheNextDatumAtItsHeading() throws IOException
	{
		// Other activities may be started first, so started intents are drained until the capture
		// one.
		comment.findViewById(R.id.camera_button).performClick();
		Intent camera;
		do camera = shadowOf(screen.home).getNextStartedActivity();
		while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction()));
		// The test acts as the camera app and writes into the URI the dialog put in EXTRA_OUTPUT.
		try (OutputStream out = screen.home.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))
		{
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); // as the camera app saves it
		}
		// AsyncTask work then runs on the calling thread, so the preview decode is done before the
		// idle below posts its result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(screen.home).receiveResult(camera, Activity.RESULT_OK, null);
		ModelTestSupport.idle();
		Bitmap preview = ((BitmapDrawable) ((ImageView) comment.findViewById(R.id.image_view)).getDrawable()).getBitmap();
		// Checks the 4:3 shape by cross-multiplying: a preview scaled to 32x24 gives 64*24 = 1536
		// = 48*32, while a square h x h icon gives 64h against 48h.
		assertEquals(64 * preview.getHeight(), 48 * preview.getWidth()); // the photo, not the square warning icon
		// The heading is set before Save, so the photo takes this one and not the SCREEN_E_30
		// heading of the later measurement.
		screen.hold(CompassScreen.TOP_NE_DOWN_40);
		int bearing = ((ButtonCompass) comment.findViewById(R.id.buton_compass)).getBearing();
		comment.findViewById(R.id.save_button).performClick();

		screen.measure(CompassScreen.SCREEN_E_30);
		Datum photo = CompassScreen.lastDatum();
		assertEquals(Datum.DataType.IMAGE, photo.dataType());
		assertEquals(bearing, photo.azimuth(), 0f);
		// The datum stores only the file name, the URI's last path segment.
		assertEquals(camera.<android.net.Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment(), photo.imagePath());
	}

	/** Taps the camera button; the camera app covers the screen and answers. Gives the photo's provider URI. */
	private Uri takePhoto(int result) throws InterruptedException
	{
		// Sleeps up to the next whole second, e.g. 600 ms when the clock reads ...400 ms, so two
		// calls in one test never share a second.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000); // photos are named by the second they are taken in
		comment.findViewById(R.id.camera_button).performClick();
		Intent camera;
		do camera = shadowOf(screen.home).getNextStartedActivity();
		while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction()));
		// The camera covering the screen pauses and stops the activity; the result comes while it
		// is stopped, and only then is it resumed.
		screen.controller.pause().stop().restart();
		shadowOf(screen.home).receiveResult(camera, result, null);
		screen.controller.resume();
		ModelTestSupport.idle();
		return camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	@Test
	public void aCancelledCameraKeepsThePhotoShownWhichAViewerOpensThroughTheProviderAndASecondPhotoReplacesIt() throws InterruptedException
	{
		Uri first = takePhoto(Activity.RESULT_OK);
		// The cancelled second shot is expected to leave the first photo in the preview.
		takePhoto(Activity.RESULT_CANCELED);
		comment.findViewById(R.id.image_view).performClick();
		Intent viewer = shadowOf(screen.home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		// The viewer gets the provider URI of the first photo, not a file path.
		assertEquals(first, viewer.getData());

		Uri second = takePhoto(Activity.RESULT_OK);
		comment.findViewById(R.id.save_button).performClick();
		screen.measure(CompassScreen.SCREEN_E_30);
		assertEquals(second.getLastPathSegment(), CompassScreen.lastDatum().imagePath());
	}

	@Test
	public void aPhotoTakenWhileTheWaitingOneIsPreviewedGoesWithTheNextDatumAtItsOwnHeading() throws InterruptedException
	{
		// The first photo's heading is taken at SCREEN_E_30 and saved as the waiting one.
		screen.hold(CompassScreen.SCREEN_E_30);
		takePhoto(Activity.RESULT_OK);
		comment.findViewById(R.id.save_button).performClick();
		// Cast to int to compare with the ButtonCompass bearing, which is an int.
		int waiting = (int) screen.home.heading();

		screen.click(R.id.comment_button); // previews the waiting photo at its heading
		comment = ((DialogFragment) screen.home.getFragmentManager().findFragmentByTag("comment_dialog")).getDialog();
		Uri taken = takePhoto(Activity.RESULT_OK);
		// The compass button shows again for the new photo instead of the waiting photo's fixed
		// heading.
		assertEquals(View.VISIBLE, comment.findViewById(R.id.buton_compass).getVisibility()); // not the waiting photo's heading
		screen.hold(CompassScreen.TOP_NE_DOWN_40);
		int bearing = ((ButtonCompass) comment.findViewById(R.id.buton_compass)).getBearing();
		comment.findViewById(R.id.save_button).performClick();

		screen.measure(CompassScreen.SCREEN_E_30);
		Datum photo = CompassScreen.lastDatum();
		assertEquals(taken.getLastPathSegment(), photo.imagePath());
		// The two headings must differ, or the final check could not tell which one the datum
		// took.
		assertNotEquals(waiting, bearing);
		assertEquals(bearing, photo.azimuth(), 0f);
	}
}
