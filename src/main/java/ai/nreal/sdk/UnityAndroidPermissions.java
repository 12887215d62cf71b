/*
 * Only a holder for the nested callback interface; the class itself has no state or methods, and
 * callers implement the interface to receive a grant or a denial.
 */
package ai.nreal.sdk;

import android.media.projection.MediaProjection;

public class UnityAndroidPermissions {
    /**
     * Handed in by the engine when it adds NRScreenCaptureFragment; told whether screen capture was
     * granted.
     */
    public interface IPermissionRequestResult {
        void OnScreenCaptureGranted(MediaProjection mediaProjection);

        void OnScreenCaptureDenied();
    }
}
