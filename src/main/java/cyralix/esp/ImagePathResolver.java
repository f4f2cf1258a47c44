package cyralix.esp;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the uri that a photo picker returns into a file path that BitmapFactory can decode.
 */
public class ImagePathResolver {

	/**
	 * The path of a file:// uri, or the MediaStore DATA column of a content:// uri; null when the
	 * uri has neither.
	 */
	public static String getPath(Activity activity, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { MediaStore.Images.Media.DATA };
			// Providers without a DATA column may refuse the query; the caller then copies the
			// content with getPathFallback.
			try (Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					return column < 0 ? null : cursor.getString(column);
				}
			} catch (Exception ex) {
				Log.e("ImagePathResolver", "Exception thrown: " + ex.toString());
			}
		}
		return null;
	}

	/**
	 * Copies the uri's content into a new file in the app's cache folder and returns its path.
	 */
	public static String getPathFallback(Activity activity, Uri uri) throws IOException {
		File file = File.createTempFile("picked", ".img", activity.getCacheDir());
		try (InputStream in = activity.getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(file)) {
			if (in == null) {
				throw new IOException("No content for " + uri);
			}
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		}
		return file.getAbsolutePath();
	}
}
