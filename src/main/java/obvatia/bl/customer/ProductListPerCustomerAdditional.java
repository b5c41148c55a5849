/*
 * Selects a source customer's product lines active today that match the product group, code range
 * and merchandise types, and selects the target customers by number range and optional filters. It
 * then creates a copy of each source line for each target customer, unless that customer already
 * has a matching line. Both selections build SQL with "?" placeholders and a parallel value list,
 * which ids binds by position and reads back as the first column. The source lines are loaded once
 * and reused for every customer. The progress listener, the log file and the per-customer commit
 * are each optional.
 */
package obvatia.bl.customer;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Component;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Copies a customer's product list (its products per customer active today) to other customers:
 * the products of a product group (or all) with codes in a range (or all) and of the chosen kinds
 * (merchandise type 1 non-garments, 2 garments, 3 sales, 4 emblems, 5 residential), to the
 * customers with numbers in a range, optionally only of a chain, market segment or default
 * business unit. A customer that has the product (size, finishing method) active keeps its line.
 */
@Component
public class ProductListPerCustomerAdditional
{
	/**
	 * Both calls go through this object: load fills each source line and create stores each copy,
	 * so it must be set before copyProductListPerCustomer runs.
	 */
	private IPDProductListPerCustomer pdProductListPerCustomer;

	/**
	 * createOrCopy 1 creates the lines active from today, else with the source lines' active
	 * dates; customerSpecificPrices copies the source lines' own prices and discounts (else the
	 * new lines take their prices from the customers' price lists); canCommit commits after each
	 * customer. Progress and each line made go to the listener and the log.
	 */
	public void copyProductListPerCustomer(ProxyCallbackProgressListener proxyPL, FileWriter log, long fromCustomerID, long fromProductGroupID,
			boolean allProductGroups, boolean allProducts, String fromProductCode, String toProductCode, boolean nonGarments, boolean garments, boolean sales,
			boolean emblems, boolean residential, long minCustomerNo, long maxCustomerNo, boolean onlyChain, long chainID, boolean onlyMarketSegment,
			long marketSegmentID, boolean onlyBU, long businessUnitID, int createOrCopy, boolean customerSpecificPrices, boolean canCommit)
			throws ServerArchipelException
	{
		// One date serves the whole run, so every DATEACTIVE/DATEINACTIVE test and every new
		// active date uses the same day.
		Date today = Date.valueOf(LocalDate.now());
		List<Integer> types = new ArrayList<Integer>();
		// Index i stands for merchandise type i + 1; choosing only garments and emblems gives
		// types [2, 4] and later "in (?, ?)".
		boolean[] kinds = { nonGarments, garments, sales, emblems, residential };
		for ( int i = 0; i < kinds.length; i++ )
			if ( kinds[i] )
				types.add(i + 1);
		// With no kind chosen the IN list would be empty, so the method returns at once, without a
		// log line or progress message.
		if ( types.isEmpty() )
			return;
		StringBuilder sql = new StringBuilder("select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P"
				+ " where P.PRODUCT_ID = PLPC.PRODUCT_ID and PLPC.CUSTOMER_ID = ? and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ?");
		// The values must stay in the same order as the placeholders appended to sql, because ids
		// binds them by position.
		List<Object> values = new ArrayList<Object>();
		values.add(fromCustomerID);
		values.add(today);
		values.add(today);
		if ( !allProductGroups )
		{
			sql.append(" and P.PRODUCTGROUP_ID = ?");
			values.add(fromProductGroupID);
		}
		if ( !allProducts )
		{
			// The codes form a string range with both ends inclusive.
			sql.append(" and P.CODE >= ? and P.CODE <= ?");
			values.add(fromProductCode);
			values.add(toProductCode);
		}
		sql.append(" and P.TYPEOFMERCHANDISE in (");
		for ( int i = 0; i < types.size(); i++ )
		{
			sql.append(i == 0 ? "?" : ", ?");
			values.add(types.get(i));
		}
		sql.append(")");
		List<Long> sourceIDs = ids(sql.toString(), values);

		// The source customer is excluded so its lines are never copied onto itself; both number
		// bounds are inclusive.
		StringBuilder custSql = new StringBuilder("select CUSTOMER_ID from CUSTOMER where CUSTOMERNUMBER >= ? and CUSTOMERNUMBER <= ? and CUSTOMER_ID <> ?");
		List<Object> custValues = new ArrayList<Object>();
		custValues.add(minCustomerNo);
		custValues.add(maxCustomerNo);
		custValues.add(fromCustomerID);
		if ( onlyChain )
		{
			custSql.append(" and CHAIN_ID = ?");
			custValues.add(chainID);
		}
		if ( onlyMarketSegment )
		{
			custSql.append(" and MARKETSEGMENT_ID = ?");
			custValues.add(marketSegmentID);
		}
		if ( onlyBU )
		{
			custSql.append(" and DEFAULTBUSINESSUNIT_ID = ?");
			custValues.add(businessUnitID);
		}
		// The customer-number order sets the order of creation, logging and commits.
		custSql.append(" order by CUSTOMERNUMBER");
		List<Long> customerIDs = ids(custSql.toString(), custValues);

		// Each source line is loaded once here and then copied for every target customer.
		List<ProductListPerCustomer> sources = new ArrayList<ProductListPerCustomer>();
		for ( long id : sourceIDs )
		{
			ProductListPerCustomer plpc = new ProductListPerCustomer(id);
			pdProductListPerCustomer.load(plpc);
			sources.add(plpc);
		}
		// The bar counts customers, not lines; it advances once per customer, after that
		// customer's commit.
		if ( proxyPL != null )
			proxyPL.setNoOfUnitsBar(customerIDs.size());
		int made = 0;
		for ( long customerID : customerIDs )
		{
			for ( ProductListPerCustomer source : sources )
			{
				if ( hasActiveLine(customerID, source, today) )
					continue;
				ProductListPerCustomer copy = (ProductListPerCustomer) source.makeCopy();
				// The ID is cleared and the customer replaced, so the copy no longer carries the
				// source row's identity or owner.
				copy.setID(0);
				copy.setCustomer(new Customer(customerID));
				copy.setCustomerID(customerID);
				// For any other value, DateActive stays as makeCopy left it.
				if ( createOrCopy == 1 )
					copy.setDateActive(today);
				// Fresh maps mean the copy carries no prices or discounts unless copyPrices fills
				// them.
				copy.setAllPrices(new HashMap<Integer, ArrayList<GenericPrice>>());
				copy.setAllDiscounts(new HashMap<Integer, ArrayList<GenericDiscount>>());
				if ( customerSpecificPrices )
					copyPrices(source, copy);
				pdProductListPerCustomer.create(copy);
				made++;
				write(log, "Customer " + customerID + ": product " + (source.getProduct() == null ? "" : source.getProduct().getCode()) + " line " + copy.getID());
			}
			// Committing per customer means a failure at a later customer leaves the lines of
			// earlier customers already committed.
			if ( canCommit )
				Transaction.commit();
			if ( proxyPL != null )
				proxyPL.incrementBar();
		}
		// For example, 12 lines for 4 customers gives "12 product lines per customer made for 4
		// customers".
		String end = made + " product lines per customer made for " + customerIDs.size() + " customers";
		write(log, end);
		if ( proxyPL != null )
			proxyPL.setMessage(end);
	}

