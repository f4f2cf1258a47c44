package cyralix.esp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.widget.ImageView;

/**
 * Runs off the main thread. It blurs workingBitmap, keeps the blur only inside the outlined
 * polygon, and hands the result to the UI thread.
 */
class BlurRegionTask implements Runnable {
	final BlurGeneralRegionActivity activity;
	final ImageView imageView;

	// Task constructor
	BlurRegionTask(BlurGeneralRegionActivity callerActivity,
                   ImageView stylizedDisplay) {
		activity = callerActivity;
		imageView = stylizedDisplay;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// combineImages uses the same size so the mask lines up pixel for pixel with both bitmaps.
		int scaledHeight = activity.workingBitmap.getHeight();
		int scaledWidth = activity.workingBitmap.getWidth();

		Bitmap blurredBitmap = BitmapBlur.blur(
				activity.workingBitmap, 1.0f, 50);

		// Create a canvas
		Bitmap combineImages = Bitmap.createBitmap(scaledWidth, scaledHeight,
				activity.workingBitmap.getConfig());
		Canvas combineCanvas = new Canvas(combineImages);
		Canvas copyCanvas = new Canvas(blurredBitmap);

		// SRC_IN keeps blurred pixels only where the white path was drawn and leaves everything
		// else transparent.
		Paint copyPaint = new Paint();

		// Use PorterDuff Mode to choose the region of the filtered image.
		copyPaint.setXfermode(new PorterDuffXfermode(
				android.graphics.PorterDuff.Mode.SRC_IN));
		copyPaint.setAntiAlias(true);

		Path shapePath = new Path();
		// clear any lines and curves from the path, making it empty
		// this does NOT change the fill-type setting
		shapePath.reset();
		shapePath.setFillType(Path.FillType.EVEN_ODD);

		shapePath.moveTo(Math.round(activity.regionPoints[0].x),
				Math.round(activity.regionPoints[0].y));

		int i = 0;
		// Same visiting order as the touch handler, so the blurred area matches the previewed
		// outline.
		for (int j = activity.pointCount; j > 0;) {
			j--;
			i++;
			i = i % activity.pointCount;
			if (activity.regionPoints[i] != null) {

				shapePath.lineTo(
						Math.round(activity.regionPoints[i].x),
						Math.round(activity.regionPoints[i].y));
			}
		}

		shapePath.close();

		Paint circlePaint = new Paint();
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(Color.WHITE);
		combineCanvas.drawPath(shapePath, circlePaint);

		combineCanvas.drawBitmap(
				blurredBitmap, 0, 0, copyPaint);

		// Draw the original image with the blurred region on top.
		copyCanvas.drawBitmap(activity.workingBitmap, 0, 0, null);
		// blurredBitmap is overwritten with the sharp original, and then the masked blur goes on
		// top, so only the polygon ends up blurred.
		copyCanvas.drawBitmap(combineImages, 0, 0, null);

		// Update the interface.
		activity.workingBitmap = blurredBitmap;
		// Views may only be changed on the main thread, so the updater is queued there.
		imageView.post(new BlurRegionUiUpdater(BlurRegionTask.this));
	}
}
