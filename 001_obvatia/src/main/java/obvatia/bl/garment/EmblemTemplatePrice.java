package obvatia.bl.garment;

import java.io.Serializable;
import java.sql.Date;

public class EmblemTemplatePrice implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Double price;
	private Date startDate;
	private EmblemTemplate emblemTemplate;

	public void setPrice(Double price)
	{
		this.price = price;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate)
	{
		this.emblemTemplate = emblemTemplate;
	}

}
