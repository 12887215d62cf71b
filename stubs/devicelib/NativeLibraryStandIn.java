/*
 * Stand-in for the device's native library, which renders to the glasses and encodes the screen
 * capture and is not on these machines. Robolectric shadows of the plug-in's native methods: each
 * records its call, with its arguments, in CALLS and answers 0.
 */
package devicelib;

import ai.nreal.sdk.GlassesDisplay;
import ai.nreal.sdk.GlassesListener;
import ai.nreal.sdk.MediaProjectionService;
import ai.nreal.sdk.PrimaryDisplayListener;
import android.media.projection.MediaProjection;
import android.view.Surface;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

public class NativeLibraryStandIn {
    /** One entry a call: the method's name, then its arguments. */
    public static final List<List<Object>> CALLS = new ArrayList<>();

    static int record(Object... call) {
        CALLS.add(Arrays.asList(call));
        return 0;
    }

    @Implements(GlassesDisplay.class)
    public static class ShadowGlassesDisplay {
        @Implementation
        protected int nativeRunOnGlassesDisplay(long nativeHandle, View primaryView) {
            return record("nativeRunOnGlassesDisplay", nativeHandle, primaryView);
        }

        @Implementation
        protected int nativeOnControllerSufaceCreate(long nativeHandle, Surface surface) {
            return record("nativeOnControllerSufaceCreate", nativeHandle, surface);
        }
    }

    @Implements(GlassesListener.class)
    public static class ShadowGlassesListener {
        @Implementation
        protected int nativeGlassesDisplayOnShow(long nativeHandle) {
            return record("nativeGlassesDisplayOnShow", nativeHandle);
        }

        @Implementation
        protected int nativeGlassesDisplayOnCancel(long nativeHandle) {
            return record("nativeGlassesDisplayOnCancel", nativeHandle);
        }
    }

    @Implements(PrimaryDisplayListener.class)
    public static class ShadowPrimaryDisplayListener {
        @Implementation
        protected int nativePrimaryDisplayEvent(long handle, int displayId, int changedType) {
            return record("nativePrimaryDisplayEvent", handle, displayId, changedType);
        }
    }

    @Implements(MediaProjectionService.class)
    public static class ShadowMediaProjectionService extends ShadowService {
        @Implementation
        protected void HWEncoderSetMediaProjection(long mediaProjectionSessionPtr,
                                                   MediaProjection mediaProjection) {
            record("HWEncoderSetMediaProjection", mediaProjectionSessionPtr, mediaProjection);
        }
    }
}
