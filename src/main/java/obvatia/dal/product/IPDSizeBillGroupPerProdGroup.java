package obvatia.dal.product;

import java.util.List;

import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the size billing groups of product groups (SIZEBILLGROUPPERPRODGROUP). */
public interface IPDSizeBillGroupPerProdGroup
{
	/** The size billing groups of the product group with their surcharges. */
	List<SizeBillGroupPerProdGroup> loadAll(long productGroupID) throws ServerArchipelException;
}
