/*
 * A dialog preference that edits a float through a seek bar running from 0 to max. Subclasses map
 * between bar position and value with toValue and toProgress. The stored float becomes a progress
 * when the initial value is set, the dialog opens at that progress, and OK converts the bar
 * position back, persists it and refreshes the summary. When a text format is given, a large label
 * shows the formatted value while the bar moves.
 */
package android.preferencex;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public abstract class SeekBarPreferenceBase extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {

	private Context context;

	private TextView valueView;

	private SeekBar seekBar;

	private String summaryFormat;

	private String messageText;

	protected int max;

	private int progress;

	private float defaultValue;

	public SeekBarPreferenceBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		final String androidns = "http://schemas.android.com/apk/res/android";
		// text, max and defaultValue are each read as a resource reference, and the string it
		// names is used; max must parse as an int and defaultValue as a float.
		summaryFormat = context.getString(attrs.getAttributeResourceValue(androidns, "text", 0));
		max = Integer.parseInt(this.context.getString(attrs.getAttributeResourceValue(androidns, "max", 0)));
		defaultValue = Float.parseFloat(this.context.getString(attrs.getAttributeResourceValue(androidns, "defaultValue", 0)));
		setDefaultValue(defaultValue);
	}

	protected abstract float toValue(int progress);

	protected abstract int toProgress(float value);

	protected View onCreateDialogView() {
		LinearLayout linearlayout = new LinearLayout(context);
		linearlayout.setOrientation(LinearLayout.VERTICAL);
		linearlayout.setPadding(6, 6, 6, 6);
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (messageText != null) {
			TextView textview = new TextView(context);
			textview.setText(messageText);
			linearlayout.addView(textview);
		}
		// valueView is created only when there is a summary format, and onProgressChanged checks
		// that same condition before using it.
		if (summaryFormat != null) {
			valueView = new TextView(context);
			valueView.setGravity(Gravity.CENTER_HORIZONTAL);
			valueView.setTextSize(32F);
			linearlayout.addView(valueView, layoutparams);
		}
		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		// The maximum is set before the progress, so a stored progress above the seek bar's
		// default maximum of 100 is not clipped.
		seekBar.setMax(max);
		seekBar.setProgress(progress);
		linearlayout.addView(seekBar, layoutparams);
		return linearlayout;
	}

	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Keeping progress makes the next opening start where OK left the bar; Cancel leaves
			// it at the last confirmed position.
			progress = seekBar.getProgress();
			float value = toValue(seekBar.getProgress());
			if (summaryFormat != null)
				setSummary(String.format(summaryFormat, value));
			if (shouldPersist())
				persistFloat(value);
		}
	}

	public void onProgressChanged(SeekBar seekbar, int position, boolean fromUser) {
		if (summaryFormat != null)
			valueView.setText(String.format(summaryFormat, toValue(position)));
	}

	public void onSetInitialValue(boolean restore, Object value) {
		super.onSetInitialValue(restore, value);
		// A value restored from storage is used; otherwise value must be a Float, as the constructor
		// sets.
		float fvalue = restore ? getPersistedFloat(defaultValue) : (Float) value;
		if (!restore && shouldPersist())
			persistFloat(fvalue);
		progress = toProgress(fvalue);
		if (summaryFormat != null)
			setSummary(String.format(summaryFormat, fvalue));
	}

	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	public void onStopTrackingTouch(SeekBar seekbar) {
	}
}
