/*
 * Runs on the UI thread once every strip thread has finished: it shows resultBitmap in the image
 * view and dismisses the progress dialog opened by extractRegion.
 */
package cyralix.esp;

import android.widget.ImageView;

class PostResultRunnable implements Runnable {

	 final ThreadJoinRunnable joinRunnable;

	 PostResultRunnable(final ThreadJoinRunnable joinRunnable) {
		 this.joinRunnable = joinRunnable;
	 }

	 public void run() {
		 this.joinRunnable.imageView.setImageBitmap(joinRunnable.activity.resultBitmap);
		 this.joinRunnable.imageView.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
		 this.joinRunnable.activity.progressDialog.dismiss();
	 }
}
