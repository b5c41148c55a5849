/*
 * Extends GenericPrice with a reference to the EmblemTemplateLine the price belongs to, filled in
 * either through the full constructor or through the setter.
 */
package obvatia.bl.garment;

import java.sql.Date;

import obvatia.bl.customer.GenericPrice;

/** A price of one EmblemTemplateLine, valid from its start date. */
public class EmblemTemplateLinePrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private EmblemTemplateLine emblemTemplateLine;

	public EmblemTemplateLinePrice()
	{
		super(-1);
	}

	/**
	 * Runs super(id) first and only then sets the price, start date, line and dbFlag, so none of
	 * the GenericPrice setters runs before the id is in place.
	 */
	public EmblemTemplateLinePrice(long id, double price, Date startDate, EmblemTemplateLine emblemTemplateLine, char dbFlag)
	{
		super(id);
		setPrice(price);
		setStartDate(startDate);
		this.emblemTemplateLine = emblemTemplateLine;
		setDbFlag(dbFlag);
	}

	public EmblemTemplateLine getEmblemTemplateLine()
	{
		return emblemTemplateLine;
	}

	public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine)
	{
		this.emblemTemplateLine = emblemTemplateLine;
	}

}
