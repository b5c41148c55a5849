/*
 * Extends the child persistence contract for emblem template lines with loading by parent id, an
 * error text per object and two checks by line id.
 */
package obvatia.dal.garment;

import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the lines of an emblem template. */
public interface IPDEmblemTemplateLine extends IPDPOChild<EmblemTemplateLine>
{
	/**
	 * The raw List has no declared element type, so callers must cast.
	 */
	List loadAllActive(long parentID) throws ServerArchipelException;
	String getErrorMessage(PersistentObject po);
	boolean clearEmblemHistory(long emblemTemplateLineID) throws ServerArchipelException;
	boolean isEmblemTempLineUsedByWorkOrderLine(long emblemTempLineID) throws ServerArchipelException;
}
