/*
 * Forwards a dialog's show and cancel events to native code, each tagged with the handle given at
 * construction; the native results are discarded.
 */
package ai.nreal.sdk;

import android.content.DialogInterface;

public class GlassesListener implements DialogInterface.OnCancelListener, DialogInterface.OnShowListener {
    private long mNativeHandle;
    public GlassesListener(long handle) {
        mNativeHandle = handle;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        nativeGlassesDisplayOnShow(mNativeHandle);
    }

    /**
     * Runs only when the dialog is cancelled, not on every dismissal.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        nativeGlassesDisplayOnCancel(mNativeHandle);
    }

    public native int nativeGlassesDisplayOnShow(long nativeHandle);

    public native int nativeGlassesDisplayOnCancel(long nativeHandle);
}
