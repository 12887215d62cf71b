/*
 * Checks that display events, dialog show and cancel, and the glasses surface reach the native
 * shadows with the handle each object was built with. The display test also checks that
 * startDisplay from another thread waits for the main looper, and that stopDisplay puts the player
 * view back.
 */
package plugin;

import static devicelib.NativeLibraryStandIn.CALLS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.sdk.GlassesDisplay;
import ai.nreal.sdk.GlassesListener;
import ai.nreal.sdk.PrimaryDisplayListener;
import android.app.Activity;
import android.app.Dialog;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class GlassesTest {
    private Activity activity;

    @Before
    public void setUp() {
        // CALLS is static and shared by every test, so it is emptied before each one.
        CALLS.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void displayEventsReachNativeWithTheirCodes() {
        activity.getSystemService(DisplayManager.class).registerDisplayListener(new PrimaryDisplayListener(7), null);
        int id = ShadowDisplayManager.addDisplay("w400dp-h300dp");
        ShadowDisplayManager.changeDisplay(id, "w500dp-h300dp");
        ShadowDisplayManager.removeDisplay(id);
        idle();
        // Order and codes follow the events: add gives 1, change gives 3, remove gives 2, each
        // with the displayId the shadow manager returned.
        assertEquals(Arrays.asList(
                Arrays.asList("nativePrimaryDisplayEvent", 7L, id, 1),
                Arrays.asList("nativePrimaryDisplayEvent", 7L, id, 3),
                Arrays.asList("nativePrimaryDisplayEvent", 7L, id, 2)), CALLS);
    }

    @Test
    public void dialogShowAndCancelReachNative() {
        GlassesListener listener = new GlassesListener(9);
        Dialog dialog = new Dialog(activity);
        dialog.setOnShowListener(listener);
        dialog.setOnCancelListener(listener);
        dialog.show();
        // Idling after show and after cancel keeps the two records in event order.
        idle();
        dialog.cancel();
        idle();
        assertEquals(Arrays.asList(
                Arrays.asList("nativeGlassesDisplayOnShow", 9L),
                Arrays.asList("nativeGlassesDisplayOnCancel", 9L)), CALLS);
    }

    @Test
    public void glassesDisplayRunsOnTheUiThreadAndRestoresThePrimaryView() throws Exception {
        View player = new View(activity);
        activity.setContentView(player);
        GlassesDisplay display = new GlassesDisplay(activity, 5);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(display.getSurfaceView()).getFakeSurfaceHolder();
        // Robolectric's fake holder never calls its callbacks, so surfaceCreated is called here by
        // hand.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals(Arrays.asList("nativeOnControllerSufaceCreate", 5L, holder.getSurface()), CALLS.get(0));

        Thread engine = new Thread(() -> display.startDisplay(6));
        engine.start();
        // join makes sure the thread has finished, so the size of 1 shows that startDisplay posted
        // its work rather than running it on the calling thread.
        engine.join();
        assertEquals(1, CALLS.size());
        // Only after the idle does the posted work run, recording handle 6 with the player view as
        // the primary view.
        idle();
        assertEquals(Arrays.asList("nativeRunOnGlassesDisplay", 6L, player), CALLS.get(1));

        activity.setContentView(display.getSurfaceView());
        // On the main thread the work runs at once, so the handle 8 record is there without an
        // idle. The player must also end up as the content's only child.
        display.stopDisplay(8);
        assertEquals(Arrays.asList("nativeRunOnGlassesDisplay", 8L, player), CALLS.get(2));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(player, content.getChildAt(0));
        assertEquals(1, content.getChildCount());
    }
}
