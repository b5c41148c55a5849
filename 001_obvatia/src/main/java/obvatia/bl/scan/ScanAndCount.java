package obvatia.bl.scan;

import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ProductListPerCustomer;
import java.io.Serializable;

public class ScanAndCount implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long countsOUT;
	private ProductListPerCustomer productListPerCustomer;
	private long scansIN;
	private long scansOUT;
	private boolean productUniquePoolItem;
	private Stop stop;

	public long getCountsOUT()
	{
		return countsOUT;
	}

	public void setCountsOUT(long countsOUT)
	{
		this.countsOUT = countsOUT;
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}

	public long getScansIN()
	{
		return scansIN;
	}

	public void setScansIN(long scansIN)
	{
		this.scansIN = scansIN;
	}

	public long getScansOUT()
	{
		return scansOUT;
	}

	public void setScansOUT(long scansOUT)
	{
		this.scansOUT = scansOUT;
	}

	public boolean isProductUniquePoolItem()
	{
		return productUniquePoolItem;
	}

	public void setProductUniquePoolItem(boolean productUniquePoolItem)
	{
		this.productUniquePoolItem = productUniquePoolItem;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}

	public Stop getStop()
	{
		return stop;
	}
}
