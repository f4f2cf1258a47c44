/*
 * Robolectric tests of the region-blur screen. They use a stored 200x200 checkerboard, so a
 * blurred pixel turns grey and an untouched one stays pure black or white. Each blur drags an
 * outline onto the image view, clicks button1 while it reads "Blur Region", and waits until the
 * label turns to "Save Photo" before reading the shown bitmap. The tests also cover reset through
 * button2, the preview seek bar, the save dialog, and a stored path that does not decode.
 */
package cyralix.esp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import net.bgreco.DirectoryPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BlurGeneralRegionActivityTest {

	private Bitmap photo;
	private BlurGeneralRegionActivity activity;
	private ImageView image;
	private Button button;

	/** Starts the screen on a checkerboard of 10 px black and white squares. */
	private void start() throws Exception {
		photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				// Squares alternate by the parity of the sum of the 10 px cell indices. For
				// example, (15, 5) is in cell (1, 0), which sums to odd, so it is white.
				photo.setPixel(x, y, (x / 10 + y / 10) % 2 == 0 ? Color.BLACK : Color.WHITE);
			}
		}
		Screens.storePhoto(photo);
		activity = Robolectric.buildActivity(BlurGeneralRegionActivity.class).setup().get();
		image = activity.findViewById(R.id.imageView1);
		button = activity.findViewById(R.id.button1);
	}

	/**
	 * Needs start() first. Because the blurred image is read only after the label changes back,
	 * the label is polled rather than read at once.
	 */
	private void blur(float... outline) throws Exception {
		Screens.drag(image, outline);
		assertEquals("Blur Region", button.getText().toString());
		button.performClick();
		Screens.waitFor(() -> "Save Photo".equals(button.getText().toString()));
	}

	private static void assertGrey(int pixel) {
		// Black and white have red values of 0 and 255, so a red strictly between 100 and 155
		// means the pixel was averaged over both colours. The hex value serves as the failure
		// message.
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 100 && Color.red(pixel) < 155);
	}

	@Test
	public void blursInsideTheOutlineOnlyAndStretchesTheResult() throws Exception {
		start();
		// The outline is the square from 50 to 150. The point (100, 45) lies 5 px above its top
		// edge, so its being unchanged shows the blur stops at the outline.
		blur(50, 50, 150, 50, 150, 150, 50, 150);
		Bitmap shown = Screens.shown(image);
		assertGrey(shown.getPixel(100, 100));
		assertGrey(shown.getPixel(60, 140));
		int[][] outside = { { 10, 10 }, { 175, 35 }, { 35, 175 }, { 195, 195 }, { 100, 45 } };
		for (int[] p : outside) {
			assertEquals(photo.getPixel(p[0], p[1]), shown.getPixel(p[0], p[1]));
		}

		((SeekBar) activity.findViewById(R.id.seekBar1)).setProgress(25);
		// At progress 25 the shown bitmap is 100 px high, half of the photo's 200.
		assertEquals(100, Screens.shown(image).getHeight());
	}

	@Test
	public void aSecondOutlineBlursOnTopOfTheFirstAndResetRestoresTheOriginal() throws Exception {
		start();
		blur(20, 20, 90, 20, 90, 90, 20, 90);
		// Saved so the check below can show that the second outline, spanning 110 to 180, leaves
		// the first result at (55, 55) untouched.
		int firstBlur = Screens.shown(image).getPixel(55, 55);
		assertGrey(firstBlur);
		blur(110, 110, 180, 110, 180, 180, 110, 180);
		assertEquals(firstBlur, Screens.shown(image).getPixel(55, 55));
		assertGrey(Screens.shown(image).getPixel(145, 145));

		// button2 puts both blurred areas back to the photo's pixels, and button1 again offers
		// saving.
		activity.findViewById(R.id.button2).performClick();
		assertEquals(photo.getPixel(55, 55), Screens.shown(image).getPixel(55, 55));
		assertEquals(photo.getPixel(145, 145), Screens.shown(image).getPixel(145, 145));
		assertEquals("Save Photo", button.getText().toString());
	}

	@Test
	public void anOutlineOfMoreThanFiveThousandPointsIsBlurred() throws Exception {
		start();
		// The outline has 5001 points. Pixel (10, 10) lies outside it and must match the photo.
		blur(Screens.roundTheSquare(5001));
		assertGrey(Screens.shown(image).getPixel(100, 100));
		assertEquals(photo.getPixel(10, 10), Screens.shown(image).getPixel(10, 10));
	}

	@Test
	public void savesTheShownImageAsJpegInThePickedFolderAndRefusesAnEmptyName() throws Exception {
		start();
		// Clicked before any outline is drawn, button1 already opens the save dialog.
		button.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.save).performClick();
		// An empty name yields ".jpg". The screen refuses it with a toast, writes no file into
		// DCIM, and keeps the dialog open.
		assertEquals("Invalid filename: .jpg", ShadowToast.getTextOfLatestToast());
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		assertFalse(new File(dcim, ".jpg").exists());
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.pickFolder).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(DirectoryPicker.class.getName(), picker.getComponent().getClassName());
		// The directory picker starts at the external storage root, and the chosen folder comes
		// back in the "chosenDir" extra.
		assertEquals(Environment.getExternalStorageDirectory().toString(), picker.getStringExtra("startDir"));
		File folder = new File(activity.getFilesDir(), "saved");
		assertTrue(folder.mkdirs());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("chosenDir", folder.getPath()));
		((EditText) dialog.findViewById(R.id.editText)).setText(" blurred ");
		// The name " blurred " is saved as blurred.jpg, which shows the spaces are trimmed before
		// ".jpg" is appended.
		dialog.findViewById(R.id.save).performClick();

		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap saved = BitmapFactory.decodeFile(new File(folder, "blurred.jpg").getPath(), options);
		// decodeFile fills outMimeType, which confirms real JPEG content. The 200x200 size shows
		// the photo is written at full size.
		assertEquals("image/jpeg", options.outMimeType);
		assertEquals(200, saved.getWidth());
		assertEquals(200, saved.getHeight());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aStoredFileThatIsNoImageLeavesBothButtonsDisabled() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File notes = new File(context.getFilesDir(), "notes.txt");
		// A text file stored as the photo path cannot be decoded, so both button1 and button2 must
		// stay disabled.
		Files.write(notes.toPath(), "no image".getBytes());
		context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("image_file_name", notes.getPath()).commit();
		activity = Robolectric.buildActivity(BlurGeneralRegionActivity.class).setup().get();
		assertFalse(activity.findViewById(R.id.button1).isEnabled());
		assertFalse(activity.findViewById(R.id.button2).isEnabled());
	}
}
