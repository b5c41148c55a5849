package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
	
	/**
	 * Builds the customer query for stops of the given route controls. The placeholders appear in
	 * text order and the caller must bind them in exactly that order: when loadMinimalInfo is
	 * false, the three GARMENTROUTEDAY parameters (date, date, merchandise type); then three for
	 * the contract quantity subquery when that module is active; then six for SALESNOTEPO when
	 * hasFacilityService; finally the CUSTOMERTYPE placeholder in the join. Toggling any flag
	 * shifts the positions of everything after it.
	 */
	private String getCustomerForRouteControlForRA(boolean loadMinimalInfo, String routeControlIDList, boolean hasImageCareModule, boolean hasContractQuantityManagementModule,
												   boolean hasFacilityService, boolean hasMobileAppAccessTemplate) {
		// With loadMinimalInfo only CUSTOMER_ID is selected, and the module and extra-info columns
		// further on are left out as well, so the result set has one column.
		String sql = "SELECT DISTINCT C.CUSTOMER_ID\r\n" +
					 (loadMinimalInfo ? "" :
						 "                ,C.CUSTOMERNUMBER,\r\n" + 
					 	 "                C.NAME,\r\n" +
					 	 "                DP.DELIVERYPOINT_ID,\r\n" +
					 	 "                A2.STREET,\r\n" +
					 	 "                A.STREET,\r\n" +
					 	 "                A.STREET2,\r\n" +
					 	 "                A.CITY,\r\n" +
					 	 "                A.STATE,\r\n" +
					 	 "                A.ZIPCODE,\r\n" +
					 	 "                C.PAYMENTMETHOD,\r\n" +
					 	 "                C.LOCKERMANAGEMENT,\r\n" +
					 	 "                CR.RANKING,\r\n" +
					 	 " \t\t\t\t\t\t\t C.DAYSSPECIALGRADE,\r\n" +
					 	 "                C.FIRSTDAYSGRADE_ID,\r\n" +
					 	 "                C.FIRSTISSUEGRADE_ID,\r\n" +
					 	 "                C.QUALITYGRADE_ID,\r\n" +
					 	 "                C.DATEACTIVE," +
						 "    \t\t\t\t\t\t C.EMAIL,\r\n" +
						 "    \t\t\t\t\t\t CLM.USELOCKEROBLIGATED,\r\n" +
						 "\t    \t\t\t\t\t (select min(DS.FREQUENCY)\r\n" +
					 	 "                   from DELIVERYSCHEME DS, CUSTOMERDELIVERYSCHEME CDS\r\n" +
					 	 "                  where CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" +
					 	 "                    and CDS.CUSTOMER_ID = C.CUSTOMER_ID) as MINDELIVERYFREQUENCY,\r\n" +
					 	 "                C.USEPRODSIZESURCHARGEPRICING as SIZEBILLINGGROUP,\r\n" +
					 	 "                (select LISTAGG(CD.DAY_ID) WITHIN group(order by CD.DAY_ID) \r\n" +
					 	 "                   from CUSTOMERDELIVERYDAY CD, ROUTESTOP RS, ROUTE R\r\n" +
						 " \t\t\t\t\t\t\t\t where CD.CUSTOMER_ID = RS.CUSTOMER_ID\r\n" +
						 "   \t\t\t\t\t\t\t   and RS.ROUTE_ID = R.ROUTE_ID\r\n" +
						 "   \t\t\t\t\t\t\t\t and RS.DATEACTIVE <= ?\r\n" +
						 "   \t\t\t\t\t\t\t\t and RS.DATEINACTIVE > ?\r\n" +
						 "   \t\t\t\t\t\t\t\t and CD.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
						 "   \t\t\t\t\t\t\t\t and CD.TYPEOFMERCHADISE = ?\r\n" +
						 "   \t\t\t\t\t\t\t\t and CD.DAY_ID = R.DRIVINGDAY_ID) as GARMENTROUTEDAY," +
					 	 "                C.RETURNLINEN,\r\n" +
					 	 "                C.RETURNGARMENTS,\r\n" +
					 	 "                (case when exists (select CT.ALLOWNONCONTRACTPRODUCTS\r\n" +
			 		     "                          from CONTRACTCUSTOMER CC, CONTRACT CT\r\n" +
			 		     "                         where CC.CONTRACT_ID = CT.CONTRACT_ID\r\n" +
			 		     "                           and CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n" +
			 		     "                           and CT.ALLOWNONCONTRACTPRODUCTS = 'N') then 'N'\r\n" +
			 		     "                  else 'Y' end) as ALLOWNONCONTRACTPRODUCTS," + 
					 		 getSqlStatementForModule(ABSModules.IMAGECARE, hasImageCareModule) + 
							 "\t\t\t\t\t\t\t\t C.CHARGERESIDUALVALUE,\r\n" + 
	    					 getSqlStatementForModule(ABSModules.CONTRACTQUANTITYMANAGEMENT, hasContractQuantityManagementModule) +
    					     "\t\t\t\t\t\t\t\t(select CEI.RAONSITEDELIVERYSCAN\r\n   \t\t\t\t\t\t\t\t from CUSTOMEREXTRAINFO CEI\r\n  \t\t\t\t\t\t\t\twhere CEI.CUSTOMER_ID = C.CUSTOMER_ID)\r\n " + 
					 	 ((hasFacilityService) ? "\t\t\t\t\t\t\t\t,(select CEI.SALESNOTEPOMANDATORY\r\n          \t\t\t\t from CUSTOMEREXTRAINFO CEI\r\n                 where CEI.CUSTOMER_ID = C.CUSTOMER_ID) as SALESNOTEPOMANDATORY,\r\n" + 
					 	 "               (case when C.CONTRACTUSAGE = ? then\r\n                          (select PURCHASEORDERNUMBER\r\n" + 
						 "                      \t\t\t\tfrom (select CC.PURCHASEORDERNUMBER\r\n" + 
						 "                              \t\t\t\tfrom CONTRACTCUSTOMER CC\r\n" + 
						 "                             \t\t\t\twhere CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n" + 
						 "                               \t\t\t\tand CC.STARTDATE <= ?\r\n" + 
						 "                               \t\t\t\tand CC.ENDDATE >= ?\r\n" + 
						 "                             \t\t\t\torder by CC.STARTDATE desc)\r\n" + 
						 "                     \t\t\twhere ROWNUM = 1)\r\n" + 
						 "                     when C.CONTRACTUSAGE = ? then\r\n" +
						 "                          (select PURCHASEORDER\r\n" + 
						 "                      \t\t\t\tfrom (select CPC.PURCHASEORDER\r\n" + 
						 "                              \t\t\t\tfrom CONTRACTSPERCUSTOMER CPC\r\n" + 
						 "                             \t\t\t\twhere CPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
						 "                               \t\t\t\tand CPC.DATEACTIVE <= ?\r\n" + 
						 "                               \t\t\t\tand CPC.DATEINACTIVE >= ?\r\n" + 
						 "                             \t\t\t\torder by CPC.DATEACTIVE desc)\r\n" + 
						 "                     \t\t\t\twhere ROWNUM = 1)\r\n" + 
						 "                    else null end) as SALESNOTEPO\r\n" : "") +
						 ((hasMobileAppAccessTemplate) ? ", (select CEI.RAATEMPLATEHEADER_ID\r\n" +
						 "  from CUSTOMEREXTRAINFO CEI\r\n" + 
						 " where CEI.CUSTOMER_ID = C.CUSTOMER_ID)\r\n" : "\r\n"));
		
		// The ADDRESS and outer joins are only added when the full column list is selected,
		// because those columns reference the aliases A, A2, DP, CR and CLM.
		sql += "  FROM STOP S\r\n" +
			   "  JOIN CUSTOMER C\r\n" +
			   "    ON (C.CUSTOMER_ID = S.CUSTOMER_LINK_ID AND C.CUSTOMERTYPE != ?)\r\n" + 
			   (loadMinimalInfo ? "" : 
				   "  JOIN ADDRESS A\r\n" +
				   "    ON C.VISITADDRESS_ID = A.ADDRESS_ID\r\n" +
				   "  LEFT OUTER JOIN CUSTOMERRANKING CR\r\n" +
				   "    ON C.CUSTOMERRANKING_ID = CR.CUSTOMERRANKING_ID\r\n" +
				   "  LEFT OUTER JOIN CUSTOMERLOCKERMANAGEMENT CLM\r\n" +
				   "    on C.CUSTOMER_ID = CLM.CUSTOMER_ID\r\n" +
				   "  LEFT OUTER JOIN DELIVERYPOINT DP\r\n" +
				   "    ON S.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n" +
				   "  LEFT OUTER JOIN ADDRESS A2\r\n" +
				   "    ON DP.DELIVERYADDRESS_ID = A2.ADDRESS_ID\r\n");
		// The route control ids are concatenated into the SQL rather than bound, so each
		// comma-separated entry is first run through toNumericIdList; a null list becomes "IN
		// (null)", which matches no row. STATUS 1 and 2 are excluded stops.
		sql += " WHERE S.STATUS not in (1, 2) " + " and S.ROUTECONTROL_ID IN (" + toNumericIdList(routeControlIDList) + ")";
		return sql;
	}
	
	/**
	 * Rebuilds a comma-separated id list from parsed longs, so only digits, a sign and commas ever
	 * reach the SQL text. Surrounding whitespace per entry is trimmed: " 12, 7 " becomes "12,7".
	 * An empty entry or any non-numeric entry makes Long.parseLong throw NumberFormatException, so
	 * "12,,7" or "" fails instead of producing broken SQL.
	 */
	private static String toNumericIdList(String idList) {
		// Returning the literal "null" keeps the IN clause syntactically valid while matching
		// nothing.
		if (idList == null) {
			return "null";
		}
		StringBuilder ids = new StringBuilder();
		for (String id : idList.split(",")) {
			// The separator is written only before the second and later ids, so there is no
			// leading or trailing comma.
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(Long.parseLong(id.trim()));
		}
		return ids.toString();
	}
	
	/**
	 * Builds the customer query for a route day tied to one mobile device. Bind order follows the
	 * text: the optional column placeholders in the same order as getCustomerForRouteControlForRA,
	 * then the six WHERE parameters (route stop active date, inactive date, device id, active
	 * flag, customer inactive date, excluded customer type).
	 */
	private String getCustomerStatementForOffCycle(boolean loadMinimalInfo, boolean hasImageCareModule, boolean hasContractQuantityManagementModule,
													 boolean hasFacilityService, boolean hasMobileAppAccessTemplate) {
		String sql = "SELECT DISTINCT C.CUSTOMER_ID\r\n" +
				     (loadMinimalInfo ? "" : 
					    "                ,C.CUSTOMERNUMBER,\r\n" +
	                    "                C.NAME,\r\n" +
	                    "                DP.DELIVERYPOINT_ID,\r\n" +
	                    "                A2.STREET,\r\n" +
	                    "                A.STREET,\r\n" +
	                    "                A.STREET2,\r\n" +
	                    "                A.CITY,\r\n" +
	                    "                A.STATE,\r\n" +
	                    "                A.ZIPCODE,\r\n" +
	                    "                C.PAYMENTMETHOD,\r\n" +
	                    "                C.LOCKERMANAGEMENT,\r\n" +
	                    "                CR.RANKING,\r\n" +
	                    " \t\t\t\t\t\t\t C.DAYSSPECIALGRADE,\r\n" +
	                    "                C.FIRSTDAYSGRADE_ID,\r\n" +
	                    "                C.FIRSTISSUEGRADE_ID,\r\n" +
	                    "                C.QUALITYGRADE_ID,\r\n" +
	                    "                C.DATEACTIVE,\r\n" +
						"    \t\t\t\t\t\t C.EMAIL,\r\n" +
	                    "    \t\t\t\t\t\t CLM.USELOCKEROBLIGATED,\r\n" +
	                    "\t    \t\t\t\t\t (select min(DS.FREQUENCY)\r\n" +
	                    "                   from DELIVERYSCHEME DS, CUSTOMERDELIVERYSCHEME CDS\r\n" +
	                    "                  where CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" +
	                    "                    and CDS.CUSTOMER_ID = C.CUSTOMER_ID) as MINDELIVERYFREQUENCY,\r\n" +
	                    "                C.USEPRODSIZESURCHARGEPRICING as SIZEBILLINGGROUP,\r\n" +
	                    "                (select LISTAGG(CD.DAY_ID) WITHIN group(order by CD.DAY_ID) \r\n" +
	                    "                   from CUSTOMERDELIVERYDAY CD, ROUTESTOP RS, ROUTE R\r\n" +
						" \t\t\t\t\t\t\t\t where CD.CUSTOMER_ID = RS.CUSTOMER_ID\r\n" +
						"   \t\t\t\t\t\t\t   and RS.ROUTE_ID = R.ROUTE_ID\r\n" +
						"   \t\t\t\t\t\t\t\t and RS.DATEACTIVE <= ?\r\n" +
						"   \t\t\t\t\t\t\t\t and RS.DATEINACTIVE > ?\r\n" +
						"   \t\t\t\t\t\t\t\t and CD.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
						"   \t\t\t\t\t\t\t\t and CD.TYPEOFMERCHADISE = ?\r\n" +
						"   \t\t\t\t\t\t\t\t and CD.DAY_ID = R.DRIVINGDAY_ID) as GARMENTROUTEDAY," +
	                    "                C.RETURNLINEN,\r\n" +
	                    "                C.RETURNGARMENTS,\r\n" +
	                    "                (case when exists (select CT.ALLOWNONCONTRACTPRODUCTS\r\n" +
	                    "                          from CONTRACTCUSTOMER CC, CONTRACT CT\r\n" +
	                    "                         where CC.CONTRACT_ID = CT.CONTRACT_ID\r\n" +
	                    "                           and CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n" +
	                    "                           and CT.ALLOWNONCONTRACTPRODUCTS = 'N') then 'N'\r\n" +
	                    "                  else 'Y' end) as ALLOWNONCONTRACTPRODUCTS," + 
		 		 		 getSqlStatementForModule(ABSModules.IMAGECARE, hasImageCareModule) + 
						 "\t\t\t\t\t\t\t\t C.CHARGERESIDUALVALUE,\r\n" + 
    					 getSqlStatementForModule(ABSModules.CONTRACTQUANTITYMANAGEMENT, hasContractQuantityManagementModule) +
					     "\t\t\t\t\t\t\t\t(select CEI.RAONSITEDELIVERYSCAN\r\n   \t\t\t\t\t\t\t\t from CUSTOMEREXTRAINFO CEI\r\n  \t\t\t\t\t\t\t\twhere CEI.CUSTOMER_ID = C.CUSTOMER_ID)\r\n " + 
				 	 	((hasFacilityService) ? "\t\t\t\t\t\t\t\t,(select CEI.SALESNOTEPOMANDATORY\r\n          \t\t\t\t from CUSTOMEREXTRAINFO CEI\r\n                 where CEI.CUSTOMER_ID = C.CUSTOMER_ID) as SALESNOTEPOMANDATORY,\r\n" + 
	                    "               (case when C.CONTRACTUSAGE = ? then\r\n                          (select PURCHASEORDERNUMBER\r\n" + 
	                    "                      \t\t\t\tfrom (select CC.PURCHASEORDERNUMBER\r\n" + 
	                    "                              \t\t\t\tfrom CONTRACTCUSTOMER CC\r\n" + 
	                    "                             \t\t\t\twhere CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n" + 
	                    "                               \t\t\t\tand CC.STARTDATE <= ?\r\n" + 
	                    "                               \t\t\t\tand CC.ENDDATE >= ?\r\n" + 
	                    "                             \t\t\t\torder by CC.STARTDATE desc)\r\n" + 
	                    "                     \t\t\twhere ROWNUM = 1)\r\n" + 
	                    "                     when C.CONTRACTUSAGE = ? then\r\n" +
	                    "                          (select PURCHASEORDER\r\n" + 
	                    "                      \t\t\t\tfrom (select CPC.PURCHASEORDER\r\n" + 
	                    "                              \t\t\t\tfrom CONTRACTSPERCUSTOMER CPC\r\n" + 
	                    "                             \t\t\t\twhere CPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
	                    "                               \t\t\t\tand CPC.DATEACTIVE <= ?\r\n" + 
	                    "                               \t\t\t\tand CPC.DATEINACTIVE >= ?\r\n" + 
	                    "                             \t\t\t\torder by CPC.DATEACTIVE desc)\r\n" + 
	                    "                     \t\t\t\twhere ROWNUM = 1)\r\n" + 
	                    "                    else null end) as SALESNOTEPO\r\n" : "") +
						((hasMobileAppAccessTemplate) ? ", (select CEI.RAATEMPLATEHEADER_ID\r\n" +
						"  from CUSTOMEREXTRAINFO CEI\r\n" + 
						" where CEI.CUSTOMER_ID = C.CUSTOMER_ID)\r\n" : "\r\n"));
		
		// Customers are reached through route, route stop and the driver's mobile device, so a
		// route whose driver has no device yields no rows.
		sql += "  FROM ROUTE R\r\n" +
			   "  JOIN ROUTESTOP RS\r\n" +
		       "    ON R.ROUTE_ID = RS.ROUTE_ID\r\n" +
		       "  JOIN EMPLOYEE EM\r\n" +
		       "    ON R.DRIVER_ID = EM.EMPLOYEE_ID\r\n" +
		       "  JOIN MOBILEDEVICE MD\r\n" +
		       "    ON EM.MOBILEDEVICE_ID = MD.MOBILEDEVICE_ID\r\n" +
		       "  JOIN CUSTOMER C\r\n" +
		       "    ON RS.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
		       (loadMinimalInfo ? "" : 
			       "  JOIN ADDRESS A\r\n" +
			       "    ON C.VISITADDRESS_ID = A.ADDRESS_ID\r\n" +
			       "  LEFT OUTER JOIN CUSTOMERRANKING CR\r\n" +
			       "    ON C.CUSTOMERRANKING_ID = CR.CUSTOMERRANKING_ID\r\n" +
			       "  LEFT OUTER JOIN DELIVERYPOINT DP\r\n" +
			       "    ON RS.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n" +
			       "  LEFT OUTER JOIN CUSTOMERLOCKERMANAGEMENT CLM\r\n" +
			       "    on C.CUSTOMER_ID = CLM.CUSTOMER_ID\r\n" +
			       "  LEFT OUTER JOIN ADDRESS A2\r\n" +  
			       "    ON DP.DELIVERYADDRESS_ID = A2.ADDRESS_ID\r\n");
		// Route stops are valid from DATEACTIVE inclusive up to DATEINACTIVE exclusive; the
		// customer must be active and its DATEINACTIVE on or after the bound date.
		sql += " WHERE RS.DATEACTIVE <= ?\r\n" +
			   "   AND RS.DATEINACTIVE > ?\r\n" +
			   "   AND MD.MOBILEDEVICE_ID = ?\r\n" +
			   "   AND (C.ACTIVE = ?\r\n" +
			   "   AND C.DATEINACTIVE >= ?)\r\n" +
			   "   AND C.CUSTOMERTYPE != ?";	
		return sql;		
	}
	
	/**
	 * Returns the select-list fragment for an optional module, always ending with a comma so the
	 * next column can follow. For IMAGECARE an inactive module selects GARMENTINSURANCE in the
	 * same position, and for CONTRACTQUANTITYMANAGEMENT it selects null, so later column indexes
	 * stay the same either way. Only the active quantity-management fragment adds placeholders
	 * (category, date, date). Any other module yields an empty string.
	 */
	public String getSqlStatementForModule(ABSModules moduleName, boolean isModuleActive) {
		String sqlStatementForModule = "";
		
		switch(moduleName) {
			case IMAGECARE :
				if (isModuleActive) 
					sqlStatementForModule = " (select count(*)\r\n"+
							                " from CUSTOMERIMAGECAREPRICE CIP\r\n"+
							                " where CIP.CUSTOMER_ID = C.CUSTOMER_ID) as IMAGECAREPRICES,\r\n";
				else
					sqlStatementForModule = "C.GARMENTINSURANCE,\r\n";
			break;
				
			case CONTRACTQUANTITYMANAGEMENT :
				// The contract must have started on or before the bound date and end strictly
				// after it.
				sqlStatementForModule = ((isModuleActive) ? (" (select CCQG.CONTRACTQMGROUP_ID \r\n" + 
							             "  from CONTRACTCUSTOMER CC, CONTRACT CTR, CONTRACTCUSTOMERQMGROUP CCQG \r\n" +
							             " where CC.CONTRACTCUSTOMER_ID = CCQG.CONTRACTCUSTOMER_ID \r\n" +
							             "   and CC.CONTRACT_ID = CTR.CONTRACT_ID \r\n" + 
							             "   and CTR.CATEGORY = ? \r\n" + 
							             "   and CC.STARTDATE <= ? \r\n" +
							             "   and CC.ENDDATE > ? \r\n" +
							             "   and CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID) as CONTRACTQMGROUPID,") : "null,") + "\r\n";  						
			break;
			
			default : sqlStatementForModule = "";
		}
		
		return sqlStatementForModule;
	}
		
	@Override
	public boolean isCustomerFullPaymentOnDelivery(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isCustomerFullPayment = false;
		try {
			// Follows the customer's debtor to its billing info; the WHERE on
			// FULLPAYMENTONDELIVERY = 'Y' means a row exists only for full-payment customers, so
			// an unknown customer or missing billing info returns false.
			String sqlStatement = " select CBI.FULLPAYMENTONDELIVERY \n"+
								   "  from CUSTOMER CUSTOMER \n"+
								   "  left outer join(CUSTOMERBILLINGINFO CBI \n"+
								   "  left outer join CUSTOMER C1 \n"+
								   "    on C1.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) on CUSTOMER.DEBTOR_ID = CBI.CUSTOMER_ID \n"+
								   " where CBI.FULLPAYMENTONDELIVERY = 'Y' \n"+
								   "   and CUSTOMER.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();			  
			if(rs.next()) {					
				isCustomerFullPayment = "Y".equals(rs.getString(1)) ? true : false;				
			}			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally { 
			// Closing is wrapped separately so a failure while closing is also routed through the
			// handler rather than escaping the finally block.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return isCustomerFullPayment;
	}
	
	@Override
	public List<Day> getDeliveryDaysForCustomerAndDepartment(long customerID, long departmentID, int typeOfMerchandise) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Day> deliveryDays = new ArrayList<Day>();	
		try {
			// Returns the customer's delivery days for one merchandise type that the department
			// does not itself deliver on, in ascending day order with duplicates removed. An empty
			// list means no such day or a handled SQL error.
			String sqlStatement = "select distinct cdd.day_id" + 
					              "  from customerdeliveryday cdd " +
					              " where cdd.customer_id = ? " +
				                  " and not exists (select dd.day_id from deliveryday dd where "+
				                  " dd.department_id = ? and " +
				                  " dd.day_id = cdd.day_id) "+
					              " and cdd.typeofmerchadise = ? " +					              
					              " order by cdd.day_id asc ";							  
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, customerID);
			stmt.setLong(2, departmentID);
			stmt.setInt(3,  typeOfMerchandise);
			rs = stmt.executeQuery();
			while(rs.next()) {
				Day deliveryDay = new Day(rs.getInt(1));
				// Each Day is filled from persistence before being marked as an active customer
				// delivery day.
				genericLoadInfo(deliveryDay);	
				deliveryDay.setActiveCustomerDeliveryDay(true);
				deliveryDays.add(deliveryDay);				
			}
								
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return deliveryDays;
	}	
	
	@Override
	public DTONumber2 getChargeRepairsAndRepairsCOG(long custId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays null when the customer does not exist. SQL NULL values in the two charge columns
		// are read as 0 by getInt.
		DTONumber2 customerChargeRepairs = null;
		try {
			String sql = "select C.CHARGEREPAIRS, C.CHARGEREPAIRCOG from CUSTOMER C where C.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sql);			
			stmt.setLong(1, custId);			
			rs = stmt.executeQuery();				
			if(rs.next()){
				customerChargeRepairs = new DTONumber2(custId, rs.getInt(1), rs.getInt(2), "");				
			} 			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally { 
			DbUtils.close(rs, stmt);
		}
		return customerChargeRepairs;
	}	
	
	@Override
	public boolean getUseProdSizeSurchargePricing(long customerID) throws ServerArchipelException {							
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;			
		try {				
			String sql = "select C.USEPRODSIZESURCHARGEPRICING from CUSTOMER C where C.CUSTOMER_ID = ?";							
			stmt = con.prepareStatement(sql);			
			stmt.setLong(1, customerID);			
			rs = stmt.executeQuery();				
			if(rs.next()){				
				// Only the exact value "Y" counts as true; "N", null or a missing customer give
				// false.
				return "Y".equals(rs.getString(1)) ? true : false;
			} else {
				return false;
			}				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally { 
			DbUtils.close(rs, stmt);
		}					
	}
	
	@Override
	public boolean isCustomerChargeWashFirstIssue(long customerID) throws ServerArchipelException {								
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {				
			sqlStatement = "select c.chargewashfirstissue " +
				           " from customer c "+
				           " where c.customer_id =  ?";
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, customerID);			
			rs = stmt.executeQuery();				
			if(rs.next()){				
				// Same rule as above: anything other than "Y", including no row, yields false.
				return "Y".equals(rs.getString(1)) ? true : false;
			} else {
				return false;
			}				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally { 
			DbUtils.close(rs, stmt);
		}					
	}

}
