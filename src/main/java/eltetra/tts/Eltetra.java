/*
 * An activity that finishes as soon as it is created, showing nothing.
 */
package eltetra.tts;

import android.app.Activity;
import android.os.Bundle;

public class Eltetra extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
