/*
 * Wraps a native channel library and lets several threads share one channel in turn. The first
 * caller of openADot4ChannelNetName opens the device and marks the state "OPENED". Later callers
 * bump the waiting count and block until close hands the still-open channel over by incrementing
 * m_numHandovers and notifying one waiter. Only when nobody waits does close call the native close
 * and reset the state to "CLOSED". The shared counters and state are read and changed under the
 * object monitor.
 */
package com.hp.webapp.tablerock.devkit.proxy;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * JNI layer for Streams interface	
 */
public class StreamsInterface {

	/* Indicates whether or not libraries are loaded. */
	private static boolean m_libraryLoaded = false;

	private int thisChannel = 0;

	private String m_portAddressState;
	/**
	 * Threads blocked in openADot4ChannelNetName waiting to receive the open channel from close.
	 */
	private int m_numWaitingThreads;
	/**
	 * Handovers granted by close but not yet taken by a waiter; starts at zero.
	 */
	private int m_numHandovers;

	public StreamsInterface()
	{
		m_portAddressState = "CLOSED";
		m_numWaitingThreads = 0;
		initializeLibrary();
	}

	/**
	 * The address, port and service arguments are not stored; the connection target is given later
	 * to the open methods.
	 */
	public StreamsInterface(String address, Integer portNum, String serviceName)
	{
		m_portAddressState = "CLOSED";
		m_numWaitingThreads = 0;
		initializeLibrary();
	}

	public StreamsInterface(String address, String serviceName)
	{
		m_portAddressState = "CLOSED";
		m_numWaitingThreads = 0;
		initializeLibrary();
	}

    public synchronized void openADot4ChannelName(String address, String serviceName) throws IOException{
        openADot4ChannelNetName(address, -1, serviceName);
    }

	public synchronized void openADot4ChannelNetName(String address,
	int portNum, String serviceName) throws IOException {

		synchronized (this) {

			// Channel already in use: instead of opening again, this thread queues for a handover
			// from close.
			if (m_portAddressState.equals("OPENED")) {
				m_numWaitingThreads++;

				System.out.println("-------> StreamsInterface: ("+address+") "+
				"in openADot4ChannelNetName(), PORT ALREADY IN USE, increasing "+
				"waiting thread count to "+m_numWaitingThreads);

				try {
					// Looping on the counter, not a single wait, keeps a spurious wakeup from
					// letting a thread through with no handover.
					while (m_numHandovers == 0) {
						wait();
					}
				}
				catch (InterruptedException ie) {
					// The interrupt flag is restored. If a handover already arrived, the thread
					// still takes it below; otherwise it leaves the queue and fails.
					Thread.currentThread().interrupt();
					System.out.println("-------> StreamsInterface.openADot4"+
					"ChannelNetName: ("+address+") thread was interrupted!  "+
					"Current waiting thread count is "+m_numWaitingThreads);
					if (m_numHandovers == 0) {
						m_numWaitingThreads--;
						throw new InterruptedIOException("res_err_no_connection");
					}
				}
				// Taking the handover means the channel stays open and now serves this thread,
				// with no native open call.
				m_numHandovers--;

				System.out.println("-------> StreamsInterface.openADot4Channel"+
				"NetName: ("+address+") waiting thread is free, "+ 
				"current waiting thread count is "+m_numWaitingThreads);
			}
			else {
				// If openDevice throws, the state stays "CLOSED", so the next caller tries a fresh
				// open.
				openDevice(address, portNum, serviceName);

				m_portAddressState = "OPENED";
			}
		}
	}

	private void openDevice(String address, int portNum, 
	String serviceName) throws IOException {
		boolean opened = true;

		try {
			System.out.println("-------> StreamsInterface: ("+address+") "+
			"in openDevice(), current waiting thread count is "+
			m_numWaitingThreads+", Opening connection...");

			opened = openCDot4ChannelNetName(address, portNum, serviceName, 
			true);
		}
		catch (Exception e) {
			System.out.println("-------> StreamsInterface: ("+address+") "+
			"openDevice error: "+e.getMessage());
			// Any native failure becomes an IOException carrying only the resource key; the
			// original message is just printed.
			throw new IOException("res_err_no_connection");
		}

		if (!opened) {
			System.out.println("-------> StreamsInterface: ("+address+") "+
			"in openDevice(), openCDot4ChannelNetName returned false, "+
			"channel NOT opened.");
			throw new IOException("res_err_no_connection");
		}

	}

	native public boolean openCDot4Channel(int channel, String serviceName);
    native public boolean openCDot4ChannelName(String address, String serviceName, 
		boolean retry);
	native public boolean openCDot4ChannelNetName(String address,
	int portNum, String serviceName, boolean retry);

	public synchronized void close(String address) throws IOException {
		System.out.println("-------> StreamsInterface: ("+address+") "+
		"in close(), current waiting thread count is "+m_numWaitingThreads+
		", Closing connection...");

		synchronized (this) {

			// Example: A opens and B waits (waiting 1). A's close sets waiting 0 and handovers 1,
			// then notifies. B wakes and sets handovers 0. B's close then finds waiting 0 and
			// state "OPENED", so it really closes.
			if (m_numWaitingThreads == 0) {
				if (m_portAddressState.equals("OPENED")) {

					try {
						// A false result or an exception is only logged; the state is reset to
						// "CLOSED" either way.
						if (!closeCDot4Channel()) {
							System.out.println("-------> StreamsInterface: ("+
							address+") "+"in close(), Closing connection failed!");
						}
					}
					catch(Exception e) {
						System.out.println("-------> StreamsInterface: ("+
						address+") "+"ABRUPT channel close; "+e.getMessage());
					}

					m_portAddressState = "CLOSED";

					System.out.println("-------> StreamsInterface: ("+address+
					") "+"in close(), Connection closed.");
				}
			}
			else {
				System.out.println("-------> StreamsInterface: ("+address+") "+
				"in close(), since there are threads waiting to open "+
				"a connection, decrease thread count and notify next "+
				"thread to proceed.");

				m_numWaitingThreads--;
				m_numHandovers++;
				notify();
			}	
		}
	}

	native public boolean closeCDot4Channel();
	native public int read(byte[] buffer);

	native public boolean writeOneByte(int b);
	native public boolean writeByteArray(byte[] buffer);

	native public int available();
	native public void setTimeout(int t);

	/**
	 * Load the d4Channel native library once per class.
	 *
	 * return always false.
	 */
	private boolean initializeLibrary() {
		boolean initialized = false;

		// The flag is static, so only the first successful constructor call in the class loads the
		// library.
		if (!m_libraryLoaded) {

			try {
				/* load d4channel library */
				System.out.println("-------> StreamsInterface: loading d4chann"+
				"el library");

				System.loadLibrary("d4Channel");

				m_libraryLoaded = true; 
			} 
			catch (UnsatisfiedLinkError ex) {
				String errorMsg = ex.getMessage();

				// The library may already have been loaded by another application.
				if (errorMsg.toLowerCase().indexOf("already loaded") >= 0) {
					System.out.println("-------> StreamsInterface: using d4ch"+
					"annel library loaded from another application");

					m_libraryLoaded = true; 
				}
				else {
					m_libraryLoaded = false; 
				}
			}
			catch (Exception e) {
				m_libraryLoaded = false;
			}
		}

		return initialized;
	}

}
