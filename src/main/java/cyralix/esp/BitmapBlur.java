package cyralix.esp;

import android.graphics.Bitmap;

/**
 * Box blur: every pixel becomes the mean of the pixels within radius of it, in a square window,
 * with coordinates past the edges clamped to the nearest edge pixel.
 */
public class BitmapBlur {

	/**
	 * Returns a new mutable ARGB_8888 bitmap of the source scaled by scale and then blurred. The
	 * source is left unchanged.
	 */
	public static Bitmap blur(Bitmap source, float scale, int radius) {
		int width = Math.round(source.getWidth() * scale);
		int height = Math.round(source.getHeight() * scale);
		Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true)
				.copy(Bitmap.Config.ARGB_8888, true);

		int[] pixels = new int[width * height];
		int[] rowsBlurred = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// The window is separable: blurring the rows and then the columns averages the square.
		blurLines(pixels, rowsBlurred, height, width, width, 1, radius);
		blurLines(rowsBlurred, pixels, width, 1, height, width, radius);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Averages each of lines lines of length pixels; line l starts at l * lineStep and its pixels
	 * lie step apart. A running sum per channel moves along the line.
	 */
	private static void blurLines(int[] in, int[] out, int lines, int lineStep, int length,
			int step, int radius) {
		int window = 2 * radius + 1;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			int[] sums = new int[4];
			for (int i = -radius; i <= radius; i++) {
				add(sums, in[start + clamp(i, length) * step], 1);
			}
			for (int i = 0; i < length; i++) {
				out[start + i * step] = (sums[0] / window) << 24 | (sums[1] / window) << 16
						| (sums[2] / window) << 8 | sums[3] / window;
				add(sums, in[start + clamp(i - radius, length) * step], -1);
				add(sums, in[start + clamp(i + radius + 1, length) * step], 1);
			}
		}
	}

	private static void add(int[] sums, int pixel, int sign) {
		sums[0] += sign * (pixel >>> 24);
		sums[1] += sign * (pixel >> 16 & 0xFF);
		sums[2] += sign * (pixel >> 8 & 0xFF);
		sums[3] += sign * (pixel & 0xFF);
	}

	private static int clamp(int index, int length) {
		return Math.max(0, Math.min(length - 1, index));
	}
}
