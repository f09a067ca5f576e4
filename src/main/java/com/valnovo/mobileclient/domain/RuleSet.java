/*
 * Holds one hours-of-service ruleset's limits as an ORM-persisted record and answers the RuleSet2
 * queries from them. A ruleset is built from a positional list of strings, with hour values turned
 * into milliseconds. While it is built, it links itself to already stored south/north counterparts
 * and to previous/next versions, saving the partner's side. Lookups by id or name go through a
 * static cache that is filled when those lookups hit the database and emptied by
 * clearRulesetCache. Several getters map out-of-range values to a large sentinel meaning the limit
 * is unused.
 */
package com.valnovo.mobileclient.domain;

import android.annotation.SuppressLint;
import android.util.Log;

import com.brisazo.hosengine.api.RuleSet2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ListValues;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Данный класс хранит в себе параметры HOS ruleset и позволяет вычислить значения, зависимые от особенностей конкретного ruleset.
 */
public final class RuleSet extends SugarRecord implements RuleSet2, Serializable {
	/**
	 * Log tag for the warnings written by normalizeRulesetTimes.
	 */
	private static final String TAG = RuleSet.class.getName();

	/**
	 * Значение id, означающее отсутствие ruleset.
	 */
	public final static int NONE_RULESET = -1;

	private static final long serialVersionUID = 9097677865085992534L;

	// кэш уже использованных rulesets по серверному id
	@Ignore
	@SuppressLint("UseSparseArrays")
	private static final Map<Integer, RuleSet> mapOfUsedRulesets = new HashMap<Integer, RuleSet>();

	/**
	 * The ORM enforces uniqueness on this column, and the static cache is keyed by the same value.
	 */
	@Unique
	private Integer rulesetServerId;
	private String name;
	
	private boolean ascActive = true;
	private int calculationCycle_d;
	private long drivingInWorkshiftLimit_ms;
	private long workshiftLengthLimit_ms;
	
	/**
	 * Суммарное количество часов on duty (on duty + driving) внутри цикла
	 */
	private long ondutyInCycleLimit_ms;
	
	/**
	 * Суммарное количество часов on duty (on duty + driving) внутри смены.
	 * Если указан 0, функциональность отключена;
	 * если > 900 часов, всегда отключена (проверять в функции)
	 */
	private long ondutyInWorkshiftLimit_ms;
	
	/**
	 * Сколько можно работать без перерыва.
	 */
	private long withoutBreakLimit_ms;

	/**
	 * Требуемый перерыв внутри смены.
	 */
	private long breakInWorkshiftRequired_ms;

	/**
	 * Непрерывное off-duty время, требуемое для полного сброса.
	 */
	private long requiredForBigReset_ms;
	
	/**
	 * Непрерывное off-duty время, требуемое для малого сброса.
	 */
	private long requiredForSmallReset_ms;
	
	/**
	 * Требуемое количество off-duty часов в скользящем 24-часовом окне. 
	 */
	private long offdutyIn24hRequired_ms;
	
	/**
	 * Количество дней, показываемых при инспекции
	 */
	private int daysShownForInspection_d;
	
	/**
	 * Битовые флаги исключений: 1 - adverse conditions, 2 - shorthaul, 4 - oilfield,
	 * 8 - bus passenger, 16 - seat passenger
	 */
	private int exceptionFlag;

	/**
	 * Both flags are read straight from the input list; canadian is true only when column 11
	 * equals exactly "Canada".
	 */
	private boolean override_metrics_in_km;
	private boolean canadian;
	
	/**
	 * Ссылка на версию South
	 * Или -1, если нет связанной версии
	 */
	private int linkToSouthVersion;
	
	/**
	 * Ссылка на версию North
	 * Или -1, если нет связанной версии
	 */
	private int linkToNorthVersion;
	

	/**
	 * -1 = none / notSet. 
	 * Ссылка на версию, вступающую в силу после данной
	 */
	public int linkToNextVersion;
	
	/**
	 * -1 = notset. Ссылка на версию, которая была в силе до данной
	 */
	public int linkToPreviousVersion;
	
	/**
	 * Время перехода на следующую версию (см. linkToNextVersion)
	 */
	public long timeOfChangeToNextVersion;

	/**
	 * Время отмены предыдущей версии
	 */
	public long timeOfChangeFromPreviousVersion;

