package obvatia.dal.garment;

import java.sql.Date;

import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the prices of an emblem template line, each valid from its start date. */
public interface IPDEmblemTemplateLinePrice extends IPDPOChild<EmblemTemplateLinePrice>
{
	/** Sets the new price on the line's price row with the given start date and old price. */
	void updatePriceForEmblemTemplateLineandStartDate(Double newPrice, Double oldPrice, Date startDate, long emblemTemplateLineID) throws ServerArchipelException;
}
