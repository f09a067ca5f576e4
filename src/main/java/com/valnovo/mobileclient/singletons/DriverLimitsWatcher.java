/*
 * Decides when hours-of-service limit dialogs should pop up, and builds their title, message and
 * sound. checkLimits walks every RuleDesignator and keeps the ones isRuleApplicable allows for the
 * driver's current duty type. For each, it reads the remaining time through getLimitValue and
 * buckets it into the 0, 15 or 60-minute thresholds; a bucket not yet in shownKeys raises the
 * dialog through EventBroadcaster. markShown records a bucket so later checks stay quiet, and
 * dismissAllAlerts clears that record. The static text helpers map a DialogInfoType back to its
 * rule and format the engine's millisecond values as whole hours or minutes.
 */
package com.valnovo.mobileclient.singletons;

import android.content.Context;

import com.brisazo.util.TimeFormatter;
import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.LoginActivity;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.utils.EventBroadcaster;

import java.util.HashSet;
import java.util.Set;

/**
 * Singleton responsible for checking the driver's limits and triggering the associated
 * alert dialogs. Also provides the titles, messages and sounds for those alerts.
 */
public class DriverLimitsWatcher {

   /**
    * Only the four CURRENTLY_* rules can pass isRuleApplicable, so checkLimits never raises a
    * POSSIBLE_* rule; those are handled by the text and sound helpers when a matching
    * DialogInfoType is passed in.
    */
   public enum RuleDesignator {
      CURRENTLY_DAILY_DRIVING, CURRENTLY_DAILY_ON_DUTY, CURRENTLY_SHORT_BREAK, CURRENTLY_WEEKLY_DRIVING,
      POSSIBLE_NO_DRIVING_TIME, POSSIBLE_NO_ON_DUTY_DAILY_TIME, POSSIBLE_NO_ON_DUTY_WEEKLY_TIME,
      POSSIBLE_BREAK_TO_SHORT;
   }

   private static DriverLimitsWatcher instance;
   /**
    * Keys are a rule's getRuleKey prefix followed by the threshold minutes, for example the
    * on-duty name plus "15"; the set lives as long as the singleton and is emptied after
    * construction only by dismissAllAlerts.
    */
   private final Set<String> shownKeys = new HashSet<>();

   private DriverLimitsWatcher() {
      // Set is only cleared on start, this is a singleton instance
      shownKeys.clear();
   }

   /**
    * Lazily creates the single instance; synchronized so two first callers cannot build two
    * instances with separate shownKeys sets.
    */
   public static synchronized DriverLimitsWatcher getInstance() {
      if (instance == null) {
         instance = new DriverLimitsWatcher();
      }
      return instance;
   }

   /**
    * Gate order: a null driver, an active trip session, a missing or proceeding exit controller,
    * an engine not yet ready, or the login screen in front each end the check before any rule is
    * looked at. Readiness is checked on the driver's engine, while the compared values come from
    * the active engine through getLimitValue.
    */
   public void checkLimits(Driver driver) {
      if (driver == null) {
         return;
      }

      if (DriverSession2.hasActiveSession()) {
         // don't pop if there's a trip
         return;
      } else {
         ExitController exitController = DriverSession2.getExitController(driver);
         if (exitController == null || exitController.isProceeding()) {
            return;
         }
      }
      final HosLogEngine<ELEventFinal, Driver> engineEvents = DriverSession2.getEngineEvents(driver);
      if (engineEvents == null || !engineEvents.isReady()) {
         // only if calculation is complete
         return;
      }
      // While the login screen is in front no limit dialogs are raised from here.
      if (LoginActivity.isActivityResumed()) {
         return;
      }

      // The duty type is read once and used for every rule in this pass.
      DutyType currentDutyType = driver.getCurrentDutyType();
      for (RuleDesignator rule : RuleDesignator.values()) {
         if (isRuleApplicable(engineEvents, rule, currentDutyType)) {
            long currentValue = getLimitValue(rule);
            // Only trigger alert if not already shown at this threshold level
            for (int threshold : thresholdsMinutes) {
               // Picks the smallest threshold at or above the remaining time, in ms. Worked case:
               // 10 min left is 600000 ms; 0 fails, 15 min = 900000 passes, so the key uses 15 and
               // the loop stops. Zero or negative time lands on 0; more than 60 min matches
               // nothing and raises no dialog.
               if ((long) threshold * 60 * 1000 >= currentValue) {
                  String key = getRuleKey(rule) + (Integer) threshold;
                  // shownKeys is only read here; checkLimits adds no key, so the dialog is
                  // requested again on every call until markShown records it.
                  if (!shownKeys.contains(key)) {
                     EventBroadcaster.showInfoDialog(toDialogInfoType(rule));
                  }
                  break;
               }
            }
         }
      }
   }

