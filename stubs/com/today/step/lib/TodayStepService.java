package com.today.step.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the step-counter library's service: it listens to the step-counter sensor and keeps
 * each sample with its time.
 */
public class TodayStepService extends Service implements SensorEventListener {
    private final List<long[]> samples = new ArrayList<>();
    private SensorManager sensorManager;

    private final ISportStepInterface.Stub binder = new ISportStepInterface.Stub() {
        @Override
        public String getTimesSportStepArrayStr(long start, long end) {
            JSONArray array = new JSONArray();
            synchronized (samples) {
                for (long[] sample : samples) {
                    if (sample[0] >= start && sample[0] <= end) {
                        try {
                            array.put(new JSONObject().put("time", sample[0]).put("stepNum", sample[1]));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return array.toString();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (samples) {
            samples.add(new long[]{System.currentTimeMillis(), (long) event.values[0]});
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }
}
