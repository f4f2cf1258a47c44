/*
 * Lists an account's stored transactions, filtered by saved preferences, and shows a saved photo
 * on which each touch fits a straight line to the strongest edges near the touched point, in up to
 * four colours. onCreate loads the category lists first, then the filtered entries (which also
 * reads the image path from preferences), then the photo. Each touch cuts a square patch from the
 * photo, builds an edge-strength map, and takes weighted moments of the strong edges. Those
 * moments give a direction and a centre, stored in the slot chosen by colorIndex, and all stored
 * lines are redrawn onto a copy of the photo. The displayed result can be saved as a JPEG, and
 * entry rows can be deleted, marked or edited in place.
 */
package cyralix.esp;

import a.a.d.a.d0;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import net.bgreco.DirectoryPicker;

public class DrawTangentActivity extends Activity
{
	private ViewGroup entryContainer;
	private SharedPreferences prefs;
	public DatabaseHelper dbHelper;
	private String account;
	/**
	 * Starting values for the filters; refreshEntries passes each field as the fallback when its
	 * preference key is absent.
	 */
	private int numDays = 45;
	private String descriptionFilter = "";
	private String amountFilter = "";
	private Boolean verifiedFilter = false;
	private char compareFilter = '=';
	/**
	 * A value of -1 adds no category condition to the entry query.
	 */
	private int categoryFilter = -1;
	/**
	 * Parallel lists filled by loadCategories in name order: categoryNames.get(i) is the name for
	 * categoryIds.get(i), and indexOf on the ids is how a stored category number becomes a list
	 * position.
	 */
	private ArrayList<Integer> categoryIds;
	private ArrayList<String> categoryNames;
	/**
	 * Slot in tangentLines that the next touch fills, 0 to 3 for red, green, blue and yellow.
	 */
	private int colorIndex;
	/**
	 * One fitted line per colour; a null slot means that colour has no line yet, which keeps
	 * button1 disabled.
	 */
	private TangentLine[] tangentLines = new TangentLine[4];
	private String imageFileName = "";
	/**
	 * Plain-text listing rebuilt on every refreshEntries call, one line per fetched row plus a
	 * count and total.
	 */
	private String report;
	private TextView saveFolderLabel;
	/**
	 * Folder for saved images, reset to the public DCIM folder each time the save dialog opens and
	 * replaced by a folder picker result.
	 */
	private String saveDir = "";
	/**
	 * Decoded and orientation-corrected photo; every touch cuts its patch from this bitmap and
	 * draws on a copy of it.
	 */
	private Bitmap photo;

	/**
	 * A line through the point (centerX, centerY), in photo pixel coordinates, along the unit
	 * direction (dirX, dirY).
	 */
	public class TangentLine
	{
		public double dirX, dirY;
		public double centerX, centerY;

		TangentLine(double dx, double dy, double cx, double cy)
		{
			this.dirX = dx;
			this.dirY = dy;
			this.centerX = cx;
			this.centerY = cy;
		}
	}

