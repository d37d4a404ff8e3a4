/*
 * Supplies helpers the other tests use to build the engine's settings screen, open a preference
 * dialog as a tap would and search a dialog's views, and tests that screen. The test writes six
 * voice files, starts TtsService so the voices are known, then checks the fixed preferences, the
 * per-language category and one voice list's entries and default. Choosing a voice in that list
 * updates the preference, and the service then loads that voice.
 */
package eltetra.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class EngineSettingsTest {

	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	/** The settings screen as Android opens it from the engine's settings entry. */
	public static PreferenceFragment screen() {
		EngineSettings activity = Robolectric.buildActivity(EngineSettings.class).setup().get();
		// Idling commits the fragment transaction queued during setup before the fragment is
		// looked up by its container id.
		shadowOf(Looper.getMainLooper()).idle();
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Opens the preference's dialog as a tap on it does. */
	public static Dialog open(PreferenceFragment screen, DialogPreference preference) {
		// The screen is passed as the parent preference screen; idling lets the dialog be shown
		// before it is returned.
		preference.performClick(screen.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		return preference.getDialog();
	}

	/** The first view of the given type in the dialog. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		// Searches depth-first in child order; returns null when nothing matches.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void screenListsPreferencesAndAVoiceListPerLanguageGroup() throws Exception {
		File folder = TtsServiceTest.voiceFolder(temporary, "eng-USA-anna", "eng-USA-bet2", "eng-GBR-kate",
				"deu-DEU-hans", "deu-DEU-jan", "fra-FRA-lea");
		// anna gets its own detail, which its entry shows in brackets; the other voices keep
		// "detail of NAME".
		Files.writeString(new File(folder, "eng-USA-anna.voice").toPath(), "50% pitch\n");
		ServiceController<TtsService> controller = Robolectric.buildService(TtsService.class).create();
		TtsService service = controller.get();
		PreferenceFragment screen = screen();

		for (int key : new int[] { R.string.rate_key, R.string.volume_key, R.string.path_key, R.string.log_text_key })
			assertNotNull(screen.findPreference(service.getString(key)));
		PreferenceCategory category = (PreferenceCategory) screen.findPreference(service.getString(R.string.pref_language_key));
		String[] keys = new String[category.getPreferenceCount()];
		for (int i = 0; i < keys.length; i++)
			keys[i] = category.getPreference(i).getKey();
		// Only groups holding more than one voice get a list: fra-FRA-lea and eng-GBR-kate are
		// alone in their groups and have none; keys come sorted.
		assertArrayEquals(new String[] { "deu", "deu-DEU", "eng", "eng-USA" }, keys);

		ListPreference usa = (ListPreference) screen.findPreference("eng-USA");
		assertArrayEquals(new String[] { "anna (50% pitch)", "bet2 (detail of eng-USA-bet2)" }, usa.getEntries());
		// With nothing stored, the defaults are expected to be bet2 for eng-USA and hans for
		// deu-DEU.
		assertEquals("eng-USA-bet2", usa.getValue());
		assertEquals("deu-DEU-hans", ((ListPreference) screen.findPreference("deu-DEU")).getValue());

		// Item 0 is anna; idling lets the list dialog apply and store the choice.
		shadowOf((AlertDialog) open(screen, usa)).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("eng-USA-anna", usa.getValue());
		assertEquals("anna (50% pitch)", usa.getSummary().toString());
		// Loading eng-USA in the service now picks anna, so the settings screen and the service
		// read the same stored choice.
		service.onLoadLanguage("eng", "USA", "");
		assertEquals("anna", service.onGetLanguage()[2]);
		controller.destroy();
	}
}
