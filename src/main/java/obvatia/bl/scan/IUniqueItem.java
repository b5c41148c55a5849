package obvatia.bl.scan;

import obvatia.bl.customer.Customer;

/** A garment of a wearer inventory line as returns handle it: a unique item in circulation or a ragged one. */
public interface IUniqueItem
{
	/**
	 * Only ID and customer are shared by both kinds; anything else needs the concrete type.
	 */
	long getID();

	Customer getCustomer();
}
