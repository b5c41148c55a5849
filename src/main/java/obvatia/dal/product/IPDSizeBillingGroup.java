package obvatia.dal.product;

import obvatia.bl.product.SizeBillingGroup;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of size billing groups (SIZEBILLINGGROUP). */
public interface IPDSizeBillingGroup
{
	/** The standard size billing group; null when none is marked standard. */
	SizeBillingGroup getStandardSizeBillingGroup() throws ServerArchipelException;
}
