package com.valnovo.mobileclient.singletons;

/**
 * A singleton which carries information about the status of the connection to the
 * internet.
 */
public enum InternetConnection implements PowerSwitch {

	/**
	 * isPowered reads connectionAvailable, which is set by setPowered; setEnabled writes
	 * connectionSerial.
	 */
	INSTANCE {

		private boolean connectionAvailable = false;

		private boolean connectionSerial = false;

		@Override
		public void setPowered(boolean isSet) {
			connectionAvailable = isSet;
		}

		@Override
		public boolean isPowered() {
			return connectionAvailable;
		}

		@Override
		public void setEnabled(boolean isEnabled) {
			connectionSerial = isEnabled;
		}
	}
}
