/*
 * Example that plays the engine's part, and Android's answers to it, under Robolectric with the
 * native stand-in from stubs/. It asserts nothing and prints what comes back, a line each.
 * Run it with: mvn -q test -Dtest=HostExample
 */
package host;

import static devicelib.NativeLibraryStandIn.CALLS;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.sdk.GlassesDisplay;
import ai.nreal.sdk.GlassesListener;
import ai.nreal.sdk.MediaProjectionService;
import ai.nreal.sdk.NRScreenCaptureFragment;
import ai.nreal.sdk.PrimaryDisplayListener;
import ai.nreal.sdk.UnityAndroidPermissions;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private Activity activity;
    /**
     * Set by the grant callback and later passed to HWEncoderSetMediaProjection, so the projection
     * printed there is the one the dialog's answer produced.
     */
    private MediaProjection projection;

    /**
     * Grant keeps the projection in the field above as well as printing it; denial only prints.
     */
    private final UnityAndroidPermissions.IPermissionRequestResult callbacks =
            new UnityAndroidPermissions.IPermissionRequestResult() {
                @Override
                public void OnScreenCaptureGranted(MediaProjection mediaProjection) {
                    projection = mediaProjection;
                    System.out.println("screen capture granted: " + mediaProjection);
                }

                @Override
                public void OnScreenCaptureDenied() {
                    System.out.println("screen capture denied");
                }
            };

    /** Android's part: the permission dialog that the fragment started answers. */
    private void answerDialog(int resultCode) {
        // Precondition: some fragment has already started the dialog, since
        // getNextStartedActivityForResult returns null otherwise. Each call consumes one started
        // intent, so the second call answers the second fragment's dialog and not the first one's
        // again.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        Bundle token = new Bundle();
        // The result carries a binder under EXTRA_MEDIA_PROJECTION, the extra in which the
        // platform's dialog returns its projection token.
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        shadowOf(activity).receiveResult(dialog.intent, resultCode, new Intent().putExtras(token));
        // Runs what handling the result posted to the main looper, so the engine's callback has
        // printed before the caller goes on.
        idle();
    }

    private static void idle() {
        // Robolectric's main looper does not run posted work by itself; this runs every task that
        // is due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printCalls() {
        // CALLS is the static list the native shadows fill; clearing it after printing makes each
        // section print only its own native calls.
        for (Object call : CALLS) {
            System.out.println("native call: " + call);
        }
        CALLS.clear();
    }

    @Test
    public void run() {
        // setup() takes the activity through create, start and resume. The player view becomes the
        // content so that section 2 can check it is put back.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        View player = new View(activity);
        activity.setContentView(player);

        System.out.println("1. Screen capture");
        MediaProjectionService service = Robolectric.buildService(MediaProjectionService.class).create().get();
        // Registers the created service's binder for its component, so a bindService from the
        // fragment gets this instance and not a new one.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, MediaProjectionService.class), service.onBind(new Intent()));
        NRScreenCaptureFragment fragment = new NRScreenCaptureFragment(callbacks);
        activity.getFragmentManager().beginTransaction().add(fragment, "capture").commitNow();
        answerDialog(Activity.RESULT_OK);
        System.out.println("foreground notification id: " + shadowOf(service).getLastForegroundNotificationId());
        // After a grant, asking again reuses the projection: the grant callback runs again with
        // the same object, and the printed check is expected to be false.
        fragment.requestScreenCapture();
        System.out.println("new dialog on asking again: " + (shadowOf(activity).getNextStartedActivityForResult() != null));
        // A plain instance still goes through the shadow, so the call is only recorded with its
        // two arguments.
        new MediaProjectionService().HWEncoderSetMediaProjection(42, projection);
        printCalls();
        activity.getFragmentManager().beginTransaction().add(new NRScreenCaptureFragment(callbacks), "refused").commitNow();
        // The second fragment, under its own tag, gets a cancel, which leads to the denial
        // callback.
        answerDialog(Activity.RESULT_CANCELED);

        System.out.println("2. Glasses display");
        GlassesDisplay display = new GlassesDisplay(activity, 1);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(display.getSurfaceView()).getFakeSurfaceHolder();
        // The fake holder makes no surface of its own; calling surfaceCreated by hand is what
        // leads to nativeOnControllerSufaceCreate with handle 1.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Called on the main thread, start and stop record their native calls at once, each with
        // the handle passed in. The surface view is shown first, so stopDisplay has something to
        // replace with the player view.
        activity.setContentView(display.getSurfaceView());
        display.startDisplay(1);
        display.stopDisplay(1);
        printCalls();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("content is the player view again: " + (content.getChildAt(0) == player));

        System.out.println("3. Display events");
        // With a null handler the events come on the main looper, hence the idle before printing.
        // Add, change and remove are recorded with codes 1, 3 and 2.
        activity.getSystemService(DisplayManager.class).registerDisplayListener(new PrimaryDisplayListener(2), null);
        int id = ShadowDisplayManager.addDisplay("w400dp-h300dp");
        ShadowDisplayManager.changeDisplay(id, "w500dp-h300dp");
        ShadowDisplayManager.removeDisplay(id);
        idle();
        printCalls();

        System.out.println("4. Dialog events");
        // One listener serves both dialog events, each recorded with handle 3.
        GlassesListener listener = new GlassesListener(3);
        Dialog dialog = new Dialog(activity);
        dialog.setOnShowListener(listener);
        dialog.setOnCancelListener(listener);
        dialog.show();
        dialog.cancel();
        idle();
        printCalls();
    }
}
