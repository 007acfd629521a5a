package com.dalbenex.pes5;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The program's start under Robolectric, as the host would do it: `mvn -q test -Dtest=Start`.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class Start {
    @Test
    public void run() {
        Robolectric.buildActivity(PES5Activity.class).setup().windowFocusChanged(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
