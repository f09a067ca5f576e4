package com.valnovo.mobileclient.singletons;

import android.util.Log;

import com.brisazo.common.format.DateFormatter;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.MilesEntry;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides mileage data from the local storage (for all drivers based on their IDs).
 */
public final class MileageCache {
   
   // corresponds to the different instances per driver ID
   private static final Map<Long, MileageCache> instances = new ConcurrentHashMap<>();

   /**
    * Retrieves cache instance for the provided Driver. Will never return null: for a null driver
    * (or a driver without local id) a new instance for driver ID -1 is returned.
    * 
    * @param driver Driver to use in the look-up
    * @return retrieved/created MileageCache instance. Guaranteed to be not-null.
    */
   public static synchronized MileageCache forDriver(Driver driver) {
      // The -1 instance is created fresh each call and not kept in instances, so its values are
      // lost between calls.
      if (driver == null || driver.getId() == null) {
         Log.w(TAG, "Won't lookup miles for null driver (or driver with null local id): " + driver);
         return new MileageCache(-1L);
      }
      
      // Check and put are not atomic on their own; the synchronized method keeps two instances
      // from being made for one driver.
      if (!instances.containsKey(driver.getId())) {
         instances.put(driver.getId(), new MileageCache(driver.getId()));
      }
      
      return instances.get(driver.getId());
   }

   /**
    * Log tag (to detect where the log item comes from)
    */
   private static final String TAG = "com.valnovo.mobileclient.singletons.b";

   /**
    * Cached values for miles
    */
   private final Map<Integer, Double> milesByDay = new ConcurrentHashMap<Integer, Double>();
   /**
    * Driver ID to use for cache update
    */
   private final Long driverId;

   /**
    * Instantiates a new cache instance with the provided driver ID.
    * 
    * @param driverId keeping in mind that driver ID can be -1
    */
   private MileageCache(Long driverId) {
      this.driverId = driverId;

      List<MilesEntry> foundEntries = MilesEntry.find(MilesEntry.class, "DRIVER_ID = ?", driverId.toString());
      // Day of year from the device's current calendar and time zone.
      int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
      for (MilesEntry entry : foundEntries) {
         int day = entry.getDay();
         // an entry with a later day of the year than today is taken to be from the previous year
         int today = day > currentDay ? currentDay + 365 : currentDay;
         
         Calendar cal = Calendar.getInstance();
         // Sets day on the current year, so a wrapped entry is logged with this year's date.
         cal.set(Calendar.DAY_OF_YEAR, day);
         // Stale rows are deleted from storage while loading, not just skipped.
         if (today - day > 30) {
            // An entry assumed to be outdated (stored more than month ago)
            LogSupport.getLogger(LogSupport.Instance.MILES).log(
                  "Removing outdated mileage entry for driver " + driverId + ", day: " + DateFormatter.getDateAsReadable(cal.getTime())
                        + " (" + day + ")"
            );
            entry.delete();
         } else {
            LogSupport.getLogger(LogSupport.Instance.MILES).log(
                  "Mileage entry read for driver " + driverId + " from cache, day: " + DateFormatter.getDateAsReadable(cal.getTime())
                        + " (" + day + "), value: " + entry.getMileage()
            );
            milesByDay.put(day, entry.getMileage());
         }
      }
   }

   /**
    * Retrieves previously stored mileage from the cache
    * 
    * @param day Numeric day of the year to retrieve miles for: 1 to 365/366
    */
   public synchronized Double getMileage(Integer day) {
      // Returns null for days never stored or dropped as older than 30 days.
      Double miles = milesByDay.get(day);
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.DAY_OF_YEAR, day);
      LogSupport.getLogger(LogSupport.Instance.MILES).log(
         "Retrieving miles entry for day: " + DateFormatter.getDateAsReadable(cal.getTime()) + " (" + day + ") : " + miles
      );
      return miles;
   }

   /**
    * Stores new miles value in the cache and updates local storage to persist it after application
    * close
    * 
    * @param day Numeric day of the year to store miles for: 1 to 365/366
    * @param miles Miles to store
    */
   public synchronized void setMileage(Integer day, Double miles) {
      milesByDay.put(day, miles);
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.DAY_OF_YEAR, day);
      LogSupport.getLogger(LogSupport.Instance.MILES).log(
         "Miles entry added/updated: " + DateFormatter.getDateAsReadable(cal.getTime()) + " (" + day + ") : " + miles
      );

      // Updates every row for the day and driver so duplicates stay equal; with none it inserts
      // one.
      List<MilesEntry> entries = MilesEntry.find(MilesEntry.class, "DAY = ? and DRIVER_ID = ?", day.toString(), driverId.toString());
      if (ClientUtils.isEmpty(entries)) {
         new MilesEntry(day, miles, driverId).save();
      } else {
         for (MilesEntry entry : entries) {
            entry.setMileage(miles);
            entry.save();
         }
      }
   }
}
