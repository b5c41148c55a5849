package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.SQStockCharge;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the stock charges of the status quo (table SQSTOCKCHARGE): per customer and
 * business unit the stock of a product and size charged at a price, until an invoice takes it in.
 */
@Repository
public class PDSQStockCharge extends PersistenceDelegate<SQStockCharge> implements IPDSQStockCharge
{
	/**
	 * Only REMOVE is set; reading and invoicing use their own statements below.
	 */
	public PDSQStockCharge()
	{
		REMOVE = "delete from SQSTOCKCHARGE where SQSTOCKCHARGE_ID = ?";
		TABLENAME = "SQSTOCKCHARGE";
		TABLENAME_ID = "SQSTOCKCHARGE_ID";
	}

	/** The customer's stock charges of the business unit that no invoice took in yet. */
	@Override
	public List<SQStockCharge> getLinesToInvoice(long customerID, long businessUnitID) throws ServerArchipelException
	{
		List<SQStockCharge> charges = new ArrayList<>();
		// Ordered by id so the charges come in the order they were created.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select SQSTOCKCHARGE_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITY, PRICE "
				+ "from SQSTOCKCHARGE where CUSTOMER_ID = ? and BUSINESSUNIT_ID = ? and INVOICEHEADER_ID is null order by SQSTOCKCHARGE_ID"))
		{
			stmt.setLong(1, customerID);
			stmt.setLong(2, businessUnitID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
				{
					// The id is set through the constructor.
					SQStockCharge charge = new SQStockCharge(rs.getLong(1));
					charge.setProduct(new Product(rs.getLong(2)));
					charge.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
					charge.setQuantity(rs.getInt(4));
					charge.setPrice(rs.getDouble(5));
					charges.add(charge);
				}
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return charges;
	}

	/** The customer's stock charges of the business unit not invoiced yet are taken in by the invoice. */
	@Override
	public void setLinesToInvoiced(long customerID, long businessUnitID, long invoiceHeaderID) throws ServerArchipelException
	{
		// The charges are selected by the same filter as getLinesToInvoice, not by the ids read
		// there. Any charge of the customer and unit still without an invoice when this runs is
		// taken in, including one added after the read.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("update SQSTOCKCHARGE set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CUSTOMER_ID = ? and BUSINESSUNIT_ID = ? and INVOICEHEADER_ID is null"))
		{
			stmt.setLong(1, invoiceHeaderID);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, customerID);
			stmt.setLong(5, businessUnitID);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}
}
