/*
 * Checkbox that toggles a two-valued shuffle mode, kept in the default shared preferences under
 * "shuffle_state" with 0 as the default. Each check change flips between 0 and 1. Every change,
 * including setState, runs updateBtn, which saves the value, calls setShuffleState on the
 * PlaylistHolder instance and picks the icon.
 */
package ru.syvitro.dark.view;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import java.util.ArrayList;

import ru.syvitro.dark.R;
import ru.syvitro.dark.holder.PlaylistHolder;

public class ShuffleButton extends AppCompatCheckBox {

	private int state;

	public ShuffleButton(Context context) {
		super(context);
		init();
	}

	public ShuffleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ShuffleButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		int r = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("shuffle_state", 0);
		if (r != 0) {
			state = r;
		} else {
			state = 0;
		}

		updateBtn();

		// A value other than 0 or 1 is left unchanged by a click and is shown with the off icon.
		setOnCheckedChangeListener((buttonView, isChecked) -> {
			switch (state) {
				case 0:
					state = 1;
					break;
				case 1:
					state = 0;
					break;
			}
			updateBtn();
		});
	}

	private void updateBtn() {
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("shuffle_state", state).apply();
		// If no holder exists yet, one is created with an empty list so that setShuffleState has a
		// holder to act on. This already happens during construction, because init calls
		// updateBtn.
		PlaylistHolder holder = PlaylistHolder.getInstance(getContext());
		(holder == null ? PlaylistHolder.newInstance(getContext(), new ArrayList<>()) : holder).setShuffleState();

		int drawerId;
		switch (state) {
			case 0:
				drawerId = R.drawable.false_shuffle;
				break;
			case 1:
				drawerId = R.drawable.true_shuffle;
				break;
			default:
				drawerId = R.drawable.false_shuffle;
		}
		setButtonDrawable(getResources().getDrawable(drawerId));
	}

	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
		updateBtn();
	}

}
