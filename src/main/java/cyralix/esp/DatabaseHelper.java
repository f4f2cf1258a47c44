package cyralix.esp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the transactions database. The screens query, update and delete rows of "entry" and read
 * the names in "categories".
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "esp.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// date is packed as year*10000 + month*100 + day, as formatDate reads it.
		db.execSQL("CREATE TABLE entry (id INTEGER PRIMARY KEY, date INTEGER, description TEXT, "
				+ "amount REAL, tip REAL, status INTEGER, image TEXT, category INTEGER, account TEXT)");
		db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY, category TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only schema.
	}
}
