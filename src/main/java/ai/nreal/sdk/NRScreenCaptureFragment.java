/*
 * Runs as a fragment that asks the user for screen-capture consent and turns the answer into a
 * MediaProjection for a callback object. onActivityCreated calls requestScreenCapture, which
 * reuses a live projection, rebinds MediaProjectionService from a stored grant, or opens the
 * system consent dialog. A granted result is stored, then startService binds
 * MediaProjectionService, and OnServiceConnectedCB creates the projection from the stored code and
 * data and reports granted or denied. The stored grant survives fragment recreation through the
 * saved-instance Bundle, and onDestroy unbinds and stops the service.
 */
package ai.nreal.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class NRScreenCaptureFragment extends Fragment {
    private static final String TAG = "ScreenCaptureFragment";
    private static final String STATE_RESULT_CODE = "result_code";
    private static final String STATE_RESULT_DATA = "result_data";
    private static final int REQUEST_MEDIA_PROJECTION = 1;
    /**
     * 0 means no grant is stored, because only RESULT_OK (-1) is ever assigned, so checks for a
     * nonzero code pass only after consent.
     */
    private int mResultCode = 0;
    private Intent mResultData = null;

    private MediaProjectionManager mMediaProjectionManager;

    /**
     * Null when the framework recreates the fragment through the no-argument constructor.
     */
    private UnityAndroidPermissions.IPermissionRequestResult mResultCallbacks = null;

    public NRScreenCaptureFragment() {
    }

    @SuppressLint("ValidFragment")
    public NRScreenCaptureFragment(
            UnityAndroidPermissions.IPermissionRequestResult callbacks) {
        Log.i(TAG, "NRScreenCaptureFragment create");
        mResultCallbacks = callbacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring the grant lets requestScreenCapture rebind the service instead of showing the
        // consent dialog again.
        if (savedInstanceState != null) {

            mResultCode = savedInstanceState.getInt(STATE_RESULT_CODE);
            mResultData = savedInstanceState.getParcelable(STATE_RESULT_DATA);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();

        mMediaProjectionManager = (MediaProjectionManager) activity
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        requestScreenCapture();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until consent has been given, so a recreated fragment keeps the default
        // code 0 and asks again.
        if (mResultData != null) {
            outState.putInt(STATE_RESULT_CODE, mResultCode);
            outState.putParcelable(STATE_RESULT_DATA, mResultData);
        }
    }

    public void requestScreenCapture() {
        Log.i(TAG,String.format("requestCapture: rstCode=%d, rstData=%b", mResultCode,mResultData !=null));
        if(mMediaProjection != null){ //already authorized
            mResultCallbacks.OnScreenCaptureGranted(mMediaProjection);
            return;
        }
        // A stored grant is reused: any existing binding is dropped first, then a fresh bind makes
        // OnServiceConnectedCB build the projection again.
        if (mResultCode != 0 && mResultData != null){
            if(mService != null){
                stopService();
            }
            startService(); //skip system permission dialog
            return;
        }
        // The user's answer arrives in onActivityResult with REQUEST_MEDIA_PROJECTION.
        startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(),
                REQUEST_MEDIA_PROJECTION);
    }

    /**
     * Call back when we return from the MediaProjection permission Activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            Log.i(TAG, "onActivityResult: rstCode=" + resultCode );
            // A denial does not clear an earlier stored grant; it only notifies the callbacks.
            if (resultCode == Activity.RESULT_OK) {
                mResultCode = resultCode;
                mResultData = data;
                if(mService != null){
                    stopService();
                }
                startService();

            }else if (mResultCallbacks != null){
                mResultCallbacks.OnScreenCaptureDenied();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopService();
    }
    //-----------------------------------sync start foreground service----------------------------------
    private Intent mService = null;

    /**
     * Both callbacks are delivered on the main thread and forward to the package-private handlers
     * below.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            OnServiceConnectedCB();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            OnServiceDisconnectedCB();
        }
    };

    MediaProjection mMediaProjection = null;

    void OnServiceConnectedCB() { //after the service is bound, which runs as a foreground service
        Log.i(TAG, String.format("OnServiceConnectedCB: rstCode=%d, rstData=%b", mResultCode,mResultData !=null));
        Activity activity = getActivity();
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // By this point onBind has already put MediaProjectionService in the foreground, so the
        // projection is created while that service is in the foreground.
        mMediaProjection = mediaProjectionManager.getMediaProjection(mResultCode, mResultData);

        // Without callbacks the projection is still kept in mMediaProjection, so a later
        // requestScreenCapture can hand it out.
        if (mResultCallbacks == null) {
            return;
        }

        if (mMediaProjection != null) {
            mResultCallbacks.OnScreenCaptureGranted(mMediaProjection);
        } else {
            mResultCallbacks.OnScreenCaptureDenied();
        }
    }

    void OnServiceDisconnectedCB() {
        Log.i(TAG,"OnServiceDisconnectedCB");

        // Clearing the field makes the next requestScreenCapture go through the grant or dialog
        // path instead of returning a stopped projection.
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    public Boolean startService() { //after {requestScreenCapture} and {onActivityResult}
        Log.i(TAG, "startService");
        // Returns false and does not bind when no grant is stored, for example when it is called
        // before the consent dialog has returned.
        if(mResultCode != 0 && mResultData != null){
            Activity activity = getActivity();
            Intent service = new Intent(activity, MediaProjectionService.class);
            activity.bindService(service,mServiceConnection,Context.BIND_AUTO_CREATE);
            // Keeping the Intent marks an active binding, which stopService and
            // requestScreenCapture check before rebinding.
            mService = service;
            return true;
        }else{
            Log.w(TAG,"startScreenCapture must be called after request");
            return false;
        }
    }

    public void stopService() {
        Log.i(TAG, "stopService");
        // Without a binding this does nothing; setting mService to null afterwards makes repeated
        // calls, such as the one in onDestroy, harmless.
        if(mService != null){
            Activity activity = getActivity();
            activity.unbindService(mServiceConnection);
            activity.stopService(mService);
            mService = null;
        }
    }


}
