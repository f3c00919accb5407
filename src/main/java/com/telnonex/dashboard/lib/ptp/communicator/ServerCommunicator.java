package com.telnonex.dashboard.lib.ptp.communicator;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

public class ServerCommunicator {
	private static final String TAG = "ServerCommunicator";
	private ServerSocket ss;
	private String mServerIp = "0.0.0.0";
	private int mServerPort = 4757;
	private Thread mThread = null;
	private ServerThread mServerThread = null;
	private boolean mIsServerRunning = false;
	private Vector<Socket> mClients = new Vector<Socket>();

	private InetAddress mInetAddress = null;

	private ServerCommunicatorConnectionListener mListener = null;

	public void StartServer() {
		StartServer("0.0.0.0", 4757);
	}

	public synchronized void StartServer(String serverIp, int serverPort) {
		Log.d(TAG, "STartServer");
		if (mIsServerRunning == false) {
			mServerIp = serverIp;
			mServerPort = serverPort;
			mServerThread = new ServerThread();
			mThread = new Thread(mServerThread);
			mThread.start();
			// Set right after start, so repeated StartServer calls are ignored until StopServer or
			// until the server thread ends.
			mIsServerRunning = true;
		}
	}

	public synchronized void StopServer() {
		Log.d(TAG, "StopServer");
		if (mIsServerRunning == true) {
			try {
				// Closing the socket makes the blocked accept() throw, which ends the server
				// thread; the interrupt alone does not unblock accept(). A thread that has not
				// bound yet sees the interrupt and binds nothing.
				if (ss != null)
					ss.close();
			} catch (IOException e) {
				Log.e(TAG, "Error closing server socket: " + e.getMessage());
			}

			if (mClients.size() > 0) {
				for (Socket s : mClients) {
					try {
						s.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				mClients.clear();
			}

			mIsServerRunning = false;
			mThread.interrupt();
		}
	}

	public InetAddress getServerIpAddress() {
		return mInetAddress;
	}

	public void setServerCommunicatorConnectionListener(
			ServerCommunicatorConnectionListener listener) {
		this.mListener = listener;
	}

	private void onNewClientConnected(Socket s) {
		if (mListener != null)
			mListener.onNewClientConnection(s);
	}
	
	public interface ServerCommunicatorConnectionListener {
		void onServerStarted();

		void onNewClientConnection(Socket s);
	}

	private class ServerThread implements Runnable {
		@Override
		public void run() {
			Socket s;
			try {
				mInetAddress = InetAddress.getByName(mServerIp);
				synchronized (ServerCommunicator.this) {
					if (Thread.currentThread().isInterrupted())
						return;
					// Backlog of 10 pending connections.
					ss = new ServerSocket(mServerPort, 10, mInetAddress);
				}

				Log.d(TAG, "Starting socket server thread");
				if (mListener != null)
					mListener.onServerStarted();
				while (!Thread.currentThread().isInterrupted()) {
					s = ss.accept();
					s.setKeepAlive(true);
					Log.d(TAG, "New client connected");
					// Kept so StopServer can close every client; clients closed since are dropped.
					synchronized (ServerCommunicator.this) {
						for (Iterator<Socket> it = mClients.iterator(); it.hasNext();)
							if (it.next().isClosed())
								it.remove();
						mClients.add(s);
					}
					onNewClientConnected(s);
				}

			} catch (IOException e) {
				Log.e(TAG, "ServerSocket IOException: " + e.getMessage());
			} catch (Exception e) {
				Log.e(TAG, "ServerSocket Exception: " + e.getMessage());
			}
			// a server that could not bind, or stopped, can be started again
			synchronized (ServerCommunicator.this) {
				if (mThread == Thread.currentThread())
					mIsServerRunning = false;
			}
			Log.d(TAG, "Socket server thread exit");
		}

	}
}
