package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class StockTransaction extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long documentNumber;

	public void setDocumentNumber(long documentNumber)
	{
		this.documentNumber = documentNumber;
	}

}
