package cyralix.esp;

import android.app.Application;

/**
 * The application object named in the manifest. The screens read purchased; nothing in the app
 * buys anything, so it stays false.
 */
public class MyApplication extends Application {
	public static boolean purchased;
}
