/*
 * Serializable description of one data policy: the IDataAuthorization class that PolicyExecuter
 * loads for it, key/value data, an optional provider reference, and boolean flags packed into
 * programType. The three flag getters each search programType through getFlag instead of reading
 * stored booleans.
 */
package dk.melnovex.security.authorization.client;

import java.io.Serializable;
import java.util.StringTokenizer;

public class DataPolicyEntry implements Serializable {
	static final long serialVersionUID = -211923082405356788L;
	private String policyName;
	/**
	 * Holds a comma-separated list of flag names. For example, "enabled,regCustCode" makes
	 * getIsEnabled and getRegisterCustomerCode return true and getShowConfirmationPage return
	 * false.
	 */
	private String programType;
	private String filename;
	private String className;
	private String methodName;
	private String dataKey;
	private String dataValue;
    private AuthorizationDataProviderEntry adpReference;

	public String getClassName() {
		return className;
	}
	public String getFilename() {
		return filename;
	}
	public String getMethodName() {
		return methodName;
	}
	public String getPolicyName() {
		return policyName; 
	}
	public String getProgramType() {
		return programType;
	}

	public String getDataKey() {
		return dataKey;
	}
	public String getDataValue() {
		return dataValue;
	}
	public boolean getShowConfirmationPage() {
		return getFlag("showConfirmPage");
	}
	public boolean getRegisterCustomerCode() {
		return getFlag("regCustCode");
	}
	public boolean getIsEnabled() {
		return getFlag("enabled");
	}
	
// Set
	public void setClassName(String string) {
		className = string;
	}
	public void setFilename(String string) {
		filename = string;
	}

	public void setMethodName(String string) {
		methodName = string;
	}
	public void setPolicyName(String string) {
		policyName = string;
	}
	public void setProgramType(String string) {
		programType = string;
	}

	public void setDataKey(String string) {
		dataKey = string;
	}
	public void setDataValue(String string) {
		dataValue = string;
	}


	private boolean getFlag(String flagName) {
		// flagName not being "empty":
		if (flagName == null || flagName.length() == 0)
			throw new IllegalArgumentException();
		if (programType == null || programType.length() == 0)
			return false;
		// Tokens are compared exactly, case-sensitive and untrimmed, so "enabled, showConfirmPage"
		// yields the token " showConfirmPage" and that flag reads false. Consecutive commas
		// produce no empty tokens.
		StringTokenizer st = new StringTokenizer(programType, ",");
		while (st.hasMoreTokens()) {
			if (st.nextToken().equals(flagName))
				return true;
		}
		return false;
	}

    public AuthorizationDataProviderEntry getAdpReference() {
        return adpReference;
    }

    public void setAdpReference(AuthorizationDataProviderEntry adpReference) {
        this.adpReference = adpReference;
    }
}
