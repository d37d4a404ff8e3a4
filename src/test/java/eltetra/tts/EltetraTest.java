/*
 * Checks that the engine-start intent resolves to Eltetra and that this activity, created from its
 * declaration, is finishing right after create.
 */
package eltetra.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EltetraTest {

	@Test
	public void engineActivityIsDeclaredAndClosesAtOnce() throws Exception {
		Intent intent = new Intent("android.intent.action.START_TTS_ENGINE");
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertEquals(Eltetra.class.getName(), info.activityInfo.name);

		// Loads the class by the name the package manager reports, so the test follows the
		// manifest entry rather than a compile-time reference.
		Class<? extends Activity> declared = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(declared, intent).create().get();
		assertTrue(activity.isFinishing());
	}
}
