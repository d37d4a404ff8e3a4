/*
 * A dialog preference for picking a folder. The dialog lists the subfolders of currentPath, and
 * clicking an entry goes down into it or, through "..", up, relisting each time. currentPath
 * follows the browsed folder while savedPath holds the last confirmed value. OK persists
 * currentPath, and Cancel copies savedPath back so the next opening starts there. currentPath must
 * be set, normally by onSetInitialValue, before onCreateDialogView lists it.
 */
package android.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DialogChooseDirectory extends DialogPreference implements
		DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

	private static final Comparator<String> comparator = new CaseInsensitiveComparator();

	private Context context;

	private TextView pathView;

	private ListView listView;

	private String defaultPath;

	private String currentPath;

	private String savedPath;

	/**
	 * The name to highlight after relisting; it is recomputed on each click and is null unless the
	 * click moved up.
	 */
	private String selectedName;

	private OnFileSelectedListener listener;

	public DialogChooseDirectory(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.v("DialogChooseDirectory", "DialogChooseDirectory()");
		this.context = context;
		final String androidns = "http://schemas.android.com/apk/res/android";
		// The default is the external storage path with the defaultValue resource string appended;
		// for storage "/sdcard" and a resource "/x" it is "/sdcard/x".
		defaultPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + context.getString(attrs.getAttributeResourceValue(androidns, "defaultValue", 0));
		setDefaultValue(defaultPath);
	}

	private void listDirectory(String startPath) {
		File file = new File(startPath);
		// A missing path or a non-folder falls back to external storage when it is mounted,
		// otherwise to the system root after a toast naming the storage state. startPath is then
		// replaced so that currentPath names the folder actually listed.
		if (!file.exists() || !file.isDirectory()) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				file = Environment.getExternalStorageDirectory();
			} else {
				Toast.makeText(context,
						String.format("External storage state is '%s'", state),
						Toast.LENGTH_LONG).show();
				file = Environment.getRootDirectory();
			}
			startPath = file.getAbsolutePath();
		}
		currentPath = startPath;
		pathView.setText("Location: " + currentPath);
		File[] files = file.listFiles();
		List<String> list = new ArrayList<String>();
		// ".." is offered everywhere except the filesystem root, which has no parent.
		if (!currentPath.equals("/"))
			list.add("..");
		// listFiles gives null for a folder that the system refuses to list.
		for (File child : files != null ? files : new File[0]) {
			if (!child.isDirectory())
				continue;
			list.add(child.getName());
		}

		Collections.sort(list, comparator);
		populateList(list);
	}

	private void populateList(List<String> arrayList) {
		ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, arrayList);
		listView.setAdapter(arrayadapter);
		// When moving up, this scrolls to the folder just left; indexOf yields -1 when
		// selectedName is null or not in the list.
		listView.setSelection(arrayList.indexOf(selectedName));
		listView.setOnItemClickListener(this);
	}

	/**
	 * Joins the clicked name onto currentPath and resolves ".." through URI normalisation; the
	 * path-only URI constructor quotes spaces and other characters that a bare URI string refuses.
	 */
	public void handleItemClick(ListView list, View view, int position, long id) {
		String name = (String) list.getItemAtPosition(position);
		// At the root the prefix is dropped, so the join gives "/name" rather than "//name".
		String path = (currentPath.equals("/") ? "" : currentPath) + "/" + name;
		try {
			path = new URI(null, null, path, null).normalize().getPath();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Normalising "/a/b/.." yields "/a/", so a trailing slash is removed unless the whole path
		// is "/" (as from "/a/..").
		if (path.length() > 1 && path.charAt(path.length() - 1) == '/')
			path = path.substring(0, path.length() - 1);
		// When moving up, this keeps the child folder's name, the last segment of currentPath; for
		// "/a/b" up to "/a" it is "b", for "/a" up to "/" it is "a", and it is null when going down.
		selectedName = currentPath.length() > path.length() ? currentPath
				.substring(currentPath.lastIndexOf('/') + 1) : null;
		File file = new File(path);
		// Readable folders are relisted and unreadable ones only raise a short toast; an entry
		// that is not a folder goes to the listener when there is one.
		if (file.isDirectory()) {
			if (file.canRead())
				listDirectory(path);
			else
				Toast.makeText(context,
						String.format("Cannot read %s folder", path),
						Toast.LENGTH_SHORT).show();
		} else if (listener != null)
			listener.onFileSelected(file);
	}

	protected View onCreateDialogView() {
		LinearLayout linearlayout = new LinearLayout(context);
		linearlayout.setOrientation(LinearLayout.VERTICAL);
		linearlayout.setPadding(6, 6, 6, 6);
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		pathView = new TextView(context);
		linearlayout.addView(pathView);
		listView = new ListView(context);
		linearlayout.addView(listView, layoutparams);
		// Each opening rebuilds the views and relists currentPath, which after a Cancel is back at
		// savedPath.
		listDirectory(currentPath);
		return linearlayout;
	}

	/**
	 * OK stores the browsed path, which becomes the saved one; Cancel goes back to the last saved
	 * value.
	 */
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			setSummary(currentPath);
			if (shouldPersist())
				persistString(currentPath);
			savedPath = currentPath;
		} else {
			currentPath = savedPath;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		handleItemClick((ListView) parent, view, position, id);
	}

	public void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		String path = restore ? getPersistedString(defaultPath) : (String) defaultValue;
		if (!restore && shouldPersist()) {
			persistString(path);
		}
		savedPath = path;
		currentPath = path;
		setSummary(path);
	}
}
