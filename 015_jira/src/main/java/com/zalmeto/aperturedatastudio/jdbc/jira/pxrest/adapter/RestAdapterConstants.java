/*
 * Names connection property keys and five mode names. It extends ConnectionProperties so
 * implementers see both sets; the fields are implicitly public, static and final.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.props.ConnectionProperties;

public interface RestAdapterConstants extends ConnectionProperties {

	public String connectionRetryCountKey = "connectionRetryCount";

	public String CREATE_MAP = "CreateMap";

	public String modeNo = "No";

	public String modeForceNew = "ForceNew";

	public String modeNotExist = "NotExist";

	public String modeSession = "Session";

	public String modeOnChange = "OnChange";

	/**
	 * The modeXxxIndex constants below are positions in this array, so reordering it means
	 * changing those indexes to match.
	 */
	public String[] modes = new String[] {
			modeNo,
			modeForceNew,
			modeNotExist,
			modeSession,
			modeOnChange,
	};

	public int modeNoIndex = 0;

	public int modeForceNewIndex = 1;

	public int modeNotExistIndex = 2;

	public int modeSessionIndex = 3;

	public int modeOnChangeIndex = 4;

	public String debugPlayback = "DebugPlayback";

	public String debugRecord = "DebugRecord";

	public String readOnly = "ReadOnly";

	public String samplingFailureTolerance = "SamplingFailureTolerance";

	public String securityToken = "SecurityToken";

	public String wsRetryCount = "WSRetryCount";
}
