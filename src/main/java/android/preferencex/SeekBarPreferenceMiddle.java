/*
 * Maps progress to a percentage that is 100 at the middle of the range. Above the middle it grows
 * linearly; below it, it shrinks as a reciprocal, so it stays positive.
 */
package android.preferencex;

import android.content.Context;
import android.util.AttributeSet;

public class SeekBarPreferenceMiddle extends SeekBarPreference {	
	private static final String customns="http://custom.com";
	protected int middle;
	protected double scale;
	public SeekBarPreferenceMiddle(Context context, AttributeSet attrs) {
		super(context, attrs);
		middle = max_progress_value / 2;
		// With max 20 and a scale attribute of 3, middle is 10 and scale 0.3. Progress 20 gives
		// (10·0.3+1)·100 = 400, and progress 0 gives -1/(-3-1)·100 = 25.
		scale = 1.0 * Integer.parseInt(context.getString(attrs.getAttributeResourceValue(customns,"scale",0))) / middle;
	}
	@Override
	protected float ProgressToValue(int progress) {
		double result = (progress - middle) * scale;
		if (result < 0)
			result= -1 / (result -1);
		else
			result += 1;
		return (float) (100 * result);
	}
	@Override
	protected int ValueToProgress(float value) {
		double result = (double) value / 100;
		// This reverses the reciprocal branch: 25 gives 0.25, then -1/0.25+1 = -3, and -3/0.3+10 =
		// progress 0.
		if (result < 1)
			result= -1 / result + 1;
		else
			result -= 1;
		return (int) Math.round(result / scale + middle);
	}
}
