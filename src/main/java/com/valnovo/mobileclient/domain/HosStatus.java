/*
 * Stores duty type definitions as Sugar ORM rows and copies them back onto DutyType.
 * storeHosStatus writes one DutyType's server value, name and default subtype.
 * setHosStatusesFromLocalDB reads every row, applies its name and default subtype to the DutyType
 * with the same server value, and marks that type present.
 */
package com.valnovo.mobileclient.domain;

import com.brisazo.hosengine.DutyType;
import com.orm.SugarRecord;
import com.orm.dsl.Unique;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.List;

public class HosStatus extends SugarRecord implements Serializable {
	private static final long serialVersionUID = -1053460643164599052L;

	/**
	 * One row per server value, the key used to find the matching DutyType.
	 */
	@Unique
	private String serverValue;

	private String readableName;

	private int defaultSubtype;
	
	private int sequence;

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getDefaultSubtype() {
		return defaultSubtype;
	}

	public void setDefaultSubtype(int defaultSubtype) {
		this.defaultSubtype = defaultSubtype;
	}

	public String getServerValue() {
		return serverValue;
	}

	public void setServerValue(String serverValue) {
		this.serverValue = serverValue;
	}

	public String getReadableName() {
		return readableName;
	}

	public void setReadableName(String readableName) {
		this.readableName = readableName;
	}
	
	public static void setHosStatusesFromLocalDB() {
		// Each row overwrites the human name and default subtype of its DutyType. Duty types
		// without a row keep their previous values, including their present flag.
		List<HosStatus> hosStatusList = Select.from(HosStatus.class).list();
		for (HosStatus hosStatus : hosStatusList) {
			DutyType dutyType = DutyType.fromServerValue(hosStatus.getServerValue());
			dutyType.setHumanName(hosStatus.getReadableName());
			dutyType.setDefaultSubtypeId(hosStatus.getDefaultSubtype());
			dutyType.setPresent(true);
		}
	}
	
	public static void storeHosStatus(DutyType dutyType) {
		HosStatus hosStatus = new HosStatus();
		hosStatus.setServerValue(dutyType.getServerValue());
		hosStatus.setReadableName(dutyType.getHumanName());
		hosStatus.setDefaultSubtype(dutyType.getDefaultSubtypeId());
		hosStatus.update();
	}
}
