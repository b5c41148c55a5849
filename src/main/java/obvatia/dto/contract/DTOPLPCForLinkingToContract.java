package obvatia.dto.contract;

import java.io.Serializable;
import java.sql.Date;

/** The active product list line of a customer and the contract product (with its contract customer's end date) it is linked to. */
public class DTOPLPCForLinkingToContract implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both ids are primitives and read 0 until set; the end date stays null until set.
	 */
	private long plpcID;
	private long contractProductID;
	private Date contractCustomerEndDate;

	public long getPlpcID()
	{
		return plpcID;
	}

	public void setPlpcID(long plpcID)
	{
		this.plpcID = plpcID;
	}

	public long getContractProductID()
	{
		return contractProductID;
	}

	public void setContractProductID(long contractProductID)
	{
		this.contractProductID = contractProductID;
	}

	public Date getContractCustomerEndDate()
	{
		return contractCustomerEndDate;
	}

	public void setContractCustomerEndDate(Date contractCustomerEndDate)
	{
		this.contractCustomerEndDate = contractCustomerEndDate;
	}
}
