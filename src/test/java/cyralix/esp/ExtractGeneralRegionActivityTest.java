/*
 * Robolectric tests of the region-extraction screen on a gradient photo. An outline is traced,
 * button1 extracts the region, and the result counts as shown once pixel (10, 10) turns white. The
 * tests then drag the region, compose it over a picked background, rotate and scale it with
 * hand-built two-pointer events, and extract from a trace of 5001 points. touch builds the
 * multi-pointer events that Screens.touch does not.
 */
package cyralix.esp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExtractGeneralRegionActivityTest {

	private final Bitmap photo = Screens.gradient(200, 200);
	private ExtractGeneralRegionActivity activity;
	private ImageView image;

	/** Traces the square 50..150 and extracts it. */
	private void extractSquare() throws Exception {
		Screens.storePhoto(photo);
		activity = Robolectric.buildActivity(ExtractGeneralRegionActivity.class).setup().get();
		image = activity.findViewById(R.id.imageView1);
		Screens.drag(image, 50, 50, 150, 50, 150, 150, 50, 150);
		activity.findViewById(R.id.button1).performClick();
		// Pixel (10, 10) lies outside the traced square, so white there marks the extraction as
		// done.
		Screens.waitFor(() -> Screens.shown(image).getPixel(10, 10) == Color.WHITE);
	}

	@Test
	public void keepsTheTracedRegionOverWhiteDragsItAndComposesItOverABackground() throws Exception {
		extractSquare();
		assertEquals(photo.getPixel(100, 100), Screens.shown(image).getPixel(100, 100));
		assertEquals(photo.getPixel(140, 60), Screens.shown(image).getPixel(140, 60));
		// Without a background, the rest of the extracted rectangle shows white.
		assertEquals(Color.WHITE, Screens.shown(image).getPixel(160, 100));

		// A one-finger drag from x 100 to x 120 moves the region 20 px right, so the shown (160,
		// 100) now holds the photo's (140, 100).
		Screens.drag(image, 100, 100, 110, 100, 120, 100);
		assertEquals(photo.getPixel(140, 100), Screens.shown(image).getPixel(160, 100));

		Bitmap green = Bitmap.createBitmap(300, 240, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		File background = Screens.write(green, "background.png");
		// button4 requests the background through ACTION_GET_CONTENT. The file uri returned below
		// is read as the green image.
		activity.findViewById(R.id.button4).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(background)));
		Bitmap composite = Screens.shown(image);
		// The composite takes the background's 300x240 size, not the photo's 200x200.
		assertEquals(300, composite.getWidth());
		assertEquals(240, composite.getHeight());
		// The region, scaled by 1.5 to cover the background, keeps the 20 px drag.
		assertEquals(Color.GREEN, composite.getPixel(5, 100));
		// Inside the extracted rectangle but outside the region, the background shows.
		assertEquals(Color.GREEN, composite.getPixel(50, 150));
		Screens.assertColor(photo.getPixel(100, 100), composite.getPixel(170, 150), 2);
	}

	@Test
	public void twoFingersRotateAndScaleTheRegionAboutTheFirstFinger() throws Exception {
		extractSquare();
		assertEquals(photo.getPixel(140, 100), Screens.shown(image).getPixel(140, 100));
		// Finger positions are given in photo pixels and converted to view coordinates, so each
		// touch lands on a known photo point.
		float[] first = Screens.toView(image, 100, 100);
		float[] second = Screens.toView(image, 125, 100);
		float[] turned = Screens.toView(image, 100, 150);
		touch(MotionEvent.ACTION_DOWN, first);
		// Pointer index 1 is shifted into the action, so the event reports that the second finger
		// went down.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, first, second);
		// The second finger moves from 25 px right of the anchor to 50 px below it. That is a
		// quarter turn and a doubled distance.
		touch(MotionEvent.ACTION_MOVE, first, turned);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, first, turned);
		touch(MotionEvent.ACTION_UP, first);
		// The second finger turned by 90 degrees and went twice as far: the pixel 40 px right of
		// the anchor now shows the one 20 px above it.
		Screens.assertColor(photo.getPixel(100, 80), Screens.shown(image).getPixel(140, 100), 2);

		// A second quarter turn, with the first finger lifting first, is kept for the next touch.
		float[] half = Screens.toView(image, 50, 100);
		touch(MotionEvent.ACTION_DOWN, first);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, first, turned);
		touch(MotionEvent.ACTION_MOVE, first, half);
		// With no index shift, ACTION_POINTER_UP lifts pointer 0, the first finger, so the second
		// finger ends the gesture with ACTION_UP.
		touch(MotionEvent.ACTION_POINTER_UP, first, half);
		touch(MotionEvent.ACTION_UP, half);
		touch(MotionEvent.ACTION_DOWN, first);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, first, second);
		// The second finger does not move from where it went down, so the pixel shows only the
		// kept transform. After two quarter turns and a doubling, 40 px right of the anchor shows
		// the pixel 20 px to its left.
		touch(MotionEvent.ACTION_MOVE, first, second);
		Screens.assertColor(photo.getPixel(80, 100), Screens.shown(image).getPixel(140, 100), 2);
	}

	@Test
	public void aTraceOfMoreThanFiveThousandPointsIsExtracted() throws Exception {
		Screens.storePhoto(photo);
		activity = Robolectric.buildActivity(ExtractGeneralRegionActivity.class).setup().get();
		image = activity.findViewById(R.id.imageView1);
		Screens.drag(image, Screens.roundTheSquare(5001));
		activity.findViewById(R.id.button1).performClick();
		// Waits as extractSquare does, but on the long trace.
		Screens.waitFor(() -> Screens.shown(image).getPixel(10, 10) == Color.WHITE);
		assertEquals(photo.getPixel(100, 100), Screens.shown(image).getPixel(100, 100));
	}

	/**
	 * Builds one event with a pointer for each finger. Ids run from 0 in argument order, so a
	 * finger keeps its id from one call to the next.
	 */
	private void touch(int action, float[]... fingers) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
		for (int i = 0; i < fingers.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = fingers[i][0];
			coords[i].y = fingers[i][1];
		}
		long now = SystemClock.uptimeMillis();
		// Uses the current time for both the down time and the event time. After the pointers come
		// meta state 0, button state 0, x and y precision 1, and device id, edge flags, source and
		// flags all 0.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers.length, properties,
				coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