	/**
	 * Puts the instance into the shared cache under its server id and replaces any earlier entry
	 * for that id. Callers who later look it up get this same object, so changes to it are seen
	 * everywhere.
	 */
	public static void recognizeRuleset(RuleSet ruleset) {
		mapOfUsedRulesets.put(ruleset.getRulesetServerId(), ruleset);
	}

	public RuleSet() {}
	
	/**
	 * Columns are read by fixed position, so the list order from the server must not change. Hour
	 * columns are scaled by 3600L*1000 in long arithmetic, for example 11 in column 2 gives
	 * 39,600,000 ms. Column 7 is fractional: 0.5 gives 1,800,000 ms. The constructor does not save
	 * the new object itself.
	 */
	public RuleSet(List<String> modifiedForSQLinjectionArray) {
	    rulesetServerId = ListValues.getInt(modifiedForSQLinjectionArray, 0);	// id
		name = ListValues.getString(modifiedForSQLinjectionArray, 9);
		ascActive = ListValues.getBoolean(modifiedForSQLinjectionArray, 10);
		calculationCycle_d = ListValues.getInt(modifiedForSQLinjectionArray, 4);
		// Math.max clamps negative break and big-reset values to 0; the other hour columns are
		// taken as they are.
		breakInWorkshiftRequired_ms = (long) Math.max(0, ListValues.getDouble(modifiedForSQLinjectionArray, 7) * 3600 * 1000);
		requiredForBigReset_ms = Math.max(0, ListValues.getInt(modifiedForSQLinjectionArray, 6) * 3600L * 1000);
		requiredForSmallReset_ms = ListValues.getInt(modifiedForSQLinjectionArray, 5) * 3600L * 1000;
		withoutBreakLimit_ms = ListValues.getInt(modifiedForSQLinjectionArray, 8) * 3600L * 1000;
		workshiftLengthLimit_ms = ListValues.getInt(modifiedForSQLinjectionArray, 3) * 3600L * 1000;
		drivingInWorkshiftLimit_ms = ListValues.getInt(modifiedForSQLinjectionArray, 2) * 3600L * 1000;
		ondutyInCycleLimit_ms = ListValues.getInt(modifiedForSQLinjectionArray, 1) * 3600L * 1000;
		exceptionFlag = ListValues.getInt(modifiedForSQLinjectionArray, 12);
		canadian = android.text.TextUtils.equals("Canada", ListValues.getString(modifiedForSQLinjectionArray, 11));
		
		ondutyInWorkshiftLimit_ms = ListValues.getInt(modifiedForSQLinjectionArray, 16) * 3600L * 1000;
		offdutyIn24hRequired_ms = ListValues.getInt(modifiedForSQLinjectionArray, 15) * 3600L * 1000;

		daysShownForInspection_d = ListValues.getInt(modifiedForSQLinjectionArray, 13);
		override_metrics_in_km = ListValues.getBoolean(modifiedForSQLinjectionArray, 14);

		// A missing column 17 yields -1, which marks this ruleset as the south one. Each side
		// looks for its partner among stored rows, so whichever of the pair is built second
		// completes both links.
		linkToSouthVersion = ListValues.getIntOrDefault(modifiedForSQLinjectionArray, 17, -1);
		linkToNorthVersion = -1;
		if (linkToSouthVersion < 0) { // это юг
			// South case: finds a stored north ruleset whose link_to_south_version points here.
			RuleSet northRuleset = getRuleSetFromDatabaseBySouthRuleset(rulesetServerId);
			if (northRuleset != null) {
				linkToNorthVersion = northRuleset.rulesetServerId;
			}
		} else { // это север
			RuleSet southRuleset = getRuleSetFromDatabaseById(linkToSouthVersion);
			if (southRuleset != null) {
			    // North case: the stored south ruleset gets the back-link and is saved at once. It
			    // may be the cached instance, so the cache sees the change too.
			    southRuleset.linkToNorthVersion = rulesetServerId;
                southRuleset.save();
            }
		}

		// Same two-sided pattern for versions. The next version gets this id and the switch time
		// as its previous link. A stored ruleset that names this one as its next gives the
		// previous link and time.
		linkToNextVersion = ListValues.getIntOrDefault(modifiedForSQLinjectionArray, 18, -1);
		linkToPreviousVersion = -1;

		if (linkToNextVersion >= 0) {
			timeOfChangeToNextVersion = ListValues.getDurationMillis(modifiedForSQLinjectionArray, 19);
			RuleSet nextVersion = getRuleSetFromDatabaseById(linkToNextVersion);
			if (nextVersion != null) {
				nextVersion.linkToPreviousVersion = rulesetServerId;
				nextVersion.timeOfChangeFromPreviousVersion = timeOfChangeToNextVersion;
				nextVersion.save();
			}
		}
		RuleSet previousVersion = getRuleSetFromDatabaseByNextVersion(rulesetServerId);
		if (previousVersion != null) {
			linkToPreviousVersion = previousVersion.rulesetServerId;
			timeOfChangeFromPreviousVersion = previousVersion.timeOfChangeToNextVersion;
		}

	    // Runs last so that zero limits read from the list are replaced before the object is used.
	    normalizeRulesetTimes();

	}

