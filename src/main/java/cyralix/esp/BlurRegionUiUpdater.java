package cyralix.esp;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

/**
 * Runs on the main thread after a blur. It shows the result and returns the screen to save mode.
 */
class BlurRegionUiUpdater implements Runnable {
    final BlurRegionTask brt;

    // UI updater constructor
    BlurRegionUiUpdater(BlurRegionTask parentThread) {
        brt = parentThread;
    }

    @Override
    public void run() {
        brt.imageView.setImageBitmap(brt.activity.workingBitmap);
        brt.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((Button) brt.activity.findViewById(R.id.button1)).setText("Save Photo");
        ((Button) brt.activity.findViewById(R.id.button1)).setEnabled(true);
        ((SeekBar) brt.activity.findViewById(R.id.seekBar1)).setVisibility(View.VISIBLE);
        ((SeekBar) brt.activity.findViewById(R.id.seekBar1)).setProgress(50);;
        ((SeekBar) brt.activity.findViewById(R.id.seekBar1)).setEnabled(true);

        // Hide redundant options
        ((RadioButton) brt.activity.findViewById(R.id.radioButton1)).setVisibility(View.GONE);
        ((RadioButton) brt.activity.findViewById(R.id.radioButton2)).setVisibility(View.GONE);
        ((RadioButton) brt.activity.findViewById(R.id.radioButton3)).setVisibility(View.GONE);
        ((RadioButton) brt.activity.findViewById(R.id.radioButton4)).setVisibility(View.GONE);

        // Set last. The button now saves, and the next drag starts a new outline on the already
        // blurred image.
        brt.activity.imageReady = true;
    }
}
