/*
 * Lets the user pick an image through an ACTION_GET_CONTENT chooser, turns the returned uri into a
 * readable path with ImagePathResolver, and saves that path in the "MyPrefsFile" preferences. It
 * tries the direct lookup first and falls back to copying the content into the cache.
 */
package cyralix.esp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

/**
 * The launcher screen. It stores the picked photo as "image_file_name", which every screen
 * reads, and opens the screens; each screen button names its activity in its tag.
 */
public class MainActivity extends Activity {

	/**
	 * onActivityResult uses this code to match the pick request; results with any other code are
	 * ignored.
	 */
	private static final int REQUEST_CODE_PICK_PHOTO = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	public void selectPhoto(View view) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
	}

	public void openScreen(View view) {
		// The tag is appended to the package name, so a button tagged BlurGeneralRegionActivity
		// opens cyralix.esp.BlurGeneralRegionActivity.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + view.getTag()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one without a uri, leaves the stored path as it was.
		if (requestCode != REQUEST_CODE_PICK_PHOTO || resultCode != RESULT_OK || data == null
				|| data.getData() == null) {
			return;
		}
		Uri imageUri = data.getData();
		String imagePath = ImagePathResolver.getPath(this, imageUri);
		// getPath gives null for a provider without a DATA column, so the content is copied
		// instead. A failed copy leaves imagePath null and ends at the error toast.
		if (imagePath == null || imagePath.isEmpty()) {
			try {
				imagePath = ImagePathResolver.getPathFallback(this, imageUri);
			} catch (Exception ex) {
				Log.e("MainActivity", ex.toString());
			}
		}
		if (imagePath != null && !imagePath.isEmpty()) {
			// commit writes synchronously, so a screen opened right after this reads the new path.
			getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit()
					.putString("image_file_name", imagePath).commit();
			Toast.makeText(this, "Image successfully loaded!", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "Image path was empty!", Toast.LENGTH_LONG).show();
		}
	}
}
