/* Stand-in for outside code that cannot be had here: a generated type of the FreedomPay Freeway card gateway web service, with the members the program calls only. */
package com.freedompay.types;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfItem
{
	private List<Item> item;

	/** the live list (JAXB style: no setter) */
	public List<Item> getItem()
	{
		if (item == null)
			item = new ArrayList<>();
		return item;
	}
}
