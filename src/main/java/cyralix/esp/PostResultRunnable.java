package cyralix.esp;

import android.widget.ImageView;

/**
 * Runs on the UI thread after every strip thread has finished.
 */
class PostResultRunnable implements Runnable {

	 final ThreadJoinRunnable activity;

	 PostResultRunnable(final ThreadJoinRunnable activity) {
		 this.activity = activity;
	 }

	 /**
	  * Shows the finished result and closes the progress dialog.
	  */
	 public void run() {
		 this.activity.imageView.setImageBitmap(activity.activity.resultBitmap);
		 this.activity.imageView.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
		 this.activity.activity.progressDialog.dismiss();
	 }
}
