/*
 * Builds a label and a SeekBar for each band of an Equalizer created on the Builder's session id.
 * Each bar spans the band level range and starts at level 0. Moving a bar sets that band's level,
 * and the Equalizer is released in onDestroy.
 */
package com.bullhead.equalizer;

import android.graphics.PorterDuff;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Local replacement for the equalizer library (not served by any registry here), with only the
 * members the app calls: one slider per band of an {@link Equalizer} on the given audio session;
 * moving a slider sets that band's level.
 */
public class EqualizerFragment extends Fragment {

    private int accentColor;
    private int audioSessionId;
    private Equalizer equalizer;

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xEE1E2530);
        equalizer = new Equalizer(0, audioSessionId);
        equalizer.setEnabled(true);
        short min = equalizer.getBandLevelRange()[0];
        short max = equalizer.getBandLevelRange()[1];
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            TextView label = new TextView(getContext());
            label.setTextColor(0xFFFFFFFF);
            label.setText((equalizer.getCenterFreq(band) / 1000) + " Hz");
            SeekBar bar = new SeekBar(getContext());
            bar.setTag(band);
            bar.setMax(max - min);
            // a new equalizer on the session starts flat
            bar.setProgress(-min);
            bar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            final short b = band;
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    equalizer.setBandLevel(b, (short) (progress + min));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            root.addView(label);
            root.addView(bar);
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (equalizer != null) equalizer.release();
    }

    public static class Builder {
        private int accentColor;
        private int audioSessionId;

        public Builder setAccentColor(int accentColor) {
            this.accentColor = accentColor;
            return this;
        }

        public Builder setAudioSessionId(int audioSessionId) {
            this.audioSessionId = audioSessionId;
            return this;
        }

        public EqualizerFragment build() {
            EqualizerFragment fragment = new EqualizerFragment();
            fragment.accentColor = accentColor;
            fragment.audioSessionId = audioSessionId;
            return fragment;
        }
    }
}
