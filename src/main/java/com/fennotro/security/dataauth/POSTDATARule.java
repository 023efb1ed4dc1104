/*
 * Holds one rule's required name=value constraints and the field names it extracts.
 */
package com.fennotro.security.dataauth;

import com.fennotro.util.Pair;

public class POSTDATARule
{
	public Pair constraints[]; // (field, value)
	public String dataNames[];

	public POSTDATARule()
	{
	}
}