   /**
    * Forgets every shown bucket so each threshold can alert again, then hides the four dialogs
    * checkLimits can raise; the POSSIBLE_* alert dialogs are left as they are.
    */
   public void dismissAllAlerts() {
      shownKeys.clear();
      EventBroadcaster.hideInfoDialog(DialogInfoType.DRIVER_LIMIT_DAILY_DRIVING);
      EventBroadcaster.hideInfoDialog(DialogInfoType.DRIVER_LIMIT_DAILY_ON_DUTY);
      EventBroadcaster.hideInfoDialog(DialogInfoType.DRIVER_LIMIT_SHORT_BREAK);
      EventBroadcaster.hideInfoDialog(DialogInfoType.DRIVER_LIMIT_WEEKLY_DRIVING);
   }

   public void markShown(DialogInfoType type) {
      RuleDesignator rule = toRuleDesignator(type);
      markShown(rule);
   }

   /**
    * Recomputes the remaining time now and stores the bucket checkLimits would pick for it; if the
    * value has dropped into a lower bucket since the dialog appeared, the lower bucket is stored.
    * More than 60 minutes left stores nothing.
    */
   public void markShown(RuleDesignator rule) {
      if (rule == null) {
         return;
      }
      long limitValue = getLimitValue(rule);
      // Find which threshold level this value falls under
      for (int threshold : thresholdsMinutes) {
         if ((long) threshold * 60 * 1000 >= limitValue) {
            String key = getRuleKey(rule) + (Integer) threshold;
            shownKeys.add(key);
            return;
         }
      }
   }

   /**
    * Inverse of toDialogInfoType for the eight alert types; any other type yields null, which
    * markShown, getStatusTitle and getStatusMessage treat as nothing to do.
    */
   private static RuleDesignator toRuleDesignator(DialogInfoType type) {
      switch (type) {
         case DRIVER_LIMIT_DAILY_DRIVING:
            return RuleDesignator.CURRENTLY_DAILY_DRIVING;
         case DRIVER_LIMIT_DAILY_ON_DUTY:
            return RuleDesignator.CURRENTLY_DAILY_ON_DUTY;
         case DRIVER_LIMIT_SHORT_BREAK:
            return RuleDesignator.CURRENTLY_SHORT_BREAK;
         case DRIVER_LIMIT_WEEKLY_DRIVING:
            return RuleDesignator.CURRENTLY_WEEKLY_DRIVING;
         case ALERT_ABOUT_NO_DRIVING_TIME:
            return RuleDesignator.POSSIBLE_NO_DRIVING_TIME;
         case ALERT_ABOUT_REST_BREAK_TO_SHORT:
            return RuleDesignator.POSSIBLE_BREAK_TO_SHORT;
         case ALERT_ABOUT_NO_ON_DUTY_DAILY_TIME:
            return RuleDesignator.POSSIBLE_NO_ON_DUTY_DAILY_TIME;
         case ALERT_ABOUT_NO_ON_DUTY_WEEKLY_TIME:
            return RuleDesignator.POSSIBLE_NO_ON_DUTY_WEEKLY_TIME;
      }
      return null;
   }