	/** Called when the activity is created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draw_tangent);

		entryContainer = (ViewGroup) findViewById(R.id.container);
		prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

		try
		{
			this.createPackageContext("cyralix.ccsh", Context.CONTEXT_INCLUDE_CODE);
		}
		catch (Exception e)
		{
			Log.e("LayoutChangesActivity_sharedContext", "Exception thrown: " + e.toString());
		}

		dbHelper = new DatabaseHelper(this);

		Intent previousActIntent = getIntent();
		account = previousActIntent.getStringExtra("ACCOUNT");

		boolean premiumVersion = MyApplication.purchased;

		loadCategories(); //populate categoryNames and categoryIds
		// refreshEntries needs the category lists for its report lines and reads image_file_name
		// from preferences, so it has to run after loadCategories and before loadImage.
		refreshEntries();
		loadImage();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();

		switch (id)
		{
			case android.R.id.home:
				d0.a(this, new Intent(this, MainActivity.class));
				return true;
			case R.id.action_add_item:
				// Only hides the empty-list placeholder; no entry is added here.
				findViewById(android.R.id.empty).setVisibility(View.GONE);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void refreshEntries()
	{
		entryContainer.removeAllViews();

		//read filtering conditions
		numDays = prefs.getInt("number_of_days", numDays);
		// Each read uses the field's current value as the default, so missing keys keep the
		// previous or initial setting, e.g. numDays stays 45.
		descriptionFilter = prefs.getString("description_filter", descriptionFilter);
		// Only the first character of the stored string is kept and is later pasted into the SQL
		// as the comparison operator.
		compareFilter = prefs.getString("compare_filter", String.valueOf(compareFilter)).charAt(0);
		amountFilter = prefs.getString("amount_filter", amountFilter);
		verifiedFilter = prefs.getBoolean("verified_filter", verifiedFilter);
		categoryFilter = prefs.getInt("category_filter", categoryFilter);
		imageFileName = prefs.getString("image_file_name", imageFileName);

		Log.i("System", "The image file: " + imageFileName);

		System.out.println("Input parameters: " + numDays + " " + descriptionFilter + " "
				+ compareFilter + " " + amountFilter + " " + verifiedFilter);

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns =
		{ "*" };

		ArrayList<String> selectionArgs = new ArrayList<String>();
		Calendar oldestDate = Calendar.getInstance();
		oldestDate.add(Calendar.DAY_OF_MONTH, -numDays);
		// The cut-off date is encoded as yyyymmdd to match the integer date column, with MONTH
		// shifted by one because Calendar months start at 0; for example year 2015, month index 2,
		// day 9 gives 20150309, and only rows strictly after it match.
		String selection = "date > " + (oldestDate.get(Calendar.YEAR) * 10000 +
				(oldestDate.get(Calendar.MONTH) + 1) *
						100 + oldestDate.get(Calendar.DAY_OF_MONTH));
		// The account is bound as a query argument rather than pasted into the SQL text.
		selection += " AND account=?";
		selectionArgs.add(String.valueOf(account));

		if (!descriptionFilter.isEmpty())
		{
			selection += " AND description LIKE ?";
			// The trailing % makes this a prefix match, so "Gas" matches "Gas station" but not "My
			// gas".
			selectionArgs.add(descriptionFilter + "%");
		}

		if (!amountFilter.isEmpty())
		{
			// Builds e.g. "amount>?" when compareFilter is '>' and binds the amount text as the
			// argument.
			selection += " AND amount" + compareFilter + "?";
			selectionArgs.add(amountFilter);
		}

		if (verifiedFilter)
		{
			// When verifiedFilter is set, only rows with status 0 are kept.
			selection += " AND status=0";
		}

		if (categoryFilter != -1)
		{
			// The category id is written directly into the SQL text as a number.
			selection += " AND category=" + categoryFilter;
		}
		// sort by latest date first
		Cursor cursor = db.query("entry", columns, selection,
				selectionArgs.toArray(new String[0]), null, null, "date DESC, description COLLATE NOCASE DESC");
		System.out.println("entry table has " + cursor.getCount() + " records.");

		float totAmt = 0;
		// The report is built in the same pass as the list views, so both always reflect the same
		// filtered rows.
		report = "Credit Card Statements Helper Pro Report\n\n";
		report += "Account: " + account + "\n\n";
		report += "Date    Description    Amount    Tip    Category    (Status)\n";
		report += "----------------------------------------------------------------\n";

		int totalTransactions = 0;

		if (cursor.moveToFirst())
		{
			do
			{
				// Pass the entry ID to the delete confirmation
				// dialog
				final int id = cursor.getInt(cursor.getColumnIndex("id"));
				final int date = cursor.getInt(cursor.getColumnIndex("date"));
				final String description = cursor.getString(cursor.getColumnIndex("description"));
				final float amt = cursor.getFloat(cursor.getColumnIndex("amount"));
				final float tip = cursor.getFloat(cursor.getColumnIndex("tip"));
				final int status = cursor.getInt(cursor.getColumnIndex("status"));
				String img = cursor.getString(cursor.getColumnIndex("image"));
				if (img == null)
					img = "";
				final int cat = cursor.getInt(cursor.getColumnIndex("category"));

				totAmt += amt;
				totalTransactions++;

				// The category id is turned into a name through the parallel lists, so
				// loadCategories must have filled them first.
				report += formatDate(date, true) + " " + description + " " +
						String.format("%.2f", amt) + " " +
						String.format("%.2f", tip) + " " +
						categoryNames.get(categoryIds.indexOf(cat)) + " " +
						(status == 1 ? "(Verified)" : "(Unverified)")
						+ "\n";

				addEntryView(id, date, description, amt, tip, status, img, cat); // Add view for each
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		// The system empty view is shown only when no rows produced a view.
		findViewById(android.R.id.empty).setVisibility(entryContainer.getChildCount() == 0 ? View.VISIBLE : View.GONE);

		report += "\n\n" + totalTransactions + " transactions, total amount = "
				+ String.format("%.2f", totAmt) + "\n";
	}

	protected void loadCategories()
	{
		this.getPreferences(Context.MODE_PRIVATE);

		try
		{
			this.createPackageContext("cyralix.ccsh", Context.CONTEXT_INCLUDE_CODE);
		}
		catch (Exception e)
		{
			Log.e("AddExpenseActivity_sharedContext", "Exception thrown: " + e.toString());
		}

		// Replaces dbHelper with a new helper; later code in this class uses whichever instance
		// was assigned last.
		dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns =
		{ "*" };
		String selection = "1=1";

		// "1=1" selects every category; sorting by name case-insensitively fixes the order that
		// the spinner and the parallel lists share.
		Cursor cursor = db.query("categories", columns, selection, new String[]
		{}, null, null, "category COLLATE NOCASE ASC");
		System.out.println("categories table has " + cursor.getCount() + " records.");
		categoryNames = new ArrayList<String>();
		categoryIds = new ArrayList<Integer>();

		if (cursor.moveToFirst())
		{
			do
			{
				final int id = cursor.getInt(cursor.getColumnIndex("id"));
				final String cat = cursor.getString(cursor.getColumnIndex("category"));

				// Both lists grow together so one index always refers to the same category.
				categoryNames.add(cat);
				categoryIds.add(id);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
	}

	protected void loadImage()
	{
		final File file = new File(imageFileName);
		// With no image file, both action buttons are disabled and a notice is shown; the touch
		// listener is never attached, so no lines can be drawn.
		if (!file.exists())
		{
			((Button) findViewById(R.id.button1)).setEnabled(false);
			((Button) findViewById(R.id.button2)).setEnabled(false);

			System.out.println("Image does not exist: " + file.getAbsolutePath());
			new AlertDialog.Builder(this)
					.setTitle("Error")
					.setMessage("No images loaded! Please go back and take a new photo or select an existing photo.")
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
								}
							}).show();
		}
		else
		{
			System.out.println("Image exists: " + imageFileName);
			System.gc(); // do garbage collection before loading new image

			file.setReadable(true, false); // make all users can read the image file
			// Large photos come back at half size from decodeSampledBitmap, so all later pixel
			// coordinates refer to the decoded bitmap, not the file.
			photo = decodeSampledBitmap(file.getAbsolutePath());

			// Determine the camera photo orientation setting, and rotate the
			// photo accordingly
			try
			{
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				System.out.println("exif orientation =" + exifOrientation);

				Matrix matrix = new Matrix();
				// Only the three rotation tags change the matrix; normal, mirrored or unknown tags
				// leave it as identity so the photo is kept as decoded.
				switch (exifOrientation)
				{
					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix.postRotate(90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.postRotate(180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix.postRotate(270);
						break;
				}

				// Applying a 90 or 270 degree rotation swaps width and height of the new bitmap.
				photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(),
						matrix, true);

				// Replaces photo with a mutable ARGB_8888 copy; if anything above throws, photo
				// keeps the last bitmap assigned to it and the error is only logged.
				photo = photo.copy(Bitmap.Config.ARGB_8888, true);
			}
			catch (Throwable t)
			{
				Log.e("ExtractPhotoActivity_setup_image", "Exception thrown: " + t.toString());
			}

			final ImageView imageView = (ImageView) findViewById(R.id.imageView1);
			imageView.setImageBitmap(photo);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setVisibility(View.VISIBLE);

			// Each accepted touch event runs the whole fit and redraw, so dragging refits the
			// current colour's line continuously.
			imageView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					// The colour is re-read from the radio buttons on every event; if none is
					// checked, colorIndex keeps its previous value.
					if (((RadioButton) findViewById(R.id.radioButton1)).isChecked())
						colorIndex = 0;

					if (((RadioButton) findViewById(R.id.radioButton2)).isChecked())
						colorIndex = 1;

					if (((RadioButton) findViewById(R.id.radioButton3)).isChecked())
						colorIndex = 2;

					if (((RadioButton) findViewById(R.id.radioButton4)).isChecked())
						colorIndex = 3;

					// Other actions, such as cancel, are ignored but still consumed.
					if (event.getAction() == MotionEvent.ACTION_DOWN ||
							event.getAction() == MotionEvent.ACTION_MOVE ||
							event.getAction() == MotionEvent.ACTION_UP
					)
					{
						// The ImageView scales and centres the bitmap, so the inverted image
						// matrix maps the touch from view coordinates to photo pixel coordinates.
						Matrix inverse = new Matrix();
						imageView.getImageMatrix().invert(inverse);
						float[] touchPoint = new float[]
						{
								event.getX(), event.getY() };
						inverse.mapPoints(touchPoint);

						// Draw tangent at the touched point
						int offsetXY = 50; // half the size of the sampled square
						int startX = (int) touchPoint[0], startY = (int) touchPoint[1];

						// The centre is clamped so the 100x100 square stays inside the photo: on a
						// 1000-pixel-wide photo a touch at x=20 becomes 50 and one at x=990
						// becomes 950.
						if ((startX - offsetXY) < 0)
							startX = offsetXY;

						if ((startY - offsetXY) < 0)
							startY = offsetXY;

						// The check on photo sits before the first use of its size.
						if (photo == null)
							return true;
						else if ((startX + offsetXY) > photo.getWidth())
							startX = photo.getWidth() - offsetXY;

						if ((startY + offsetXY) > photo.getHeight())
							startY = photo.getHeight() - offsetXY;

						// The patch is 2*offsetXY square, with its top-left corner at (startX-50,
						// startY-50) in photo coordinates.
						Bitmap patch = Bitmap.createBitmap(photo, startX - offsetXY, startY
								- offsetXY, offsetXY * 2, offsetXY * 2);

						int w = patch.getWidth(), h = patch.getHeight();

						// The edge map is one pixel smaller each way because every point compares
						// a pixel with its right and lower neighbours.
						Bitmap edgeMap = Bitmap.createBitmap(w - 1, h - 1, Bitmap.Config.ARGB_8888);
						int w2 = edgeMap.getWidth(), h2 = edgeMap.getHeight();
						double maxV = 0;

						// First pass only finds the strongest edge value in the patch, which sets
						// the threshold and the grey scale of the second pass.
						for (int x = 0; x < w2; x++)
						{
							for (int y = 0; y < h2; y++)
							{
								int pixel1 = patch.getPixel(x, y);
								int pixel2 = patch.getPixel(x + 1, y);
								int pixel3 = patch.getPixel(x, y + 1);
								int r1 = Color.red(pixel1);
								int r2 = Color.red(pixel2);
								int r3 = Color.red(pixel3);
								int g1 = Color.green(pixel1);
								int g2 = Color.green(pixel2);
								int g3 = Color.green(pixel3);
								int b1 = Color.blue(pixel1);
								int b2 = Color.blue(pixel2);
								int b3 = Color.blue(pixel3);

								// Sum of absolute horizontal and vertical differences over the
								// three channels, ranging from 0 to 6*255 = 1530.
								double v = Math.abs(r2 - r1) + Math.abs(r3 - r1)
										+ Math.abs(g2 - g1) + Math.abs(g3 - g1)
										+ Math.abs(b2 - b1) + Math.abs(b3 - b1);

								if (v > maxV)
									maxV = v;
							}
						}

						// Only points at least half as strong as the strongest edge count, so weak
						// texture does not pull the fitted line.
						double threshold = maxV / 2.0;
						double m00 = 0, m10 = 0, m11 = 0, m01 = 0, m20 = 0, m02 = 0;

						for (int x = 0; x < w2; x++)
						{
							for (int y = 0; y < h2; y++)
							{
								int pixel1 = patch.getPixel(x, y);
								int pixel2 = patch.getPixel(x + 1, y);
								int pixel3 = patch.getPixel(x, y + 1);
								int r1 = Color.red(pixel1);
								int r2 = Color.red(pixel2);
								int r3 = Color.red(pixel3);
								int g1 = Color.green(pixel1);
								int g2 = Color.green(pixel2);
								int g3 = Color.green(pixel3);
								int b1 = Color.blue(pixel1);
								int b2 = Color.blue(pixel2);
								int b3 = Color.blue(pixel3);

								int v = Math.abs(r2 - r1) + Math.abs(r3 - r1)
										+ Math.abs(g2 - g1) + Math.abs(g3 - g1)
										+ Math.abs(b2 - b1) + Math.abs(b3 - b1);

								// Zeroed points add nothing to the moments and are drawn black in
								// the edge map.
								if (v < threshold)
									v = 0;

								// Edge-strength-weighted moments: m00 is the total weight, m10 and
								// m01 the first moments, m20, m11 and m02 the second moments, all
								// in patch coordinates.
								m00 += v;
								m10 += v * x;
								m20 += v * x * x;
								m11 += v * x * y;
								m01 += v * y;
								m02 += v * y * y;

								// Scales the kept strength to a grey level, so the strongest edge
								// maps to 255.
								int shade = (int) ((v * 1.0 / maxV) * 255);
								edgeMap.setPixel(x, y, shade == 0 ? Color.BLACK : Color.rgb(shade,
										shade, shade));
							}
						}

						// Weighted centroid of the strong edges within the patch.
						double x_avg = m10 / m00, y_avg = m01 / m00;
						// Expanded forms of the central moments: a is the sum of v*(x-x_avg)^2, b
						// the sum of v*(x-x_avg)*(y-y_avg), and c the sum of v*(y-y_avg)^2.
						double a = m20 - 2 * m10 * x_avg + m00 * x_avg * x_avg;
						double b = m11 - m10 * y_avg - m01 * x_avg + m00 * x_avg * y_avg;
						double c = m02 - 2 * m01 * y_avg + m00 * y_avg * y_avg;
						// Angle of a principal axis of the weighted edge points; atan only returns
						// values from -pi/2 to pi/2, so t and t+pi/2 give the two perpendicular
						// candidates.
						double t = 0.5 * Math.atan(-2.0 * b / (c - a));
						// Both candidates are unit vectors, but sqrt always gives a non-negative
						// y, so the sign of y is lost and is tried both ways below.
						double x0 = Math.cos(t), y0 = Math.sqrt(1.0 - x0 * x0);
						double x1 = Math.cos(t + Math.PI / 2), y1 = Math.sqrt(1.0 - x1 * x1);

						// Each score is the weighted sum of squared distances of edge points from
						// a line through the centroid with that direction.
						double s1 = evaluateFitError(x0, y0, a, c, b);
						double s2 = evaluateFitError(x0, -y0, a, c, b);
						double s3 = evaluateFitError(x1, y1, a, c, b);
						double s4 = evaluateFitError(x1, -y1, a, c, b);

						// The lowest score wins and (x0, y0) already holds the first candidate, so
						// it stays when s1 is smallest; on ties the earlier branch in this chain
						// is taken, e.g. s1 equal to s2 chooses s2.
						if (s2 <= s1 && s2 <= s3 && s2 <= s4)
						{
							y0 = -y0;
						}
						else if (s3 <= s1 && s3 <= s2 && s3 <= s4)
						{
							x0 = x1;
							y0 = y1;
						}
						else if (s4 <= s1 && s4 <= s2 && s4 <= s3)
						{
							x0 = x1;
							y0 = -y1;
						}

						System.out.println("s1=" + s1 + " s2=" + s2 + " s3=" + s3 + " s4=" + s4);
						System.out.println("t=" + t + " alpha=" + x0 + " beta=" + y0);
						// Converts the centroid from patch to photo coordinates by adding the
						// patch's top-left corner.
						tangentLines[colorIndex] = new TangentLine(x0, y0, startX - offsetXY + x_avg,
								startY - offsetXY + y_avg);

						// Lines are drawn on a copy made from photo, and every slot is redrawn
						// each time, so earlier colours stay visible.
						Bitmap bmOverlay = Bitmap.createBitmap(photo);
						Canvas canvas = new Canvas(bmOverlay);
						boolean allLinesDefined = true;

						// All four lines are redrawn from the tangentLines array on every touch. Index
						// i selects both the slot and the colour, matching colorIndex 0..3 (red,
						// green, blue, yellow).
						for (int i = 0; i < tangentLines.length; i++)
						{
							Paint paint = new Paint();

							switch (i % 4)
							{
								case 0:
									paint.setColor(Color.RED);
									break;
								case 1:
									paint.setColor(Color.GREEN);
									break;
								case 2:
									paint.setColor(Color.BLUE);
									break;
								case 3:
									paint.setColor(Color.YELLOW);
									break;
							}

							paint.setStrokeWidth(4);

							if (tangentLines[i] == null)
							{
								allLinesDefined = false;
							}
							else
							{
								// Extends 2000 pixels both ways from the centre along the unit
								// direction, long enough to cross most photos; the canvas clips
								// the rest.
								canvas.drawLine(Math.round(tangentLines[i].centerX - tangentLines[i].dirX
												* 2000), Math.round(tangentLines[i].centerY - tangentLines[i].dirY
												* 2000),
										Math.round(tangentLines[i].centerX + tangentLines[i].dirX * 2000),
										Math.round(tangentLines[i].centerY + tangentLines[i].dirY * 2000),
										paint);
							}
						}

						// The edge map is drawn after the lines, so it covers them inside the
						// sampled square and shows what the fit used.
						canvas.drawBitmap(edgeMap, startX - offsetXY, startY - offsetXY, null);

						imageView.setImageBitmap(bmOverlay);
						imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

						// button1 turns on only once all four colours have a line; nothing here
						// turns it off again.
						if (allLinesDefined)
						{
							((Button) findViewById(R.id.button1)).setEnabled(true);
						}
					}

					// Returning true consumes the event, which keeps the move and up events of the
					// same gesture coming to this listener.
					return true;
				}
			}

			);
		}
	}

	/**
	 * Decodes the file at full size, or at half width and half height when it has more than
	 * 4000*4200 pixels; returns null if decoding throws.
	 */
	private Bitmap decodeSampledBitmap(String bitmapFileName)
	{
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the first decode only fills outWidth and outHeight and
			// allocates no pixels.
			options.inJustDecodeBounds = true;
			options.inSampleSize = 1;

			// above this pixel count the image is decoded at half size
			int sufficientPixels = (4000 * 4200);

			Bitmap bitmap = BitmapFactory.decodeFile(bitmapFileName, options);
			System.out.println("orig-width: " + options.outWidth +
					", orig-height: " + options.outHeight);

			// For example 4608x3456 is 15,925,248 pixels, under 16,800,000, so it decodes full
			// size, while 6000x4000 is 24,000,000 and decodes as 3000x2000.
			if (options.outHeight * options.outWidth > sufficientPixels)
			{
				options.inJustDecodeBounds = false;
				options.inSampleSize = 2;
			}
			else
			{
				options.inJustDecodeBounds = false;
				options.inSampleSize = 1;
			}

			bitmap = BitmapFactory.decodeFile(bitmapFileName, options);
			System.out.println("final-width: " + options.outWidth +
					", final-height: " + options.outHeight);

			return bitmap;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Expands the sum of v*((x-x_avg)*y0 - (y-y_avg)*x0)^2 over the edge points, i.e. the weighted
	 * squared distance from the line with direction (x0, y0); the argument order puts c before b.
	 */
	public double evaluateFitError(double x0, double y0, double a, double c, double b)
	{
		return a * (y0 * y0) + c * (x0 * x0) - b * 2.0 * x0 * y0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code matches the one used by the folder button in saveRegion.
		if (requestCode == 43522432 && resultCode == Activity.RESULT_OK)
		{
			saveDir = (String) data.getExtras().get("chosenDir");
			if (saveFolderLabel != null)
				saveFolderLabel.setText("Save to folder: \n" + saveDir);
		}
	}

	public static String formatDate(int date, boolean yyyy)
	{
		// Splits a yyyymmdd integer: 20120704 gives y=2012, mmdd=704, m=7, d=4, so the result is
		// "7/4/2012", or "7/4" when yyyy is false.
		int y = date / 10000;
		int mmdd = date - y * 10000;
		int m = mmdd / 100;
		int d = mmdd - m * 100;

		return yyyy ? m + "/" + d + "/" + y : m + "/" + d;
	}

	/**
	 * Only logs the view's position on screen.
	 */
	public void imageClicked(View v)
	{
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		Log.d("X & Y", location[0] + " " + location[1]);
	}

	/**
	 * Sets colorIndex directly as well as the radio buttons, so the next touch fills the red slot.
	 */
	public void redClicked(View v)
	{
		((RadioButton) findViewById(R.id.radioButton1)).setChecked(true);
		((RadioButton) findViewById(R.id.radioButton2)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton3)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton4)).setChecked(false);
		colorIndex = 0;
	}

	public void greenClicked(View v)
	{
		((RadioButton) findViewById(R.id.radioButton1)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton2)).setChecked(true);
		((RadioButton) findViewById(R.id.radioButton3)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton4)).setChecked(false);
		colorIndex = 1;
	}

	public void blueClicked(View v)
	{
		((RadioButton) findViewById(R.id.radioButton1)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton2)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton3)).setChecked(true);
		((RadioButton) findViewById(R.id.radioButton4)).setChecked(false);
		colorIndex = 2;
	}

	public void yellowClicked(View v)
	{
		((RadioButton) findViewById(R.id.radioButton1)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton2)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton3)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton4)).setChecked(true);
		colorIndex = 3;
	}

	/**
	 * Shows the undecorated photo again and empties every slot, so the next touches start a fresh
	 * set of four lines.
	 */
	public void resetRegion(View v)
	{
		final ImageView imageView = (ImageView) findViewById(R.id.imageView1);
		imageView.setImageBitmap(photo);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Clears all four lines and shows the unmarked photo again.
		tangentLines = new TangentLine[4];
	}

	/**
	 * Opens a dialog that saves whatever bitmap the image view currently shows, with lines and
	 * edge map if drawn, as a JPEG in saveDir.
	 */
	public void saveRegion(View v)
	{
		final Dialog dialog = new Dialog(v.getContext());
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setTitle("Save Image");

		final EditText input = (EditText) dialog.findViewById(R.id.editText);
		input.setHint("Filename");

		// Resetting here means a folder chosen for an earlier dialog does not carry over to a new
		// one.
		saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
		saveFolderLabel = (TextView) dialog.findViewById(R.id.textView);
		saveFolderLabel.setText("Save to folder: \n" + saveDir);

		final Button save = (Button) dialog.findViewById(R.id.save);
		save.setText(R.string.save);

		final Button cancel = (Button) dialog.findViewById(R.id.cancel);
		final Button pickFolderBtn = (Button) dialog.findViewById(R.id.pickFolder);

		dialog.show();

		// The picker's answer comes back through onActivityResult, which updates saveDir and this
		// dialog's folder label.
		pickFolderBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(DrawTangentActivity.this, DirectoryPicker.class);
				i.putExtra("startDir", Environment.getExternalStorageDirectory().toString());

				startActivityForResult(i, 43522432);
			}
		});

		save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A name that is empty after trimming is rejected and the dialog stays open.
				final String filename = input.getText().toString().trim();

				if (!filename.equals(""))
				{
					File file = new File(saveDir, filename + ".jpg");
					System.out.println("Saving picture: " + file.getAbsolutePath());
					// Try-with-resources closes the stream even when compress throws.
					try (FileOutputStream fOut = new FileOutputStream(file))
					{
						ImageView imgView = (ImageView) findViewById(R.id.imageView1);
						// Reads the bitmap shown on screen rather than photo, so the drawn overlay
						// is what gets saved.
						BitmapDrawable drawable = (BitmapDrawable) imgView.getDrawable();
						Bitmap bmp = drawable.getBitmap();

						bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
						fOut.flush();
					}
					catch (IOException e)
					{
						e.printStackTrace();
						Log.e("Exception", "File write failed: " + e.toString());
						Toast.makeText(DrawTangentActivity.this, "File write to SD card failed!", 3 * 1000).show();
						// On a write failure the dialog stays open so another name or folder can
						// be tried.
						return;
					}

					try
					{
						// Asks the media scanner to index the new file; any failure here does not
						// stop the success message.
						MediaScannerConnection.scanFile(DrawTangentActivity.this, new String[] { file.getPath() }, null, null);
					}
					catch(Exception ex)
					{
						// the media scan is optional
					}

					Toast.makeText(DrawTangentActivity.this, "File " + filename + ".jpg saved to SD card!", Toast.LENGTH_LONG).show();
					dialog.dismiss();
				}
				else
				{
					Toast.makeText(DrawTangentActivity.this, "Invalid filename: " + filename + ".jpg", 3 * 1000).show();
				}
			}
		}

		);

		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		}

		);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		System.out.println("onConfigurationChanged");
	}

	/**
	 * Inflates one row for an entry, binds its values and handlers for delete, status toggle and
	 * edit, and puts it at the top of the container.
	 */
	private void addEntryView(final int id, final int date, final String description,
							  final float amt, final float tip, final int status, final String img, final int cat)
	{
		final ViewGroup newView = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.list_item_example, entryContainer, false);

		// The row's image button is hidden when the entry has no image path.
		if (img.isEmpty())
			((Button) newView.findViewById(R.id.button1)).setVisibility(View.GONE);

		((TextView) newView.findViewById(R.id.description1)).setText(description +
				(tip > 0 ? " (tip=" + String.format("%.2f", tip) + ")" : ""));
		((TextView) newView.findViewById(R.id.amount1)).setText(String.format("%.2f", amt));

		// Rows show the short month/day form; the edit dialog shows the year as well.
		String dateStr = formatDate(date, false);
		((TextView) newView.findViewById(R.id.date1)).setText(dateStr);
		((CheckBox) newView.findViewById(R.id.checkBox1)).setChecked(status == 1);

		newView.findViewById(R.id.delete_button).setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Nothing is removed until the user confirms.
						new AlertDialog.Builder(v.getContext())
								.setTitle("Delete Confirmation")
								.setMessage(
										"Are you sure you want to delete this transaction?")
								.setPositiveButton(android.R.string.yes,
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog,
																int which)
											{
												// continue with delete
												entryContainer.removeView(newView);
												// The row's view is removed before its database row
												// is deleted by id, without a fresh query.
												SQLiteDatabase db = dbHelper.getReadableDatabase();
												int delRows = db.delete("entry", "id=" + id, new String[]
														{});
												System.out.println("Deleted " + delRows + " rows.");
												db.close(); // Closing database connection

												// Shows the empty placeholder once the last row is
												// gone.
												if (entryContainer.getChildCount() == 0)
												{
													findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
												}
											}
										}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										// do nothing
									}
								}).show();
					}
				});

		// Update status when user clicks on checkbox
		newView.findViewById(R.id.checkBox1).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				ContentValues cv = new ContentValues();
				// Writes the checkbox's new checked state to the status column of this entry only.
				cv.put("status", ((CheckBox) newView.findViewById(R.id.checkBox1)).isChecked());
				int updRows = db.update("entry", cv, "id=" + id, new String[]
						{});
				System.out.println("Updated status of " + updRows + " rows with id=" + id
						+ " to " + cv);
				db.close(); // Closing database connection
			}
		});

		newView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		// View/Update Entries dialog
		newView.findViewById(R.id.description1).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Opens an edit dialog prefilled from the values captured when this row was built.
				final Dialog dialog = new Dialog(v.getContext());
				dialog.setContentView(R.layout.custom_dialog_update);
				dialog.setTitle("View/Update Transaction");

				((TextView) dialog.findViewById(R.id.date1)).setText(formatDate(date, true));

				final EditText etDescrip = (EditText) dialog.findViewById(R.id.description);
				final EditText etTotalAmt = (EditText) dialog.findViewById(R.id.totalAmount);
				final EditText etTip = (EditText) dialog.findViewById(R.id.tipAmount);

				etDescrip.setText(description);
				etTotalAmt.setText(String.format("%.2f", amt));
				etTip.setText(String.format("%.2f", tip));

				final Button update = (Button) dialog.findViewById(R.id.update);
				final Button cancel = (Button) dialog.findViewById(R.id.cancel);
				final Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner1);

				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
						DrawTangentActivity.this, android.R.layout.simple_spinner_item,
						categoryNames);
				spinnerArrayAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				spinner.setAdapter(spinnerArrayAdapter);

				// Selects the spinner entry whose position matches the stored category id in the
				// parallel lists.
				spinner.setSelection(categoryIds.indexOf(cat));

				dialog.show();

				update.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String descrip = etDescrip.getText().toString().trim();

						// A field that fails to parse keeps the entry's previous value rather than
						// rejecting the update.
						float totAmt = amt, tipAmt = tip;

						try
						{
							totAmt = Float.parseFloat(etTotalAmt.getText().toString());
						}
						catch (Exception ex)
						{
							Log.e("UpdateTransaction", "Exception thrown: " + ex.toString());
						}

						try
						{
							tipAmt = Float.parseFloat(etTip.getText().toString());
						}
						catch (Exception ex)
						{
							Log.e("UpdateTransaction", "Exception thrown: " + ex.toString());
						}

						// default to existing category, in case there is an exception below
						int category = cat;

						try
						{
							Spinner categorySpinner = (Spinner) dialog.findViewById(R.id.spinner1);
							// Spinner positions follow categoryNames, so the same position in
							// categoryIds gives the id to store.
							category = categoryIds.get(categorySpinner.getSelectedItemPosition());
						}
						catch (Exception ex)
						{
							Log.e("UpdateTransaction", "Exception thrown: " + ex.toString());
						}

						// An empty description blocks the update and leaves the dialog open.
						if (descrip.isEmpty())
						{
							Toast.makeText(DrawTangentActivity.this, "Description cannot be empty!", Toast.LENGTH_SHORT).show();
						}
						else
						{
							// After the update, refreshEntries rebuilds every row and the report
							// from the database, replacing this row's view with one showing the
							// new values.
							SQLiteDatabase db = dbHelper.getReadableDatabase();
							ContentValues cv = new ContentValues();
				
							cv.put("description", descrip);
							cv.put("amount", totAmt);
							cv.put("tip", tipAmt);
							cv.put("category", category);
				
							int updRows = db.update("entry", cv, "id=" + id, new String[]
									{});
							System.out.println("Updated " + updRows + " transactions with id="
									+ id + " to " + cv);
							db.close(); // Closing database connection
				
							// Refresh view
							refreshEntries();
							dialog.dismiss();
						}
					}
				});

				cancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
			}
		});

		// Inserting at index 0 reverses the cursor order, so the rows on screen run from oldest at
		// the top to newest at the bottom, while the report lists newest first.
		entryContainer.addView(newView, 0);
	}
}
