package obvatia.dal.ors;

import obvatia.exceptions.ServerArchipelException;

/** The products of OR packs (packs and the packs they contain). */
public interface IPDProductORPack
{
	/** The id of the pack that holds the product as contents, or null when the product is no pack's contents. */
	Long isORPackContents(long productID) throws ServerArchipelException;
}
