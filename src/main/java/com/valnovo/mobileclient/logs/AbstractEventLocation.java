/*
 * Holds an event's position as latitude, longitude, city and state, filled either from a device
 * fix or from manually entered names. setLocation picks an AOBRD path or an ELD path from the
 * driver's compliance flag. The ELD path can also store the sentinel coordinates -2, -1 and 0 for
 * malfunction, manual-with-address and no-usable-fix cases, which the presentation getters show as
 * "E", "M" and "X". City and state always pass through setCity/setState, and getAddress joins them
 * into text that getCityFromAddress and getStateFromAddress split apart again. Subclasses choose
 * two- or one-decimal rounding through isConventionalPrecision.
 */
package com.valnovo.mobileclient.logs;

import android.location.Location;

import com.brisazo.fieldwarrior.R;
import com.brisazo.geo.GeoPoint;
import com.brisazo.geo.NearestPlaceFinder;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.service.DiagnosticService;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** General logic which must be common for ELDL and AOBRD. */
public abstract class AbstractEventLocation extends AbstractEventDM {

    private static final String TAG = AbstractEventLocation.class.getName();

    /**
     * Used when isConventionalPrecision is true; df1 is used otherwise.
     */
    private static final DecimalFormat df2 = new DecimalFormat( "0.00" );

    private static final DecimalFormat df1 = new DecimalFormat( "0.0" );

    /**
     * Written into both lat and lon when the diagnostic countdown reports a positioning
     * malfunction; both presentation getters show it as "E".
     */
    public static final double LOCATION_WITH_POSITIONING_MALFUNCTION = -2;

    /**
     * Written into both coordinates when the driver supplied a city or state; isManualLocation
     * tests for it and the presentation getters show "M".
     */
    public static final double MANUAL_LOCATION_WITH_ADDRESS = -1;
    /**
     * Written into both coordinates when no fix, or only a stale fix, and no manual names exist;
     * the presentation getters show "X".
     */
    public static final double MANUAL_LOCATION_WITHOUT_ADDRESS = 0;

    /** Latitude GPS or manually. */
    protected double lat;

    /** Longitude GPS or manually. */
    protected double lon;

    /** City GPS or manually. */
    protected String city;

    /** State GPS or manually. */
    protected String state;

    public GeoPoint getLatLon(){
        return new GeoPoint( lat, lon );
    }

    /**
     * Passes null manual names, so the outcome depends only on the fix, the driver mode and the
     * malfunction state.
     */
    public void setLocation(Location location) {
        setLocation(location,null, null);
    }

    public String getState() {
        // A stored "NA" is reported as "OT"; getAddress and getStateFromAddress read state through
        // this getter, so they see "OT" too.
        if ("NA".equals(state)) {
            return "OT";
        }
        return state;
    }

    public void setCity(String city) {
        // "NA" or "N/A" in any letter case becomes an empty string, so getAddress treats it as
        // missing; every other value, including null, is stored as given.
        if ("NA".equalsIgnoreCase(city) || "N/A".equalsIgnoreCase(city)) {
            this.city = "";
        } else {
            this.city = city;
        }
    }

    public void setState(String state) {
        if ("NA".equalsIgnoreCase(state) || "N/A".equalsIgnoreCase(state)) {
            this.state = "";
        } else {
            this.state = state;
        }
    }

    public void setLocation(Location location, String manualCity, String manualState) {
        // A null driver takes the ELD path; only a known driver without ELD compliance takes the
        // AOBRD path.
        if(getDriver() != null && !getDriver().isELDCompliance()) {
            setLocationAOBRD(location, manualCity, manualState);
        } else {
            setLocationELD(location, manualCity, manualState);
        }
    }

