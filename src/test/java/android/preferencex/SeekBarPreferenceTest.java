/*
 * Checks the three slider preferences by opening each one's dialog, moving its bar and closing it
 * with a chosen button, then reading the stored float and the summary. Cancelling leaves both
 * unchanged; confirming stores a value mapped from the bar position, and each mapping is pinned by
 * worked numbers below. Values are seeded in the default shared preferences before the screen is
 * built, so the sliders read them when created.
 */
package android.preferencex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import eltetra.tts.EngineSettingsTest;
import eltetra.tts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeekBarPreferenceTest {

	/**
	 * The sliders on the settings screen store into these same default preferences, so seeds
	 * written here are what they load.
	 */
	private final SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** Opens the slider's dialog, checks where the bar starts, moves it and closes the dialog. */
	private static void slide(PreferenceFragment screen, DialogPreference slider, int start, int progress, int button) {
		AlertDialog dialog = (AlertDialog) EngineSettingsTest.open(screen, slider);
		SeekBar bar = EngineSettingsTest.find(dialog.getWindow().getDecorView(), SeekBar.class);
		assertEquals(start, bar.getProgress());
		bar.setProgress(progress);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Resolves a preference key from its string resource id.
	 */
	private static String key(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void middleSliderIsCentredOn100AndScaledAtItsEnds() {
		preferences.edit().putFloat(key(R.string.rate_key), 50).commit();
		PreferenceFragment screen = EngineSettingsTest.screen();
		SeekBarPreferenceMiddle rate = (SeekBarPreferenceMiddle) screen.findPreference(key(R.string.rate_key));
		assertEquals("50%", rate.getSummary());

		// A stored 50 puts the middle slider's bar at 5; moving to 20 and cancelling must leave
		// 50.
		slide(screen, rate, 5, 20, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(50f, preferences.getFloat(key(R.string.rate_key), 0), 0);
		assertEquals("50%", rate.getSummary());

		// Confirming at 20, the top end, stores 300, three times the value at the centre step 10.
		slide(screen, rate, 5, 20, DialogInterface.BUTTON_POSITIVE);
		assertEquals(300f, preferences.getFloat(key(R.string.rate_key), 0), 0.001);
		// Step 0, the bottom end, stores 100/3, a third of the centre, shown as "33%".
		slide(screen, rate, 20, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(100f / 3, preferences.getFloat(key(R.string.rate_key), 0), 0.001);
		assertEquals("33%", rate.getSummary());
		// Step 10, the centre, stores exactly 100.
		slide(screen, rate, 0, 10, DialogInterface.BUTTON_POSITIVE);
		assertEquals(100f, preferences.getFloat(key(R.string.rate_key), 0), 0);
	}

	@Test
	public void directSliderStoresTheStepItself() {
		// For the direct slider the bar position is the stored value, so 37 starts the bar at 37.
		preferences.edit().putFloat(key(R.string.volume_key), 37).commit();
		PreferenceFragment screen = EngineSettingsTest.screen();
		SeekBarPreferenceDirect volume = (SeekBarPreferenceDirect) screen.findPreference(key(R.string.volume_key));

		slide(screen, volume, 37, 90, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(37f, preferences.getFloat(key(R.string.volume_key), 0), 0);
		assertEquals("37%", volume.getSummary());
		slide(screen, volume, 37, 55, DialogInterface.BUTTON_POSITIVE);
		assertEquals(55f, preferences.getFloat(key(R.string.volume_key), 0), 0);
		assertEquals("55%", volume.getSummary());
	}

	@Test
	public void linearSliderDoublesTheValueEachStep() {
		// Step n stores 512 × 2^n: step 1 gives 1024 and step 4 gives 8192; the seeded 3000 lies
		// between 2048 (step 2) and 4096 (step 3) and opens at step 3.
		preferences.edit().putFloat("linear", 3000).commit();
		PreferenceFragment screen = EngineSettingsTest.screen();
		// Built by hand with its own key and the rate slider's text, max and default resources,
		// since the settings screen declares no linear slider.
		SeekBarPreferenceLinear linear = new SeekBarPreferenceLinear(screen.getActivity(), Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.key, "linear")
				.addAttribute(android.R.attr.text, "@string/rate_text")
				.addAttribute(android.R.attr.max, "@string/rate_max")
				.addAttribute(android.R.attr.defaultValue, "@string/rate_value")
				.build());
		// Adding it to the screen attaches it to the fragment's preference manager, so it reads
		// and writes the default preferences and can open its dialog.
		screen.getPreferenceScreen().addPreference(linear);

		slide(screen, linear, 3, 1, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1024f, preferences.getFloat("linear", 0), 0);
		slide(screen, linear, 1, 4, DialogInterface.BUTTON_POSITIVE);
		assertEquals(8192f, preferences.getFloat("linear", 0), 0);
	}
}
