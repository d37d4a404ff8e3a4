/*
 * An activity that finishes as soon as it is created and shows nothing.
 */
package eltetra.tts;

import android.app.Activity;
import android.os.Bundle;

public class EngineEltetra extends Activity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		finish();
	}
}
