package cyralix.esp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Test helpers: a stored photo, touches in bitmap pixels, the shown bitmap, waiting. */
class Screens {

	/** A photo whose pixel (x, y) is rgb(x, y, 128). */
	static Bitmap gradient(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				bitmap.setPixel(x, y, 0xFF000000 | x << 16 | y << 8 | 128);
			}
		}
		return bitmap;
	}

	static File write(Bitmap bitmap, String name) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Writes the photo as PNG and stores its path as "image_file_name", as MainActivity does. */
	static void storePhoto(Bitmap bitmap) throws Exception {
		File file = write(bitmap, "photo.png");
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("image_file_name", file.getAbsolutePath()).commit();
	}

	/** Sends one touch at bitmap pixel (x, y) of what the image view shows. */
	static void touch(ImageView view, int action, float x, float y) {
		float[] point = toView(view, x, y);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Touches down at the first point, moves through the others and lifts at the last. */
	static void drag(ImageView view, float... xy) {
		touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			touch(view, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		}
		touch(view, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	/** Once round the square 50..150 in the given number of points, ending where it starts. */
	static float[] roundTheSquare(int points) {
		float[] trace = new float[2 * points];
		int sideLength = (points - 1) / 4;
		for (int i = 0; i < points; i++) {
			int side = i / sideLength % 4;
			float step = 100f * (i % sideLength) / sideLength;
			float[][] corners = { { 50 + step, 50 }, { 150, 50 + step }, { 150 - step, 150 }, { 50, 150 - step } };
			trace[2 * i] = corners[side][0];
			trace[2 * i + 1] = corners[side][1];
		}
		return trace;
	}

	static float[] toView(ImageView view, float x, float y) {
		float[] point = { x, y };
		Matrix matrix = view.getImageMatrix();
		matrix.mapPoints(point);
		return point;
	}

	static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	static void assertColor(int expected, int actual, int tolerance) {
		for (int shift = 0; shift <= 16; shift += 8) {
			int difference = Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF));
			if (difference > tolerance) {
				throw new AssertionError(String.format("expected #%08X but was #%08X", expected, actual));
			}
		}
	}
}
