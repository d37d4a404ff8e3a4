/*
 * Orders strings by their lower-cased forms, so names that differ only in letter case sort next to
 * each other.
 */
package android.dialog;

import java.util.Comparator;

final class CaseInsensitiveComparator implements Comparator<String> {

	public int compareIgnoreCase(String first, String second) {
		return first.toLowerCase().compareTo(second.toLowerCase());
	}

	public int compare(String first, String second) {
		return compareIgnoreCase(first, second);
	}
}