    // значения больше 900 часов означают, что ограничение не используется
    @Override
    public long getWithoutBreakLimit_ms() {
        // Anything above 900 hours (3,240,000,000 ms) returns Long.MAX_VALUE - Integer.MAX_VALUE.
        // With that value, adding up to Integer.MAX_VALUE more still fits in a long.
        return withoutBreakLimit_ms > (900 * 3600000l) ? (Long.MAX_VALUE - Integer.MAX_VALUE) : withoutBreakLimit_ms;
    }

    @Override
    public long getOndutyInCycleLimit_ms() {
        return ondutyInCycleLimit_ms;
    }

    @Override
	public long getConsBreakRequiredForShortBreak_ms() {
		// Same 900-hour sentinel rule as getWithoutBreakLimit_ms, applied to the required in-shift
		// break.
		return breakInWorkshiftRequired_ms > (900 * 3600000l) ? (Long.MAX_VALUE - Integer.MAX_VALUE) : breakInWorkshiftRequired_ms;
	}

    @Override
	public long getDrivingInWorkshiftLimit_ms() {
        return drivingInWorkshiftLimit_ms;
    }

    @Override
	public long getWorkshiftLengthLimit_ms() {
		return workshiftLengthLimit_ms;
	}
	
	/**
	 * @return если время <= 900 часов и не 0, то само время, иначе Long.MAX_VALUE - Integer.MAX_VALUE (параметр не используется)
	 */
	@Override
	public long getOndutyInWorkshiftLimit_ms() {
		// Zero also counts as disabled here, unlike the other limits. For example, both 0 and 1000
		// hours give the sentinel, while 14 hours gives 50,400,000.
		return (ondutyInWorkshiftLimit_ms > 900 * 3600000l || ondutyInWorkshiftLimit_ms == 0) 
				? (Long.MAX_VALUE - Integer.MAX_VALUE) : ondutyInWorkshiftLimit_ms;
	}

	/**
	 * @return непрерывное off-duty время, требуемое для полного "сброса";
	 *  если больше 9000 часов, параметр не используется
	 */
	@Override
	public long getConsOffDutyRequiredForBigReset_ms() {
	    // The cut-off here is 9000 hours rather than 900.
	    return (requiredForBigReset_ms > 9000 * 3600000l) ? (Long.MAX_VALUE - Integer.MAX_VALUE) : requiredForBigReset_ms;
	}

    @Override
	public long getConsOffDutyRequiredForSmallReset_ms() {
		return requiredForSmallReset_ms;
	}

    /**
     * Trip and workshift rules below compare the reference day start against this instant with a
     * strict greater-than.
     */
    private static final long HOS_RULES_2020 = 1601352000000l; // 29 сен 2020

    @Override
    public long getConsSleeperRequiredForSplitBreak_ms(boolean tripIsFirst, long refDayStart) {
        if (isCanadian()) {
            return (tripIsFirst) ? 3600000 * 4 : 3600000 * 2;
        } else {
            return refDayStart > HOS_RULES_2020
                    ? 3600000 * 7
                    : 3600000 * 8;
        }
    }
    
    /**
     * @param tripIsFirst trip 1 или trip 2
     */
    @Override
    public long getConsAnyBreakRequiredForSplitBreak_ms(boolean tripIsFirst) {
        // Only the Canadian trip 1 needs 4 h; every other case needs 2 h.
        return (isCanadian() && tripIsFirst) ? 3600000 * 4 : 3600000 * 2;
    }
    
    @Override
    public long getSplitSleeperSum_ms(boolean tripIsFirst, boolean seatPassenger) {
        // 28,800,000 ms is 8 h and 36,000,000 ms is 10 h. The 8 h sum applies only to Canadian
        // rulesets on trip 1 or with a seat passenger.
        return (isCanadian() && (tripIsFirst || seatPassenger)) 
                ? 28800000 : 36000000;
    }
        
    
	/**
	 * True for every Canadian ruleset; otherwise true only for days starting after HOS_RULES_2020.
	 */
	public boolean isSplitSleeperExcludedFromDuration(long refDayStart) {
		if (isCanadian()) return true;
		
		if (refDayStart > HOS_RULES_2020) return true;
		else return false;
	}

