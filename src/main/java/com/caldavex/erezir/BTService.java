/*
 * Runs one RFCOMM link through three worker threads: AcceptThread waits on a server socket,
 * ConnectThread dials a chosen device, and ConnectedThread reads and writes once a socket exists.
 * start() and connect() cancel the connect and connected threads and set STATE_LISTEN or
 * STATE_CONNECTING; whichever of accept or connect succeeds calls connected(), which keeps only a
 * new ConnectedThread and moves to STATE_CONNECTED. A failed connect or a lost link goes through
 * connectionEnded(), which toasts and calls start() to listen again. The thread fields and m_state
 * are guarded by the service's monitor, and each thread checks it is still the current one before
 * acting, so a cancelled thread exits without a report.
 */
package com.caldavex.erezir;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Holds the one Bluetooth connection of a two player game: listens for the other device, or
 * connects to it, then passes bytes both ways. Every change is reported to the handler with
 * BTManager's MESSAGE_* codes.
 */
public class BTService {
	private static final String TAG = "ErezIr";
	private static final String NAME = "ErezIr";
	// Both sides listen and connect with this id.
	private static final UUID MY_UUID = UUID.fromString("c659bbd5-f2f7-4a45-8c47-b6c3033335b9");

	// Connection states, sent as arg1 of MESSAGE_STATE_CHANGE
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter m_adapter;
	private final Handler m_handler;
	private AcceptThread m_acceptThread;
	private ConnectThread m_connectThread;
	private ConnectedThread m_connectedThread;
	private int m_state = STATE_NONE;

	public BTService(Context context, Handler handler) {
		m_adapter = BluetoothAdapter.getDefaultAdapter();
		m_handler = handler;
	}

