/*
 * Checkbox that cycles a three-valued repeat mode and keeps it in the default shared preferences
 * under "repeat_state", defaulting to -1. Each check change advances the cycle from -1 to 0 to 1
 * and back to -1. Every state change, including setState, goes through updateBtn, which saves the
 * value and picks the matching drawable.
 */
package ru.syvitro.dark.view;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import ru.syvitro.dark.R;

public class RepeatButton extends AppCompatCheckBox {

	private int state;

	public RepeatButton(Context context) {
		super(context);
		init();
	}

	public RepeatButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RepeatButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		int r = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("repeat_state", -1);
		if (r != -1) {
			state = r;
		} else {
			state = -1;
		}

		updateBtn();

		// The checked flag is ignored and any toggle just advances the cycle. A value outside -1
		// to 1, set through setState, stays unchanged on a click but is shown with the no-repeat
		// icon.
		setOnCheckedChangeListener((buttonView, isChecked) -> {
			switch (state) {
				case -1:
					state = 0;
					break;
				case 0:
					state = 1;
					break;
				case 1:
					state = -1;
					break;
			}
			updateBtn();
		});
	}

	private void updateBtn() {
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("repeat_state", state).apply();
		int drawerId;
		switch (state) {
			case -1:
				drawerId = R.drawable.false_repeat;
				break;
			case 0:
				drawerId = R.drawable.true_repeat;
				break;
			case 1:
				drawerId = R.drawable.true_repeat_one;
				break;
			default:
				drawerId = R.drawable.false_repeat;
		}
		setButtonDrawable(getResources().getDrawable(drawerId));
	}

	public int getState() {
		return state;
	}

	/**
	 * Any int is accepted and saved to preferences as given.
	 */
	public void setState(int state) {
		this.state = state;
		updateBtn();
	}
}
