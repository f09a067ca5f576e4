/*
 * Dialog for entering a simulated vehicle frame (VIN, ESN, speed, engine hours, odometer, position
 * and a time shift) and sending it out. On OK the fields are parsed into an InfoForFrame,
 * updateFrame stamps it and broadcasts it as a text line through EventBroadcaster, and the frame
 * is returned under ECU_FRAME. The same key brings the frame in through readArguments and stores
 * it in onSaveInstanceState, so setupContent shows either that frame or fixed sample values.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.os.Bundle;
import android.view.View;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.SpeedWindow;
import com.valnovo.mobileclient.values.Speed;
import com.valnovo.mobileclient.view.StandardInputText;

import java.io.Serializable;

public final class DialogSendTcpFrame extends BaseDialog {
    private InfoForFrame frame;
    private StandardInputText speedField;
    private StandardInputText engineHoursField;
    private StandardInputText odometerField;
    private StandardInputText vinField;
    private StandardInputText esnField;
    private StandardInputText latField;
    private StandardInputText lonField;
    private StandardInputText timeShiftField;

    public DialogSendTcpFrame() {
        this.titleText = "TCP Frame";
        this.contentLayoutId = R.layout.dialog_fragment_tcp_frame;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_TCP_FRAME;
    }

    @Override
    public void bindViews(View rootView) {
        odometerField = (StandardInputText) rootView.findViewById(R.id.odometer);
        engineHoursField = (StandardInputText) rootView.findViewById(R.id.engine_h);
        vinField = (StandardInputText) rootView.findViewById(R.id.vin);
        esnField = (StandardInputText) rootView.findViewById(R.id.esn);
        speedField = (StandardInputText) rootView.findViewById(R.id.speed);
        latField = (StandardInputText) rootView.findViewById(R.id.lat);
        lonField = (StandardInputText) rootView.findViewById(R.id.lon);
        timeShiftField = (StandardInputText) rootView.findViewById(R.id.timeShiftView);

        super.bindViews(rootView);
    }

    @Override
    public void setupContent() {
        // Without a frame, the fields get fixed sample values and the current GPS position, or 0,0
        // when no location is known.
        if (frame == null) {
            vinField.setText("1GCEK14Z96E267745");
            esnField.setText("4844010666");
            speedField.setText("0");
            engineHoursField.setText("500");
            odometerField.setText("600");
            if (GpsLocationService.getCurrentLocation() != null) {
                latField.setText("" + GpsLocationService.getCurrentLocation().getLatitude());
                lonField.setText("" + GpsLocationService.getCurrentLocation().getLongitude());
            } else {
                latField.setText("0");
                lonField.setText("0");
            }
            timeShiftField.setText("0");
        } else {
            vinField.setText("" + frame.vin);
            esnField.setText("" + frame.esn);
            speedField.setText("" + frame.speed_kmph);
            // Engine time is stored in milliseconds and shown in whole hours; the long division
            // drops the remainder, so 5,400,000 ms shows as 1.
            engineHoursField.setText("" + frame.engineH_ms / (1000*60*60));
            odometerField.setText("" + frame.odometer_mi);
            latField.setText("" + frame.lat);
			lonField.setText("" + frame.lon);
			timeShiftField.setText("" + frame.timeShift);
		}
	}

	@Override
	public void readArguments(Bundle arguments) {
		if (arguments != null && arguments.containsKey("ECU_FRAME"))
			frame = (InfoForFrame) arguments.getSerializable("ECU_FRAME");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        // Rebuilt from the fields so edits survive recreation; if a field is not numeric,
        // the previous frame is kept.
        InfoForFrame previous = frame;
        try {
            frame = createTitleView();
        } catch (NumberFormatException e) {
            frame = previous;
        }
		outState.putSerializable("ECU_FRAME", frame);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected boolean isInputValid() {
		if (!okRequested)
			return false;

		boolean result = true;
		// The &= form runs both validate calls even when the first fails; only VIN and ESN are
		// checked.
		result &= vinField.validate();
		result &= esnField.validate();
		return result;
	}

	@Override
	protected Bundle buildResult() {
        // A fresh frame has lastFrameTimestamp 0, so updateFrame here only stamps the current time
        // before broadcasting.
        frame = createTitleView();
		frame.updateFrame();
		Bundle result = new Bundle();
		result.putSerializable("ECU_FRAME", frame);
		return result;
	}

    private InfoForFrame createTitleView() {
        frame = new InfoForFrame();
		frame.odometer_mi = Double.parseDouble(odometerField.getText());
		// Hours are entered as decimals and stored as milliseconds, so 1.5 becomes 5,400,000.
		frame.engineH_ms = (long)(Double.parseDouble(engineHoursField.getText()) * (3600 * 1000));
		frame.speed_kmph = Double.parseDouble(speedField.getText());
		frame.lat = Double.parseDouble(latField.getText());
		frame.lon = Double.parseDouble(lonField.getText());
		frame.vin = vinField.getText();
		frame.esn = esnField.getText();
		// The time shift is truncated to a whole number, so 2.9 becomes 2.
		frame.timeShift = (long)Double.parseDouble(timeShiftField.getText());
        return frame;
    }

    /**
     * State of one simulated frame; engine time and the time shift are in milliseconds, and the
     * time shift is added to the millisecond timestamp.
     */
    public static class InfoForFrame implements Serializable {
        long engineH_ms;
        String vin;
        String esn;
        double rpm = 10.0;
        double speed_kmph;
        double odometer_mi;
        double lat;
        double lon;
        long lastFrameTimestamp;
        long timeShift;

        public void updateFrame() {
            // From the second call on, the elapsed milliseconds are added to engine time, and the
            // distance covered at the current speed is added to the odometer: km/h divided by
            // 3,600,000 gives km per ms, and dividing by 1.609344 gives miles. Example: 100 km/h
            // for 60,000 ms adds about 1.036 miles.
            if (lastFrameTimestamp > 0) {
                long currentTimestamp = System.currentTimeMillis();
                long timestampDelta = currentTimestamp - lastFrameTimestamp;
                lastFrameTimestamp = currentTimestamp;
                engineH_ms += timestampDelta;
                odometer_mi += (speed_kmph / (60*60.0 * 1000.0)) / 1.609344 * timestampDelta;
            } else {
                lastFrameTimestamp = System.currentTimeMillis();
            }
            // Values are scaled to integers for the line: rpm times 10, odometer miles times
            // 1609.344, whole engine hours times 20 (500 h gives 10000), speed times 27.7777778
            // (36 km/h gives 1000), coordinates times 10,000,000, and time as seconds of the
            // timestamp plus the shift.
            EventBroadcaster.sendWirelessOperation(1,
                    "RP:" + (int)(10*rpm) +
                            ",OD:" + (long)(odometer_mi * 1609.344) +
                            ",FL:" + 0 +
                            ",EH:" + (engineH_ms / (60*60*1000L) * 20) +
                            ",V:" + vin +
                            ",SP:" + (long)(speed_kmph * 27.7777778) +
                            ",ESN:" + esn +
                            "\r\n" +
                            "GPS:" + (int)(lat * 10000000) + "," + (int)(lon * 10000000) + ",H:" + 0 + ",S:" + 0 +
                            ",T:" + ((lastFrameTimestamp + timeShift) / 1000));
        }

        public void resetSpeed() {
            speed_kmph = 0;
        }

	public void ensureMinSpeed() {
		// Raises speed to at least 1 km/h above the high speed threshold; a faster speed is kept.
		speed_kmph = Math.max(SpeedWindow.highSpeedThreshold.convertTo(Speed.Unit.KILOMETERS_PER_HOUR) + 1, speed_kmph);
	}
    }
}
