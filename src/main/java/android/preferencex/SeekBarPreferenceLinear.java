/*
 * Maps progress exponentially, so each step doubles the value and progress 1 maps to 1024. For
 * example, progress 3 gives 1024·4 = 4096, and log2(4096/1024)+1 maps back to 3.
 */
package android.preferencex;

import android.content.Context;
import android.util.AttributeSet;

public class SeekBarPreferenceLinear extends SeekBarPreference {
	public SeekBarPreferenceLinear(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected float ProgressToValue(int progress) {
		return 1024 * (float) Math.pow(2, progress - 1);
	}
	@Override
	protected int ValueToProgress(float value) {
		return (int) Math.round(Math.log(value / 1024) / Math.log(2) + 1);
	}
}
