package android.dialog;

import java.util.Comparator;

final class CaseInsensitiveComparator implements Comparator {

	public int compareIgnoreCase(String s, String s1) {
		// Both names are lowercased in the default locale before comparing.
		return s.toLowerCase().compareTo(s1.toLowerCase());
	}

	/**
	 * Only String elements may be passed; anything else throws ClassCastException.
	 */
	public int compare(Object obj, Object obj1) {
		return compareIgnoreCase((String) obj, (String) obj1);
	}
}