	/** The source line's own prices and discounts of every type, as new rows of the copy. */
	private static void copyPrices(ProductListPerCustomer source, ProductListPerCustomer copy)
	{
		// Each of these eight price types is set on the copy, as an empty list when the source has
		// none.
		for ( int priceType : new int[] { 1, 2, 3, 4, 9, 104, 105, 108 } )
		{
			ArrayList<GenericPrice> prices = new ArrayList<GenericPrice>();
			if ( source.getAllPrices(priceType) != null )
				for ( GenericPrice price : source.getAllPrices(priceType) )
				{
					GenericPrice p = (GenericPrice) price.makeCopy();
					p.setID(0);
					// Every copied price and discount gets ID 0 and flag 'I', so none keeps the
					// source row's ID.
					p.setDbFlag('I');
					prices.add(p);
				}
			copy.setAllPrices(priceType, prices);
		}
		// Only discount types 1 and 2 are copied.
		for ( int priceType : new int[] { 1, 2 } )
		{
			ArrayList<GenericDiscount> discounts = new ArrayList<GenericDiscount>();
			if ( source.getAllDiscounts(priceType) != null )
				for ( GenericDiscount discount : source.getAllDiscounts(priceType) )
				{
					GenericDiscount d = (GenericDiscount) discount.makeCopy();
					d.setID(0);
					d.setDbFlag('I');
					discounts.add(d);
				}
			copy.setAllDiscounts(priceType, discounts);
		}
	}

	/**
	 * A line counts if it has the same product, size and finishing method and its DATEINACTIVE is
	 * after date. DATEACTIVE is not tested, so a line that starts later also counts. A missing
	 * product, size or finishing method is matched as ID 0.
	 */
	private static boolean hasActiveLine(long customerID, ProductListPerCustomer source, Date date) throws ServerArchipelException
	{
		List<Object> values = new ArrayList<Object>();
		values.add(customerID);
		values.add(source.getProduct() == null ? 0L : source.getProduct().getID());
		values.add(source.getSizeDefinition() == null ? 0L : source.getSizeDefinition().getID());
		values.add(source.getFinishingMethod() == null ? 0L : source.getFinishingMethod().getID());
		values.add(date);
		return !ids("select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
				+ " and FINISHINGMETHOD_ID = ? and DATEINACTIVE > ?", values).isEmpty();
	}

	/**
	 * Binds each value with setObject at position i + 1 and collects column 1 of every row as a
	 * long. Exceptions go to ExceptionHandlerServer.handle, and the result set and statement are
	 * closed in finally.
	 */
	private static List<Long> ids(String sql, List<Object> values) throws ServerArchipelException
	{
		List<Long> ids = new ArrayList<Long>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(sql);
			for ( int i = 0; i < values.size(); i++ )
				stmt.setObject(i + 1, values.get(i));
			rs = stmt.executeQuery();
			while ( rs.next() )
				ids.add(rs.getLong(1));
		}
		catch ( Exception e)
		{
			obvatia.exceptions.ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return ids;
	}

	/**
	 * A null log skips writing. An IOException is only logged as a warning, so a log failure does
	 * not stop the copy.
	 */
	private static void write(FileWriter log, String line)
	{
		if ( log == null )
			return;
		try
		{
			log.write(line + System.lineSeparator());
		}
		catch ( IOException e)
		{
			org.apache.log4j.Logger.getLogger(ProductListPerCustomerAdditional.class).warn("Cannot write the copy log: " + e.getMessage());
		}
	}
}
