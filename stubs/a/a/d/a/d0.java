/*
 * Stand-in for the obfuscated support-library class a.a.d.a.d0, whose a(Activity, Intent) the
 * screens call to navigate up: it brings the parent screen back to the top of the task and
 * finishes the current one.
 */
package a.a.d.a;

import android.app.Activity;
import android.content.Intent;

public class d0 {
	public static void a(Activity activity, Intent upIntent) {
		upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(upIntent);
		activity.finish();
	}
}
