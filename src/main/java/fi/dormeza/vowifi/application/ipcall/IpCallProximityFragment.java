/*
 * Covers the call screen with a touch-absorbing black view while the proximity sensor reports
 * something near, and switches the window to fullscreen at the same time. The sensor listener is
 * registered while the fragment is resumed, and it acts only when the activity has set
 * proximityEnabled. When proximity is disabled and the last reading was near, the listener
 * restores the normal screen. The fragment starts hidden and is retained across configuration
 * changes.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import ir.mci.vowifi.R;

public class IpCallProximityFragment extends Fragment {

    /**
     * Static, so the last near state is shared by all instances and outlives a single fragment.
     */
    private static boolean isNear = false;

    private final float nearThreshold = 3.0f;

    private SensorManager sensorManager;

    private Sensor proximitySensor;

    /**
     * Set by the activity, true while a call is active or pending.
     */
    boolean proximityEnabled = false;

    /**
     * The argument describes the call screen, so VISIBLE hides this black overlay and any other
     * value shows it over the call.
     */
    private void setCallScreenVisibility(int visibility) {
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        if (visibility == View.VISIBLE) {
            transaction.hide(this);
        } else {
            transaction.show(this);
        }
        transaction.commit();
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Disabled: if the screen was blanked, fullscreen is cleared and the overlay hidden,
            // then the state is reset to not near.
            if (!proximityEnabled) {
                if (isNear) {
                    if (getActivity() == null) {
                        return;
                    }
                    android.view.WindowManager.LayoutParams params = getActivity()
                            .getWindow().getAttributes();
                    params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    getActivity().getWindow().setAttributes(params);
                    setCallScreenVisibility(View.VISIBLE);
                }
                isNear = false;
                return;
            }
            if (Sensor.TYPE_PROXIMITY == sensorEvent.sensor.getType()) {
                if (getActivity() == null) {
                    return;
                }

                final float curr = sensorEvent.values[0];
                final float max = sensorEvent.sensor.getMaximumRange();

                // Near means a reading from 0 to 3 that is also below the sensor's maximum range;
                // with a maximum of 5, a reading of 0 blanks the screen and a reading of 5 does
                // not.
                boolean near = curr >= 0.0 && curr <= nearThreshold && curr < max;
                int callScreenVisibility = near ? View.INVISIBLE : View.VISIBLE;
                isNear = near;

                android.view.WindowManager.LayoutParams params = getActivity()
                        .getWindow().getAttributes();
                if (callScreenVisibility == View.VISIBLE) {
                    params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                } else {
                    params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                }
                getActivity().getWindow().setAttributes(params);
                setCallScreenVisibility(callScreenVisibility);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ip_call_ui_black,
                container, false);
        // Consumes every touch on the black view so it does not reach the views underneath.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        return view;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keep this fragment instance across configuration changes
        setRetainInstance(true);
        // The default proximity sensor is looked up once here and reused in onResume.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The overlay starts hidden, so the call screen is visible until the sensor reports near.
        setCallScreenVisibility(View.VISIBLE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Sensor updates arrive only while the fragment is resumed and stop in onPause.
        sensorManager.registerListener(sensorListener,
                proximitySensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public final void onPause() {
        super.onPause();
        sensorManager.unregisterListener(sensorListener);
    }
}
