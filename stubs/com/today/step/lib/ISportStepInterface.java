package com.today.step.lib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the step-counter library's service interface. The service runs in the app's own
 * process, so the binder is the service's Stub itself.
 */
public interface ISportStepInterface extends IInterface {
    /** The JSON array of the step samples taken from start to end, in epoch milliseconds. */
    String getTimesSportStepArrayStr(long start, long end) throws RemoteException;

    abstract class Stub extends Binder implements ISportStepInterface {
        private static final String DESCRIPTOR = "com.today.step.lib.ISportStepInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISportStepInterface asInterface(IBinder binder) {
            return binder == null ? null : (ISportStepInterface) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
