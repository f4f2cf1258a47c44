/*
 * Robolectric tests that check the app starts on MainActivity under MyApplication, and that
 * MainActivity stores the path of a picked photo under "image_file_name" in the "MyPrefsFile"
 * preferences. They also check that each MainActivity button opens its screen, and that up on a
 * screen returns to MainActivity. Photos are written into the app's files folder through Screens.
 */
package cyralix.esp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Clicks selectPhoto, checks that it starts an image GET_CONTENT picker, and answers that
	 * picker with RESULT_OK and the given uri. Returns whatever path MainActivity stored
	 * afterwards, or null if none was stored.
	 */
	private String pick(MainActivity main, Uri uri) {
		main.findViewById(R.id.selectPhoto).performClick();
		Intent picker = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals("Image successfully loaded!", ShadowToast.getTextOfLatestToast());
		return main.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
				.getString("image_file_name", null);
	}

	@Test
	public void startsOnMainStoresThePickedPhotoAndOpensEachScreen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(context instanceof MyApplication);
		// Resolves the launcher intent for the package so the test starts MainActivity the way a
		// launcher would.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage("cyralix.esp");
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

		// The 200×160 photo sets the expected height of 160 asserted on the screens below.
		File photo = Screens.write(Screens.gradient(200, 160), "picked.png");
		// A file uri is stored as the file's own absolute path.
		assertEquals(photo.getAbsolutePath(), pick(main, Uri.fromFile(photo)));

		Uri content = Uri.parse("content://media/external/images/media/7");
		byte[] bytes = Files.readAllBytes(photo.toPath());
		// A content uri has no file path, so the shadow resolver serves the photo's bytes, and the
		// stored path must name a file with exactly those bytes.
		shadowOf(context.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(bytes));
		String copy = pick(main, content);
		assertArrayEquals(bytes, Files.readAllBytes(new File(copy).toPath()));

		int[] buttons = { R.id.extractPhoto, R.id.extractGeneralRegion, R.id.blurGeneralRegion,
				R.id.drawTangent, R.id.crossfade };
		Class<?>[] screens = { ExtractPhotoActivity.class, ExtractGeneralRegionActivity.class,
				BlurGeneralRegionActivity.class, DrawTangentActivity.class, CrossfadeActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
			// Only the first four screens, up to DrawTangentActivity, have their imageView1
			// checked for the stored photo's height.
			if (i < 4) {
				ImageView image = screen.findViewById(R.id.imageView1);
				assertEquals(160, Screens.shown(image).getHeight());
			}
		}
	}

	@Test
	public void upOnAScreenReturnsToMainAndFinishesTheScreen() {
		// Built without an intent, since up navigation must not depend on how the screen was
		// opened.
		Activity screen = Robolectric.buildActivity(DrawTangentActivity.class).setup().get();
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}
}
