/*
 * Holds a float setting that the user edits with a seek bar in a dialog, leaving the mapping
 * between integer seek-bar progress and the float value to subclasses. The constructor reads the
 * format, max and default from attributes. onSetInitialValue loads the persisted or default value
 * and turns it into a starting progress. onCreateDialogView builds the dialog around that
 * progress. onDialogClosed maps the chosen progress back to a value, then persists it and shows it
 * in the summary.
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

public abstract class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	protected static final String androidns="http://schemas.android.com/apk/res/android";
	private SeekBar seekBar;
	private TextView valueText;
	private Context context;
	private String dialogMessage, format;
	private int progress_value;
	protected int max_progress_value;
	private float default_value;

	public SeekBarPreference(Context context, AttributeSet attrs) { 
		super(context,attrs); 
		this.context = context;

		// Each attribute is read as a resource id and resolved with getString, so text, max and
		// defaultValue must point to string resources. A max or default that does not parse as int
		// or float makes the constructor throw NumberFormatException.
		format = context.getString(attrs.getAttributeResourceValue(androidns,"text",0));
		max_progress_value = Integer.parseInt(context.getString(attrs.getAttributeResourceValue(androidns,"max",0)));
		default_value = Float.parseFloat(context.getString(attrs.getAttributeResourceValue(androidns,"defaultValue",0)));
		// The default is boxed as a Float, which is what the cast in onSetInitialValue expects
		// when restore is false.
		setDefaultValue(default_value);
	}

	@Override
	public void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);

		float initial_value = 0;
		// A stored value wins; default_value is used only when nothing has been persisted yet.
		if (restore)
			initial_value = getPersistedFloat(default_value);
		else
			initial_value = (Float) defaultValue;
		if (!restore)
			if (shouldPersist())
				persistFloat(initial_value);       		
		// progress_value caches the seek-bar position so onCreateDialogView can place the thumb on
		// the current value.
		progress_value = ValueToProgress(initial_value);

		// format must be a String.format pattern that takes one float argument.
		if (format != null)
			setSummary(String.format(format, initial_value));
	}

	protected abstract float ProgressToValue(int progress);
	protected abstract int ValueToProgress(float value);

	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6,6,6,6);

		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		if (dialogMessage != null) {
			TextView splashText = new TextView(context);
			splashText.setText(dialogMessage);
			layout.addView(splashText);
		}

		if (format != null) {
			valueText = new TextView(context);
			valueText.setGravity(Gravity.CENTER_HORIZONTAL);
			valueText.setTextSize(32);
			layout.addView(valueText, params);
		}

		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setMax(max_progress_value);
		seekBar.setProgress(progress_value);
		layout.addView(seekBar, params);

		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Only a positive result commits, so cancelling leaves both the persisted value and
			// progress_value unchanged.
			progress_value = seekBar.getProgress();
			float value = ProgressToValue(seekBar.getProgress());
			if (format != null)
				setSummary(String.format(format, value));
			if (shouldPersist())
				persistFloat(value);
		}
	}

	/**
	 * Shows the mapped value rather than the raw progress; valueText exists only when format is
	 * non-null, which matches this guard.
	 */
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		if (format != null)
			valueText.setText(String.format(format, ProgressToValue(value)));       
	}

	public void onStartTrackingTouch(SeekBar seek) {}
	public void onStopTrackingTouch(SeekBar seek) {}
}
