/*
 * Drives the folder chooser preference through its dialog under Robolectric. A temporary folder
 * tree is stored as the chosen path, the settings screen is built, and list clicks walk into and
 * out of subfolders while the heading and the entries are checked. The private helpers share the
 * dialog and list fields, so open must run before location, items, click or close, and each
 * reopening replaces both. Confirming stores the folder and sets the summary; cancelling keeps the
 * stored path.
 */
package android.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import eltetra.tts.EngineSettingsTest;
import eltetra.tts.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogChooseDirectoryTest {

	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	private PreferenceFragment screen;
	private DialogChooseDirectory chooser;
	/**
	 * Set by open and replaced on each reopening; the helpers below read them without checking for
	 * null.
	 */
	private AlertDialog dialog;
	private ListView list;

	private void open() {
		dialog = (AlertDialog) EngineSettingsTest.open(screen, chooser);
		list = EngineSettingsTest.find(dialog.getWindow().getDecorView(), ListView.class);
	}

	private String location() {
		// The heading is expected to be the first child of the list's parent, a TextView reading
		// "Location: " followed by the shown path.
		return ((TextView) ((ViewGroup) list.getParent()).getChildAt(0)).getText().toString();
	}

	private List<Object> items() {
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			items.add(list.getItemAtPosition(i));
		return items;
	}

	private void click(String name) {
		// indexOf gives -1 for a name that is not listed, and that -1 is passed on as the
		// position.
		int position = items().indexOf(name);
		list.performItemClick(null, position, position);
	}

	private void close(int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper lets the dismissal and the preference callbacks queued by the
		// button run before the stored value is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browsesSortedFoldersAndStoresTheOneChosen() throws Exception {
		// Marks external storage as mounted; the last assertion expects the external storage
		// directory as the location once the stored folder is gone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = temporary.newFolder("root");
		for (String name : new String[] { "beta", "Alpha", "gamma", "two words" })
			new File(root, name).mkdir();
		// A plain file is added so the listing shows that files are left out.
		new File(root, "file.txt").createNewFile();
		String key = RuntimeEnvironment.getApplication().getString(R.string.path_key);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, root.getPath()).commit();
		screen = EngineSettingsTest.screen();
		chooser = (DialogChooseDirectory) screen.findPreference(key);

		open();
		assertEquals("Location: " + root.getPath(), location());
		// ".." comes first, then folders ignoring case, so "Alpha" precedes "beta"; file.txt is
		// absent.
		assertEquals(Arrays.asList("..", "Alpha", "beta", "gamma", "two words"), items());
		click("beta");
		assertEquals("Location: " + root.getPath() + "/beta", location());
		click("..");
		assertEquals("Location: " + root.getPath(), location());
		// Going back up selects the folder just left: beta is at index 2, after ".." and Alpha.
		assertEquals(2, list.getSelectedItemPosition());
		click("two words");
		click("..");
		assertEquals("Location: " + root.getPath(), location());
		// Likewise "two words" is reselected at index 4.
		assertEquals(4, list.getSelectedItemPosition());
		click("gamma");
		close(DialogInterface.BUTTON_POSITIVE);
		String gamma = root.getPath() + "/gamma";
		assertEquals(gamma, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null));
		assertEquals(gamma, chooser.getSummary().toString());

		open();
		// Moving up and then cancelling must not keep the move: reopening still shows gamma, the
		// stored path.
		click("..");
		close(DialogInterface.BUTTON_NEGATIVE);
		open();
		assertEquals("Location: " + gamma, location());
		close(DialogInterface.BUTTON_NEGATIVE);

		// With the stored folder deleted, opening falls back to the external storage directory.
		new File(gamma).delete();
		open();
		assertEquals("Location: " + Environment.getExternalStorageDirectory().getAbsolutePath(), location());
	}
}
