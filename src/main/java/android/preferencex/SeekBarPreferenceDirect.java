/*
 * A seek bar preference whose value equals the bar position; a stored 2.6 rounds to progress 3.
 */
package android.preferencex;

import android.content.Context;
import android.util.AttributeSet;

public class SeekBarPreferenceDirect extends SeekBarPreferenceBase {

	public SeekBarPreferenceDirect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected float toValue(int value) {
		return value;
	}

	protected int toProgress(float value) {
		return Math.round(value);
	}
}
