/*
 * Keeps a driver's car and trailer state in step with the fleet server when a trailer is hitched
 * or unhitched. hitchTrailer and unhitchTrailer first check the driver, car and trailer. They then
 * update every Car returned by findCarsByName, dispatch a socket request, post a VEHICLE_CHANGE
 * event and may show a DVIR prompt. The server's answer to the hitch request comes back through
 * handleHitchResponse, which stores the returned trailer log id on the same set of cars.
 */
package com.valnovo.mobileclient.utils;

import android.util.Log;

import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.data.SocketResponse;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;

import java.util.List;

import static com.valnovo.mobileclient.debugtools.LogSupport.Instance.VEHICLES;
import static com.valnovo.mobileclient.debugtools.LogSupport.getLogger;
import static com.valnovo.mobileclient.fragment.dialog.DialogInfoType.AFTER_HITCH_ASK_FOR_PRE_TRIP_DVIR;
import static com.valnovo.mobileclient.fragment.dialog.DialogInfoType.AFTER_UNHITCH_ASK_FOR_POST_TRIP_DVIR;
import static com.valnovo.mobileclient.fragment.dialog.DialogInfoType.TRAILER_HAS_BEEN_UNHITCHED;
import static com.valnovo.mobileclient.fragment.dialog.DialogType.DIALOG_HITCH_TRAILER;
import static com.valnovo.mobileclient.utils.ClientUtils.toBundle;
import static com.valnovo.mobileclient.utils.EventBroadcaster.sendDialogShow;
import static com.valnovo.mobileclient.utils.EventBroadcaster.showInfoDialogWithBundle;

public abstract class TrailerHitchHelper {

    private static final String logTag = "com.valnovo.mobileclient.utils.t";


    /**
     * Hitches without the pre-trip DVIR prompt that the three-argument overload can show.
     */
    public static void hitchTrailer(final Driver driver, final Trailer trailer) {
        hitchTrailer(driver, trailer, false);
    }


    /**
     * isAfterHitch only decides whether the pre-trip DVIR prompt may appear at the end; every
     * other step runs either way.
     */
    public static void hitchTrailer(final Driver driver, final Trailer trailer, final boolean isAfterHitch) {

        //sanity check
        if (driver == null) {
            getLogger(VEHICLES).log("Trying to hitch for non-existent driver?");
            return;
        }
        Car ourCar = driver.getCar();
        if (null == ourCar) {
            getLogger(VEHICLES).log("Trying to hitch trailer to a non-existent car?");
            return;
        }

        //sanity check
        if (null == trailer) {
            getLogger(VEHICLES).log("Trying to hitch a non-existent trailer?");
            return;
        }
        //sanity check:
        if (trailer.equals(ourCar.getHitchedTrailer())) {
            // Hitching the trailer that is already on the car stops here, so no second server
            // request or event is sent.
            getLogger(VEHICLES).log("Trying to hitch for already hitched trailer");
            return;
        }

        // The cars are marked hitched right away with an empty log id; handleHitchResponse fills
        // in the real id once the server answers.
        for (Car c : findCarsByName(ourCar.getName())) {
            c.setHitchedTrailer(trailer, "");
        }

        // The session id, trailer name (limit 30), current UTC date, latitude and longitude, car
        // server id and trailer id are added in the order the server function receives them.
        SocketRequest hitchRequest = new SocketRequest().
                setCallType(SocketRequest.CallType.FUNCTION).
                setFunctionName("GPS.ANDROID_HITCHTRAILER").
                addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID").
                addArgumentWithLimit(trailer.getName(), 30).
                addArgumentCurrentDateUTC().
                addArgumentCurrentLat("0.0").
                addArgumentCurrentLon("0.0").
                addArgument(ourCar.getServerId()).
                addArgument(trailer.getTrailerId());
        hitchRequest.setData(trailer.getName()); //to find back which trailer is being hooked
        hitchRequest.setData2(ourCar.getName()); //to find back which car is hooked, after all the driver.getCar() can be null

        RequestDispatcher.forDriver(driver, hitchRequest).dispatch();

        // Event hitch trailer
        EventBus.post("VEHICLE_CHANGE", "TRAILER_OBJECT", trailer,
                "VEHICLE_CHANGE_SOURCE", 1);

        // DVIR history for the new trailer and the driver's DVIR confirmations are requested on
        // every hitch that passes the checks, whatever isAfterHitch is.
        FleetServerRequests.requestDvirHistoryForTrailer(driver.getId(), ourCar, trailer);
        FleetServerRequests.downloadDvirConfirmation(driver);

        // The pre-trip prompt needs both the caller's flag and the driver's setting; if either is
        // false, it is skipped.
        if(isAfterHitch) {
            if(driver.isAfterHitchAskForPreDvirAndAfterUnhitchAskForPostDvir()) {
                showInfoDialogWithBundle(AFTER_HITCH_ASK_FOR_PRE_TRIP_DVIR,
                        toBundle("TEMPORARY_SELECTED_TRAILER", trailer));
            }
        }
    }


    /**
     * Unhitches without the post-trip DVIR prompt.
     */
    public static void unhitchTrailer(final Driver currentDriver) {
        unhitchTrailer(currentDriver, false);
    }