    /**
     * Returns null for NONE_RULESET and for ids not in the database. A found row is cached, so
     * later calls return the same instance.
     */
    public static RuleSet getRuleSetFromDatabaseById(int rulesetId) {
        if (rulesetId == NONE_RULESET) return null;

        if (mapOfUsedRulesets.containsKey(rulesetId)) {
            return mapOfUsedRulesets.get(rulesetId);
        } else {
            // без инициализированного контекста ORM выбрасывает NPE, тогда используется заглушка
            try {
                RuleSet rs =
                        Select.from(RuleSet.class).where(Condition.prop("ruleset_server_id").eq(rulesetId)).first();
                if (rs != null) recognizeRuleset(rs);
                return rs;
            } catch (NullPointerException npe) {
                // Only the ORM's not-initialized NPE is turned into a fresh stub. The stub is not
                // cached, so each call in that state builds a new one; any other NPE is rethrown.
                if (npe.getMessage() != null && npe.getMessage().contains("SugarContext has not been initialized properly"))
                    return createFakeRuleset();
                else
                    throw npe;
            }
        }
    }

    /**
     * Queries the database directly, bypassing the cache, and returns the first match or null.
     */
    private RuleSet getRuleSetFromDatabaseBySouthRuleset(int southRulesetId) {
        if (southRulesetId == NONE_RULESET) return null;

        RuleSet northRuleset = Select.from(RuleSet.class).where(Condition.prop("link_to_south_version").eq(southRulesetId)).first();
        return northRuleset;
    }

    /**
     * Uncached query for the ruleset whose next-version link equals the given id; used to fill the
     * previous link.
     */
    private RuleSet getRuleSetFromDatabaseByNextVersion(int ruleSetId) {
        if (ruleSetId == NONE_RULESET) return null;

        RuleSet previousVersion = Select.from(RuleSet.class).where(Condition.prop("link_to_next_version").eq(ruleSetId)).first();
        return previousVersion;
    }

	/**
	 * A blank name returns null. The cache is scanned linearly by exact, case-sensitive name
	 * before the database is queried, and a database hit is then cached.
	 */
	public static RuleSet getRuleSetFromDatabaseByName(String requestedName) {
		if (ClientUtils.isBlank(requestedName)) return null;
		
		// сначала ищем среди уже использованных
	  for (RuleSet rs : mapOfUsedRulesets.values()) {
		  if (requestedName.equals(rs.name)) {
			  return rs;
		  }
	  }
		
		RuleSet rs = Select.from(RuleSet.class).where(Condition.prop("name").eq(requestedName)).first();
		if (rs != null) RuleSet.recognizeRuleset(rs);

		return rs;
	}
	
	public static RuleSet getRuleSetFromDatabaseASC(boolean ASC) {
		// The boolean column is compared as "1"/"0". The result is the first match and is not
		// added to the cache.
		return Select.from(RuleSet.class).where(Condition.prop("asc_active").eq(ASC ? "1" : "0")).first();
	}
	
	@Override
	public boolean isExempt() {
		// Exempt means the ascActive flag from column 10 is false.
		return !ascActive;
	}


    @Override
    public boolean isBusPassenger() {
        // Each flag getter tests one bit of exceptionFlag; for example, 6 sets oilfield (4) and
        // shorthaul (2) and nothing else.
        return (exceptionFlag & 0b00001000) > 0;
    }

    public boolean isSeatPassenger() {
        return (exceptionFlag & 0b00010000) > 0;
    }

    /**
	 * This flag is true if the ruleset is an oilfield one
	 */
	@Override
	public boolean isOilfield() {
		return (exceptionFlag & 0b00000100) > 0;
	}
	

	public boolean isShorthaul() {
		return (exceptionFlag & 0b00000010) > 0;
	}
	
	public boolean isAdverseConditions() {
		return (exceptionFlag & 0b00000001) > 0;
	}
	
