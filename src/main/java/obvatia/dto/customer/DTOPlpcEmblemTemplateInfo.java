/*
 * Ties a customer, size definition and finishing method to an emblem template, held by its id,
 * code and description.
 */
package obvatia.dto.customer;

/**
 * The emblem template of a customer's product in a size and finishing method.
 */
public class DTOPlpcEmblemTemplateInfo
{
	/**
	 * Keyed by customer, size and finishing method ids, all defaulting to 0 when unset.
	 */
	private long customerId;
	private long sizeDefinitionId;
	private long finishingMethodId;
	/**
	 * The field and its accessors keep the spelling emblemTemaplateId, so bean tools and mappers
	 * that match by property name must use that spelling.
	 */
	private long emblemTemaplateId;
	private String emblemTemplateCode;
	private String emblemTemplateDescription;

	public DTOPlpcEmblemTemplateInfo()
	{
	}

	public long getCustomerId()
	{
		return customerId;
	}

	public void setCustomerId(long customerId)
	{
		this.customerId = customerId;
	}

	public long getSizeDefinitionId()
	{
		return sizeDefinitionId;
	}

	public void setSizeDefinitionId(long sizeDefinitionId)
	{
		this.sizeDefinitionId = sizeDefinitionId;
	}

	public long getFinishingMethodId()
	{
		return finishingMethodId;
	}

	public void setFinishingMethodId(long finishingMethodId)
	{
		this.finishingMethodId = finishingMethodId;
	}

	public long getEmblemTemaplateId()
	{
		return emblemTemaplateId;
	}

	public void setEmblemTemaplateId(long emblemTemaplateId)
	{
		this.emblemTemaplateId = emblemTemaplateId;
	}

	public String getEmblemTemplateCode()
	{
		return emblemTemplateCode;
	}

	public void setEmblemTemplateCode(String emblemTemplateCode)
	{
		this.emblemTemplateCode = emblemTemplateCode;
	}

	public String getEmblemTemplateDescription()
	{
		return emblemTemplateDescription;
	}

	public void setEmblemTemplateDescription(String emblemTemplateDescription)
	{
		this.emblemTemplateDescription = emblemTemplateDescription;
	}
}
