package obvatia.bl.invgen;

/** Keys of the data sets an invoice generator collects once per input object (e.g. per route control). */
public enum GlobalCollection {
	/**
	 * Keys passed to collect; the document, per customer and periodical runs throw for each.
	 */
	ROUTESTOP,
	CUSTOMERS,
	WORKORDERS,
	DELIVERYNOTES
}
