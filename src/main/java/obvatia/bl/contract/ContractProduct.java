/*
 * Describes one product on a contract: the product, size definition and finishing method, the
 * owning contract, and the dates the product is valid. Next to these it keeps four status flags, a
 * link to its billing settings and a contract DTO, all as plain fields with no logic between them.
 * The billing, additional billing and budget protection classes extend it, so each of their
 * instances also carries every field declared here.
 */
package obvatia.bl.contract;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.contract.DTOContractForContractProduct;

/** A product of a contract (CONTRACTPRODUCT): product, size and finishing method with the period it is on the contract. */
public class ContractProduct extends PersistentObject
{
	/**
	 * Holds the Contract object, while dtoContractForContractProduct holds a DTO view. The two are
	 * set separately, and nothing here keeps them consistent.
	 */
	private Contract contract;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Both dates are null until set. No constructor fills them, and no method compares them.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * All four flags are false on a new instance. None of them is derived from another flag or
	 * from the dates.
	 */
	private boolean brandless;
	private boolean released;
	private boolean notUsed;
	private boolean notDefinedForAllCustomers;
	/**
	 * ContractProductBilling itself extends ContractProduct, so a billing object also has this
	 * field. Linking the product to its billing object and back is left to whoever sets them.
	 */
	private ContractProductBilling contractProductBilling;
	/**
	 * A plain flag that is stored as given. Nothing here computes it from the contract's
	 * customers.
	 */
	private boolean existsAvailableCustomers;
	private DTOContractForContractProduct dtoContractForContractProduct;

	public ContractProduct()
	{
	}

	public ContractProduct(long id)
	{
		super(id);
	}

	public Contract getContract()
	{
		return contract;
	}

	public void setContract(Contract contract)
	{
		this.contract = contract;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public boolean isBrandless()
	{
		return brandless;
	}

	public void setBrandless(boolean brandless)
	{
		this.brandless = brandless;
	}

	public boolean isReleased()
	{
		return released;
	}

	public void setReleased(boolean released)
	{
		this.released = released;
	}

	public boolean isNotUsed()
	{
		return notUsed;
	}

	public void setNotUsed(boolean notUsed)
	{
		this.notUsed = notUsed;
	}

	public boolean isNotDefinedForAllCustomers()
	{
		return notDefinedForAllCustomers;
	}

	public void setNotDefinedForAllCustomers(boolean notDefinedForAllCustomers)
	{
		this.notDefinedForAllCustomers = notDefinedForAllCustomers;
	}

	public ContractProductBilling getContractProductBilling()
	{
		return contractProductBilling;
	}

	public void setContractProductBilling(ContractProductBilling contractProductBilling)
	{
		this.contractProductBilling = contractProductBilling;
	}

	public boolean isExistsAvailableCustomers()
	{
		return existsAvailableCustomers;
	}

	public void setExistsAvailableCustomers(boolean existsAvailableCustomers)
	{
		this.existsAvailableCustomers = existsAvailableCustomers;
	}

	public DTOContractForContractProduct getDtoContractForContractProduct()
	{
		return dtoContractForContractProduct;
	}

	public void setDtoContractForContractProduct(DTOContractForContractProduct dtoContractForContractProduct)
	{
		this.dtoContractForContractProduct = dtoContractForContractProduct;
	}
}
