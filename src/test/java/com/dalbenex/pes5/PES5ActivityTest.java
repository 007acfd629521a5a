/*
 * Drives PES5Activity with synthetic multi-finger MotionEvents on a 1920x1080 landscape screen and
 * checks the lines logged under the PES5 tag. A pad line holds two button masks and four axes, a
 * swipe line two deltas, and a control line an index, position and scale. start fixes settings and
 * layout before each test. touch builds events from id, x, y triplets, engine returns the newest
 * line of a kind, and idle runs queued main-looper work.
 */
package com.dalbenex.pes5;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.AlertDialog;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLog.LogItem;
import org.robolectric.util.ReflectionHelpers;

// Jobs through PES5Activity on a 1920x1080 screen, the engine stand-in's default layout, where one
// shorter side is 1080 px: stick radius 118.8, camera reach 36 at sensitivity 300 %.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PES5ActivityTest {

    /**
     * Screen points of each control as fractions of 1920 by 1080: A is 0.86 × 1920 = 1651.2 across
     * and 0.8 × 1080 = 864 down. NOTHING is on no control, and CAMERA is where camera touches
     * start.
     */
    private static final float[] STICK = {230.4f, 777.6f}, A = {1651.2f, 864f}, B = {1785.6f, 691.2f},
        X = {1516.8f, 691.2f}, Y = {1651.2f, 518.4f}, START = {1056f, 972f}, BACK = {864f, 972f},
        LT = {115.2f, 237.6f}, RT = {1804.8f, 237.6f}, L3 = {422.4f, 453.6f}, R3 = {1382.4f, 453.6f},
        GEAR = {1843.2f, 75.6f}, WHITE = {1267.2f, 972f}, BLACK = {1401.6f, 972f},
        UP = {633.6f, 777.6f}, DOWN = {633.6f, 993.6f}, LEFT = {525.6f, 885.6f}, RIGHT = {741.6f, 885.6f},
        RSTICK = {1228.8f, 712.8f}, NOTHING = {576f, 324f}, CAMERA = {1200f, 300f};
    /**
     * No button and all axes at rest: first mask, second mask, left stick x and y, right stick x
     * and y.
     */
    private static final String IDLE = "pad 0 0 0.00 0.00 0.00 0.00";

    private ActivityController<PES5Activity> controller;
    private PES5Activity activity;

    // the engine lasts across tests: each starts from its default layout and settings
    @Before
    public void start() {
        // Written before the activity is built, so the overlay starts with opacity 100,
        // sensitivity 300 % and camera mode 0, floating.
        PES5Activity.nativeSettingSet(9, 100);
        PES5Activity.nativeSettingSet(12, 300);
        PES5Activity.nativeSettingSet(13, 0);
        controller = Robolectric.buildActivity(PES5Activity.class).setup();
        activity = controller.get();
        controls().resetLayout();
    }

    // The only test that gives a window focus, as Entry's toast is once per process.
    @Test
    public void startLaysOutPadFromEngineAndShowsEntryOnce() {
        // A finished activity that then gets focus must show no toast even after 2 s of queued
        // work.
        activity.finish();
        controller.windowFocusChanged(true);
        idle(2000);
        assertNull(ShadowToast.getTextOfLatestToast());

        // A second activity with focus answers touches at once, then shows the toast and the ready
        // log; a third leaves the toast count at 1.
        activity = Robolectric.buildActivity(PES5Activity.class).setup().windowFocusChanged(true).get();
        touch(ACTION_DOWN, 0, A[0], A[1]);
        assertEquals("pad 0 1 0.00 0.00 0.00 0.00", engine("pad"));
        idle(2000);
        assertEquals("SAMPLEPORTS.EXAMPLE", ShadowToast.getTextOfLatestToast());
        assertEquals("ready", last("AV-PORT-135319"));

        Robolectric.buildActivity(PES5Activity.class).setup().windowFocusChanged(true);
        idle(2000);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void eachControlSendsItsBitUntilLifted() {
        // Rows of position, expected first mask and second mask: START sets 16 in the first, A
        // sets 1 in the second, and the d-pad uses the low four bits of the first.
        Object[][] controls = {{A, 0, 1}, {B, 0, 2}, {X, 0, 4}, {Y, 0, 8}, {START, 16, 0}, {BACK, 32, 0},
            {L3, 64, 0}, {R3, 128, 0}, {LT, 0, 64}, {RT, 0, 128}, {WHITE, 0, 32}, {BLACK, 0, 16},
            {UP, 1, 0}, {DOWN, 2, 0}, {LEFT, 4, 0}, {RIGHT, 8, 0}};
        for (Object[] c : controls) {
            float[] at = (float[]) c[0];
            touch(ACTION_DOWN, 0, at[0], at[1]);
            assertEquals("pad " + c[1] + " " + c[2] + " 0.00 0.00 0.00 0.00", engine("pad"));
            touch(ACTION_UP, 0, at[0], at[1]);
            assertEquals(IDLE, engine("pad"));
        }
    }

    @Test
    public void fingersCombineAndEachReleasesOnlyItsControl() {
        touch(ACTION_DOWN, 0, A[0], A[1]);
        // 59.4 is half the 118.8 stick radius, so a point up and right of centre gives 0.50 on
        // both axes, with y positive upward.
        touch(pointer(ACTION_POINTER_DOWN, 1), 0, A[0], A[1], 1, STICK[0] + 59.4f, STICK[1] - 59.4f);
        touch(pointer(ACTION_POINTER_DOWN, 2), 0, A[0], A[1], 1, STICK[0] + 59.4f, STICK[1] - 59.4f, 2, START[0], START[1]);
        assertEquals("pad 16 1 0.50 0.50 0.00 0.00", engine("pad"));
        // 500 px right is beyond the radius, so x clamps to 1.00 and y falls to 0.00.
        touch(ACTION_MOVE, 0, A[0], A[1], 1, STICK[0] + 500f, STICK[1], 2, START[0], START[1]);
        assertEquals("pad 16 1 1.00 0.00 0.00 0.00", engine("pad"));
        // Lifting pointer index 0, finger id 0 on A, clears only A's bit; START and the stick
        // stay.
        touch(pointer(ACTION_POINTER_UP, 0), 0, A[0], A[1], 1, STICK[0] + 500f, STICK[1], 2, START[0], START[1]);
        assertEquals("pad 16 0 1.00 0.00 0.00 0.00", engine("pad"));
        // a touch on no control is dropped, and so are its moves
        touch(pointer(ACTION_POINTER_DOWN, 2), 1, STICK[0] + 500f, STICK[1], 2, START[0], START[1], 3, NOTHING[0], NOTHING[1]);
        touch(ACTION_MOVE, 1, STICK[0] + 500f, STICK[1], 2, START[0], START[1], 3, CAMERA[0], CAMERA[1]);
        assertEquals("pad 16 0 1.00 0.00 0.00 0.00", engine("pad"));
        // Cancel drops every finger still down, so the line returns to IDLE.
        touch(ACTION_CANCEL, 1, STICK[0] + 500f, STICK[1], 2, START[0], START[1]);
        assertEquals(IDLE, engine("pad"));
    }

    @Test
    public void gearReleasesPadAndSettingsReachEngineAndOverlay() {
        touch(ACTION_DOWN, 0, A[0], A[1]);
        // Touching the gear while A is held releases the whole pad and opens the settings dialog.
        touch(pointer(ACTION_POINTER_DOWN, 1), 0, A[0], A[1], 1, GEAR[0], GEAR[1]);
        assertEquals(IDLE, engine("pad"));
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(settings.isShowing());

        ViewGroup box = (ViewGroup) shadowOf(settings).getView();
        // The box holds the opacity label and slider at 0 and 1, sensitivity at 2 and 3, and the
        // camera group at 4.
        assertEquals("Opacity: 100", ((TextView) box.getChildAt(0)).getText().toString());
        ((SeekBar) box.getChildAt(1)).setProgress(60);
        ((SeekBar) box.getChildAt(3)).setProgress(150);
        RadioGroup camera = (RadioGroup) box.getChildAt(4);
        camera.check(camera.getChildAt(2).getId());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click and the dialog's dismissal run before the settings are read back.
        idle(100);
        int[] s = PES5Activity.nativeSettings();
        assertEquals("60 150 2", s[9] + " " + s[12] + " " + s[13]);

        // swipe camera at sensitivity 1.5: a reach of 86.4 px
        touch(ACTION_DOWN, 0, CAMERA[0], CAMERA[1]);
        // A swipe unit is 43.2 px at 300 %, and halving to 150 % doubles it to 86.4, so this move
        // is exactly 1.00.
        touch(ACTION_MOVE, 0, CAMERA[0] + 86.4f, CAMERA[1]);
        assertEquals("swipe 1.00 0.00", engine("swipe"));
    }

    @Test
    public void cameraModesFloatFixAndSwipe() {
        // floating: the anchor is where the finger lands, and follows past full reach
        touch(ACTION_DOWN, 0, CAMERA[0], CAMERA[1]);
        // Reach is 36 px at 300 %, so 18 px right gives 0.50.
        touch(ACTION_MOVE, 0, CAMERA[0] + 18f, CAMERA[1]);
        assertEquals("pad 0 0 0.00 0.00 0.50 0.00", engine("pad"));
        touch(ACTION_MOVE, 0, CAMERA[0] + 72f, CAMERA[1]);
        assertEquals("pad 0 0 0.00 0.00 1.00 0.00", engine("pad"));
        // The 72 px move dragged the anchor to +36, so this point is 0 across and 18 down: 0.00
        // and -0.50 with y upward.
        touch(ACTION_MOVE, 0, CAMERA[0] + 36f, CAMERA[1] + 18f);
        assertEquals("pad 0 0 0.00 0.00 0.00 -0.50", engine("pad"));
        touch(ACTION_UP, 0, CAMERA[0] + 36f, CAMERA[1] + 18f);
        assertEquals(IDLE, engine("pad"));

        // fixed: only the right stick's circle grabs the camera, measured from its centre
        cameraMode(1);
        touch(ACTION_DOWN, 0, CAMERA[0], CAMERA[1]);
        touch(ACTION_MOVE, 0, CAMERA[0] + 18f, CAMERA[1]);
        assertEquals(IDLE, engine("pad"));
        touch(ACTION_UP, 0, CAMERA[0] + 18f, CAMERA[1]);
        // Landing 18 px right of the right stick's centre gives 0.50 at once, with no move needed.
        touch(ACTION_DOWN, 0, RSTICK[0] + 18f, RSTICK[1]);
        assertEquals("pad 0 0 0.00 0.00 0.50 0.00", engine("pad"));
        touch(ACTION_UP, 0, RSTICK[0] + 18f, RSTICK[1]);

        // swipe: each move sends the motion since the last event, 43.2 px a unit
        cameraMode(2);
        touch(ACTION_DOWN, 0, CAMERA[0], CAMERA[1]);
        touch(ACTION_MOVE, 0, CAMERA[0] + 43.2f, CAMERA[1]);
        assertEquals("swipe 1.00 0.00", engine("swipe"));
        // The delta since the previous move is 43.2 right and 43.2 down, giving 1.00 and -1.00.
        touch(ACTION_MOVE, 0, CAMERA[0] + 86.4f, CAMERA[1] + 43.2f);
        assertEquals("swipe 1.00 -1.00", engine("swipe"));
    }

    @Test
    public void layoutEditorMovesScalesAndResetsControls() {
        touch(ACTION_DOWN, 0, GEAR[0], GEAR[1]);
        // The neutral button adds the editor as child 2 of the root.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(100);
        LayoutEditor editor = (LayoutEditor) root().getChildAt(2);

        touch(ACTION_DOWN, 0, A[0], A[1]);
        // In edit mode a touch on A picks it instead of pressing it, and the editor shows its name
        // and scale.
        assertEquals("A 100%", ((TextView) editor.getChildAt(0)).getText().toString());
        touch(ACTION_MOVE, 0, A[0] - 96f, A[1]);
        // Control 1 is A. 96 px left moves it from 1651.2 to 1555.2, which is 0.810 of 1920, and y
        // stays 864 / 1080 = 0.800. The saved flag appears only when the finger lifts.
        assertEquals("control 1 0.810 0.800 1.00", engine("control"));
        touch(ACTION_UP, 0, A[0] - 96f, A[1]);
        assertEquals("control 1 0.810 0.800 1.00 saved", engine("control"));

        SeekBar scale = (SeekBar) editor.getChildAt(1);
        // Touching the slider's right end sets 150 %, sent live as scale 1.50. The release then
        // logs it again with saved.
        scale.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, scale.getWidth(), 10, 0));
        assertEquals("control 1 0.810 0.800 1.50", engine("control"));
        scale.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_UP, scale.getWidth(), 10, 0));
        assertEquals("control 1 0.810 0.800 1.50 saved", engine("control"));
        assertEquals("A 150%", ((TextView) editor.getChildAt(0)).getText().toString());

        // Child 2 is Reset: the engine logs the reset and the label falls back to A 100%.
        editor.getChildAt(2).performClick();
        assertEquals("controls reset", engine("controls"));
        assertEquals("A 100%", ((TextView) editor.getChildAt(0)).getText().toString());

        // Child 3 is Done: the editor leaves the root, and touching A presses it again.
        editor.getChildAt(3).performClick();
        assertNull(editor.getParent());
        touch(ACTION_DOWN, 0, A[0], A[1]);
        assertEquals("pad 0 1 0.00 0.00 0.00 0.00", engine("pad"));
    }

    @Test
    public void gamepadHidesPadUntilItIsGone() {
        // A is held when the gamepad arrives, and the switch to gamepad mode releases it.
        touch(ACTION_DOWN, 0, A[0], A[1]);
        InputManager input = activity.getSystemService(InputManager.class);
        shadowOf(input).addInputDevice(InputDeviceBuilder.newBuilder().setId(7)
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        inputDevices(1, 7);
        assertEquals(IDLE, engine("pad"));

        // one started with the gamepad connected: only the gear answers
        activity = Robolectric.buildActivity(PES5Activity.class).setup().get();
        // This activity's own scan in onCreate found device 7, with no listener callback needed.
        touch(ACTION_DOWN, 0, A[0], A[1]);
        assertEquals(IDLE, engine("pad"));
        touch(pointer(ACTION_POINTER_DOWN, 1), 0, A[0], A[1], 1, GEAR[0], GEAR[1]);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // With device 7 gone no gamepad remains, so the next touch on A is pressed again.
        shadowOf(input).removeInputDevice(7);
        inputDevices(2, 7);
        touch(ACTION_DOWN, 0, A[0], A[1]);
        assertEquals("pad 0 1 0.00 0.00 0.00 0.00", engine("pad"));
    }

    // what InputManager does when a device comes (1) or goes (2)
    private void inputDevices(int what, int id) {
        // Calls a private InputManagerGlobal method by reflection so registered listeners get the
        // device message; idle then delivers it.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
            from(int.class, what), from(int.class, id));
        idle(100);
    }

    private void cameraMode(int mode) {
        PES5Activity.nativeSettingSet(13, mode);
        // reloadSettings makes the overlay use the new mode, as the dialog's OK button does.
        controls().reloadSettings();
    }

    private TouchControls controls() {
        return (TouchControls) root().getChildAt(1);
    }

    private ViewGroup root() {
        // The FrameLayout passed to setContentView is the content view's first child.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static int pointer(int action, int index) {
        // Puts the pointer index into the action bits: ACTION_POINTER_DOWN with index 1 becomes 5
        // | 1 << 8 = 0x105.
        return action | index << ACTION_POINTER_INDEX_SHIFT;
    }

    // pointers as id, x, y
    private void touch(int action, float... p) {
        // p holds flat triplets of pointer id, x and y; two fingers take six floats and give n =
        // 2.
        int n = p.length / 3;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = (int) p[i * 3];
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = p[i * 3 + 1];
            coords[i].y = p[i * 3 + 2];
        }
        // Zero times, meta and button states, precision 1 and a touchscreen source. Dispatching
        // through the activity passes the event down its view tree to the overlay.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    // the engine's last log line of a kind: pad, swipe, control
    private static String engine(String kind) {
        String msg = null;
        // Keeps overwriting, so the newest matching line wins; returns null if none matches.
        for (LogItem l : ShadowLog.getLogsForTag("PES5")) if (l.msg.startsWith(kind)) msg = l.msg;
        return msg;
    }

    private static String last(String tag) {
        List<LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Throws if the tag has no log at all.
        return logs.get(logs.size() - 1).msg;
    }

    private static void idle(long ms) {
        // Advances the main looper's clock, running posted and delayed work due within that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
