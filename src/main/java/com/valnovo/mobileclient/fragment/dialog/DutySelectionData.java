/*
 * A serializable bag of everything a duty status choice carries, with separate customer and ELD
 * subtype ids, so it can travel through a Bundle.
 */
package com.valnovo.mobileclient.fragment.dialog;

import com.brisazo.hosengine.DutyType;
import com.valnovo.mobileclient.values.PrePostTripMode;

import java.io.Serializable;

// Duty status selection, passed in a Bundle under dutySelectionBundleKey
public class DutySelectionData implements Serializable {
        public DutyType dutyType;
        public String city;
        public String state;
        /**
         * This is a boxed Boolean, so it can also be null, unlike the other flags.
         */
        public Boolean trueForVehicles;
        public int selectedSubtypeId;
        public int selectedSubtypeIdELD;
        public boolean shortHaul;
        public boolean inclementWeather;
        public boolean seatPassenger;
        public boolean oilfield;
        public boolean splitSleeper;
        public boolean outsideVehicleMode;
        public String annotationText;
        public PrePostTripMode mode;
        public boolean deferringOffDuty;

        /**
         * This is not final, so any code can reassign the key that readers and writers must share.
         */
        public static String dutySelectionBundleKey = "DUTY_SELECTION_BUNDLE";
}
