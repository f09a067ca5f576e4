/*
 * Chooses the active engine data connection from static flags published by the connection
 * services, stores it as an integer type and reacts when it changes. Per describeIoType, types 1,
 * 2, 5 and 6 are connected providers, 3 is an existing FTS cable and 0 is none. State changes only
 * through updateProvider; on a switch it resets the missing-ECU warning, sends wireless operations
 * when leaving type 5 or 6 or losing a provider, saves the type, sends the ECU log and posts a
 * change event.
 */
package com.valnovo.mobileclient.singletons;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.brisazo.flags.FeatureFlags;
import com.brisazo.util.EventBus;
import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.service.BaseConnectionService;
import com.valnovo.mobileclient.service.BluetoothLeService;
import com.valnovo.mobileclient.service.CradlepointService;
import com.valnovo.mobileclient.service.EcuFeedService;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.EventBroadcaster;

public class EngineIoSelector {

    private static final EngineIoSelector INSTANCE = new EngineIoSelector();

    private int currentIoType;

    private static final String CLASS_NAME = EngineIoSelector.class.getName();

    private EngineIoSelector() {
    }

    public static EngineIoSelector getInstance() {
        return INSTANCE;
    }

    public static boolean isCableConnected() {

        int currentIoType = getInstance().getCurrentIoType();

        // Types 3 and 0 do not count as connected.
        boolean fmiConnected =  currentIoType == 1;
        boolean ftsConnected = currentIoType == 2;
        boolean bleConnected = currentIoType == 5;
        boolean cradlepointConnected =  currentIoType == 6;

        return fmiConnected || ftsConnected || bleConnected || cradlepointConnected;
    }

    public void updateProvider() {
        int newIoType;
        // The first true flag wins, in a fixed order: rpConnected (2), serviceEnabled (1), type 6,
        // Bluetooth LE on API 18 and up (5), then cableConnected (3).
        if(EcuFeedService.rpConnected) {
            newIoType = 2;
        } else if (BaseConnectionService.serviceEnabled) {
            newIoType = 1;
        } else if (CradlepointService.connected2) {
            newIoType = 6;
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2  &&
                BluetoothLeService.connected) {
            newIoType = 5;
        } else if(EcuFeedService.cableConnected) {
            newIoType =  3;
        } else {
            newIoType =  0;
            // Resets the engine data cache on every call that finds no provider, even when the
            // type was already 0.
            EngineDataCache.resetInstance();
        }

        if (currentIoType != newIoType) {

            Driver driver = DriverSession2.getCurrentDriver();

            if (driver != null) {
                driver.resetStateOfMissingECUWarning();
            }


            if (!FeatureFlags.isBleSwitchHandlingDisabled()) {
                // Leaving type 5 for another connected provider sends two wireless operations;
                // switching to 0 or 3 skips them, as does the disable flag.
                if (currentIoType == 5 &&
						newIoType != 0 && newIoType != 3) {
                    EventBroadcaster.sendWirelessOperation(105, null);
                    EventBroadcaster.sendWirelessOperation(102, null);
                }
			}
			if (!FeatureFlags.isCradlepointSwitchHandlingDisabled()) {
				if (currentIoType == 6 &&
						newIoType != 0 && newIoType != 3) {
					EventBroadcaster.sendWirelessOperation(3, null);
				}
			}

			// Dropping from any other type to 0 or 3 sends a single operation instead.
			if (currentIoType != 0 &&
					currentIoType != 3) {

				if (newIoType == 0 ||
						newIoType == 3) {
					EventBroadcaster.sendWirelessOperation(106, null);
				}
			}

            currentIoType = newIoType;
            // Type 0 is never saved, so the preference keeps the last real provider across
            // disconnects.
            if (newIoType != 0) {
                int lastKnownIo = newIoType;
                SharedPrefs.getPrefs().edit().putInt("ENGINE_IO_PROVIDER", lastKnownIo).apply();
            }
            if(driver!= null) {
                FleetServerRequests.sendEcuLog(driver);
            }

            LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("EngineIO selected " + getProviderName());

            EventBus.post("ENGINE_IO_PROVIDER_CONNECTION_CHANGE");

            // The data request runs on the main thread 2 s after the switch, and only for the four
            // connected types.
            if (isCableConnected()) {
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> showCablePlugged(),
                        2000);
            }
        }
    }

    private static void showCablePlugged() {
		EventBroadcaster.requestEcuData("ENGINE CABLE PLUGGED");
	}

	public String getProviderName() {
		return describeIoType(currentIoType);
	}

	public int getCurrentIoType() {
		return currentIoType;
	}

	private static String describeIoType(int ioType) {
		switch (ioType) {
			case 1:
				return "FMI connected";
			case 2:
			    return "FTS connected";
			case 5:
			    return "Connected via BT";
            case 6:
                return "Connected via Cradlepoint";
			case 3:
				return "FTS existing";
			default:
				return "no cable detected";
		}

    }
}
