package com.rp.usb;

/**
 * Holds a single waiter on a lock. A signal sent before await begins is kept until reset, because
 * await checks closed.
 */
public class WaitSignal {
	Object lock = new Object();

	Boolean closed = false;

	public void await() {
		synchronized (lock) {
			try {
				while (!closed) lock.wait(); // this is where it gets the signal to continue.
			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * Returns whether signal has been called since the last reset, whether the wait ended by
	 * timeout or by notify.
	 */
	public Boolean awaitTimeout(long timeOutMillis) {
		synchronized (lock) {
			try {
				lock.wait(timeOutMillis); // this is where it gets the signal to continue.
			} catch (InterruptedException ie) {
			}

			return closed;
		}
	}

	public void reset() {
		closed = false;
	}

	public void signal() {
		synchronized (lock) {
			closed = true;
			lock.notify(); // signal it
		}
	}
}
