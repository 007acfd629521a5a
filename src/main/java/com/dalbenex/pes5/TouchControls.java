/*
 * Draws a virtual gamepad as a View and turns multi-touch into pad state for the native game. A
 * finger landing is hit-tested into a role and stored in a slot. Later moves update the sticks or
 * camera from that slot, and lifting it clears what it held and compacts the slots. After each
 * down, up or move, send pushes the whole state of buttons, analog bits and both sticks. Unit
 * positions and scales are read from native code. An edit mode redirects touches to drag and
 * resize units and writes them back. Settings supply opacity, camera mode and sensitivity.
 */
package com.dalbenex.pes5;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

// On-screen touch pad drawn over the game. Every finger is tracked from down to
// up with the role it grabbed, and the combined pad state (stick deflection, held
// buttons, analog buttons) is sent to the native side after each touch event.
class TouchControls extends View {

    // game-side pad bits
    private static final int BIT_START = 1 << 4;
    /**
     * These bits are OR'd into buttons together with the D-pad arrow bits 1, 2, 4 and 8, so the
     * arrows use bits 0-3 and these use bits 4-7 without overlap.
     */
    private static final int BIT_BACK = 1 << 5;
    private static final int LEFT_THUMB = 1 << 6;
    private static final int RIGHT_THUMB = 1 << 7;

    // control units, each with its own position and scale
    static final int UNITS = 16;
    /**
     * Indexed by the unit constants below, so its order must match them: NAMES[STICK] is "STICK"
     * and NAMES[RSTICK] is "RIGHT STICK".
     */
    static final String[] NAMES = {
        "STICK", "A", "B", "X", "Y", "D-PAD", "START", "BACK",
        "LT", "RT", "L3", "R3", "SETTINGS", "WHITE", "BLACK", "RIGHT STICK"
    };

    /**
     * Unit ids index ux, uy, scale and art, and pick the x, y, scale triple read from
     * nativeControls.
     */
    static final int STICK = 0, A = 1, B = 2, X = 3, Y = 4, DPAD = 5, START = 6, BACK = 7;
    static final int LT = 8, RT = 9, L3 = 10, R3 = 11, GEAR = 12, WHITE = 13, BLACK = 14;
    // right stick, only shown and grabbable in fixed camera mode
    static final int RSTICK = 15;

    // what an incoming finger means
    private static final int ROLE_STICK = 0;     // left stick
    private static final int ROLE_CAMERA = 1;    // camera (right stick or swipe)
    private static final int ROLE_GEAR = 2;      // opens Settings
    /**
     * Roles are decoded by testing ROLE_ARROW, then ROLE_ROUND, then ROLE_FACE from the top down.
     * So 32 is arrow index 2 (LEFT) and 22 is ROUND index 2 (LT); ROUND's eight entries end at 27,
     * below the arrow range.
     */
    private static final int ROLE_FACE = 10;     // 10 + face index (A,B,X,Y)
    private static final int ROLE_ROUND = 20;    // 20 + ROUND index (START..BLACK)
    private static final int ROLE_ARROW = 30;    // 30 + arrow index (UP,DOWN,LEFT,RIGHT)

    // D-pad arrow bits
    private static final int UP = 1;
    private static final int DOWN = 2;
    private static final int LEFT = 4;
    private static final int RIGHT = 8;

    /**
     * Marks no hit, no selection and no drag, and in ROUND_ANALOG marks a unit that has no analog
     * bit.
     */
    private static final int NONE = -1;

    // camera modes
    private static final int FLOATING = 0;
    private static final int FIXED = 1;
    private static final int SWIPE = 2;

    /**
     * image draws a square of half side r * ART, so a control with a 40 px touch radius is painted
     * 104 px wide.
     */
    private static final float ART = 1.3f;  // unit art padded so the painted glyph reads at nearly the control's size
    /**
     * down ignores an eleventh finger, and that finger's later moves and lift find no slot.
     */
    private static final int MAX = 10;      // fingers tracked at once

    // units drawn as round buttons
    private static final int[] ROUND = {START, BACK, LT, RT, L3, R3, WHITE, BLACK};
    /**
     * Parallel to ROUND: a zero entry means the unit is held as an analog button, whose bit comes
     * from ROUND_ANALOG at the same index; index 2 (LT) has bit 0 and analog bit 6.
     */
    private static final int[] ROUND_BIT =
        {BIT_START, BIT_BACK, 0, 0, LEFT_THUMB, RIGHT_THUMB, 0, 0};
    private static final int[] ROUND_ANALOG =
        {NONE, NONE, 6 /*LT*/, 7 /*RT*/, NONE, NONE, 5 /*WHITE*/, 4 /*BLACK*/};

