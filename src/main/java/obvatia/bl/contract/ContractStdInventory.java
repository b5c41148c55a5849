package obvatia.bl.contract;

import java.util.ArrayList;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.product.Product;

/** A standard inventory line (default garment) of a contract wearer function, with its emblem template and default prices. */
public class ContractStdInventory extends PersistentObject implements IPOChild
{
	/**
	 * Every new instance starts at 'X', whichever constructor is used. Only setDbFlag changes it.
	 */
	private char dbFlag = 'X';
	private WearerFunction wearerFunction;
	private Product product;
	private ContractEmbTemp contractEmbTemp;
	private EmblemTemplate emblemTemplate;
	/**
	 * Null until set. The getter returns the stored list itself, so changes made through it change
	 * this line.
	 */
	private ArrayList<GenericPrice> defaultPrices;

	public ContractStdInventory()
	{
		// Passes -1 as the id. ContractType and the other no-arg constructors here call the no-arg
		// PersistentObject constructor instead.
		super(-1);
	}

	public ContractStdInventory(long id)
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

	public WearerFunction getWearerFunction()
	{
		return wearerFunction;
	}

	public void setWearerFunction(WearerFunction wearerFunction)
	{
		this.wearerFunction = wearerFunction;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	/** The contract emblem template of the line; null when it has none. */
	public ContractEmbTemp getContractEmbTemp()
	{
		return contractEmbTemp;
	}

	public void setContractEmbTemp(ContractEmbTemp contractEmbTemp)
	{
		this.contractEmbTemp = contractEmbTemp;
	}

	/** The customer's emblem template that stands for the contract emblem template. */
	public EmblemTemplate getEmblemTemplate()
	{
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate)
	{
		this.emblemTemplate = emblemTemplate;
	}

	public ArrayList<GenericPrice> getDefaultPrices()
	{
		return defaultPrices;
	}

	public void setDefaultPrices(ArrayList<GenericPrice> defaultPrices)
	{
		this.defaultPrices = defaultPrices;
	}
}
