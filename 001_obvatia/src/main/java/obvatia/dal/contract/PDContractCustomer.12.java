package obvatia.dal.contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractDeliveryFrequencyCompliancy;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer> implements IPDContractCustomer {
	
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerPricingCompliancyForContractProduct(final long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			// @formatter:off
			String sqlStatement = " select CC.CUSTOMER_LINK_ID,\n"
					+ "       (select C.CUSTOMERNUMBER\n"
					+ "          from CUSTOMER C\n"
					+ "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,\n"
					+ "       (select C.NAME\n"
					+ "          from CUSTOMER C\n"
					+ "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME,\n"
					+ "       DECODE(CPP.SRCHARGEPERCENTAGE, null, 1, PLCCP.SRCHARGEPERCENTAGE, 1, 0) + DECODE(CPP.LOSSCHARGEPERCENTAGE, null, 1, PLCCP.LOSSCHARGEPERCENTAGE, 1, 0)\n"
					+ "  from CONTRACTCUSTOMER          CC,      \n"
					+ "       CONTRACTPRODUCT           CP\n"
					+ "  left outer join CONTRACTPRODUCTPRICING CPP\n"
					+ "    on CP.CONTRACTPRODUCT_ID = CPP.CONTRACTPRODUCT_ID,\n"
					+ " CONTRACTPRODUCTPLPC CPLPC, PRODUCTLISTPERCUSTOMER PLPC\n"
					+ " left outer join PLPCCHARGEPERCENTAGE PLCCP on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLCCP.PRODUCTLISTPERCUSTOMER_ID\n"
					+ " where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID  \n"
					+ "   and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
					+ "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "   and PLPC.DATEINACTIVE >= ?\n"
					+ "   and CC.ENDDATE >= ?\n"
					+ "   and CP.CONTRACTPRODUCT_ID = ?";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Parameters bind in SQL order: the product list must be inactive no earlier than
			// today, the contract customer must end no earlier than today, then the contract
			// product.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index, contractProductID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				int i = 1;
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				// Column 4 adds one for the surcharge percentage and one for the loss percentage
				// when the contract pricing value is null or equals the customer's list value.
				// Only a sum of 2 means both agree; 1 or 0 leaves the customer out of the pricing
				// group.
				dto.setPricingGroup(rs.getInt(i) == 2);
				list.add(dto);
			}
		} catch (Exception e) {
			// A failure is reported to the handler and the rows read so far are returned instead
			// of an exception.
			ExceptionHandlerServer.handle(e);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Builds the from/where part for the active customers of a contract.
	 * 
	 * @param checkExists
	 *            when true, only customers that have the given contract special charge are kept
	 */
	private static String getSqlStmtExistsContractCustomerSpecialCharge(boolean checkExists) {
		String result = "";
		result += "  from CONTRACTCUSTOMER cc";
		result += "              join CUSTOMER c on c.CUSTOMER_ID = cc.CUSTOMER_LINK_ID";
		result += "             where cc.CONTRACT_ID = ?";
		// Strict comparison: a customer whose contract ends today is no longer active, unlike the
		// >= checks used elsewhere in this class.
		result += "               and cc.ENDDATE > ?";
		
		// When set, two more parameters follow the contract and date: the contract ID again, then
		// the special charge ID. The caller must bind them in that order.
		if (checkExists) {
			result += " and exists (select 1"
					+ "               from CONTRACTSPECIALCHARGECUST cscc"
					+ "               join CONTRACTSPECIALCHARGE csc on csc.CONTRACT_ID = cscc.CONTRACT_ID and csc.SPECIALCHARGE_ID = cscc.SPECIALCHARGE_ID "
					+ "               join CUSTOMERSPECIALCHARGE cusc on cusc.CUSTOMER_ID = cscc.CUSTOMER_ID and cusc.SPECIALCHARGE_ID = cscc.SPECIALCHARGE_ID"
					+ "               where cscc.CUSTOMER_ID = cc.CUSTOMER_LINK_ID"
					+ "                and cscc.CONTRACT_ID = ?"
					+ "                and cscc.SPECIALCHARGE_ID = ?)";
		}
		return result;
	}

	@Override
	public List<ContractCustomer> getAvailableContractCustomersForAddingOrRemovingSpecialCharges(final boolean selectedAll, final long contractID,
			long contractSpecialChargeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date currentDate = Date.valueOf(LocalDate.now());
		try {
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID, "
					+ "                        CC.CUSTOMER_LINK_ID, "
					+ "                        c.CUSTOMERNUMBER, "
					+ "                        c.NAME, "
					+ "                        cc.ENDDATE, "
					+ "                        cc.STARTDATE" + getSqlStmtExistsContractCustomerSpecialCharge(!selectedAll);

			// Sorting by customer number gives a stable display order; the column is unqualified
			// and resolves to the selected c.CUSTOMERNUMBER.
			sqlStatement += " order by CUSTOMERNUMBER";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			// The two extra parameters exist only when the exists clause was appended, which
			// happens exactly when not all customers are selected. These bindings must stay in
			// step with the flag passed to the SQL builder.
			if (!selectedAll) {
				stmt.setLong(index++, contractID);
				stmt.setLong(index, contractSpecialChargeID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setStartDateCustomerContract(rs.getDate(index));
				contractCustomers.add(cc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return contractCustomers;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductDeliveryFrequencyCompliancy(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			// @formatter:off
			String sqlStatement = 

				"select CC.CUSTOMER_LINK_ID,"
						+"        (select C.CUSTOMERNUMBER"
						+"           from CUSTOMER C"
						+"          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,"
						+"        (select C.NAME"
						+"           from CUSTOMER C"
						+"          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME,"
						+"        sum(case"
						+"              when exists"
						+"               (select 1"
						+"                      from DELIVERYSCHEME DS, CONTRACTPRODUCTDELFREQ CPDF"
						+"                     where DS.FREQUENCY = CPDF.DELIVERYFREQUENCY"
						+"                       and CPDF.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID"
						+"                       and DS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID) then"
						+"               1"
						+"              when not exists"
						+"               (select 1"
						+"                      from CONTRACTPRODUCTDELFREQ CPDF"
						+"                     where CPDF.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID) then"
						+"               1"
						+"              when SDL.DELIVERYSCHEME_ID is null then"
						+"               1"
						+"              else"
						+"               0"
						+"            end) COMPLIANT,"
						+"        sum(1)"
						+"   from CONTRACTCUSTOMER CC"
						+"   left join COMPLIANCYGROUPATTRIBUTES CGA"
						+"     on CGA.CONTRACT_ID = CC.CONTRACT_ID"
						+"   left join CONTRACTATTRIBUTE CA"
						+"     on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID"
						+"    and CA.GROUPNUMBER = ?, CONTRACTPRODUCT CP,"
						+"   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC"
						+"   left join STANDARDDELIVERYLINE SDL"
						+"     on CPLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID"
						+"    and SDL.DATEINACTIVE >= ?"
						+"  where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID"
						+"    and CP.CONTRACT_ID = CC.CONTRACT_ID"
						+"    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID"
						+"    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID"
						+"    and CP.CONTRACT_ID = ?"
						+"  group by CC.CUSTOMER_LINK_ID ";

			// @formatter:on
			try {
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// contract attribute group number
				stmt.setInt(index++, 18);
				// Delivery lines inactive before today are dropped by the left join's condition,
				// so SDL columns come back null and the case counts that row as compliant.
				stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
				stmt.setLong(index, contractID);
				rs = stmt.executeQuery();
				while (rs.next()) {
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					int idx = 1;
					dto.setID(rs.getLong(idx++));
					dto.setNumber(rs.getLong(idx++));
					dto.setName(rs.getString(idx++));
					int sumCGA =  rs.getInt(idx++);
					int countCA = rs.getInt(idx++);
					// Columns 4 and 5 are the compliant count and the row count per customer. The
					// customer is in the group when every row complies (e.g. 3 of 3) or when it
					// has no rows at all; 2 of 3 gives false.
					dto.setDeliveryFrequencyGroup(sumCGA == countCA || countCA == 0);
					list.add(dto);
				}
				// Returning here runs the finally block first, so the result set and statement are
				// still closed.
				return list;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after a failure was handled; a successful run returns from inside the inner
		// try, so callers get an empty list on error.
		return new ArrayList<DTOCustomerContractCompliancy>();

	}


	@Override
	public List<DTOCustomerContractCompliancy> getCustomerDeliveryFrequencyForContractProduct(final long contractProductID) throws ServerArchipelException {
		// variables
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			String sqlStatement = getCustomerDeliveryFrequencyForContractProductQuery();
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The first parameter is the session language and picks the delivery scheme
			// description. When no description exists in that language, the column is null because
			// of the outer join.
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, contractProductID);
			// Only delivery lines whose inactive date is today or later are returned.
			stmt.setDate(index, new java.sql.Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				long customerID = rs.getLong(index++);
				dto.setNumber(rs.getLong(index++));
				dto.setName(rs.getString(index++));
				dto.setEndDateCustomerContract(rs.getDate(index++));
				DTOContractDeliveryFrequencyCompliancy dtoContractDeliveryFrequencyCompliancy = new DTOContractDeliveryFrequencyCompliancy(contractProductID);
				dtoContractDeliveryFrequencyCompliancy.setCustomerID(customerID);
				dtoContractDeliveryFrequencyCompliancy.setConsumptionPointNumber(rs.getLong(index++));
				dtoContractDeliveryFrequencyCompliancy.setConsumptionPointDesc(rs.getString(index++));
				dtoContractDeliveryFrequencyCompliancy.setDeliverySchemeCode(rs.getString(index++));
				dtoContractDeliveryFrequencyCompliancy.setDeliverySchemeDesc(rs.getString(index++));
				dtoContractDeliveryFrequencyCompliancy.setSeasonCode(rs.getString(index++));
				dtoContractDeliveryFrequencyCompliancy.setStandardDeliveryLineID(rs.getLong(index++));
				// The query yields 'Y' or 'N'; anything other than 'Y', including null, counts as
				// not compliant.
				dtoContractDeliveryFrequencyCompliancy.setCompliant("Y".equals( rs.getString(index++)));
				dto.setDeliveryFrequencyCompliancy(dtoContractDeliveryFrequencyCompliancy);
				
				// The DTO ID is the standard delivery line ID rather than the customer ID, so one
				// customer with several delivery lines gives several entries with distinct IDs.
				dto.setID(dtoContractDeliveryFrequencyCompliancy.getStandardDeliveryLineID());
				list.add(dto);
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The query returns one row per active standard delivery line of each customer linked to the
	 * contract product. A line is compliant when its scheme's frequency appears in the product's
	 * allowed frequencies, or when the product has no allowed frequencies at all.
	 */
	private String getCustomerDeliveryFrequencyForContractProductQuery() {
		String sqlStatement;
		// @formatter:off
		sqlStatement = 
			"select PLPC.CUSTOMER_ID,\r\n" + 
			"       (select C.CUSTOMERNUMBER\r\n" + 
			"          from CUSTOMER C\r\n" + 
			"         where C.CUSTOMER_ID = PLPC.CUSTOMER_ID) CUSTOMERNUMBER,\r\n" + 
			"       (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = PLPC.CUSTOMER_ID) CUSTOMERNAME, CC.ENDDATE,\r\n" + 
			"       DP.DISTRIBUTIONPOINTNUMBER,\r\n" + 
			"       DP.DESCRIPTION,\r\n" + 
			"       DS.CODE,\r\n" + 
			"       DSD.DESCRIPTION,\r\n" + 
			"       S.CODE,\r\n" +
			"       SDL.STANDARDDELIVERYLINE_ID," +
			"       case\r\n" + 
			"         when exists\r\n" + 
			"          (select 1\r\n" + 
			"                 from DELIVERYSCHEME DS, CONTRACTPRODUCTDELFREQ CPDF\r\n" + 
			"                where DS.FREQUENCY = CPDF.DELIVERYFREQUENCY\r\n" + 
			"                  and CPDF.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID\r\n" + 
			"                  and DS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID) then\r\n" + 
			"          'Y'\r\n" + 
			"         when not exists\r\n" + 
			"          (select 1\r\n" + 
			"                 from CONTRACTPRODUCTDELFREQ CPDF\r\n" + 
			"                where CPDF.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID) then\r\n" + 
			"          'Y'\r\n" + 
			"         else\r\n" + 
			"          'N'\r\n" + 
			"       end COMPLIANT\r\n" + 
			"  from CONTRACTPRODUCTPLPC    CPLPC,\r\n" + 
			"       CONTRACTCUSTOMER       CC,\r\n" + 
			"       PRODUCTLISTPERCUSTOMER PLPC,\r\n" + 
			"       STANDARDDELIVERYLINE   SDL\r\n" + 
			"  left outer join SEASON S\r\n" + 
			"    on S.SEASON_ID = SDL.SEASON_ID, DEPARTMENT D, DISTRIBUTIONPOINT DP,\r\n" + 
			" DELIVERYSCHEME DS\r\n" + 
			"  left outer join DELIVERYSCHEME_DESC DSD\r\n" + 
			"    on DSD.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" + 
			"   and DSD.LANGUAGE_ID = ?\r\n" + 
			" where CPLPC.CONTRACTPRODUCT_ID = ?\r\n" + 
			"   and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
			"   and SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
			"   and D.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" + 
			"   and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + 
			"   and SDL.DATEINACTIVE >= ?\r\n" + 
			"   and SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" + 
			"   and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\r\n" 
			+ "";
		// @formatter:on
		return sqlStatement;
	}
	
	@Override
	public  List<ContractCustomer> getContractCustomersForActivePLPC(final long contractID, final long contractProductID,
			final boolean hasCONTRACTQUANTITYMANAGEMENT) throws ServerArchipelException {
		// variables
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContractCustomer> ccList = new ArrayList<ContractCustomer>();
		try {
			// The number of selected columns depends on the flag, so the reading loop has to check
			// the same flag before it reads the quantity management columns.
			String sqlStatement = getContractCustomerForActivePLPCQuery(hasCONTRACTQUANTITYMANAGEMENT);
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			// Binding order: contract, today as the contract customer end limit (>=), contract
			// product, then today as the product list inactive limit (strictly after).
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setLong(index++, contractProductID);
			stmt.setDate(index, new java.sql.Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				ContractCustomer cc = new ContractCustomer();
				// Reads customer ID, number and name in that order.
				cc.setCustomer(new Customer(rs.getLong(index++), rs.getLong(index++), rs.getString(index++)));
				cc.setStartDateCustomerContract(rs.getDate(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setInstallDate(rs.getDate(index++));
				cc.setSystemUserID(rs.getLong(index++));
				cc.setTimestamp(rs.getTimestamp(index++));
				// Only the business unit code is known here, so the ID is set to -1.
				BusinessUnit bu = new BusinessUnit(-1L, rs.getString(index++));
				cc.getCustomer().setDefaultBU(bu);
				cc.setBrandCode(rs.getString(index++));
				cc.setBrandDescription(rs.getString(index++));
				// These two columns exist only when the query was built with quantity management.
				if (hasCONTRACTQUANTITYMANAGEMENT) {
					cc.setQmCode(rs.getString(index++));
					cc.setQmDescription(rs.getString(index));
				}
				ccList.add(cc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return ccList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ccList;
	}

	/**
	 * Builds the query for contract customers that have an active product list for the given
	 * contract product. The inner join on BUSINESSUNIT drops any customer without a default
	 * business unit, even though CUSTOMER itself is joined as outer.
	 */
	private String getContractCustomerForActivePLPCQuery(final boolean hasCONTRACTQUANTITYMANAGEMENT) {
		String sqlStatement;
		// @formatter:off
		sqlStatement = "select CC.CUSTOMER_LINK_ID,\r\n" + 
				"       CUSTOMER.CUSTOMERNUMBER,\r\n" + 
				"       CUSTOMER.NAME,\r\n" + 
				"       CC.STARTDATE,\r\n" + 
				"       CC.ENDDATE,\r\n" + 
				"       CC.INSTALLDATE,\r\n" + 
				"       CC.SYSTEMUSER_ID,\r\n" + 
				"       CC.TIMESTAMP,\r\n" + 
				"       BU.CODE,\r\n" + 
				"       CB.CODE,\r\n" + 
				"       CB.DESCRIPTION\r\n" 
				+ (hasCONTRACTQUANTITYMANAGEMENT?("      ,CQ.CODE,\r\n" + 
				"       CQ.DESCRIPTION\r\n"):"")
				+ "  from CONTRACT C\r\n" + 
				"  join CONTRACTCUSTOMER CC\r\n" + 
				"    on C.CONTRACT_ID = CC.CONTRACT_ID\r\n" + 
				"  left outer join CUSTOMER\r\n" + 
				"    on CC.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID\r\n" + 
				"  left outer join CONTRACTCUSTOMERBRAND CCB\r\n" + 
				"    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\r\n" + 
				"  left outer join CONTRACTBRAND CB\r\n" + 
				"    on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID\r\n" 
				+ (hasCONTRACTQUANTITYMANAGEMENT?("  left outer join CONTRACTCUSTOMERQMGROUP CCQ\r\n" + 
				"    on CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\r\n" + 
				"  left outer join CONTRACTQMGROUP CQ\r\n" + 
				"    on CQ.CONTRACTQMGROUP_ID = CCQ.CONTRACTQMGROUP_ID\r\n"):"")
				+ "  join BUSINESSUNIT BU\r\n" + 
				"    on CUSTOMER.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" + 
				" where CC.CONTRACT_ID = ?\r\n" + 
				"   and CC.ENDDATE >= ?\r\n" + 
				"   and exists\r\n" + 
				" (select 1\r\n" + 
				"          from CONTRACTPRODUCTPLPC CPPLPC\r\n" + 
				"         where CPPLPC.CONTRACTPRODUCT_ID = ?\r\n" + 
				"           and exists (select 1\r\n" + 
				"                  from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
				"                 where PLPC.PRODUCTLISTPERCUSTOMER_ID =\r\n" + 
				"                       CPPLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
				"                   and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\r\n" + 
				"                   and PLPC.DATEINACTIVE > ?))\r\n"
				+ "";
		// @formatter:on
		return sqlStatement;
	}

	/**
	 * get contract customer install date
	 * @param invoiceHeaderID
	 * @param invoiceDate
	 * @return Map<Long contractCustomerID, Date installDate>
	 * @throws ServerArchipelException
	 */
	@Override
	public Map<Long, Date> getContractCustomerInstallDate(long invoiceHeaderID, Date invoiceDate) throws ServerArchipelException{
		// variables
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Date> contractAndInstallDate = null;
		// @formatter:off
		String sqlStatement = "select CC.CONTRACTCUSTOMER_ID, CC.INSTALLDATE" + 
				"   from CONTRACTCUSTOMER CC" + 
				"  inner join CONTRACT C" + 
				"     on C.CONTRACT_ID = CC.CONTRACT_ID" + 
				"  inner join CUSTOMER CUST" + 
				"     on CUST.CUSTOMER_ID = CC.CUSTOMER_LINK_ID" + 
				"  inner join INVOICEHEADER IH" + 
				"     on IH.DELTOCUSTOMER_LINK_ID = CUST.CUSTOMER_ID" + 
				"  where IH.INVOICEHEADER_ID = ?" + 
				"    and C.ENDDATE > ?" + 
				"    and C.CATEGORY = ? ";
		// @formatter:on		
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			// Contracts must end strictly after the invoice date, so a contract ending on that day
			// is excluded.
			stmt.setDate(2, invoiceDate);
			// Binds the contract category filter; only contracts of category 3 are considered.
			stmt.setInt(3, 3);
			rs = stmt.executeQuery();
			if(rs.next()) {
				// Only the first row is read, so when the invoice's delivery customer has several
				// matching contract customers, the one returned depends on database row order.
				// With no match the method returns null, not an empty map, and callers must check
				// for that.
				contractAndInstallDate = Collections.singletonMap(rs.getLong(1), rs.getDate(2));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return contractAndInstallDate;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractAndInstallDate;		
	}
}