    // analog button bit indices
    private static final int AN_A = 0, AN_B = 1, AN_X = 2, AN_Y = 3, AN_BLACK = 4,
                             AN_WHITE = 5, AN_LT = 6, AN_RT = 7;

    private static final int[] FACE_ANALOG = {AN_A, AN_B, AN_X, AN_Y};
    private static final int[] ARROW_BIT = {UP, DOWN, LEFT, RIGHT};
    /**
     * Offsets use screen coordinates where y grows downward; arrowX and arrowY scale them by the
     * D-pad size.
     */
    private static final float[][] DIRS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}}; // up down left right

    // per-finger state
    private final int[] ids = new int[MAX];
    private final int[] roles = new int[MAX];
    /**
     * Last reported position of each finger; swipe mode takes its per-event motion from these.
     */
    private final float[] fx = new float[MAX], fy = new float[MAX];
    private final float[] ox = new float[MAX], oy = new float[MAX]; // centre each finger is measuring from
    /**
     * Count of live slots. Slots 0..fingers-1 of ids, roles, fx, fy, ox and oy hold tracked
     * pointers, and up moves the last slot into a freed one, so slot order is not kept.
     */
    private int fingers;

    private float lx, ly, rx, ry;     // stick deflection, -1..1, y up
    private int buttons;              // held digital bits: D-pad arrows, START, BACK, thumbs
    private int analog;               // held analog buttons: bit0..3 = A,B,X,Y, then BLACK, WHITE, LT, RT
    private boolean pad;              // a gamepad owns input; don't steal it
    /**
     * Set only when a floating-mode camera finger lands, and cleared when any camera finger lifts;
     * onDraw shows the floating knob only while it is set.
     */
    private boolean camHeld;

    // floating anchor for the right stick
    private float camX, camY;

    // tuning from Settings, clamped to range
    private int opacity = 100;
    private int cameraMode = FLOATING;
    private float sensitivity = 3f;

    /**
     * ux and uy are fractions of the view width and height (cx and cy multiply them back); scale
     * multiplies each unit's base radius.
     */
    private final float[] ux = new float[UNITS], uy = new float[UNITS];
    private final float[] scale = new float[UNITS];
    /**
     * No entries are loaded for STICK or RSTICK, so they stay null; sticks are drawn from stickArt
     * and knobArt instead.
     */
    private final Bitmap[][] art = new Bitmap[UNITS][2]; // [unit][0 off, 1 on]
    private final Bitmap[][] arrowArt = new Bitmap[4][2];
    private Bitmap stickArt;
    private Bitmap[] knobArt = new Bitmap[2];
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dst = new RectF();
    private final PES5Activity activity;

    TouchControls(PES5Activity a) {
        super(a);
        activity = a;
        ring.setStyle(Paint.Style.STROKE);
        // Bitmaps are decoded once here; layout and settings come from native code and are
        // reloaded later through the same methods.
        load();
        reloadLayout();
        reloadSettings();
    }

    // positions live natively, as x, y, scale per unit
    void reloadLayout() {
        // The array is read as flat x, y, scale triples per unit. A null result keeps the current
        // layout.
        float[] l = nativeControls();
        if (l == null) return;
        for (int i = 0; i < UNITS; i++) {
            // A short array fills only the units it covers: a length of 30 fills units 0-9,
            // because unit 10 would need index 32.
            if (i * 3 + 2 >= l.length) break;
            ux[i] = l[i * 3];
            uy[i] = l[i * 3 + 1];
            scale[i] = l[i * 3 + 2];
        }
        invalidate();
    }

    void reloadSettings() {
        // Settings index 9 is opacity in percent, clamped to 20-100, and index 13 is the camera
        // mode, clamped to 0-2. Index 12 is divided by 100 and clamped to 0.5-3.0, so 150 gives
        // sensitivity 1.5. Higher sensitivity shortens the finger travel needed for full
        // deflection.
        int[] s = PES5Activity.nativeSettings();
        if (s == null) return;
        opacity = Math.max(20, Math.min(s[9], 100));
        cameraMode = Math.max(FLOATING, Math.min(s[13], SWIPE));
        sensitivity = Math.max(0.5f, Math.min(s[12] / 100f, 3.0f));
        invalidate();
    }

    /**
     * Connecting a gamepad zeroes and sends all touch state so nothing stays held. hitRole then
     * accepts only the gear, and onDraw draws only the gear.
     */
    void setPad(boolean connected) {
        if (pad == connected) return;
        pad = connected;
        if (connected) releaseAll();
        invalidate();
    }

    /**
     * Forgets every finger at once rather than releasing them one by one, zeroes the sticks and
     * bits, and sends immediately. Cancel, the gear, a pad connecting and edit mode all go through
     * here.
     */
    void releaseAll() {
        fingers = 0;
        lx = ly = rx = ry = 0f;
        buttons = analog = 0;
        camHeld = false;
        send();
        invalidate();
    }

    // ---- layout editor ----

    private boolean editing;
    /**
     * dragId is the pointer moving the unit in drag. selected is the unit with the thick ring, the
     * one setSelectedScale resizes.
     */
    private int dragId = NONE, selected = NONE, drag = NONE;   // unit or NONE
    /**
     * Offset from the unit centre to the grabbing finger, so the unit keeps its position relative
     * to the finger instead of jumping its centre under it.
     */
    private float grabX, grabY;
    private LayoutEditor editor;

    void beginEdit(LayoutEditor e) {
        // Held touch input is cleared before touches are redirected to editTouch, because no up
        // would reach down and up afterward.
        releaseAll();
        editor = e;
        editing = true;
        drag = NONE;
        selected = NONE;
        invalidate();
    }

    void endEdit() {
        editing = false;
        selected = drag = NONE;
        editor = null;
        invalidate();
    }

    void setSelectedScale(int percent, boolean done) {
        if (selected < 0) return;
        // A percent of 120 stores 1.2. radius clamps the value to 0.5-1.5 when it is used, not
        // here. done is passed to native code as its save flag.
        scale[selected] = percent / 100f;
        nativeControlSet(selected, ux[selected], uy[selected], scale[selected], done);
        invalidate();
    }

    void resetLayout() {
        nativeControlsReset();
        reloadLayout();
        // After the native reset, the selected unit's new scale is pushed to the editor so its
        // control shows the restored size.
        if (editor != null && selected >= 0) editor.select(selected, Math.round(scale[selected] * 100));
    }

    /**
     * Sizes are fractions of the shorter view side, so controls keep their proportions in either
     * orientation.
     */
    private float side() { return Math.min(getWidth(), getHeight()); }

    private float cx(int u) { return ux[u] * getWidth(); }
    private float cy(int u) { return uy[u] * getHeight(); }

    // touch region only — the art is padded so its glyph reads at nearly this size, but
    // drawing and grabbing must agree or the control looks smaller than it taps
    private float radius(int u) {
        float s = Math.max(0.5f, Math.min(scale[u], 1.5f));
        float unit = switch (u) {
            case STICK, RSTICK -> 0.110f;
            case GEAR -> 0.0322f * ART;
            case A, B, X, Y -> 0.075f;
            case DPAD -> 0.057f;
            case LT, RT -> 0.060f;
            default -> 0.052f;
        };
        // On a 1080 px short side at scale 1.0, A gets 0.075 * 1080 = 81 px and the stick gets
        // about 119 px.
        return side() * s * unit;
    }
    /**
     * Each arrow sits 0.10 * side * D-pad scale from the D-pad centre, which is 108 px on a 1080
     * px side at scale 1.0.
     */
    private float arrowX(int a) { return cx(DPAD) + DIRS[a][0] * side() * scale[DPAD] * 0.10f; }
    private float arrowY(int a) { return cy(DPAD) + DIRS[a][1] * side() * scale[DPAD] * 0.10f; }

    private float camReach() {
        // Distance for full camera deflection in floating and fixed modes. A 1080 px side at scale
        // 1.0 and sensitivity 3 gives 36 px. The RSTICK scale applies even in floating mode.
        return side() * scale[RSTICK] * 0.10f / sensitivity;
    }

    private void load() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;  // never let density rescale the art over the layout math

        // Each row is unit, off art, on art. The STICK row has zero ids and is skipped by the
        // loop.
        int[][] all = {
            {STICK, 0, 0},
            {A, R.drawable.ctl_a, R.drawable.ctl_a_on},
            {B, R.drawable.ctl_b, R.drawable.ctl_b_on},
            {X, R.drawable.ctl_x, R.drawable.ctl_x_on},
            {Y, R.drawable.ctl_y, R.drawable.ctl_y_on},
            {START, R.drawable.ctl_start, R.drawable.ctl_start_on},
            {BACK, R.drawable.ctl_back, R.drawable.ctl_back_on},
            {LT, R.drawable.ctl_lt, R.drawable.ctl_lt_on},
            {RT, R.drawable.ctl_rt, R.drawable.ctl_rt_on},
            {L3, R.drawable.ctl_l3, R.drawable.ctl_l3_on},
            {R3, R.drawable.ctl_r3, R.drawable.ctl_r3_on},
            {GEAR, R.drawable.ctl_gear, R.drawable.ctl_gear_on},
            {WHITE, R.drawable.ctl_white, R.drawable.ctl_white_on},
            {BLACK, R.drawable.ctl_black, R.drawable.ctl_black_on}};
        int[][] arrowIds = {{R.drawable.ctl_arrow_up, R.drawable.ctl_arrow_up_on},
            {R.drawable.ctl_arrow_down, R.drawable.ctl_arrow_down_on},
            {R.drawable.ctl_arrow_left, R.drawable.ctl_arrow_left_on},
            {R.drawable.ctl_arrow_right, R.drawable.ctl_arrow_right_on}};

        for (int[] u : all) {
            if (u[1] == 0) continue;  // the stick uses its own art below
            art[u[0]][0] = BitmapFactory.decodeResource(getResources(), u[1], o);
            art[u[0]][1] = BitmapFactory.decodeResource(getResources(), u[2], o);
        }
        for (int i = 0; i < 4; i++) {
            arrowArt[i][0] = BitmapFactory.decodeResource(getResources(), arrowIds[i][0], o);
            arrowArt[i][1] = BitmapFactory.decodeResource(getResources(), arrowIds[i][1], o);
        }
        stickArt = BitmapFactory.decodeResource(getResources(), R.drawable.ctl_stick, o);
        knobArt[0] = BitmapFactory.decodeResource(getResources(), R.drawable.ctl_knob, o);
        knobArt[1] = BitmapFactory.decodeResource(getResources(), R.drawable.ctl_knob_on, o);
    }

    /**
     * Scales the whole bitmap into a square centred on x, y. A null bitmap draws nothing.
     */
    private void image(Canvas c, Bitmap b, float x, float y, float r) {
        if (b == null) return;
        float s = r * ART;
        dst.set(x - s, y - s, x + s, y + s);
        c.drawBitmap(b, null, dst, paint);
    }

    private void stick(Canvas c, float x, float y, float radius, float dx, float dy) {
        image(c, stickArt, x, y, radius);
        // knob lights up while deflected
        int on = (dx == 0f && dy == 0f) ? 0 : 1;
        // The knob moves 0.55 radius per unit of deflection. dy is subtracted because deflection
        // is y-up while canvas y grows downward.
        image(c, knobArt[on], x + dx * radius * 0.55f, y - dy * radius * 0.55f, radius * 0.40f);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Opacity in percent becomes alpha: 100 gives 255 and 20 gives 51. Every image drawn, the
        // gear included, uses this paint.
        paint.setAlpha(Math.round(opacity * 255 / 100f));
        // settings gear first, then the pad over it
        image(c, art[GEAR][0], cx(GEAR), cy(GEAR), radius(GEAR));

        // With a gamepad connected, the editor rings are skipped as well.
        if (pad) return;

        stick(c, cx(STICK), cy(STICK), radius(STICK), lx, ly);
        // Swipe mode draws no camera control. Floating mode draws one only while a camera finger
        // is down, centred where it landed.
        if (cameraMode == FIXED) stick(c, cx(RSTICK), cy(RSTICK), radius(RSTICK), rx, ry);
        else if (camHeld && cameraMode == FLOATING) {
            float r = camReach();
            image(c, knobArt[0], camX, camY, r);
            // The inner knob stays within r of the anchor, because move clamps rx and ry to the
            // unit circle.
            image(c, knobArt[1], camX + rx * r, camY - ry * r, r * 0.36f);
        }

        for (int i = 0; i < 4; i++)
            image(c, art[A + i][(analog & 1 << FACE_ANALOG[i]) != 0 ? 1 : 0], cx(A + i), cy(A + i), radius(A + i));
        for (int a = 0; a < 4; a++)
            image(c, arrowArt[a][(buttons & ARROW_BIT[a]) != 0 ? 1 : 0], arrowX(a), arrowY(a), radius(DPAD));
        for (int i = 0; i < ROUND.length; i++) {
            int u = ROUND[i], bit = ROUND_BIT[i];
            // Round units with a pad bit are lit from buttons, and the rest from their analog bit.
            boolean held = bit != 0 ? (buttons & bit) != 0 : (analog & 1 << ROUND_ANALOG[i]) != 0;
            image(c, art[u][held ? 1 : 0], cx(u), cy(u), radius(u));
        }

        if (editing) drawEditor(c);
    }

    // ring around every control, thicker on the selected one
    private void drawEditor(Canvas c) {
        // Stroke widths are in dp and are multiplied by the display density.
        float d = getResources().getDisplayMetrics().density;
        for (int u = 0; u < UNITS; u++) {
            // The RSTICK ring is skipped unless the camera mode is fixed, matching when hitUnit
            // can pick it.
            if (u == RSTICK && cameraMode != FIXED) continue;
            boolean on = u == selected;
            ring.setColor(on ? 0xff4296fa : 0xc03d85e0);
            ring.setStrokeWidth((on ? 3f : 1.5f) * d);
            float r = u == DPAD ? radius(DPAD) * 2.6f : radius(u);  // the whole D-pad
            c.drawCircle(cx(u), cy(u), r, ring);
        }
    }

    /**
     * Returns the first unit hit, so the check order decides which unit wins where zones overlap.
     * Face buttons use their plain radius here but a 1.15 widened one in hitRole.
     */
    private int hitUnit(float x, float y) {
        if (in(x, y, cx(GEAR), cy(GEAR), radius(GEAR) * 1.1f)) return GEAR;
        for (int u : ROUND) if (in(x, y, cx(u), cy(u), radius(u) * 1.15f)) return u;
        for (int u = A; u <= Y; u++) if (in(x, y, cx(u), cy(u), radius(u))) return u;
        if (in(x, y, cx(DPAD), cy(DPAD), radius(DPAD) * 2.6f)) return DPAD;
        if (in(x, y, cx(STICK), cy(STICK), radius(STICK))) return STICK;
        if (cameraMode == FIXED && in(x, y, cx(RSTICK), cy(RSTICK), radius(RSTICK))) return RSTICK;
        return NONE;
    }

    /**
     * The gear is checked before the pad test so it still works with a gamepad. After that,
     * buttons win over the stick and camera zones.
     */
    private int hitRole(float x, float y) {
        if (in(x, y, cx(GEAR), cy(GEAR), radius(GEAR) * 1.1f)) return ROLE_GEAR;
        if (pad) return NONE;

        for (int u = 0; u < 4; u++)
            if (in(x, y, cx(A + u), cy(A + u), radius(A + u) * 1.15f)) return ROLE_FACE + u;
        for (int i = 0; i < ROUND.length; i++)
            if (in(x, y, cx(ROUND[i]), cy(ROUND[i]), radius(ROUND[i]) * 1.15f)) return ROLE_ROUND + i;
        // arrow hit zones are slightly larger than the drawn arrows
        for (int a = 0; a < 4; a++)
            if (in(x, y, arrowX(a), arrowY(a), radius(DPAD) * 1.1f)) return ROLE_ARROW + a;

        // the stick answers in a widened circle on the left part of the screen
        float split = getWidth() * 0.45f;
        if (x < split && in(x, y, cx(STICK), cy(STICK), radius(STICK) * 1.7f)) return ROLE_STICK;
        // fixed camera: only a widened circle around the right stick grabs it
        if (cameraMode == FIXED) {
            if (in(x, y, cx(RSTICK), cy(RSTICK), radius(RSTICK) * 1.7f)) return ROLE_CAMERA;
            return NONE;
        }
        // other modes: anywhere right of the split grabs the camera
        if (x > split) return ROLE_CAMERA;

        return NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // In edit mode touches only select and move units, and no pad state is sent.
        if (editing) return editTouch(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // The action index names the pointer that went down. MOVE events carry every
                // pointer, so each tracked finger is updated.
                int i = e.getActionIndex();
                down(e.getPointerId(i), e.getX(i), e.getY(i));
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                up(e.getPointerId(e.getActionIndex()));
            case MotionEvent.ACTION_MOVE -> {
                for (int i = 0; i < e.getPointerCount(); i++)
                    move(e.getPointerId(i), e.getX(i), e.getY(i));
            }
            // Returns before the shared send, because releaseAll has already sent the zeroed
            // state.
            case MotionEvent.ACTION_CANCEL -> { releaseAll(); return true; }
            default -> { return true; }
        }
        // The full state is sent after every handled down, up or move, not just what changed.
        send();
        invalidate();
        return true;
    }

    private void down(int pid, float x, float y) {
        int role = hitRole(x, y);
        // An untracked finger, because it hit nothing or all slots are full, gets no slot, so its
        // later events are ignored.
        if (role == NONE || fingers == MAX) return;
        if (role == ROLE_GEAR) {  // the gear answers even with a gamepad connected
            releaseAll();
            activity.showSettings();
            return;
        }
        // ox and oy start at the landing point; the floating camera measures deflection from them.
        int f = fingers++;
        ids[f] = pid; roles[f] = role;
        fx[f] = ox[f] = x; fy[f] = oy[f] = y;
        if (role == ROLE_STICK) {
            stickTo(x, y);
        } else if (role == ROLE_CAMERA && cameraMode == FIXED) {
            rightStickTo(x, y, cx(RSTICK), cy(RSTICK));
        } else if (role == ROLE_CAMERA && cameraMode == FLOATING) {
            // floating camera stick centred where the thumb lands
            camX = x;
            camY = y;
            camHeld = true;
        } else if (role >= ROLE_ARROW) {
            buttons |= ARROW_BIT[role - ROLE_ARROW];
        } else if (role >= ROLE_ROUND) {
            press(role - ROLE_ROUND, true);
        } else if (role >= ROLE_FACE) {
            analog |= 1 << FACE_ANALOG[role - ROLE_FACE];
        }
    }

    private void move(int pid, float x, float y) {
        for (int f = 0; f < fingers; f++) {
            if (ids[f] != pid) continue;
            // The delta is taken before fx and fy are overwritten, so it is the motion since the
            // previous event for this finger.
            float dx = x - fx[f], dy = y - fy[f];
            fx[f] = x; fy[f] = y;
            if (roles[f] == ROLE_STICK) stickTo(x, y);
            else if (roles[f] == ROLE_CAMERA && cameraMode == FIXED) rightStickTo(x, y, cx(RSTICK), cy(RSTICK));
            else if (roles[f] == ROLE_CAMERA && cameraMode == SWIPE) {
                // With a 1080 px side and sensitivity 3, the reach is 43.2 px, so a 43.2 px drag
                // sends 1.0. dy is negated for y-up.
                float reach = side() * 0.12f / sensitivity;
                // swipe mode sends only the motion since the last event
                if (dx == 0f && dy == 0f) return;
                nativeTouchSwipe(dx / reach, -dy / reach);
                return;
            }
            else if (roles[f] == ROLE_CAMERA) {
                // deflection relative to where the camera was grabbed
                float reach = camReach();
                // Past the reach, the origin is pulled along so it stays exactly one reach behind
                // the finger and the knob anchor follows. Example: with reach 36 and the finger 72
                // px right, nx = 2 becomes 1 and the origin moves to x - 36.
                float nx = (x - ox[f]) / reach, ny = (y - oy[f]) / reach;
                float mag = (float) Math.hypot(nx, ny);
                if (mag > 1f) {
                    nx /= mag;
                    ny /= mag;
                    ox[f] = x - nx * reach;
                    oy[f] = y - ny * reach;
                    camX = ox[f];
                    camY = oy[f];
                }
                rx = nx;
                ry = -ny;              // engine y is up
            }
            return;
        }
    }

    /**
     * Clears only what this finger held, then copies the last slot into the freed one. When f is
     * the last slot, it copies onto itself.
     */
    private void up(int pid) {
        for (int f = 0; f < fingers; f++) {
            if (ids[f] != pid) continue;
            if (roles[f] == ROLE_STICK) lx = ly = 0f;
            else if (roles[f] == ROLE_CAMERA) { rx = ry = 0f; camHeld = false; }
            else if (roles[f] >= ROLE_ARROW) buttons &= ~ARROW_BIT[roles[f] - ROLE_ARROW];
            else if (roles[f] >= ROLE_ROUND) press(roles[f] - ROLE_ROUND, false);
            else if (roles[f] >= ROLE_FACE) analog &= ~(1 << FACE_ANALOG[roles[f] - ROLE_FACE]);
            // fill the gap with the last finger
            int last = --fingers;
            ids[f] = ids[last]; roles[f] = roles[last];
            fx[f] = fx[last]; fy[f] = fy[last];
            ox[f] = ox[last]; oy[f] = oy[last];
            return;
        }
    }

    // a round control without a pad bit is held as an analog button
    private void press(int i, boolean down) {
        if (ROUND_BIT[i] != 0) buttons = down ? buttons | ROUND_BIT[i] : buttons & ~ROUND_BIT[i];
        else analog = down ? analog | 1 << ROUND_ANALOG[i] : analog & ~(1 << ROUND_ANALOG[i]);
    }

    /**
     * Deflection comes from the stick's fixed centre, not from where the finger landed. With a
     * radius of 100 and the finger 50 px right and 200 px below, the clamp gives about (0.24,
     * -0.97).
     */
    private void stickTo(float x, float y) {
        float r = radius(STICK);
        float nx = (x - cx(STICK)) / r, ny = (y - cy(STICK)) / r;
        float m = (float) Math.hypot(nx, ny);
        if (m > 1f) { nx /= m; ny /= m; }  // clamped to the rim
        lx = nx;
        ly = -ny;                          // engine y is up
    }

    // fixed right stick: deflection from its centre, clamped to camReach()
    private void rightStickTo(float x, float y, float cx, float cy) {
        float r = camReach();
        float nx = (x - cx) / r, ny = (y - cy) / r;
        float m = (float) Math.hypot(nx, ny);
        if (m > 1f) { nx /= m; ny /= m; }
        rx = nx;
        ry = -ny;
    }

    /**
     * One call carries the whole pad state, so native code does not need earlier values.
     */
    private void send() { nativeTouchPad(buttons, analog, lx, ly, rx, ry); }

    private static native void nativeControlSet(int u, float x, float y, float scale, boolean save);
    private static native void nativeControlsReset();

    /**
     * Only one unit moves at a time. Extra fingers going down while a drag is active are ignored.
     */
    private boolean editTouch(MotionEvent e) {
        int i = e.getActionIndex();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                if (drag >= 0) return true;
                float x = e.getX(i), y = e.getY(i);
                int u = hitUnit(x, y);
                // Tapping empty space keeps the current selection.
                if (u < 0) return true;
                drag = u;
                dragId = e.getPointerId(i);
                grabX = x - cx(u);
                grabY = y - cy(u);
                if (selected != u) {
                    selected = u;
                    // The editor gets the unit and its scale as a rounded percent, for example
                    // 1.15 as 115.
                    if (editor != null) editor.select(u, Math.round(scale[u] * 100));
                }
                invalidate();
            }
            case MotionEvent.ACTION_MOVE -> {
                if (drag < 0) return true;
                // The pointer is found by id, because pointer indexes shift as other fingers come
                // and go.
                int p = e.findPointerIndex(dragId);
                if (p < 0) return true;
                // intermediate positions are not saved
                ux[drag] = Math.max(0f, Math.min((e.getX(p) - grabX) / getWidth(), 1f));
                uy[drag] = Math.max(0f, Math.min((e.getY(p) - grabY) / getHeight(), 1f));
                nativeControlSet(drag, ux[drag], uy[drag], scale[drag], false);
                invalidate();
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                // The position is saved only when the dragging finger lifts or the gesture is
                // cancelled; other fingers lifting are ignored.
                if (drag >= 0 && (e.getActionMasked() == MotionEvent.ACTION_CANCEL
                    || e.getPointerId(i) == dragId)) {
                    nativeControlSet(drag, ux[drag], uy[drag], scale[drag], true);
                    drag = NONE;
                }
            }
        }
        return true;
    }

    /**
     * Compares squared distances to avoid a square root. A point exactly on the circle counts as a
     * hit.
     */
    private static boolean in(float x, float y, float cx, float cy, float r) {
        float dx = x - cx, dy = y - cy;
        return dx * dx + dy * dy <= r * r;
    }

    private static native float[] nativeControls();
    private static native void nativeTouchPad(int buttons, int analog, float lx, float ly, float rx, float ry);
    private static native void nativeTouchSwipe(float dx, float dy);
}
