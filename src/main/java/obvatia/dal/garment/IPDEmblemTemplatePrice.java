package obvatia.dal.garment;

import java.sql.Date;

import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the prices of an emblem template, each valid from its start date. */
public interface IPDEmblemTemplatePrice extends IPDPOChild<EmblemTemplatePrice>
{
	/** Sets the new price on the template's price row with the given start date and old price. */
	void updatePriceForEmblemTemplateandStartDate(Double newPrice, Double oldPrice, Date startDate, long emblemTemplateID) throws ServerArchipelException;
}
