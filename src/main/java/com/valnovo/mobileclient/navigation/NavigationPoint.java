/*
 * Destination or via point for a route, holding coordinates plus optional stop details copied from
 * a StopEvent. It is built from raw coordinates, from a stop, or empty for the setters, and
 * parseFromXml turns a route document into a list of coordinate-only points. toString gives a
 * compact log form that leaves out zero coordinates and unset stops. Providers read the
 * coordinates through the getters; SygicNavigation uses only the first point of a list.
 */
package com.valnovo.mobileclient.navigation;

import android.util.Log;
import android.util.Xml;

import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NavigationPoint implements Serializable{

    private double latitude;
    private double longitude;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String name;
    private String comments;
    /**
     * 0 means no stop is attached, and toString then omits the stop section.
     */
    private int stopId;
    private static final String TAG = NavigationPoint.class.getName();

    public NavigationPoint(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }


    /**
     * Copies the coordinates and every descriptive field from the stop, so later changes to the
     * stop are not reflected here.
     */
    public NavigationPoint(final StopEvent stop) {
        this.latitude = stop.getLatitude();
        this.longitude = stop.getLongitude();

        this.fillFromStop(stop);
    }


    public NavigationPoint() {
    }


    /**
     * A point whose coordinates both lie within 0.001 of zero is treated as unset, e.g. (0.0005,
     * -0.0002) gives false while (0.0005, 12.3) gives true.
     */
    public boolean isCorrect() {
        return !((Math.abs(this.latitude) < 0.001D) && (Math.abs(this.longitude) < 0.001D));
    }

    private void fillFromStop(final StopEvent stop) {
        this.address1 = stop.getAddress1();
        this.address2 = stop.getAddress2();
        this.city = stop.getCity();
        this.state = stop.getState();
        this.name = stop.getName();
        this.comments = stop.getComments();
        this.stopId = stop.getStopId();
    }

    /**
     * Expects a root Document element with ViaPoint children, each holding a Position element
     * whose text is "lat,lng". It returns one point per Position, an empty list when there are no
     * ViaPoints, and null on an XML or IO error; non-numeric or incomplete coordinate text throws
     * an unchecked exception out of the method.
     */
    public static List<NavigationPoint> parseFromXml(final Reader input) {
        try {
            final List<NavigationPoint> items = new ArrayList<>();
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(input);
            parser.nextTag();
            // Fails with XmlPullParserException, and so returns null, when the root element is not
            // Document.
            parser.require(XmlPullParser.START_TAG, null, "Document");
            parser.nextTag();
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if ((parser.getEventType() == XmlPullParser.START_TAG) && "ViaPoint".equals(parser.getName())) {
                    parser.require(XmlPullParser.START_TAG, null, "ViaPoint");
                    parser.nextTag();
                    // Runs until the parser stands on the ViaPoint end tag, consuming every child
                    // element of one ViaPoint.
                    while (!"ViaPoint".equals(parser.getName())) {
                        // Walks events inside the current child until an end tag, picking up
                        // Position text along the way.
                        while (parser.getEventType() != XmlPullParser.END_TAG) {
                            if ((parser.getEventType() == XmlPullParser.START_TAG) && "Position".equals(parser.getName())) {
                                // Moves from the Position start tag onto its text content; an
                                // empty Position yields its end tag instead, so no point is added.
                                parser.next();
                                if (parser.getEventType() == XmlPullParser.TEXT) {
                                    // Text "48.1486,17.1077" splits into lat 48.1486 and lng
                                    // 17.1077; only the first two parts are read.
                                    final String[] coords = parser.getText().split(",");
                                    double lat = Double.parseDouble(coords[0]);
                                    double lng = Double.parseDouble(coords[1]);

                                    Log.i(TAG, "Parse coords:" + lat + " " + lng);
                                    items.add(new NavigationPoint(lat, lng));
                                }

                            }

                            parser.next();
                        }
                        // Skips whitespace to the next tag, and when that tag is the ViaPoint end
                        // tag the inner loop ends.
                        parser.nextTag();
                    }
                } else {
                    // Anything other than a ViaPoint start tag is stepped over one event at a time
                    // until the end of the document.
                    parser.next();
                }
            }

            return items;
        } catch (final XmlPullParserException e) {
            Log.e(TAG, "XML Problem when reading sample route xml", e);
        } catch (final IOException e) {
            Log.e(TAG, "IO Problem when reading sample route xml", e);
        }

        return null;
    }

    @Override
    public String toString() {
        // Keeps at most four decimals, e.g. 48.148612 prints as "48.1486" and 17.0 as "17".
        final DecimalFormat df = new DecimalFormat("0.####");
        final StringBuilder result = new StringBuilder();
        // Coordinates are left out only when both are exactly 0, unlike isCorrect's tolerance.
        if ((latitude != 0) || (longitude != 0)) {
            result.append("to ")
                    .append(df.format(latitude))
                    .append(" ")
                    .append(df.format(longitude))
                    .append(", ");
        }
        // Stop details appear only for a non-zero stop id, and each address part is added only
        // when not blank.
        if (stopId != 0) {
            result.append("with stop(")
                    .append(stopId)
                    .append("): [")
                    .append(name);

            if (ClientUtils.isNotBlank(address1)) {
                result.append("|a1:")
                        .append(address1);
            }
            if (ClientUtils.isNotBlank(address2)) {
                result.append("|a2:")
                        .append(address2);
            }
            if (ClientUtils.isNotBlank(city)) {
                result.append("|c:")
                        .append(city);
            }
            if (ClientUtils.isNotBlank(state)) {
                result.append("|s:")
                        .append(state);
            }
            if (ClientUtils.isNotBlank(comments)) {
                result.append("|c:")
                        .append(comments);
            }

            result.append("]");
        }
        return result.toString();
    }


    /**
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }


    /**
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }


    /**
     * @return the address1
     */
    public String getAddress1() {
        return address1;
    }


    /**
     * @return the address2
     */
    public String getAddress2() {
        return address2;
    }


    /**
     * @return the city
     */
    public String getCity() {
        return city;
    }


    /**
     * @return the state
     */
    public String getState() {
        return state;
    }


    /**
     * @return the name
     */
    public String getName() {
        return name;
    }


    /**
     * @return the comments
     */
    public String getComments() {
        return comments;
    }


    /**
     * @return the stopId
     */
    public int getStopId() {
        return stopId;
    }


    /**
     * @param latitude the latitude to set
     */
    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }


    /**
     * @param longitude the longitude to set
     */
    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }


    /**
     * @param address1 the address1 to set
     */
    public void setAddress1(final String address1) {
        this.address1 = address1;
    }


    /**
     * @param address2 the address2 to set
     */
    public void setAddress2(final String address2) {
        this.address2 = address2;
    }


    /**
     * @param city the city to set
     */
    public void setCity(final String city) {
        this.city = city;
    }


    /**
     * @param state the state to set
     */
    public void setState(final String state) {
        this.state = state;
    }


    /**
     * @param name the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }


    /**
     * @param comments the comments to set
     */
    public void setComments(final String comments) {
        this.comments = comments;
    }


    /**
     * @param stopId the stopId to set
     */
    public void setStopId(final int stopId) {
        this.stopId = stopId;
    }
}