    public static void unhitchTrailer(final Driver currentDriver, final boolean isAfterUnhitch) {
        //sanity check
        if (currentDriver == null) {
            getLogger(VEHICLES).log("Trying to unhitch for non-existent driver?");
            return;
        }
        Car ourCar = currentDriver.getCar();
        if (ourCar == null) {
            getLogger(VEHICLES).log("Trying to unhitch trailer from a non-existent car?");
            return;
        }

        //sanity check
        Trailer hitchedTrailer = ourCar.getHitchedTrailer();
        if (hitchedTrailer == null) {
            getLogger(VEHICLES).log("Trying to unhitch a non-existent trailer?");
            return;
        }
        getLogger(VEHICLES).log("unhitch trailer " + hitchedTrailer.getName() + " from vehicle " + ourCar.getName());

        // The trailer log id is read from the car while the request is built, before the loop
        // below unhitches the cars, so the request carries the id of the hitch being ended.
        SocketRequest thisIsYourSpecialSocketRequestFuncUnhook = new SocketRequest()
                .setCallType(SocketRequest.CallType.FUNCTION)
                .setFunctionName("GPS.ANDROID_UNHITCHTRAILER")
                .addArgument(DriverSession2.getSessionIdByDriver(currentDriver), "SESSION_ID")
                .addArgument(ourCar.getTrailerLogId(), "TRAILER_LOG_ID")
                .addArgumentCurrentDateUTC()
                .addArgumentCurrentLat("0.0")
                .addArgumentCurrentLon("0.0")
                .addArgument(ourCar.getServerId()).setData2(ourCar.getName());
        RequestDispatcher.forDriver(currentDriver, thisIsYourSpecialSocketRequestFuncUnhook).dispatch();

        // The local cars are cleared only after dispatch, so the state of the car is still the
        // hitched one while the request is being built.
        for (Car c : findCarsByName(ourCar.getName())) {
            c.unhitchHitchedTrailer();
        }
        // hitchedTrailer was captured before unhitching, so its name is still available for this
        // dialog and for the later post-trip prompt.
        showInfoDialogWithBundle(TRAILER_HAS_BEEN_UNHITCHED, toBundle("DRIVER_ARG", currentDriver,
                "TRAILER_NAME", hitchedTrailer.getName()));

        // Event unhitch trailer
        EventBus.post("VEHICLE_CHANGE", "TRAILER_OBJECT", null,
                "VEHICLE_CHANGE_SOURCE", 1);

        // Same double condition as in hitchTrailer: the caller's flag and the driver's setting
        // must both be true.
        if(isAfterUnhitch) {
            if(currentDriver.isAfterHitchAskForPreDvirAndAfterUnhitchAskForPostDvir()) {
                showInfoDialogWithBundle(AFTER_UNHITCH_ASK_FOR_POST_TRIP_DVIR,
                        toBundle("TEMPORARY_SELECTED_TRAILER", hitchedTrailer));
            }
        }
    }


    // Cars with the given name plus the cars of the legacy and held drivers, if any
    private static List<Car> findCarsByName(String name) {
        List<Car> cars = Car.getAllByName(name);
        Driver legacyDriver = DriverSession2.getLegacyDriver();
        // A legacy or held driver who is null or has no car adds nothing to the list.
        if (legacyDriver != null && legacyDriver.haveCar()) {
            cars.add(legacyDriver.getCar());
        }
        Driver heldDriver = DriverSession2.getHeldDriver();
        if (heldDriver != null && heldDriver.haveCar()) {
            cars.add(heldDriver.getCar());
        }
        return cars;
    }


    /**
     * Only a non-empty response is handled; otherwise the cars keep the empty log id that
     * hitchTrailer set.
     */
    public static void handleHitchResponse(SocketRequest request, SocketResponse response) {
        if (ClientUtils.isNotEmpty(response)) {
            // The driver is resolved from the request's session so that a trailer name can be
            // looked up for that driver.
            long driverId = DriverSession2.getDriverIdBySessionRequest(request);

            Trailer hitchedTrailer = null;
            // getData may hold a Trailer object or, as hitchTrailer sets it, the trailer name; any
            // other value leaves hitchedTrailer null and the response is dropped.
            if (request.getData() instanceof Trailer) {
                hitchedTrailer = (Trailer) request.getData();
            } else if (request.getData() instanceof String) {
                String trailerXName = (String) request.getData();
                hitchedTrailer = Trailer.getTrailer(driverId, trailerXName);
            }
            if (null == hitchedTrailer) {
                Log.w(logTag, "Error setting trailer hitch id, trailer not found in request");
                return;
            }

            List<Car> cars = null;
            // getData2 is handled the same way: a Car yields its name, a String is used as the
            // name, and either is expanded with findCarsByName.
            if (request.getData2() instanceof Car) {
                cars = findCarsByName(((Car) request.getData2()).getName());
            } else if (request.getData2() instanceof String) {
                String carXName = (String) request.getData2();
                cars = findCarsByName(carXName);
            }

            if (ClientUtils.isEmpty(cars)) {
                Log.w(logTag, "Error setting trailer hitch id, cars not found in request");
                return;
            }

            getLogger(VEHICLES).log("trailer hitched with trailerLogID " + response.getFirstString());

            // The first string of the response is taken as the trailer log id and is set on every
            // car in the list.
            for (Car c : cars) {
                c.setHitchedTrailer(hitchedTrailer, response.getFirstString());
            }
        }
    }


    /**
     * If a trailer is presented for the session, the current driver's trailer is unhitched with
     * the post-trip prompt allowed; otherwise the hitch dialog opens with flags to hitch and to
     * fill a DVIR afterwards.
     */
    public static void hitchForCurrentDriver() {
        Trailer avail = DriverSession2.getPresentedTrailer();
        if (null != avail) {
            unhitchTrailer(DriverSession2.getCurrentDriver(), true);
        } else {
            sendDialogShow(DIALOG_HITCH_TRAILER,
                    toBundle("SHOULD_HITCH_ARG", true, "SHOULD_FILL_DVIR_AFTER_HITCH_ARG", true));
        }
    }
}
