package obvatia.dal.product;

import java.util.ArrayList;

import obvatia.bl.product.PackContents;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for PackContents: the products a pack holds. */
public interface IPDPackContents
{
	/** The contents of the pack of the pack type; of the one size when a size is given, else of all sizes. */
	ArrayList<PackContents> loadAllPackContents(long packID, SizeDefinition sizeDefinition, int packType) throws ServerArchipelException;

	/** The contents lines of the packs among the products, for the route assistant download. */
	ArrayList<PackContents> loadUniqueItemServiceContentsForRA(java.util.List<Long> productIDs) throws ServerArchipelException;
}
