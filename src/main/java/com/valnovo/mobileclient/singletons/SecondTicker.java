/*
 * Once-per-second ticker: start runs a java.util.Timer whose task posts the current count to a
 * Handler, and that Handler calls the registered listener on its Looper thread. stop cancels the
 * timer and drops the listener.
 */
package com.valnovo.mobileclient.singletons;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A general-purpose timer that ticks each second.
 */
public class SecondTicker {

	public interface TickListener {

		public void onTick();
	}

	private static final String TAG = "com.valnovo.mobileclient.singletons.a";

	private static final SecondTicker instance = new SecondTicker();

	private Timer timer;
	private long tickCount;

	private TickListener listener;

	private final Handler handler = new Handler(new Handler.Callback() {
		@Override public boolean handleMessage(Message msg) {
			long tickCount = (Long) msg.obj;
			// A count of 0 is not forwarded, so start(0) skips the immediate first tick.
			if (tickCount != 0 && listener != null) {
				listener.onTick();
			}
			return false;
		}
	});

	public void start(long startFrom) {
		timer = new Timer();
		tickCount = startFrom;
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override public void run() {
				if (timer != null) {
					Log.i(TAG, "The timer is running");
					Message msg = Message.obtain();
					msg.obj = tickCount;
					msg.setTarget(handler);
					handler.sendMessage(msg);
					tickCount++;
				}
			}
		}, 0, 1000);
	}

	public void setListener(TickListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener is cleared here, so setListener must be called again after a later start.
	 */
	public void stop() {
		if (timer != null) {
			listener = null;
			timer.cancel();
			timer = null;
			Log.i(TAG, "The timer is stopped");
		}
	}

}
