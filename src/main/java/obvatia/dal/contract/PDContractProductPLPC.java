/*
 * Reads and writes the CONTRACTPRODUCTPLPC rows that link contract products to customers' product
 * list lines, all through the connection from Transaction.getConnection. The inherited create,
 * store and loadInfo hooks bind the CREATE, STORE and LOAD statements set up in the constructor,
 * with both ids as the key. Removal by contract and customer, and removeExpiredContractProduct, go
 * through the private execute helper. The query methods compare lines and contract customers with
 * the current local date, so their results can change from day to day while the stored data stays
 * the same.
 */
package obvatia.dal.contract;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractProductPLPC;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractProductPLPC;
import obvatia.dto.contract.DTOPLPCForLinkingToContract;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * Persistence delegate for ContractProductPLPC (CONTRACTPRODUCTPLPC): the links of customers'
 * product list lines to the contract products they come from. A link is the pair contract product
 * (the object's id) and product list line; remove(id) removes all links of the contract product.
 */
@Repository
public class PDContractProductPLPC extends PersistenceDelegate<ContractProductPLPC> implements IPDContractProductPLPC
{
	/** a contract customer (of the contract product's contract and the line's customer) is active on the date */
	private static final String ACTIVE_CONTRACT_CUSTOMER = "select 1 from CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC, PRODUCTLISTPERCUSTOMER PLPC"
			+ " where CP.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID and CC.CONTRACT_ID = CP.CONTRACT_ID"
			+ " and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID";

	public PDContractProductPLPC()
	{
		TABLENAME = "CONTRACTPRODUCTPLPC";
		// Only the contract product id is named as the key column, while STORE and LOAD match on
		// both ids; REMOVE therefore deletes every link of that contract product.
		TABLENAME_ID = "CONTRACTPRODUCT_ID";
		CREATE = "insert into CONTRACTPRODUCTPLPC (CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update CONTRACTPRODUCTPLPC set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ? and PRODUCTLISTPERCUSTOMER_ID = ?";
		LOAD = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTPLPC where CONTRACTPRODUCT_ID = ? and PRODUCTLISTPERCUSTOMER_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTPLPC where CONTRACTPRODUCT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ContractProductPLPC po, long sysUserID) throws Exception
	{
		// The link has no generated id: the contract product id is bound as it is and returned,
		// and po.getPlpc() must be non-null here, unlike in loadInfo.
		stmt.setLong(1, po.getID());
		stmt.setLong(2, po.getPlpc().getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductPLPC po, long sysUserID) throws Exception
	{
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, po.getID());
		stmt.setLong(4, po.getPlpc().getID());
		// A pair that matches no row updates zero rows, which is raised as an SQLException
		// carrying NO_DATA_FOUND as its vendor code rather than passing silently.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductPLPC po) throws Exception
	{
		stmt.setLong(1, po.getID());
		// Without a line, -1 is bound instead of null, so the lookup finds a row only for a line
		// id of -1 and otherwise throws NO_DATA_FOUND.
		stmt.setLong(2, po.getPlpc() != null ? po.getPlpc().getID() : -1L);
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setSystemUserID(rs.getLong(1));
			po.setTimestamp(rs.getTimestamp(2));
		}
	}

	/**
	 * The line of the customer (the given line's) for its product, size and finishing method that
	 * is active today, with the contract product it is linked to (-1 none) and the end of the
	 * customer on that product's contract (the maximum date when a period of the customer on it
	 * has no end, the minimum date when the customer is not on it).
	 */
	@Override
	public DTOPLPCForLinkingToContract getActivePLPCForLinkingToContract(ProductListPerCustomer plpc) throws ServerArchipelException
	{
		// Uses the loaded customer object's id when one is set, else the line's plain customer id
		// field.
		long customerID = plpc.getCustomer() != null ? plpc.getCustomer().getID() : plpc.getCustomerID();
		Date today = Date.valueOf(LocalDate.now());
		// The left join keeps lines without a link, with a null contract product. The scalar
		// subquery turns an open end date into the max date, so any open period of the customer on
		// the linked product's contract wins the max. Example: one period with a past end plus one
		// open period gives the max date; the past period alone gives its end date; no period or
		// no link gives null.
		String sql = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, CPLPC.CONTRACTPRODUCT_ID,"
				+ " (select max(nvl(CC.ENDDATE, ?)) from CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC where CP.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID"
				+ " and CC.CONTRACT_ID = CP.CONTRACT_ID and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID)"
				+ " from PRODUCTLISTPERCUSTOMER PLPC left outer join CONTRACTPRODUCTPLPC CPLPC on CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID"
				+ " where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ?"
				+ " and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ? order by PLPC.DATEACTIVE desc, CPLPC.CONTRACTPRODUCT_ID desc";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			int index = 1;
			// The max date is bound first because the subquery's placeholder comes before the
			// where clause's placeholders in the SQL text.
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			stmt.setDate(index++, today);
			stmt.setDate(index, today);
			rs = stmt.executeQuery();
			// Only the first row is used: the most recently activated line, and among its links
			// the highest contract product id in the sort; with no active line the method returns
			// null.
			if ( !rs.next() )
				return null;
			DTOPLPCForLinkingToContract dto = new DTOPLPCForLinkingToContract();
			dto.setPlpcID(rs.getLong(1));
			long contractProductID = rs.getLong(2);
			// getLong returns 0 for a null column, so wasNull is what tells an unlinked line
			// apart; that case is reported as -1.
			dto.setContractProductID(rs.wasNull() ? -1L : contractProductID);
			Date endDate = rs.getDate(3);
			// A null end date means no period of the customer on that contract was found; it is
			// mapped to the min date.
			dto.setContractCustomerEndDate(endDate != null ? endDate : ABSDateUtils.getABSMinDate());
			return dto;
		}
		catch (SQLException e)
		{
			// If the handler returns rather than throws, the caller gets null, the same as for no
			// active line.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			// Runs after the early returns too, so the result set and statement are closed on
			// every path.
			DbUtils.close(rs, stmt);
		}
	}

	/** The customer's lines active today that are not linked to a product of the contract. */
	@Override
	public ArrayList<DTOProductListPerCustomer> getPLPCNotLinkedToContract(long customerID, long contractID) throws ServerArchipelException
	{
		// A line qualifies while its DATEINACTIVE lies after today. It is excluded only by a link
		// to a product of this contract; links to other contracts' products don't exclude it.
		String sql = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER PLPC"
				+ " where PLPC.CUSTOMER_ID = ? and PLPC.DATEINACTIVE > ?"
				+ " and not exists (select 1 from CONTRACTPRODUCTPLPC CPLPC, CONTRACTPRODUCT CP where CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID"
				+ " and CP.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID and CP.CONTRACT_ID = ?) order by PLPC.PRODUCTLISTPERCUSTOMER_ID";
		ArrayList<DTOProductListPerCustomer> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setLong(1, customerID);
			stmt.setDate(2, Date.valueOf(LocalDate.now()));
			stmt.setLong(3, contractID);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				DTOProductListPerCustomer dto = new DTOProductListPerCustomer(rs.getLong(1));
				dto.setProductID(rs.getLong(2));
				dto.setSizeDefinitionID(rs.getLong(3));
				dto.setFinishingMethodID(rs.getLong(4));
				list.add(dto);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// An empty list means no line qualified, or the query failed and the handler returned.
		return list;
	}

	/** Removes the line's links to contract products whose contract the customer has left (ended before today, no active period left). */
	@Override
	public void removeExpiredContractProduct(long productListPerCustomerID) throws ServerArchipelException
	{
		Date today = Date.valueOf(LocalDate.now());
		// The embedded condition refers to the outer alias CPLPC, so it only works inside a
		// statement on CONTRACTPRODUCTPLPC aliased that way. A link is deleted only if some period
		// of the customer on that contract ended before today and none is open or ends today or
		// later. Example: periods ending yesterday and open-ended keep the link; the one ending
		// yesterday alone deletes it; no period at all keeps it.
		execute("delete from CONTRACTPRODUCTPLPC CPLPC where CPLPC.PRODUCTLISTPERCUSTOMER_ID = ?"
				+ " and exists (" + ACTIVE_CONTRACT_CUSTOMER + " and CC.ENDDATE < ?)"
				+ " and not exists (" + ACTIVE_CONTRACT_CUSTOMER + " and (CC.ENDDATE is null or CC.ENDDATE >= ?))", productListPerCustomerID, today, today);
	}

	@Override
	public void remove(long contractID, long customerID) throws ServerArchipelException
	{
		// Deletes only links that pair a product of this contract with a line of this customer;
		// the customer's links to other contracts and other customers' links to this contract
		// stay.
		execute("delete from CONTRACTPRODUCTPLPC where CONTRACTPRODUCT_ID in (select CP.CONTRACTPRODUCT_ID from CONTRACTPRODUCT CP where CP.CONTRACT_ID = ?)"
				+ " and PRODUCTLISTPERCUSTOMER_ID in (select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ?)", contractID, customerID);
	}

	/**
	 * The lines active today of the customers on the contract today whose product, size and
	 * finishing method no product of the contract has; descriptions in the session's language.
	 */
	@Override
	public List<DTOContractProductPLPC> getNonContractProducts(long contractID) throws ServerArchipelException
	{
		// Placeholders in order: three language ids for the description subqueries, the contract,
		// then today four times (period start, period end, line active, line inactive). One row is
		// returned per active period and line, so several active periods of one customer repeat
		// the line. A description is null when none exists in the language.
		String sql = "select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, PLPC.PRODUCTLISTPERCUSTOMER_ID, P.PRODUCT_ID, P.CODE,"
				+ " (select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?),"
				+ " PLPC.SIZEDEFINITION_ID, (select SD.DESCRIPTION from SIZEDEFINITION_DESC SD where SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID and SD.LANGUAGE_ID = ?),"
				+ " PLPC.FINISHINGMETHOD_ID, (select FD.DESCRIPTION from FINISHINGMETHOD_DESC FD where FD.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID and FD.LANGUAGE_ID = ?)"
				+ " from CONTRACTCUSTOMER CC, CUSTOMER C, PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P"
				+ " where CC.CONTRACT_ID = ? and CC.STARTDATE <= ? and (CC.ENDDATE is null or CC.ENDDATE >= ?) and C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID"
				+ " and PLPC.CUSTOMER_ID = C.CUSTOMER_ID and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ? and P.PRODUCT_ID = PLPC.PRODUCT_ID"
				+ " and not exists (select 1 from CONTRACTPRODUCT CP where CP.CONTRACT_ID = CC.CONTRACT_ID and CP.PRODUCT_ID = PLPC.PRODUCT_ID"
				+ " and CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID)"
				+ " order by P.CODE, PLPC.SIZEDEFINITION_ID, PLPC.FINISHINGMETHOD_ID, C.CUSTOMERNUMBER";
		// Descriptions follow the current session's language, not a parameter.
		long languageID = getSession().getCurrentLanguage().getID();
		Date today = Date.valueOf(LocalDate.now());
		List<DTOContractProductPLPC> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			stmt.setDate(index, today);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				// The index restarts for each row; the getters must follow the select list's
				// column order exactly.
				index = 1;
				DTOContractProductPLPC dto = new DTOContractProductPLPC();
				dto.setContractID(contractID);
				dto.setCustomerID(rs.getLong(index++));
				dto.setCustomerNumber(rs.getString(index++));
				dto.setCustomerName(rs.getString(index++));
				dto.setProductListPerCustomerID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeDefinitionID(rs.getLong(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFinishingMethodID(rs.getLong(index++));
				dto.setFinishingMethodDescription(rs.getString(index));
				list.add(dto);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Parameters are bound by position with setObject, so Long ids and Date values keep their JDBC
	 * types. The statement is closed by try-with-resources, and SQL errors go to
	 * ExceptionHandlerServer.handle.
	 */
	private static void execute(String sql, Object... params) throws ServerArchipelException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			for ( int i = 0; i < params.length; i++ )
				stmt.setObject(i + 1, params[i]);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}
}
