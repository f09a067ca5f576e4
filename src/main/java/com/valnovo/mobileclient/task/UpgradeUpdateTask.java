/*
 * Runs a background step that only logs, names its thread and returns null, so onPostExecute
 * always receives null. Any published progress strings are shown as toasts, and the constructor
 * ignores its UpdateContext apart from logging.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.values.UpdateContext;

import java.io.File;

public class UpgradeUpdateTask extends AsyncTask<String, String, File> {	
	private static final String logTag = UpgradeUpdateTask.class.getName();
	
	public UpgradeUpdateTask(UpdateContext context) {
		Log.i(logTag, "Async requested ["+Thread.currentThread().getName()+"]");
	}
	
	/**
	 * Shows only values[0]; publishing with no values throws ArrayIndexOutOfBoundsException.
	 */
	protected void reportProgress(String... values) {
		EventBroadcaster.showToast(values[0]);
	}
	
	protected File discardUpgradeUpdate(String... params) {
		Log.i(logTag, "Async background UpgradeUpdate discarded");
		Thread.currentThread().setName(getClass().getSimpleName());
		return null;
	}
	
	/**
	 * Logs completion and does nothing with result, which is always null here.
	 */
	protected void onUpgradeFinished(File result) {
		Log.i(logTag, "Async finished");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected File doInBackground(String... params) {
		return discardUpgradeUpdate(params);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onProgressUpdate(String... values) {
		reportProgress(values);
	}
	
	@Override
	protected void onPostExecute(File result) {
		onUpgradeFinished(result);
	}
}
