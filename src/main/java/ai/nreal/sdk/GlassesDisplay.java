/*
 * Bridges an activity's user interface to native code that shows it on glasses. The constructor
 * takes the activity's first content child as the primary view and builds a SurfaceView whose
 * surface is handed to native code once it is created. startDisplay and stopDisplay post native
 * calls on the UI thread, and a zero result from stopDisplay puts the captured view back as the
 * activity content.
 */
package ai.nreal.sdk;

import android.app.Activity;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class GlassesDisplay {
    private Activity mActivity;
    private View mPrimaryView;
    private long mNativeHandle;
    private SurfaceView mMainSurfaceView;
    private String Tag = "NRGlassesDisplay";
    /**
     * Must run after the activity has set its content, because the first child of
     * android.R.id.content is kept as the primary view; with no child, getChildAt returns null.
     */
    public GlassesDisplay(Activity activity, long handle) {
        mActivity = activity;
        mNativeHandle = handle;
        ViewGroup contentView = mActivity.findViewById(android.R.id.content);
        mPrimaryView = contentView.getChildAt(0);
        mMainSurfaceView= new SurfaceView(mActivity);
        SurfaceHolder mainHolder = mMainSurfaceView.getHolder();
        // The surface reaches native code only when the holder reports it created, which needs the
        // view from getSurfaceView to be attached to a window; size changes and destruction are
        // not forwarded.
        mainHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                nativeOnControllerSufaceCreate(mNativeHandle, holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }

    public SurfaceView getSurfaceView() {
        return mMainSurfaceView;
    }

    /**
     * Posting to the UI thread makes the native call run there even when called from another
     * thread; the handle argument is used, not the one given to the constructor.
     */
    public void startDisplay(final long handle) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int ret = nativeRunOnGlassesDisplay(handle, mPrimaryView);
                Log.d(Tag, "startDisplay: " + ret);

            }
        });
    }

    public void stopDisplay(final long handle) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int ret =   nativeRunOnGlassesDisplay(handle, mPrimaryView);
                Log.d(Tag, "stopDisplay: " + ret);
                // Only a zero return restores the captured primary view as content; any other
                // value leaves the current content in place.
                if(ret==0) {
                    mActivity.setContentView(mPrimaryView);
                }
            }
        });

    }


    public native int nativeRunOnGlassesDisplay(long nativeHandle, View primaryView);

    public native  int nativeOnControllerSufaceCreate(long nativeHandle, Surface surface);
}
