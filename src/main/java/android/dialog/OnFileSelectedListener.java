/*
 * Callback given the file when a clicked dialog entry is not a folder.
 */
package android.dialog;

import java.io.File;

public interface OnFileSelectedListener {

	void onFileSelected(File file);
}
