/*
 * Robolectric tests of the tangent screen, which draws a coloured line along an edge near a touch
 * and also lists an account's transactions from the entry table. The first test touches a photo
 * split into black and white halves and reads the shown bitmap. The second fills the database
 * through insert and daysAgo, reads row descriptions from the container, and edits rows through
 * the update dialog, the checkbox and the delete confirmation, checking each change with coffee.
 * insert, daysAgo and coffee are package-level, so ExtractPhotoActivityTest reuses them.
 */
package cyralix.esp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DrawTangentActivityTest {

	@Test
	public void aTouchNearAnEdgeDrawsALineAlongItInTheChosenColour() throws Exception {
		// Left half black, right half white: one vertical edge between columns 99 and 100.
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 200; y++) {
				photo.setPixel(x, y, Color.BLACK);
			}
		}
		Screens.storePhoto(photo);
		DrawTangentActivity activity = Robolectric.buildActivity(DrawTangentActivity.class).setup().get();
		ImageView image = activity.findViewById(R.id.imageView1);
		Button save = activity.findViewById(R.id.button1);

		// The touch lands 10 px left of the edge. The line is still drawn along the whole edge in
		// column 99.
		Screens.touch(image, MotionEvent.ACTION_DOWN, 90, 100);
		Bitmap shown = Screens.shown(image);
		// The red line runs along the edge far beyond the touched patch; both sides stay as
		// they were.
		assertEquals(Color.RED, shown.getPixel(99, 5));
		assertEquals(Color.RED, shown.getPixel(99, 195));
		assertEquals(Color.BLACK, shown.getPixel(90, 5));
		assertEquals(Color.WHITE, shown.getPixel(110, 5));
		// Save stays disabled after one line and becomes enabled after the fourth touch, as
		// checked below.
		assertFalse(save.isEnabled());

		int[] radios = { R.id.radioButton2, R.id.radioButton3, R.id.radioButton4 };
		for (int i = 0; i < 3; i++) {
			activity.findViewById(radios[i]).performClick();
			// Each colour is picked before its touch, at y 60, 100 and 140 along the same edge.
			// The last one, radioButton4, is drawn on top, so (99, 5) reads yellow.
			Screens.touch(image, MotionEvent.ACTION_DOWN, 110, 60 + 40 * i);
		}
		assertEquals(Color.YELLOW, Screens.shown(image).getPixel(99, 5));
		assertTrue(save.isEnabled());

		// button2 brings back the photo's pixels. Picking radioButton1 afterwards draws red again.
		activity.findViewById(R.id.button2).performClick();
		assertEquals(Color.BLACK, Screens.shown(image).getPixel(99, 5));
		activity.findViewById(R.id.radioButton1).performClick();
		Screens.touch(image, MotionEvent.ACTION_DOWN, 90, 100);
		assertEquals(Color.RED, Screens.shown(image).getPixel(99, 5));
	}

	/**
	 * Packs the day that lies the given number of days before today as year*10000 + month*100 +
	 * day. Calendar months start at 0, hence the + 1; March, index 2, contributes 3 * 100 = 300.
	 */
	static int daysAgo(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -days);
		return day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100
				+ day.get(Calendar.DAY_OF_MONTH);
	}

	static void insert(SQLiteDatabase db, int id, int date, String description, double amount,
			int status, int category, String account) {
		// Values are passed as bind arguments. tip is always 0, and image is left out, so it stays
		// NULL.
		db.execSQL("INSERT INTO entry (id, date, description, amount, tip, status, category, account) "
				+ "VALUES (?, ?, ?, ?, 0, ?, ?, ?)",
				new Object[] { id, date, description, amount, status, category, account });
	}

	/**
	 * Joins each container row's description1 text in child order, each followed by ';'. An empty
	 * list gives an empty string.
	 */
	private static String descriptions(DrawTangentActivity activity) {
		ViewGroup container = activity.findViewById(R.id.container);
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < container.getChildCount(); i++) {
			list.append(((TextView) container.getChildAt(i).findViewById(R.id.description1)).getText()).append(';');
		}
		return list.toString();
	}

	/** The columns of entry 1, joined by commas. */
	static String coffee(SQLiteDatabase db) {
		// SQLite concatenates a REAL column in its text form, so a tip stored from 0 reads 0.0
		// while an amount of 3.5 reads 3.5.
		return DatabaseUtils.stringForQuery(db,
				"SELECT description || ',' || amount || ',' || tip || ',' || status || ',' || category"
						+ " FROM entry WHERE id=1", null);
	}

	@Test
	public void listsFiltersDeletesVerifiesAndUpdatesTheAccountsTransactions() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Screens.storePhoto(Screens.gradient(200, 200));
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		db.execSQL("INSERT INTO categories (id, category) VALUES (1, 'Food'), (2, 'Travel')");
		// Besides Coffee, each row starting with "Co" breaks exactly one filter set below: Cookies
		// its amount of 50, Cola its status of 1, Corn its category 2, Coal its age of 40 days,
		// and Coke its Amex account. Cab, Bread, Bus and Book fail the "Co" description.
		insert(db, 1, daysAgo(1), "Coffee", 3.5, 0, 1, "Visa");
		insert(db, 2, daysAgo(2), "Cab", 5, 0, 1, "Visa");
		insert(db, 3, daysAgo(3), "Cookies", 50, 0, 1, "Visa");
		insert(db, 4, daysAgo(4), "Cola", 2, 1, 1, "Visa");
		insert(db, 5, daysAgo(5), "Corn", 4, 0, 2, "Visa");
		insert(db, 6, daysAgo(40), "Coal", 6, 0, 1, "Visa");
		insert(db, 7, daysAgo(1), "Coke", 1, 0, 1, "Amex");
		insert(db, 8, daysAgo(10), "Bread", 2, 0, 1, "Visa");
		insert(db, 9, daysAgo(11), "Bus", 2, 0, 2, "Visa");
		insert(db, 10, daysAgo(12), "Book", 9, 0, 1, "Visa");
		Intent visa = new Intent(context, DrawTangentActivity.class)
				.putExtra("ACCOUNT", "Visa");

		DrawTangentActivity all = Robolectric.buildActivity(DrawTangentActivity.class, visa).setup().get();
		// With no filters stored, all nine Visa rows show, oldest first, from Coal at 40 days to
		// Coffee at 1. Coke, on Amex, is left out.
		assertEquals("Coal;Book;Bus;Bread;Corn;Cola;Cookies;Cab;Coffee;", descriptions(all));
		// The rows scroll in their own share of the screen: the photo keeps its room and the
		// last row can be brought into the window.
		assertTrue(all.findViewById(R.id.imageView1).getHeight() > 0);
		ViewGroup rows = all.findViewById(R.id.container);
		View last = rows.getChildAt(rows.getChildCount() - 1);
		// Passing true scrolls the row's scrolling parent at once rather than animating.
		last.requestRectangleOnScreen(new Rect(0, 0, last.getWidth(), last.getHeight()), true);
		int[] at = new int[2];
		last.getLocationInWindow(at);
		assertTrue(at[1] + last.getHeight() <= all.getWindow().getDecorView().getHeight());

		// Filters come from MyPrefsFile, so a new activity is built after committing them. Only
		// Coffee passes every filter.
		context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
				.putInt("number_of_days", 30).putString("description_filter", "Co")
				.putString("compare_filter", "<").putString("amount_filter", "10")
				.putBoolean("verified_filter", true).putInt("category_filter", 1).commit();
		DrawTangentActivity activity = Robolectric.buildActivity(DrawTangentActivity.class, visa).setup().get();
		assertEquals("Coffee;", descriptions(activity));
		View coffee = ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);

		// Clicking a row's description opens the update dialog for that row.
		coffee.findViewById(R.id.description1).performClick();
		Dialog update = ShadowDialog.getLatestDialog();
		((EditText) update.findViewById(R.id.description)).setText(" ");
		// A description of a single space counts as empty. The toast appears and every column of
		// the row stays as it was.
		update.findViewById(R.id.update).performClick();
		assertEquals("Description cannot be empty!", ShadowToast.getTextOfLatestToast());
		assertEquals("Coffee,3.5,0.0,0,1", coffee(db));
		((EditText) update.findViewById(R.id.description)).setText("Cocoa");
		((EditText) update.findViewById(R.id.totalAmount)).setText("4.25");
		((EditText) update.findViewById(R.id.tipAmount)).setText("1");
		update.findViewById(R.id.update).performClick();
		// The tip of 1 is stored as REAL and reads 1.0. Status and category are unchanged.
		assertEquals("Cocoa,4.25,1.0,0,1", coffee(db));
		assertFalse(update.isShowing());

		// An amount that does not parse keeps the previous one.
		coffee = ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
		coffee.findViewById(R.id.description1).performClick();
		update = ShadowDialog.getLatestDialog();
		((EditText) update.findViewById(R.id.totalAmount)).setText("4.2x");
		update.findViewById(R.id.update).performClick();
		assertEquals("Cocoa,4.25,1.0,0,1", coffee(db));

		coffee = ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
		// The checkbox writes status 1 at once, without a dialog.
		coffee.findViewById(R.id.checkBox1).performClick();
		assertEquals("Cocoa,4.25,1.0,1,1", coffee(db));
		coffee.findViewById(R.id.delete_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the work queued by the confirmation finish before the table and the
		// container are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "entry", "id=1"));
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.container)).getChildCount());
	}
}
