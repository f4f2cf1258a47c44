/*
 * Lists one account's transactions from the SQLite "entry" table, filtered by values saved in
 * shared preferences, with edit, delete and status controls on each row. It also lets the user
 * place four colored corners on a loaded photo and warp that quadrilateral into a full rectangle.
 * onCreate must call loadCategories, then refreshEntries, then setupImage: refreshEntries looks up
 * category names and also loads imageFileName, which setupImage opens. Touches on the image fill
 * regionPoints at selectedCorner. extractRegion starts four strip threads that draw into
 * resultBitmap under writeLock, and ThreadJoinRunnable waits for them before handing the result
 * back to the UI thread. A second extractRegion call while extracting opens the save dialog
 * instead, and resetRegion returns to corner picking.
 */
package cyralix.esp;

import a.a.d.a.d0;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.bgreco.DirectoryPicker;

public class ExtractPhotoActivity extends Activity {
	
	private SharedPreferences prefs;
	public DatabaseHelper dbHelper;
	private ViewGroup listContainer;

    private String accountName;
    /**
     * Fallback used when "number_of_days" is absent from preferences; only transactions dated
     * after today minus this many days are listed.
     */
    private int numberOfDays = 45;
    private String descriptionFilter = "";
    private String amountFilter = "";
    private Boolean verifiedFilter = false; 
    /**
     * Placed directly between "amount" and amountFilter in the WHERE clause, so '>' with "20"
     * gives "amount>20".
     */
    private char compareOperator = '=';
	/**
	 * -1 means no category filter; any other value restricts the query to that category id.
	 */
	private int categoryFilter = -1;
	/**
	 * Parallel to categoryIds: categoryNames.get(k) is the name for categoryIds.get(k), in
	 * case-insensitive name order, so indexOf on the id list gives a spinner position or name
	 * index.
	 */
	private ArrayList<String> categoryNames;
	private ArrayList<Integer> categoryIds;

	
	/**
	 * Path of the photo, read from the "image_file_name" preference in refreshEntries and opened
	 * by setupImage.
	 */
	private String imageFileName = "";

    
	/**
	 * Warped output, filled by the strip threads and shown by PostResultRunnable; the seek bar
	 * scales its display from it. Package-private so PostResultRunnable can read it.
	 */
	Bitmap resultBitmap;
    /**
     * Opened by extractRegion and dismissed by PostResultRunnable once every strip thread has
     * joined.
     */
    ProgressDialog progressDialog;

	
	/**
	 * Plain-text report, rebuilt from scratch on each refreshEntries call with one line per listed
	 * transaction and a total.
	 */
	private String reportText;

	/**
	 * Index into regionPoints: 0 red, 1 green, 2 blue, 3 yellow, kept in step with the four radio
	 * buttons.
	 */
	private int selectedCorner = 0;
    /**
     * Reset to the public DCIM folder whenever the save dialog opens; replaced by the folder
     * picker's result.
     */
    private String saveFolder = "";
    /**
     * Label inside the save dialog; it stays null until saveRegion has run, which is why
     * onActivityResult checks it.
     */
    private TextView folderText;
    /**
     * Photo as decoded and rotated per EXIF; it is the source for markers, extraction and reset.
     */
    private Bitmap originalBitmap;
    /**
     * Marker overlay, created on the first touch and then reused; every touch redraws
     * originalBitmap over it before drawing the markers again.
     */
    private Bitmap editedBitmap;
    /**
     * True from extractRegion until resetRegion. While set, touches do not move corners and the
     * extract button saves instead.
     */
    private boolean extracting;
	/**
	 * Corners in bitmap pixel coordinates, in the order red, green, blue, yellow; an entry stays
	 * null until its corner is placed.
	 */
	private CornerPoint[] regionPoints = new CornerPoint[4];
	public class CornerPoint {
		
		public double x, y;
		/**
		 * Only the last pair is stored; the first two arguments have no effect, and the touch
		 * handler passes 0, 0.
		 */
		CornerPoint(double x1, double y1, double x2, double y2){
			x = x2;
			y = y2;
		}
	};
	
	/**
	 * Serializes the strip threads while they draw into the shared resultBitmap canvas.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private final Lock writeLock = lock.writeLock();


    
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extract_photo);
        listContainer = (ViewGroup) findViewById(R.id.container);
        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // A failure here is only logged and onCreate carries on.
        try {
            createPackageContext("com.example.ccsh", Context.CONTEXT_INCLUDE_CODE);
        } catch (Exception t) {
	    	Log.e("LayoutChangesActivity_sharedContext", "Exception thrown: " + t.toString());
        }
        
        
		dbHelper = new DatabaseHelper(this);
        Intent intent = getIntent();
        this.accountName = intent.getStringExtra("ACCOUNT");
        boolean purchased = MyApplication.purchased;
        
		// Order matters: refreshEntries needs the category lists for its report, and setupImage
		// needs the imageFileName that refreshEntries loads.
		loadCategories();
        refreshEntries();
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
    	
    	switch(id){
    	// Adding only hides the empty-list label.
    	case R.id.action_add_item:
            View labelNoEntries = findViewById(android.R.id.empty);
            labelNoEntries.setVisibility(View.GONE);
            return true;
        // Up navigation builds an intent for MainActivity.
        case android.R.id.home:
        	Intent intent = new Intent(this, MainActivity.class);
        	d0.a(this, intent);
        	return true;
        }
    	
    	return super.onOptionsItemSelected(item);
    }
    


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        switch(requestCode) {
            
            // Matches the request code passed to startActivityForResult by the folder button in
            // saveRegion; a cancelled pick leaves saveFolder as it was.
            case 43522432: // request code of the folder picker
                if(resultCode == RESULT_OK) {
                    // The picker returns the folder path in the "chosenDir" extra.
                    saveFolder = (String) data.getExtras().get("chosenDir");
                    if( folderText != null ){
                    	folderText.setText("Save to folder: \n" + saveFolder);
                    }
                }
                break;
        }
    }
    
    /**
     * Splits a Y*10000 + M*100 + D integer with division and subtraction, giving "M/D" or "M/D/Y"
     * with no zero padding, so month 3, day 5 prints "3/5".
     */
    public static String formatDate(int date, boolean includeYear){
    	
    	String result = "";
    	
    	int year = date / 10000;
		date -= year * 10000;
		int month = date / 100;
		result = month + "/";
		date -= month * 100;
		result += date;
		if( includeYear ){
			result += "/" + year;
		}
		
		return result;
    }
    

