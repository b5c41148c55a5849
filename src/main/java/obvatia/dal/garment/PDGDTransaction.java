/*
 * Writes the transactions sent to customers' garment dispensers; this delegate only inserts them.
 * create binds all 39 columns of the insert in order, writing a missing business unit, customer or
 * status as NULL. createGDTransactionsForProductSizes finds the customers that carry a product in
 * all sizes and use dispensers, then inserts one transaction per size and dispenser not sent
 * before. To do so it asks other delegates for each customer's dispensers, their codes and the
 * processing business unit. The inserts go through genericCreate and so through create.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persists the transactions sent to the customers' garment dispensers (GDTRANSACTION). */
@Repository
public class PDGDTransaction extends PersistenceDelegate<GDTransaction> implements IPDGDTransaction
{
	/** Transaction type for a size of a product put into a customer's dispenser (as ContractService uses it). */
	private static final int NEW_SIZE = 33;

	/**
	 * Dispensers of a customer, used to find the interface type of each.
	 */
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	/**
	 * Supplies the dispenser code for a customer and interface type.
	 */
	private IPDGarmentDispenser pdGarmentDispenser;
	/**
	 * Supplies the business unit that processes a product for a customer.
	 */
	private IPDCustomerActivities pdCustomerActivities;

	public PDGDTransaction()
	{
		// The 39 columns must stay in the order create binds them, with GDTRANSACTION_ID first and
		// TIMESTAMP last.
		CREATE = "insert into GDTRANSACTION (GDTRANSACTION_ID, GARMENTDISPENSERCODE, ADMINNR, BUSINESSUNIT_ID, CARDNUMBER, CHANGESPERWEEK, COSTCENTERCODE,"
				+ " CREATIONDATE, CREDIT, CUSTOMER_ID, CUSTOMEROWNED, DEPARTMENTNUMBER, DUMMYFORPOOL, EXPORTDATE, FUNCTIONCODE, GDTRANSACTIONTYPE, GRADECODE,"
				+ " LASTISSUEDATE, MYGENDER, NUMBEROFWASHINGS, PERSONALIZEDITEM, PRIMARYID, PRODUCTCODE, PRODUCTDESCRIPTION, PRODUCTTRANSACTIONDATE, SECONDARYID,"
				+ " SEX, SIZECODE, STATUS_ID, WEARERNAME, WEARERNUMBER, WEARERDATEACTIVE, WEARERDATEINACTIVE, WEARERFIRSTNAME, OLDGDCODE, OLDADMINNUMBER,"
				+ " ACCEPTDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(39) + ")";
	}

	@Override
	public long create(PreparedStatement stmt, GDTransaction gdt, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "GDTRANSACTION");
		int i = 1;
		stmt.setLong(i++, id);
		stmt.setString(i++, gdt.getGarmentDispenserCode());
		stmt.setString(i++, gdt.getAdminNr());
		// A missing business unit becomes 0, which setID writes as NULL; customer and status
		// follow the same rule.
		setID(stmt, i++, gdt.getBusinessUnit() == null ? 0 : gdt.getBusinessUnit().getID());
		stmt.setString(i++, gdt.getCardNumber());
		stmt.setInt(i++, gdt.getChangesPerWeek());
		stmt.setString(i++, gdt.getCostCenterCode());
		stmt.setTimestamp(i++, gdt.getCreationDate());
		stmt.setInt(i++, gdt.getCredit());
		setID(stmt, i++, gdt.getCustomer() == null ? 0 : gdt.getCustomer().getID());
		// Booleans are written as Y or N.
		stmt.setString(i++, gdt.isCustomerOwned() ? "Y" : "N");
		stmt.setLong(i++, gdt.getDepartmentNumber());
		stmt.setString(i++, gdt.isDummyForPool() ? "Y" : "N");
		stmt.setDate(i++, gdt.getExportDate());
		stmt.setString(i++, gdt.getFunctionCode());
		stmt.setInt(i++, gdt.getGdTransactionType());
		stmt.setString(i++, gdt.getGradeCode());
		stmt.setDate(i++, gdt.getLastIssueDate());
		stmt.setString(i++, gdt.getMyGender());
		stmt.setLong(i++, gdt.getNumberOfWashings());
		stmt.setString(i++, gdt.isPersonalizedItem() ? "Y" : "N");
		stmt.setString(i++, gdt.getPrimaryID());
		stmt.setString(i++, gdt.getProductCode());
		stmt.setString(i++, gdt.getProductDescription());
		stmt.setDate(i++, gdt.getProductTransactionDate());
		stmt.setString(i++, gdt.getSecondaryID());
		stmt.setString(i++, gdt.getSex());
		stmt.setString(i++, gdt.getSizeCode());
		setID(stmt, i++, gdt.getStatus() == null ? 0 : gdt.getStatus().getID());
		stmt.setString(i++, gdt.getWearerName());
		stmt.setLong(i++, gdt.getWearerNumber());
		stmt.setDate(i++, gdt.getWearerDateActive());
		stmt.setDate(i++, gdt.getWearerDateInactive());
		stmt.setString(i++, gdt.getWearerFirstName());
		stmt.setString(i++, gdt.getOldGDCode());
		stmt.setString(i++, gdt.getOldAdminNumber());
		stmt.setDate(i++, gdt.getAcceptDate());
		stmt.setLong(i++, sysUserID);
		// i is 39 here, the last placeholder, so no increment is needed.
		stmt.setTimestamp(i, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException
	{
		// Only positive IDs are written, so 0 or -1 stores NULL; for example a transaction without
		// a customer has 0 and gets a NULL CUSTOMER_ID.
		if ( id > 0 )
			stmt.setLong(index, id);
		else
			stmt.setNull(index, Types.NUMERIC);
	}

	/**
	 * For a product of merchandise type 2: each customer with a garment dispenser and an active
	 * all-sizes ("*") line of the product gets, per dispenser, a transaction 33 for every size of
	 * the product that was not sent to it yet (the legacy size code when there is one).
	 */
	@Override
	public void createGDTransactionsForProductSizes(Product product) throws ServerArchipelException
	{
		// Nothing is done for other merchandise types or when the product has no sizes.
		if ( product.getTypeOfMerchandise() != 2 || product.getAllProductSizes() == null || product.getAllProductSizes().isEmpty() )
			return;
		try
		{
			for ( long customerID : customersWithAllSizes(product.getID()))
			{
				for ( ProductSize size : product.getAllProductSizes())
				{
					// The all-sizes code itself is never sent as a size.
					if ( "*".equals(size.getCode()) )
						continue;
					String sizeCode = size.getLegacySizeCode() != null ? size.getLegacySizeCode() : size.getCode();
					// The check runs once per customer and size before the dispenser loop, and any
					// type 33 row for that customer, product and size counts, whatever its
					// dispenser. So one run covers every dispenser of the customer, and later runs
					// skip the size.
					if ( isSent(customerID, product.getCode(), sizeCode) )
						continue;
					for ( CustomerGarmentDispenser cgd : pdCustomerGarmentDispenser.getAllDispensersForCustomer(customerID, -1))
					{
						// activeOnly is false, so dispensers at inactive delivery points count
						// too; an interface with no dispenser code gets no transaction.
						String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(customerID, cgd.getInterfaceI(), false);
						if ( gdCode != null )
							genericCreate(newSize(customerID, product, sizeCode, gdCode));
					}
				}
			}
		}
		catch ( SQLException e)
		{
			// SQLExceptions from the two query helpers end here.
			ExceptionHandlerServer.handle(e);
		}
	}

	private GDTransaction newSize(long customerID, Product product, String sizeCode, String gdCode) throws ServerArchipelException
	{
		GDTransaction gdt = new GDTransaction();
		long buID = pdCustomerActivities.getProcessBUForProduct(customerID, product.getID());
		// A business unit ID of 0 or less falls back to the session's current business unit.
		gdt.setBusinessUnit(buID > 0 ? new BusinessUnit(buID) : getSession().getCurrentBusinessUnit());
		gdt.setCustomer(new Customer(customerID));
		gdt.setGdTransactionType(NEW_SIZE);
		gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
		gdt.setStatus(new Status(appServerCache.getStatusID("GD", "10", getSession().getLocale())));
		gdt.setGarmentDispenserCode(gdCode);
		gdt.setProductCode(product.getCode());
		gdt.setSizeCode(sizeCode);
		// The description stays null when the product has none in the session's current language.
		gdt.setProductDescription(product.getDescription(getSession().getCurrentLanguage()) == null ? null
				: product.getDescription(getSession().getCurrentLanguage()).getDescription());
		return gdt;
	}

	private static List<Long> customersWithAllSizes(long productID) throws SQLException
	{
		List<Long> customers = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// distinct returns each customer once even when several all-sizes lines match.
			stmt = Transaction.getConnection().prepareStatement("select distinct PLPC.CUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC"
					+ " join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID join CUSTOMER C on C.CUSTOMER_ID = PLPC.CUSTOMER_ID"
					+ " where PLPC.PRODUCT_ID = ? and SD.CODE = '*' and C.USESGARMENTDISPENSER = 'Y' and PLPC.DATEINACTIVE > ?");
			stmt.setLong(1, productID);
			// Only lines whose inactive date is after today count, so a line ending today is left
			// out.
			stmt.setDate(2, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while ( rs.next())
				customers.add(rs.getLong(1));
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return customers;
	}

	private static boolean isSent(long customerID, String productCode, String sizeCode) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(
					"select 1 from GDTRANSACTION where CUSTOMER_ID = ? and PRODUCTCODE = ? and SIZECODE = ? and GDTRANSACTIONTYPE = ?");
			stmt.setLong(1, customerID);
			stmt.setString(2, productCode);
			stmt.setString(3, sizeCode);
			stmt.setInt(4, NEW_SIZE);
			rs = stmt.executeQuery();
			// Any matching row makes the size count as sent.
			return rs.next();
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
