/*
 * Drives NRScreenCaptureFragment under Robolectric by answering its permission dialog by hand, and
 * records what the engine's callbacks receive in answers. setUp wires MediaProjectionService's
 * binder into bindService and adds the fragment, which starts the dialog at once. The tests check
 * that a grant binds the service once and is reused without a new dialog, and that a denial binds
 * nothing. They also check rebinding after a disconnect or a recreated activity, and startService
 * before any grant.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.sdk.MediaProjectionService;
import ai.nreal.sdk.NRScreenCaptureFragment;
import ai.nreal.sdk.UnityAndroidPermissions;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    /** What the engine's callbacks were told: a projection, or null for a denial. */
    private final List<MediaProjection> answers = new ArrayList<>();
    private final UnityAndroidPermissions.IPermissionRequestResult callbacks =
            new UnityAndroidPermissions.IPermissionRequestResult() {
                @Override
                public void OnScreenCaptureGranted(MediaProjection mediaProjection) {
                    answers.add(mediaProjection);
                }

                @Override
                public void OnScreenCaptureDenied() {
                    answers.add(null);
                }
            };
    private ShadowApplication app;
    private ShadowService service;
    private ActivityController<Activity> controller;
    private Activity activity;
    private NRScreenCaptureFragment fragment;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        app = shadowOf(application);
        // Keeps unbindService from calling onServiceDisconnected, so the only disconnect the
        // fragment sees is one a test fires itself.
        app.setUnbindServiceCallsOnServiceDisconnected(false);
        MediaProjectionService created = Robolectric.buildService(MediaProjectionService.class).create().get();
        service = shadowOf(created);
        // bindService for this component then gets the created service's binder, so the shadow
        // read in the tests is that same instance.
        app.setComponentNameAndServiceForBindService(
                new ComponentName(application, MediaProjectionService.class), created.onBind(new Intent()));
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        fragment = new NRScreenCaptureFragment(callbacks);
        // commitNow attaches the fragment synchronously, so its dialog intent has already been
        // started when a test calls answerDialog.
        activity.getFragmentManager().beginTransaction().add(fragment, "capture").commitNow();
    }

    /** The permission dialog's answer to the intent that the fragment started. */
    private void answerDialog(int resultCode) {
        IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // The fragment always starts the dialog with request code 1; a result under another code
        // would not reach its handling.
        assertEquals(1, dialog.requestCode);
        Bundle token = new Bundle();
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        // Supplies a binder under EXTRA_MEDIA_PROJECTION, the extra in which the platform's dialog
        // returns its token. The idle lets the binding callback and the engine's callback run.
        shadowOf(activity).receiveResult(dialog.intent, resultCode, new Intent().putExtras(token));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantReachesTheEngineAndIsReusedWithoutNewDialog() {
        answerDialog(Activity.RESULT_OK);
        assertEquals(1, app.getBoundServiceConnections().size());
        assertEquals(1, answers.size());
        assertNotNull(answers.get(0));

        fragment.requestScreenCapture();
        // A second request starts no dialog, and the engine receives the very same projection
        // object again.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(2, answers.size());
        assertSame(answers.get(0), answers.get(1));
    }

    @Test
    public void denialReachesTheEngineAndBindsNothing() {
        answerDialog(Activity.RESULT_CANCELED);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        // Nothing is bound after a cancel.
        assertEquals(0, app.getBoundServiceConnections().size());
    }

    @Test
    public void boundServiceRunsInTheForeground() {
        // No dialog is answered here, so creating and binding the service in setUp is enough to
        // put it in the foreground with id 110 on this channel.
        assertEquals(110, service.getLastForegroundNotificationId());
        assertEquals("notification_id", service.getLastForegroundNotification().getChannelId());
    }

    @Test
    public void afterDisconnectTheNextRequestBindsAgain() {
        answerDialog(Activity.RESULT_OK);
        // Calls the fragment's own connection as the system would after losing the service.
        app.getBoundServiceConnections().get(0).onServiceDisconnected(
                new ComponentName(activity, MediaProjectionService.class));

        fragment.requestScreenCapture();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // After the disconnect there is still exactly one bound connection, and the engine gets a
        // different projection without any new dialog.
        assertEquals(1, app.getBoundServiceConnections().size());
        assertEquals(2, answers.size());
        assertNotNull(answers.get(1));
        assertNotSame(answers.get(0), answers.get(1));
    }

    @Test
    public void recreatedActivityBindsAgainFromSavedGrant() {
        answerDialog(Activity.RESULT_OK);
        // recreate destroys the activity and builds a new one. The old connection shows up as
        // unbound and a new one as bound, with no dialog, because the grant was kept across the
        // recreation.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        assertEquals(1, app.getBoundServiceConnections().size());
        assertEquals(1, app.getUnboundServiceConnections().size());
    }

    @Test
    public void denialInRecreatedActivityIsNoCrash() {
        controller.recreate();
        activity = controller.get();
        answerDialog(Activity.RESULT_CANCELED);
        // The denial arrives after recreation; these callbacks are not called and nothing is
        // bound.
        assertEquals(0, answers.size());
        assertEquals(0, app.getBoundServiceConnections().size());
    }

    @Test
    public void startServiceBeforeAnyGrantBindsNothing() {
        // With no grant yet, startService reports false and makes no binding.
        assertFalse(fragment.startService());
        assertEquals(0, app.getBoundServiceConnections().size());
    }
}