	/**
	 * A zero limit would make every check fail at once. It is replaced with Integer.MAX_VALUE ms
	 * (about 596 hours), which stays below the 900-hour sentinel threshold, so the getters return
	 * it as is.
	 */
	private void normalizeRulesetTimes() {
		if (drivingInWorkshiftLimit_ms == 0) {
			Log.e(TAG, "drivingInWorkshiftLimit_ms is too low");
			drivingInWorkshiftLimit_ms = Integer.MAX_VALUE;
		}
		if (withoutBreakLimit_ms == 0) {
			Log.e(TAG, "withoutBreakLimit_ms is too low");
			withoutBreakLimit_ms = Integer.MAX_VALUE;
		}
		if (workshiftLengthLimit_ms == 0) {
			Log.e(TAG, "workshiftLengthLimit_ms is too low");
			workshiftLengthLimit_ms = Integer.MAX_VALUE;
		}
	}
	
	/**
	 * @return сам или связанная южная версия  
	 */
	public RuleSet getSouthRuleset() {
		// A non-negative south link means this is the north version, so the linked one is fetched.
		// The result can be null if that id is not stored.
		if (getLinkToSouthVersion() >= 0) {
			return getRuleSetFromDatabaseById(getLinkToSouthVersion());
		} else
			return this;
	}

	/**
	 * @return сам или связанная северная версия  
	 */
	public RuleSet getNorthRuleset() {
		// The north link is set only by the constructor lookups or by setLinkToNorthVersion. Until
		// then this returns itself.
		if (getLinkToNorthVersion() >= 0) {
			return getRuleSetFromDatabaseById(getLinkToNorthVersion());
		} else
			return this;
	}
	
	/**
	 * Ruleset-заглушка, используемая когда ORM недоступна
	 */
	public static RuleSet createFakeRuleset() {
	  // Fixed US-style values in int arithmetic; the largest, 70 h, is 252,000,000 ms and fits in
	  // an int. Fields not set here keep their Java defaults, such as 0 for exceptionFlag and
	  // daysShownForInspection_d.
	  RuleSet rs = new RuleSet();
    rs.rulesetServerId = NONE_RULESET;
    rs.name = "no ruleset";
    rs.ascActive = true;
    rs.calculationCycle_d = 8;
    rs.breakInWorkshiftRequired_ms = (long) Math.max(0, 500 * 1.0f);
    rs.requiredForBigReset_ms = Math.max(0, 34 * 3600 * 1000);
    rs.requiredForSmallReset_ms = 10 * 3600 * 1000;
    rs.withoutBreakLimit_ms = 8 * 3600 * 1000;
    rs.workshiftLengthLimit_ms = 14 * 3600 * 1000;
    rs.drivingInWorkshiftLimit_ms = 11 * 3600 * 1000;
    rs.ondutyInCycleLimit_ms = 70 * 3600 * 1000;
    rs.linkToSouthVersion = -1;
    rs.linkToNorthVersion = -1;
    rs.ondutyInWorkshiftLimit_ms = 0;
    rs.override_metrics_in_km = false;
		return rs;
	}
	
  @SuppressLint("UseSparseArrays")
  public static void clearRulesetCache() {
		// After this call, lookups by id and name go back to the database and return new
		// instances.
		mapOfUsedRulesets.clear();
	}

  /**
   * @return окно показа для инспекции в миллисекундах
   */
  public long getDaysShownForInspection_ms() {
    // The long literals keep the product in long range; for example, 14 days gives 1,209,600,000
    // ms.
    return daysShownForInspection_d * 24l * 3600l * 1000l;
  }
  @Override
  public Integer getRulesetServerId() {
    return rulesetServerId;
  }
  @Override
  public String getName() {
    return name;
  }
  public long getRequiredForSmallReset_ms() {
    return requiredForSmallReset_ms;
  }
  public long getRequiredForBigReset_ms() {
    return requiredForBigReset_ms;
  }
  @Override
  public long getOffdutyIn24hRequired_ms() {
    return offdutyIn24hRequired_ms;
  }
  public int getExceptionFlag() {
    return exceptionFlag;
  }
  @Override
  public int getCalculationCycle_d() {
    return calculationCycle_d;
  }
  public int getDaysShownForInspection_d() {
    return daysShownForInspection_d;
  }
  public boolean isAscActive() {
    return ascActive;
  }
  @Override
  public boolean isCanadian() {
    return canadian;
  }
  public int getLinkToSouthVersion() {
    return linkToSouthVersion;
  }
  public int getLinkToNorthVersion() {
    return linkToNorthVersion;
  }
  public boolean isOverride_metrics_in_km() {
    return override_metrics_in_km;
  }

