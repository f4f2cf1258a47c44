/*
 * Robolectric tests of the perspective-extraction screen, which also lists an account's
 * transactions. One test marks four corners inside a coloured square with the colour selectors and
 * checks that extraction fills the whole photo size with that colour. It also checks the preview
 * seek bar and reset. The other tests cover the hint's dismissal on a later start, the error shown
 * with no stored photo, and an unparsable amount in the update dialog, reusing
 * DrawTangentActivityTest's database helpers.
 */
package cyralix.esp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExtractPhotoActivityTest {

	/**
	 * Opaque colour of the drawn square. Extracted pixels are compared with it exactly.
	 */
	private static final int SQUARE = 0xFF14C85A;

	@Test
	public void warpsTheFourCornersIntoTheFullRectangle() throws Exception {
		// 202 is not a multiple of the four strips.
		Bitmap photo = Screens.gradient(202, 200);
		Paint paint = new Paint();
		paint.setColor(SQUARE);
		// The square spans 60 to 140 and the corners are picked at 70 and 130 inside it, so the
		// warped result should hold only this colour.
		new Canvas(photo).drawRect(60, 60, 140, 140, paint);
		Screens.storePhoto(photo);
		ExtractPhotoActivity activity = Robolectric.buildActivity(ExtractPhotoActivity.class).setup().get();
		ImageView image = activity.findViewById(R.id.imageView1);
		Button extract = activity.findViewById(R.id.button1);

		// Red by its row, green and yellow by their radio buttons, blue by its row.
		int[] selectors = { R.id.redLL, R.id.radioButton2, R.id.blueLL, R.id.radioButton4 };
		// The corners run top left, bottom left, bottom right, top right, one for each selector.
		float[][] corners = { { 70, 70 }, { 70, 130 }, { 130, 130 }, { 130, 70 } };
		for (int i = 0; i < 4; i++) {
			// Extract stays disabled until all four corners are placed.
			assertFalse(extract.isEnabled());
			activity.findViewById(selectors[i]).performClick();
			Screens.touch(image, MotionEvent.ACTION_DOWN, corners[i][0], corners[i][1]);
		}
		assertTrue(extract.isEnabled());
		extract.performClick();
		// The test reads the activity's progressDialog directly and treats the extraction as done
		// once the dialog closes.
		Screens.waitFor(() -> !activity.progressDialog.isShowing());

		Bitmap result = Screens.shown(image);
		assertEquals(202, result.getWidth());
		assertEquals(200, result.getHeight());
		// Starting at column 201 and stepping by 8 makes sure the last column is checked, even
		// though the 202 width does not split evenly.
		for (int x = 201; x >= 0; x -= 8) {
			for (int y = 0; y < 200; y += 9) {
				assertEquals(SQUARE, result.getPixel(x, y));
			}
		}

		((SeekBar) activity.findViewById(R.id.seekBar1)).setProgress(25);
		// At progress 25 the height drops to 100 while the width stays 202.
		assertEquals(100, Screens.shown(image).getHeight());
		assertEquals(202, Screens.shown(image).getWidth());

		// button2 brings back the photo and disables extract again.
		activity.findViewById(R.id.button2).performClick();
		assertEquals(photo.getPixel(10, 10), Screens.shown(image).getPixel(10, 10));
		assertFalse(extract.isEnabled());
	}

	@Test
	public void dontShowAgainKeepsTheHintAwayOnTheNextStart() throws Exception {
		Screens.storePhoto(Screens.gradient(200, 200));
		Robolectric.buildActivity(ExtractPhotoActivity.class).setup();
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hint", shadowOf(hint).getTitle().toString());
		// After the negative button is clicked and the looper is idled, the next start must not
		// show the hint again.
		hint.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Robolectric.buildActivity(ExtractPhotoActivity.class).setup();
		// The latest alert is still the same object, so the second start created no new alert
		// dialog.
		assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withoutAStoredPhotoItShowsAnErrorAndDisablesItsButtons() {
		// No photo path is stored in this test, so the screen has nothing to load.
		ExtractPhotoActivity activity = Robolectric.buildActivity(ExtractPhotoActivity.class).setup().get();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(error).getMessage().toString().startsWith("No images loaded!"));
		assertFalse(activity.findViewById(R.id.button1).isEnabled());
		assertFalse(activity.findViewById(R.id.button2).isEnabled());
	}

	@Test
	public void anAmountThatDoesNotParseKeepsTheTransactionsAmount() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		db.execSQL("INSERT INTO categories (id, category) VALUES (1, 'Food')");
		DrawTangentActivityTest.insert(db, 1, DrawTangentActivityTest.daysAgo(1), "Coffee", 3.5, 0, 1, "Visa");
		Intent visa = new Intent(context, ExtractPhotoActivity.class).putExtra("ACCOUNT", "Visa");
		ExtractPhotoActivity activity = Robolectric.buildActivity(ExtractPhotoActivity.class, visa).setup().get();
		ViewGroup rows = activity.findViewById(R.id.container);
		rows.getChildAt(0).findViewById(R.id.description1).performClick();
		Dialog update = ShadowDialog.getLatestDialog();
		((EditText) update.findViewById(R.id.description)).setText("Cocoa");
		((EditText) update.findViewById(R.id.totalAmount)).setText("4.2x");
		update.findViewById(R.id.update).performClick();
		// The description changes to Cocoa while the amount stays 3.5. The other fields are saved
		// even though the bad amount is skipped.
		assertEquals("Cocoa,3.5,0.0,0,1", DrawTangentActivityTest.coffee(db));
	}
}