	/**
	 * Inflates one list row, binds its values and wires its listeners, each listener capturing
	 * this row's id and values. Rows are inserted at index 0, and refreshEntries supplies them
	 * newest first, so the list on screen ends with the oldest entry at the top.
	 */
	private void addTransactionRow(final int id, final int date, final String description, final float amount, final float tip, 
    		final int status, final String imageFileName, final int category){
		
		final ViewGroup row = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.list_item_example, listContainer, false);
		
		// Rows without an image path hide their image button.
		if( imageFileName.isEmpty() ){
			Button button1 = (Button) row.findViewById(R.id.button1);
			button1.setVisibility(View.GONE);
		}
	
		TextView descriptionView = (TextView) row.findViewById(R.id.description1);
		// The tip appears next to the description only when it is positive.
		descriptionView.setText(description + (tip > 0 ? " (tip=" + String.format("%.2f", tip) + ")" : ""));
		TextView amountView = (TextView) row.findViewById(R.id.amount1);
		amountView.setText(String.format("%.2f", amount));
		String dateString = formatDate(date, false);
		TextView dateView = (TextView) row.findViewById(R.id.date1);
		dateView.setText(dateString);
		CheckBox cb = (CheckBox) row.findViewById(R.id.checkBox1);
		cb.setChecked(status == 1);
				