	private synchronized void setState(int state) {
		m_state = state;
		// Each state change is posted to the handler with the state in arg1; arg2 is always -1.
		m_handler.obtainMessage(BTManager.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return m_state;
	}

	private void sendToast(String text) {
		Message msg = m_handler.obtainMessage(BTManager.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(BTManager.TOAST, text);
		msg.setData(bundle);
		m_handler.sendMessage(msg);
	}

	/**
	 * The connect and connected threads are always cancelled, the accept thread only when accept
	 * is true; start() and connect() pass false so a listener already running keeps its server
	 * socket.
	 */
	private void cancelThreads(boolean accept) {
		if (m_connectThread != null) { m_connectThread.cancel(); m_connectThread = null; }
		if (m_connectedThread != null) { m_connectedThread.cancel(); m_connectedThread = null; }
		if (accept && m_acceptThread != null) { m_acceptThread.cancel(); m_acceptThread = null; }
	}

	/**
	 * Listens for the other device. Returns false when no listening socket can be opened.
	 */
	public synchronized boolean start() {
		cancelThreads(false);
		// A new server socket is opened only when no listener is running; after connected() has
		// closed the listener, the next start() opens a fresh one.
		if (m_acceptThread == null) {
			BluetoothServerSocket serverSocket;
			try {
				serverSocket = m_adapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
			} catch (IOException | SecurityException e) {
				Log.e(TAG, "BTService listen failed", e);
				setState(STATE_NONE);
				return false;
			}
			m_acceptThread = new AcceptThread(serverSocket);
			m_acceptThread.start();
		}
		setState(STATE_LISTEN);
		return true;
	}

	public synchronized void connect(BluetoothDevice device) {
		// The AcceptThread stays up while dialing; if the other side connects here first,
		// connected() takes that socket and this ConnectThread later finds itself replaced and
		// closes its own.
		cancelThreads(false);
		m_connectThread = new ConnectThread(device);
		m_connectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// The connecting thread ends by itself; only the other threads are stopped.
		m_connectThread = null;
		if (m_connectedThread != null) { m_connectedThread.cancel(); m_connectedThread = null; }
		// Closing the listener ends its loop, so no second device is taken while connected.
		if (m_acceptThread != null) { m_acceptThread.cancel(); m_acceptThread = null; }

		m_connectedThread = new ConnectedThread(socket);
		m_connectedThread.start();

		Message msg = m_handler.obtainMessage(BTManager.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(BTManager.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		m_handler.sendMessage(msg);
		// The device name message is posted before STATE_CONNECTED, so the handler has the name
		// when it sees the new state.
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		// Unlike start() and connect(), stopping also closes the listening socket.
		cancelThreads(true);
		setState(STATE_NONE);
	}

	/**
	 * Sends the bytes to the connected device; nothing is sent when not connected.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		// Only the state check and the reference are taken under the lock; the blocking socket
		// write runs outside it, so the service monitor that the worker threads need is not held
		// during I/O.
		synchronized (this) {
			if (m_state != STATE_CONNECTED)
				return;
			r = m_connectedThread;
		}
		r.write(out);
	}

	// A failed connection or a lost one: tell the user and listen again.
	private void connectionEnded(String text) {
		sendToast(text);
		// Cleared before start(), because start's cancelThreads would otherwise cancel the very
		// thread that is calling this.
		synchronized (this) {
			m_connectedThread = null;
			m_connectThread = null;
		}
		// After a lost link this opens a new listener; after a failed connect the listener that
		// was left running is kept.
		start();
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket m_serverSocket;

		AcceptThread(BluetoothServerSocket serverSocket) {
			m_serverSocket = serverSocket;
		}

		public void run() {
			while (true) {
				BluetoothSocket socket;
				try {
					// Blocks until a device connects or cancel() closes the server socket, which
					// throws and breaks the loop.
					socket = m_serverSocket.accept();
				} catch (IOException e) {
					break;	// closed by cancel()
				}
				synchronized (BTService.this) {
					// A listener replaced or cancelled while it was blocked drops the socket it
					// just got.
					if (m_acceptThread != this) {
						closeQuietly(socket);
						break;
					}
					if (m_state == STATE_CONNECTED) {
						closeQuietly(socket);	// already playing with another device
					} else {
						// connected() runs under the lock already held here, sets m_acceptThread
						// to null and closes this thread's server socket, so the loop has to end.
						connected(socket, socket.getRemoteDevice());
						break;
					}
				}
			}
		}

		void cancel() {
			try {
				m_serverSocket.close();
			} catch (IOException e) {
			}
			interrupt();
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice m_device;
		private volatile BluetoothSocket m_socket;

		ConnectThread(BluetoothDevice device) {
			m_device = device;
		}

		public void run() {
			try {
				m_adapter.cancelDiscovery();	// discovery slows the connection down
				m_socket = m_device.createRfcommSocketToServiceRecord(MY_UUID);
				m_socket.connect();
			} catch (IOException | SecurityException e) {
				// m_socket is still null when creating the socket itself failed, so there is
				// nothing to close.
				if (m_socket != null)
					closeQuietly(m_socket);
				synchronized (BTService.this) {
					// A thread cancelled by connect(), stop() or connected() is no longer the
					// current one and exits without a toast.
					if (m_connectThread != this)
						return;	// cancelled
				}
				// Called after the lock is released; connectionEnded takes the lock itself and
				// toasts first.
				connectionEnded("לא ניתן להתחבר למכשיר");
				return;
			}
			synchronized (BTService.this) {
				// The ownership check and connected() share one lock hold, so a cancel cannot come
				// between them.
				if (m_connectThread != this) {
					closeQuietly(m_socket);
					return;
				}
				connected(m_socket, m_device);
			}
		}

		void cancel() {
			if (m_socket != null)
				closeQuietly(m_socket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket m_socket;

		ConnectedThread(BluetoothSocket socket) {
			m_socket = socket;
		}

		public void run() {
			// One read returns at most 1024 bytes and follows no message boundaries, so a long
			// message may arrive in several MESSAGE_READ posts and two short ones in a single
			// post.
			byte[] buffer = new byte[1024];
			try {
				InputStream in = m_socket.getInputStream();
				while (true) {
					int bytes = in.read(buffer);
					// -1 means the other side closed the stream; that case, like an IOException
					// caused by cancel() closing the socket, falls through to the ownership check
					// below.
					if (bytes < 0)
						break;
					// A copy each time: the handler reads it later, after the next read.
					m_handler.obtainMessage(BTManager.MESSAGE_READ, bytes, -1,
							Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
			}
			synchronized (BTService.this) {
				if (m_connectedThread != this)
					return;	// cancelled
			}
			connectionEnded("החיבור למכשיר נותק");
		}

		/**
		 * Synchronized on this thread object so two callers cannot interleave their bytes;
		 * MESSAGE_WRITE carries the caller's buffer itself.
		 */
		synchronized void write(byte[] buffer) {
			try {
				OutputStream out = m_socket.getOutputStream();
				out.write(buffer);
				out.flush();
				m_handler.obtainMessage(BTManager.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "BTService write failed", e);
			}
		}

		void cancel() {
			closeQuietly(m_socket);
			interrupt();
		}
	}

	private static void closeQuietly(BluetoothSocket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
