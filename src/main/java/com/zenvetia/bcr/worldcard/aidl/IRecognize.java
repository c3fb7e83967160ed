/*
 * Binder contract for three calls: start recognition, stop it with a restart flag, and ask whether
 * it is running. A service subclasses Stub, and Stub's onTransact sends each transaction code to
 * the matching local method. asInterface hands a client the object itself when it is in the same
 * process, and otherwise wraps the binder in Proxy. Proxy writes the token and arguments into a
 * Parcel, waits on transact, then reads any remote exception and the result. A fallback set once
 * through setDefaultImpl answers calls whose transact returns false.
 */
package com.zenvetia.bcr.worldcard.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Recognize services API.
 * <p>
 * in order to  recognize AIDL interface
 */

public interface IRecognize extends android.os.IInterface {
	public abstract class Stub extends Binder implements IRecognize {
		/**
		 * Every Proxy call writes this token first and onTransact checks it with enforceInterface,
		 * so both processes need this exact string or the call fails with a SecurityException.
		 */
		private static final String DESCRIPTOR =
				"com.zenvetia.bcr.worldcard.aidl.IRecognize";

		/**
		 * Construct the stub and attach it to the interface.
		 */
		public Stub() {
			// Registering under DESCRIPTOR lets queryLocalInterface return this object, which is
			// how asInterface skips Proxy for same-process callers.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.zenvetia.bcr.worldcard.aidl.IRecognize interface, generating a
		 * proxy if needed.
		 */

		public static IRecognize asInterface(IBinder obj) {
			// A null binder, such as before any connection exists, yields null rather than a
			// Proxy.
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IRecognize))) {
				return ((IRecognize) iin);
			}
			return new Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_startRecognize: {
					// The token sits first in the parcel, so it must be checked before any
					// argument is read.
					data.enforceInterface(DESCRIPTOR);
					this.startRecognize();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_stopRecognize: {
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0;
					{
						// Booleans travel as ints; any nonzero value is true, which matches the 1
						// or 0 that Proxy writes.
						_arg0 = (0 != data.readInt());
					}
					this.stopRecognize(_arg0);
					// The no-exception header must come before any result, because Proxy calls
					// readException before reading values.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_isRecognize: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isRecognize();
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order (0 start, 1 stop, 2
		 * query), and the peer process must use the same numbering.
		 */
		static final int TRANSACTION_startRecognize = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_stopRecognize = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_isRecognize = (IBinder.FIRST_CALL_TRANSACTION + 2);

		/**
		 * Succeeds at most once per process: a second call throws even when given null, and null
		 * while unset returns false and stores nothing.
		 */
		public static boolean setDefaultImpl(IRecognize impl) {
			if (Stub.Proxy.sDefaultImpl != null) {
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			if (impl != null) {
				Stub.Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		public static IRecognize getDefaultImpl() {
			return Stub.Proxy.sDefaultImpl;
		}

		private static class Proxy implements IRecognize {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void startRecognize() throws RemoteException {
				// Both parcels are recycled in finally, so they go back to the pool even when
				// transact throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(Stub.TRANSACTION_startRecognize, _data, _reply, 0);
					// A false status with a fallback set runs the fallback instead; with none set,
					// the reply is read as usual.
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().startRecognize();
						return;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void stopRecognize(boolean restart) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((restart) ? (1) : (0)));
					boolean _status = mRemote.transact(Stub.TRANSACTION_stopRecognize, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().stopRecognize(restart);
						return;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isRecognize() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(Stub.TRANSACTION_isRecognize, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().isRecognize();
					}
					_reply.readException();
					return (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public static IRecognize sDefaultImpl = null;
		}
	}

	/**
	 * start recognize service.
	 */
	public void startRecognize() throws RemoteException;

	/**
	 * stop recognize service.
	 */
	public void stopRecognize(boolean restart) throws RemoteException;

	/**
	 * check whether the recognize service is running.
	 */
	public boolean isRecognize() throws RemoteException;

	/**
	 * Does nothing: isRecognize reports false and asBinder gives null, so no binder stands behind
	 * it.
	 */
	class Default implements IRecognize {
		@Override
		public void startRecognize() throws RemoteException {

		}

		@Override
		public void stopRecognize(boolean restart) throws RemoteException {

		}

		@Override
		public boolean isRecognize() throws RemoteException {
			return false;
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
}
