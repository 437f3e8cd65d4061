// Stand-in for com.google.android.material (not served by any registry here), built on the framework: only the members this app calls.
package com.google.android.material.snackbar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar with a text and an optional action button, shown at the bottom of the nearest
 * FrameLayout (or the root) above the given view, and removed again by dismiss() or when its
 * action is clicked. The app shows only LENGTH_INDEFINITE bars.
 */
public class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;

    private final ViewGroup parent;
    private final LinearLayout bar;
    private final TextView text;
    private final Button action;

    private Snackbar(ViewGroup parent, CharSequence text) {
        this.parent = parent;
        bar = new LinearLayout(parent.getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(0xFF323232);
        this.text = new TextView(parent.getContext());
        this.text.setTextColor(Color.WHITE);
        this.text.setText(text);
        action = new Button(parent.getContext());
        action.setVisibility(View.GONE);
        bar.addView(this.text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(action);
    }

    /**
     * The duration is ignored, so the bar stays until dismiss() or its action. Snackbar hides
     * LENGTH_SHORT and LENGTH_LONG bars by itself.
     */
    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = null;
        // This takes the first FrameLayout going up. Snackbar instead stops at a CoordinatorLayout
        // or the window's content frame.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v instanceof FrameLayout) {
                parent = (ViewGroup) v;
                break;
            }
            if (v instanceof ViewGroup) parent = (ViewGroup) v;
        }
        return new Snackbar(parent, text);
    }

    public Snackbar setText(CharSequence text) {
        this.text.setText(text);
        return this;
    }

    public Snackbar setAction(CharSequence text, View.OnClickListener listener) {
        action.setText(text);
        action.setVisibility(listener == null ? View.GONE : View.VISIBLE);
        action.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        return this;
    }

    public Snackbar setAction(int resId, View.OnClickListener listener) {
        return setAction(parent.getContext().getText(resId), listener);
    }

    public void show() {
        if (bar.getParent() == null) {
            parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    public void dismiss() {
        parent.removeView(bar);
    }
}
