/*
 * Records one receipt into stock as a serializable value. It holds the business unit and stock
 * room received into, the reason code, customer, product, size and quality grade, the three
 * quantity counts, the document number and the workstation code. The full constructor fills these
 * but leaves the supplier delivery note number and the purchase order line null, so those two come
 * only from their setters. The no-argument and full constructors give id -1, and the third
 * constructor takes an existing id.
 */
package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class ReceiveInStockHistory extends PersistentObject implements Serializable
{
	/**
	 * Fixed version id for Java serialization, so a stored form stays readable while the fields
	 * keep a compatible shape.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Null unless setSupplierDelNoteNumber is called, because no constructor fills it.
	 */
	private String supplierDelNoteNumber;
	/**
	 * Also left null by every constructor, so readers must cope with a receipt that has no
	 * purchase order line.
	 */
	private PurchaseOrderLine purchaseOrderLine;
	private BusinessUnit businessUnit;
	private StockRoom stockRoom;
	private ReasonCode reasonCode;
	private Customer customer;
	private Product product;
	private SizeDefinition sizeDefinition;
	private QualityGrade qualityGrade;
	/**
	 * Kept apart from customer, so a receipt can name a customer without the flag being set.
	 * StockRoomService likewise uses the customer only when its ownership flag is true.
	 */
	private boolean customerOwned;
	/**
	 * The three counts are stored separately and no total is kept here. Callers add the counts
	 * they need, for example 3 unique plus 1 with modifications gives 4 unique items.
	 */
	private int quantityUnique;
	private int quantityUniqueWithModifications;
	private int quantityNonUnique;
	/**
	 * A long, not an int. It stays 0 after the no-argument or id constructor until
	 * setDocumentNumber is called.
	 */
	private long documentNumber;
	private String workstationCode;

	/**
	 * For callers that fill every field through setters. The id is -1, as in the full constructor.
	 */
	public ReceiveInStockHistory()
	{
		super(-1);
	}

	/**
	 * Wraps a row already known by id. All fields start as null, false or 0.
	 */
	public ReceiveInStockHistory(long id)
	{
		super(id);
	}

	/** A receipt into the stock room of the business unit: what was received, how many (unique, unique with modifications, non-unique), under which document at which workstation. */
	public ReceiveInStockHistory(BusinessUnit businessUnit, StockRoom stockRoom, ReasonCode reasonCode, Customer customer, Product product,
			SizeDefinition sizeDefinition, QualityGrade qualityGrade, boolean customerOwned, int quantityUnique,
			int quantityUniqueWithModifications, int quantityNonUnique, long documentNumber, String workstationCode)
	{
		super(-1);
		this.businessUnit = businessUnit;
		this.stockRoom = stockRoom;
		this.reasonCode = reasonCode;
		this.customer = customer;
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		this.qualityGrade = qualityGrade;
		this.customerOwned = customerOwned;
		this.quantityUnique = quantityUnique;
		this.quantityUniqueWithModifications = quantityUniqueWithModifications;
		this.quantityNonUnique = quantityNonUnique;
		this.documentNumber = documentNumber;
		this.workstationCode = workstationCode;
	}

	/**
	 * Setter for one of the two fields that no constructor fills.
	 */
	public void setSupplierDelNoteNumber(String supplierDelNoteNumber)
	{
		this.supplierDelNoteNumber = supplierDelNoteNumber;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine)
	{
		this.purchaseOrderLine = purchaseOrderLine;
	}

	public String getSupplierDelNoteNumber()
	{
		return supplierDelNoteNumber;
	}

	public PurchaseOrderLine getPurchaseOrderLine()
	{
		return purchaseOrderLine;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public StockRoom getStockRoom()
	{
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom)
	{
		this.stockRoom = stockRoom;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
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

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public int getQuantityUnique()
	{
		return quantityUnique;
	}

	public void setQuantityUnique(int quantityUnique)
	{
		this.quantityUnique = quantityUnique;
	}

	public int getQuantityUniqueWithModifications()
	{
		return quantityUniqueWithModifications;
	}

	public void setQuantityUniqueWithModifications(int quantityUniqueWithModifications)
	{
		this.quantityUniqueWithModifications = quantityUniqueWithModifications;
	}

	public int getQuantityNonUnique()
	{
		return quantityNonUnique;
	}

	public void setQuantityNonUnique(int quantityNonUnique)
	{
		this.quantityNonUnique = quantityNonUnique;
	}

	public long getDocumentNumber()
	{
		return documentNumber;
	}

	public void setDocumentNumber(long documentNumber)
	{
		this.documentNumber = documentNumber;
	}

	public String getWorkstationCode()
	{
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode)
	{
		this.workstationCode = workstationCode;
	}
}
