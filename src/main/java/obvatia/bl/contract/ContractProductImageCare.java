package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The image care settings of a contract product (CONTRACTPRODUCTIMAGECARE), keyed by the contract product id; imageCare packs the image care fields. */
public class ContractProductImageCare extends ContractProduct
{
	private int compliancyRule;
	/**
	 * Stored as one int; reading a single field out of it needs the packing layout, which this
	 * class does not define.
	 */
	private int imageCare;

	public ContractProductImageCare()
	{
	}

	public ContractProductImageCare(long id)
	{
		super(id);
	}

	public int getCompliancyRule()
	{
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule)
	{
		this.compliancyRule = compliancyRule;
	}

	public int getImageCare()
	{
		return imageCare;
	}

	public void setImageCare(int imageCare)
	{
		this.imageCare = imageCare;
	}
}
