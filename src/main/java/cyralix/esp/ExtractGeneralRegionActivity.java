/*
 * Shows the photo whose path is stored in shared preferences and lets the user trace freehand
 * regions over it by touch. It then cuts the traced area out onto a transparent bitmap on a worker
 * thread. After that, the cut-out can be dragged, rotated and scaled over an optional background
 * photo, and whatever the image view shows can be saved as a JPEG. The same activity also lists
 * one account's transactions from the SQLite "entry" table, with per-row delete, status toggle and
 * edit dialogs. onCreate must run loadCategories, then loadTransactions (which also reads the
 * photo path), then setupImage. The image view's touch listener branches on regionExtracted:
 * before extraction it appends to regionPoints and redraws a green preview, and after it feeds the
 * offset, anchor, angle and scale fields into drawComposite.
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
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
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import net.bgreco.DirectoryPicker;

/**
 * Works in two modes split by regionExtracted: tracing, where touches add points, and placing,
 * where touches move the cut-out. resetRegion returns to tracing, and the first press of button1
 * switches to placing.
 */
public class ExtractGeneralRegionActivity extends Activity {
    /**
     * Each database operation below opens its own connection through this helper and closes it
     * before returning.
     */
    public DatabaseHelper dbHelper;

    private Activity activity;
    /**
     * Holds one inflated row per listed transaction. loadTransactions empties it and
     * addTransactionRow inserts each new row at the top.
     */
    private ViewGroup container;
    /**
     * The "MyPrefsFile" store, which supplies the list filters and the photo path, and keeps the
     * hint dialog's don't-show flag.
     */
    private SharedPreferences prefs;
    /**
     * Taken from the launching intent's "ACCOUNT" extra and bound as the account argument of the
     * transaction query.
     */
    private String account;
    /**
     * Rebuilt from its header on every loadTransactions call, with one line per listed row and a
     * closing count and sum.
     */
    private String reportText;

    /**
     * Parallel to categoryIds: index i of one list names the category whose database id is at
     * index i of the other, both sorted by name.
     */
    private ArrayList<String> categoryNames;
    private ArrayList<Integer> categoryIds;

    /**
     * These defaults are used only when the preference store lacks the matching key. Each load
     * writes the stored values back into these fields.
     */
    private int numberOfDays = 45;  // days
    private String descriptionFilter = "";
    private String amountFilter = "";
    /**
     * When true, only rows whose status is 0 are listed.
     */
    private Boolean verifiedFilter = false;
    /**
     * Placed verbatim between the amount column and amountFilter in the where clause, so '>' with
     * "20" becomes amount>20.
     */
    private char compareOperator = '=';
    /**
     * The value -1 means no category condition is added to the query.
     */
    private int categoryFilter = -1;

    /**
     * This starts with room for 5000 traced points and doubles when full. Each drawing touch
     * event stores one, and a release stores three.
     */
    private PathPoint[] regionPoints = new PathPoint[5000];
    /**
     * The first point of the stroke in progress, set on ACTION_DOWN. It is appended again on
     * ACTION_UP to close that stroke and is drawn as the final preview vertex.
     */
    private PathPoint lastPoint;
    /**
     * Number of filled slots in regionPoints, which is also the index the next point is written
     * to.
     */
    private int pointCount = 0;
    /**
     * Path of the photo to cut from. It is read from the "image_file_name" preference during
     * loadTransactions and opened in setupImage.
     */
    private String imageFileName = "";
    /**
     * Path of the background photo, set from the picker result. An empty string means no
     * background is wanted.
     */
    private String imagePath = "";
    /**
     * The source photo after EXIF rotation. Tracing coordinates are pixels of this bitmap.
     */
    private Bitmap originalBitmap;
    /**
     * Created once from originalBitmap and redrawn on each tracing event with the original plus
     * the translucent region.
     */
    private Bitmap previewBitmap;
    /**
     * Same size as originalBitmap: the traced pixels kept, everything else transparent. It stays
     * null until the worker thread in extractRegion finishes.
     */
    private Bitmap extractedBitmap;
    /**
     * Set as soon as extraction starts, before extractedBitmap exists, so drawComposite has to
     * tolerate a null cut-out.
     */
    private boolean regionExtracted;
    /**
     * Target folder for saveRegion. It defaults to the public DCIM folder on each save dialog and
     * can be replaced by the folder picker result.
     */
    private String saveFolder = "";
    private Bitmap backgroundBitmap;
    /**
     * Reused output canvas for drawComposite, sized to the background or the cut-out. It is
     * cleared whenever that size may change.
     */
    private Bitmap composedBitmap;
    /**
     * Kept as a field so onActivityResult can update the label in the open save dialog once a
     * folder has been picked.
     */
    private TextView folderLabel;

    // Image Transformations
    private float secondStartX;
    private float secondStartY;
    private float firstStartX;
    private float firstStartY;
    /**
     * Bitmap position where the current one-finger drag began. The live drag delta is the current
     * point minus this.
     */
    private int dragStartX;
    private int dragStartY;
    /**
     * Committed drag offset in bitmap pixels, added to on each final release and clamped to plus
     * or minus the larger image size.
     */
    private int offsetX;
    private int offsetY;
    /**
     * The first touch point after extraction. It is the pivot for rotation and gesture scale, and
     * it is reset to 0,0 by resetRegion.
     */
    private int anchorX;
    private int anchorY;

    /**
     * Counts the drag finger in placing mode. It goes up only from 0 on ACTION_DOWN and comes back
     * down on the matching release.
     */
    private int fingerCount;
    /**
     * Zero when unlocked. Otherwise it holds the action code whose arrival ends the lock; until
     * then, placing-mode events are swallowed.
     */
    private int releaseLock;

    // Outputs from gesture detector
    private float scale = 1.0f;
    private float baseScale = 1.0f;
    /**
     * Rotation in degrees of the current two-finger gesture. baseAngle is the sum of all finished
     * gestures, and drawComposite rotates by the negative of both together.
     */
    private float angle;
    private float baseAngle;
    /**
     * Pointer ids of the first and second finger. INVALID_POINTER_ID marks a finger that is not
     * down, which disables the rotation update.
     */
    private int firstPointerId;
    private int secondPointerId;


    /**
     * One traced vertex in originalBitmap pixel coordinates. Whole-number values are stored, so
     * Math.round on them does not change them.
     */
    public class PathPoint
    {
        public double x, y;
        /**
         * The stored coordinates come from the third and fourth arguments.
         */
        PathPoint(double x0, double y0, double x1, double y1)
        {
            x = x1; y = y1;
        }
    }


    /**
     * Builds one transaction row with its delete, status and edit handlers, each bound to the
     * captured row id. Inserting at index 0 puts each new row above those added before it.
     */
    private void addTransactionRow(final int id, int date, String description, float amount, float tipAmount, int status, String imageFile, final int category)
    {
        // Inflate a new view hierarchy from the specified xml resource.
        final ViewGroup group = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.list_item_example, this.container, false);


        // Rows with no image path hide their button. loadTransactions turns a null image column
        // into an empty string, so isEmpty covers both cases.
        if (imageFile.isEmpty()) {
            Button button = (Button) group.findViewById(R.id.button1);
            button.setVisibility(View.GONE);
        }
        ((TextView) group.findViewById(R.id.description1)).setText(description + (tipAmount>0 ? " (tip=" + String.format("%.2f", tipAmount) + ")" : ""));
        ((TextView) group.findViewById(R.id.amount1)).setText(String.format("%.2f", amount));

