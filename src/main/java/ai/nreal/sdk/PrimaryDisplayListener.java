/*
 * Relays DisplayManager add, remove and change callbacks to one native method, passing the display
 * id and an event code with the handle stored at construction.
 */
package ai.nreal.sdk;

import android.hardware.display.DisplayManager;

public class PrimaryDisplayListener implements DisplayManager.DisplayListener {
    private long mNativeHandle;
    public PrimaryDisplayListener(long handle){
        mNativeHandle = handle;
    }
    /**
     * Event codes are 1 for added, 2 for removed and 3 for changed; the native result is ignored.
     */
    @Override
    public void onDisplayAdded(int displayId) {
        nativePrimaryDisplayEvent(mNativeHandle, displayId, 1);
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        nativePrimaryDisplayEvent(mNativeHandle, displayId, 2);
    }

    @Override
    public void onDisplayChanged(int displayId) {
        nativePrimaryDisplayEvent(mNativeHandle, displayId, 3);
    }

    public native int nativePrimaryDisplayEvent(long handle, int displayId, int changedType);
}
