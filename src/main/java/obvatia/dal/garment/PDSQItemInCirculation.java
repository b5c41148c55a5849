package obvatia.dal.garment;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The items a customer has in circulation by the status quo (table SQITEMINCIRCULATION): per status
 * quo date, product, size and finishing method the quantity in circulation and the maximum inventory.
 */
@Repository
public class PDSQItemInCirculation implements IPDSQItemInCirculation
{
	/** The quantities in circulation per product, size and finishing method of the customer's last status quo up to the date. */
	@Override
	public ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFM(long customerID, Date date) throws ServerArchipelException
	{
		return perPSFM("QUANTITY", customerID, date);
	}

	/** As getLinesToInvoiceForCustomerPerPSFM, the maximum inventories. */
	@Override
	public ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFM_MaxQty(long customerID, Date date) throws ServerArchipelException
	{
		return perPSFM("MAXQUANTITY", customerID, date);
	}

	/**
	 * The column is concatenated into the SQL; only the two fixed column names above are passed
	 * in.
	 */
	private static ArrayList<CustomerProdSizeFM> perPSFM(String column, long customerID, Date date) throws ServerArchipelException
	{
		ArrayList<CustomerProdSizeFM> lines = new ArrayList<>();
		// One Customer object is shared by all the lines.
		Customer customer = new Customer(customerID);
		// The subquery picks the customer's latest status quo date on or before the date, so rows
		// of earlier status quos are left out. With no status quo up to the date, max gives NULL,
		// no row matches, and the list is empty.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, sum(" + column + ") "
				+ "from SQITEMINCIRCULATION where CUSTOMER_ID = ? and STATUSQUODATE = (select max(STATUSQUODATE) from SQITEMINCIRCULATION "
				+ "where CUSTOMER_ID = ? and STATUSQUODATE <= ?) group by PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID "
				+ "order by PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID"))
		{
			stmt.setLong(1, customerID);
			stmt.setLong(2, customerID);
			stmt.setDate(3, date);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					lines.add(new CustomerProdSizeFM(customer, new Product(rs.getLong(1)), new SizeDefinition(rs.getLong(2)), new FinishingMethod(rs.getLong(3)),
							rs.getInt(4)));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return lines;
	}
}
