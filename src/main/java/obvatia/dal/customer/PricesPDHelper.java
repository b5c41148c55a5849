package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import obvatia.bl.PersistentObject;
import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.contract.ContractSpecialCharge;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RepairType;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.util.SelectionCriteria;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.contract.ContractEmbTempLinePrice;
import obvatia.bl.contract.ContractEmbTempPrice;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.server.SystemSettingsAndModulesMgr;

/**
 * Finds, lists and stores the prices of emblem templates (type 8) and emblem template lines
 * (type 7 emblem price, type 4 sales price), of customers and of contracts. A price row holds a
 * start date; it applies from then until the next row of the same owner starts. Also finds a
 * customer's active price lists and the special charge (type 10) prices of customers and contracts.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class PricesPDHelper implements IPricesPDHelper
{
	/**
	 * Used only for the debug line about price lookups that found nothing during a plant process.
	 */
	private static final Logger logger = Logger.getLogger(PricesPDHelper.class);

	/**
	 * May be null; the module checks that use it then answer false.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/** When set, the wash price (type 1) is only the plain wash price and the COG wash price is asked as type 100. */
	private boolean washCOGPriceSeparate;

	/** The plant process whose log gets the price lookups that found no price; null outside jobs. */
	private PlantProcess plantProcess;

	/** The price table of a price type and owner: its name and the owner's id column. */
	private static final class PriceTable
	{
		private final String table;
		private final String parentColumn;

		private PriceTable(String table, String parentColumn)
		{
			this.table = table;
			this.parentColumn = parentColumn;
		}
	}

	/** All prices of the owner of the given type, oldest start date first. */
	public ArrayList<GenericPrice> getAllCustomerPrices(int priceType, PersistentObject parentPO) throws ServerArchipelException
	{
		// Owners other than emblem templates, their lines and their contract copies use the
		// product or weighing category tables. A null discount flag means prices.
		if ( !isEmblemOwner(parentPO) )
			return ownPrices(priceType, parentPO, null);
		// On reading, the owner's class decides whether the contract tables are used. priceTable
		// throws for a type and owner pair it does not know.
		PriceTable pt = priceTable(priceType, parentPO, isContractOwner(parentPO));
		// Table and column names come from PriceTable's fixed names; only the owner id is bound.
		return select(pt, parentPO, "select " + pt.table + "_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP from " + pt.table
				+ " where " + pt.parentColumn + " = ? order by STARTDATE", null);
	}

	/**
	 * The price of the owner valid on the date: the one with the latest start date on or before it;
	 * without a date the one with the latest start date. Null when there is none. Emblem prices are
	 * kept only per owner, so onlyCustomerPrice adds no general price to look in.
	 */
	public GenericPrice findPrice(int priceType, PersistentObject parentPO, Date date, boolean onlyCustomerPrice) throws ServerArchipelException
	{
		// The same owner dispatch as getAllCustomerPrices: non-emblem owners go through the
		// customer's price lists.
		if ( !isEmblemOwner(parentPO) )
			return findProductPrice(priceType, parentPO, date, onlyCustomerPrice);
		PriceTable pt = priceTable(priceType, parentPO, isContractOwner(parentPO));
		// Descending start order puts the row in force first. Without a date, the newest row is
		// taken even if it starts in the future.
		String sql = "select " + pt.table + "_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP from " + pt.table
				+ " where " + pt.parentColumn + " = ?" + (date != null ? " and STARTDATE <= ?" : "") + " order by STARTDATE desc";
		// select binds the date as the second parameter only when it is not null, which matches
		// the optional condition.
		ArrayList<GenericPrice> prices = select(pt, parentPO, sql, date);
		return prices.isEmpty() ? null : prices.get(0);
	}

	/**
	 * Writes the prices of the owner as their db flags say, in the customer's tables (a contract
	 * line copied to a customer's template keeps its class; contract prices pass contractPrices).
	 */
	public void saveAllCustomerPrices(int priceType, PersistentObject parentPO, List prices) throws ServerArchipelException
	{
		saveAllCustomerPrices(priceType, parentPO, prices, false);
	}

	/**
	 * Writes the prices of the owner as their db flags say: 'I' inserted, 'U' updated, 'D' deleted
	 * (and taken out of the list); others are left alone. contractPrices stores them in the
	 * contract's price tables.
	 */
	public void saveAllCustomerPrices(int priceType, PersistentObject parentPO, List prices, boolean contractPrices) throws ServerArchipelException
	{
		// A null or empty list writes nothing.
		if ( prices == null || prices.isEmpty() )
			return;
		// Non-emblem owners are written by saveOwnRows. contractPrices has no effect for them.
		if ( !isEmblemOwner(parentPO) )
		{
			saveOwnRows(ownSource(priceType, parentPO, false), prices, false);
			return;
		}
		// Here contractPrices, not the owner's class, picks the tables. A contract line copied to
		// a customer's template therefore writes to the customer's tables.
		PriceTable pt = priceTable(priceType, parentPO, contractPrices);
		Connection con = Transaction.getConnection();
		// Every row written in this call is stamped with the current session's user.
		long sysUserID = ServerSessionMgr.getCurrentSysUserID();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// An explicit iterator lets 'D' rows be removed from the caller's list during the
			// loop, so the caller sees the list shrink.
			for ( Iterator it = prices.iterator(); it.hasNext();)
			{
				GenericPrice price = (GenericPrice) it.next();
				// Each row gets its own timestamp, and the same value is stored on the object
				// after the write.
				Timestamp now = new Timestamp(System.currentTimeMillis());
				switch ( price.getDbFlag())
				{
					case 'D':
						// The delete goes by id only; the owner is not part of the condition.
						stmt = con.prepareStatement("delete from " + pt.table + " where " + pt.table + "_ID = ?");
						stmt.setLong(1, price.getID());
						stmt.executeUpdate();
						DbUtils.close(stmt);
						// The row leaves the list only after the delete ran. If the delete throws,
						// the row stays in the list with its 'D' flag.
						it.remove();
						break;
					case 'I':
						// The new id is drawn from the table's sequence SEQ_<table> before the
						// insert, so it can be set on the object afterwards.
						stmt = con.prepareStatement("select SEQ_" + pt.table + ".nextval from dual");
						rs = stmt.executeQuery();
						rs.next();
						long id = rs.getLong(1);
						DbUtils.close(rs, stmt);
						stmt = con.prepareStatement("insert into " + pt.table + " (" + pt.table + "_ID, " + pt.parentColumn
								+ ", STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)");
						stmt.setLong(1, id);
						stmt.setLong(2, parentPO.getID());
						stmt.setDate(3, price.getStartDate());
						stmt.setDouble(4, price.getPrice());
						stmt.setLong(5, sysUserID);
						stmt.setTimestamp(6, now);
						stmt.executeUpdate();
						DbUtils.close(stmt);
						// The id and the 'X' flag are set only after the insert succeeded. A row
						// that fails keeps its 'I' flag.
						price.setID(id);
						updated(price, sysUserID, now);
						break;
					case 'U':
						stmt = con.prepareStatement("update " + pt.table + " set STARTDATE = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where "
								+ pt.table + "_ID = ?");
						stmt.setDate(1, price.getStartDate());
						stmt.setDouble(2, price.getPrice());
						stmt.setLong(3, sysUserID);
						stmt.setTimestamp(4, now);
						stmt.setLong(5, price.getID());
						// If no row was updated, the id no longer exists. This is raised as
						// NO_DATA_FOUND so the handler treats it like a missing row.
						if ( stmt.executeUpdate() == 0 )
							throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
						DbUtils.close(stmt);
						updated(price, sysUserID, now);
						break;
					// Rows with any other flag, such as 'X' for loaded and unchanged, are neither
					// written nor restamped.
					default:
						break;
				}
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closes whatever an exception left open; on the normal path each case closes its own
			// statement.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The rent price of the product for the customer on the date: the customer's own rent price of
	 * the product, else the general rent price from the customer's active rent price lists (highest
	 * priority first); -999 when there is none.
	 */
	public double findCustomerProductPrice(long customerID, long productID, Date date) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only customer and product are matched. Across several sizes, finishing methods or
			// changes per week, the row that started last takes the price.
			stmt = con.prepareStatement("select CRP.PRICE from CUSTOMERRENTPRICE CRP, PRODUCTLISTPERCUSTOMER PLPC"
					+ " where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and PLPC.CUSTOMER_ID = ?"
					+ " and PLPC.PRODUCT_ID = ? and CRP.STARTDATE <= ? order by CRP.STARTDATE desc");
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			// The customer's own price wins over every list, whatever the list priorities.
			if ( rs.next() )
				return rs.getDouble(1);
			// The first statement is closed before the variables are reused for the general
			// lookup.
			DbUtils.close(rs, stmt);
			stmt = con.prepareStatement("select GRP.PRICE from GENERALRENTPRICE GRP, PRICELISTPERCUSTOMER PRLPC"
					+ " where GRP.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID and PRLPC.CUSTOMER_ID = ? and PRLPC.PRICETYPE = ?"
					+ " and PRLPC.DATEACTIVE <= ? and PRLPC.DATEINACTIVE > ? and GRP.PRODUCT_ID = ? and GRP.STARTDATE <= ?"
					+ " order by PRLPC.PRIORITY, GRP.STARTDATE desc");
			stmt.setLong(1, customerID);
			// Price type 2: rent price lists.
			stmt.setInt(2, 2);
			stmt.setDate(3, date);
			stmt.setDate(4, date);
			stmt.setLong(5, productID);
			stmt.setDate(6, date);
			rs = stmt.executeQuery();
			if ( rs.next() )
				return rs.getDouble(1);
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// -999 marks "no price", so a stored price of 0 is still returned as 0. It is also what
		// the caller gets when the handler returns.
		return -999;
	}

	/**
	 * The price lists (PriceListPerCustomer) or discount lists (DiscountListPerCustomer) of the
	 * customer for the price type that are active on the date (DATEACTIVE <= date < DATEINACTIVE),
	 * highest priority (lowest number) first.
	 */
	public <T extends PersistentObject> List<T> getAllActivePriceLists(Customer customer, int priceType, Date date, Class<T> priceListClass) throws ServerArchipelException
	{
		// Only these two classes are accepted; any other throws before a query runs.
		boolean discounts = DiscountListPerCustomer.class.equals(priceListClass);
		if ( !discounts && !PriceListPerCustomer.class.equals(priceListClass) )
			throw new ServerArchipelException("No price lists of class " + priceListClass.getSimpleName());
		String table = discounts ? "DISCOUNTLISTPERCUSTOMER" : "PRICELISTPERCUSTOMER";
		String listColumn = discounts ? "GENERALDISCOUNTLIST_ID" : "GENERALPRICELIST_ID";
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<T> lists = new ArrayList<T>();
		try
		{
			// Only price lists select the three extra columns 8 to 10, so those indexes are read
			// only in the price branch.
			stmt = con.prepareStatement("select " + table + "_ID, " + listColumn + ", PRIORITY, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP"
					+ (discounts ? "" : ", PRICECOEFFICIENT, PRICEINDEXCODE, PRICEUPDATELOCKDATE") + " from " + table
					+ " where CUSTOMER_ID = ? and PRICETYPE = ? and DATEACTIVE <= ? and DATEINACTIVE > ? order by PRIORITY, " + table + "_ID");
			stmt.setLong(1, customer.getID());
			stmt.setInt(2, priceType);
			// A list is active from DATEACTIVE up to the day before DATEINACTIVE.
			stmt.setDate(3, date);
			stmt.setDate(4, date);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				PersistentObject list;
				// JDBC getLong gives 0 for SQL NULL. An id of 0 marks the customer's own list,
				// which has no general list object.
				long generalListID = rs.getLong(2);
				if ( discounts )
				{
					DiscountListPerCustomer dlpc = new DiscountListPerCustomer(rs.getLong(1));
					dlpc.setCustomer(customer);
					dlpc.setPriceType((short) priceType);
					dlpc.setGeneralDiscountList(generalListID == 0 ? null : new GeneralDiscountList(generalListID));
					dlpc.setPriority(rs.getShort(3));
					dlpc.setDateActive(rs.getDate(4));
					dlpc.setDateInactive(rs.getDate(5));
					list = dlpc;
				}
				else
				{
					PriceListPerCustomer plpc = new PriceListPerCustomer(rs.getLong(1));
					plpc.setCustomer(customer);
					plpc.setPriceType((short) priceType);
					plpc.setGeneralPriceList(generalListID == 0 ? null : new GeneralPriceList(generalListID));
					plpc.setPriority(rs.getShort(3));
					plpc.setDateActive(rs.getDate(4));
					plpc.setDateInactive(rs.getDate(5));
					plpc.setPriceCoefficient(rs.getDouble(8));
					plpc.setPriceIndexCode(rs.getString(9));
					plpc.setPriceUpdateLockDate(rs.getDate(10));
					list = plpc;
				}
				list.setSystemUserID(rs.getLong(6));
				list.setTimestamp(rs.getTimestamp(7));
				// The cast cannot fail, because the class was checked at the start.
				lists.add(priceListClass.cast(list));
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return lists;
	}

	/**
	 * The price of the special charge on the date from the first of the price lists (in their
	 * order) that has one: a list without general price list holds the customer's own prices
	 * (CUSTOMERSPECIALCHARGEPRICE), others the general price list's. Null when none has one.
	 */
	public GenericSpecialChargePrice findSpecialChargePrice(List<PriceListPerCustomer> priceLists, SpecialCharge specialCharge, Customer customer, Date date) throws ServerArchipelException
	{
		// A null list gives null; an empty list ends the loop with null too.
		if ( priceLists == null )
			return null;
		for ( PriceListPerCustomer priceList : priceLists )
		{
			GeneralPriceList gpl = priceList.getGeneralPriceList();
			// With no general list, or id 0, the price comes from the customer's own table, keyed
			// by the customer.
			GenericSpecialChargePrice price = gpl == null || gpl.getID() == 0
					? selectSpecialChargePrice("CUSTOMERSPECIALCHARGEPRICE", "CUSTOMER_ID", customer.getID(), specialCharge.getID(), date)
					: selectSpecialChargePrice("GENERALSPECIALCHARGEPRICE", "GENERALPRICELIST_ID", gpl.getID(), specialCharge.getID(), date);
			if ( price != null )
			{
				// The price keeps the list that supplied it; for an own price this is the list's
				// general list, null or id 0.
				price.setGeneralPriceList(gpl);
				return price;
			}
		}
		return null;
	}

	/**
	 * The special charge's price today in the general price lists of the contract (by code) for
	 * special charges (type 10) that run today, highest priority first; null when none has one.
	 */
	public GenericSpecialChargePrice getContractGeneralSpecialChargelPrice(String contractCode, SpecialCharge specialCharge) throws ServerArchipelException
	{
		// Always today; the caller cannot pass a date.
		Date today = Date.valueOf(LocalDate.now());
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> generalPriceListIDs = new ArrayList<Long>();
		try
		{
			// A contract price list counts while STARTDATE <= today < ENDDATE. Lowest priority
			// number comes first.
			stmt = con.prepareStatement("select CPL.GENERALPRICELIST_ID from CONTRACTPRICELIST CPL, CONTRACT C"
					+ " where C.CODE = ? and CPL.CONTRACT_ID = C.CONTRACT_ID and CPL.PRICETYPE = ?"
					+ " and CPL.STARTDATE <= ? and CPL.ENDDATE > ? order by CPL.PRIORITY");
			stmt.setString(1, contractCode);
			// Price type 10: special charge lists.
			stmt.setInt(2, 10);
			stmt.setDate(3, today);
			stmt.setDate(4, today);
			rs = stmt.executeQuery();
			// All ids are collected and the statement closed before the per-list lookups, which
			// open statements of their own.
			while ( rs.next() )
				generalPriceListIDs.add(rs.getLong(1));
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// The first list in priority order that has a price wins.
		for ( Long generalPriceListID : generalPriceListIDs )
		{
			GenericSpecialChargePrice price = selectSpecialChargePrice("GENERALSPECIALCHARGEPRICE", "GENERALPRICELIST_ID", generalPriceListID, specialCharge.getID(), today);
			if ( price != null )
			{
				price.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
				return price;
			}
		}
		return null;
	}

	/** The special charge price of the owner with the latest start date on or before the date; null when there is none. */
	private static GenericSpecialChargePrice selectSpecialChargePrice(String table, String ownerColumn, long ownerID, long specialChargeID, Date date) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The newest start on or before the date comes first; only that row is read.
			stmt = con.prepareStatement("select " + table + "_ID, STARTDATE, PRICE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP from "
					+ table + " where " + ownerColumn + " = ? and SPECIALCHARGE_ID = ? and STARTDATE <= ? order by STARTDATE desc");
			stmt.setLong(1, ownerID);
			stmt.setLong(2, specialChargeID);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			if ( !rs.next() )
				return null;
			GenericSpecialChargePrice price = new GenericSpecialChargePrice(rs.getLong(1));
			price.setStartDate(rs.getDate(2));
			price.setPrice(rs.getDouble(3));
			price.setPercentage(rs.getDouble(4));
			price.setMinimumAmount(rs.getDouble(5));
			price.setMaximumAmount(rs.getDouble(6));
			price.setSystemUserID(rs.getLong(7));
			price.setTimestamp(rs.getTimestamp(8));
			// 'X' marks a loaded, unchanged row, which the save methods skip.
			price.setDbFlag('X');
			return price;
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * After a write, the object carries the user and timestamp that were written and is flagged as
	 * unchanged again.
	 */
	private static void updated(GenericPrice price, long sysUserID, Timestamp now)
	{
		price.setSystemUserID(sysUserID);
		price.setTimestamp(now);
		price.setDbFlag('X');
	}

	private static boolean isEmblemOwner(PersistentObject parentPO)
	{
		// Contract emblem owners count as emblem owners too.
		return parentPO instanceof EmblemTemplate || parentPO instanceof EmblemTemplateLine || isContractOwner(parentPO);
	}

	private static boolean isContractOwner(PersistentObject parentPO)
	{
		return parentPO instanceof ContractEmbTempLine || parentPO instanceof ContractEmbTemp;
	}

	/** Type 8: emblem template prices; type 7: emblem template line prices; type 4: emblem template line sales prices. */
	private static PriceTable priceTable(int priceType, PersistentObject parentPO, boolean contractPrices) throws ServerArchipelException
	{
		// Price type and owner class must fit together; contractPrices then picks the contract
		// table and its id column.
		if ( priceType == 8 && parentPO instanceof EmblemTemplate )
			return contractPrices ? new PriceTable("CONTRACTEMBTEMPPRICE", "CONTRACTEMBTEMP_ID") : new PriceTable("EMBLEMTEMPLATEPRICE", "EMBLEMTEMPLATE_ID");
		if ( priceType == 7 && parentPO instanceof EmblemTemplateLine )
			return contractPrices ? new PriceTable("CONTRACTEMBTEMPLINEPRICE", "CONTRACTEMBTEMPLINE_ID") : new PriceTable("EMBLEMTEMPLATELINEPRICE", "EMBLEMTEMPLATELINE_ID");
		if ( priceType == 4 && parentPO instanceof EmblemTemplateLine )
			return contractPrices ? new PriceTable("CONTRACTEMBTEMPLINESALESPRICE", "CONTRACTEMBTEMPLINE_ID") : new PriceTable("EMBLEMTEMPLATELINESALESPRICE", "EMBLEMTEMPLATELINE_ID");
		// Every other pairing throws, a null owner included.
		throw new ServerArchipelException("No prices of type " + priceType + " for " + (parentPO == null ? "no owner" : parentPO.getClass().getSimpleName()));
	}

	/**
	 * The sql must take the owner id as its first parameter, and the date as its second only when
	 * date is not null.
	 */
	private static ArrayList<GenericPrice> select(PriceTable pt, PersistentObject parentPO, String sql, Date date) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GenericPrice> prices = new ArrayList<GenericPrice>();
		try
		{
			stmt = con.prepareStatement(sql);
			// parentPO must not be null.
			stmt.setLong(1, parentPO.getID());
			if ( date != null )
				stmt.setDate(2, date);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				GenericPrice price = newPrice(rs.getLong(1), parentPO);
				price.setStartDate(rs.getDate(2));
				price.setPrice(rs.getDouble(3));
				price.setSystemUserID(rs.getLong(4));
				price.setTimestamp(rs.getTimestamp(5));
				price.setDbFlag('X');
				prices.add(price);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return prices;
	}

	/** The price object of the owner's kind, linked to the owner. */
	private static GenericPrice newPrice(long id, PersistentObject parentPO)
	{
		// Contract classes are tested first. Any owner of an unlisted class is cast to
		// EmblemTemplate, and the cast throws for other classes.
		if ( parentPO instanceof ContractEmbTempLine )
		{
			ContractEmbTempLinePrice price = new ContractEmbTempLinePrice(id);
			price.setContractEmbTempLine((ContractEmbTempLine) parentPO);
			return price;
		}
		if ( parentPO instanceof ContractEmbTemp )
		{
			ContractEmbTempPrice price = new ContractEmbTempPrice(id);
			price.setContractEmbTemp((ContractEmbTemp) parentPO);
			return price;
		}
		if ( parentPO instanceof EmblemTemplateLine )
		{
			EmblemTemplateLinePrice price = new EmblemTemplateLinePrice();
			price.setID(id);
			price.setEmblemTemplateLine((EmblemTemplateLine) parentPO);
			return price;
		}
		EmblemTemplatePrice price = new EmblemTemplatePrice();
		price.setID(id);
		price.setEmblemTemplate((EmblemTemplate) parentPO);
		return price;
	}

	// ---- prices and discounts of customers' products ----

	/** Wash price kinds (column PRICETYPE of the wash price tables). */
	private static final int WASH = 1, WASH_COG = 2;

	/** A price or discount table: its name, value column and the columns (with values) that tie rows to their owner. */
	private static final class Source
	{
		private final String table;
		private final String valueColumn;
		/**
		 * columns and values are parallel: the same index pairs a column with its value.
		 */
		private final List<String> columns = new ArrayList<String>();
		private final List<Object> values = new ArrayList<Object>();
		/** Further conditions (SQL with one ? each) that narrow the rows without tying them to the owner. */
		private final List<String> conditions = new ArrayList<String>();
		private final List<Object> conditionValues = new ArrayList<Object>();

		private Source(String table, String valueColumn)
		{
			this.table = table;
			this.valueColumn = valueColumn;
		}

		/** Adds an owner column; a null value (an unknown key of a lookup object) adds none. */
		private Source key(String column, Object value)
		{
			// A skipped null key means that column is not filtered, so rows with any value in it
			// match.
			if ( value != null )
			{
				columns.add(column);
				values.add(value);
			}
			return this;
		}

		/**
		 * Condition values are bound after all key values, in the order where() writes them.
		 */
		private Source condition(String sql, Object value)
		{
			conditions.add(sql);
			conditionValues.add(value);
			return this;
		}

		/**
		 * Keys come first and conditions after, joined with " and ". The result is empty when
		 * there are neither; rows() then writes "1 = 1".
		 */
		private String where()
		{
			StringBuilder sb = new StringBuilder();
			for ( String column : columns )
				sb.append(sb.length() == 0 ? "" : " and ").append(column).append(" = ?");
			for ( String condition : conditions )
				sb.append(sb.length() == 0 ? "" : " and ").append(condition);
			return sb.toString();
		}
	}

	public void setWashCOGPriceSeparate(boolean washCOGPriceSeparate)
	{
		this.washCOGPriceSeparate = washCOGPriceSeparate;
	}

	public void setPlantProcess(PlantProcess plantProcess)
	{
		this.plantProcess = plantProcess;
	}

	/** The price lists of the price type that the prices of a price type are kept in (types 100 and up are kept with the product's own prices). */
	private static int listType(int priceType)
	{
		// Type 100 (COG wash) is looked up in the wash price lists (type 1). Every other type maps
		// to itself.
		return priceType == 100 ? 1 : priceType;
	}

	private static Long id(PersistentObject po)
	{
		// Null stays null, so Source.key drops the column.
		return po == null ? null : Long.valueOf(po.getID());
	}

	/** The plpc's customer; of a plpc known by its id only, the customer its row names. */
	private static Customer customerOf(ProductListPerCustomer plpc) throws ServerArchipelException
	{
		// The plpc's row is read only when it has neither a customer object nor a customer id but
		// does have an id. Otherwise a Customer is built from the customer id, which may be 0.
		if ( plpc.getCustomer() == null && plpc.getCustomerID() <= 0 && plpc.getID() > 0 )
			return new Customer(obvatia.bl.HelperService.getIDByCode("PRODUCTLISTPERCUSTOMER", "PRODUCTLISTPERCUSTOMER_ID", "CUSTOMER_ID", plpc.getID()));
		return plpc.getCustomer() != null ? plpc.getCustomer() : new Customer(plpc.getCustomerID());
	}

	private static Date orToday(Date date)
	{
		// A missing date means today, with no time part.
		return date != null ? date : Date.valueOf(LocalDate.now());
	}

	private static boolean isGeneral(GeneralPriceList gpl)
	{
		// No list, or an id of 0 or less, means the customer's own list.
		return gpl != null && gpl.getID() > 0;
	}

	private boolean hasImageCare()
	{
		// A null manager counts as "module not present".
		return systemSettingsAndModulesMgr != null && systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
	}

	/** The wash price kind that a wash price type (1 or 100) asks for; null for every kind. */
	private Integer washKind(int priceType)
	{
		// 100 asks for the COG kind. Type 1 asks for kind 1 only when COG prices are separate;
		// otherwise null drops PRICETYPE and every kind matches.
		if ( priceType == 100 )
			return WASH_COG;
		return washCOGPriceSeparate ? Integer.valueOf(WASH) : null;
	}

	/** The table of the owner's own prices (discount false) or discounts (true) of the price type. */
	private Source ownSource(int priceType, PersistentObject owner, boolean discount) throws ServerArchipelException
	{
		// Weighing category owners ignore the price type: all their prices and discounts sit in
		// one table each.
		if ( owner instanceof WeighingCategoryPerCustomer )
			return (discount ? new Source("CUSTOMERWEIGHTDISCOUNT", "DISCOUNT") : new Source("CUSTOMERWEIGHTPRICE", "PRICE")).key("WEIGHINGCATEGPERCUSTOMER_ID", owner.getID());
		// Only weighing categories and plpcs are accepted; anything else, null included, throws.
		if ( !(owner instanceof ProductListPerCustomer) )
			throw new ServerArchipelException("No prices of type " + priceType + " for " + (owner == null ? "no owner" : owner.getClass().getSimpleName()));
		ProductListPerCustomer plpc = (ProductListPerCustomer) owner;
		// Type 1 discounts are wash discounts; every other type reads the rent discounts.
		if ( discount )
			return new Source(priceType == 1 ? "CUSTOMERWASHDISCOUNT" : "CUSTOMERRENTDISCOUNT", "DISCOUNT").key("PRODUCTLISTPERCUSTOMER_ID", plpc.getID());
		switch ( priceType )
		{
			case 1:
			case 100:
				// For example, type 100 gives CUSTOMERWASHPRICE with PRODUCTLISTPERCUSTOMER_ID =
				// plpc and PRICETYPE = 2.
				return new Source("CUSTOMERWASHPRICE", "PRICE").key("PRODUCTLISTPERCUSTOMER_ID", plpc.getID()).key("PRICETYPE", washKind(priceType));
			case 2:
				// Rent prices are also narrowed by the plpc's type of rent.
				return rentType(new Source("CUSTOMERRENTPRICE", "PRICE").key("PRODUCTLISTPERCUSTOMER_ID", plpc.getID()), plpc);
			case 3:
				return byCustomerProduct("CUSTOMERREPLACEMENTPRICE", plpc);
			case 4:
				return byCustomerProduct("CUSTOMERSALESPRICE", plpc);
			case 9:
				// Which type 9 table is used depends on the image care module.
				return byCustomerProduct(hasImageCare() ? "CUSTOMERIMAGECAREPRICE" : "CUSTOMERINSURANCEPRICE", plpc);
			default:
				// Other types, such as 101, go to PLPCPRICE with PRICETYPE set to the type itself.
				return new Source("PLPCPRICE", "PRICE").key("PRODUCTLISTPERCUSTOMER_ID", plpc.getID()).key("PRICETYPE", priceType);
		}
	}

	/** Rent prices of the plpc's type of rent (or of none). */
	private static Source rentType(Source src, ProductListPerCustomer plpc)
	{
		// With a type of rent above 0, rows that have no type of rent (null or 0) or that type
		// qualify. For example, 3 gives nvl(TYPEOFRENT, 0) in (0, 3). Otherwise there is no
		// condition.
		int rentType = plpc.getRentType(false);
		return rentType > 0 ? src.condition("nvl(TYPEOFRENT, 0) in (0, ?)", rentType) : src;
	}

	private static Source byCustomerProduct(String table, ProductListPerCustomer plpc) throws ServerArchipelException
	{
		// Keyed by customer, product and size instead of the plpc id, so finishing method plays no
		// part. A null product or size drops its column.
		return new Source(table, "PRICE").key("CUSTOMER_ID", customerOf(plpc).getID()).key("PRODUCT_ID", id(plpc.getProduct()))
				.key("SIZEDEFINITION_ID", id(plpc.getSizeDefinition()));
	}

	/** The table of a general price list's prices (or a general discount list's discounts) for the owner's product or weighing category. */
	private Source generalSource(int priceType, long listID, PersistentObject owner, boolean discount) throws ServerArchipelException
	{
		// Weighing categories are keyed by list and weighing category; the price type is not used.
		if ( owner instanceof WeighingCategoryPerCustomer )
		{
			WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) owner;
			return (discount ? new Source("GENERALWEIGHTDISCOUNT", "DISCOUNT").key("GENERALDISCOUNTLIST_ID", listID)
					: new Source("GENERALWEIGHTPRICE", "PRICE").key("GENERALPRICELIST_ID", listID)).key("WEIGHINGCATEGORY_ID", id(wcpc.getWeighingCategory()));
		}
		// Only weighing categories and plpcs are accepted; anything else, null included, throws.
		if ( !(owner instanceof ProductListPerCustomer) )
			throw new ServerArchipelException("No general prices of type " + priceType + " for " + (owner == null ? "no owner" : owner.getClass().getSimpleName()));
		ProductListPerCustomer plpc = (ProductListPerCustomer) owner;
		Source src;
		// Discounts are keyed by discount list here; product and size are added at the end.
		if ( discount )
			src = new Source(priceType == 1 ? "GENERALWASHDISCOUNT" : "GENERALRENTDISCOUNT", "DISCOUNT").key("GENERALDISCOUNTLIST_ID", listID);
		else
		{
			switch ( priceType )
			{
				case 1:
				case 100:
					// Wash prices are narrowed by kind and finishing method; a null kind matches
					// every kind.
					src = new Source("GENERALWASHPRICE", "PRICE").key("PRICETYPE", washKind(priceType)).key("FINISHINGMETHOD_ID", id(plpc.getFinishingMethod()));
					break;
				case 2:
					// Rent prices are narrowed by finishing method and the plpc's type of rent.
					src = rentType(new Source("GENERALRENTPRICE", "PRICE").key("FINISHINGMETHOD_ID", id(plpc.getFinishingMethod())), plpc);
					break;
				case 3:
					src = new Source("GENERALREPLACEMENTPRICE", "PRICE");
					break;
				case 4:
					src = new Source("GENERALSALESPRICE", "PRICE");
					break;
				case 9:
					src = new Source("GENERALINSURANCEPRICE", "PRICE");
					break;
				default:
					// Types without a general table give null. rows() returns no rows for null, so
					// the lookup finds nothing.
					return null;
			}
			src.key("GENERALPRICELIST_ID", listID);
		}
		// Product and size are keys of every general price and discount table used here.
		return src.key("PRODUCT_ID", id(plpc.getProduct())).key("SIZEDEFINITION_ID", id(plpc.getSizeDefinition()));
	}

	/**
	 * The rows of the table, newest start date first: with from, those starting after it; with to,
	 * those starting on or before it; extraWhere (with its values) narrows them further.
	 */
	private static List<Map<String, Object>> rows(Source src, Date from, Date to, String extraWhere, Object... extraValues) throws ServerArchipelException
	{
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// A null source gives an empty list.
		if ( src == null )
			return rows;
		// "1 = 1" keeps the statement valid when the source has no keys or conditions.
		StringBuilder sql = new StringBuilder("select * from ").append(src.table).append(" where ").append(src.where().isEmpty() ? "1 = 1" : src.where());
		// from leaves out a row starting on from itself; to includes a row starting on to.
		if ( from != null )
			sql.append(" and STARTDATE > ?");
		if ( to != null )
			sql.append(" and STARTDATE <= ?");
		if ( extraWhere != null )
			sql.append(" and ").append(extraWhere);
		// Newest start first; among equal starts the higher id comes first. Callers take row 0 as
		// the one in force.
		sql.append(" order by STARTDATE desc, ").append(src.table).append("_ID desc");
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(sql.toString());
			// Binding must follow the SQL text: keys, conditions, from, to, then the extra values.
			int index = 1;
			for ( Object value : src.values )
				stmt.setObject(index++, value);
			for ( Object value : src.conditionValues )
				stmt.setObject(index++, value);
			if ( from != null )
				stmt.setDate(index++, from);
			if ( to != null )
				stmt.setDate(index++, to);
			for ( Object value : extraValues )
				stmt.setObject(index++, value);
			rs = stmt.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while ( rs.next() )
			{
				Map<String, Object> row = new HashMap<String, Object>();
				for ( int i = 1; i <= md.getColumnCount(); i++ )
					row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
				rows.add(row);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	private static long num(Map<String, Object> row, String column)
	{
		Object value = row.get(column);
		// A null or non-numeric value gives 0; a fraction is cut off.
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	private static double dbl(Map<String, Object> row, String column)
	{
		Object value = row.get(column);
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}

	private static Date date(Map<String, Object> row, String column)
	{
		Object value = row.get(column);
		// java.sql.Date and Timestamp are java.util.Date, so both are handled here. Any other type
		// gives null.
		if ( value instanceof java.util.Date )
			return new Date(((java.util.Date) value).getTime());
		if ( value instanceof LocalDate )
			return Date.valueOf((LocalDate) value);
		return null;
	}

	private static Timestamp timestamp(Map<String, Object> row)
	{
		// Both legacy timestamps and LocalDateTime are accepted; anything else gives null.
		Object value = row.get("TIMESTAMP");
		if ( value instanceof java.util.Date )
			return new Timestamp(((java.util.Date) value).getTime());
		if ( value instanceof java.time.LocalDateTime )
			return Timestamp.valueOf((java.time.LocalDateTime) value);
		return null;
	}

	/** The price object of the row's table, linked to its owner (and general price list). */
	private static GenericPrice toPrice(Source src, Map<String, Object> row, PersistentObject owner, GeneralPriceList gpl)
	{
		// The id column is always <table>_ID.
		long id = num(row, src.table + "_ID");
		// Only a plpc owner is linked; for other owners the link is null.
		ProductListPerCustomer plpc = owner instanceof ProductListPerCustomer ? (ProductListPerCustomer) owner : null;
		// Product and size are built only when the table has the column. A null value in it gives
		// an object with id 0.
		Product product = row.containsKey("PRODUCT_ID") ? new Product(num(row, "PRODUCT_ID")) : null;
		SizeDefinition size = row.containsKey("SIZEDEFINITION_ID") ? new SizeDefinition(num(row, "SIZEDEFINITION_ID")) : null;
		// The size billing group is set only for an id above 0, so callers test it against null.
		SizeBillingGroup group = num(row, "SIZEBILLINGGROUP_ID") > 0 ? new SizeBillingGroup(num(row, "SIZEBILLINGGROUP_ID")) : null;
		GenericPrice price;
		// The table name picks the class. Any other table gives a plain GenericPrice, so a caller
		// that casts to a rent class needs a rent table.
		switch ( src.table )
		{
			case "CUSTOMERWASHPRICE":
				CustomerWashPrice cwp = new CustomerWashPrice(id);
				cwp.setProductListPerCustomer(plpc);
				cwp.setPriceType((int) num(row, "PRICETYPE"));
				price = cwp;
				break;
			case "GENERALWASHPRICE":
				GeneralWashPrice gwp = new GeneralWashPrice(id);
				gwp.setGeneralPriceList(gpl);
				gwp.setProduct(product);
				gwp.setSizeDefinition(size);
				gwp.setPriceType((int) num(row, "PRICETYPE"));
				price = gwp;
				break;
			case "CUSTOMERRENTPRICE":
				CustomerRentPrice crp = new CustomerRentPrice(id);
				crp.setProductListPerCustomer(plpc);
				crp.setChangesPerWeek((int) num(row, "CHANGESPERWEEK"));
				crp.setTypeOfRent((int) num(row, "TYPEOFRENT"));
				crp.setCoefficient(dbl(row, "COEFFICIENT"));
				price = crp;
				break;
			case "GENERALRENTPRICE":
				GeneralRentPrice grp = new GeneralRentPrice(id);
				grp.setGeneralPriceList(gpl);
				grp.setProduct(product);
				grp.setSizeDefinition(size);
				grp.setChangesPerWeek((int) num(row, "CHANGESPERWEEK"));
				grp.setTypeOfRent((int) num(row, "TYPEOFRENT"));
				grp.setSizeBillingGroup(group);
				price = grp;
				break;
			case "CUSTOMERSALESPRICE":
				CustomerSalesPrice csp = new CustomerSalesPrice(id);
				csp.setProductListPerCustomer(plpc);
				csp.setSizeDefinition(size);
				price = csp;
				break;
			case "GENERALSALESPRICE":
				GeneralSalesPrice gsp = new GeneralSalesPrice(id);
				gsp.setGeneralPriceList(gpl);
				gsp.setProduct(product);
				gsp.setSizeDefinition(size);
				gsp.setSizeBillingGroup(group);
				price = gsp;
				break;
			case "GENERALREPLACEMENTPRICE":
				GeneralReplacementPrice grpl = new GeneralReplacementPrice(id);
				grpl.setGeneralPriceList(gpl);
				grpl.setProduct(product);
				grpl.setSizeDefinition(size);
				grpl.setSizeBillingGroup(group);
				price = grpl;
				break;
			case "GENERALBGPROTECTIONPRICE":
				GeneralBgProtectionPrice gbp = new GeneralBgProtectionPrice(id);
				gbp.setGeneralPriceList(gpl);
				gbp.setProduct(product);
				gbp.setSizeDefinition(size);
				price = gbp;
				break;
			case "CUSTOMERREPAIRPRICE":
			case "GENERALREPAIRPRICE":
				GenericRepairPrice rep = new GenericRepairPrice(id);
				rep.setGeneralPriceList(gpl);
				price = rep;
				break;
			default:
				price = new GenericPrice(id);
				break;
		}
		price.setStartDate(date(row, "STARTDATE"));
		// The source's value column, PRICE or DISCOUNT, fills the price.
		price.setPrice(dbl(row, src.valueColumn));
		price.setSystemUserID(num(row, "SYSTEMUSER_ID"));
		price.setTimestamp(timestamp(row));
		price.setDbFlag('X');
		return price;
	}

	private static GenericDiscount toDiscount(Source src, Map<String, Object> row, PersistentObject owner, GeneralDiscountList gdl)
	{
		// Same row mapping as toPrice, always reading the DISCOUNT column.
		long id = num(row, src.table + "_ID");
		ProductListPerCustomer plpc = owner instanceof ProductListPerCustomer ? (ProductListPerCustomer) owner : null;
		Product product = row.containsKey("PRODUCT_ID") ? new Product(num(row, "PRODUCT_ID")) : null;
		SizeDefinition size = row.containsKey("SIZEDEFINITION_ID") ? new SizeDefinition(num(row, "SIZEDEFINITION_ID")) : null;
		GenericDiscount discount;
		switch ( src.table )
		{
			case "CUSTOMERWASHDISCOUNT":
				CustomerWashDiscount cwd = new CustomerWashDiscount(id);
				cwd.setProductListPerCustomer(plpc);
				discount = cwd;
				break;
			case "CUSTOMERRENTDISCOUNT":
				CustomerRentDiscount crd = new CustomerRentDiscount(id);
				crd.setProductListPerCustomer(plpc);
				discount = crd;
				break;
			case "GENERALWASHDISCOUNT":
				GeneralWashDiscount gwd = new GeneralWashDiscount(id);
				gwd.setGeneralDiscountList(gdl);
				gwd.setProduct(product);
				gwd.setSizeDefinition(size);
				discount = gwd;
				break;
			case "GENERALRENTDISCOUNT":
				GeneralRentDiscount grd = new GeneralRentDiscount(id);
				grd.setGeneralDiscountList(gdl);
				grd.setProduct(product);
				grd.setSizeDefinition(size);
				discount = grd;
				break;
			default:
				discount = new GenericDiscount(id);
				break;
		}
		discount.setStartDate(date(row, "STARTDATE"));
		discount.setDiscount(dbl(row, "DISCOUNT"));
		discount.setSystemUserID(num(row, "SYSTEMUSER_ID"));
		discount.setTimestamp(timestamp(row));
		discount.setDbFlag('X');
		return discount;
	}

	/** All own prices of the owner of the type (discounts when discount is set), oldest first; each ends where the next starts. */
	private ArrayList ownPrices(int priceType, PersistentObject owner, Boolean discount) throws ServerArchipelException
	{
		// A null discount flag means prices.
		boolean isDiscount = Boolean.TRUE.equals(discount);
		Source src = ownSource(priceType, owner, isDiscount);
		// Rows come newest first. Inserting each at index 0 builds the list oldest first.
		List<Map<String, Object>> rows = rows(src, null, null, null);
		ArrayList list = new ArrayList();
		Date nextStart = null;
		for ( Map<String, Object> row : rows )
		{
			if ( isDiscount )
			{
				GenericDiscount d = toDiscount(src, row, owner, null);
				// Each row ends where the next newer one starts; the newest has a null (open) end.
				// For starts A < B, A ends at B and B stays open.
				d.setEndDate(nextStart);
				list.add(0, d);
				nextStart = d.getStartDate();
			}
			else
			{
				GenericPrice p = toPrice(src, row, owner, null);
				p.setEndDate(nextStart);
				list.add(0, p);
				nextStart = p.getStartDate();
			}
		}
		return list;
	}

	/** The price of the product (plpc) or weighing category (type 5) on the date from the customer's active price lists. */
	private GenericPrice findProductPrice(int priceType, PersistentObject owner, Date date, boolean onlyCustomerPrice) throws ServerArchipelException
	{
		date = orToday(date);
		// Types above 100 exist only in the owner's own table. 100 itself goes through the wash
		// price lists.
		if ( priceType >= 100 && priceType != 100 )
			return first(ownSource(priceType, owner, false), owner, null, date);
		// The owner must be a weighing category or a plpc; any other class fails the cast.
		Customer customer = owner instanceof WeighingCategoryPerCustomer ? ((WeighingCategoryPerCustomer) owner).getCustomer() : customerOf((ProductListPerCustomer) owner);
		// listType maps type 100 to the wash lists.
		List<PriceListPerCustomer> lists = getAllActivePriceLists(customer, listType(priceType), date, PriceListPerCustomer.class);
		return findInLists(priceType, lists, owner, date, onlyCustomerPrice);
	}

	/** The newest row of the table starting on or before the date, as a price; null when none. */
	private static GenericPrice first(Source src, PersistentObject owner, GeneralPriceList gpl, Date date) throws ServerArchipelException
	{
		// Only rows starting on or before the date count; row 0 is the one in force.
		List<Map<String, Object>> rows = rows(src, null, date, null);
		return rows.isEmpty() ? null : toPrice(src, rows.get(0), owner, gpl);
	}

	/**
	 * The price from the first of the lists (in their order) that has one: a list without general
	 * price list holds the customer's own prices, others the general list's prices. Without
	 * onlyCustomerPrice a general list without a price for the product's size gives its price for
	 * the star size ("*", all sizes).
	 */
	private GenericPrice findInLists(int priceType, List<PriceListPerCustomer> lists, PersistentObject owner, Date date, boolean onlyCustomerPrice) throws ServerArchipelException
	{
		// A null list gives null; an empty list gives null after the loop.
		if ( lists == null )
			return null;
		for ( PriceListPerCustomer list : lists )
		{
			GeneralPriceList gpl = list.getGeneralPriceList();
			GenericPrice price;
			if ( !isGeneral(gpl) )
				price = first(ownSource(priceType, owner, false), owner, null, date);
			else
			{
				price = first(generalSource(priceType, gpl.getID(), owner, false), owner, gpl, date);
				// The star size stands in only for general lists, and only for plpcs, not for the
				// customer's own prices.
				if ( price == null && !onlyCustomerPrice && owner instanceof ProductListPerCustomer )
					price = starSizePrice(priceType, gpl, (ProductListPerCustomer) owner, date);
			}
			if ( price != null )
				return price;
		}
		// Misses are logged only while a plant process is set.
		if ( plantProcess != null )
			logger.debug("No price of type " + priceType + " for " + owner.getClass().getSimpleName() + " " + owner.getID() + " on " + date + " (plant process " + plantProcess.getID() + ")");
		return null;
	}

	private GenericPrice starSizePrice(int priceType, GeneralPriceList gpl, ProductListPerCustomer plpc, Date date) throws ServerArchipelException
	{
		// The star size id is read from the database on every call.
		long starID = starSizeID();
		// There is nothing to try when no star size exists, the plpc has no size, or its size
		// already is the star size.
		if ( starID <= 0 || plpc.getSizeDefinition() == null || plpc.getSizeDefinition().getID() == starID )
			return null;
		// A copy takes the star size, so the caller's plpc keeps its own size. The found price is
		// still linked to the original plpc.
		ProductListPerCustomer star = (ProductListPerCustomer) plpc.makeCopy();
		star.setSizeDefinition(new SizeDefinition(starID));
		return first(generalSource(priceType, gpl.getID(), star, false), plpc, gpl, date);
	}

	/** The id of the star size ("*": all sizes of a product), 0 when there is none. */
	private static long starSizeID() throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement("select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ?");
			stmt.setString(1, "*");
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	public GenericPrice findPriceForPriceLists(int priceType, List<PriceListPerCustomer> priceLists, ProductListPerCustomer plpc, Date date, boolean onlyCustomerPrice) throws ServerArchipelException
	{
		// Types above 100 are read from the plpc's own table only; the lists are not used.
		if ( priceType > 100 )
			return first(ownSource(priceType, plpc, false), plpc, null, orToday(date));
		return findInLists(priceType, priceLists, plpc, orToday(date), onlyCustomerPrice);
	}

	/** The rent price of the plpc (its size as set, the star size's standing in) on the date from the customer's active rent price lists. */
	public GenericRentPrice findRentPrice(ProductListPerCustomer plpc, Date date) throws ServerArchipelException
	{
		return (GenericRentPrice) findProductPrice(2, plpc, date, false);
	}

	/**
	 * The price valid on the (future) date from the lists; without a date the one valid on the day
	 * after the invoiced period that ends on periodEndDate.
	 */
	public GenericPrice findFuturePrice(int priceType, List<PriceListPerCustomer> priceLists, ProductListPerCustomer plpc, Date date, boolean onlyCustomerPrice, Date periodEndDate) throws ServerArchipelException
	{
		// Without a date, the day after the period is used. A period ending on the 30th asks for
		// the price on the 31st.
		if ( date == null && periodEndDate != null )
			date = ABSDateUtils.getDatePlusDays(periodEndDate, 1);
		return findPriceForPriceLists(priceType, priceLists, plpc, date, onlyCustomerPrice);
	}

	public GenericDiscount findDiscount(int priceType, PersistentObject parentPO, Date date) throws ServerArchipelException
	{
		// Discount lists are asked for the price type itself; type 100 is not mapped here.
		date = orToday(date);
		Customer customer = parentPO instanceof WeighingCategoryPerCustomer ? ((WeighingCategoryPerCustomer) parentPO).getCustomer() : customerOf((ProductListPerCustomer) parentPO);
		List<DiscountListPerCustomer> lists = getAllActivePriceLists(customer, priceType, date, DiscountListPerCustomer.class);
		return findDiscountInLists(priceType, lists, parentPO, date);
	}

	public GenericDiscount findDiscount(int priceType, List<DiscountListPerCustomer> discountLists, ProductListPerCustomer plpc, Date date) throws ServerArchipelException
	{
		return findDiscountInLists(priceType, discountLists, plpc, orToday(date));
	}

	/** The discount from the first of the lists that has one: a list without general discount list holds the customer's own discounts. */
	private GenericDiscount findDiscountInLists(int priceType, List<DiscountListPerCustomer> lists, PersistentObject owner, Date date) throws ServerArchipelException
	{
		if ( lists == null )
			return null;
		for ( DiscountListPerCustomer list : lists )
		{
			GeneralDiscountList gdl = list.getGeneralDiscountList();
			// A list with no general discount list, or id 0 or less, holds the customer's own
			// discounts.
			Source src = gdl == null || gdl.getID() <= 0 ? ownSource(priceType, owner, true) : generalSource(priceType, gdl.getID(), owner, true);
			List<Map<String, Object>> rows = rows(src, null, date, null);
			// The first list with any row on or before the date wins.
			if ( !rows.isEmpty() )
				return toDiscount(src, rows.get(0), owner, gdl);
		}
		return null;
	}

	/** The general list's discount for the product (plpc) or weighing category valid on the date. */
	public GenericDiscount findGeneralDiscount(int priceType, GeneralDiscountList priceList, PersistentObject po, Date date) throws ServerArchipelException
	{
		// priceList must not be null. A null date means today.
		Source src = generalSource(priceType, priceList.getID(), po, true);
		List<Map<String, Object>> rows = rows(src, null, orToday(date), null);
		return rows.isEmpty() ? null : toDiscount(src, rows.get(0), po, priceList);
	}

	/** The general price list's price for the product (plpc) or weighing category valid on the date; starSize allows the star size's price. */
	public GenericPrice findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject po, Date date, boolean starSize, boolean onlyExactChanges) throws ServerArchipelException
	{
		date = orToday(date);
		// Only rows starting on or before the date; the star size is tried only when asked and
		// only for a plpc.
		GenericPrice price = first(generalSource(priceType, priceList.getID(), po, false), po, priceList, date);
		if ( price == null && starSize && po instanceof ProductListPerCustomer )
			price = starSizePrice(priceType, priceList, (ProductListPerCustomer) po, date);
		return price;
	}

	/**
	 * The general list's prices (prices true) or discounts (false) of the product starting up to
	 * endDate, oldest first: with latestOnly per number of changes a week the one in force on the
	 * date and those starting later, else all of them.
	 */
	public ArrayList findAllGeneralPrices(int priceType, PersistentObject priceList, PersistentObject parentPO, Date date, Date endDate, boolean prices, boolean latestOnly) throws ServerArchipelException
	{
		date = orToday(date);
		Source src = generalSource(priceType, priceList.getID(), parentPO, !prices);
		ArrayList result = new ArrayList();
		java.util.Set<Long> inForce = new java.util.HashSet<Long>();
		// Rows come newest first, limited to starts on or before endDate, or all rows when endDate
		// is null.
		for ( Map<String, Object> row : rows(src, null, endDate, null) )
		{
			Date start = date(row, "STARTDATE");
			// A row starting after the date is a future price and is always kept.
			boolean later = start != null && start.after(date);
			// With latestOnly, of the rows already started only the newest per CHANGESPERWEEK is
			// kept. Tables without that column give 0 for every row, so one current row remains.
			if ( latestOnly && !later && !inForce.add(num(row, "CHANGESPERWEEK")) )
				continue;
			// Inserting at index 0 makes the result oldest first.
			result.add(0, prices ? toPrice(src, row, parentPO, priceList instanceof GeneralPriceList ? (GeneralPriceList) priceList : null)
					: toDiscount(src, row, parentPO, priceList instanceof GeneralDiscountList ? (GeneralDiscountList) priceList : null));
		}
		return result;
	}

	public ArrayList getAllCustomerDiscounts(int priceType, PersistentObject parentPO) throws ServerArchipelException
	{
		return ownPrices(priceType, parentPO, Boolean.TRUE);
	}

	public void saveAllCustomerDiscounts(int priceType, PersistentObject parentPO, List discounts) throws ServerArchipelException
	{
		// A null or empty list writes nothing.
		if ( discounts == null || discounts.isEmpty() )
			return;
		saveOwnRows(ownSource(priceType, parentPO, true), discounts, true);
	}

	public void deleteCustomerPrice(int priceType, GenericPrice price) throws ServerArchipelException
	{
		// Only customer wash, rent and sales prices know their owner. Without an owner the table
		// follows the type, then the price's class.
		PersistentObject owner = owner(price);
		String table = owner != null ? ownSource(priceType, owner, false).table : priceType == 5 ? "CUSTOMERWEIGHTPRICE"
				: priceType == 9 ? (hasImageCare() ? "CUSTOMERIMAGECAREPRICE" : "CUSTOMERINSURANCEPRICE") : tableOf(price);
		deleteRow(table, price.getID());
	}

	public void deleteCustomerDiscount(int priceType, GenericDiscount discount) throws ServerArchipelException
	{
		// The class wins over the type: a customer wash discount always deletes from
		// CUSTOMERWASHDISCOUNT.
		deleteRow(discount instanceof CustomerWashDiscount ? "CUSTOMERWASHDISCOUNT" : priceType == 5 ? "CUSTOMERWEIGHTDISCOUNT" : priceType == 1 ? "CUSTOMERWASHDISCOUNT" : "CUSTOMERRENTDISCOUNT", discount.getID());
	}

	/** Deletes a general price (price true) or discount (false) of a general list. */
	public void deleteGeneralPriceDiscount(int priceType, PersistentObject genericPriceDiscount, boolean price) throws ServerArchipelException
	{
		String table;
		// Type 5 means weight discounts and type 1 wash discounts; every other type means rent
		// discounts.
		if ( !price )
			table = priceType == 5 ? "GENERALWEIGHTDISCOUNT" : priceType == 1 ? "GENERALWASHDISCOUNT" : "GENERALRENTDISCOUNT";
		else
			table = generalTable(priceType);
		deleteRow(table, genericPriceDiscount.getID());
	}

	private static String generalTable(int priceType) throws ServerArchipelException
	{
		switch ( priceType )
		{
			case 1:
				return "GENERALWASHPRICE";
			case 2:
				return "GENERALRENTPRICE";
			case 3:
				return "GENERALREPLACEMENTPRICE";
			case 4:
				return "GENERALSALESPRICE";
			case 5:
				return "GENERALWEIGHTPRICE";
			case 6:
				return "GENERALREPAIRPRICE";
			case 9:
				return "GENERALINSURANCEPRICE";
			case 10:
				return "GENERALSPECIALCHARGEPRICE";
			case 12:
				return "GENERALBGPROTECTIONPRICE";
			default:
				// Types without a general price table throw.
				throw new ServerArchipelException("No general prices of type " + priceType);
		}
	}

	private static PersistentObject owner(GenericPrice price)
	{
		if ( price instanceof CustomerWashPrice )
			return ((CustomerWashPrice) price).getProductListPerCustomer();
		if ( price instanceof CustomerRentPrice )
			return ((CustomerRentPrice) price).getProductListPerCustomer();
		if ( price instanceof CustomerSalesPrice )
			return ((CustomerSalesPrice) price).getProductListPerCustomer();
		return null;
	}

	private static String tableOf(GenericPrice price)
	{
		if ( price instanceof CustomerWashPrice )
			return "CUSTOMERWASHPRICE";
		if ( price instanceof CustomerRentPrice )
			return "CUSTOMERRENTPRICE";
		return price instanceof CustomerSalesPrice ? "CUSTOMERSALESPRICE" : "CUSTOMERREPLACEMENTPRICE";
	}

	private static void deleteRow(String table, long id) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// Deleting an id that no longer exists is not an error here, unlike updates.
			stmt = con.prepareStatement("delete from " + table + " where " + table + "_ID = ?");
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Writes the owner's prices or discounts as their db flags say: 'I' inserted, 'U' updated, 'D'
	 * deleted (and taken out of the list); the owner columns come from the source, the changes a
	 * week, type of rent and wash price kind from the price.
	 */
	private static void saveOwnRows(Source src, List rows, boolean discounts) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		long sysUserID = ServerSessionMgr.getCurrentSysUserID();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			for ( Iterator it = rows.iterator(); it.hasNext();)
			{
				PersistentObject po = (PersistentObject) it.next();
				// The discounts flag decides the casts; a price passed as a discount fails here
				// and goes to the handler.
				char flag = discounts ? ((GenericDiscount) po).getDbFlag() : ((GenericPrice) po).getDbFlag();
				Date start = discounts ? ((GenericDiscount) po).getStartDate() : ((GenericPrice) po).getStartDate();
				double value = discounts ? ((GenericDiscount) po).getDiscount() : ((GenericPrice) po).getPrice();
				List<String> columns = new ArrayList<String>();
				List<Object> values = new ArrayList<Object>();
				// The column list is built for every row, even for rows that are then skipped.
				columns.add("STARTDATE");
				values.add(start);
				columns.add(src.valueColumn);
				values.add(value);
				// Changes a week and type of rent go with the price only for the customer rent
				// table. Other tables get them only as source keys, on insert.
				if ( po instanceof GenericRentPrice && src.table.equals("CUSTOMERRENTPRICE") )
				{
					columns.add("CHANGESPERWEEK");
					values.add(((GenericRentPrice) po).getChangesPerWeek());
					columns.add("TYPEOFRENT");
					values.add(((GenericRentPrice) po).getTypeOfRent());
				}
				if ( po instanceof GenericWashPrice && src.table.equals("CUSTOMERWASHPRICE") )
				{
					int kind = ((GenericWashPrice) po).getPriceType();
					columns.add("PRICETYPE");
					// A kind of 0 or less is stored as plain wash (1).
					values.add(kind > 0 ? kind : WASH);
				}
				columns.add("SYSTEMUSER_ID");
				values.add(sysUserID);
				columns.add("TIMESTAMP");
				// The same timestamp is written and then set on the object.
				Timestamp now = new Timestamp(System.currentTimeMillis());
				values.add(now);
				switch ( flag )
				{
					case 'D':
						deleteRow(src.table, po.getID());
						it.remove();
						// continue skips the restamping below; the deleted object is already out
						// of the list.
						continue;
					case 'I':
						stmt = con.prepareStatement("select SEQ_" + src.table + ".nextval from dual");
						rs = stmt.executeQuery();
						rs.next();
						long id = rs.getLong(1);
						DbUtils.close(rs, stmt);
						// Set to null so the finally block does not close the result set a second
						// time.
						rs = null;
						StringBuilder names = new StringBuilder(src.table + "_ID");
						StringBuilder marks = new StringBuilder("?");
						List<Object> all = new ArrayList<Object>();
						all.add(id);
						for ( int i = 0; i < src.columns.size(); i++ )
						{
							// A key column that the price also sets is written once, with the
							// price's value. A wash source keyed to kind 2 and a price of kind 1
							// inserts 1.
							if ( columns.contains(src.columns.get(i)) )
								continue;
							names.append(", ").append(src.columns.get(i));
							marks.append(", ?");
							// The source's key values tie the new row to its owner.
							all.add(src.values.get(i));
						}
						for ( int i = 0; i < columns.size(); i++ )
						{
							names.append(", ").append(columns.get(i));
							marks.append(", ?");
							all.add(values.get(i));
						}
						stmt = con.prepareStatement("insert into " + src.table + " (" + names + ") values (" + marks + ")");
						for ( int i = 0; i < all.size(); i++ )
							stmt.setObject(i + 1, all.get(i));
						stmt.executeUpdate();
						DbUtils.close(stmt);
						po.setID(id);
						break;
					case 'U':
						// An update writes only start, value, the price-specific columns, user and
						// timestamp; owner key columns stay as stored.
						StringBuilder set = new StringBuilder();
						for ( String column : columns )
							set.append(set.length() == 0 ? "" : ", ").append(column).append(" = ?");
						stmt = con.prepareStatement("update " + src.table + " set " + set + " where " + src.table + "_ID = ?");
						int index = 1;
						for ( Object v : values )
							stmt.setObject(index++, v);
						stmt.setLong(index, po.getID());
						if ( stmt.executeUpdate() == 0 )
							throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
						DbUtils.close(stmt);
						break;
					default:
						// Rows with any other flag are not written and not restamped.
						continue;
				}
				// Reached only after a successful insert or update.
				po.setSystemUserID(sysUserID);
				po.setTimestamp(now);
				if ( discounts )
					((GenericDiscount) po).setDbFlag('X');
				else
					((GenericPrice) po).setDbFlag('X');
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The price with a volume (quantity) scale: of the prices valid on the date, the one for the largest VOLUME not above qty. */
	public GenericPrice findPriceWithVolume(int priceType, PersistentObject po, Date date, int qty) throws ServerArchipelException
	{
		date = orToday(date);
		// Volume scales apply only to wash prices (type 1) of plpcs. Everything else is a plain
		// findPrice.
		if ( priceType != 1 || !(po instanceof ProductListPerCustomer) )
			return findPrice(priceType, po, date, false);
		ProductListPerCustomer plpc = (ProductListPerCustomer) po;
		for ( PriceListPerCustomer list : getAllActivePriceLists(customerOf(plpc), 1, date, PriceListPerCustomer.class) )
		{
			GeneralPriceList gpl = list.getGeneralPriceList();
			Source src = isGeneral(gpl) ? generalSource(1, gpl.getID(), plpc, false) : ownSource(1, plpc, false);
			// A missing VOLUME counts as 0, so such a row applies to any quantity of 0 or more.
			List<Map<String, Object>> rows = rows(src, null, date, "nvl(VOLUME, 0) <= ?", qty);
			GenericPrice best = null;
			long bestVolume = -1;
			// The largest volume not above qty wins across all start dates up to the date. Rows
			// come newest first and the test is strict, so among equal volumes the newest is kept.
			// With volumes 0, 10 and 50 and qty 30, the row for 10 wins.
			for ( Map<String, Object> row : rows )
			{
				long volume = num(row, "VOLUME");
				if ( volume > bestVolume )
				{
					bestVolume = volume;
					best = toPrice(src, row, plpc, isGeneral(gpl) ? gpl : null);
				}
			}
			// The first list with any matching row wins.
			if ( best != null )
				return best;
		}
		return null;
	}

	/** The customer's own wash price (and discount) of the wash price kind on the date; the discount goes to the plpc's current wash discount. */
	public GenericPrice findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean withPrice, boolean withDiscount, boolean onlyCustomerPrice, int washPriceType) throws ServerArchipelException
	{
		date = orToday(date);
		// The plpc's current wash discount is set even when withPrice is false. It is set to null
		// when there is none.
		if ( withDiscount )
		{
			Source dsrc = ownSource(1, plpc, true);
			List<Map<String, Object>> rows = rows(dsrc, null, date, null);
			plpc.setCurrentDiscount(1, rows.isEmpty() ? null : toDiscount(dsrc, rows.get(0), plpc, null));
		}
		if ( !withPrice )
			return null;
		// The exact kind given is asked for; washKind is not applied here.
		Source src = new Source("CUSTOMERWASHPRICE", "PRICE").key("PRODUCTLISTPERCUSTOMER_ID", plpc.getID()).key("PRICETYPE", washPriceType);
		GenericPrice price = first(src, plpc, null, date);
		// The fallback walks all active wash lists, the customer's own list included.
		if ( price == null && !onlyCustomerPrice )
			price = findWashPrice(washPriceType, customerOf(plpc).getID(), id(plpc.getProduct()), id(plpc.getSizeDefinition()), id(plpc.getFinishingMethod()), date, plpc.getID());
		return price;
	}

	/** The wash price of the kind (1 wash, 2 COG, 4 per article) for the product on the date from the customer's active wash price lists. */
	public GenericWashPrice findWashPrice(int washPriceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, long plpcID) throws ServerArchipelException
	{
		date = orToday(date);
		// The plpc is built from the ids, not read from the database, so found prices link to an
		// object holding only those ids.
		ProductListPerCustomer plpc = lookupPLPC(plpcID, customerID, productID, sizeDefinitionID, finishingMethodID);
		for ( PriceListPerCustomer list : getAllActivePriceLists(new Customer(customerID), 1, date, PriceListPerCustomer.class) )
		{
			GeneralPriceList gpl = list.getGeneralPriceList();
			// General prices are keyed by product, size and finishing method; own prices by the
			// plpc id only.
			Source src = isGeneral(gpl)
					? new Source("GENERALWASHPRICE", "PRICE").key("GENERALPRICELIST_ID", gpl.getID()).key("PRODUCT_ID", productID).key("SIZEDEFINITION_ID", sizeDefinitionID).key("FINISHINGMETHOD_ID", finishingMethodID)
					: new Source("CUSTOMERWASHPRICE", "PRICE").key("PRODUCTLISTPERCUSTOMER_ID", plpcID);
			// The kind narrows both tables.
			src.key("PRICETYPE", washPriceType);
			GenericPrice price = first(src, plpc, isGeneral(gpl) ? gpl : null, date);
			if ( price != null )
				return (GenericWashPrice) price;
		}
		return null;
	}

	private static ProductListPerCustomer lookupPLPC(long plpcID, long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
	{
		ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
		plpc.setCustomerID(customerID);
		plpc.setCustomer(new Customer(customerID));
		plpc.setProduct(new Product(productID));
		plpc.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		plpc.setFinishingMethod(new FinishingMethod(finishingMethodID));
		return plpc;
	}

	/** The wash prices of every kind valid on the date: per kind the first found in the customer's active wash price lists. */
	public ArrayList<GenericPrice> findWashPrices(ProductListPerCustomer plpc, Date date) throws ServerArchipelException
	{
		ArrayList<GenericPrice> prices = new ArrayList<GenericPrice>();
		// Kinds 1, 2 and 4 in that order. A kind without a price is left out, so a position in the
		// result does not tell the kind.
		for ( int kind : new int[] { WASH, WASH_COG, 4 } )
		{
			GenericWashPrice price = findWashPrice(kind, customerOf(plpc).getID(), id(plpc.getProduct()), id(plpc.getSizeDefinition()), id(plpc.getFinishingMethod()), date, plpc.getID());
			if ( price != null )
				prices.add(price);
		}
		return prices;
	}

	/** The sales prices of the product valid on the date, one from each active sales price list that has one. */
	public ArrayList<GenericPrice> findAllSalesPrices(ProductListPerCustomer plpc, Date date) throws ServerArchipelException
	{
		ArrayList<GenericPrice> prices = new ArrayList<GenericPrice>();
		for ( PriceListPerCustomer list : getAllActivePriceLists(customerOf(plpc), 4, orToday(date), PriceListPerCustomer.class) )
		{
			// Each list is asked on its own, so every list that has a price adds one, the
			// customer's own list included.
			GenericPrice price = findInLists(4, java.util.Collections.singletonList(list), plpc, orToday(date), false);
			if ( price != null )
				prices.add(price);
		}
		return prices;
	}

	/** True when a price of the type on the date is a special (size surcharge) price: its size billing group is set. */
	public boolean isSpecialPrice(ProductListPerCustomer plpc, Date date, double price, int priceType) throws ServerArchipelException
	{
		GenericPrice found = findPrice(priceType, plpc, date, false);
		// The found price must equal the given amount exactly; any other amount gives false.
		if ( found == null || found.getPrice() != price )
			return false;
		// Own rent prices are built without a size billing group, so they always give false.
		if ( found instanceof GenericRentPrice )
			return ((GenericRentPrice) found).getSizeBillingGroup() != null;
		if ( found instanceof GeneralSalesPrice )
			return ((GeneralSalesPrice) found).getSizeBillingGroup() != null;
		return found instanceof GeneralReplacementPrice && ((GeneralReplacementPrice) found).getSizeBillingGroup() != null;
	}

	// ---- rent prices per number of changes a week ----

	/** The rent prices rows (customer's own or of a general list) for the product, type of rent and number of changes (null: any). */
	private static Source rentSource(PriceListPerCustomer list, long plpcID, long productID, long sizeID, long fmID)
	{
		GeneralPriceList gpl = list.getGeneralPriceList();
		// A general list is keyed by product, size and finishing method, an own list by the plpc
		// id. Type of rent and changes a week are left to the callers.
		if ( isGeneral(gpl) )
			return new Source("GENERALRENTPRICE", "PRICE").key("GENERALPRICELIST_ID", gpl.getID()).key("PRODUCT_ID", productID).key("SIZEDEFINITION_ID", sizeID).key("FINISHINGMETHOD_ID", fmID);
		return new Source("CUSTOMERRENTPRICE", "PRICE").key("PRODUCTLISTPERCUSTOMER_ID", plpcID);
	}

	/** The plpc of the customer's product (size, finishing method) active on the date; 0 when none. */
	private static long plpcID(long customerID, long productID, long sizeID, long fmID, Date date) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// With overlapping plpcs, the one activated last is taken.
			stmt = con.prepareStatement("select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ?"
					+ " and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DATEACTIVE <= ? and DATEINACTIVE > ? order by DATEACTIVE desc");
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, fmID);
			stmt.setDate(5, date);
			stmt.setDate(6, date);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * The rent price of the type of rent for the number of changes a week on the date from the
	 * customer's active rent price lists. Without an exact price, findBestFit takes the price for the
	 * nearest higher number of changes (else the nearest lower); useSysSettingSetPricePerChange
	 * (prices set per change) takes the price for one change times the number of changes. fromWeb
	 * (wearer inventory, web) looks in the customer's own prices first.
	 */
	public GenericRentPrice findChangesPerWeekPrice(int rentType, int changesPerWeek, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean findBestFit, boolean useSysSettingSetPricePerChange, boolean fromWeb) throws ServerArchipelException
	{
		date = orToday(date);
		// 0 when no plpc is active on the date; the customer's own lists are then skipped below.
		long plpcID = plpcID(customerID, productID, sizeDefinitionID, finishingMethodID, date);
		ProductListPerCustomer plpc = lookupPLPC(plpcID, customerID, productID, sizeDefinitionID, finishingMethodID);
		// A copy, so sorting does not reorder the list that was returned.
		List<PriceListPerCustomer> lists = new ArrayList<PriceListPerCustomer>(getAllActivePriceLists(new Customer(customerID), 2, date, PriceListPerCustomer.class));
		if ( fromWeb )
			lists.sort((a, b) -> Boolean.compare(isGeneral(a.getGeneralPriceList()), isGeneral(b.getGeneralPriceList())));
		for ( PriceListPerCustomer list : lists )
		{
			Source src = rentSource(list, plpcID, productID, sizeDefinitionID, finishingMethodID);
			if ( src.table.equals("CUSTOMERRENTPRICE") && plpcID == 0 )
				continue;
			// A type of rent above 0 must match exactly here; rows without one do not qualify,
			// unlike in rentType().
			List<Map<String, Object>> rows = rows(src, null, date, rentType > 0 ? "TYPEOFRENT = ?" : null, rentType > 0 ? new Object[] { rentType } : new Object[0]);
			// The first list that gives a price wins.
			GenericRentPrice price = pickChanges(rows, src, plpc, list.getGeneralPriceList(), changesPerWeek, findBestFit, useSysSettingSetPricePerChange);
			if ( price != null )
				return price;
		}
		return null;
	}

	/** Of the rows (newest first), the price for the number of changes as findChangesPerWeekPrice describes. */
	private static GenericRentPrice pickChanges(List<Map<String, Object>> rows, Source src, PersistentObject owner, GeneralPriceList gpl, int changesPerWeek, boolean findBestFit, boolean perChange)
	{
		// The TreeMap keeps the numbers of changes sorted. Rows come newest first, so putIfAbsent
		// keeps the newest row per number.
		Map<Long, Map<String, Object>> current = new java.util.TreeMap<Long, Map<String, Object>>();
		for ( Map<String, Object> row : rows )
			current.putIfAbsent(num(row, "CHANGESPERWEEK"), row);
		Map<String, Object> row = current.get((long) changesPerWeek);
		// Per-change pricing goes before best fit: the price for one change times the number
		// asked. One change at 2.50 asked for 3 changes gives 7.50, with changes set to 3.
		if ( row == null && perChange && current.containsKey(1L) )
		{
			GenericRentPrice price = (GenericRentPrice) toPrice(src, current.get(1L), owner, isGeneral(gpl) ? gpl : null);
			// Only the returned object is changed; nothing is written.
			price.setPrice(price.getPrice() * changesPerWeek);
			price.setChangesPerWeek(changesPerWeek);
			return price;
		}
		if ( row == null && findBestFit && !current.isEmpty() )
		{
			// The nearest higher number is tried first, then the nearest lower. With rows for 1, 2
			// and 5, asking 3 gives 5, and asking 6 gives 5 as well.
			Long higher = ((java.util.TreeMap<Long, Map<String, Object>>) current).ceilingKey((long) changesPerWeek);
			Long lower = ((java.util.TreeMap<Long, Map<String, Object>>) current).floorKey((long) changesPerWeek);
			row = current.get(higher != null ? higher : lower);
		}
		// The cast needs a rent table; both sources from rentSource are rent tables.
		return row == null ? null : (GenericRentPrice) toPrice(src, row, owner, isGeneral(gpl) ? gpl : null);
	}

	/**
	 * The rent price for the number of changes a week valid on the date from the lists; with
	 * endDate only a price that starts after it (a change that comes into force after endDate).
	 */
	public GenericPrice findChangesPerWeekFuturePrice(int rentType, int changesPerWeek, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, List<PriceListPerCustomer> priceLists, Date endDate) throws ServerArchipelException
	{
		date = orToday(date);
		// A null list gives null.
		if ( priceLists == null )
			return null;
		long plpcID = plpcID(customerID, productID, sizeDefinitionID, finishingMethodID, date);
		ProductListPerCustomer plpc = lookupPLPC(plpcID, customerID, productID, sizeDefinitionID, finishingMethodID);
		for ( PriceListPerCustomer list : priceLists )
		{
			Source src = rentSource(list, plpcID, productID, sizeDefinitionID, finishingMethodID);
			// Only rows starting after endDate (any start when it is null) and on or before the
			// date, for the exact number of changes, newest first.
			List<Map<String, Object>> rows = rows(src, endDate, date, "CHANGESPERWEEK = ?", changesPerWeek);
			if ( !rows.isEmpty() )
				return toPrice(src, rows.get(0), plpc, isGeneral(list.getGeneralPriceList()) ? list.getGeneralPriceList() : null);
		}
		return null;
	}

	/**
	 * The rent prices of the plpc per number of changes a week from the first active rent price list
	 * that has any: per number the one in force on the date, and unless onlyCurrent also the later
	 * ones. matchExactCustomerFrequency keeps only the number of changes equal to the customer's
	 * delivery days a week.
	 */
	public ArrayList findChangesPerWeekPrices(ProductListPerCustomer plpc, Date date, boolean onlyCurrent, boolean matchExactCustomerFrequency) throws ServerArchipelException
	{
		date = orToday(date);
		// The customer's delivery days are counted only when asked. With none the count is 0, so
		// only prices for 0 changes match.
		Integer frequency = matchExactCustomerFrequency ? Integer.valueOf(customerFrequency(customerOf(plpc).getID())) : null;
		for ( PriceListPerCustomer list : getAllActivePriceLists(customerOf(plpc), 2, date, PriceListPerCustomer.class) )
		{
			ArrayList prices = changesPrices(list, plpc, date, onlyCurrent, frequency);
			// The first list that has any price wins, and the rest are not read.
			if ( !prices.isEmpty() )
				return prices;
		}
		return new ArrayList();
	}

	private ArrayList changesPrices(PriceListPerCustomer list, ProductListPerCustomer plpc, Date date, boolean onlyCurrent, Integer frequency) throws ServerArchipelException
	{
		Source src = rentSource(list, plpc.getID(), id(plpc.getProduct()), id(plpc.getSizeDefinition()), id(plpc.getFinishingMethod()));
		// onlyCurrent leaves out rows starting after the date; otherwise future prices are read
		// too.
		List<Map<String, Object>> rows = rows(src, null, onlyCurrent ? date : null, frequency != null ? "CHANGESPERWEEK = ?" : null, frequency != null ? new Object[] { frequency } : new Object[0]);
		java.util.TreeMap<Long, List<GenericPrice>> byChanges = new java.util.TreeMap<Long, List<GenericPrice>>();
		java.util.Set<Long> inForce = new java.util.HashSet<Long>();
		for ( Map<String, Object> row : rows )
		{
			long changes = num(row, "CHANGESPERWEEK");
			Date start = date(row, "STARTDATE");
			boolean later = start != null && start.after(date);
			// Per number of changes, only the newest row already in force and all later rows are
			// kept; older rows are dropped. With starts A < B <= date < C, B and C remain.
			if ( !later && !inForce.add(changes) )
				continue;
			// Inserting at index 0 puts each number's prices oldest first. The TreeMap orders the
			// numbers ascending.
			byChanges.computeIfAbsent(changes, k -> new ArrayList<GenericPrice>()).add(0, toPrice(src, row, plpc, isGeneral(list.getGeneralPriceList()) ? list.getGeneralPriceList() : null));
		}
		ArrayList prices = new ArrayList();
		for ( List<GenericPrice> perChanges : byChanges.values() )
			prices.addAll(perChanges);
		return prices;
	}

	/** The number of delivery days a week of the customer. */
	private static int customerFrequency(long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Distinct days, so a day listed twice counts once. A customer without delivery days
			// gives 0.
			stmt = con.prepareStatement("select count(distinct DAY_ID) from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/** The customer's own rent price of the plpc for the customer's number of delivery days a week, valid on the date; null when none. */
	public CustomerRentPrice findCustomerChangesPerWeekFrequency(ProductListPerCustomer plpc, Date date) throws ServerArchipelException
	{
		Source src = new Source("CUSTOMERRENTPRICE", "PRICE").key("PRODUCTLISTPERCUSTOMER_ID", plpc.getID());
		// Exact number of changes, any type of rent, the newest start on or before the date.
		List<Map<String, Object>> rows = rows(src, null, orToday(date), "CHANGESPERWEEK = ?", customerFrequency(customerOf(plpc).getID()));
		return rows.isEmpty() ? null : (CustomerRentPrice) toPrice(src, rows.get(0), plpc, null);
	}

	/** The rent prices per number of changes a week of the contract's rent price lists (GeneralPriceList or ContractPriceList), in force up to endDate. */
	public ArrayList<GenericPrice> findContractChangesPerWeekPrices(ArrayList contractPriceLists, ProductListPerCustomer plpc, Date endDate) throws ServerArchipelException
	{
		ArrayList<GenericPrice> prices = new ArrayList<GenericPrice>();
		// Prices are split into current and later ones relative to today.
		Date today = Date.valueOf(LocalDate.now());
		for ( Object o : contractPriceLists )
		{
			// Elements of other classes are skipped.
			GeneralPriceList gpl = o instanceof ContractPriceList ? ((ContractPriceList) o).getGeneralPriceList() : o instanceof GeneralPriceList ? (GeneralPriceList) o : null;
			// Only lists of type 0 or 2 are read.
			if ( !isGeneral(gpl) || (gpl.getPriceType() != 0 && gpl.getPriceType() != 2) )
				continue;
			// A wrapper holding only the general list, so rentSource keys the rows to it.
			PriceListPerCustomer list = new PriceListPerCustomer();
			list.setGeneralPriceList(gpl);
			for ( Object price : changesPrices(list, plpc, today, false, null) )
				if ( endDate == null || ((GenericPrice) price).getStartDate() == null || !((GenericPrice) price).getStartDate().after(endDate) )
					prices.add((GenericPrice) price);
		}
		return prices;
	}

	/** The customer's own replacement (type 3) or sales price of the product on the date; withSales asks the sales price when there is no replacement price. */
	public GenericPrice findCustomerReplacementSalesPrice(ProductListPerCustomer plpc, Date date, boolean withReplacement, boolean withSales, boolean starSize) throws ServerArchipelException
	{
		date = orToday(date);
		// The replacement price is asked for only with withReplacement; the sales price only when
		// that gives nothing.
		GenericPrice price = withReplacement ? first(byCustomerProduct("CUSTOMERREPLACEMENTPRICE", plpc), plpc, null, date) : null;
		if ( price == null && withSales )
			price = first(byCustomerProduct("CUSTOMERSALESPRICE", plpc), plpc, null, date);
		return price;
	}

	/** The general list's replacement price of the product on the date, else its sales price. */
	public GenericPrice findGeneralReplacementSalesPrice(GeneralPriceList gpl, ProductListPerCustomer plpc, Date date, boolean starSize) throws ServerArchipelException
	{
		// A null date means today. The sales price (type 4) is asked for only when there is no
		// replacement price (type 3).
		GenericPrice price = findGeneralPrice(3, gpl, plpc, date, starSize, false);
		return price != null ? price : findGeneralPrice(4, gpl, plpc, date, starSize, false);
	}

	// ---- contract release checks ----

	private boolean existsGeneral(int priceType, GeneralPriceList gpl, ProductListPerCustomer plpc, boolean notZero) throws ServerArchipelException
	{
		if ( !isGeneral(gpl) )
			return false;
		// Rows of every date count. Types without a general table give no rows, so the answer is
		// false.
		for ( Map<String, Object> row : rows(generalSource(priceType, gpl.getID(), plpc, false), null, null, null) )
			if ( !notZero || dbl(row, "PRICE") != 0 )
				return true;
		return false;
	}

	/** The general rent price of the product in the list on the date (any date when null), or -999 when there is none. */
	public double getGeneralRentPriceForReleaseProduct(GeneralPriceList gpl, ProductListPerCustomer plpc, Date date, boolean starSize, boolean onlyExactChanges) throws ServerArchipelException
	{
		if ( !isGeneral(gpl) )
			return -999d;
		// With a date, the price in force on it (star size when asked).
		GenericPrice price = date == null ? null : findGeneralPrice(2, gpl, plpc, date, starSize, onlyExactChanges);
		if ( date == null )
		{
			// Without a date, the newest start of any date is taken, a future one included.
			List<Map<String, Object>> rows = rows(generalSource(2, gpl.getID(), plpc, false), null, null, null);
			return rows.isEmpty() ? -999d : dbl(rows.get(0), "PRICE");
		}
		return price == null ? -999d : price.getPrice();
	}

	public boolean existsGeneralWashPriceForReleaseContractProduct(GeneralPriceList gpl, ProductListPerCustomer plpc) throws ServerArchipelException
	{
		return existsGeneral(1, gpl, plpc, false);
	}

	public boolean existsGeneralReplacePriceForReleaseProduct(GeneralPriceList gpl, ProductListPerCustomer plpc) throws ServerArchipelException
	{
		return existsGeneral(3, gpl, plpc, false);
	}

	public boolean existsAndNotZeroGeneralSalesPriceForReleasedContractProduct(GeneralPriceList gpl, ProductListPerCustomer plpc) throws ServerArchipelException
	{
		return existsGeneral(4, gpl, plpc, true);
	}

	/** True when the contract's emblem template line has an emblem price (type 7) on the date (any date when null). */
	public boolean existsGeneralEmblemPriceForEmblemTemplateLine(GeneralPriceList gpl, ContractEmbTempLine line, Date date) throws ServerArchipelException
	{
		// A null date takes the newest price of any date. onlyCustomerPrice is true, but emblem
		// prices have no general price to look in.
		return line != null && findPrice(7, line, date, true) != null;
	}

	/** True when the contract's emblem template line has a sales price (type 4) on the date (any date when null). */
	public boolean existsGeneralEmblemSalesPrice(GeneralPriceList gpl, ContractEmbTempLine line, Date date) throws ServerArchipelException
	{
		return line != null && findPrice(4, line, date, true) != null;
	}

	// ---- price list priorities ----

	/** Per price type the priority of the customer's own price list (one without general list) active on the date. */
	public Hashtable getSpecificPriceListPriorities(long customerID, Date date) throws ServerArchipelException
	{
		return priorities("PRICELISTPERCUSTOMER", "GENERALPRICELIST_ID", customerID, date);
	}

	public Hashtable getSpecificDiscountListPriorities(long customerID, Date date) throws ServerArchipelException
	{
		return priorities("DISCOUNTLISTPERCUSTOMER", "GENERALDISCOUNTLIST_ID", customerID, date);
	}

	/** The priority of the customer's own price list of the type active on the date; -1 when none. */
	public int getSpecificPriceListPriority(long customerID, int priceType, Date date) throws ServerArchipelException
	{
		Object priority = getSpecificPriceListPriorities(customerID, date).get(Integer.valueOf(priceType));
		// Keys are Integer price types; the value is the lowest priority number.
		return priority == null ? -1 : ((Integer) priority).intValue();
	}

	private static Hashtable priorities(String table, String listColumn, long customerID, Date date) throws ServerArchipelException
	{
		Hashtable<Integer, Integer> priorities = new Hashtable<Integer, Integer>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only the customer's own lists count (no general list, or id 0). With several, the
			// lowest priority number per type wins.
			stmt = con.prepareStatement("select PRICETYPE, min(PRIORITY) from " + table + " where CUSTOMER_ID = ? and nvl(" + listColumn
					+ ", 0) = 0 and DATEACTIVE <= ? and DATEINACTIVE > ? group by PRICETYPE");
			stmt.setLong(1, customerID);
			stmt.setDate(2, orToday(date));
			stmt.setDate(3, orToday(date));
			rs = stmt.executeQuery();
			while ( rs.next() )
				priorities.put(rs.getInt(1), rs.getInt(2));
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return priorities;
	}

	// ---- size surcharge (special size) prices ----

	public boolean hasChargeSpecialSize()
	{
		return systemSettingsAndModulesMgr != null && systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE);
	}

	public boolean shouldChargeSpecialRentPrice(long customerID) throws ServerArchipelException
	{
		// The customer's flag is read first; the system setting is read only when the flag is set.
		return usesSurcharge(customerID) && PriceTypeBySSChargeSpecialSize.isForRentPrice(sizeSpecialChargeOptions());
	}

	public boolean shouldChargeSpecialReplacementPrice(long customerID) throws ServerArchipelException
	{
		return usesSurcharge(customerID) && PriceTypeBySSChargeSpecialSize.isForReplacementPrice(sizeSpecialChargeOptions());
	}

	public boolean shouldChargeSpecialSalesPrice(long customerID) throws ServerArchipelException
	{
		return usesSurcharge(customerID) && PriceTypeBySSChargeSpecialSize.isForSalesPrice(sizeSpecialChargeOptions());
	}

	private int sizeSpecialChargeOptions() throws ServerArchipelException
	{
		return systemSettingsAndModulesMgr.getIntSettingValue("SIZESPECIALCHARGEOPTIONS");
	}

	/** The customer's "use product size surcharge pricing" flag. */
	private static boolean usesSurcharge(long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement("select USEPRODSIZESURCHARGEPRICING from CUSTOMER where CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// Only "Y" counts; an unknown customer gives false.
			return rs.next() && "Y".equals(rs.getString(1));
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/** The general prices of the same list, product and start date as the (star size) parent price for the other sizes: its size surcharge prices. */
	public ArrayList getGeneralSizeSpecialPricesForToolTip(int priceType, GenericPrice parentPrice) throws ServerArchipelException
	{
		ArrayList prices = new ArrayList();
		GeneralPriceList gpl;
		Product product;
		long sizeID;
		// Only general rent, sales and replacement prices have size surcharge prices; other prices
		// give an empty list.
		if ( parentPrice instanceof GeneralRentPrice )
		{
			gpl = ((GeneralRentPrice) parentPrice).getGeneralPriceList();
			product = ((GeneralRentPrice) parentPrice).getProduct();
			// A price without a size gives 0, and the condition then leaves out only size id 0.
			sizeID = id(((GeneralRentPrice) parentPrice).getSizeDefinition());
		}
		else if ( parentPrice instanceof GeneralSalesPrice )
		{
			gpl = ((GeneralSalesPrice) parentPrice).getGeneralPriceList();
			product = ((GeneralSalesPrice) parentPrice).getProduct();
			sizeID = id(((GeneralSalesPrice) parentPrice).getSizeDefinition());
		}
		else if ( parentPrice instanceof GeneralReplacementPrice )
		{
			gpl = ((GeneralReplacementPrice) parentPrice).getGeneralPriceList();
			product = ((GeneralReplacementPrice) parentPrice).getProduct();
			sizeID = id(((GeneralReplacementPrice) parentPrice).getSizeDefinition());
		}
		else
			return prices;
		// Without a list or a product there is nothing to match.
		if ( gpl == null || product == null )
			return prices;
		// generalTable throws for a type without a general table.
		Source src = new Source(generalTable(priceType), "PRICE").key("GENERALPRICELIST_ID", gpl.getID()).key("PRODUCT_ID", product.getID());
		// Same list, product and exact start date, other sizes only, and only rows with a size
		// billing group.
		for ( Map<String, Object> row : rows(src, null, null, "SIZEDEFINITION_ID <> ? and SIZEBILLINGGROUP_ID is not null and STARTDATE = ?", sizeID, parentPrice.getStartDate()) )
			prices.add(toPrice(src, row, null, gpl));
		return prices;
	}

	// ---- COG (cost of goods) wash prices ----

	/** True when any wash price of the COG kind is defined. */
	public boolean isWashCOGPriceDefined() throws ServerArchipelException
	{
		// Any COG row counts, in any list, for any customer and any date. The customer table is
		// read only when the general table has none.
		return !rows(new Source("GENERALWASHPRICE", "PRICE").key("PRICETYPE", WASH_COG), null, null, null).isEmpty()
				|| !rows(new Source("CUSTOMERWASHPRICE", "PRICE").key("PRICETYPE", WASH_COG), null, null, null).isEmpty();
	}

	/** The products with a COG wash price in the customer's active wash price lists (all lists when filterForInternalCalcAndBatchJob), by code. */
	public List<Product> getAllProductsWithCOGPrice(long customerID, boolean filterForInternalCalcAndBatchJob) throws ServerArchipelException
	{
		String sql = "select distinct P.PRODUCT_ID, P.CODE from PRODUCT P, GENERALWASHPRICE GWP where GWP.PRODUCT_ID = P.PRODUCT_ID and GWP.PRICETYPE = ?"
				+ (filterForInternalCalcAndBatchJob ? "" : " and GWP.GENERALPRICELIST_ID in (select GENERALPRICELIST_ID from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = 1 and DATEACTIVE <= ? and DATEINACTIVE > ?)")
				+ " order by P.CODE";
		List<Product> products = new ArrayList<Product>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(sql);
			stmt.setInt(1, WASH_COG);
			// Customer and dates are bound only when the subquery is part of the statement.
			if ( !filterForInternalCalcAndBatchJob )
			{
				Date today = Date.valueOf(LocalDate.now());
				stmt.setLong(2, customerID);
				stmt.setDate(3, today);
				stmt.setDate(4, today);
			}
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				Product product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));
				products.add(product);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return products;
	}

	/** The sizes of the product with a COG wash price, by code. */
	public ArrayList getAllSizesWithCOGPrice(long productID) throws ServerArchipelException
	{
		ArrayList sizes = new ArrayList();
		// Only the id is returned; CODE only orders the rows.
		for ( long[] pair : cogKeys("SIZEDEFINITION", "GWP.PRODUCT_ID = ?", productID) )
			sizes.add(new SizeDefinition(pair[0]));
		return sizes;
	}

	/** The finishing methods of the product and size with a COG wash price, by code. */
	public ArrayList getAllFinMethodsWithCOGPrice(long productID, long sizeDefID) throws ServerArchipelException
	{
		ArrayList methods = new ArrayList();
		for ( long[] pair : cogKeys("FINISHINGMETHOD", "GWP.PRODUCT_ID = ? and GWP.SIZEDEFINITION_ID = ?", productID, sizeDefID) )
			methods.add(new FinishingMethod(pair[0]));
		return methods;
	}

	private static List<long[]> cogKeys(String table, String where, Object... values) throws ServerArchipelException
	{
		List<long[]> keys = new ArrayList<long[]>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Table names come only from the callers in this class. The values are bound from
			// index 2, after the kind.
			stmt = con.prepareStatement("select distinct T." + table + "_ID, T.CODE from " + table + " T, GENERALWASHPRICE GWP where GWP." + table
					+ "_ID = T." + table + "_ID and GWP.PRICETYPE = ? and " + where + " order by T.CODE");
			stmt.setInt(1, WASH_COG);
			for ( int i = 0; i < values.length; i++ )
				stmt.setObject(i + 2, values[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
				keys.add(new long[] { rs.getLong(1) });
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return keys;
	}

	// ---- insurance, budget protection and repair prices ----

	/** The insurance (image care with that module) price of the product on the date: the customer's own, else from the active insurance price lists. */
	public GenericPrice findInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean hasImageCare) throws ServerArchipelException
	{
		date = orToday(date);
		// The customer's own price, keyed by customer, product and size (not finishing method),
		// goes before every list.
		Source own = new Source(hasImageCare ? "CUSTOMERIMAGECAREPRICE" : "CUSTOMERINSURANCEPRICE", "PRICE").key("CUSTOMER_ID", customerID).key("PRODUCT_ID", productID)
				.key("SIZEDEFINITION_ID", sizeDefinitionID);
		GenericPrice price = first(own, null, null, date);
		if ( price != null )
			return price;
		for ( PriceListPerCustomer list : getAllActivePriceLists(new Customer(customerID), 9, date, PriceListPerCustomer.class) )
		{
			// Lists without a general list are skipped, because the customer's own price was
			// already looked at above.
			if ( !isGeneral(list.getGeneralPriceList()) )
				continue;
			price = first(new Source("GENERALINSURANCEPRICE", "PRICE").key("GENERALPRICELIST_ID", list.getGeneralPriceList().getID()).key("PRODUCT_ID", productID)
					.key("SIZEDEFINITION_ID", sizeDefinitionID), null, list.getGeneralPriceList(), date);
			if ( price != null )
				return price;
		}
		return null;
	}

	/** Budget protection prices are price type 12. */
	private static final int BUDGET_PROTECTION = 12;

	/** The budget protection price of the product for the price component on the date: the customer's own, else from the active lists. */
	public GenericPrice findBudgetProtectionPrice(long customerID, long productID, long sizeDefinitionID, int priceComponent, Date date) throws ServerArchipelException
	{
		date = orToday(date);
		// The customer's own price for the component goes before every list.
		GenericPrice price = first(new Source("CUSTOMERBGPROTECTIONPRICE", "PRICE").key("CUSTOMER_ID", customerID).key("PRODUCT_ID", productID)
				.key("SIZEDEFINITION_ID", sizeDefinitionID).key("PRICECOMPONENT", priceComponent), null, null, date);
		if ( price != null )
			return price;
		for ( PriceListPerCustomer list : getAllActivePriceLists(new Customer(customerID), BUDGET_PROTECTION, date, PriceListPerCustomer.class) )
		{
			// Lists without a general list are skipped, because the customer's own price was
			// already looked at above.
			if ( !isGeneral(list.getGeneralPriceList()) )
				continue;
			price = first(new Source("GENERALBGPROTECTIONPRICE", "PRICE").key("GENERALPRICELIST_ID", list.getGeneralPriceList().getID()).key("PRODUCT_ID", productID)
					.key("SIZEDEFINITION_ID", sizeDefinitionID).key("PRICECOMPONENT", priceComponent), null, list.getGeneralPriceList(), date);
			if ( price != null )
				return price;
		}
		return null;
	}

	/** All the customer's own budget protection prices of the plpc's product and size (or of the customer) for the price component, oldest first. */
	public ArrayList getAllBudgetProtectionCustomerPrices(PersistentObject parentPO, int priceComponent) throws ServerArchipelException
	{
		Source src = new Source("CUSTOMERBGPROTECTIONPRICE", "PRICE").key("PRICECOMPONENT", priceComponent);
		// A plpc narrows by customer, product and size. Any other owner's id is used as the
		// customer id.
		if ( parentPO instanceof ProductListPerCustomer )
		{
			ProductListPerCustomer plpc = (ProductListPerCustomer) parentPO;
			src.key("CUSTOMER_ID", customerOf(plpc).getID()).key("PRODUCT_ID", id(plpc.getProduct())).key("SIZEDEFINITION_ID", id(plpc.getSizeDefinition()));
		}
		else
			src.key("CUSTOMER_ID", parentPO.getID());
		ArrayList prices = new ArrayList();
		// Rows come newest first; inserting at index 0 makes the result oldest first. No end dates
		// are set.
		for ( Map<String, Object> row : rows(src, null, null, null) )
			prices.add(0, toPrice(src, row, parentPO, null));
		return prices;
	}

	/** The customer's own budget protection prices matching the criteria (CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICECOMPONENT as equal conditions). */
	public List<GenericPrice> getAllBudgetProtectionPriceForCustomer(SelectionCriteria sc) throws ServerArchipelException
	{
		Source src = new Source("CUSTOMERBGPROTECTIONPRICE", "PRICE");
		for ( String field : new String[] { "CUSTOMER_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "PRICECOMPONENT" } )
		{
			// The upper-case field name is tried first, then the lower-case one. Fields absent
			// from the criteria are not filtered; null criteria read every row.
			SelectionCriteria.ConditionObject co = sc == null ? null : sc.getConditionForField(field);
			if ( co == null && sc != null )
				co = sc.getConditionForField(field.toLowerCase());
			if ( co != null )
				src.key(field, co.value);
		}
		List<GenericPrice> prices = new ArrayList<GenericPrice>();
		for ( Map<String, Object> row : rows(src, null, null, null) )
			prices.add(0, toPrice(src, row, null, null));
		return prices;
	}

	/** The repair price of the repair type on the date from the first of the lists that has one (the customer's own for a list without general list). */
	public GenericRepairPrice findRepairPrice(List<PriceListPerCustomer> priceLists, RepairType repairType, Customer customer, Date date) throws ServerArchipelException
	{
		if ( priceLists == null || repairType == null )
			return null;
		for ( PriceListPerCustomer list : priceLists )
		{
			GeneralPriceList gpl = list.getGeneralPriceList();
			// A general list's repair prices are keyed by list, own ones by customer; both by
			// repair type.
			Source src = isGeneral(gpl) ? new Source("GENERALREPAIRPRICE", "PRICE").key("GENERALPRICELIST_ID", gpl.getID())
					: new Source("CUSTOMERREPAIRPRICE", "PRICE").key("CUSTOMER_ID", customer.getID());
			src.key("REPAIRTYPE_ID", repairType.getID());
			// A null date means today.
			GenericPrice price = first(src, null, isGeneral(gpl) ? gpl : null, orToday(date));
			if ( price != null )
				return (GenericRepairPrice) price;
		}
		return null;
	}

	// ---- contract prices ----

	/** The special charge's prices in the contract's special charge (type 10) price lists, oldest first. */
	public ArrayList getAllContractSpecialChargePrices(ContractSpecialCharge contractSpecialCharge) throws ServerArchipelException
	{
		ArrayList prices = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// All start dates of all the contract's special charge lists, regardless of the
			// contract price lists' own dates. Ordered by priority, then oldest first.
			stmt = con.prepareStatement("select GSCP.GENERALSPECIALCHARGEPRICE_ID, GSCP.GENERALPRICELIST_ID, GSCP.STARTDATE, GSCP.PRICE, GSCP.PERCENTAGE,"
					+ " GSCP.MINIMUMAMOUNT, GSCP.MAXIMUMAMOUNT, GSCP.SYSTEMUSER_ID, GSCP.TIMESTAMP from GENERALSPECIALCHARGEPRICE GSCP, CONTRACTPRICELIST CPL"
					+ " where CPL.CONTRACT_ID = ? and CPL.PRICETYPE = ? and GSCP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID and GSCP.SPECIALCHARGE_ID = ?"
					+ " order by CPL.PRIORITY, GSCP.STARTDATE");
			stmt.setLong(1, contractSpecialCharge.getContractID());
			stmt.setInt(2, 10);
			stmt.setLong(3, contractSpecialCharge.getID());
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				GenericSpecialChargePrice price = new GenericSpecialChargePrice(rs.getLong(1));
				price.setGeneralPriceList(new GeneralPriceList(rs.getLong(2)));
				price.setStartDate(rs.getDate(3));
				price.setPrice(rs.getDouble(4));
				price.setPercentage(rs.getDouble(5));
				price.setMinimumAmount(rs.getDouble(6));
				price.setMaximumAmount(rs.getDouble(7));
				price.setSystemUserID(rs.getLong(8));
				price.setTimestamp(rs.getTimestamp(9));
				price.setDbFlag('X');
				prices.add(price);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return prices;
	}

	/**
	 * Stores the prices of the contract's general price list of the type as their db flags say
	 * ('I', 'U', 'D'); the list must exist (the contract price list links it). Returns that
	 * contract price list.
	 */
	public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, List prices) throws ServerArchipelException
	{
		ContractPriceList cpl = Main.<IPDContractPriceList> getBean(IPDContractPriceList.class).getGeneralPriceListForContract(priceType, contract, false);
		// Throws before anything is written when the contract has no general list of the type.
		if ( cpl == null || !isGeneral(cpl.getGeneralPriceList()) )
			throw new ServerArchipelException("The contract has no general price list of type " + priceType);
		// Nothing to write, but the list is still returned.
		if ( prices == null || prices.isEmpty() )
			return cpl;
		long gplID = cpl.getGeneralPriceList().getID();
		for ( Iterator it = prices.iterator(); it.hasNext();)
		{
			GenericPrice price = (GenericPrice) it.next();
			// A new source per price, so the key columns come from that price.
			Source src = new Source(generalTable(priceType), "PRICE").key("GENERALPRICELIST_ID", gplID);
			// A null product, size or group drops its column, and the insert then does not write
			// it.
			if ( price instanceof GeneralRentPrice )
				src.key("PRODUCT_ID", id(((GeneralRentPrice) price).getProduct())).key("SIZEDEFINITION_ID", id(((GeneralRentPrice) price).getSizeDefinition()))
						.key("SIZEBILLINGGROUP_ID", id(((GeneralRentPrice) price).getSizeBillingGroup()));
			else if ( price instanceof GeneralWashPrice )
				src.key("PRODUCT_ID", id(((GeneralWashPrice) price).getProduct())).key("SIZEDEFINITION_ID", id(((GeneralWashPrice) price).getSizeDefinition()));
			else if ( price instanceof GeneralSalesPrice )
				src.key("PRODUCT_ID", id(((GeneralSalesPrice) price).getProduct())).key("SIZEDEFINITION_ID", id(((GeneralSalesPrice) price).getSizeDefinition()))
						.key("SIZEBILLINGGROUP_ID", id(((GeneralSalesPrice) price).getSizeBillingGroup()));
			else if ( price instanceof GeneralReplacementPrice )
				src.key("PRODUCT_ID", id(((GeneralReplacementPrice) price).getProduct())).key("SIZEDEFINITION_ID", id(((GeneralReplacementPrice) price).getSizeDefinition()))
						.key("SIZEBILLINGGROUP_ID", id(((GeneralReplacementPrice) price).getSizeBillingGroup()));
			else if ( price instanceof GeneralBgProtectionPrice )
				src.key("PRODUCT_ID", id(((GeneralBgProtectionPrice) price).getProduct())).key("SIZEDEFINITION_ID", id(((GeneralBgProtectionPrice) price).getSizeDefinition()));
			// Changes a week, type of rent and the wash kind are source keys here. They are
			// written on insert only; an update keeps the stored values.
			if ( price instanceof GenericRentPrice )
				src.key("CHANGESPERWEEK", ((GenericRentPrice) price).getChangesPerWeek()).key("TYPEOFRENT", ((GenericRentPrice) price).getTypeOfRent());
			if ( price instanceof GenericWashPrice )
				src.key("PRICETYPE", ((GenericWashPrice) price).getPriceType() > 0 ? ((GenericWashPrice) price).getPriceType() : WASH);
			// A one-element list lets saveOwnRows remove a deleted price, which shows as an empty
			// list.
			List one = new ArrayList();
			one.add(price);
			saveOwnRows(src, one, false);
			// A deleted price also leaves the caller's list.
			if ( one.isEmpty() )
				it.remove();
		}
		return cpl;
	}
}
