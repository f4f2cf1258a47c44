/*
 * Checks the crossfade screen. After two seconds of main-looper time, the content is visible at
 * full opacity and the loading spinner is gone. The toggle menu item then opens MainActivity and
 * finishes the screen.
 */
package cyralix.esp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CrossfadeActivityTest {

	@Test
	public void fadesToTheContentAndItsMenuItemGoesToMain() {
		CrossfadeActivity activity = Robolectric.buildActivity(CrossfadeActivity.class).setup().get();
		View content = activity.findViewById(R.id.content);
		View spinner = activity.findViewById(R.id.loading_spinner);
		// Advances the paused main looper by two seconds, so the queued fade steps run before the
		// checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, content.getVisibility());
		assertEquals(1f, content.getAlpha(), 0f);
		assertEquals(View.GONE, spinner.getVisibility());

		MenuItem toggle = shadowOf(activity).getOptionsMenu().findItem(R.id.action_toggle);
		// A true return means the item was handled. The next started intent and isFinishing then
		// show that the screen hands over to MainActivity.
		assertTrue(activity.onOptionsItemSelected(toggle));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
