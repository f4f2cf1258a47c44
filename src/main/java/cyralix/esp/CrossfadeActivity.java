/*
 * Shows a loading spinner on creation and then crossfades it out while the content fades in. The
 * fade length is the platform's short animation time. Both handled menu items build the same
 * intent for MainActivity and hand it to d0.a.
 */
package cyralix.esp;

import a.a.d.a.d0;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class CrossfadeActivity extends Activity {

	private View contentView;
	private View spinnerView;
	private boolean showingContent;
	private int animationDuration;

	/**
	 * Swaps fading-out and fading-in views.
	 * 
	 * @param showContent
	 *            true to show the content, false to show the spinner
	 */
	private void crossfade(boolean showContent) {
		// One view fades in and the other fades out.
		final View showView = showContent ? contentView : spinnerView;
		final View hiddenView = showContent ? spinnerView : contentView;

		// setting the alpha to 0 causes it to be invisible
		showView.setAlpha(0f);
		// Alpha is zeroed before the view becomes visible, so it does not appear at full opacity
		// before the fade starts.
		showView.setVisibility(View.VISIBLE);
		// Clears any listener left on this view's animator by an earlier crossfade, so that
		// listener cannot set the view to GONE.
		showView.animate().alpha(1.0f).setDuration(animationDuration)
				.setListener(null);
		hiddenView.animate().alpha(0.0f).setDuration(animationDuration)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// The view is set to GONE only after the fade ends, so it stays visible
						// while fading out.
						hiddenView.setVisibility(View.GONE);
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crossfade);

		contentView = findViewById(R.id.content);
		spinnerView = findViewById(R.id.loading_spinner);
		contentView.setVisibility(View.GONE);
		spinnerView.setVisibility(View.VISIBLE);
		// True makes the first crossfade reveal the content.
		showingContent = true;
		animationDuration = getResources().getInteger(
				android.R.integer.config_shortAnimTime);

		crossfade(showingContent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_crossfade, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent i = null;
		if (id == android.R.id.home) {
			i = new Intent(this, MainActivity.class);

		} else if (id == R.id.action_toggle) {
			i = new Intent(this, MainActivity.class);

		} else {
			// Any other id returns here, so i is never null when it reaches d0.a.
			return super.onOptionsItemSelected(item);
		}

		d0.a(this, i);
		return true;
	}
}
