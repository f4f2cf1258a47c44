/*
 * Waits on a background thread for every strip thread started by extractRegion, then posts
 * PostResultRunnable to the image view so the UI update runs on the UI thread. A failed join is
 * printed and it moves on.
 */
package cyralix.esp;

import android.widget.ImageView;

class ThreadJoinRunnable implements Runnable {
	
	final ExtractPhotoActivity activity; 
	final Thread[] threads;
	final ImageView imageView; 
	
	ThreadJoinRunnable(ExtractPhotoActivity activity,
			Thread[] threads, ImageView imageView) {
		super();
		this.activity = activity;
		this.threads = threads;
		this.imageView = imageView;
	}
	
	public void run() {
		for(Thread thread : threads){
			try {
				thread.join();
			} catch (Exception e) {
        		e.printStackTrace();
			}
		}
		imageView.post(new PostResultRunnable(this));
	}
}