   /**
    * Maps each rule to its dialog; used both to show a dialog and, in getLimitValue and
    * getLimitTotal, to hide it.
    */
   private static DialogInfoType toDialogInfoType(RuleDesignator rule) {
      switch (rule) {
         case CURRENTLY_DAILY_DRIVING:
            return DialogInfoType.DRIVER_LIMIT_DAILY_DRIVING;
         case CURRENTLY_DAILY_ON_DUTY:
            return DialogInfoType.DRIVER_LIMIT_DAILY_ON_DUTY;
         case CURRENTLY_SHORT_BREAK:
            return DialogInfoType.DRIVER_LIMIT_SHORT_BREAK;
         case CURRENTLY_WEEKLY_DRIVING:
            return DialogInfoType.DRIVER_LIMIT_WEEKLY_DRIVING;
         case POSSIBLE_NO_DRIVING_TIME:
            return DialogInfoType.ALERT_ABOUT_NO_DRIVING_TIME;
         case POSSIBLE_BREAK_TO_SHORT:
            return DialogInfoType.ALERT_ABOUT_REST_BREAK_TO_SHORT;
         case POSSIBLE_NO_ON_DUTY_DAILY_TIME:
            return DialogInfoType.ALERT_ABOUT_NO_ON_DUTY_DAILY_TIME;
         case POSSIBLE_NO_ON_DUTY_WEEKLY_TIME:
            return DialogInfoType.ALERT_ABOUT_NO_ON_DUTY_WEEKLY_TIME;
         default:
            return null;
      }
   }

   // remaining-time thresholds (in minutes) at which alerts are shown: violation, 15min and 1h remaining
   private static final int[] thresholdsMinutes = new int[]{0, 15, 60};

   /**
    * Remaining time in ms for the dialog's rule, with getLimitValue's side effect of hiding the
    * dialog when no ready engine is available.
    */
   public static long getRemainingTime(DialogInfoType type) {
      return getLimitValue(toRuleDesignator(type));
   }

   /**
    * Reads the active engine, not a per-driver one. Without a ready engine and driver, it hides
    * the rule's dialog and returns 0, which checkLimits puts in the 0-minute bucket and
    * getAlertSoundRes treats as a violation. The three POSSIBLE_NO_* rules have no case and also
    * return 0.
    */
   private static long getLimitValue(RuleDesignator rule) {
      final HosLogEngine<ELEventFinal, Driver> engineEvents = DriverSession2.getActiveEngineEvents();
      if (engineEvents == null || !engineEvents.isReady() || engineEvents.getDriver() == null) {
         EventBroadcaster.hideInfoDialog(toDialogInfoType(rule));
         return 0;
      }
      switch (rule) {
         case CURRENTLY_DAILY_DRIVING:
            return DriverSession2.getActiveEngineEvents().getCycleWindowRemaining();
         case CURRENTLY_DAILY_ON_DUTY:
            return DriverSession2.getActiveEngineEvents().getOnDutyLimitRemaining();
         case CURRENTLY_SHORT_BREAK:
            return DriverSession2.getActiveEngineEvents().getDrivingLimitRemaining();
         case CURRENTLY_WEEKLY_DRIVING:
            return DriverSession2.getActiveEngineEvents().getCycleRemainingAt(System.currentTimeMillis());
         case POSSIBLE_BREAK_TO_SHORT:
            return DriverSession2.getActiveEngineEvents().getOnDutyUsed();
         default:
            return 0;
      }
   }

   /**
    * Limit figure in ms for the text, behind the same active-engine guard as getLimitValue;
    * CURRENTLY_SHORT_BREAK and POSSIBLE_BREAK_TO_SHORT have no case and return 0.
    */
   private static long getLimitTotal(RuleDesignator rule) {
      final HosLogEngine<ELEventFinal, Driver> engineEvents = DriverSession2.getActiveEngineEvents();
      if (engineEvents == null || !engineEvents.isReady() || engineEvents.getDriver() == null) {
         EventBroadcaster.hideInfoDialog(toDialogInfoType(rule));
         return 0;
      }
      switch (rule) {
         case CURRENTLY_DAILY_DRIVING:
            return DriverSession2.getActiveEngineEvents().getCycleRemaining();
         case CURRENTLY_WEEKLY_DRIVING:
            return DriverSession2.getActiveEngineEvents().getWeeklyLimit();
         case CURRENTLY_DAILY_ON_DUTY:
            return DriverSession2.getActiveEngineEvents().getShiftRemaining();
         case POSSIBLE_NO_DRIVING_TIME:
            return DriverSession2.getActiveEngineEvents().getCycleRemaining();
         case POSSIBLE_NO_ON_DUTY_DAILY_TIME:
            return DriverSession2.getActiveEngineEvents().getShiftRemaining();
         case POSSIBLE_NO_ON_DUTY_WEEKLY_TIME:
            return DriverSession2.getActiveEngineEvents().getWeeklyLimit();
         default:
            return 0;
      }
   }