    public void setLocationAOBRD(Location location, String manualCity, String manualState) {
        // A non-blank manual city or state wins over the fix, and both setters run, so a blank
        // partner overwrites the stored value; lat and lon keep their previous values here.
        if (ClientUtils.isNotBlank(manualCity) || ClientUtils.isNotBlank(manualState)) {
            setCity( manualCity );
            setState( manualState );
        } else {
            // With no fix, the city gets the localized not-available text, the state is emptied
            // and the coordinates are left unchanged.
            if (location == null) {
                setCity(FieldWarriorApplication.getAppContext().getString(R.string.not_available));
                setState("");
            } else {
                this.lat = location.getLatitude();
                this.lon = location.getLongitude();

                // A blank place name or code falls back to the localized not-available text for
                // that field.
                GeoPoint place = NearestPlaceFinder.findNearest(lat, lon);
                if (ClientUtils.isBlank(place.getName())) {
                    setCity( FieldWarriorApplication.getAppContext().getString(R.string.not_available));
                } else {
                    setCity(place.getName());
                }
                if (ClientUtils.isBlank(place.getCode())) {
                    setState( FieldWarriorApplication.getAppContext().getString(R.string.not_available));
                } else {
                    setState( place.getCode() );
                }
            }
        }
    }

    public void setLocationELD(Location location, String manualCity, String manualState) {
        // When the countdown reports a malfunction, the -2 sentinel is stored whatever fix is
        // passed, but manual names are still kept if given.
        if( DiagnosticService.startCountdown() ){
            LogSupport.getLogger( LogSupport.Instance.GPS ).log( "log with EE" );
            this.lat = LOCATION_WITH_POSITIONING_MALFUNCTION;
            this.lon = LOCATION_WITH_POSITIONING_MALFUNCTION;

            if (ClientUtils.isNotBlank(manualCity) || ClientUtils.isNotBlank(manualState)) {

                setCity( manualCity );
                setState( manualState );
            } else {

                setCity( FieldWarriorApplication.getAppContext().getString( R.string.not_available ) );
                setState( "" );
            }
        } else if (ClientUtils.isNotBlank(manualCity) || ClientUtils.isNotBlank(manualState)) {

            // The fix's age and provider are logged only to aid diagnosis; the coordinates become
            // the -1 sentinel even when a fresh fix exists.
            if( location != null ){

                LogSupport.getLogger( LogSupport.Instance.GPS ).log( "log with MM, loc " + (System.currentTimeMillis() - location.getTime()) + " ms old, prov " + location.getProvider() );
            } else {

                LogSupport.getLogger( LogSupport.Instance.GPS ).log( "log with MM, loc null" );
            }
            this.lat = MANUAL_LOCATION_WITH_ADDRESS;
            this.lon = MANUAL_LOCATION_WITH_ADDRESS;
            setCity( manualCity );
            setState( manualState );
        } else if (location == null || !dataIsNotOld(location)) {

            // Reached when there is no fix, or the fix is more than five minutes old according to
            // dataIsNotOld; the coordinates become the 0 sentinel.
            if( location != null ){

                LogSupport.getLogger( LogSupport.Instance.GPS ).log( "log with XX, loc " + (System.currentTimeMillis() - location.getTime()) + " ms old, prov " + location.getProvider() );
            } else {

                LogSupport.getLogger( LogSupport.Instance.GPS ).log( "log with XX, loc null" );
            }
            this.lat = MANUAL_LOCATION_WITHOUT_ADDRESS;
            this.lon = MANUAL_LOCATION_WITHOUT_ADDRESS;
            setCity( FieldWarriorApplication.getAppContext().getString( R.string.not_available ) );
            setState( "" );
        } else {

            // Only a fresh fix with no manual names and no malfunction stores real coordinates.
            this.lat = location.getLatitude();
            this.lon = location.getLongitude();

            GeoPoint place = NearestPlaceFinder.findNearest(lat, lon);
            if (ClientUtils.isBlank(place.getName())) {
                setCity( FieldWarriorApplication.getAppContext().getString(R.string.not_available));
            } else {
                setCity(place.getName());
            }
            // A place name starting with "Outside U.S." forces state "OT", whatever code the
            // finder returned.
            if (place.getName().startsWith("Outside U.S.")) {
                setState("OT");
            } else {
                if (ClientUtils.isBlank(place.getCode())) {
                    setState(FieldWarriorApplication.getAppContext().getString(R.string.not_available));
                } else {
                    setState(place.getCode());
                }
            }
        }
    }

    public String getAddress() {
        // For example, city "Reno" and state "NV" give "Reno, NV", city alone gives "Reno", and
        // neither gives "-"; with a state but a blank city the result starts with ", ".
        if( ClientUtils.isNotBlank( getState() ) ){

            return city + ", " + getState();
        } else if( ClientUtils.isNotBlank( city ) ){

            return city;
        } else{

            return "-";
        }
    }

