package com.oblezo.android.pico.sensors;

/**
 * The proximity sensor's reading as the call screen receives it.
 */
public class ProximitySensor {

    public enum SensorValue {
        CLOSE, FAR
    }

    public interface ProximityChangeListener {
        void onProximityChanged(SensorValue value, float distance);
    }
}
