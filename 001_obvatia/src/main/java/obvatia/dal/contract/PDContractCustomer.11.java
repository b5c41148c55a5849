package obvatia.dal.contract;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSSystemUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer> implements IPDContractCustomer
{
	private IPDContract pdContract;

	@Override
	public List<DTOContractCustomerForQuantityControl> getContractCustomersForQuantityControl(long contractID)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOContractCustomerForQuantityControl> result = new ArrayList<>();
		try
		{
			// The brand joins are outer joins, so customers without a brand still appear with null
			// brand code and description. A customer with several brands appears once per brand.
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID,"
					+ "        C.CUSTOMER_LINK_ID,"
					+ "        C.CUSTOMERNUMBER,"
					+ "        C.NAME,"
					+ "        CC.WEARERQTYCONTROL,"
					+ "        CC.CPLQTYCONTROL,"
					+ "        CC.SYSTEMUSER_ID,"
					+ "        CC.TIMESTAMP,"
					+ "        CB.CODE,"
					+ "        CB.DESCRIPTION "
					+ "  from CONTRACTCUSTOMER CC "
					+ "  join CUSTOMER_LINK C "
					+ "    on C.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID "
					+ "  left outer join CONTRACTCUSTOMERBRAND CCB "
					+ "    on CC.CONTRACTCUSTOMER_ID = CCB.CONTRACTCUSTOMER_ID "
					+ "  left outer join CONTRACTBRAND CB "
					+ "    on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID "
					+ " where CC.CONTRACT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				int index = 1;
				DTOContractCustomerForQuantityControl dto = new DTOContractCustomerForQuantityControl(rs.getLong(index++));
				dto.setCustomerID(rs.getLong(index++));
				dto.setCustomerNumber(rs.getLong(index++));
				dto.setCustomerName(rs.getString(index++));
				// Only "Y" means enabled; null or any other stored value reads as false.
				dto.setWearerQtyControl("Y".equals(rs.getString(index++)));
				dto.setCplQtyControl("Y".equals(rs.getString(index++)));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
				dto.setBrandCode(rs.getString(index++));
				dto.setBrandDescription(rs.getString(index++));
				result.add(dto);	
			}
		}
		catch (Exception e)
		{
			// Errors go to the handler. Whatever rows were read before the failure are returned.
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public void updateContractCustomersForQuantityControl(List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl)
			throws ServerArchipelException
	{
		// A null or empty list issues no statement at all.
		if (ABSSystemUtils.isEmpty(contractCustomersForQuantityControl))
		{
			return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = "update CONTRACTCUSTOMER CC "
					+ "   set CC.WEARERQTYCONTROL = ?,"
					+ "        CC.CPLQTYCONTROL = ?, \t\t\t\t"
					+ "CC.SYSTEMUSER_ID = ?, "
					+ "       CC.TIMESTAMP = ? "
					+ " where CC.CONTRACTCUSTOMER_ID = ? ";
			// Each row is stamped with the session user and the current time. Rows whose ID does
			// not exist are skipped without an error.
			for (DTOContractCustomerForQuantityControl dto : contractCustomersForQuantityControl)
			{
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setString(index++, dto.isWearerQtyControl() ? "Y" : "N");
				stmt.setString(index++, dto.isCplQtyControl() ? "Y" : "N");
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(index++, dto.getID());
				stmt.executeUpdate();
				// Closed on every pass because the statement is prepared again in the next
				// iteration. The finally block closes only the last one.
				stmt.close();
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Builds the shared FROM and WHERE clauses for finding customers a contract product could
	 * still be added to. The placeholder order is contract, date, date, product and then, only
	 * when restricted to brands, the product again.
	 */
	private String getPartialSQLForAddContractProdToCust(boolean restrictToCustomersWithBrands)
	{
		// A customer qualifies only when its contract period covers today (start inclusive, end
		// exclusive), it has at least one delivery day and none of its product lists already
		// carries the contract product.
		return "  from CONTRACTCUSTOMER CC "
				+ " where CC.CONTRACT_ID = ? "
				+ "   and CC.STARTDATE <= ? "
				+ "   and CC.ENDDATE > ? "
				+ "   and exists (select 1           "
				+ "\t\t\t\tfrom CUSTOMERDELIVERYDAY CD          "
				+ "\t\t\t where CD.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) "
				+ "   and not exists  "
				+ "\t\t\t(select 1           "
				+ "from CONTRACTPRODUCTPLPC CPPLPC          "
				+ "where CPPLPC.CONTRACTPRODUCT_ID = ?            "
				+ "and exists (select 1                   "
				+ "\t\t\t\tfrom PRODUCTLISTPERCUSTOMER PLPC                  "
				+ "\t\t\t where PLPC.PRODUCTLISTPERCUSTOMER_ID = CPPLPC.PRODUCTLISTPERCUSTOMER_ID  "
				+ "\t\t\t\t\t\t\t\t\t\t\t\t and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)) "
				+ (restrictToCustomersWithBrands ? "   and exists\n" +
				" (select 1\n" + "          from CONTRACTCUSTOMERBRAND CCB, CONTRACTPRODUCTBRAND CPB\n" +
				"         where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n" +
				"           and CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID\n" +
				"           and CPB.CONTRACTPRODUCT_ID = ?)\n" : "");
	}

	/**
	 * Builds the shared FROM and WHERE clauses for finding customers a contract wearer function
	 * could still be added to. When the contract is branded, the join's placeholder comes first,
	 * so callers bind the wearer function before the contract ID.
	 */
	private String getPartialSQLForAddWearerFunctionToCust(boolean isBrandedContract)
	{
		String sqlStatement = "  from CONTRACTCUSTOMER CC\n";
		if (isBrandedContract)
		{
			sqlStatement += "join CONTRACTCUSTOMERBRAND CCB\n" +
					"    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n" +
					"  join CONTRACTWEARERFUNCBRAND CWFB\n" +
					"    on CWFB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID\n" +
					"   and CWFB.CONTRACTWEARERFUNCTION_ID = ?";
		}
		// A customer is excluded once any wearer function it owns is already linked to this
		// contract wearer function.
		sqlStatement += " where CC.CONTRACT_ID = ?\n" +
				"   and CC.STARTDATE <= ?\n" +
				"   and CC.ENDDATE > ?\n" +
				"   and not exists\n" +
				" (select 1\n" +
				"          from CONTRACTWEARERFUNCCUST CWFC,\n" +
				"               CONTRACTWEARERFUNCTION CWF,\n" +
				"               WEARERFUNCTION         WF\n" +
				"         where CWFC.CONTRACTWEARERFUNCTION_ID = CWF.CONTRACTWEARERFUNCTION_ID\n" +
				"           and CWFC.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID\n" +
				"           and CWF.CONTRACTWEARERFUNCTION_ID = ?\n" +
				"           and WF.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) ";
		return sqlStatement;
	}

	@Override
	public boolean existsAvailableContractCustomersForAddingProduct(long contractID, long contractProductID, boolean restrictToCustomersWithBrands)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date currentDate = Date.valueOf(LocalDate.now());
		try
		{
			String sqlStatement = "select 1 " + getPartialSQLForAddContractProdToCust(restrictToCustomersWithBrands);
			// Oracle rownum keeps this an existence check: the query stops at the first matching
			// row.
			sqlStatement += "\tand rownum < 2";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, contractProductID);
			if (restrictToCustomersWithBrands)
			{
				// The restricted clause repeats the product placeholder, so it is bound a second
				// time here.
				stmt.setLong(index++, contractProductID);
			}
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean existAvailableContractCustomersForAddingWearerFunction(long contractID, long contractWearerFunctionID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// This is read before the SQL is built because it decides both the joins and the parameter
		// order below.
		boolean isContractBranded = pdContract.isContractBranded(contractID);
		Date currentDate = Date.valueOf(LocalDate.now());
		try
		{
			String sqlStatement = "select 1 " + getPartialSQLForAddWearerFunctionToCust(isContractBranded);
			sqlStatement += "\tand rownum < 2";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The branded join's placeholder comes before the WHERE clause, so it has to be bound
			// first. Binding it after would shift every parameter by one.
			if (isContractBranded)
			{
				stmt.setLong(index++, contractWearerFunctionID);
			}
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, contractWearerFunctionID);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<ContractCustomer> getAvailableContractCustomersForAddingWearerFunction(long contractID, long contractWearerFunctionID)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isContractBranded = pdContract.isContractBranded(contractID);
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<>();
		// Today's date is compared with the start date inclusively and the end date exclusively,
		// so a customer whose contract ends today is not listed.
		Date currentDate = new Date(System.currentTimeMillis());
		try
		{
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID,\n" +
					"\t\t\t\tCC.CUSTOMER_LINK_ID,\n" +
					" \t\t\t(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,\n" +
					" \t\t\t(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID),\n" +
					" \t\t\tCC.ENDDATE,\n" +
					"\t\t\t\tCC.STARTDATE \n" + getPartialSQLForAddWearerFunctionToCust(isContractBranded);
			// CUSTOMERNUMBER is the alias of the scalar subquery above; Oracle lets ORDER BY refer
			// to a select-list alias.
			sqlStatement += "\torder by CUSTOMERNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (isContractBranded)
			{
				stmt.setLong(index++, contractWearerFunctionID);
			}
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, contractWearerFunctionID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setStartDateCustomerContract(rs.getDate(index));
				contractCustomers.add(cc);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return contractCustomers;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}

	@Override
	public List<ContractCustomer> getAvailableContractCustomersForAddingEmblemTemplates(long contractID, long contractEmblemTemplateID)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isContractBranded = pdContract.isContractBranded(contractID);
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<>();
		Date currentDate = new Date(System.currentTimeMillis());
		try
		{
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID,\n" +
					"       CC.CUSTOMER_LINK_ID,\n" +
					"       (select C.CUSTOMERNUMBER\n" +
					"          from CUSTOMER C\n" +
					"         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,\n" +
					"       (select C.NAME\n" +
					"          from CUSTOMER C\n" +
					"         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID),\n" +
					"       CC.ENDDATE,\n" +
					"       CC.STARTDATE\n" +
					"  from CONTRACTCUSTOMER CC\n";
			// For branded contracts, only customers with a brand linked to this emblem template
			// are listed. The join placeholder is bound first.
			if (isContractBranded)
			{
				sqlStatement += "  join CONTRACTCUSTOMERBRAND CCB\n" +
						"    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n" +
						"  join CONTRACTEMBTEMPBRAND CETB\n" +
						"    on CETB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID and CETB.CONTRACTEMBTEMP_ID = ?\n";
			}
			sqlStatement += " where CC.CONTRACT_ID = ?\n" +
					"   and CC.STARTDATE <= ?\n" +
					"   and CC.ENDDATE > ?\n" +
					"   and not exists\n" +
					" (select 1\n" +
					"          from CONTRACTEMBTEMPCUST CETC,\n" +
					"               CONTRACTEMBTEMP     CET,\n" +
					"               EMBLEMTEMPLATE      ET\n" +
					"         where CETC.CONTRACTEMBTEMP_ID = CET.CONTRACTEMBTEMP_ID\n" +
					"           and CETC.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID\n" +
					"           and CET.CONTRACTEMBTEMP_ID = ?\n" +
					"           and ET.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)\n";
			sqlStatement += "\torder by CUSTOMERNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (isContractBranded)
			{
				stmt.setLong(index++, contractEmblemTemplateID);
			}
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, contractEmblemTemplateID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setStartDateCustomerContract(rs.getDate(index));
				contractCustomers.add(cc);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return contractCustomers;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}

	@Override
	public boolean existAvailableContractCustomersForAddingEmblemTemplate(long contractID, long contractEmblemTemplateID)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isContractBranded = pdContract.isContractBranded(contractID);
		Date currentDate = new Date(System.currentTimeMillis());
		try
		{
			// Uses the same filter as getAvailableContractCustomersForAddingEmblemTemplates, so
			// the two must be changed together to stay consistent.
			String sqlStatement = "select 1 " + " from CONTRACTCUSTOMER CC\n";
			if (isContractBranded)
			{
				sqlStatement += "  join CONTRACTCUSTOMERBRAND CCB\n" +
						"    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n" +
						"  join CONTRACTEMBTEMPBRAND CETB\n" +
						"    on CETB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID and CETB.CONTRACTEMBTEMP_ID = ?\n";
			}
			sqlStatement += " where CC.CONTRACT_ID = ?\n" +
					"   and CC.STARTDATE <= ?\n" +
					"   and CC.ENDDATE > ?\n" +
					"   and not exists\n" +
					" (select 1\n" +
					"          from CONTRACTEMBTEMPCUST CETC,\n" +
					"               CONTRACTEMBTEMP     CET,\n" +
					"               EMBLEMTEMPLATE      ET\n" +
					"         where CETC.CONTRACTEMBTEMP_ID = CET.CONTRACTEMBTEMP_ID\n" +
					"           and CETC.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID\n" +
					"           and CET.CONTRACTEMBTEMP_ID = ?\n" +
					"           and ET.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)\n";
			sqlStatement += "\tand rownum < 2";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (isContractBranded)
			{
				stmt.setLong(index++, contractEmblemTemplateID);
			}
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, contractEmblemTemplateID);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Moves the end date of every contract customer that still ends on the contract's current end
	 * date to the new end date. Customers whose end date was set individually are not touched. The
	 * contract must still carry its old end date when this is called.
	 */
	@Override
	public void changeEndDateOnReactivatedContract(Contract contract, long newEndDate, List<Long> excludedCustomers) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = "update CONTRACTCUSTOMER CC\r\n" +
					"   set CC.ENDDATE = ?, \r\n" +
					"   CC.SYSTEMUSER_ID = ?, \r\n" +
					"   CC.TIMESTAMP = ?\r\n" +
					" where CC.ENDDATE = ?\r\n" +
					"   and CC.CONTRACT_ID = ?\r\n";
			// Excluded customers are added as NOT IN conditions, split into groups of at most 999
			// values because Oracle rejects longer IN lists.
			if (excludedCustomers != null && !excludedCustomers.isEmpty())
			{
				sqlStatement += " AND " + prepareConditionsForSqlNotInSplitted("CC.CUSTOMER_LINK_ID", excludedCustomers.size(), 999);
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(newEndDate));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++,new Timestamp(System.currentTimeMillis()));
			// Matches the old end date exactly, so this has to run before the contract's own end
			// date is changed.
			stmt.setDate(index++, contract.getEndDate());
			stmt.setLong(index++, contract.getID());
			if (excludedCustomers != null && !excludedCustomers.isEmpty())
			{
				// These placeholders come after the contract ID, in the same order as the list,
				// one for each excluded customer.
				for (Long customerID : excludedCustomers)
				{
					stmt.setLong(index++, customerID);
				}
			}
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductPricingCompliancy(long contractID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		try
		{
			// Each row scores one pricing point per surcharge or loss-charge percentage that is
			// missing on the contract product or equal to the customer's value, so the score is 0,
			// 1 or 2.
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, \n" +
					"                 (select C.CUSTOMERNUMBER \n" +
					"                    from CUSTOMER C \n" +
					"                   where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" +
					"                 (select C.NAME \n" +
					"                    from CUSTOMER C \n" +
					"                   where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" +
					"                  DECODE(CPP.SRCHARGEPERCENTAGE, null, 1, PLCCP.SRCHARGEPERCENTAGE, 1, 0) + DECODE(CPP.LOSSCHARGEPERCENTAGE, null, 1, PLCCP.LOSSCHARGEPERCENTAGE, 1, 0)\n" +
					"            from CONTRACTCUSTOMER          CC,               \n" +
					"                 CONTRACTPRODUCT           CP \n" +
					"            left outer join CONTRACTPRODUCTPRICING CPP \n" +
					"              on CP.CONTRACTPRODUCT_ID = CPP.CONTRACTPRODUCT_ID, \n" +
					"           CONTRACTPRODUCTPLPC CPLPC, PRODUCTLISTPERCUSTOMER PLPC  \n" +
					"           left outer join PLPCCHARGEPERCENTAGE PLCCP on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLCCP.PRODUCTLISTPERCUSTOMER_ID \n" +
					"           where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID            \n" +
					"             and CP.CONTRACT_ID = CC.CONTRACT_ID \n" +
					"             and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" +
					"             and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" +
					"             and CC.CONTRACT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index, contractID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				index = 1;
				dto.setID(rs.getLong(index++));
				dto.setNumber(rs.getLong(index++));
				dto.setName(rs.getString(index++));
				// Only a score of 2 counts as a pricing group match: both the surcharge and the
				// loss-charge percentage must agree with the contract product or be unset there.
				dto.setPricingGroup(rs.getInt(index) == 2);
				list.add(dto);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return list;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
