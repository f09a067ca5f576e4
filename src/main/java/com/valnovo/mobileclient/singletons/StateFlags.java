/*
 * Eagerly created process-wide holder for four boolean flags and a text label; each value is only
 * stored and returned, with no checks or notification. The flags start false and the label null
 * until set.
 */
package com.valnovo.mobileclient.singletons;

public class StateFlags {
	private static final StateFlags INSTANCE = new StateFlags();

	private boolean connected, enabled, paused, active;

	private String label;

	public static StateFlags getInstance() {
		return INSTANCE;
	}

	private StateFlags() {
		// do nothing
	}

	public boolean getConnected() {
		return connected;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public boolean getPaused() {
		return paused;
	}

	public boolean getActive() {
		return active;
	}

	public String getLabel() {
		return label;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
