package obvatia.bl.garment;

import java.io.Serializable;
import java.sql.Date;

public class EmblemTemplateLinePrice implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Double price;
	private Date startDate;
	private EmblemTemplateLine emblemTemplateLine;

	public void setPrice(Double price)
	{
		this.price = price;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine)
	{
		this.emblemTemplateLine = emblemTemplateLine;
	}

}