   /**
    * CURRENTLY_DAILY_ON_DUTY and CURRENTLY_WEEKLY_DRIVING share the on-duty prefix, so marking one
    * shown at a threshold also silences the other at that threshold. All POSSIBLE_* rules share
    * one prefix, so their keys differ only by threshold.
    */
   private static String getRuleKey(RuleDesignator rule) {
      switch (rule) {
         case CURRENTLY_DAILY_DRIVING:
            return DutyType.DRIVING.getHumanName();
         case CURRENTLY_DAILY_ON_DUTY:
         case CURRENTLY_WEEKLY_DRIVING:
            return DutyType.ON_DUTY.getHumanName();
         case CURRENTLY_SHORT_BREAK:
            return FieldWarriorApplication.getAppContext().getString(R.string.fragment_ride_details_driver_info_break_label);
      }
      return "";
   }

   /**
    * Each CURRENTLY_* rule is skipped when its engine figure exceeds the fixed cutoff, whose
    * product is computed in long because the last factor is 1000L. After that, daily driving needs
    * DRIVING and the other three need DRIVING or ON_DUTY. The figure tested here is not always the
    * one getLimitValue returns; daily driving tests getCycleRemaining but buckets
    * getCycleWindowRemaining.
    */
   private static boolean isRuleApplicable(HosLogEngine engineEvents, RuleDesignator rule, DutyType currentDutyType) {
      switch (rule) {
         case CURRENTLY_DAILY_DRIVING:
            if (engineEvents.getCycleRemaining() > 54 * 60 * 1000 * 1000L) {
               return false;
            }
            return currentDutyType == DutyType.DRIVING;
         case CURRENTLY_DAILY_ON_DUTY:
            if (engineEvents.getShiftRemaining() > 54 * 60 * 1000 * 1000L) {
               return false;
            }
            return currentDutyType == DutyType.DRIVING || currentDutyType == DutyType.ON_DUTY;
         case CURRENTLY_SHORT_BREAK:
            if (engineEvents.getBreakRemaining() > 54 * 60 * 1000 * 1000L) {
               return false;
            }
            return currentDutyType == DutyType.DRIVING || currentDutyType == DutyType.ON_DUTY;
         case CURRENTLY_WEEKLY_DRIVING:
            if (engineEvents.getWeeklyLimit() > 54 * 60 * 1000 * 1000L) {
               return false;
            }
            return currentDutyType == DutyType.DRIVING || currentDutyType == DutyType.ON_DUTY;
      }
      return false;
   }

   /**
    * Title for the dialog: a violation title when no time is left and the driver is driving,
    * otherwise an approaching-limit title with the total in whole hours.
    */
   public static String getStatusTitle(Context context, final DialogInfoType dialogInfoType) {
      RuleDesignator rule = toRuleDesignator(dialogInfoType);
      if (rule == null) {
         return "";
      }
      // After this clamp limitValue is at least 0, so the test below means exactly 0 left. Because
      // getLimitValue returns 0 for the POSSIBLE_NO_* rules, those always take the violation
      // branch while driving.
      long limitValue = Math.max(0, getLimitValue(rule));
      long totalLimit = getLimitTotal(rule);

      DutyType effectiveDutyType = DriverSession2.getEffectiveDutyType();
      // limit is overdrawn and driver is still on the road
      if (limitValue <= 0 && effectiveDutyType == DutyType.DRIVING) {
         switch (rule) {
            case CURRENTLY_SHORT_BREAK:
               return context.getString(R.string.violation_title_break);
            case POSSIBLE_NO_DRIVING_TIME:
            case POSSIBLE_NO_ON_DUTY_DAILY_TIME:
            case POSSIBLE_NO_ON_DUTY_WEEKLY_TIME:
               return context.getString(R.string.no_driving_time_title);
            case POSSIBLE_BREAK_TO_SHORT:
               return context.getString(R.string.to_short_rest_break_title);
         }
         return context.getString(R.string.violation_title);
      }

      switch (rule) {
         case CURRENTLY_DAILY_DRIVING:
         case CURRENTLY_WEEKLY_DRIVING:
            // Integer division truncates ms to whole hours: 39600000 ms and 41000000 ms both show
            // 11.
            return context.getString(R.string.approaching_driving_limit, totalLimit / (60 * 60 * 1000));
         case CURRENTLY_DAILY_ON_DUTY:
            return context.getString(R.string.approaching_on_duty_limit, totalLimit / (60 * 60 * 1000));
         case CURRENTLY_SHORT_BREAK:
            return context.getString(R.string.approaching_rest_break);
         case POSSIBLE_NO_DRIVING_TIME:
         case POSSIBLE_NO_ON_DUTY_DAILY_TIME:
         case POSSIBLE_NO_ON_DUTY_WEEKLY_TIME:
            return context.getString(R.string.no_driving_time_title);
         case POSSIBLE_BREAK_TO_SHORT:
            return context.getString(R.string.to_short_rest_break_title);
      }
      return context.getString(R.string.not_available);
   }

