/*
 * Swaps a floating action button between a green save icon while the watched text is non-empty and
 * an accent-colored forward icon while it is empty. The two flags record which state was last
 * applied, so a click handler can choose save or forward.
 */
package com.belviria.movil.movilpost.widget;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belviria.movil.movilpost.R;

public class TextWatcherButton implements TextWatcher {

    public final FloatingActionButton fb;

    private boolean actionforward;
    private boolean actionSave;

    public TextWatcherButton(FloatingActionButton fb) {
        this.fb = fb;
    }

    public Resources getResources() {
        return fb.getResources();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Both flags are cleared first, so after any text change exactly one is true; before the
        // first change both are false.
        actionforward = false;
        actionSave = false;

        if (s.length() > 0) {
            fb.setImageResource(R.drawable.ic_action_save_light);
            actionSave = true;
            fb.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_green_dark)));
        } else {
            fb.setImageResource(R.drawable.ic_action_arrow_forward_light);
            actionforward = true;
            fb.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        }
    }

    public boolean isActionSave() {
        return actionSave;
    }

    public boolean isActionforward() {
        return actionforward;
    }
}
