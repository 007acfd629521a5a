/*
 * Builds a horizontal row of a label, a 50 to 150 % slider, Reset and Done, tied to one
 * TouchControls. TouchControls calls select when a control is picked. Slider drags then call
 * setSelectedScale with false on each step and with true once on release. Done calls endEdit and
 * takes the panel out of its parent.
 */
package com.dalbenex.pes5;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

// Panel shown over the game while the touch pad layout is edited: the picked control, its scale,
// Reset and Done.
class LayoutEditor extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private final TouchControls controls;
    private final TextView name;
    private final SeekBar scale;
    /**
     * Index into TouchControls.NAMES, set by select. The slider stays disabled until then, so
     * onProgressChanged never reads it unset.
     */
    private int unit;

    LayoutEditor(Context c, TouchControls controls) {
        super(c);
        this.controls = controls;
        setBackgroundColor(0xc0202020);
        name = new TextView(c);
        name.setTextColor(0xffffffff);
        name.setText("Pick a control");
        addView(name);
        // the range radius() draws
        scale = new SeekBar(c);
        scale.setMin(50);
        scale.setMax(150);
        scale.setEnabled(false);  // until a control is picked
        scale.setOnSeekBarChangeListener(this);
        addView(scale, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button reset = new Button(c);
        reset.setText("Reset");
        reset.setOnClickListener(v -> controls.resetLayout());
        addView(reset);
        Button done = new Button(c);
        done.setText("Done");
        done.setOnClickListener(v -> {
            controls.endEdit();
            ((ViewGroup) getParent()).removeView(this);
        });
        addView(done);
    }

    void select(int u, int percent) {
        unit = u;
        scale.setEnabled(true);
        // This setProgress is not a user change, so onProgressChanged returns early and picking a
        // control does not write its scale back.
        scale.setProgress(percent);
        name.setText(TouchControls.NAMES[u] + " " + percent + "%");
    }

    @Override
    public void onProgressChanged(SeekBar b, int percent, boolean user) {
        if (!user) return;
        name.setText(TouchControls.NAMES[unit] + " " + percent + "%");
        controls.setSelectedScale(percent, false);
    }

    @Override public void onStartTrackingTouch(SeekBar b) {}

    @Override
    public void onStopTrackingTouch(SeekBar b) { controls.setSelectedScale(b.getProgress(), true); }
}
