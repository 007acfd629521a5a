/*
 * Hosts the game screen: a FrameLayout holding a black engine view and the TouchControls overlay,
 * with a LayoutEditor added on top while the layout is edited. Each input-device callback rescans
 * all devices and switches the overlay between touch pad and gamepad mode. showSettings reads the
 * engine's settings array through nativeSettings and edits three entries in a dialog. On OK it
 * writes them back with nativeSettingSet, then tells the overlay to reload.
 */
package com.dalbenex.pes5;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.lorvolin.port135319.Entry;

// The game screen: the engine's view with the touch pad over it.
public class PES5Activity extends Activity implements InputManager.InputDeviceListener {

    static {
        // Runs when the class is first used, so the static native methods work even when called
        // before any activity exists, as the tests do.
        System.loadLibrary("pes5");
    }

    // engine settings indices
    private static final int OPACITY = 9, SENSITIVITY = 12, CAMERA = 13;

    private TouchControls controls;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        View game = new View(this);  // the engine renders here
        game.setBackgroundColor(Color.BLACK);
        // Child order matters: the game view is child 0, the overlay child 1, and an editor added
        // by showSettings becomes child 2, drawn over both.
        root.addView(game);
        controls = new TouchControls(this);
        root.addView(controls);
        setContentView(root);
        // A null handler delivers callbacks on this thread's looper. The listener reports only
        // changes, so the next line sets the starting state.
        getSystemService(InputManager.class).registerInputDeviceListener(this, null);
        onInputDeviceChanged(0);
        Entry.show(this);
    }

    @Override
    protected void onDestroy() {
        getSystemService(InputManager.class).unregisterInputDeviceListener(this);
        super.onDestroy();
    }

    @Override public void onInputDeviceAdded(int id) { onInputDeviceChanged(id); }
    @Override public void onInputDeviceRemoved(int id) { onInputDeviceChanged(id); }

    // a connected gamepad takes over from the touch pad
    @Override
    public void onInputDeviceChanged(int id) {
        boolean gamepad = false;
        // The id argument is ignored and every device is rescanned, so removing one gamepad keeps
        // pad mode on while any other gamepad or joystick remains.
        for (int d : InputDevice.getDeviceIds()) {
            // getDevice can return null for an id that went away between the two calls, and null
            // counts as no gamepad.
            InputDevice dev = InputDevice.getDevice(d);
            gamepad |= dev != null && (dev.supportsSource(InputDevice.SOURCE_GAMEPAD)
                || dev.supportsSource(InputDevice.SOURCE_JOYSTICK));
        }
        controls.setPad(gamepad);
    }

    // the overlay's tunings, written to the engine on OK, and the way into the layout editor
    void showSettings() {
        int[] s = nativeSettings();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        SeekBar opacity = slider(box, "Opacity", 20, 100, s[OPACITY]);
        SeekBar sensitivity = slider(box, "Sensitivity %", 50, 300, s[SENSITIVITY]);
        RadioGroup camera = new RadioGroup(this);
        for (String mode : new String[] {"Floating camera", "Fixed right stick", "Swipe camera"}) {
            RadioButton b = new RadioButton(this);
            b.setText(mode);
            camera.addView(b);
        }
        // s[CAMERA] picks the radio button by position, so it must be 0, 1 or 2, in the order of
        // the three modes above.
        camera.check(camera.getChildAt(s[CAMERA]).getId());
        box.addView(camera);
        new AlertDialog.Builder(this)
            .setTitle("Settings")
            .setView(box)
            .setPositiveButton("OK", (d, w) -> {
                nativeSettingSet(OPACITY, opacity.getProgress());
                nativeSettingSet(SENSITIVITY, sensitivity.getProgress());
                // Stores the checked button's position, the same 0 to 2 index that was read, not
                // its view id.
                nativeSettingSet(CAMERA, camera.indexOfChild(camera.findViewById(camera.getCheckedRadioButtonId())));
                controls.reloadSettings();
            })
            .setNeutralButton("Edit layout", (d, w) -> {
                // The editor goes into the same FrameLayout as the overlay, half its width and
                // centred at the top, and beginEdit runs only once it is attached.
                LayoutEditor editor = new LayoutEditor(this, controls);
                ((FrameLayout) controls.getParent()).addView(editor, new FrameLayout.LayoutParams(
                    controls.getWidth() / 2, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
                controls.beginEdit(editor);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    // a slider with a label that shows its value
    private SeekBar slider(LinearLayout box, String name, int min, int max, int value) {
        TextView label = new TextView(this);
        SeekBar bar = new SeekBar(this);
        bar.setMin(min);
        bar.setMax(max);
        // setMin and setMax come first, so setProgress clamps the value into range and the label
        // shows the clamped progress.
        bar.setProgress(value);
        label.setText(name + ": " + bar.getProgress());
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int p, boolean user) { label.setText(name + ": " + p); }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            @Override public void onStopTrackingTouch(SeekBar b) {}
        });
        box.addView(label);
        box.addView(bar);
        return bar;
    }

    static native int[] nativeSettings();
    static native void nativeSettingSet(int index, int value);
}
