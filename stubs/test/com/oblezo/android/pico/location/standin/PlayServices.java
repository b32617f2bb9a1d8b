package com.oblezo.android.pico.location.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.GoogleSignatureVerifier;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services on the device (the services app that the play-services client libraries
 * bind to), for tests. install() puts Play services and the Play Store on the device, current and Google-signed
 * (ShadowSignatureVerifier, under @Config(shadows)), and answers the clients' bind with its service broker, which
 * hands out the fused location provider. That provider speaks the binder calls the location client of
 * play-services-location 20.0.0 makes: the last fix (7) and the start and stop of location updates (59, a
 * LocationRequestUpdateData whose field 1 is the operation, 1 start or 2 stop, and field 3 the listener's
 * binder). moveTo gives the device a new fix, delivered to every listener that asked for updates.
 */
public class PlayServices {

    private static final String LOCATION_SERVICE = "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    private static final String LISTENER = "com.google.android.gms.location.ILocationListener";

    private static final List<IBinder> listeners = new ArrayList<IBinder>();
    private static Location last;

    /** The device's Play services passes the client library's signature check. */
    @Implements(GoogleSignatureVerifier.class)
    public static class ShadowSignatureVerifier {
        @Implementation
        protected static boolean zzb(PackageInfo info, boolean allowTestKeys) {
            return true;
        }
    }

    private static final Binder location = new Binder(LOCATION_SERVICE) {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            data.enforceInterface(LOCATION_SERVICE);
            if (code == 7) {
                reply.writeNoException();
                reply.writeInt(last == null ? 0 : 1);
                if (last != null) {
                    last.writeToParcel(reply, 0);
                }
                return true;
            }
            if (code != 59) {
                return false;
            }
            int operation = 0;
            IBinder listener = null;
            if (data.readInt() != 0) {
                int end = SafeParcelReader.validateObjectHeader(data);
                while (data.dataPosition() < end) {
                    int header = SafeParcelReader.readHeader(data);
                    if (SafeParcelReader.getFieldId(header) == 1) {
                        operation = SafeParcelReader.readInt(data, header);
                    } else if (SafeParcelReader.getFieldId(header) == 3) {
                        listener = SafeParcelReader.readIBinder(data, header);
                    } else {
                        SafeParcelReader.skipUnknownField(data, header);
                    }
                }
            }
            synchronized (listeners) {
                if (operation == 1 && listener != null && !listeners.contains(listener)) {
                    listeners.add(listener);
                } else if (operation == 2) {
                    listeners.remove(listener);
                }
            }
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    };

    private static final IGmsServiceBroker.Stub broker = new IGmsServiceBroker.Stub() {
        @Override
        public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws RemoteException {
            callbacks.onPostInitComplete(0, location, null);
        }
    };

    public static void install() {
        listeners.clear();
        last = null;
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = 240000000;
            info.signatures = new Signature[] {new Signature("0102")};
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms", "com.google.android.gms.chimera.GmsBoundBrokerService"), broker);
    }

    /** The device is at lat, lon now: the fix goes to each listener that asked for updates (on its looper). */
    public static void moveTo(double lat, double lon) throws RemoteException {
        last = new Location("fused");
        last.setLatitude(lat);
        last.setLongitude(lon);
        last.setAccuracy(10);
        last.setTime(System.currentTimeMillis());
        List<IBinder> asked;
        synchronized (listeners) {
            asked = new ArrayList<IBinder>(listeners);
        }
        for (IBinder listener : asked) {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(LISTENER);
            data.writeInt(1);
            last.writeToParcel(data, 0);
            listener.transact(1, data, null, IBinder.FLAG_ONEWAY);
            data.recycle();
        }
    }

    /** How many listeners take updates now. */
    public static int listeners() {
        synchronized (listeners) {
            return listeners.size();
        }
    }
}
