/*
 * Runs on the UI thread through the post from BlurRegionTask, after the task has put the blurred
 * bitmap in the activity's workingBitmap. It shows that bitmap, switches button1 back to saving
 * and resets the seekbar.
 */
package cyralix.esp;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

class BlurRegionUiUpdater implements Runnable {
    final BlurRegionTask blurTask;

    // UI updater constructor
    BlurRegionUiUpdater(BlurRegionTask blurTask) {
        this.blurTask = blurTask;
    }

    @Override
    public void run() {
        // workingBitmap already holds the blurred result, because the task assigns it before
        // posting this updater.
        blurTask.imageView.setImageBitmap(blurTask.activity.workingBitmap);
        blurTask.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((Button) blurTask.activity.findViewById(R.id.button1)).setText("Save Photo");
        ((Button) blurTask.activity.findViewById(R.id.button1)).setEnabled(true);
        ((SeekBar) blurTask.activity.findViewById(R.id.seekBar1)).setVisibility(View.VISIBLE);
        ((SeekBar) blurTask.activity.findViewById(R.id.seekBar1)).setProgress(50);
        ((SeekBar) blurTask.activity.findViewById(R.id.seekBar1)).setEnabled(true);

        // Hide redundant options
        ((RadioButton) blurTask.activity.findViewById(R.id.radioButton1)).setVisibility(View.GONE);
        ((RadioButton) blurTask.activity.findViewById(R.id.radioButton2)).setVisibility(View.GONE);
        ((RadioButton) blurTask.activity.findViewById(R.id.radioButton3)).setVisibility(View.GONE);
        ((RadioButton) blurTask.activity.findViewById(R.id.radioButton4)).setVisibility(View.GONE);

        // Set last. Once true, the touch handler accepts a new outline and extractRegion saves
        // instead of blurring again.
        blurTask.activity.imageReady = true;
    }
}
