/*
 * Single enum instance holding the current timeout in seconds and a minimum attempt count. The
 * use...Timeout methods set 300, 30 or 6 seconds. resetToDefaults picks 4 or 8 seconds and 2 or 6
 * attempts from SessionActivity.shortTimeouts and runs after every recordSuccessfulCall.
 * getDeadline adds the timeout to the current time.
 */
package com.valnovo.mobileclient.data;

import com.valnovo.mobileclient.activity.SessionActivity;

public enum TimeoutProviderImpl implements TimeoutProvider {
    INSTANCE {
        private final int DEFAULT_TIMEOUT = 8;
        // Starts at 8 seconds regardless of shortTimeouts until resetToDefaults runs.
        private int timeout = DEFAULT_TIMEOUT;

        private int minAnyAttemptsToLocalSession = 6;

        private Long lastSuccessfulCall = null;

        @Override
        public int getMinAttemptsToLocal() {
            return minAnyAttemptsToLocalSession;
        }

        @Override
        public void useLongTimeout() {
            timeout = 300;
        }

        @Override
        public void resetToDefaults() {
            timeout = SessionActivity.shortTimeouts ? 4 : 8;
            minAnyAttemptsToLocalSession = SessionActivity.shortTimeouts ? 2 : 6;
        }

        @Override
        public void useShortTimeout() {
            timeout = 30;
        }

        @Override
        public void useMinimalTimeout() {
            timeout = 6;
        }

        @Override
        public void recordSuccessfulCall(long timeInMillis) {
            lastSuccessfulCall = timeInMillis;
            resetToDefaults();
        }

        @Override
        public long getDeadline() {
            // Multiplying by 1000L keeps the product in long arithmetic; with the default 8 the
            // deadline is now plus 8000 ms.
            return System.currentTimeMillis() + timeout * 1000L;
        }
    }


}
