package obvatia.dal.garment;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the lease charges of the status quo (table SQLEASE): per leased unique item of a
 * customer a line with its wearer, product, size and finishing method, quantity and price, until an
 * invoice takes it in.
 */
@Repository
public class PDSQLease extends PersistenceDelegate<SQLease> implements IPDSQLease
{
	/**
	 * Only REMOVE is set; reading, invoicing and creating lease lines use their own statements
	 * below.
	 */
	public PDSQLease()
	{
		REMOVE = "delete from SQLEASE where SQLEASE_ID = ?";
		TABLENAME = "SQLEASE";
		TABLENAME_ID = "SQLEASE_ID";
	}

	/** The customer's lease lines of the business unit that no invoice took in yet. */
	@Override
	public ArrayList<SQLease> getLinesToInvoiceForCustomer(long customerID, long businessUnitID) throws ServerArchipelException
	{
		ArrayList<SQLease> lines = new ArrayList<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select SQLEASE_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
				+ "FINISHINGMETHOD_ID, QUANTITY, PRICE from SQLEASE where CUSTOMER_ID = ? and BUSINESSUNIT_ID = ? and INVOICEHEADER_ID is null order by SQLEASE_ID"))
		{
			stmt.setLong(1, customerID);
			stmt.setLong(2, businessUnitID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
				{
					SQLease lease = new SQLease();
					lease.setID(rs.getLong(1));
					long wearerEmploymentID = rs.getLong(2);
					// wasNull tells a NULL wearer employment apart from id 0. Product, size and
					// finishing method are read without this check.
					lease.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(wearerEmploymentID));
					lease.setProduct(new Product(rs.getLong(3)));
					lease.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
					lease.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
					lease.setQuantity(rs.getInt(6));
					lease.setPrice(rs.getDouble(7));
					lines.add(lease);
				}
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return lines;
	}

	/** The lines are taken in by the invoice. */
	@Override
	public void setLinesToInvoiced(List<SQLease> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// Returns before invoiceHeader is used, so it may be null when there are no lines.
		if ( lines == null || lines.isEmpty() )
			return;
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("update SQLEASE set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQLEASE_ID = ?"))
		{
			for ( SQLease lease : lines)
			{
				// Each line gets the same invoice, user and a fresh timestamp, one update per
				// line.
				stmt.setLong(1, invoiceHeader.getID());
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(4, lease.getID());
				stmt.executeUpdate();
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * The lease lines of the customer's leased unique items (lease weeks set) not leased up to the
	 * date yet: one item each, for its last wearer, at its replacement price spread over its lease
	 * weeks; the items are then leased up to the date.
	 */
	@Override
	public void createLeaseLinesForCustomer(long customerID, Date date) throws ServerArchipelException
	{
		// The insert and the update share this filter so they pick the same items. LEASEWEEKS > 0
		// also keeps the division below from dividing by zero.
		String items = " from UNIQUEITEM UI where UI.RELATEDCUSTOMER_ID = ? and UI.LEASEWEEKS > 0 and (UI.LASTSQLEASEDATE is null or UI.LASTSQLEASEDATE < ?)";
		try (PreparedStatement insert = Transaction.getConnection().prepareStatement("insert into SQLEASE (SQLEASE_ID, CUSTOMER_ID, BUSINESSUNIT_ID, "
				+ "WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, PRICE, LEASEDATE, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select SEQ_SQLEASE.nextval, UI.RELATEDCUSTOMER_ID, UI.BUSINESSUNIT_ID, UI.LASTWEAREREMPLOYMENT_LINK_ID, UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, "
				+ "UI.FINISHINGMETHOD_ID, 1, nvl(UI.REPLACEMENTPRICE, 0) / UI.LEASEWEEKS, ?, ?, ?" + items);
				PreparedStatement update = Transaction.getConnection().prepareStatement("update UNIQUEITEM UI set LASTSQLEASEDATE = ?" + items.substring(" from UNIQUEITEM UI".length())))
		{
			// Parameters: lease date, user and timestamp of the select list first, then the
			// customer and the date of the filter.
			insert.setDate(1, date);
			insert.setLong(2, getSysUserID());
			insert.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			insert.setLong(4, customerID);
			insert.setDate(5, date);
			// The insert must run before the update. Once LASTSQLEASEDATE is set to the date, the
			// items no longer match "< ?" and nothing would be inserted. For the same reason a
			// second run for the same date adds no lines.
			insert.executeUpdate();
			update.setDate(1, date);
			update.setLong(2, customerID);
			update.setDate(3, date);
			update.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}
}
