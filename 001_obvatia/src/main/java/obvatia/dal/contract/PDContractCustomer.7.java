package obvatia.dal.contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Repository for contract-customer data; each query below reports, per customer linked to a
 * contract, whether the contract products agree with that customer's product list for one
 * attribute group.
 */
@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer>
implements IPDContractCustomer {

	
	
	/**
	 * Billing group (group number 10). Returns one DTO per customer link and contract end date, so
	 * a customer appearing with two end dates yields two entries. If ExceptionHandlerServer.handle
	 * returns instead of throwing, the method returns null, not an empty list.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductBillingCompliancy(final long contractID) 
			throws ServerArchipelException {

		// The connection belongs to Transaction and is deliberately not closed in the finally
		// block; only the result set and statement are.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		
		try {

			// Each joined row whose CA.INTERNALNAME names a listed attribute adds 1 to SUM_CGA
			// when the contract product agrees with the customer product list, else 0. A null
			// contract-product value always counts as agreeing. DECODE treats null as equal to
			// null. Rows with no attribute in the group fall to the default 0 and are not counted
			// by COUNT_CA, which counts only non-null IDs. An attribute name not listed here is
			// counted in COUNT_CA but adds 0, so that group can never be compliant. For
			// cmbBillingMethod there is no null shortcut: a null contract value matches only a
			// null list value. The comma joins make every product row repeat for each group
			// attribute. Example: 3 attributes and 2 products give COUNT_CA 6; one mismatch gives
			// SUM_CGA 5, so the group is not compliant.
			String sqlStatement = "  select CC.CUSTOMER_LINK_ID,\n"
					+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n"
					+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n"
					+ "       sum(DECODE(CA.INTERNALNAME,\n"
					+ "                  'cmbBillingMethod',\n"
					+ "                  DECODE(PLPC.BILLINGMETHOD, CPB.BILLINGMETHOD, 1, 0),\n"
					+ "                  'rbChangesPerWeek',\n"
					+ "                  DECODE(CPB.CHANGESPERWEEK, null, 1, PLPC.CHANGESPERWEEK, 1, 0),\n"
					+ "                  'cbChargeOveruse1',\n"
					+ "                  DECODE(CPB.CHARGEOVERUSE, null, 1, PLPC.CHARGEOVERUSE, 1, 0),\n"
					+ "                  'cbDelFreqRelatedPricing',\n"
					+ "                  DECODE(CPB.RENTPRICEPERFREQUENCY, null, 1, PLPC.RENTPRICEPERFREQUENCY, 1, 0),\n"
					+ "                  'cbChargeWashesOnlyCOG',\n"
					+ "                  DECODE(CPB.CHARGEWASHESONLYFORCOG, null, 1, PLPC.CHARGEWASHESONLYFORCOG, 1, 0),\n"
					+ "                  'btnGroupInvBillingType',\n"
					+ "                  DECODE(CPB.INVENTORYBILLINGTYPE, null, 1, PLPC.INVENTORYBILLINGTYPE, 1, 0),\n"
					+ "                  'rbMinTurnArround',\n"
					+ "                  DECODE(CPB.MINIMUMTURNAROUND, null, 1, PLPC.MINIMUMTURNAROUND, 1, 0),\n"
					+ "                  'cmbCalcRentEvery',\n"
					+ "                  DECODE(CPB.MINIMUMFREQUENCY, null, 1, PLPC.MINIMUMFREQUENCY, 1, 0),\n"
					+ "                  'cbChargeLossForPool',\n"
					+ "                  DECODE(CPB.CHARGELOSSFORPOOL_YN, null, 1, PLPC.CHARGELOSSFORPOOL, 1, 0),\n"
					+ "                  'spAfterDays',\n"
					+ "                  DECODE(CPB.CHARGELOSSUNIQUEPOOLDAYS, null, 1, PLPC.CHARGELOSSUNIQUEPOOLDAYS,1, 0),\n"
					+ "                  'rbPriceUsage',\n"
					+ "                  DECODE(CPB.PRICEUSAGE, null, 1, PLPC.PRICEUSAGE, 1, 0),\n"
					+ "                  'spAfterWeeks',\n"
					+ "                  DECODE(CPB.CHARGERENTNORETURNPOOLAFTERWKS, null, 1, PLPC.CHARGERENTNORETURNPOOLAFTERWKS, 1, 0),\n"
					+ "                  'cmbChargeRentNotReturned',\n"
					+ "                  DECODE(CPB.CHARGERENTNOTRETURNED, null, 1, PLPC.CHARGERENTNOTRETURNED, 1, 0),\n"
					+ "                  'spAfterDeprecCharge',\n"
					+ "                  DECODE(CPB.PERCENTAGEAFTERDEPRECIATION, null, 1, PLPC.PERCENTAGEAFTERDEPRECIATION, 1, 0),\n"
					+ "                  'cbInvoiceFrequencyRelatedRentPrice',\n"
					+ "                  DECODE(CPB.INVOICEFREQRELATEDRENTPRICE, null, 1, PLPC.INVOICEFREQRELATEDRENTPRICE, 1, 0),\n"
					+ "                  'cbInvWashBasedOnSoil',\n"
					+ "                  DECODE(CPB.INVWASHBASEDONSOILCOUNT, null, 1, PLPC.INVWASHBASEDONSOIL, 1, 0),\n"
					+ "                  'cmbChargeWashesFor4',\n"
					+ "                  DECODE(CPB.CHARGEWASHESPACK, null, 1, PLPC.CHARGEWASHESPACK, 1, 0),\n"
					+ "                  'cbReturnStockAllowed5',\n"
					+ "                  DECODE(CPB.RETURNSTOCKALLOWED, null, 1, PLPC.RETURNSTOCKALLOWED, 1, 0),\n"
					+ "                  'cmbSeasonType',\n"
					+ "                  DECODE(CPBA.SEASONTYPE_ID, null, 1, PLPC.SEASONTYPE_ID, 1, 0),\n"
					+ "                  'cmbSeasonalRent',\n"
					+ "                  DECODE(CPBA.SEASONALRENT, null, 1, PLPC.SEASONALRENT, 1, 0),\n"
					+ "                  'cbChargeRentInactive',\n"
					+ "                  DECODE(CPBA.CHARGEWASHINACTIVESEASON, null, 1, PLPC.CHARGERENTINACTIVESEASON, 1, 0),\n"
					+ "                  'cbrbSystematicReplacement',\n"
					+ "                  DECODE(CPBA.SRCMETHOD, null, 1, PLPC.SRCMETHOD, 1, 0),\n"
					+ "                  'dfPercOfSoilCount',\n"
					+ "                  DECODE(CPBA.SRCPERCENTAGESOILCOUNT, null, 1, PLPC.SRCPERCENTAGESOILCOUNT, 1, 0),\n"
					+ "                  'dfPercOfCircInv',\n"
					+ "                  DECODE(CPBA.SRCPERCENTAGEINVENTORY, null, 1, PLPC.SRCPERCENTAGEINVENTORY, 1, 0),\n"
					+ "                  'dfPercOfBilledQty',\n"
					+ "                  DECODE(CPBA.SRCPERCENTAGEBILLEDQTY, null, 1, PLPC.SRCPERCENTAGEBILLEDQTY, 1, 0),\n"
					+ "                  'cmbCalculateEvery',\n"
					+ "                  DECODE(CPBA.SRCFREQUENCY, null, 1, PLPC.SRCFREQUENCY, 1, 0),\n"
					+ "                  'cbSRCChargeRent',\n"
					+ "                  DECODE(CPBA.SRCCHARGERENT, null, 1, PLPC.SRCCHARGERENT,1, 0),\n"
					+ "                  'cbShowFOCInv',\n"
					+ "                  DECODE(CPBA.SHOWFOCRENTONINVOICE, null, 1, PLPC.SHOWFOCRENTONINVOICE, 1, 0),\n"
					+ "                  'cbResetRvUponReissue',\n"
					+ "                  DECODE(CPBA.RESETRVUPONREISSUE, null, 1, PLPC.RESETRVUPONREISSUE, 1, 0),\n"
					+ "                  'cbDeliverReplaceQty',\n"
					+ "                  DECODE(CPBA.DELIVERREPLACEMENTQTY, null, 1, PLPC.DELIVERREPLACEMENTQTY, 1, 0),\n"
					+ "                 'cmbResidualValueScheme',\n"
					+ "                  DECODE(CPBA.RESIDUALVALUESCHEME_ID, null, 1, PLPC.RESIDUALVALUESCHEME_ID, 1, 0),"
							+ "             0)) as SUM_CGA,"
					+ "        count(CA.CONTRACTATTRIBUTE_ID) as COUNT_CA, CC.ENDDATE"
					+ "    from CONTRACTCUSTOMER CC"
					+ "   left join COMPLIANCYGROUPATTRIBUTES CGA on CGA.CONTRACT_ID = CC.CONTRACT_ID"
					+ "   left join CONTRACTATTRIBUTE CA on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID and CA.GROUPNUMBER = ?,"
					+ "        CONTRACTPRODUCT           CP left outer join CONTRACTPRODUCTBILLING CPB on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID \n"
					+ "  left outer join CONTRACTPRODUCTADDBILLING CPBA on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID, \n"
					+ "       PRODUCTLISTPERCUSTOMER    PLPC,\n"
					+ "       CONTRACTPRODUCTPLPC       CPLPC\n"
					+ " where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
					+ "   and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
					+ "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "   and PLPC.DATEINACTIVE >= ?\n"
					+ "   and CC.ENDDATE >= ?"
					+ "    and CC.CONTRACT_ID = ?\n"
					+ " group by CC.CUSTOMER_LINK_ID, CC.ENDDATE \n";

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			// Bind order must follow the placeholders: group number, product-list inactive date,
			// contract end date, then contract ID.
			stmt.setInt(index++, 10);
			// Both dates use the JVM's default time zone, and the comparisons are >=, so lists
			// inactive today and contracts ending today are still included.
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(index, contractID);
			

			rs = stmt.executeQuery();

			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();

				// Columns are read by position and must stay in the select-list order: link ID,
				// number, name, SUM_CGA, COUNT_CA, end date.
				int idx = 1;

				dto.setID(rs.getLong(idx++));
				dto.setNumber(rs.getLong(idx++));
				dto.setName(rs.getString(idx++));
				
				// A sum over no matching rows is SQL null; getInt maps it to 0, which equals the
				// zero count, so the group reads as compliant.
				int sumCGA = rs.getInt(idx++);
				int countCA = rs.getInt(idx++);
				// compliant when every attribute of the group matches, or when the group has no attributes
				dto.setBillingGroup(sumCGA == countCA || countCA == 0);
				dto.setEndDateCustomerContract(rs.getDate(idx));
				
				list.add(dto);
			}
			return list;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes the statement resources on both the success and the error path; the returned
			// list is already built by then.
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	
	/**
	 * Logistics group (group number 12), compared against CONTRACTPRODUCTORDERDELIVERY. Same row
	 * and null behaviour as the billing query.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductLogisticsCompliancy(long contractID) 
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DTOCustomerContractCompliancy> list = new ArrayList<>();

		try {
			
			// A null order-delivery value, including a product without a delivery row, counts as
			// agreeing. Unlisted attribute names add to COUNT_CA but never to SUM_CGA.
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, \n"
			+ "         (select C.CUSTOMERNUMBER \n"
			+ "            from CUSTOMER C \n"
			+ "           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n"
			+ "         (select C.NAME \n"
			+ "            from CUSTOMER C \n"
			+ "           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n"
			+ "         sum(DECODE(CA.INTERNALNAME, \n"
			+ "                    'rbDelayedEvenExchange', \n"
			+ "                    DECODE(CPOL.DELAYEDEVENEXCHANGE, null, 1, PLPC.DELAYEDEVENEXCHANGE, 1, 0), \n"
			+ "                    'cbDeeDeliveryFrequency', \n"
			+ "                    DECODE(CPOL.DEEDELIVERYSCHEME, null, 1, PLPC.DEEDELIVERYFREQUENCY, 1, 0),\n"
			+ "                    'cbStraightEvenExchange', \n"
			+ "                    DECODE(CPOL.STRAIGHTEVENEXCHANGE, null, 1, PLPC.STRAIGHTEVENEXCHANGE, 1, 0), \n"
			+ "                    'cbOrderViaWeb', \n"
			+ "                    DECODE(CPOL.ORDERVIAWEB, null, 1, PLPC.ORDERVIAWEB, 1, 0), \n"
			+ "                    'cmbSoilCountMethod', \n"
			+ "                    DECODE(CPOL.SOILCOUNTMETHOD, null, 1, PLPC.SOILCOUNTMETHOD, 1, 0), \n"
			+ "                    'cbCleanCounted', \n"
			+ "                    DECODE(CPOL.CLEANCOUNT, null, 1, PLPC.CLEANCOUNT, 1, 0), \n"
			+ "                    'cbCodeUniquely', \n"
			+ "                    DECODE(CPOL.CODEUNIQUELY, null, 1, PLPC.CODEUNIQUELY, 1, 0), \n"
			+ "                    'cbOnSiteInventoryCount', \n"
			+ "                    DECODE(CPOL.ONSITEINVENTORYCOUNT, null, 1, PLPC.ONSITEINVENTORYCOUNT, 1, 0), \n"
			+ "                    'cbAutomaticSales', \n"
			+ "                    DECODE(CPOL.AUTOMATICSALES, null, 1, PLPC.AUTOMATICSALES, 1, 0), \n"
			+ "                    'cbCustomerRelated', \n"
			+ "                    DECODE(CPOL.CUSTOMERRELATED, null, 1, PLPC.CUSTOMERRELATED, 1, 0), \n"
			+ "                    'cbAutoReplAfterLifeTime', \n"
			+ "                    DECODE(CPOL.AUTOREPLAFTERLIFETIME, null, 1, PLPC.AUTOREPLAFTERLIFETIME, 1, 0), \n"
			+ "                    'cmbAllowReturnToStock', \n"
			+ "                    DECODE(CPOL.ALLOWRETURNTOSTOCK, null, 1, PLPC.ALLOWRETURNTOSTOCK, 1, 0), \n"
			+ "                    'cmbRaggedItemAction', \n"
			+ "                    DECODE(CPOL.RAGGEDITEMACTION, null, 1, PLPC.RAGGEDITEMACTION, 1, 0), \n"
			+ "\t\t\t\t\t\t\t\t\t\t'dfAutoSoilPercentage', \n"
			+ "\t\t\t\t\t\t\t\t\t\t DECODE(CPOL.AUTOSOILPERCENTAGE, null, 1, PLPC.AUTOSOILPERCENTAGE, 1, 0), \n"
			
							+ "               0)) as SUM_CGA,"
							+ "         count(CA.CONTRACTATTRIBUTE_ID) as COUNT_CA, CC.ENDDATE"
							+ "    from CONTRACTCUSTOMER CC"
							+ "   left join COMPLIANCYGROUPATTRIBUTES CGA on CGA.CONTRACT_ID = CC.CONTRACT_ID"
							+ "   left join CONTRACTATTRIBUTE CA on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID and CA.GROUPNUMBER = ?,"
							+ "        CONTRACTPRODUCT CP \n"
							+ "  left outer join CONTRACTPRODUCTORDERDELIVERY CPOL on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID, \n"
							+ "       PRODUCTLISTPERCUSTOMER PLPC,"
							+ "        CONTRACTPRODUCTPLPC CPLPC"
							+ "    where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n"
							+ "     and CP.CONTRACT_ID = CC.CONTRACT_ID \n"
							+ "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n"
							+ "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n"
							+ "     and PLPC.DATEINACTIVE >= ? \n"
							+ "     and CC.ENDDATE >= ?"
							+ "      and CC.CONTRACT_ID = ? \n"
							+ "   group by CC.CUSTOMER_LINK_ID, CC.ENDDATE  \n";
							
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			// Group 12 selects the logistics attributes; parameter order is group, two dates, then
			// contract ID.
			stmt.setInt(index++, 12);
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(index, contractID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();

				// Positional reads; keep them aligned with the select list.
				int idx = 1;

				dto.setID(rs.getLong(idx++));
				dto.setNumber(rs.getLong(idx++));
				dto.setName(rs.getString(idx++));
				
				int sumCGA = rs.getInt(idx++);
				int countCA = rs.getInt(idx++);
				// Compliant when every counted attribute row matches, or when the group has no
				// attributes for this contract.
				dto.setLogisticsgGroup(sumCGA == countCA || countCA == 0);
				dto.setEndDateCustomerContract(rs.getDate(idx));
				
				list.add(dto);
			}
			return list;
		} catch (Exception e) {
			// If the handler does not throw, execution falls through to return null.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	
	/**
	 * Miscellaneous group (group number 13), compared against CONTRACTPRODUCTMISCELLANEOUS. Same
	 * row and null behaviour as the billing query.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductMiscellaneousCompliancy(long contractID) 
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DTOCustomerContractCompliancy> list = new ArrayList<>();

		try {
			
			// Null contract values count as agreeing, except for txtRemark. There, as with
			// cmbBillingMethod, a null contract remark matches only a null list remark.
			String sqlStatement = "  select CC.CUSTOMER_LINK_ID, \n"
					+ "        (select C.CUSTOMERNUMBER \n"
					+ "           from CUSTOMER C \n"
					+ "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n"
					+ "        (select C.NAME \n"
					+ "           from CUSTOMER C \n"
					+ "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n"
					+ "        sum(DECODE(CA.INTERNALNAME, \n"
					+ "                   'txtCode', \n"
					+ "                   DECODE(CPM.CUSTOMCODE, null, 1, PLPC.CUSTOMCODE, 1, 0), \n"
					+ "                   'txtDescription', \n"
					+ "                   DECODE(CPM.CUSTOMDESCRIPTION, null, 1, PLPC.CUSTOMDESCRIPTION, 1, 0), \n"
					+ "                   'dfEANNumber', \n"
					+ "                   DECODE(CPM.EANNUMBER, null, 1, PLPC.EANNUMBER, 1, 0), \n"
					+ "                   'txtNANNumber', \n"
					+ "                   DECODE(CPM.NANNUMBER, null, 1, PLPC.NANNUMBER, 1, 0), \n"
					+ "                   'srfSalesPerson', \n"
					+ "                   DECODE(CPM.SALESEMPLOYEE_ID, null, 1, PLPC.SALESEMPLOYEE_ID, 1, 0), \n"
					+ "                   'srfSalesEmployee2', \n"
					+ "                   DECODE(CPM.SALESEMPLOYEE2_ID, null, 1, PLPC.SALESEMPLOYEE2_ID, 1, 0), \n"
					+ "                   'cbCommissionPayable', \n"
					+ "                   DECODE(CPM.COMMISSIONPAYABLE, null, 1, PLPC.COMMISSIONPAYABLE, 1, 0), \n"
					+ "                   'cmbPurchaseOrderNumber', \n"
					+ "                   DECODE(CPM.CONTRACTPURCHASEORDER_ID, null, 1, PLPC.CONTRACTPURCHASEORDER_ID, 1, 0), \n"
					+ "                   'cmbPurchaseOrderLine', \n"
					+ "                   DECODE(CPM.CONTRACTPURCHASEORDERLINE_ID, null, 1, PLPC.CONTRACTPURCHASEORDERLINE_ID, 1, 0), \n"
					+ "                   'cmbGainReason', \n"
					+ "                   DECODE(CPM.GAINREASON_ID, null, 1, PLPC.GAINREASON_ID, 1, 0), \n"
					+ "                   'cmbGainCompetitor', \n"
					+ "                   DECODE(CPM.GAINCOMPETITOR_ID, null, 1, PLPC.GAINCOMPETITOR_ID, 1, 0), \n"
					+ "                   'cmbLostReason', \n"
					+ "                   DECODE(CPM.LOSTREASON_ID, null, 1, PLPC.LOSTREASON_ID, 1, 0), \n"
					+ "                   'cmbLostCompetitor', \n"
					+ "                   DECODE(CPM.LOSTCOMPETITOR_ID, null, 1, PLPC.LOSTCOMPETITOR_ID, 1, 0), \n"
					+ "                   'txtRemark', \n"
					+ "                   DECODE(PLPC.REMARK, CPM.REMARK, 1, 0), \n"
					+ "             0)) as SUM_CGA,"
					+ "        count(CA.CONTRACTATTRIBUTE_ID) as COUNT_CA, CC.ENDDATE"
					+ "    from CONTRACTCUSTOMER CC"
					+ "   left join COMPLIANCYGROUPATTRIBUTES CGA on CGA.CONTRACT_ID = CC.CONTRACT_ID"
					+ "   left join CONTRACTATTRIBUTE CA on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID and CA.GROUPNUMBER = ?,"
					+ "        CONTRACTPRODUCT CP"
					+ "    left outer join CONTRACTPRODUCTMISCELLANEOUS CPM on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID, \n"
					+ "       PRODUCTLISTPERCUSTOMER PLPC,"
					+ "        CONTRACTPRODUCTPLPC CPLPC"
					+ "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n"
					+ "    and CP.CONTRACT_ID = CC.CONTRACT_ID \n"
					+ "    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n"
					+ "    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n"
					+ "    and PLPC.DATEINACTIVE >= ? \n"
					+ "    and CC.ENDDATE >= ?"
					+ "     and CC.CONTRACT_ID = ? \n"
					+ "  group by CC.CUSTOMER_LINK_ID, CC.ENDDATE  \n";
			
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			// Group 13 selects the miscellaneous attributes; parameter order is group, two dates,
			// then contract ID.
			stmt.setInt(index++, 13);
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(index, contractID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();

				// Positional reads; keep them aligned with the select list.
				int idx = 1;

				dto.setID(rs.getLong(idx++));
				dto.setNumber(rs.getLong(idx++));
				dto.setName(rs.getString(idx++));
				
				int sumCGA = rs.getInt(idx++);
				int countCA = rs.getInt(idx++);
				
				// A sum of 0 with a count of 0, which includes a null sum, is treated as
				// compliant.
				dto.setMiscellaneousGroup(sumCGA == countCA || countCA == 0);
				dto.setEndDateCustomerContract(rs.getDate(idx));
				
				list.add(dto);
			}
			return list;
		} catch (Exception e) {
			// If the handler does not throw, execution falls through to return null.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
