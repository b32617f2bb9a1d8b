/*
 * Binder callback that carries the engine's call-quality reports (report id, status, score) to a
 * listener that may be in another process. The listener's Stub unpacks the three ints in order and
 * calls QoSReportWrapperCallback. The sender's Proxy packs them and waits for the reply. A
 * RemoteException from the Proxy is how AudioRTPSession notices that a listener is gone and drops
 * it.
 */
package com.oblezo.android.media.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback for the engine's call-quality reports (written in the form aidl generates).
 * qosStatus -1 means no value; a lower status is a poorer call.
 */
public interface IQosCallback extends IInterface {

	void QoSReportWrapperCallback(int reportId, int qosStatus, int qosScore) throws RemoteException;

	abstract class Stub extends Binder implements IQosCallback {
		private static final String DESCRIPTOR = "com.oblezo.android.media.service.IQosCallback";
		static final int TRANSACTION_QoSReportWrapperCallback = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IQosCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IQosCallback) {
				return (IQosCallback) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == TRANSACTION_QoSReportWrapperCallback) {
				data.enforceInterface(DESCRIPTOR);
				// The arguments are evaluated left to right, so the reads match the Proxy's write
				// order: reportId, then qosStatus, then qosScore.
				QoSReportWrapperCallback(data.readInt(), data.readInt(), data.readInt());
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IQosCallback {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void QoSReportWrapperCallback(int reportId, int qosStatus, int qosScore) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(reportId);
					data.writeInt(qosStatus);
					data.writeInt(qosScore);
					// With flags 0 the call is synchronous: the sender blocks until the listener's
					// onTransact returns, and readException then passes on any failure the
					// listener reported.
					remote.transact(TRANSACTION_QoSReportWrapperCallback, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
