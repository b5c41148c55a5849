/*
 * Maps customer sales prices to CUSTOMERSALESPRICE rows and back for the inherited persistence
 * flow. create takes the next id from getTableNextID and, like store, binds the shared columns
 * through bind, which takes customer and product from the price's product list line. loadInfo and
 * getCollection share the SELECT text and its column order with read, which rebuilds the line,
 * customer, product and size objects from each row. getDBColumnByProperty turns criteria property
 * names into the columns that getSQLWhere uses in getCollection.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.Transaction;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of the customer's sales prices of a product and size by start date (table CUSTOMERSALESPRICE, keyed by
 * customer, product and size); the price's product line is the customer's line of that product and size.
 */
@Repository
public class PDCustomerSalesPrice extends PersistenceDelegate<CustomerSalesPrice> implements IPDCustomerSalesPrice
{
	/**
	 * The left joins keep a price whose customer, product or size row is absent, with a null name
	 * or code. The subquery takes the lowest id among all the customer's lines of that product and
	 * size, whatever their dates, and gives null when there is none.
	 */
	private static final String SELECT = "select CSP.CUSTOMERSALESPRICE_ID, CSP.CUSTOMER_ID, C.NAME, CSP.PRODUCT_ID, P.CODE, CSP.SIZEDEFINITION_ID, SD.CODE, "
			+ "(select min(PLPC.PRODUCTLISTPERCUSTOMER_ID) from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = CSP.CUSTOMER_ID and PLPC.PRODUCT_ID = CSP.PRODUCT_ID "
			+ "and PLPC.SIZEDEFINITION_ID = CSP.SIZEDEFINITION_ID), CSP.STARTDATE, CSP.PRICE, CSP.SYSTEMUSER_ID, CSP.TIMESTAMP, CSP.RATIFICATIONSTARTDATE "
			+ "from CUSTOMERSALESPRICE CSP left join CUSTOMER C on C.CUSTOMER_ID = CSP.CUSTOMER_ID left join PRODUCT P on P.PRODUCT_ID = CSP.PRODUCT_ID "
			+ "left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = CSP.SIZEDEFINITION_ID ";

	public PDCustomerSalesPrice()
	{
		// There are ten placeholders: bind fills 1 to 7, and create adds the creation user, the
		// creation timestamp and the id at 8 to 10.
		CREATE = "insert into CUSTOMERSALESPRICE (CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP, CREATIONUSER_ID, "
				+ "CREATIONTIMESTAMP, CUSTOMERSALESPRICE_ID) values (" + getParams(10) + ")";
		LOAD = SELECT + "where CSP.CUSTOMERSALESPRICE_ID = ?";
		STORE = "update CUSTOMERSALESPRICE set CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, STARTDATE = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CUSTOMERSALESPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERSALESPRICE where CUSTOMERSALESPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSALESPRICE where CUSTOMERSALESPRICE_ID = ? for update";
		TABLENAME = "CUSTOMERSALESPRICE";
		TABLENAME_ID = "CUSTOMERSALESPRICE_ID";
	}

	/** The columns of the criteria's properties: the customer, product and size by id, the start date and the price. */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// The object spelling and the id spelling map to the same column; any other property gives
		// null.
		switch ( property )
		{
			case "customer":
			case "customerID":
				return "CSP.CUSTOMER_ID";
			case "product":
			case "productID":
				return "CSP.PRODUCT_ID";
			case "sizeDefinition":
			case "sizeDefinitionID":
				return "CSP.SIZEDEFINITION_ID";
			case "startDate":
				return "CSP.STARTDATE";
			case "price":
				return "CSP.PRICE";
			default:
				return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, CustomerSalesPrice po, long sysUserID) throws Exception
	{
		// The id is drawn and set on the object before binding, so the object carries it after the
		// insert. Example: bind returns 8, so the creation user goes to 8, the creation timestamp
		// to 9 and the id to 10.
		po.setID(getTableNextID(Transaction.getConnection(), "CUSTOMERSALESPRICE"));
		int i = bind(stmt, po, sysUserID);
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerSalesPrice po, long sysUserID) throws Exception
	{
		// bind returns 8, which is the index of STORE's where-clause id.
		int i = bind(stmt, po, sysUserID);
		stmt.setLong(i, po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void setID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		// A missing object is bound as SQL NULL of type NUMERIC rather than as 0.
		if ( po == null )
			stmt.setNull(i, Types.NUMERIC);
		else
			stmt.setLong(i, po.getID());
	}

	/** Binds customer, product and size (the size of the price, else of its product line) and the price; returns the next parameter index. */
	private static int bind(PreparedStatement stmt, CustomerSalesPrice po, long sysUserID) throws SQLException
	{
		ProductListPerCustomer plpc = po.getProductListPerCustomer();
		// The price's own size wins; the line's size is the fallback; with neither, null is bound.
		SizeDefinition size = po.getSizeDefinition() != null ? po.getSizeDefinition() : plpc == null ? null : plpc.getSizeDefinition();
		int i = 1;
		// Without a product list line, customer and product are both bound as null.
		setID(stmt, i++, plpc == null ? null : plpc.getCustomer());
		setID(stmt, i++, plpc == null ? null : plpc.getProduct());
		setID(stmt, i++, size);
		stmt.setDate(i++, po.getStartDate() == null ? null : new Date(po.getStartDate().getTime()));
		stmt.setDouble(i++, po.getPrice());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static CustomerSalesPrice read(ResultSet rs, CustomerSalesPrice po) throws SQLException
	{
		// The reads follow SELECT's thirteen columns in order; any change to SELECT must be
		// mirrored here.
		int i = 1;
		po.setID(rs.getLong(i++));
		// Customer and product ids are read without a wasNull check, so a null column becomes id
		// 0.
		Customer customer = new Customer(rs.getLong(i++));
		customer.setName(rs.getString(i++));
		Product product = new Product(rs.getLong(i++));
		product.setCode(rs.getString(i++));
		long sizeID = rs.getLong(i++);
		SizeDefinition size = rs.wasNull() ? null : new SizeDefinition(sizeID);
		String sizeCode = rs.getString(i++);
		if ( size != null )
			size.setCode(sizeCode);
		long plpcID = rs.getLong(i++);
		// A price without a matching line still gets a line object, one built without an id, so
		// the price always has a line after read.
		ProductListPerCustomer plpc = rs.wasNull() ? new ProductListPerCustomer() : new ProductListPerCustomer(plpcID);
		plpc.setCustomer(customer);
		plpc.setProduct(product);
		// The line and the price share the same size object, which is null when the size column is
		// null.
		plpc.setSizeDefinition(size);
		po.setProductListPerCustomer(plpc);
		po.setSizeDefinition(size);
		po.setStartDate(rs.getDate(i++));
		po.setPrice(rs.getDouble(i++));
		po.setSystemUserID(rs.getLong(i++));
		po.setTimestamp(rs.getTimestamp(i++));
		po.setRatificationStartDate(rs.getDate(i));
		po.setDbFlag('X');
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerSalesPrice po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/** The sales prices matching the criteria, by customer, product, size and start date. */
	@Override
	public ArrayList<CustomerSalesPrice> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<CustomerSalesPrice> all = new ArrayList<>();
		// A null where clause selects every price, and binding is skipped because there are no
		// placeholders.
		String where = getSQLWhere(sc);
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "")
				+ " order by CSP.CUSTOMER_ID, P.CODE, SD.CODE, CSP.STARTDATE"))
		{
			if ( where != null )
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					all.add(read(rs, new CustomerSalesPrice()));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return all;
	}
}
