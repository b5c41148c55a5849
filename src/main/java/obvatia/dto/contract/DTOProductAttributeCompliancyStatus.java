/*
 * Pairs the value one pricing attribute has on a contract with the value it has for the customer,
 * along with the attribute's name and description. DTOProductCompliancyStatus holds a list of
 * these as its per-attribute detail.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/** One pricing attribute of a contract product: the contract value and the customer's value. */
public class DTOProductAttributeCompliancyStatus implements Serializable
{
	private String attribute;
	private String attributeDescription;
	/**
	 * Typed Object so that one bean can hold any value type; comparing it with plpcValue is left
	 * to the caller.
	 */
	private Object contractValue;
	private Object plpcValue;

	public String getAttribute()
	{
		return attribute;
	}

	public void setAttribute(String attribute)
	{
		this.attribute = attribute;
	}

	public String getAttributeDescription()
	{
		return attributeDescription;
	}

	public void setAttributeDescription(String attributeDescription)
	{
		this.attributeDescription = attributeDescription;
	}

	public Object getContractValue()
	{
		return contractValue;
	}

	public void setContractValue(Object contractValue)
	{
		this.contractValue = contractValue;
	}

	public Object getPlpcValue()
	{
		return plpcValue;
	}

	public void setPlpcValue(Object plpcValue)
	{
		this.plpcValue = plpcValue;
	}
}