  public void setRulesetServerId(Integer rulesetServerId) {
    this.rulesetServerId = rulesetServerId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setRequiredForSmallReset_ms(long requiredForSmallReset_ms) {
    this.requiredForSmallReset_ms = requiredForSmallReset_ms;
  }

  public void setRequiredForBigReset_ms(long requiredForBigReset_ms) {
    this.requiredForBigReset_ms = requiredForBigReset_ms;
  }

  public void setWithoutBreakLimit_ms(long withoutBreakLimit_ms) {
    this.withoutBreakLimit_ms = withoutBreakLimit_ms;
  }

  public void setBreakInWorkshiftRequired_ms(long breakInWorkshiftRequired_ms) {
    this.breakInWorkshiftRequired_ms = breakInWorkshiftRequired_ms;
  }

  public void setWorkshiftLengthLimit_ms(long workshiftLengthLimit_ms) {
    this.workshiftLengthLimit_ms = workshiftLengthLimit_ms;
  }

  public void setDrivingInWorkshiftLimit_ms(long drivingInWorkshiftLimit_ms) {
    this.drivingInWorkshiftLimit_ms = drivingInWorkshiftLimit_ms;
  }

  public void setOndutyInCycleLimit_ms(long ondutyInCycleLimit_ms) {
    this.ondutyInCycleLimit_ms = ondutyInCycleLimit_ms;
  }

  public void setOndutyInWorkshiftLimit_ms(long ondutyInWorkshiftLimit_ms) {
    this.ondutyInWorkshiftLimit_ms = ondutyInWorkshiftLimit_ms;
  }

  public void setOffdutyIn24hRequired_ms(long offdutyIn24hRequired_ms) {
    this.offdutyIn24hRequired_ms = offdutyIn24hRequired_ms;
  }

  public void setExceptionFlag(int exceptionFlag) {
    this.exceptionFlag = exceptionFlag;
  }

  public void setCalculationCycle_d(int calculationCycle_d) {
    this.calculationCycle_d = calculationCycle_d;
  }

  public void setDaysShownForInspection_d(int daysShownForInspection_d) {
    this.daysShownForInspection_d = daysShownForInspection_d;
  }

  public void setAscActive(boolean ascActive) {
    this.ascActive = ascActive;
  }

  public void setCanadian(boolean canadian) {
    this.canadian = canadian;
  }

  public void setLinkToSouthVersion(int linkToSouthVersion) {
    this.linkToSouthVersion = linkToSouthVersion;
  }

  public void setLinkToNorthVersion(int linkToNorthVersion) {
    this.linkToNorthVersion = linkToNorthVersion;
  }

  public void setOverride_metrics_in_km(boolean overrideMetricsInKm) {
    this.override_metrics_in_km = overrideMetricsInKm;
  }

    @Override
    public int getSouthRulesetId() {
        return linkToSouthVersion;
    }

    @Override
    public int getNorthRulesetId() {
        return linkToNorthVersion;
    }

    @Override
    public String toString() {
		// Renders as, for example, "[5] name".
		return "[" + rulesetServerId + "] " + name;
    }

    @Override
    public long getCanadianDeferTime_ms() {
        // The values from here to the end are fixed and do not depend on the stored columns.
        return 2 * 3600_000;
    }

    @Override
    public long getConsBreakPartRequiredForOilfieldSplitBreak_ms() {
        return 2 * 3600_000;
    }

    @Override
    public long getConsBreakSumRequiredForOilfieldSplitBreak_ms() {
        return 10 * 3600_000;
    }

    @Override
    public long getConsSleeperRequiredForExcludedFromDuration_ms(long refDayStart) {
        // refDayStart is not used; the answer is always 8 h.
        return 8 * 3600_000;
    }

    @Override
    public long getConsSleeperRequiredForSeatPassenger_ms() {
        return 8 * 3600_000;
    }

    @Override
    public long getDrivingInWorkshiftLimitAddedByAdverseConditions_ms() {
        return 2 * 3600_000;
    }

    @Override
    public long getMaximumSeatPassengerTime_ms() {
        return 2 * 3600_000;
    }

    @Override
    public long getWorkshiftLengthAddedByAdverseConditions_ms(long refDayStart) {
        // Adverse conditions add 2 h to the workshift only for days starting after HOS_RULES_2020
        // and add nothing before it.
        return (refDayStart > HOS_RULES_2020) ? (2 * 3600_000) : 0;
    }

    @Override
    public long getWorkshiftLengthAddedByShorthaul_ms() {
        return 2 * 3600_000;
    }
}
