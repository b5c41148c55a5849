/* Stand-in for outside code that cannot be had here: a generated type of the FreedomPay Freeway card gateway web service, with the members the program calls only. */
package com.freedompay.types;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfMissingField
{
	private List<String> missingField;

	/** the live list (JAXB style: no setter) */
	public List<String> getMissingField()
	{
		if (missingField == null)
			missingField = new ArrayList<>();
		return missingField;
	}
}
