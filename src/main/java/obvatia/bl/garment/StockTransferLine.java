/*
 * Holds one line of a stock transfer. It records which product, size, quality grade and optional
 * customer the line covers, whether it is uniquely coded or customer owned, its piece value and
 * currency, the quantity shipped so far and who shipped it. References to other objects are kept
 * as link objects. The overloads that take a full Product, SizeDefinition or Customer reduce it to
 * a link built from its id. StockTransferHelper finds lines by header, product, size, grade,
 * customer and these flags, and adds to qtyShipped on them.
 */
package obvatia.bl.garment;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.PersistentObject;

public class StockTransferLine extends PersistentObject
{
	private CustomerLink customerLink;
	private boolean customerOwned;
	private double pieceValue;
	private Currency pieceValueCurrency;
	/**
	 * Stored as an int code; StockTransferHelper writes 2 for unique-item lines and 0 otherwise.
	 */
	private int uniquelyCoded;
	private ProductLink productLink;
	private QualityGrade qualityGrade;
	private SizeDefinitionLink sizeDefinitionLink;
	private StockTransferHeader stockTransferHeader;

	public StockTransferLine()
	{
		// Id -1, all links null, uniquelyCoded 0 and qtyShipped 0 until they are set.
		super(-1);
	}

	public StockTransferLine(long id)
	{
		super(id);
	}

	public void setCustomerLink(CustomerLink customerLink)
	{
		this.customerLink = customerLink;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public void setPieceValue(double pieceValue)
	{
		this.pieceValue = pieceValue;
	}

	public void setPieceValueCurrency(Currency pieceValueCurrency)
	{
		this.pieceValueCurrency = pieceValueCurrency;
	}

	public void setUniquelyCoded(int uniquelyCoded)
	{
		this.uniquelyCoded = uniquelyCoded;
	}

	public void setProductLink(ProductLink productLink)
	{
		this.productLink = productLink;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink)
	{
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public void setStockTransferHeader(StockTransferHeader stockTransferHeader)
	{
		this.stockTransferHeader = stockTransferHeader;
	}

	public CustomerLink getCustomerLink()
	{
		return customerLink;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public double getPieceValue()
	{
		return pieceValue;
	}

	public Currency getPieceValueCurrency()
	{
		return pieceValueCurrency;
	}

	public int getUniquelyCoded()
	{
		return uniquelyCoded;
	}

	public ProductLink getProductLink()
	{
		return productLink;
	}

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public SizeDefinitionLink getSizeDefinitionLink()
	{
		return sizeDefinitionLink;
	}

	public StockTransferHeader getStockTransferHeader()
	{
		return stockTransferHeader;
	}

	/**
	 * A double, so it can hold fractional amounts, although StockTransferHelper adds whole int
	 * quantities to it.
	 */
	private double qtyShipped;

	public double getQtyShipped()
	{
		return qtyShipped;
	}

	public void setQtyShipped(double qtyShipped)
	{
		this.qtyShipped = qtyShipped;
	}

	private SysUserProfile shippingUser;

	public SysUserProfile getShippingUser()
	{
		return shippingUser;
	}

	public void setShippingUser(SysUserProfile shippingUser)
	{
		this.shippingUser = shippingUser;
	}

	/** Links the line to the product (by its id); null: none. */
	public void setProductLink(obvatia.bl.product.Product product)
	{
		// Only the id of the given product is kept; none of its other fields are retained on the
		// line.
		this.productLink = product != null ? new ProductLink(product.getID()) : null;
	}

	/** Links the line to the size (by its id); null: none. */
	public void setSizeDefinitionLink(obvatia.bl.product.SizeDefinition sizeDefinition)
	{
		this.sizeDefinitionLink = sizeDefinition != null ? new SizeDefinitionLink(sizeDefinition.getID()) : null;
	}

	/** Links the line to the customer (by its id); null: none. */
	public void setCustomerLink(obvatia.bl.customer.Customer customer)
	{
		this.customerLink = customer != null ? new CustomerLink(customer.getID()) : null;
	}
}