        // Reformat the date to M/D
        String newDate = formatDate(date, false);
        ((TextView) group.findViewById(R.id.date1)).setText(newDate);

        // A status of 1 shows as checked; any other value shows as unchecked.
        CheckBox cb = (CheckBox) group.findViewById(R.id.checkBox1);
        cb.setChecked(status==1);

        // Deletion asks for confirmation. On yes, the view goes first, then the database row, so
        // the list updates even if the delete removes nothing.
        group.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                //Prompt the user to confirm
                new AlertDialog.Builder(view.getContext())
                        .setTitle("Delete Confirmation")
                        .setMessage("Are you sure you want to delete this transaction?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // User clicked Yes
                                container.removeView(group);

                                // update the database
                                SQLiteDatabase db = dbHelper.getReadableDatabase();
                                // The id is written into the clause, and the empty array supplies
                                // no bound arguments. The returned count is only logged.
                                int count = db.delete("entry", "id=" + id, new String[] {});
                                Log.i("Rou", "Deleted " + count + " rows.");
                                db.close();

                                // Removing the last row reveals the placeholder view, as
                                // loadTransactions does after an empty query.
                                if (container.getChildCount() == 0) {
                                    View emptyView = findViewById(android.R.id.empty);
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // User clicked No - do nothing
                            }
                        })
                        .show();
            }
        });

        // Writes the checkbox state after the click into the status column. The row's displayed
        // checkbox already reflects it, so nothing is reloaded.
        group.findViewById(R.id.checkBox1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                ContentValues newValues = new ContentValues();
                boolean checked = ((CheckBox) group.findViewById(R.id.checkBox1)).isChecked();
                newValues.put("status", checked);
                int count = db.update("entry", newValues, "id=" + id, new String[] {});
                Log.i("Rou", "Updated status of " + count + " rows with id=" + id + " to " + newValues);
                db.close();
            }
        });

        // The image button has a handler that does nothing, so pressing it has no effect.
        group.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            }
        });

        // Opens an edit dialog prefilled from the values captured when the row was built, not from
        // the database, so it shows what the row displays.
        group.findViewById(R.id.description1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Dialog dialog = new Dialog(view.getContext());
                dialog.setContentView(R.layout.custom_dialog_update);
                dialog.setTitle("View/Update Transaction");
                final TextView tvDate = (TextView) dialog.findViewById(R.id.date1);
                // The date is shown with the year but in a plain TextView, and the update below
                // does not write it.
                tvDate.setText(formatDate(date, true));
                final EditText etDescription = (EditText) dialog.findViewById(R.id.description);
                etDescription.setText(description);
                final EditText etAmount = (EditText) dialog.findViewById(R.id.totalAmount);
                etAmount.setText(String.format("%.2f", amount));
                final EditText etTip = (EditText) dialog.findViewById(R.id.tipAmount);
                etTip.setText(String.format("%.2f", tipAmount));

                final Button updateButton = (Button) dialog.findViewById(R.id.update);
                final Button cancelButton = (Button) dialog.findViewById(R.id.cancel);

                final Spinner categorySpinner = (Spinner) dialog.findViewById(R.id.spinner1);
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                        ExtractGeneralRegionActivity.this, android.R.layout.simple_spinner_item, categoryNames);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                categorySpinner.setAdapter(dataAdapter);
                // The row's category id is turned into a spinner position through the parallel
                // lists.
                categorySpinner.setSelection(categoryIds.indexOf(category));

                dialog.show(); // show it

                // if button is clicked, update the transaction

                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Get the values from the dialog box
                        String descriptionStr = etDescription.getText().toString().trim();
                        // An amount or tip that cannot be parsed keeps the row's previous value
                        // after logging. It does not stop the update.
                        float amountVal = amount;
                        try {
                            amountVal = Float.parseFloat(etAmount.getText().toString());
                        } catch (Exception ex) {
                            Log.e("UpdateTransaction", "Exception thrown: " + ex.toString());
                        }
                        float tipVal = tipAmount;
                        try {
                            tipVal = Float.parseFloat(etTip.getText().toString());
                        } catch (Exception ex) {
                            Log.e("UpdateTransaction", "Exception thrown: " + ex.toString());
                        }
                        // The original category is kept if reading the spinner selection fails.
                        int categoryId = category;
                        try {
                            Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner1);
                            // The spinner position indexes categoryNames, and the same index in
                            // categoryIds gives the id to store.
                            categoryId = categoryIds.get(spinner.getSelectedItemPosition());
                        } catch (Exception ex) {
                            Log.e("UpdateTransaction", "Exception thrown: " + ex.toString());
                        }

                        // An empty description aborts with a toast and leaves the dialog open, so
                        // nothing is written.
                        if (descriptionStr.isEmpty()) {
                            Toast.makeText(ExtractGeneralRegionActivity.this, "Description cannot be empty!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        ContentValues newValues = new ContentValues();
                        newValues.put("description", descriptionStr);
                        newValues.put("amount", amountVal);
                        newValues.put("tip", tipVal);
                        newValues.put("category", categoryId);

                        // All four editable columns are written at once, with values that failed
                        // to parse falling back to the row's previous ones.
                        int count = db.update("entry", newValues, "id=" + id, new String[]{});
                        Log.i("Rou", "Updated " + count + " transactions with id=" + id + " to " + newValues);
                        db.close();

                        // The whole list is rebuilt because the other handlers of this row still
                        // hold the old values.
                        loadTransactions();
                        dialog.dismiss();
                    }
                });

                // if button is clicked, close the custom dialog
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        // Attach the inflated hierarchy to the layout.
        this.container.addView(group, 0);
    }



    // Utility methods for pinch rotation gesture...
    private float computeRotation(float xa, float ya, float xb, float yb,
                                  float xT, float yT, float xR, float yR)
    {
        // =atan2(ya-yb,xa-xb)-atan2(yT-yR,xT-xR)
        float angle = (float)Math.atan2(ya - yb, xa - xb) - (float)Math.atan2(yT - yR, xT - xR);
        // The scale factor is the current finger distance divided by the starting distance. For
        // example, baseScale 1.5 with fingers spreading from 100 to 200 pixels gives 1.5 + 2 - 1 =
        // 2.5. Both distances being zero gives 0/0, which is NaN, and that is treated as a ratio
        // of 1.
        float distXY = (float)Math.sqrt((Math.pow(yT-yR, 2) + Math.pow(xT-xR, 2))/(Math.pow(ya-yb, 2) + Math.pow(xa-xb, 2)));
        if (Float.isNaN(distXY))
            distXY = 1;
        scale = baseScale + distXY - 1;

        // The difference of the two atan2 angles is turned into degrees and folded into -180..180,
        // so a difference of 270 becomes -90. The method returns it, and the caller stores it in
        // the angle field.
        angle = (float)Math.toDegrees(angle) % 360;
        if(angle < -180.f) angle += 360.0f;
        if(angle > 180.f) angle -= 360.0f;

        return angle;
    }


    // Load the scaled bitmap
    private Bitmap decodeSampledBitmap(String pathName)
    {
        // Any failure is logged and turns into a null result, which setupImage and
        // loadBackgroundPhoto pass on as a missing bitmap.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile loads no pixels and only fills outWidth and
            // outHeight, which are used to choose the sample size.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1; // no down-sample
            Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
            Log.i("Rou", "orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);

            int pixels = options.outWidth * options.outHeight;
            int limit = 16800000; // 4200 x 4000
            // Above 16,800,000 pixels, inSampleSize 2 halves each dimension, so a 6000x4000 photo
            // (24,000,000 pixels) loads as 3000x2000. Photos at or below the limit load at full
            // size.
            if (pixels > limit) { //use only half of the pixels
                options.inJustDecodeBounds = false;
                options.inSampleSize = 2;
            } else
                options.inSampleSize = 1;
            // Actually load the bitmap
            options.inJustDecodeBounds = false;
            // This decode reads the pixels. A file BitmapFactory cannot read yields null here, and
            // the setDensity call then lands in the catch.
            bitmap = BitmapFactory.decodeFile(pathName, options);
            // DENSITY_NONE stops the bitmap from being rescaled by screen density when drawn.
            bitmap.setDensity(Bitmap.DENSITY_NONE); // fix the problem with different densities
            Log.i("Rou", "final-width: " + options.outWidth + ", final-height: " + options.outHeight);

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /* Format a yyyymmdd date as M/D, or as M/D/YYYY when verbose */
    public static String formatDate(int date, boolean verbose) {
        // The date is a yyyymmdd integer: dividing by 10000 gives the year, the remainder divided
        // by 100 gives the month, and what is left is the day. Being ints, leading zeros drop, so
        // month 03 and day 05 print as 3/5.
        int yyyy = date / 10000;
        date = date - yyyy * 10000;
        int MM = date / 100; // 1 - 12
        String newDate = (MM) + "/";
        date = date - MM * 100;
        newDate += date; // dd format
        if (!verbose) return newDate;
        return newDate + "/" + yyyy;
    }


    /**
     * Clears and refills the row list from the "entry" table using the filters stored in
     * preferences, and rebuilds reportText alongside. It also refreshes imageFileName, which
     * setupImage relies on.
     */
    protected void loadTransactions()
    {
        // Reload filter settings
        container.removeAllViews();

        // Each stored filter replaces the field, and the current field value serves as the default
        // when the key is absent.
        numberOfDays = prefs.getInt("number_of_days", numberOfDays);
        descriptionFilter = prefs.getString("description_filter", descriptionFilter);
        String cmp = prefs.getString("compare_filter", String.valueOf(compareOperator));
        // Only the first character of the stored comparison string is used as the operator.
        compareOperator = cmp.charAt(0);
        amountFilter = prefs.getString("amount_filter", amountFilter);
        verifiedFilter = prefs.getBoolean("verified_filter", verifiedFilter);
        categoryFilter = prefs.getInt("category_filter", categoryFilter);
        imageFileName = prefs.getString("image_file_name", imageFileName);
        Log.i("System", "The image file: " + imageFileName);

        Log.i("Rou", "Input parameters: " + numberOfDays + " " + descriptionFilter + " " + compareOperator + " " + amountFilter + " " + verifiedFilter);

        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Retrieve values from the cursor.
        String query = "*";

        // The cutoff is built as a yyyymmdd integer for the day numberOfDays back, so that integer
        // comparison orders dates. For example, with 45 days and a current month of 3, the month
        // goes back by one or two and the year can drop too.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -numberOfDays); //minus number would decrement the days
        int date = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DATE);
        ArrayList<String> whereArgs = new ArrayList<>();
        // The comparison is strict, so rows dated exactly on the cutoff day are excluded. The
        // account goes in as a bound argument.
        String whereClause = "date > " + date + " AND account=?";
        whereArgs.add(String.valueOf(account));

        // The trailing % turns the description filter into a prefix match.
        if (!descriptionFilter.isEmpty()) {
            whereClause += " AND description LIKE ?";
            whereArgs.add(descriptionFilter + "%");
        }

        // The operator and the stored amount text are concatenated into the clause as written,
        // with no bound argument.
        if (!amountFilter.isEmpty())
            whereClause += " AND amount" + compareOperator + amountFilter;

        // This keeps rows whose status is 0, the ones displayed unchecked.
        if (verifiedFilter)
            whereClause += " AND status=0";

        if (categoryFilter != -1)
            whereClause += " AND category=" + categoryFilter;

        // Newest dates come first, and rows on the same date are sorted by description in
        // case-insensitive descending order.
        final Cursor c = db.query("entry", new String[]{query}, whereClause, whereArgs.toArray(new String[0]), null, null, "date DESC, description COLLATE NOCASE DESC");
        Log.i("Rou", "entry table has " + c.getCount() + " records.");

        int cnt = 0;
        float sum = 0;

        reportText = "Credit Card Statements Helper Pro Report\n\n";
        reportText += "Account: " + account + "\n\n";
        reportText += "Date    Description    Amount    Tip    Category    (Status)\n";
        reportText += "----------------------------------------------------------------\n";

        // Each row adds to the total and the count, adds a report line and adds a list row.
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                final int id = c.getInt(c.getColumnIndex("id"));
                final int date1 = c.getInt(c.getColumnIndex("date"));
                final String description = c.getString(c.getColumnIndex("description"));
                final float amount = c.getFloat(c.getColumnIndex("amount"));
                final float tipAmount = c.getFloat(c.getColumnIndex("tip"));
                final int status = c.getInt(c.getColumnIndex("status"));
                // A null image column becomes an empty string, so addTransactionRow can test with
                // isEmpty.
                final String image = c.getString(c.getColumnIndex("image")) == null ? "" : c.getString(c.getColumnIndex("image"));
                final int category = c.getInt(c.getColumnIndex("category"));

                sum += amount;
                cnt++;
                // The row's category id must be present in categoryIds, which loadCategories fills
                // before onCreate calls this method.
                reportText += formatDate(date1, true) + " " + description + " " + String.format("%.2f", amount) +
                                " " + String.format("%.2f", tipAmount) + " " +
                                categoryNames.get(categoryIds.indexOf(category)) + " " +
                                (status==1 ? "(Verified)" : "(Unverified)") + "\n";

                // Rows arrive newest first, but each is inserted at the top of the container, so
                // the list shows them oldest first. reportText keeps newest first.
                addTransactionRow(id, date1, description, amount, tipAmount, status, image, category);
                c.moveToNext();
            }
        }

        c.close();
        db.close();
        // The placeholder view is shown only when no row passed the filters.
        View emptyView = findViewById(android.R.id.empty);
        emptyView.setVisibility(container.getChildCount() == 0 ? View.VISIBLE : View.GONE);

        reportText += "\n\n" + cnt + " transactions, total amount = " + String.format("%.2f", sum) + "\n";
    }

    /**
     * Puts the screen back into tracing mode: it drops the transforms, points and cut-out bitmaps,
     * shows the unmodified photo and disables the extract button until enough points are traced
     * again.
     */
    public void resetRegion(View view) {
        angle = baseAngle = 0;
        scale = baseScale = 1;
        anchorX = anchorY = 0;
        offsetX = offsetY = 0;

        ImageView imageView = (ImageView) findViewById(R.id.imageView1);
        imageView.setImageBitmap(originalBitmap);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.invalidate();

        ((Button) findViewById(R.id.button1)).setText("Extract Region");
        ((Button) findViewById(R.id.button1)).setEnabled(false);

        // The point buffer goes back to its starting capacity, and pointCount 0 makes the next
        // touch the first vertex.
        regionPoints = new PathPoint[5000]; // fresh start
        pointCount = 0;

        regionExtracted = false;
        extractedBitmap = null;
        backgroundBitmap = null;
        composedBitmap = null;
        ((SeekBar)findViewById(R.id.seekBar1)).setEnabled(false);
    }

    /**
     * The four colour handlers make the radio buttons behave as one exclusive group by checking
     * one button and unchecking the other three.
     */
    public void blueClicked(View v) {
        RadioButton radioButton1 = (RadioButton)findViewById(R.id.radioButton1);
        radioButton1.setChecked(false);

        RadioButton radioButton2 = (RadioButton)findViewById(R.id.radioButton2);
        radioButton2.setChecked(false);

        RadioButton radioButton3 = (RadioButton)findViewById(R.id.radioButton3);
        radioButton3.setChecked(true);

        RadioButton radioButton4 = (RadioButton)findViewById(R.id.radioButton4);
        radioButton4.setChecked(false);

        pointCount = 2;
    }

    /**
     * Same pattern as blueClicked, checking the fourth button.
     */
    public void yellowClicked(View v) {
        RadioButton radioButton1 = (RadioButton)findViewById(R.id.radioButton1);
        radioButton1.setChecked(false);

        RadioButton radioButton2 = (RadioButton)findViewById(R.id.radioButton2);
        radioButton2.setChecked(false);

        RadioButton radioButton3 = (RadioButton)findViewById(R.id.radioButton3);
        radioButton3.setChecked(false);

        RadioButton radioButton4 = (RadioButton)findViewById(R.id.radioButton4);
        radioButton4.setChecked(true);

        pointCount = 3;
    }

    /**
     * Same pattern as blueClicked, checking the second button.
     */
    public void greenClicked(View v) {
        RadioButton radioButton1 = (RadioButton)findViewById(R.id.radioButton1);
        radioButton1.setChecked(false);

        RadioButton radioButton2 = (RadioButton)findViewById(R.id.radioButton2);
        radioButton2.setChecked(true);

        RadioButton radioButton3 = (RadioButton)findViewById(R.id.radioButton3);
        radioButton3.setChecked(false);

        RadioButton radioButton4 = (RadioButton)findViewById(R.id.radioButton4);
        radioButton4.setChecked(false);

        pointCount = 1;
    }

    /**
     * Same pattern as blueClicked, checking the first button.
     */
    public void redClicked(View v) {
        RadioButton radioButton1 = (RadioButton)findViewById(R.id.radioButton1);
        radioButton1.setChecked(true);

        RadioButton radioButton2 = (RadioButton)findViewById(R.id.radioButton2);
        radioButton2.setChecked(false);

        RadioButton radioButton3 = (RadioButton)findViewById(R.id.radioButton3);
        radioButton3.setChecked(false);

        RadioButton radioButton4 = (RadioButton)findViewById(R.id.radioButton4);
        radioButton4.setChecked(false);

        pointCount = 0;
    }

    /**
     * Opens any content picker for images under request code 101. onActivityResult turns the
     * returned URI into imagePath and redraws the composite.
     */
    public void addBackgroundPhoto(View view) {
            Log.i("Rou", "In selectPhoto(): " + imagePath);

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 101);
    }

    /**
     * Only logs the view's screen position; it changes no state.
     */
    public void imageClicked(View view) {
        int[] location = new int[2];

        view.getLocationOnScreen(location);
        Log.d("X & Y",location[0]+" "+location[1]);
    }



    /**
     * The order matters. Categories must exist before rows are listed, and loadTransactions sets
     * imageFileName from preferences before setupImage opens that file.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_extract_photo);
        activity = this;
        container = (ViewGroup) findViewById(R.id.container);

        // The same preference file holds the list filters, the photo path and the hint flag.
        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        try {
            createPackageContext("cyralix.ccsh", Context.CONTEXT_INCLUDE_CODE);
        } catch (Exception ex) {
            Log.e("LayoutChangesActivity_sharedContext", "Exception thrown: " + ex.toString());
        }

        dbHelper = new DatabaseHelper(this);
        Intent intent = getIntent();  // the intent that came from the calling activity....

        // Account whose transactions are shown
        account = intent.getStringExtra("ACCOUNT");

        boolean purchased = MyApplication.purchased;

        // loadCategories fills the parallel lists that loadTransactions uses to name each row's
        // category.
        loadCategories();
        loadTransactions();

        setupImage();
    }


    /**
     * Refills categoryNames and categoryIds from the "categories" table, sorted by name regardless
     * of case, replacing any earlier contents.
     */
    protected void loadCategories()
    {
        getPreferences(MODE_PRIVATE);
        try {
            createPackageContext("cyralix.ccsh", Context.CONTEXT_INCLUDE_CODE);
        } catch (Exception ex) {
            Log.e("AddExpenseActivity_sharedContext", "Exception thrown: " + ex.toString());
        }

        dbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Retrieve values from the cursor.
        String query = "*";
        String whereClause = "1=1";

        // The "1=1" clause and empty argument array select every category row.
        final Cursor c = db.query("categories", new String[]{query}, whereClause, new String[]{}, null, null, "category COLLATE NOCASE ASC");
        Log.i("Rou", "categories table has " + c.getCount() + " records.");

        categoryNames = new ArrayList<>();
        categoryIds = new ArrayList<>();

        // Both lists are appended in the same step, which keeps index i of each list pointing at
        // the same category.
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                final int id = c.getInt(c.getColumnIndex("id"));
                final String cat = c.getString(c.getColumnIndex("category"));

                categoryNames.add(cat);
                categoryIds.add(id);

                c.moveToNext();
            }
        }

        c.close();
        db.close();
    }

    /**
     * Loads and rotates the photo to trace, shows it fitted in the view, and installs the touch
     * and seek bar listeners. If the file is missing, it disables the buttons and returns before
     * attaching any listener.
     */
    protected void setupImage()
    {
        // The colour radio buttons start hidden here, and extractRegion hides them again.
        RadioButton radioButton1 = (RadioButton)findViewById(R.id.radioButton1);
        radioButton1.setVisibility(View.GONE);
        RadioButton radioButton2 = (RadioButton)findViewById(R.id.radioButton2);
        radioButton2.setVisibility(View.GONE);
        RadioButton radioButton3 = (RadioButton)findViewById(R.id.radioButton3);
        radioButton3.setVisibility(View.GONE);
        RadioButton radioButton4 = (RadioButton)findViewById(R.id.radioButton4);
        radioButton4.setVisibility(View.GONE);

        File file = new File(imageFileName);
        // A missing file leaves originalBitmap null and attaches no touch listener, so the image
        // view ignores touches.
        if (!file.exists()) {
            Button button1 = (Button) findViewById(R.id.button1);
            button1.setEnabled(false);
            Button button2 = (Button) findViewById(R.id.button2);
            button2.setEnabled(false);

            Log.i("Rou", "Image does not exist: " + file.getAbsolutePath());
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("No images loaded! Please go back and take a new photo or select an existing photo.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return;
        }

        Button button = (Button) findViewById(R.id.button4);
        button.setVisibility(View.VISIBLE);

        Log.i("Rou", "Image exists: " + file.getAbsolutePath());

        System.gc();
        file.setReadable(true, false);
        // The photo may come back downsampled by decodeSampledBitmap, and all later coordinates
        // are pixels of this decoded bitmap, not of the file.
        originalBitmap = decodeSampledBitmap(file.getAbsolutePath());

        // Show alert dialog with hints
        boolean dontShow = prefs.getBoolean("dont_show_general_region", false);
        // The hint appears each time until the user picks "Don't Show Again", which commits the
        // flag to the preference file.
        if (!dontShow)
            new AlertDialog.Builder(this)
                .setTitle("Hint")
                .setMessage("You can draw multiple disconnected regions by moving your finger around the screen.  After you extracted the region, you can drag it around the screen with your finger, rotate and scale it with two fingers and add a background photo to it too.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton("Don't Show Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("dont_show_general_region", true);
                        editor.commit();
                    }
                })
                .show();

        // The seek bar starts hidden and disabled at 50, the value that leaves the cut-out
        // unscaled.
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar1);
        seekBar.setVisibility(View.GONE);
        seekBar.setProgress(50); // 50% by default
        seekBar.setEnabled(false);

        // Rotate the image if necessary
        try {
            // EXIF orientation values other than 90, 180 and 270 leave the identity matrix, so the
            // photo keeps its stored layout.
            ExifInterface ei = new ExifInterface(file.getAbsolutePath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.i("Rou", "exif orientation =" + orientation);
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
            }

            // Applies the rotation. A failure here, including a null photo, is caught below and
            // leaves originalBitmap as decoded.
            originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(),
                    matrix, true);
            // Makes a mutable ARGB_8888 copy, so the bitmaps built from it have an alpha channel
            // for the transparent cut-out.
            originalBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

        } catch (Throwable ex) {
            Log.e("ExtractGeneralRegionActivity_setup_image", "Exception thrown: " + ex.toString());
        }

        // CENTER_INSIDE fits the whole bitmap in the view, and the touch handler undoes that fit
        // with the inverse image matrix.
        ImageView imageView = (ImageView) findViewById(R.id.imageView1);
        imageView.setImageBitmap(originalBitmap);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setVisibility(View.VISIBLE);

        /// Capture touch event of image view
        imageView.setOnTouchListener(new View.OnTouchListener() {
            // Every event is consumed. The handler first tracks the two pointers for rotation,
            // then, for selected raw actions, either traces a point or moves the cut-out.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView imageView = (ImageView) v;

                // The masked action ignores the pointer index, so this switch sees every finger's
                // down and up events.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        firstPointerId = event.getPointerId(event.getActionIndex());
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        secondPointerId = event.getPointerId(event.getActionIndex());
                        // The starting positions of both fingers are recorded when the second one
                        // lands, and later moves are measured against them.
                        firstStartX = event.getX(event.findPointerIndex(firstPointerId));
                        firstStartY = event.getY(event.findPointerIndex(firstPointerId));
                        secondStartX = event.getX(event.findPointerIndex(secondPointerId));
                        secondStartY = event.getY(event.findPointerIndex(secondPointerId));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        firstPointerId = MotionEvent.INVALID_POINTER_ID;
                        secondPointerId = MotionEvent.INVALID_POINTER_ID;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        secondPointerId = MotionEvent.INVALID_POINTER_ID;
                        break;
                    case MotionEvent.ACTION_UP:
                        firstPointerId = MotionEvent.INVALID_POINTER_ID;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Rotation and scale update only while both tracked pointers are valid. A
                        // lifted finger sets its id to INVALID_POINTER_ID, which stops the update.
                        if (firstPointerId != MotionEvent.INVALID_POINTER_ID && secondPointerId != MotionEvent.INVALID_POINTER_ID) {
                            float firstX = event.getX(event.findPointerIndex(firstPointerId)); //first stationary finger
                            float firstY = event.getY(event.findPointerIndex(firstPointerId)); //first stationary finger
                            float secondX = event.getX(event.findPointerIndex(secondPointerId));
                            float secondY = event.getY(event.findPointerIndex(secondPointerId));
                            angle = computeRotation(secondStartX, secondStartY, firstStartX, firstStartY, secondX, secondY, firstX, firstY);
                        }
                        break;
                }
                if (event.getAction() != MotionEvent.ACTION_MOVE)
                    Log.i("Rou", "event is = " + event.getAction());

                // getAction keeps the pointer index bits, so ACTION_POINTER_UP here matches only
                // when pointer index 0 lifts, and the POINTER_2 constants match index 1. Other
                // multi-touch codes skip both tracing and placing.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE ||
                        event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN ||
                        event.getAction() == MotionEvent.ACTION_POINTER_2_UP ||
                        event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                    // Inverting the image matrix maps view coordinates to bitmap pixels. For
                    // example, a 4000-pixel-wide bitmap fitted into 1000 view pixels has scale
                    // 0.25, so a touch at view x=100 maps to x=400.
                    Matrix inverse = new Matrix();
                    imageView.getImageMatrix().invert(inverse);
                    //first move the touched point from the screen coordinates to image coordinates
                    float[] touchPoint = new float[]{event.getX(), event.getY()};
                    inverse.mapPoints(touchPoint);
                    int x = (int) touchPoint[0];
                    int y = (int) touchPoint[1];
                    Log.i("Rou", "x=" + x + ", y=" + y);

                    // Once the region is extracted, touches drag, rotate and scale it
                    if (regionExtracted) {
                        // After a pointer-up, every event is swallowed until the final ACTION_UP.
                        // That event unlocks and decrements fingerCount, and the drag offset is
                        // not updated for it.
                        if (releaseLock > 0) {
                            if (event.getAction() == releaseLock) {
                                releaseLock = 0;
                                fingerCount --;
                                Log.i("Rou", "releasingEvent unlocked, numFingersDown=" + fingerCount);
                            }
                            return true;
                        }

                        // Only a first finger landing with fingerCount 0 starts a drag. Its
                        // position becomes the drag origin.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // if it's the first time a finger goes down after ACTION_UP
                            if (fingerCount == 0) {
                                fingerCount ++;
                                // first finger down
                                if (anchorX == 0 && anchorY == 0) {
                                    anchorX = x;
                                    anchorY = y;
                                }

                                dragStartX = x;
                                dragStartY = y;
                            } // if multiple fingers down on the screen, then do nothing
                        }
                        // Lifting pointer index 0 while others remain locks out further placing
                        // input until the last finger lifts.
                        if (event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                            // ignore further events until the last finger goes up
                            releaseLock = MotionEvent.ACTION_UP;
                        }


                        // The region is drawn at the committed offset plus the live drag, so it
                        // follows the finger before the offset is stored on release.
                        drawComposite(anchorX, anchorY, offsetX + (x - dragStartX), offsetY + (y - dragStartY));

                        // On a release, the gesture rotation is folded into baseAngle and the
                        // current scale becomes the base, so the next gesture starts from the
                        // current placement.
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                            Log.i("Rou", "mAngle=" + angle);
                            baseAngle += angle;
                            angle = 0;
                            baseScale = scale;
                        }

                        // Only the release of the single drag finger stores the drag. For example,
                        // dragging from x=500 to x=800 adds 300 to offsetX.
                        if (event.getAction() == MotionEvent.ACTION_UP && fingerCount == 1) {
                            fingerCount --;

                            // recalculate the new offset
                            offsetX += (x - dragStartX);
                            offsetY += (y - dragStartY);
                            // Offsets are clamped to plus or minus the larger of the photo and
                            // background sizes. With a 3000-pixel-wide photo and no background, an
                            // offsetX of 3500 becomes 3000.
                            int w = originalBitmap.getWidth();
                            int h = originalBitmap.getHeight();
                            if (backgroundBitmap != null) {
                                w = Math.max(w, backgroundBitmap.getWidth());
                                h = Math.max(h, backgroundBitmap.getHeight());
                            }
                            if (offsetX > w) offsetX = w;
                            if (offsetX < -w) offsetX = -w;
                            if (offsetY > h) offsetY = h;
                            if (offsetY < -h) offsetY = -h;
                        }

                        return true;
                    }

                    // Capture sensible pixel points only
                    if (x < 0) x = 0;
                    // Tracing points are clamped into 0..width and 0..height of the photo, so a
                    // stroke leaving the picture runs along its edge.
                    if (y < 0) y = 0;

                    // With no decoded photo there is nothing to trace, so the event is consumed
                    // and dropped.
                    if (originalBitmap == null) return true;
                    if (x > originalBitmap.getWidth()) x = originalBitmap.getWidth();
                    if (y > originalBitmap.getHeight()) y = originalBitmap.getHeight();

                    // Room is reserved for three writes, because a release adds the touch point,
                    // the stroke start and the first point. For example, length 5000 with
                    // pointCount 4998 needs 5001 slots and doubles to 10000.
                    if (pointCount + 3 > regionPoints.length) regionPoints = Arrays.copyOf(regionPoints, regionPoints.length * 2);
                    // Each qualifying event appends its own clamped point before any closing
                    // points.
                    regionPoints[pointCount] = new PathPoint(0, 0, x, y);
                    pointCount++;

                    // A new stroke records its start point, which is used to close that stroke
                    // when the finger lifts.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        lastPoint = new PathPoint(0, 0, x, y);
                    }

                    // On release the stroke returns to its own start and then to the overall first
                    // point. This chains separate strokes into one path that passes through point
                    // 0.
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        regionPoints[pointCount] = lastPoint;
                        pointCount++;

                        // complete the cycle
                        regionPoints[pointCount] = regionPoints[0];
                        pointCount++;
                    }

                    // Now try to trigger the refresh of paths on the imageView
                    System.gc();

                    // The preview bitmap is made once, then reused on every event.
                    if (previewBitmap == null) {
                        previewBitmap = Bitmap.createBitmap(originalBitmap);
                    }
                    imageView.setImageBitmap(previewBitmap);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // The original is redrawn first on every event, so the green overlay reflects
                    // only the current points and does not accumulate.
                    Canvas canvas = new Canvas(previewBitmap);
                    canvas.drawBitmap(originalBitmap, 0f, 0f, null);

                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(0);
                    paint.setDither(true);
                    paint.setFilterBitmap(true);
                    paint.setColor(0x5500FF00); // light green, alpha = 0x55
                    paint.setAntiAlias(true);

                    Path path = new Path();
                    path.reset();
                    // With EVEN_ODD, areas covered twice by overlapping strokes are left unfilled,
                    // both here and in the extracted mask.
                    path.setFillType(Path.FillType.EVEN_ODD);
                    path.moveTo(Math.round(regionPoints[0].x), Math.round(regionPoints[0].y));
                    int numPoints = pointCount;
                    // At least three points are needed for the region to enclose an area, and only
                    // then is the extract button enabled.
                    boolean enableExtractRegion = numPoints >= 3;

                    // the path already starts at the first point
                    for(int i = 1; i < numPoints; i++) {
                        path.lineTo(Math.round(regionPoints[i].x), Math.round(regionPoints[i].y));
                    }

                    // The line back to the current stroke's start shows the open stroke as closed
                    // while the finger is still down.
                    if (lastPoint != null)
                        path.lineTo(Math.round(lastPoint.x), Math.round(lastPoint.y));
                    path.close();
                    canvas.drawPath(path, paint);

                    if (enableExtractRegion)
                        ((Button)findViewById(R.id.button1)).setEnabled(true);
                }
                // Consume the event
                return true;
            }
        });

        // Add scale listener
        SeekBar seekBar1 = (SeekBar) findViewById(R.id.seekBar1);
        // Squashes the cut-out along one axis for display only, without changing extractedBitmap.
        // The result shows in the view and is what saveRegion would save.
        seekBar1.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Calculate the new scale from the seekBar values
                        if (seekBar.getProgress() > 0 && seekBar.getProgress() < 100 && extractedBitmap != null) {
                            // Below 50 the height shrinks and above 50 the width shrinks: progress
                            // 25 gives half height, and 75 gives half width. Values 0 and 100 are
                            // skipped, since they would produce a zero dimension.
                            int neww = extractedBitmap.getWidth();
                            int newh = extractedBitmap.getHeight();
                            if (seekBar.getProgress() < 50)
                                newh = extractedBitmap.getHeight() * seekBar.getProgress() / 50;
                            if (seekBar.getProgress() > 50)
                                neww = extractedBitmap.getWidth() * (100-seekBar.getProgress()) / 50;
                            try {
                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(extractedBitmap, neww, newh, true);

                                imageView.setImageBitmap(scaledBitmap);
                                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                            } catch (Throwable ex) {
                                Log.e("ExtractGeneralRegionActivity_setup_image", "Exception thrown: " + ex.toString());
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
    }

    /**
     * Renders the cut-out at anchor x0,y0 moved by dx,dy, rotated and scaled by the gesture
     * fields, over the background or over white, and shows the result in the image view. Before
     * extraction has finished it does nothing.
     */
    public void drawComposite(int x0, int y0, int dx, int dy)
    {
        // Bring in the background image if it is not already loaded
        if (!imagePath.isEmpty() && backgroundBitmap == null)
            loadBackgroundPhoto();

        // Draw the combined image
        if (extractedBitmap == null) return;

        // Without a background, the output canvas takes the cut-out's own size.
        int w = extractedBitmap.getWidth();
        int h = extractedBitmap.getHeight();

        float additionalScale = 1f;

        // bring in the background
        if (backgroundBitmap != null)
        {
            // A background smaller in either dimension shrinks the cut-out by the smaller ratio,
            // so it fits. For example, a 4000x3000 cut-out on a 2000x2000 background gives
            // min(0.5, 0.667) = 0.5.
            if (backgroundBitmap.getWidth() < extractedBitmap.getWidth() || backgroundBitmap.getHeight() < extractedBitmap.getHeight()) {
                // get the smaller scale and use it
                additionalScale = Math.min((float) backgroundBitmap.getWidth() / extractedBitmap.getWidth(), (float) backgroundBitmap.getHeight() / extractedBitmap.getHeight());
                Log.w("Rou", "additionalScale=" + additionalScale);
            }
            else if (backgroundBitmap.getWidth() <= extractedBitmap.getWidth() && backgroundBitmap.getHeight() <= extractedBitmap.getHeight()) {
                // it fits perfectly. don't do anything!
            }
            else {
                // the background bitmap is bigger than the extracted bitmap
                additionalScale = Math.max((float) backgroundBitmap.getWidth() / extractedBitmap.getWidth(), (float) backgroundBitmap.getHeight() / extractedBitmap.getHeight());
                Log.w("Rou", "additionalScale=" + additionalScale);
            }
        }

        // The background-fit scale is applied first, then the rotation around the anchor. The
        // anchor is then moved to the origin so the gesture scale pivots on it, and finally it is
        // moved back plus the drag offset. For example, a background of 8000x4500 behind a
        // 4000x3000 cut-out gives max(2, 1.5) = 2.
        Matrix backgroundMatrix = new Matrix();
        backgroundMatrix.preScale(additionalScale, additionalScale);
        backgroundMatrix.postRotate(-angle-baseAngle, x0, y0);
        backgroundMatrix.postTranslate(-x0, -y0);
        backgroundMatrix.postScale(scale, scale);
        backgroundMatrix.postTranslate(dx+x0, dy+y0);

        // With a background, the output canvas takes the background's size, so parts of the
        // cut-out moved outside it are clipped.
        if (backgroundBitmap != null) {
            w = backgroundBitmap.getWidth();
            h = backgroundBitmap.getHeight();
        }

        Log.i("Rou", "w=" + w + ", dx=" + dx);
        Log.i("Rou", "h=" + h + ", dy=" + dy);
        Log.i("Rou", "mScale=" + scale + ", mAngle=" + angle);
        Log.i("Rou", "x0=" + x0 + " y0=" + y0);

        try {
            // The output bitmap is created once at the current size and reused. Callers null it
            // whenever that size may change.
            if (composedBitmap == null) {
                composedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(composedBitmap);
            // bring in the background
            if (backgroundBitmap != null) {
                canvas.drawBitmap(backgroundBitmap, 0, 0, null);
            } else {
                // Without a background, the reused bitmap is filled with white. Otherwise
                // earlier frames of the dragged region would stay visible.
                canvas.drawColor(Color.WHITE);
            }

            // The cut-out's transparent pixels let the background, or white, show through around
            // the region.
            canvas.drawBitmap(extractedBitmap, backgroundMatrix, null);

            ImageView imageView = (ImageView) findViewById(R.id.imageView1);
            imageView.setImageBitmap(composedBitmap);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        } catch (Throwable ex) {
            Log.e("Rou", "Exception thrown: " + ex.toString());
        }
    }

    /**
     * Loads the chosen background photo from imagePath with the same downsampling and EXIF
     * rotation as the main photo. A missing file leaves backgroundBitmap null, so drawComposite
     * tries again on its next call.
     */
    public void loadBackgroundPhoto()
    {
        // Does the file exist?
        File file = new File(imagePath);
        if (!file.exists()) {
            // Give up, don't load
            return;
        }

        // Shows the same button that setupImage shows.
        Button button = (Button) findViewById(R.id.button4);
        button.setVisibility(View.VISIBLE);

        // Set the user image
        Log.i("Rou", "Image exists: " + file.getAbsolutePath());

        System.gc();

        file.setReadable(true, false);
        // A decode failure gives null here. The createBitmap call below then throws, the error is
        // caught, and backgroundBitmap stays null.
        backgroundBitmap = decodeSampledBitmap(file.getAbsolutePath());
        try {
            ExifInterface ei = new ExifInterface(file.getAbsolutePath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.i("Rou", "exif orientation =" + orientation);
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
            }

            // Rotates and copies to mutable ARGB_8888, as for the main photo.
            backgroundBitmap = Bitmap.createBitmap(backgroundBitmap, 0, 0, backgroundBitmap.getWidth(),
                    backgroundBitmap.getHeight(), matrix, true);
            backgroundBitmap = backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Throwable ex) {
            Log.e("ExtractGeneralRegionActivity_setup_mBackgroundImage", "Exception thrown: " + ex.toString());
        }
    }

    /**
     * The first press extracts the traced region and relabels the button; any later press before a
     * reset opens the save dialog.
     */
    public void extractRegion(View view) {
        if (regionExtracted) {
            // Save region
            saveRegion(view);
            return;
        }

        final ImageView imageView = (ImageView) findViewById(R.id.imageView1);

        // Save Current Photo
        ((Button) findViewById(R.id.button1)).setText("Save Photo");

        ((SeekBar) findViewById(R.id.seekBar1)).setVisibility(View.GONE);
        ((SeekBar) findViewById(R.id.seekBar1)).setEnabled(true);

        // An earlier cut-out is recycled before a new extraction replaces it.
        if (extractedBitmap != null) extractedBitmap.recycle();
        extractedBitmap = null;

        RadioButton radioButton1 = (RadioButton)findViewById(R.id.radioButton1);
        radioButton1.setVisibility(View.GONE);
        RadioButton radioButton2 = (RadioButton)findViewById(R.id.radioButton2);
        radioButton2.setVisibility(View.GONE);
        RadioButton radioButton3 = (RadioButton)findViewById(R.id.radioButton3);
        radioButton3.setVisibility(View.GONE);
        RadioButton radioButton4 = (RadioButton)findViewById(R.id.radioButton4);
        radioButton4.setVisibility(View.GONE);

        // Set before the worker starts, so touches switch to placing mode while drawComposite
        // still returns early on a null cut-out.
        regionExtracted = true;

        // The mask is built on a background-priority thread because it processes full-size photo
        // bitmaps. Only the final drawComposite is sent back to the UI thread.
        final Runnable runnable = new Runnable() {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // resultBitmap serves twice: first as the white path mask, then cleared and used
                // as the cut-out at the photo's full size.
                int h = originalBitmap.getHeight();
                int w = originalBitmap.getWidth();

                // The masking works on a local copy; extractedBitmap is set only when it is done.
                Bitmap maskedBitmap = Bitmap.createBitmap(originalBitmap);

                Bitmap resultBitmap = Bitmap.createBitmap(w, h, originalBitmap.getConfig());
                Canvas canvasResult = new Canvas(resultBitmap);
                Canvas maskCanvas = new Canvas(maskedBitmap);
                Paint paint2 = new Paint();
                // DST_IN keeps the destination's pixels only where the source has alpha. Drawing
                // resultBitmap (the white path on a transparent bitmap) through this paint onto
                // maskedBitmap keeps the original pixels inside the traced region and clears
                // everything else.
                paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                paint2.setAntiAlias(true);
                // Paint the shape onto an alpha mask
                Path path = new Path();
                path.reset();
                path.setFillType(Path.FillType.EVEN_ODD);
                path.moveTo(Math.round(regionPoints[0].x), Math.round(regionPoints[0].y));
                int numPoints = pointCount;

                // walk all points and wrap around to the first one
                for (int i = 1; i <= numPoints; i++) {
                    // Walking to numPoints wraps through i % numPoints back to index 0, which
                    // closes the outline. Null slots are skipped.
                    if (regionPoints[i % numPoints] == null) continue;   // incomplete polygon is okay -- used to separate the path
                    path.lineTo(Math.round(regionPoints[i % numPoints].x), Math.round(regionPoints[i % numPoints].y));
                }
                path.close();

                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                // The filled white path makes the mask opaque inside the traced region and leaves
                // it transparent outside.
                canvasResult.drawPath(path, paint);
                maskCanvas.drawBitmap(resultBitmap, 0.0f, 0.0f, paint2);
                // This clears the mask to transparent across the whole bitmap. The masked pixels
                // are then drawn on it, so the final extractedBitmap is the region over
                // transparent, at the full size of the original.
                canvasResult.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvasResult.drawBitmap(maskedBitmap, 0, 0, null);
                extractedBitmap = resultBitmap;

                // The view is touched only from the UI thread, so drawing the first composite is
                // posted to the image view.
                imageView.post(new Runnable() {
                    public void run() {
                        // Finally paint the composite image
                        drawComposite(anchorX, anchorY, offsetX, offsetY);
                    }
                });

            } // end of run method
        }; // end of runnable

        Thread thread = new Thread(runnable);
        thread.start();
    } // end of method

    /**
     * Asks for a file name and folder, then writes the bitmap currently shown in the image view as
     * filename.jpg. That bitmap may be the composite, the seek bar preview or the original photo.
     */
    public void saveRegion(View view)
    {
        final Dialog dialog = new Dialog(view.getContext());
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setTitle("Save Image");

        // set the custom dialog components - text, image and button
        final EditText filenameInput = (EditText) dialog.findViewById(R.id.editText);
        filenameInput.setHint("Filename");

        // set default folder
        saveFolder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).toString();
        // The label is stored in a field so that the folder picker's result can rewrite it while
        // this dialog is open.
        folderLabel = (TextView) dialog.findViewById(R.id.textView);
        folderLabel.setText("Save to folder: \n" + saveFolder);

        final Button okButton = (Button) dialog.findViewById(R.id.save);
        okButton.setText(R.string.save);
        final Button cancelButton = (Button) dialog.findViewById(R.id.cancel);

        final Button pickFolderButton = (Button) dialog.findViewById(R.id.pickFolder);

        // if button is clicked, pick folder
        pickFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder picker starts at external storage and reports back under request code
                // 43522432, handled first in onActivityResult.
                Intent intent = new Intent(ExtractGeneralRegionActivity.this, DirectoryPicker.class);
                intent.putExtra("startDir", Environment.getExternalStorageDirectory().toString());
                startActivityForResult(intent, 43522432);
            }
        });

        // if button is clicked, save image and close the custom dialog
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                    // An empty or whitespace-only name shows a toast and keeps the dialog open.
                    String filename = filenameInput.getText().toString().trim();
                    if (!filename.equals(""))
                    {
                        // write the shown image to a JPEG file
                        File fileWithinMyDir = new File(saveFolder, filename + ".jpg");
                        Log.i("Rou", "Saving picture: " + fileWithinMyDir.getAbsolutePath());
                        // The stream overwrites any existing file of that name and is closed by
                        // try-with-resources. A write error shows a toast and keeps the dialog
                        // open.
                        try (FileOutputStream fos = new FileOutputStream(fileWithinMyDir)) {
                            // setImageBitmap wraps each shown bitmap in a BitmapDrawable, so the
                            // cast recovers the current bitmap. It is saved at JPEG quality 90,
                            // which drops transparency.
                            BitmapDrawable d = (BitmapDrawable) ((ImageView)findViewById(R.id.imageView1)).getDrawable();
                            Bitmap bmp = d.getBitmap();
                            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            Log.e("Exception", "File write failed: " + ex.toString());
                            Toast.makeText(ExtractGeneralRegionActivity.this, "File write to SD card failed!", 3000).show();
                            return;
                        }
                        // A failure of this media scan is ignored, so the save still reports
                        // success.
                        try { MediaScannerConnection.scanFile(ExtractGeneralRegionActivity.this, new String[] { fileWithinMyDir.getPath() }, null, null); } catch (Exception ex) { /* ignored */ }
                        Toast.makeText(ExtractGeneralRegionActivity.this, "File " + filename + ".jpg saved to SD card!", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    } else {
                        Toast.makeText(ExtractGeneralRegionActivity.this, "Invalid filename: " + filename + ".jpg", 3000).show();
                    }
                }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The add item only hides the empty-list placeholder.
            case R.id.action_add_item:
                View emptyView = findViewById(android.R.id.empty);
                emptyView.setVisibility(View.GONE);
                return true;
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class); // jump back to main activity
                d0.a(this, intent); // navigate back to main activity

                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Handles the folder picker, the image picker and request 100. Any other non-OK result ends by
     * clearing imagePath.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A successful folder pick updates both the save folder and the open dialog's label.
        if (requestCode == 43522432 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            saveFolder = (String) extras.get("chosenDir");
            folderLabel.setText("Save to folder: \n" + saveFolder);
        }

        // Every folder-picker result, including a cancelled one, returns here before the image
        // handling below.
        if (requestCode == 43522432)
            return;

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Request 100 only logs. The code after it still redraws if imagePath already holds a
            // path.
            if (requestCode == 100) {
                // Image captured and saved to fileUri specified in the Intent
                Log.i("Rou","Image captured and saved to fileUri specified in the Intent: \n" + imagePath);
            } else if (requestCode == 101 && data != null) {
                // The picked URI is resolved to a file path, and the fallback resolver is tried
                // when the first one returns null or empty.
                Uri imageUri = data.getData();
                if (imageUri != null) {
                    imagePath = ImagePathResolver.getPath(activity, imageUri);
                    if(imagePath == null || imagePath.isEmpty()) {
                        try {
                            imagePath = ImagePathResolver.getPathFallback(activity, imageUri);
                        } catch(Exception ex){
                            ex.printStackTrace();
                            Log.e("Rou", ex.toString());
                        }
                    }
                }

                Log.i("Rou","Image selected as fileUri specified in the Intent:  " + imagePath);
            }

            // A usable path drops the old background and output bitmaps. drawComposite then
            // reloads the background from the new path and sizes a fresh canvas for it.
            if (imagePath != null && !imagePath.isEmpty()) {
                Toast.makeText(this, "Image successfully loaded!", Toast.LENGTH_LONG).show();
                // The early return keeps imagePath, so later drawComposite calls can reload the
                // background whenever backgroundBitmap is null.
                backgroundBitmap = null; //load background only on new values
                composedBitmap = null;
                drawComposite(anchorX, anchorY, offsetX, offsetY);
            } else {
                Toast.makeText(this, "Image path was empty!", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // A cancel shows a toast, and any other failed result shows an error dialog.
        if (resultCode == Activity.RESULT_CANCELED) {
            // User cancelled the image capture
            Toast.makeText(this, "Image capture was canceled!", Toast.LENGTH_LONG).show();
            Log.i("Rou","User cancelled the image capture.");
        } else {
            // Image capture failed, advise user
            Log.i("Rou","Image capture failed, advise user");
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Image capture failed!")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
        // Cancelled or failed results clear the path, so drawComposite stops trying to load a
        // background. A background already loaded remains.
        imagePath = "";
    }

}
