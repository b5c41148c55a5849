package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import obvatia.bl.PersistentObject;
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

/**
 * Finds, lists and stores the prices of emblem templates (type 8) and emblem template lines
 * (type 7 emblem price, type 4 sales price), of customers and of contracts. A price row holds a
 * start date; it applies from then until the next row of the same owner starts. Also finds a
 * customer's active price lists and the special charge (type 10) prices of customers and contracts.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class PricesPDHelper
{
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
		PriceTable pt = priceTable(priceType, parentPO, isContractOwner(parentPO));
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
		PriceTable pt = priceTable(priceType, parentPO, isContractOwner(parentPO));
		String sql = "select " + pt.table + "_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP from " + pt.table
				+ " where " + pt.parentColumn + " = ?" + (date != null ? " and STARTDATE <= ?" : "") + " order by STARTDATE desc";
		ArrayList<GenericPrice> prices = select(pt, parentPO, sql, date);
		return prices.isEmpty() ? null : prices.get(0);
	}

	/** Writes the prices of the owner as their db flags say; the owner's own tables (customer or contract) follow the owner. */
	public void saveAllCustomerPrices(int priceType, PersistentObject parentPO, List prices) throws ServerArchipelException
	{
		saveAllCustomerPrices(priceType, parentPO, prices, isContractOwner(parentPO));
	}

	/**
	 * Writes the prices of the owner as their db flags say: 'I' inserted, 'U' updated, 'D' deleted
	 * (and taken out of the list); others are left alone. contractPrices stores them in the
	 * contract's price tables.
	 */
	public void saveAllCustomerPrices(int priceType, PersistentObject parentPO, List prices, boolean contractPrices) throws ServerArchipelException
	{
		if ( prices == null || prices.isEmpty() )
			return;
		PriceTable pt = priceTable(priceType, parentPO, contractPrices);
		Connection con = Transaction.getConnection();
		long sysUserID = ServerSessionMgr.getCurrentSysUserID();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			for ( Iterator it = prices.iterator(); it.hasNext();)
			{
				GenericPrice price = (GenericPrice) it.next();
				Timestamp now = new Timestamp(System.currentTimeMillis());
				switch ( price.getDbFlag())
				{
					case 'D':
						stmt = con.prepareStatement("delete from " + pt.table + " where " + pt.table + "_ID = ?");
						stmt.setLong(1, price.getID());
						stmt.executeUpdate();
						DbUtils.close(stmt);
						it.remove();
						break;
					case 'I':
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
						if ( stmt.executeUpdate() == 0 )
							throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
						DbUtils.close(stmt);
						updated(price, sysUserID, now);
						break;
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
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The price lists (PriceListPerCustomer) or discount lists (DiscountListPerCustomer) of the
	 * customer for the price type that are active on the date (DATEACTIVE <= date < DATEINACTIVE),
	 * highest priority (lowest number) first.
	 */
	public <T extends PersistentObject> List<T> getAllActivePriceLists(Customer customer, int priceType, Date date, Class<T> priceListClass) throws ServerArchipelException
	{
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
			stmt = con.prepareStatement("select " + table + "_ID, " + listColumn + ", PRIORITY, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP"
					+ (discounts ? "" : ", PRICECOEFFICIENT, PRICEINDEXCODE, PRICEUPDATELOCKDATE") + " from " + table
					+ " where CUSTOMER_ID = ? and PRICETYPE = ? and DATEACTIVE <= ? and DATEINACTIVE > ? order by PRIORITY, " + table + "_ID");
			stmt.setLong(1, customer.getID());
			stmt.setInt(2, priceType);
			stmt.setDate(3, date);
			stmt.setDate(4, date);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				PersistentObject list;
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
		if ( priceLists == null )
			return null;
		for ( PriceListPerCustomer priceList : priceLists )
		{
			GeneralPriceList gpl = priceList.getGeneralPriceList();
			GenericSpecialChargePrice price = gpl == null || gpl.getID() == 0
					? selectSpecialChargePrice("CUSTOMERSPECIALCHARGEPRICE", "CUSTOMER_ID", customer.getID(), specialCharge.getID(), date)
					: selectSpecialChargePrice("GENERALSPECIALCHARGEPRICE", "GENERALPRICELIST_ID", gpl.getID(), specialCharge.getID(), date);
			if ( price != null )
			{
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
		Date today = Date.valueOf(LocalDate.now());
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> generalPriceListIDs = new ArrayList<Long>();
		try
		{
			stmt = con.prepareStatement("select CPL.GENERALPRICELIST_ID from CONTRACTPRICELIST CPL, CONTRACT C"
					+ " where C.CODE = ? and CPL.CONTRACT_ID = C.CONTRACT_ID and CPL.PRICETYPE = ?"
					+ " and CPL.STARTDATE <= ? and CPL.ENDDATE > ? order by CPL.PRIORITY");
			stmt.setString(1, contractCode);
			stmt.setInt(2, 10);
			stmt.setDate(3, today);
			stmt.setDate(4, today);
			rs = stmt.executeQuery();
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

	private static void updated(GenericPrice price, long sysUserID, Timestamp now)
	{
		price.setSystemUserID(sysUserID);
		price.setTimestamp(now);
		price.setDbFlag('X');
	}

	private static boolean isContractOwner(PersistentObject parentPO)
	{
		return parentPO instanceof ContractEmbTempLine || parentPO instanceof ContractEmbTemp;
	}

	/** Type 8: emblem template prices; type 7: emblem template line prices; type 4: emblem template line sales prices. */
	private static PriceTable priceTable(int priceType, PersistentObject parentPO, boolean contractPrices) throws ServerArchipelException
	{
		if ( priceType == 8 && parentPO instanceof EmblemTemplate )
			return contractPrices ? new PriceTable("CONTRACTEMBTEMPPRICE", "CONTRACTEMBTEMP_ID") : new PriceTable("EMBLEMTEMPLATEPRICE", "EMBLEMTEMPLATE_ID");
		if ( priceType == 7 && parentPO instanceof EmblemTemplateLine )
			return contractPrices ? new PriceTable("CONTRACTEMBTEMPLINEPRICE", "CONTRACTEMBTEMPLINE_ID") : new PriceTable("EMBLEMTEMPLATELINEPRICE", "EMBLEMTEMPLATELINE_ID");
		if ( priceType == 4 && parentPO instanceof EmblemTemplateLine )
			return contractPrices ? new PriceTable("CONTRACTEMBTEMPLINESALESPRICE", "CONTRACTEMBTEMPLINE_ID") : new PriceTable("EMBLEMTEMPLATELINESALESPRICE", "EMBLEMTEMPLATELINE_ID");
		throw new ServerArchipelException("No prices of type " + priceType + " for " + (parentPO == null ? "no owner" : parentPO.getClass().getSimpleName()));
	}

	private static ArrayList<GenericPrice> select(PriceTable pt, PersistentObject parentPO, String sql, Date date) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GenericPrice> prices = new ArrayList<GenericPrice>();
		try
		{
			stmt = con.prepareStatement(sql);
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
}