		row.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Asks for confirmation first; "no" leaves both the row and the database
				// untouched.
				new AlertDialog.Builder(v.getContext())
				.setTitle("Delete Confirmation")
				.setMessage("Are you sure you want to delete this transaction?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { 
		            	// The view is removed before the database delete, so the child count
		            	// checked below already excludes this row.
		            	listContainer.removeView(row);
		            	SQLiteDatabase db = dbHelper.getReadableDatabase();
		            	// db.delete(String tableName, String whereClause, String[] whereArgs);
		            	// If whereClause is null, it will delete all rows.
		            	int n = db.delete("entry", "id=" + id, new String[] {});
		    		    System.out.println("Deleted " + n + " rows.");
		    		    db.close();
		    		    int totalViews = listContainer.getChildCount();
		    		    // Shows the empty label after the last row is deleted.
		    		    if( totalViews == 0 ){
		    	            View labelNoEntries = findViewById(android.R.id.empty);
		    	            labelNoEntries.setVisibility(View.VISIBLE);
		    		    }
		            }
		        })
		        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { 
		                // do nothing
		            }
		        })
		        .show();				
			}
		});
				
		row.findViewById(R.id.checkBox1).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The click is handled after the box toggles, so isChecked is the new state; the
				// boolean is stored so that a checked box reads back as status 1.
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				ContentValues val = new ContentValues();
		        CheckBox cb = (CheckBox) row.findViewById(R.id.checkBox1);
		        val.put("status", cb.isChecked());
				int n = db.update("entry", val, "id=" + id, 
						new String[] {});
				System.out.println("Updated status of " + n + " rows with id=" + id + " to " + val);
				db.close();
			}
		});
		
				
		row.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			}
		});
		
		// Tapping the description opens an edit dialog prefilled with this row's values.
		row.findViewById(R.id.description1).setOnClickListener(new View.OnClickListener() {
	    	
	        public void onClick(final View v) {
            	final Dialog dialog = new Dialog(v.getContext());
            	dialog.setContentView(R.layout.custom_dialog_update);
            	dialog.setTitle("View/Update Transaction" );
            	TextView tvDate = (TextView) dialog.findViewById(R.id.date1);
            	tvDate.setText(formatDate(date, true));
            	final EditText etDescription = (EditText) dialog.findViewById(R.id.description);
            	etDescription.setText(description);
            	final EditText etAmount = (EditText) dialog.findViewById(R.id.totalAmount);
            	etAmount.setText(String.format("%.2f", amount));
            	final EditText etTip = (EditText) dialog.findViewById(R.id.tipAmount);
            	etTip.setText(String.format("%.2f", tip));
            	Button updateButton = (Button) dialog.findViewById(R.id.update);
            	Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
            	final Spinner spinner1 = (Spinner) dialog.findViewById(R.id.spinner1);
            	// Shares categoryNames, so spinner position k maps back to categoryIds.get(k).
            	ArrayAdapter<String> adapter = new ArrayAdapter<String>(ExtractPhotoActivity.this, android.R.layout.simple_spinner_item, categoryNames);
            	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            	spinner1.setAdapter(adapter);
            	spinner1.setSelection(categoryIds.indexOf(category));
            	dialog.show();

            	updateButton.setOnClickListener(new View.OnClickListener() {

            		public void onClick(View v) {
            			int cat = category;
            			// If parsing fails, the row keeps its previous amount or tip; the failure is
            			// only logged. A spinner failure keeps the row's previous category.
            			float updatedAmount = amount;
            			float updatedTip = tip;
            			final String updatedDescription = etDescription.getText().toString().trim();
            			try {
            				updatedAmount = Float.parseFloat(etAmount.getText().toString());
            			} catch( Exception e ){
            				Log.e("UpdateTransaction", "Exception thrown: " + e.toString());
            			}
            			try {
            				updatedTip = Float.parseFloat(etTip.getText().toString());
            			} catch( Exception e ){
            				Log.e("UpdateTransaction", "Exception thrown: " + e.toString());
            			}
            			try {
            				Spinner spinner1 = (Spinner) dialog.findViewById(R.id.spinner1);
            				// Converts the chosen spinner position back to a category id.
            				cat = categoryIds.get(spinner1.getSelectedItemPosition());
            			} catch( Exception e ){
            				Log.e("UpdateTransaction", "Exception thrown: " + e.toString());
            			}
            			// An empty description is refused with a toast and the dialog stays open.
            			if( updatedDescription.isEmpty() ){
							Toast.makeText(ExtractPhotoActivity.this, 
									"Description cannot be empty!", 
									Toast.LENGTH_SHORT).show();
            				return;
        				}
            			SQLiteDatabase db = dbHelper.getReadableDatabase();
            			ContentValues val = new ContentValues();
        				val.put("description", updatedDescription);
        				val.put("amount", updatedAmount);
        				val.put("tip", updatedTip);
        				val.put("category", cat);
        				int n = db.update("entry", val, "id=" + id, 
        						new String[] {});
        				System.out.println("Updated " + n + " transactions with id=" + id + " to " + val);
						db.close();
						// Rebuilds the whole list instead of patching this row, so all rows again
						// capture values fresh from the database.
						refreshEntries();
            			dialog.dismiss();
            		}
            	});

            	cancelButton.setOnClickListener(new View.OnClickListener() {
            		public void onClick(View v) {
            			dialog.dismiss();
            		}
            	});
	        }
	    });
		
		listContainer.addView(row, 0);
	}
    
    /**
     * Reloads the filters from preferences, queries matching entries, rebuilds the rows and
     * reportText, and reattaches the four color-picker listeners.
     */
    protected void refreshEntries(){
    	
    	// first, remove all views from listContainer.
    	listContainer.removeAllViews();

        // Each preference falls back to the field's current value, so on first run the field
        // defaults apply.
        this.numberOfDays = prefs.getInt("number_of_days", this.numberOfDays);
        this.descriptionFilter = prefs.getString("description_filter", this.descriptionFilter);
        // Only the first character of "compare_filter" is used; a stored empty string would throw
        // StringIndexOutOfBoundsException at charAt(0).
        this.compareOperator = prefs.getString("compare_filter", String.valueOf(this.compareOperator)).charAt(0);
        this.amountFilter = prefs.getString("amount_filter", this.amountFilter);
        this.verifiedFilter = prefs.getBoolean("verified_filter", this.verifiedFilter);
        this.categoryFilter = prefs.getInt("category_filter", this.categoryFilter);
        this.imageFileName = prefs.getString("image_file_name", this.imageFileName);
        
        Log.i("System", "The image file: " + this.imageFileName);
        
    	System.out.println("Input parameters: " + numberOfDays + " " 
                + descriptionFilter + " " + compareOperator + " " 
                + amountFilter + " " + this.verifiedFilter);
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	String[] columns = {"*"};
    	// Builds the cutoff in the same Y*10000 + M*100 + D form as the date column;
    	// Calendar.MONTH is zero-based, hence the +1, so March day 5 adds 305. The strict ">"
    	// excludes the cutoff day itself.
    	Calendar minDate = Calendar.getInstance();
	    minDate.add(Calendar.DATE, -numberOfDays);
	    int int_minDate = minDate.get(Calendar.YEAR) * 10000 
	    		+ (minDate.get(Calendar.MONTH) + 1) * 100 
	    		+ minDate.get(Calendar.DAY_OF_MONTH);
    	
    	ArrayList<String> whereArgs = new ArrayList<String>();
    	String where = "date > " + int_minDate 
    			+ " AND account=?"; 
    	// A null accountName becomes the string "null" here, so the query matches no real account.
    	whereArgs.add(String.valueOf(this.accountName));
    	if( !descriptionFilter.isEmpty() ){
    		where += " AND description LIKE ?";
    		// Prefix match: "caf" also matches "Cafe..." because SQLite LIKE ignores ASCII case by
    		// default.
    		whereArgs.add(descriptionFilter + "%");
    	}
    	// amountFilter is inserted verbatim rather than bound as an argument.
    	if( !amountFilter.isEmpty() ){
    		where += " AND amount" + this.compareOperator + amountFilter;
    	}
    	// When set, only status 0 rows are listed, meaning entries whose checkbox is unchecked.
    	if( this.verifiedFilter ){
    		where += " AND status=0";
    	}
    	if( this.categoryFilter != -1 ){
    		where += " AND category=" + this.categoryFilter;
    	}
    	
    	// Newest dates first, and within one date descriptions in descending case-insensitive
    	// order.
    	Cursor cursor = db.query("entry", columns, where, 
    			whereArgs.toArray(new String[0]), null, null, "date DESC, description COLLATE NOCASE DESC");
		System.out.println("entry table has " + cursor.getCount() + " records.");
		float totalAmount = 0;
		reportText = "Credit Card Statements Helper Pro Report\n\n";
		reportText += "Account: " + accountName + "\n\n";
		reportText += "Date    Description    Amount    Tip    Category    (Status)\n";
		reportText += "----------------------------------------------------------------\n";
		int numberOfTransactions = 0;
		if (cursor.moveToFirst()) {
			do {

				int id = cursor.getInt(cursor.getColumnIndex("id"));
				int date = cursor.getInt(cursor.getColumnIndex("date"));
				String description = cursor.getString(cursor.getColumnIndex("description"));
				float amount = cursor.getFloat(cursor.getColumnIndex("amount"));
				float tip = cursor.getFloat(cursor.getColumnIndex("tip"));
				int status = cursor.getInt(cursor.getColumnIndex("status"));
				String imageFileName = cursor.getString(cursor.getColumnIndex("image"));
				// A null image column becomes "" so that isEmpty in addTransactionRow works.
				if( imageFileName == null ){
					imageFileName = "";
				}
				int category = cursor.getInt(cursor.getColumnIndex("category"));
				totalAmount += amount;
				numberOfTransactions++;
				// A category id missing from categoryIds gives index -1, and get(-1) throws
				// IndexOutOfBoundsException.
				reportText += formatDate(date, true) + " " + description + " " + String.format("%.2f", amount) + " " + String.format("%.2f", tip) + " " 
						+ categoryNames.get(categoryIds.indexOf(category)) + " " + (status == 1 ? "(Verified)" : "(Unverified)") + "\n";
					
				addTransactionRow(id, date, description, amount, tip, status, imageFileName, category);
				
				} while (cursor.moveToNext());
			}
		cursor.close();
		db.close();
		
		int totalViews = listContainer.getChildCount();
	    
	    View labelNoEntries = findViewById(android.R.id.empty);
	    // The empty label is shown only when no rows were added.
	    labelNoEntries.setVisibility(totalViews == 0 ? View.VISIBLE : View.GONE);
	    reportText += "\n\n" + numberOfTransactions + " transactions, total amount = " + String.format("%.2f", totalAmount) + "\n";
	    
	    LinearLayout redLL = (LinearLayout) findViewById(R.id.redLL);
	    // setOnClickListener replaces any earlier listener, so repeated refreshes do not stack
	    // handlers.
	    redLL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				redClicked(v);
			}
		});
	    
	    LinearLayout greenLL = (LinearLayout) findViewById(R.id.greenLL);
	    greenLL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				greenClicked(v);
			}
		});
	    
	    LinearLayout blueLL = (LinearLayout) findViewById(R.id.blueLL);
	    blueLL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				blueClicked(v);
			}
		});
	    
	    LinearLayout yellowLL = (LinearLayout) findViewById(R.id.yellowLL);
	    yellowLL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				yellowClicked(v);
			}
		});
	    
    }
    
    /**
     * Each of the four color handlers checks exactly one radio button and sets selectedCorner to
     * match, from 0 for red to 3 for yellow.
     */
    public void redClicked(View v){
    	((RadioButton) findViewById(R.id.radioButton1)).setChecked(true);
    	((RadioButton) findViewById(R.id.radioButton2)).setChecked(false);
    	((RadioButton) findViewById(R.id.radioButton3)).setChecked(false);
    	((RadioButton) findViewById(R.id.radioButton4)).setChecked(false);
    	selectedCorner = 0;
    }
    
    public void greenClicked(View v){
    	((RadioButton) findViewById(R.id.radioButton1)).setChecked(false);
    	((RadioButton) findViewById(R.id.radioButton2)).setChecked(true);
    	((RadioButton) findViewById(R.id.radioButton3)).setChecked(false);
    	((RadioButton) findViewById(R.id.radioButton4)).setChecked(false);
    	selectedCorner = 1;
    }
    
    public void blueClicked(View v){
    	((RadioButton) findViewById(R.id.radioButton1)).setChecked(false);
    	((RadioButton) findViewById(R.id.radioButton2)).setChecked(false);
    	((RadioButton) findViewById(R.id.radioButton3)).setChecked(true);
    	((RadioButton) findViewById(R.id.radioButton4)).setChecked(false);
    	selectedCorner = 2;
    }
    
    public void yellowClicked(View v){
    	((RadioButton) findViewById(R.id.radioButton1)).setChecked(false);
    	((RadioButton) findViewById(R.id.radioButton2)).setChecked(false);
    	((RadioButton) findViewById(R.id.radioButton3)).setChecked(false);
    	((RadioButton) findViewById(R.id.radioButton4)).setChecked(true);
    	selectedCorner = 3;
    }
    
    protected void loadCategories(){
    	
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	try {
            createPackageContext("com.example.ccsh", Context.CONTEXT_INCLUDE_CODE);
        } catch (Exception t) {
	    	Log.e("AddExpenseActivity_sharedContext", "Exception thrown: " + t.toString());
        }
    	
    	dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
    	// "1=1" with no arguments selects every category, sorted by name ignoring case.
    	Cursor cursor = db.query("categories", 
 			    new String[] { "*"}, "1=1", new String[] {}, 
 			    null, null, "category COLLATE NOCASE ASC");
    	System.out.println("categories table has " + cursor.getCount() + " records.");
    	// Both lists are replaced rather than appended to, so repeated calls do not create
    	// duplicates.
    	this.categoryNames = new ArrayList<String>();
	    this.categoryIds = new ArrayList<Integer>();
  	    if (cursor.moveToFirst()) {
  	    	do {
				int id = cursor.getInt(cursor.getColumnIndex("id"));
	    	 	String cat = cursor.getString(cursor.getColumnIndex("category"));
	    	 	this.categoryNames.add(cat);
	    	 	this.categoryIds.add(id);
  	    	} while (cursor.moveToNext());
  	    }
    	cursor.close();
    	db.close();
    }
    
    /**
     * If the image file is missing, disables both buttons, shows an error and returns before any
     * touch or seek-bar listener is attached. Otherwise it optionally shows the corner hint,
     * decodes and rotates the photo, displays it and wires those listeners.
     */
    protected void setupImage(){
    	
    	File imgFile = new  File(this.imageFileName);
    	if(!imgFile.exists()) {
    		((Button) findViewById(R.id.button1)).setEnabled(false);
    		((Button) findViewById(R.id.button2)).setEnabled(false);
    		System.out.println("Image does not exist: " + imgFile.getAbsolutePath());
    		new AlertDialog.Builder(this)
            .setTitle("Error")
            .setMessage("No images loaded! Please go back and take a new photo or select an existing photo.")
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {     
                	// do nothing
                }
            }).show();
    		return;
    	} else if(!prefs.getBoolean("dont_show_quad_region", false)){
    		new AlertDialog.Builder(this)
            .setTitle("Hint")
            .setMessage("Put the red dot on the upper left corner of the quadrilateral region that you want to extract.  " +  
            									"Then put the green, blue, and yellow dots in the counter-clockwise order.")
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {     
                	// do nothing
                }
            })
            .setNegativeButton("Don't Show Again", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {     
                	SharedPreferences.Editor editor = prefs.edit();
        		    editor.putBoolean("dont_show_quad_region", true);
        		    editor.commit();
                }
            })
            .show();
    	}
		System.out.println("Image exists: " + imgFile.getAbsolutePath());
		System.gc();
		imgFile.setReadable(true, false);
		// May be null if decoding fails; createBitmap below then throws, the catch logs it,
		// originalBitmap stays null, and the touch handler returns early on null.
		this.originalBitmap = decodeSampledBitmap(imgFile.getAbsolutePath());

		// rotation problem
        try {
        	ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
        	// Only the three rotation codes change the matrix; any other orientation value leaves
        	// it as identity.
        	int rotationCode = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      	    System.out.println("exif orientation =" + rotationCode);
          	Matrix matrix = new Matrix();
  	        switch (rotationCode) {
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
	          
  	        // Applies the rotation, with filtering; for a 90 or 270 degree turn, width and height
  	        // swap.
  	        this.originalBitmap = Bitmap.createBitmap(this.originalBitmap , 0, 0, this.originalBitmap.getWidth(), 
  	        		this.originalBitmap.getHeight(), matrix, true);
  	        // Converts the result to a mutable ARGB_8888 bitmap.
  	        this.originalBitmap = this.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
    	} catch (Throwable t) {
		    Log.e("ExtractPhotoActivity_setup_image", "Exception thrown: " + t.toString());
    	}
    	
    	final ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
 	    imageView1.setImageBitmap(this.originalBitmap);
 	    imageView1.setScaleType( ScaleType.CENTER_INSIDE );
 	    imageView1.setVisibility(View.VISIBLE);
 	    imageView1.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				
                // Corner choice is re-read from the radio buttons on every event, so it follows
                // the current UI state.
                if(((RadioButton) findViewById(R.id.radioButton1)).isChecked()) selectedCorner = 0;
                if(((RadioButton) findViewById(R.id.radioButton2)).isChecked()) selectedCorner = 1;
                if(((RadioButton) findViewById(R.id.radioButton3)).isChecked()) selectedCorner = 2;
                if(((RadioButton) findViewById(R.id.radioButton4)).isChecked()) selectedCorner = 3;
                
				// Down and move events place the selected corner; other actions are consumed
				// without changes.
				if( event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
					if( extracting ){
						return true;
					}
					
					 Matrix inverse = new Matrix();
					 // Inverting the view's image matrix turns touch coordinates into bitmap pixel
					 // coordinates despite CENTER_INSIDE scaling.
					 imageView1.getImageMatrix().invert(inverse);
					 float touchPoint[] = {event.getX(), event.getY()};
					 inverse.mapPoints(touchPoint);
					 
					 // the touchPoint are now the point on original bitmap that the user has clicked
					
					 int centerX = (int) touchPoint[0];
		             int centerY = (int) touchPoint[1];
		             
		             // Keeps each corner at least 15 pixels from every edge; in a 1000-wide bitmap
		             // a touch at x=995 becomes 985, and one at x=4 becomes 15. The low-side
		             // clamps run before the null check and the high-side clamps after it.
		             if((centerX - 15) < 0 )centerX = 15;
		             if((centerY - 15) < 0 )centerY = 15;
		             
		             if( originalBitmap == null ){
		            	 return true;
		             }
					 
		             if((centerX + 15) > originalBitmap.getWidth()) centerX = originalBitmap.getWidth()-15;
		             if((centerY + 15) > originalBitmap.getHeight()) centerY = originalBitmap.getHeight()-15;
		             
	            		regionPoints[selectedCorner] = new CornerPoint( 0, 0, centerX, centerY);
		            	if( editedBitmap == null ){
		            		// Created only once; the drawBitmap below wipes the previous markers
		            		// before each redraw.
		            		editedBitmap = Bitmap.createBitmap(originalBitmap);
		            	}
	            		imageView1.setImageBitmap(editedBitmap);
	            		imageView1.setScaleType( ScaleType.CENTER_INSIDE );
	            		Canvas canvas = new Canvas(editedBitmap);
	            		canvas.drawBitmap(originalBitmap, 0, 0, null);
	            		Paint paintRect = new Paint();
	        			paintRect.setStyle(Paint.Style.FILL_AND_STROKE);
	        			paintRect.setStrokeWidth(3);
	        			paintRect.setDither(true);
	        			paintRect.setFilterBitmap(true);
	        			// Translucent fill for the region outline.
	        			paintRect.setColor(0x55FFFF00);
	        			paintRect.setAntiAlias(true);
	            		
	        			Path path = new Path();
	            		path.reset();
	            		path.setFillType(Path.FillType.EVEN_ODD);
	            		// The path starts at the corner just placed, which is never null at this
	            		// point.
	            		path.moveTo(Math.round(regionPoints[selectedCorner].x), Math.round(regionPoints[selectedCorner].y));
	            		boolean allDataExists = true;
	            		// Visits all four corners cyclically, starting at the selected one; with
	            		// selectedCorner 2 it visits 2, 3, 0, 1 and draws lines to 3, 0, 1, 2.
	            		// Unplaced corners are skipped, so the path links only the placed ones.
	            		for( int i = selectedCorner; i < selectedCorner+4; i++ ){
	            			Paint paint = new Paint();
	            			switch( i % 4 ){
	                			case 0:{
	    	    	            	paint.setColor(Color.RED);
	    	    	            	break;
	                			}
	                			case 1:{
	                				paint.setColor(Color.GREEN);
	                				break;
	                    		}
	                			case 2:{
	                				paint.setColor(Color.BLUE);
	                				break;
	                				
	                			}
	                			case 3:{
	                				paint.setColor(Color.YELLOW);
	                				break;
	                			}
	                		}
	            			paint.setStrokeWidth(5);
	            			if(regionPoints[i % 4] == null){
	            				allDataExists = false;
	                		} else {
	            				// Dot radius is 2% of the shorter side, so a 3000x4000 bitmap gets
	            				// 60-pixel dots.
	            				canvas.drawCircle(Math.round(regionPoints[i % 4].x), Math.round(regionPoints[i % 4].y), 
	                					(int) (Math.min(editedBitmap.getHeight(), editedBitmap.getWidth()) * 0.02), paint);
	                		}
	                		if(regionPoints[(i+1) % 4] != null){
	                			path.lineTo(Math.round(regionPoints[(i+1) % 4].x), Math.round(regionPoints[(i+1) % 4].y));
	                		}
	            		}
	            		path.close();
	            		canvas.drawPath(path, paintRect);
	            		// This handler only ever enables the extract button, once all four corners
	            		// exist; resetRegion disables it again.
	            		if(allDataExists){
	            			((Button) findViewById(R.id.button1)).setEnabled(true);
	            		}
	            		System.gc();
					return true;
				}
				
				return true;
			}
		});
 	    
 	   final SeekBar bar = (SeekBar) findViewById(R.id.seekBar1);
 	   
 	   // Progress 50 shows the full result; below 50 the height shrinks and above 50 the width
 	   // shrinks. For a 400x600 result, progress 25 gives height 300, and 75 gives width 200. The
 	   // ends 0 and 100 are ignored because they would give a zero size. The scaled bitmap is what
 	   // saveRegion later writes.
 	   bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
           public void onStopTrackingTouch(SeekBar seekBar) {
           }

           public void onStartTrackingTouch(SeekBar seekBar) {
           } 

           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	   	if( bar.getProgress() <= 0 || bar.getProgress() >= 100 || resultBitmap == null ){
       	   			return;
           	   	}
        	   	int width = resultBitmap.getWidth();
      	   		int height = resultBitmap.getHeight();
      	   		if( bar.getProgress() < 50 ){
      	   			height = resultBitmap.getHeight() * bar.getProgress() / 50;
      	   		}
      	   		if( bar.getProgress() > 50 ){
      	   			width = resultBitmap.getWidth() * (100 - bar.getProgress()) / 50;
      	   		}
 	   			try {
	   		    	Bitmap scaledBitmap = Bitmap.createScaledBitmap(resultBitmap, width, height, true);
	   			    imageView1.setImageBitmap(scaledBitmap);
	   			    imageView1.setScaleType( ScaleType.CENTER_INSIDE );
	        	} catch (Throwable t) {
	       	    	Log.e("ExtractPhotoActivity_setup_image", "Exception thrown: " + t.toString());
	    	    }
      	    	
           }
       });
    }
    
	/**
	 * Reads the dimensions first without allocating pixels, then decodes at half resolution when
	 * the image exceeds 4200*4000 = 16,800,000 pixels. A 6000x4000 photo (24,000,000 pixels) is
	 * decoded at 3000x2000. Returns null when an exception occurs.
	 */
	private Bitmap decodeSampledBitmap( String imageFileName ){
	    
		try {
        	// First decode with inJustDecodeBounds=true to check dimensions
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	options.inJustDecodeBounds = true;
        	
        	options.inSampleSize = 1;
        	BitmapFactory.decodeFile(imageFileName, options);
        	
        	// Calculate inSampleSize
        	int width = options.outWidth;
        	int height = options.outHeight;
        	int pixels = width * height;
    		System.out.println("orig-width: " + width + ", orig-height: " + height);
        	int pixelsLimit = 4200 * 4000; 
        	if( pixels > pixelsLimit ){
        		options.inJustDecodeBounds = false;
        		options.inSampleSize = 2;
        	} else {
        		options.inJustDecodeBounds = false;
        		options.inSampleSize = 1;
        	}
        	
        	// Decode bitmap with inSampleSize set
        	Bitmap bitmap = BitmapFactory.decodeFile(imageFileName, options);
        	// DENSITY_NONE turns off density scaling when the bitmap is drawn.
        	bitmap.setDensity(Bitmap.DENSITY_NONE);
    		System.out.println("final-width: " + options.outWidth + ", final-height: " + options.outHeight);
            return bitmap;
        } catch(Exception e) {
        	e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Bilinear weight of corner i at normalized output position (u, v); the four weights always
     * sum to 1. Corner 0 (red) maps to output top-left, 1 (green) to bottom-left, 2 (blue) to
     * bottom-right and 3 (yellow) to top-right, which is the counter-clockwise order in the hint.
     * At u=v=0.5 each weight is 0.25.
     */
    public double blendWeight(int i, double u, double v){        
        switch(i){
            case 0: return (1-u)*(1-v);
            case 1: return (1-u)*(v);
            case 2: return (u)*(v);
            case 3: return (u)*(1-v);
        }
        return 0.0;
    }
    
    public void imageClicked(View v){
    	final int[] location = new int[2];
    	v.getLocationOnScreen(location);
    	Log.d("X & Y",location[0]+" "+location[1]);
    }
    
    /**
     * While extracting, the same button saves instead. Otherwise it switches the UI to result
     * mode, allocates resultBitmap at the original size and starts four strip threads plus a
     * joiner.
     */
    public void extractRegion( View v ){
        
    	if( this.extracting ){
    		saveRegion(v);
        	return;
    	}
    	
    	final ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
    	
    	((Button) findViewById(R.id.button1)).setText("Save Photo");
    	((SeekBar) findViewById(R.id.seekBar1)).setVisibility(View.VISIBLE);
    	if( resultBitmap != null ){
    		resultBitmap.recycle();
    	}
    	// resultBitmap is nulled before setProgress(50), so the seek-bar listener returns early
    	// instead of scaling a recycled bitmap.
    	resultBitmap = null;
    	((SeekBar) findViewById(R.id.seekBar1)).setProgress(50);
    	((RadioButton) findViewById(R.id.radioButton1)).setVisibility(View.GONE);
    	((RadioButton) findViewById(R.id.radioButton2)).setVisibility(View.GONE);
    	((RadioButton) findViewById(R.id.radioButton3)).setVisibility(View.GONE);
    	((RadioButton) findViewById(R.id.radioButton4)).setVisibility(View.GONE);
    	this.extracting = true;
    	
    	progressDialog = ProgressDialog.show(this, "Computing Transformation", "Please wait...", true);
    	
    	// Sets the output size; the strip threads read this size, so it must exist before they
    	// start.
    	resultBitmap = Bitmap.createBitmap(originalBitmap);
	    int numberOfThreads = 4;
	    Thread[] threads = new Thread[numberOfThreads];
	    
	    for( int i = 0; i < numberOfThreads; i++ ){
	    	threads[i] = new Thread(createStripTask(i, numberOfThreads));
	    	threads[i].setName("" + i);
	    	threads[i].start();
	    }
	    
	    // Joining happens on a separate thread so the UI thread never blocks while waiting.
	    new Thread(new ThreadJoinRunnable(this, threads, imageView1)).start();
    }
    
    // Maps one vertical strip of the result from the selected quadrilateral by bilinear blending of its corners.
    private Runnable createStripTask(final int start, final int max) {
    	return new Runnable() {
    		public void run() {
    		    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    		    int height = resultBitmap.getHeight();
		        int width = resultBitmap.getWidth();
		        // With width 1003 and four strips, stripWidth is 250 and the strips cover 0-249,
		        // 250-499, 500-749 and 750-1002.
		        int stripWidth = width / max;
		        // The last strip also takes the columns that the division leaves over.
		        int end = start == max - 1 ? width : (start + 1) * stripWidth;

    		    Bitmap originalBitmapCopy = Bitmap.createBitmap(originalBitmap);
		        Bitmap stripBitmap = Bitmap.createBitmap(end - start * stripWidth, height, Bitmap.Config.ARGB_8888);
		        
		        for( int i = start * stripWidth; i < end; i++ ){
			        for( int j = 0; j < height; j++ ){
			        	// u and v run from 0 up to just below 1, so each output pixel blends the
			        	// four corners with blendWeight.
			        	double u = (double) i / (double) width;
				        double v = (double) j / (double) height;
				        double uNew = 0.0, vNew = 0.0;
				        for(int k=0; k<4; k++){
				        	double blend = blendWeight(k,u,v);
				            // Relies on all four corners being set, which is the only state in
				            // which the touch handler enables the extract button.
				            uNew += blend*regionPoints[k].x;
		    				vNew += blend*regionPoints[k].y;
				        }
				        // Nearest-neighbour sampling; the blend is a convex combination of clamped
				        // corners, so the rounded point stays inside the source bitmap.
				        int colorCode = originalBitmapCopy.getPixel((int) Math.round(uNew), (int) Math.round(vNew));
		    			stripBitmap.setPixel(i - start * stripWidth, j, colorCode);
		    		}
		        }
		        Log.e("Rou", "Thread id: " + start);
		        // Strips are disjoint column ranges, but drawing into the shared result still
		        // happens one thread at a time.
		        writeLock.lock();
		        new Canvas(resultBitmap).drawBitmap(stripBitmap, start * stripWidth, 0, null);
		        writeLock.unlock();
    		}
    	};
    }
    
    
    /**
     * Shows the original photo again, clears all corners, leaves extract mode and reselects red;
     * editedBitmap is kept and redrawn on the next touch.
     */
    public void resetRegion( View v ){
    	final ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
    	imageView1.setImageBitmap(originalBitmap);
 	    imageView1.setScaleType( ScaleType.CENTER_INSIDE );
    	((Button) findViewById(R.id.button1)).setText("Extract Region");
    	((Button) findViewById(R.id.button1)).setEnabled(false);
    	regionPoints = new CornerPoint[4];
    	this.extracting = false;
    	((SeekBar) findViewById(R.id.seekBar1)).setVisibility(View.GONE);
    	((RadioButton) findViewById(R.id.radioButton1)).setVisibility(View.VISIBLE);
    	((RadioButton) findViewById(R.id.radioButton2)).setVisibility(View.VISIBLE);
    	((RadioButton) findViewById(R.id.radioButton3)).setVisibility(View.VISIBLE);
    	((RadioButton) findViewById(R.id.radioButton4)).setVisibility(View.VISIBLE);
    	this.redClicked(v);
    }
    
    /**
     * Opens a dialog for a file name and folder, then writes whatever bitmap the image view shows,
     * which is the result possibly scaled by the seek bar, as saveFolder/name.jpg.
     */
    public void saveRegion(View v) {
    	// custom dialog
    	final Dialog dialog = new Dialog(v.getContext());
    	dialog.setContentView(R.layout.custom_dialog);
    	dialog.setTitle("Save Image" );
    	final EditText et = (EditText) dialog.findViewById(R.id.editText);
    	et.setHint("Filename");
    	saveFolder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).toString();
    	folderText = (TextView) dialog.findViewById(R.id.textView);
    	folderText.setText("Save to folder: \n" + saveFolder);
    	Button saveButton = (Button) dialog.findViewById(R.id.save);
    	saveButton.setText(R.string.save);
    	Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
    	Button pickFolderButton = (Button) dialog.findViewById(R.id.pickFolder);
    	dialog.show();
    	
    	pickFolderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent1 = new Intent(ExtractPhotoActivity.this, DirectoryPicker.class);
                // Set the initial directory to be the sdcard
                intent1.putExtra("startDir", Environment.getExternalStorageDirectory().toString());
                startActivityForResult(intent1, 43522432);          
            }
        });
    	
    	saveButton.setOnClickListener(new View.OnClickListener() {
    		
    		
            public void onClick(View v) {
            	String fileName = et.getText().toString().trim();
            	// An empty name is refused with a toast and the dialog stays open.
            	if( fileName.equals("") ){
            		Toast.makeText(ExtractPhotoActivity.this, 
            				"Invalid filename: " + fileName + ".jpg", 
            				3 * 1000).show();
            		return;
            	}
            	// An existing file with this name is overwritten.
            	File file = new File(saveFolder, fileName + ".jpg");
            	System.out.println("Saving picture: " + file.getAbsolutePath());
            	// try-with-resources closes the stream; an IOException shows a toast and keeps the
            	// dialog open.
            	try (FileOutputStream out = new FileOutputStream(file)) {
            		final ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
            		// The cast works because the image view's content is always set with
            		// setImageBitmap.
            		BitmapDrawable drawable = (BitmapDrawable) imageView1.getDrawable();
            		drawable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
            		out.flush();
            	} catch(IOException e){
            		e.printStackTrace();
        	    	Log.e("Exception", "File write failed: " + e.toString());
        	    	Toast.makeText(ExtractPhotoActivity.this, 
        	    			"File write to SD card failed!",
        	    			3 * 1000).show();
            		return;
            	}
            	// The file is already written at this point; a failed scan is ignored.
            	try { 
	            	// Scanning makes the new file visible to media apps.
	            	MediaScannerConnection.scanFile(ExtractPhotoActivity.this, new String[] { file.getPath() }, null, null);
            	} catch(Exception e){
            		
            	}
	    		Toast.makeText(ExtractPhotoActivity.this, 
	    				"File " + fileName + ".jpg" + " saved to SD card!",
	    				Toast.LENGTH_LONG).show();
            	dialog.dismiss();
            }
        });

    	cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    
}
