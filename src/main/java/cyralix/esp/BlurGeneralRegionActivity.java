package cyralix.esp;

import a.a.d.a.d0;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import net.bgreco.DirectoryPicker;

/**
 * Shows the stored photo, lets the user outline a region with one drag gesture, blurs the inside
 * of that outline on a background thread, and saves whatever the image view currently shows as a
 * JPEG.
 */
public class BlurGeneralRegionActivity extends Activity {

	private static final int REQUEST_CODE_PICK_DIR = 43522432;

	/** The path to the currently stored image. */
	private String imagePath = "";
	private TextView folderLabel;
	private ViewGroup containerView;
	private SharedPreferences prefs;
	private Bitmap originalBitmap;
	Bitmap workingBitmap;
	private Bitmap previewBitmap;
	// recording coordinates
	RegionPoint regionPoints[] = new RegionPoint[5000];
	/**
	 * Counts the recorded region points: the touch handler writes each new point at this index and
	 * then increments it. The color handlers set it to 0 through 3.
	 */
	int pointCount = 0;
	// True while the photo can be saved; false once a region has been drawn
	boolean imageReady;
	private String saveDirectory = "";

	/**
	 * Decodes an image file, halving its size when it has too many pixels.
	 * 
	 * @param filePath
	 *            the image file
	 * @return the decoded bitmap, or null on failure
	 */
	private Bitmap decodeScaledBitmap(final String filePath) {
		Bitmap scaledBitmap = null;
		try {
			// Part 1: Decode image
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// With inJustDecodeBounds set, this first decode returns no bitmap and only fills
			// outWidth and outHeight.
			opts.inJustDecodeBounds = true;
			opts.inSampleSize = 1;
			BitmapFactory.decodeFile(filePath, opts);

			System.out.println("orig-width: " + opts.outWidth
					+ ", orig-height: " + opts.outHeight);

			// The limit is 16,800,000 pixels. A sample size of 2 halves each side, so a 6000x4000
			// image (24,000,000 pixels) decodes at 3000x2000.
			if (opts.outWidth * opts.outHeight > 4200 * 4000) { // Max allowable
																// pixels

				opts.inJustDecodeBounds = false;
				opts.inSampleSize = 2;
			} else {
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = 1;
			}
			// decodeFile returns null when it cannot decode, so the setDensity call throws, the
			// catch logs it, and the method returns null.
			scaledBitmap = BitmapFactory.decodeFile(filePath, opts);
			scaledBitmap.setDensity(Bitmap.DENSITY_NONE); // No density

			// After the real decode, outWidth and outHeight hold the sampled size.
			System.out.println("final-width: " + opts.outWidth
					+ ", final-height: " + opts.outHeight);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return scaledBitmap;
	}

	/**
	 * Selects the third color option.
	 * 
	 * @param v
	 *            unused
	 */
	public void blueClicked(View v) {
		((RadioButton) findViewById(R.id.radioButton1)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton2)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton3)).setChecked(true);
		((RadioButton) findViewById(R.id.radioButton4)).setChecked(false);
		pointCount = 2;
	}

	/**
	 * Blurs the selected region, or saves the photo if no region is selected.
	 * 
	 * @param v
	 *            the clicked view
	 */
	public void extractRegion(View v) {
		// imageReady is true before any outline is drawn and again after a blur finishes, so the
		// button then saves instead of blurring.
		if (imageReady) {
			saveRegion(v);
			return;
		}

		Toast.makeText(BlurGeneralRegionActivity.this,
				"Please wait a moment!", Toast.LENGTH_LONG).show();

		// Run the image processing on a background thread.
		ImageView imageView = (ImageView) findViewById(R.id.imageView1);
		((Button) findViewById(R.id.button1)).setEnabled(false);
		BlurRegionTask task = new BlurRegionTask(BlurGeneralRegionActivity.this,
				imageView);
		// The task reads workingBitmap, regionPoints and pointCount. Touches are ignored while
		// imageReady is false, so the outline cannot change while the task runs.
		new Thread(task).start();
	}

	/**
	 * Selects the second color option.
	 * 
	 * @param v unused
	 */
	public void greenClicked(View v) {
		((RadioButton) findViewById(R.id.radioButton1)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton2)).setChecked(true);
		((RadioButton) findViewById(R.id.radioButton3)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton4)).setChecked(false);
		pointCount = 1;
	}

	/**
	 * Logs the on-screen position of the clicked view for debugging purposes.
	 * 
	 * @param v the image view
	 */
	public void imageClicked(View v) {
		// find origin coordinates of image view
		int[] origin = new int[2];
		v.getLocationOnScreen(origin);
		Log.d("X & Y", origin[0] + " " + origin[1]);
	}

	protected void loadImagePath() {
		// Populate the imagePath.
		// Restore preferences
		imagePath = prefs.getString("image_file_name", imagePath);
		Log.i("System", "The image file: " + imagePath);
	}

	protected void setupImage() {
		// Hide redundant options
		((RadioButton) findViewById(R.id.radioButton1))
				.setVisibility(View.GONE);
		((RadioButton) findViewById(R.id.radioButton2))
				.setVisibility(View.GONE);
		((RadioButton) findViewById(R.id.radioButton3))
				.setVisibility(View.GONE);
		((RadioButton) findViewById(R.id.radioButton4))
				.setVisibility(View.GONE);

		// If the image doesn't exist, say so and do nothing.
		File imageFile = new File(imagePath);
		if (!imageFile.exists()) {
			((Button) findViewById(R.id.button1)).setEnabled(false);
			((Button) findViewById(R.id.button2)).setEnabled(false);

			System.out.println("Image does not exist: "
					+ imageFile.getAbsolutePath());
			new AlertDialog.Builder(this)
					.setTitle("Error")
					.setMessage(
							"No images loaded! "
									+ "Please go back and take a new photo "
									+ "or select an existing photo.")
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			return;
		}
		System.out.println("Image exists: " + imageFile.getAbsolutePath());
		System.gc();

		// Makes the file readable by every user, not only the owner.
		imageFile.setReadable(true, false);

		// Decode the image and enable the Save button. A file that does not decode leaves
		// nothing to blur or save, so both buttons stay disabled.
		originalBitmap = decodeScaledBitmap(imageFile.getAbsolutePath());
		if (originalBitmap == null) {
			((Button) findViewById(R.id.button1)).setEnabled(false);
			((Button) findViewById(R.id.button2)).setEnabled(false);
			return;
		}
		((Button) findViewById(R.id.button1)).setText("Save Photo");
		((Button) findViewById(R.id.button1)).setEnabled(true);

		imageReady = true; // saving is possible by default

		// Show and enable the seekbar.
		((SeekBar) findViewById(R.id.seekBar1)).setVisibility(View.VISIBLE);
		((SeekBar) findViewById(R.id.seekBar1)).setProgress(50);
		((SeekBar) findViewById(R.id.seekBar1)).setEnabled(true);

		// Rotate the image according to its EXIF orientation.
		try {
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			System.out.println("exif orientation =" + orientation);
			Matrix matrix = new Matrix();

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(270);
					break;
				default:
					// Do nothing.
					break;
			}
			// For 90 and 270 degrees the width and height swap. If reading EXIF fails, the
			// unrotated decode is kept.
			originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
					originalBitmap.getWidth(), originalBitmap.getHeight(),
					matrix, true);
			// Mutable ARGB_8888 copy of the rotated image.
			originalBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

		} catch (Throwable ex) {
			Log.e("BlurGeneralRegionActivity_setup_image", "Exception thrown: " + ex.toString());
		}

		final ImageView imageView = (ImageView) findViewById(R.id.imageView1);
		imageView.setImageBitmap(originalBitmap);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setVisibility(View.VISIBLE);

		// originalBitmap stays untouched so resetRegion can discard every blur. Blurs are applied
		// to workingBitmap and accumulate.
		workingBitmap = Bitmap.createBitmap(originalBitmap);

		// set touch listener to animate the region edit
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// With zero thickness, the clamping below keeps x in 0..width and y in 0..height
				// of workingBitmap.
				int lineThickness = 0;

				// The first touch on a fresh image starts a new outline. The bar returns to 50
				// (unscaled) so points map onto the unscaled bitmap.
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& imageReady) {
					// Disable seek
					((SeekBar) findViewById(R.id.seekBar1)).setProgress(50);
					((SeekBar) findViewById(R.id.seekBar1)).setEnabled(false);

					regionPoints = new RegionPoint[5000];
					pointCount = 0;
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_MOVE) {

					// ignore touches once a region has been drawn
					if (!imageReady) {
						return true;
					}

					// map the touch point to bitmap coordinates
					Matrix inverse = new Matrix();
					// The image matrix maps bitmap pixels to view pixels under CENTER_INSIDE, so
					// its inverse turns the touch into bitmap coordinates.
					imageView.getImageMatrix().invert(inverse);
					float[] touchPoint = { event.getX(), event.getY() };
					inverse.mapPoints(touchPoint);

					// bound current x & y
					int x = (int) touchPoint[0];
					int y = (int) touchPoint[1];
					if (x - lineThickness < 0) {
						x = lineThickness;
					}
					if (y - lineThickness < 0) {
						y = lineThickness;
					}

					if (workingBitmap == null) {
						return true;
					}
					// check if current x & y are out of bounds
					if (x + lineThickness > workingBitmap
							.getWidth()) {
						x = workingBitmap.getWidth()
								- lineThickness;
					}
					if (y + lineThickness > workingBitmap
							.getHeight()) {
						y = workingBitmap.getHeight()
								- lineThickness;
					}

					// Update the series of region parts; the array doubles when full.
					if (pointCount == regionPoints.length) regionPoints = Arrays.copyOf(regionPoints, pointCount * 2);
					regionPoints[pointCount] = new RegionPoint(0, 0, x, y);

					System.gc();

					// Created once and reused. Redrawing workingBitmap over it on each event means
					// only the current outline shows.
					if (previewBitmap == null) {
						previewBitmap = Bitmap.createBitmap(workingBitmap);
					}

					imageView.setImageBitmap(previewBitmap);
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

					Canvas tempCanvas = new Canvas(previewBitmap);

					tempCanvas.drawBitmap(workingBitmap, 0, 0, null);

					Paint lineStrokes = new Paint();
					lineStrokes.setStyle(Paint.Style.FILL_AND_STROKE);
					lineStrokes.setStrokeWidth(3);
					lineStrokes.setDither(true);
					lineStrokes.setFilterBitmap(true);
					// Alpha 0x55 is 85/255, about 33% opaque, so the photo stays visible under the
					// green fill.
					lineStrokes.setColor(0x5500FF00);
					lineStrokes.setAntiAlias(true);

					Path shapePath = new Path();
					// clear any lines and curves from the path, making it empty
					// this does NOT change the fill-type setting
					shapePath.reset();
					// With EVEN_ODD, areas where a self-crossing outline overlaps itself count as
					// outside.
					shapePath.setFillType(Path.FillType.EVEN_ODD);

					shapePath.moveTo(Math.round(regionPoints[0].x), Math.round(regionPoints[0].y));

					pointCount++;

					boolean fully_loaded = false;
					// Three points are the fewest that enclose an area, so the Blur button is
					// enabled only from then on.
					if (pointCount >= 3) {
						fully_loaded = true;
					}

					// Visits i = 1, 2, ..., pointCount-1 and then 0, closing the path back at the
					// first point. With 3 points: 1, 2, 0. With 1 point: 0 only.
					for (int i = 0, j = pointCount; j > 0;) {
						j--;
						i++;
						i = i % pointCount;
						if (regionPoints[i] != null) {
							shapePath.lineTo(
									Math.round(regionPoints[i].x),
									Math.round(regionPoints[i].y));
						}
					}

					shapePath.close();
					tempCanvas.drawPath(shapePath, lineStrokes);

					if (fully_loaded) {
						// Enable Blur Region
						((Button) findViewById(R.id.button1)).setEnabled(true);
					}
				}

				// Ending the gesture ends the outline and switches the button to blurring.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					((Button) findViewById(R.id.button1)).setText("Blur Region");
					((SeekBar) findViewById(R.id.seekBar1)).setEnabled(false);
					imageReady = false;
				}

				return true;
			}
		});

		final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar1);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// At 50 the bitmap is unscaled. Below 50 the height shrinks and above 50 the width
				// shrinks. For example, 25 turns a 4000 height into 2000, and 75 turns a 3000
				// width into 1500. The endpoints 0 and 100 are skipped because they would give a
				// zero size.
				if (seekBar.getProgress() > 0 && seekBar.getProgress() < 100) {
					if (workingBitmap != null) {
						int width_height[] = new int[] {
								workingBitmap.getWidth(),
								workingBitmap.getHeight() };
						if (seekBar.getProgress() < 50) {
							width_height[1] = (int) (workingBitmap.getHeight()
									* seekBar.getProgress() / 50.0);
						}

						if (seekBar.getProgress() > 50) {
							width_height[0] = (int) (workingBitmap.getWidth()
									* (100 - seekBar.getProgress()) / 50.0);
						}

						Bitmap tempB = null;
						try {
							// Only the displayed bitmap changes. saveRegion saves the ImageView's
							// drawable, so a save after moving the bar writes the stretched image.
							tempB = Bitmap
									.createScaledBitmap(workingBitmap,
											width_height[0], width_height[1],
											true);

							imageView.setImageBitmap(tempB);
							imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						} catch (Throwable ex) {
							Log.e("BlurGeneralRegionActivity_setup_image", "Exception thrown: " + ex.toString());
						}

					}
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnFromPickerIntent) {
		// Check which request we're responding to
		if (requestCode == REQUEST_CODE_PICK_DIR) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				// The user picked a folder.
				Bundle extras = returnFromPickerIntent.getExtras();
				String newDir = (String) extras.get("chosenDir");
				this.saveDirectory = newDir;
				// folderLabel exists only after saveRegion has built the dialog.
				if (null != folderLabel) {
					folderLabel.setText("Save to folder: \n"
							+ this.saveDirectory);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_extract_photo);

		containerView = (ViewGroup) findViewById(R.id.container);

		// Restore preferences
		prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		Context ctx = null;
		try {
			ctx = createPackageContext("cyralix.ccsh",
					Context.CONTEXT_INCLUDE_CODE);
		} catch (Exception ex) {
			Log.e("LayoutChangesActivity_sharedContext",
					"Exception thrown: " + ex.toString());
		}

		DatabaseHelper mDbHelper = new DatabaseHelper(this);

		Intent intent = this.getIntent();
		String rateus = intent.getStringExtra("ACCOUNT");

		boolean purchased = MyApplication.purchased;

		// setupImage reads imagePath, so the path must be loaded first.
		loadImagePath();
		setupImage();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			Intent i = new Intent(this, MainActivity.class);
			d0.a(this, i);
			return true;
		} else if (id == R.id.action_add_item) {
			findViewById(android.R.id.empty).setVisibility(View.GONE);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Selects the first color option.
	 * 
	 * @param v
	 *            unused
	 */
	public void redClicked(View v) {
		((RadioButton) findViewById(R.id.radioButton1)).setChecked(true);
		((RadioButton) findViewById(R.id.radioButton2)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton3)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton4)).setChecked(false);
		pointCount = 0;
	}

	/**
	 * Resets the image and the selected region.
	 * 
	 * @param v
	 *            unused
	 */
	public void resetRegion(View v) {
		// Discards all blurs and the outline by starting again from originalBitmap.
		final ImageView imageView = (ImageView) findViewById(R.id.imageView1);
		imageView.setImageBitmap(originalBitmap);
		workingBitmap = Bitmap.createBitmap(originalBitmap);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		((Button) findViewById(R.id.button1)).setText("Save Photo");
		imageReady = true; // saving is possible by default

		regionPoints = new RegionPoint[5000];
		pointCount = 0;

		((SeekBar) findViewById(R.id.seekBar1)).setProgress(50);
		((SeekBar) findViewById(R.id.seekBar1)).setEnabled(true);
	}

	/**
	 * Shows a dialog to save the displayed image as a JPEG file.
	 * 
	 * @param origView
	 *            the view whose context hosts the dialog
	 */
	public void saveRegion(View origView) {
		// Save the region.

		// custom dialog
		final Dialog dialog = new Dialog(origView.getContext());
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setTitle("Save Image");

		final EditText filenameInput = (EditText) dialog
				.findViewById(R.id.editText);
		filenameInput.setHint("Filename");

		// default
		this.saveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();

		folderLabel = (TextView) dialog.findViewById(R.id.textView);
		folderLabel.setText("Save to folder: \n" + this.saveDirectory);
		// set the custom dialog components - text and buttons
		Button saveButton = (Button) dialog.findViewById(R.id.save);
		saveButton.setText(R.string.save);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancel);

		Button chooseButton = (Button) dialog.findViewById(R.id.pickFolder);
		dialog.show();

		chooseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// start a DirectoryPicker
				Intent pickDirIntent = new Intent(
						BlurGeneralRegionActivity.this,
						DirectoryPicker.class);
				pickDirIntent.putExtra("startDir",
						Environment.getExternalStorageDirectory().toString());
				// The chosen folder arrives in onActivityResult, which updates saveDirectory and
				// the label while this dialog stays open.
				startActivityForResult(pickDirIntent, REQUEST_CODE_PICK_DIR);

			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View savedialog) {
				String filename = filenameInput.getText().toString().trim();
				if (!filename.equals("")) {
					// The name is used as typed, trimmed, with ".jpg" appended.
					File file = new File(saveDirectory, filename + ".jpg");
					System.out.println("Saving picture: "
							+ file.getAbsolutePath());

					try (FileOutputStream fos = new FileOutputStream(file)) {
						// Saves the bitmap the image view shows, not workingBitmap. The cast holds
						// because the view is always filled through setImageBitmap.
						BitmapDrawable drawable = (BitmapDrawable) ((ImageView) findViewById(R.id.imageView1))
								.getDrawable();

						drawable.getBitmap().compress(
								Bitmap.CompressFormat.JPEG, 90, fos);
						fos.flush();
					} catch (IOException e) {
						e.printStackTrace();
						Log.e("Exception", "File write failed: "
								+ e.toString());
						Toast.makeText(BlurGeneralRegionActivity.this,
								"File write to SD card failed!", 3000).show();
						// Returning keeps the dialog open so the user can retry.
						return;
					}
					try {
						// Asks the media scanner to add the new file so it shows up in galleries.
						// Any exception is ignored because the file is already written.
						MediaScannerConnection.scanFile(BlurGeneralRegionActivity.this,
								new String[] { file.getPath() }, null, null);
					} catch (Exception e) {
						// Do nothing.
					}
					Toast.makeText(BlurGeneralRegionActivity.this,
							"File " + filename + ".jpg saved to SD card!", Toast.LENGTH_LONG)
							.show();
					dialog.dismiss();

				} else {
					// An empty name leaves the dialog open.
					Toast.makeText(BlurGeneralRegionActivity.this,
							"Invalid filename: " + filename + ".jpg", 3000)
							.show();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View cancelbutton) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Selects the fourth color option.
	 * 
	 * @param v
	 *            unused
	 */
	public void yellowClicked(View v) {
		((RadioButton) findViewById(R.id.radioButton1)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton2)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton3)).setChecked(false);
		((RadioButton) findViewById(R.id.radioButton4)).setChecked(true);
		pointCount = 3;
	}

	/**
	 * Coordinates are in bitmap pixels. scaleSize and rotateDegree are ignored.
	 */
	public class RegionPoint {
		public double x;
		public double y;

		RegionPoint(double scaleSize, double rotateDegree, double x, double y) {
			this.x = x;
			this.y = y;
		}
	};

}
