package obvatia.bl.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.io.Serializable;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import java.sql.Timestamp;

public class IssueHistory extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private QualityGrade issueGrade;
	private int issueStatus;
	private Product product;
	private StockRoomLocation stockRoomLocation;
	private Timestamp assignDate;
	private boolean customerOwned;
	private BusinessUnit forBusinessUnit;
	private boolean fromNonUniqueStock;
	private Date inCircDate;
	private long invoiceHeaderID;
	private QualityGrade originalGrade;
	private int quantity;
	private SizeDefinition sizeDefinition;
	private StockRoom stockRoom;
	private UniqueItem uniqueItem;
	private WearerEmployment wearerEmployment;
	private WorkOrder workOrder;
	private boolean customerRelated;
	private DistributionPoint distributionPoint;
	private ReasonCode reasonCode;
	private QualityGrade requestedGrade;
	private Product substituteProduct;
	private SizeDefinition substituteSizeDefinition;

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public QualityGrade getIssueGrade()
	{
		return issueGrade;
	}

	public void setIssueGrade(QualityGrade issueGrade)
	{
		this.issueGrade = issueGrade;
	}

	public int getIssueStatus()
	{
		return issueStatus;
	}

	public void setIssueStatus(int issueStatus)
	{
		this.issueStatus = issueStatus;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public StockRoomLocation getStockRoomLocation()
	{
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation)
	{
		this.stockRoomLocation = stockRoomLocation;
	}

	public void setAssignDate(Timestamp assignDate)
	{
		this.assignDate = assignDate;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public void setForBusinessUnit(BusinessUnit forBusinessUnit)
	{
		this.forBusinessUnit = forBusinessUnit;
	}

	public void setFromNonUniqueStock(boolean fromNonUniqueStock)
	{
		this.fromNonUniqueStock = fromNonUniqueStock;
	}

	public void setInCircDate(Date inCircDate)
	{
		this.inCircDate = inCircDate;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID)
	{
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public void setOriginalGrade(QualityGrade originalGrade)
	{
		this.originalGrade = originalGrade;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public void setStockRoom(StockRoom stockRoom)
	{
		this.stockRoom = stockRoom;
	}

	public void setUniqueItem(UniqueItem uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public void setWorkOrder(WorkOrder workOrder)
	{
		this.workOrder = workOrder;
	}

	public void setCustomerRelated(boolean customerRelated)
	{
		this.customerRelated = customerRelated;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public void setRequestedGrade(QualityGrade requestedGrade)
	{
		this.requestedGrade = requestedGrade;
	}

	public void setSubstituteProduct(Product substituteProduct)
	{
		this.substituteProduct = substituteProduct;
	}

	public void setSubstituteSizeDefinition(SizeDefinition substituteSizeDefinition)
	{
		this.substituteSizeDefinition = substituteSizeDefinition;
	}

}