   /**
    * Message paired with getStatusTitle, using the same clamp and the same violation test.
    */
   public static String getStatusMessage(Context context, final DialogInfoType dialogInfoType) {
      RuleDesignator rule = toRuleDesignator(dialogInfoType);
      if (rule == null) {
         return "";
      }
      long limitValue = Math.max(0, getLimitValue(rule));
      long totalLimit = getLimitTotal(rule);

      DutyType effectiveDutyType = DriverSession2.getEffectiveDutyType();
      // limit is overdrawn and driver is still on the road
      if (limitValue <= 0 && effectiveDutyType == DutyType.DRIVING) {
         // limitValue is 0 in this branch, so stopTime is the current time, formatted.
         String stopTime = TimeFormatter.getTimeAsReadable(System.currentTimeMillis() + limitValue);
         switch (rule) {
            case CURRENTLY_SHORT_BREAK:
               return context.getString(R.string.driving_violation_message_for_short_break, stopTime);
            case POSSIBLE_NO_DRIVING_TIME:
            case POSSIBLE_NO_ON_DUTY_DAILY_TIME:
            case POSSIBLE_NO_ON_DUTY_WEEKLY_TIME:
               return context.getString(R.string.no_driving_time_message, totalLimit / (60 * 60 * 1000));
            case POSSIBLE_BREAK_TO_SHORT:
               return context.getString(R.string.to_short_rest_break_message, limitValue / (60 * 1000));
         }
         // Generic violation text for the daily driving, daily on-duty and weekly driving rules,
         // with the total given as a short duration.
         return context.getString(R.string.driving_violation_message, DurationFormat.formatShortDuration(totalLimit, "0s", false), stopTime);
      }

      switch (rule) {
         case CURRENTLY_DAILY_DRIVING:
            // Total in whole hours and remaining time in whole minutes; for example, 870000 ms
            // left shows 14.
            return context.getString(R.string.approaching_daily_driving_limit_message, totalLimit / (60 * 60 * 1000), limitValue / (60 * 1000));
         case CURRENTLY_DAILY_ON_DUTY:
         case CURRENTLY_WEEKLY_DRIVING:
            return context.getString(R.string.approaching_on_duty_limit_message, totalLimit / (60 * 60 * 1000), limitValue / (60 * 1000));
         case CURRENTLY_SHORT_BREAK:
            return context.getString(R.string.approaching_rest_break_message, limitValue / (60 * 1000));
         case POSSIBLE_NO_DRIVING_TIME:
         case POSSIBLE_NO_ON_DUTY_DAILY_TIME:
         case POSSIBLE_NO_ON_DUTY_WEEKLY_TIME:
            return context.getString(R.string.no_driving_time_message, totalLimit / (60 * 60 * 1000));
         case POSSIBLE_BREAK_TO_SHORT:
            return context.getString(R.string.to_short_rest_break_message, limitValue / (60 * 1000));
      }
      return context.getString(R.string.not_available);
   }

   /**
    * Uses the unclamped remaining time: any positive value picks the close-to-violation sound, and
    * zero or negative picks the violation sound, including the 0 returned when no ready engine
    * exists.
    */
   public static int getAlertSoundRes(final DialogInfoType dialogInfoType) {
      long limitValue = getLimitValue(toRuleDesignator(dialogInfoType));
      if (limitValue > 0) {
         return R.raw.hos_close_to_violation;
      } else {
         return R.raw.hos_violation;
      }
   }
}
