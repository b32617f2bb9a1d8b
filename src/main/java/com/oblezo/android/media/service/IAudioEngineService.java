/*
 * Binder interface that carries the in-call volume range between processes. Stub is the service
 * side: attachInterface registers it under DESCRIPTOR, and onTransact turns the two transaction
 * codes into calls to getMaxVolume or getMinVolume and writes back the int. Proxy is the client
 * side: it sends the interface token and the code, then reads back an exception marker and the
 * int. Both sides must agree on DESCRIPTOR and on the code numbers.
 */
package com.oblezo.android.media.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the audio engine service (written in the form aidl generates): the range of
 * the in-call volume.
 */
public interface IAudioEngineService extends IInterface {

	int getMaxVolume() throws RemoteException;

	int getMinVolume() throws RemoteException;

	abstract class Stub extends Binder implements IAudioEngineService {
		private static final String DESCRIPTOR = "com.oblezo.android.media.service.IAudioEngineService";
		/**
		 * Codes count up from FIRST_CALL_TRANSACTION, with getMinVolume one past getMaxVolume;
		 * renumbering them would make an older caller reach the wrong method.
		 */
		static final int TRANSACTION_getMaxVolume = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getMinVolume = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IAudioEngineService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// In the service's own process this returns the Stub that attachInterface registered,
			// so calls skip parceling; any other binder gets a Proxy.
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IAudioEngineService) {
				return (IAudioEngineService) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == TRANSACTION_getMaxVolume || code == TRANSACTION_getMinVolume) {
				data.enforceInterface(DESCRIPTOR);
				int result = code == TRANSACTION_getMaxVolume ? getMaxVolume() : getMinVolume();
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			// Any other code, such as the framework's interface query, goes to Binder's default
			// handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IAudioEngineService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public int getMaxVolume() throws RemoteException {
				return call(TRANSACTION_getMaxVolume);
			}

			@Override
			public int getMinVolume() throws RemoteException {
				return call(TRANSACTION_getMinVolume);
			}

			private int call(int code) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(code, data, reply, 0);
					// readException rethrows an exception that the service side reported before
					// the int is read; this mirrors onTransact writing writeNoException and then
					// the result.
					reply.readException();
					return reply.readInt();
				} finally {
					// The finally block recycles both parcels even when transact or readException
					// throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