    public String getCityFromAddress() {
        String addr = getAddress();
        if( ClientUtils.isBlank( addr ) ){
            return "";
        }

        // The greedy first group takes everything before the last ", " that is followed by
        // comma-free text, so "Salt Lake City, UT" yields "Salt Lake City"; "Reno" or "-" does not
        // match and the raw city field is returned.
        Matcher m = Pattern.compile( "(.*)(, )([^,]*)", Pattern.CASE_INSENSITIVE ).matcher( addr );
        if( !m.matches() ){
            return city;
        }

        // Because the whole input matched, replacing it with "$1" leaves just the first group.
        return m.replaceAll( "$1" );
    }

    public String getStateFromAddress() {
        String addr = getAddress();
        if( ClientUtils.isBlank( addr ) ){
            return "";
        }

        // Same split as getCityFromAddress, but "$3" keeps the text after the last ", ", so "Salt
        // Lake City, UT" yields "UT"; a non-matching address returns getState().
        Matcher m = Pattern.compile( "(.*)(, )([^,]*)", Pattern.CASE_INSENSITIVE ).matcher( addr );
        if( !m.matches() ){
            return getState();
        }

        return m.replaceAll( "$3" );
    }

    /**
     * Marks the location as manual ("M"), or clears a manual mark ("X").
     * @param withAddress true marks the location as manual.
     */
    public void setManualLocation( boolean withAddress ){
        // true always writes the -1 marker; false only turns an existing -1 marker into 0, leaving
        // real coordinates and the -2 sentinel untouched.
        if( withAddress ){
            lat = MANUAL_LOCATION_WITH_ADDRESS;
            lon = MANUAL_LOCATION_WITH_ADDRESS;
        } else if( isManualLocation() ){
            lat = MANUAL_LOCATION_WITHOUT_ADDRESS;
            lon = MANUAL_LOCATION_WITHOUT_ADDRESS;
        }
    }

    /** @return true if location is marked as manual. */
    public boolean isManualLocation(){
        // Both coordinates must hold exactly -1; a mixed pair does not count as manual.
        return lat == MANUAL_LOCATION_WITH_ADDRESS && lon == MANUAL_LOCATION_WITH_ADDRESS;
    }

    public String getReducedLat() {
        // For example, 41.8781 becomes "41.88" with conventional precision and "41.9" otherwise;
        // the comma replacement keeps a dot separator under locales that format decimals with a
        // comma.
        DecimalFormat format = isConventionalPrecision() ? df2 : df1;
        return format.format( getLat() ).replace( ",", "." );
    }

    public String getReducedLon() {
        DecimalFormat format = isConventionalPrecision() ? df2 : df1;
        return format.format( getLon() ).replace( ",", "." );
    }

    public String getLatForPresentation(){
        // The sentinels are checked as exact double values in the order -2, 0, -1; any other value
        // is rounded by getReducedLat.
        return getLat() == LOCATION_WITH_POSITIONING_MALFUNCTION ? "E" :
               getLat() == MANUAL_LOCATION_WITHOUT_ADDRESS ? "X" :
               getLat() == MANUAL_LOCATION_WITH_ADDRESS ? "M" :
               getReducedLat();
    }

    public String getLonForPresentation(){
        return getLon() == LOCATION_WITH_POSITIONING_MALFUNCTION ? "E" :
               getLon() == MANUAL_LOCATION_WITHOUT_ADDRESS ? "X" :
               getLon() == MANUAL_LOCATION_WITH_ADDRESS ? "M" :
               getReducedLon();
    }

    public boolean dataIsNotOld(Location location){
        // A null fix counts as stale; otherwise the fix is fresh while its time is at most 300000
        // ms behind the wall clock, so a fix with a future timestamp also counts as fresh.
        if( location == null ){
            return false;
        }
        // at most five minutes old
        return System.currentTimeMillis() - location.getTime() <= 300000L;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getCity() {
        return city;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    /**
     * true selects two-decimal rounding for the reduced coordinates, false selects one decimal.
     */
    public abstract boolean isConventionalPrecision();
}
