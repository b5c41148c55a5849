/*
 * Writes and deletes a customer's per-product tax definitions. It also reads them together with
 * the customer's turnover group definitions for the same product. Only CREATE and REMOVE are set,
 * and create binds its parameters inline. getAllCustomerProductTaxTurnoverDefs runs one query on
 * each table and fills a raw list with both kinds of definition. The customer, product and group
 * on each definition carry only their ids.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProductTaxDef;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.bl.product.Product;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the tax groups a customer's product is taxed by, per type of charge (table
 * CUSTOMERPRODUCTTAXDEF; types 1 rental, 2 washing, 3 replacement, 4 sales, 5 wash COG).
 */
@Repository
public class PDCustomerProductTaxDef extends PersistenceDelegate<CustomerProductTaxDef> implements IPDCustomerProductTaxDef
{
	public PDCustomerProductTaxDef()
	{
		CREATE = "insert into CUSTOMERPRODUCTTAXDEF (CUSTOMER_ID, PRODUCT_ID, TYPE, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP, CUSTOMERPRODUCTTAXDEF_ID) values (" + getParams(7) + ")";
		REMOVE = "delete from CUSTOMERPRODUCTTAXDEF where CUSTOMERPRODUCTTAXDEF_ID = ?";
		TABLENAME = "CUSTOMERPRODUCTTAXDEF";
		TABLENAME_ID = "CUSTOMERPRODUCTTAXDEF_ID";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerProductTaxDef po, long sysUserID) throws Exception
	{
		// The id is drawn first and bound last, matching CUSTOMERPRODUCTTAXDEF_ID at the end of
		// CREATE; the row gets the time of binding.
		po.setID(getTableNextID(Transaction.getConnection(), "CUSTOMERPRODUCTTAXDEF"));
		int i = 1;
		stmt.setLong(i++, po.getCustomer().getID());
		stmt.setLong(i++, po.getProduct().getID());
		stmt.setInt(i++, po.getType());
		stmt.setLong(i++, po.getTaxGroup().getID());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
		stmt.executeUpdate();
		return po.getID();
	}

	/** The customer's tax definitions of the product (CustomerProductTaxDef), then its turnover group definitions (CustomerProductTogDef), each by type. */
	@Override
	public ArrayList getAllCustomerProductTaxTurnoverDefs(long customerID, long productID) throws ServerArchipelException
	{
		// The raw list mixes two classes, so a caller tells the elements apart by their class.
		ArrayList all = new ArrayList();
		all.addAll(PDQueries.query("select CUSTOMERPRODUCTTAXDEF_ID, TYPE, TAXGROUP_ID from CUSTOMERPRODUCTTAXDEF where CUSTOMER_ID = ? and PRODUCT_ID = ? order by TYPE", rs -> {
			// The customer, product and tax group are built from ids only; none of their other
			// fields are loaded.
			CustomerProductTaxDef def = new CustomerProductTaxDef(rs.getLong(1));
			def.setCustomer(new Customer(customerID));
			def.setProduct(new Product(productID));
			def.setType(rs.getInt(2));
			def.setTaxGroup(new TaxGroup(rs.getLong(3)));
			def.setDbFlag('X');
			return def;
		}, customerID, productID));
		// Sorting by type and then by group puts several groups of one type in id order: groups 7
		// and 3 of type 2 come out as 3, then 7.
		all.addAll(PDQueries.query("select CUSTOMERPRODUCTTOGDEF_ID, TYPE, TURNOVERGROUP_ID from CUSTOMERPRODUCTTOGDEF where CUSTOMER_ID = ? and PRODUCT_ID = ? order by TYPE, TURNOVERGROUP_ID",
				rs -> {
					CustomerProductTogDef def = new CustomerProductTogDef(rs.getLong(1));
					def.setCustomer(new Customer(customerID));
					def.setProduct(new Product(productID));
					def.setType(rs.getInt(2));
					def.setTurnoverGroup(new TurnoverGroup(rs.getLong(3)));
					def.setDbFlag('X');
					return def;
				}, customerID, productID));
		return all;
	}

	@Override
	public void deleteCustomerProductTax(long customerID, long productID) throws ServerArchipelException
	{
		// The tax definitions of every type for the pair are deleted; the turnover group
		// definitions in CUSTOMERPRODUCTTOGDEF stay.
		PDQueries.update("delete from CUSTOMERPRODUCTTAXDEF where CUSTOMER_ID = ? and PRODUCT_ID = ?", customerID, productID);
	}
}
