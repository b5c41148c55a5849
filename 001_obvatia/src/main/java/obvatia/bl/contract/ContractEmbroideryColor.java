package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmbroideryColor;
import obvatia.bl.product.Color;

/** An embroidery color of a contract emblem template line (CONTRACTEMBROIDERYCOLOR), in sequence order. */
public class ContractEmbroideryColor extends EmbroideryColor
{
	private char dbFlag = 'X';
	private long contractEmbTempLineID;
	private int sequenceNumber;
	private Color color;

	public ContractEmbroideryColor()
	{
	}

	public ContractEmbroideryColor(long id)
	{
		super(id);
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public long getContractEmbTempLineID()
	{
		return contractEmbTempLineID;
	}

	public void setContractEmbTempLineID(long contractEmbTempLineID)
	{
		this.contractEmbTempLineID = contractEmbTempLineID;
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}
}
