/*
 * Maps log type codes 1 to 4 to localized label strings through the application context. Any other
 * code returns an empty string.
 */
package com.valnovo.mobileclient.logs;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.FieldWarriorApplication;

public class LogTypeLabels {
    public static String getLogTypeLabel(int logType) {
        int res = 0;
        switch (logType) {
            case 1:
                res = R.string.auto;
                break;
            case 2:
                res = R.string.driver;
                break;
            case 3:
                res = R.string.auth_user;
                break;
            case 4:
                res = R.string.unidentified;
                break;
        }
        // A resource id of 0 means no case matched.
        if(res==0){
            return "";
        }
        return FieldWarriorApplication.getAppContext().getString(res);
    }
}
