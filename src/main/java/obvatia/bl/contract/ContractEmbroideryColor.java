package obvatia.bl.contract;

import obvatia.bl.garment.EmbroideryColor;

/**
 * An embroidery color of a contract emblem template line (CONTRACTEMBROIDERYCOLOR), in sequence
 * order: the sequence number and color are those of EmbroideryColor, the line is the contract's.
 */
public class ContractEmbroideryColor extends EmbroideryColor
{
	private long contractEmbTempLineID;

	public ContractEmbroideryColor()
	{
		// This runs after the superclass constructor, so 'X' replaces whatever flag
		// EmbroideryColor set.
		setDbFlag('X');
	}

	public ContractEmbroideryColor(long id)
	{
		super(id);
		// Set after super(id), so the flag is 'X' for both constructors.
		setDbFlag('X');
	}

	public long getContractEmbTempLineID()
	{
		return contractEmbTempLineID;
	}

	public void setContractEmbTempLineID(long contractEmbTempLineID)
	{
		this.contractEmbTempLineID = contractEmbTempLineID;
	}
}
