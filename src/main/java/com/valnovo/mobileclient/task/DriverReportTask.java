/*
 * Writes a report for the current session driver to a CSV file in the downloads folder off the
 * main thread and shows a toast with the outcome. The driver is read once, in the constructor. The
 * background step appends label sections for driver, car, hitched trailer, carrier and rule set,
 * then one line per duty event. It writes the text and returns the file path, or null when there
 * is no driver or the write fails. onPostExecute turns that path or null into the toast text.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;

import com.brisazo.util.FileUtils;
import com.brisazo.util.TimeFormatter;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.logs.EventLogQuery;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.EventBroadcaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;

public class DriverReportTask extends AsyncTask<Void, Void, String> {

    /**
     * Captured at construction; if it is null, buildReport returns null and the toast reports an
     * error.
     */
    private Driver driver;

    public DriverReportTask() {
        driver = DriverSession2.getCurrentDriver();
    }

    @Override
    protected String doInBackground(Void... voids) {
        return buildReport(voids);
    }

    @Override
    protected void onPostExecute(String filename) {
        showResult(filename);
    }

    protected String buildReport(Void... params) {
        Thread.currentThread().setName(this.getClass().getSimpleName());

        if (driver == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        // Each section is a label line followed by a comma-separated value line, and every line
        // ends with a lone carriage return rather than CRLF.
        stringBuilder.append("Driver:").append('\r').append(driver.getLastName()).append(",").append(driver.getFirstName()).append(",").append(driver.getLogin()).append('\r');
        if (driver.haveCar()) {
            stringBuilder.append("Car:").append('\r').append(driver.getCar().getId()).append(",").append(driver.getCar().getName()).append('\r');
        }
        // The trailer comes from the session rather than the driver object, and it is listed only
        // while hitched.
        Trailer trailer = DriverSession2.getHitchedTrailer2();
        if (trailer != null && trailer.isHitched()) {
            stringBuilder.append("Trailer:").append('\r').append(trailer.getName()).append('\r');
        }
        stringBuilder.append("Carrier:").append('\r').append(driver.getCarriedId()).append(",").append(driver.getCarrierName()).append('\r');
        if (driver.getRuleSet() != null) {
            stringBuilder.append("Rule Set:").append('\r').append(driver.getRuleSet().getName()).append('\r');
        }

        appendDutyEvents(stringBuilder);
        // The current epoch milliseconds in the name, as in report<millis>.csv, keep successive
        // reports from sharing a file.
        File tempFile = FileUtils.getDownloadsFile("report" + new Date().getTime() + ".csv");
        try {
            FileOutputStream fOut = new FileOutputStream(tempFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(stringBuilder.toString());
            myOutWriter.close();
            fOut.close();
            return tempFile.getAbsolutePath();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void appendDutyEvents(StringBuilder sb) {
        // Only events of type 1 are listed, in the order the query returns them; with none, the
        // whole section is left out.
        List<ELEventFinal> eventList = EventLogQuery.findByDriverAndEventType(driver, 1);

        if (eventList.size() > 0) {
            sb.append("Duty Events:").append('\r');
            for (ELEventFinal event : eventList) {
                // Each line holds duty name, formatted time, reduced longitude, latitude and
                // address, then a comma and the annotation if there is one. An event without an
                // annotation therefore ends with an empty last column.
                sb.append(event.getDutyTypeHumanReadableName()).append(",").append(TimeFormatter.DateFormatter2.format(event.getTimestamp())).append(",").append(event.getReducedLon()).append(",").append(
                        event.getReducedLat()).append(",").append(event.getAddress()).append(",");;
                if (event.getAnnotation() != null && !event.getAnnotation().isEmpty()) {
                    sb.append(event.getAnnotation());
                }
                sb.append('\r');
            }
        }
    }

    protected void showResult(String filename) {
        String text;
        if (filename != null) {
            text = "Report saved: " + filename;
        }
        else {
            text = "Error saving report";
        }
        EventBroadcaster.showToast(text);
    }
}
