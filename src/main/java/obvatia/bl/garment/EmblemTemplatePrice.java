/*
 * Extends GenericPrice with a reference to the EmblemTemplate the price belongs to; it is the
 * template-level twin of EmblemTemplateLinePrice.
 */
package obvatia.bl.garment;

import java.sql.Date;

import obvatia.bl.customer.GenericPrice;

/** A price of one EmblemTemplate, valid from its start date. */
public class EmblemTemplatePrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private EmblemTemplate emblemTemplate;

	public EmblemTemplatePrice()
	{
		super(-1);
	}

	/**
	 * Fills in the price, start date, template and dbFlag after super(id). The no-argument
	 * constructor leaves them at their defaults with id -1.
	 */
	public EmblemTemplatePrice(long id, double price, Date startDate, EmblemTemplate emblemTemplate, char dbFlag)
	{
		super(id);
		setPrice(price);
		setStartDate(startDate);
		this.emblemTemplate = emblemTemplate;
		setDbFlag(dbFlag);
	}

	public EmblemTemplate getEmblemTemplate()
	{
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate)
	{
		this.emblemTemplate = emblemTemplate;
	}

}
