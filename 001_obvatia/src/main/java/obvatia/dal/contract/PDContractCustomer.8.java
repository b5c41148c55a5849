package obvatia.dal.contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer> implements IPDContractCustomer {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;









	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductBudgetProtection(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		// Read per call, so a change to the setting affects the next query without a restart.
		int ssBUDGETPROTECTIONGLPPERC = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");
		// Must equal the number of DECODE terms summed per row in the query below; the optional
		// garment-loss-percentage term is added only when the setting is positive, so a row is
		// fully matching at 8 with it and 7 without. If a term is added or removed, update both
		// numbers.
		int numberOfBudgetProtectionAttributes = ssBUDGETPROTECTIONGLPPERC > 0 ? 8 : 7;
		try {
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, " + 
								 " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
								 " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME," + 
								 " sum(DECODE(      DECODE(CPBP.MMPSPECIFICPERCENTAGE, null, 1, PLPCBP.MMPSPECIFICPERCENTAGE, 1, 0) + " + 
								 "    DECODE(CPBP.MLPSPECIFICPERCENTAGE, null, 1, PLPCBP.MLPSPECIFICPERCENTAGE, 1, 0) + " + 
								 "    DECODE(CPBP.GARMENTSETUP, null, 1, PLPCBP.GARMENTSETUP, 1, 0) +  " +
								 "    DECODE(CPBP.GARMENTMAINTENANCE, null, 1, PLPCBP.GARMENTMAINTENANCE, 1, 0)+  " +
								 "    DECODE(CPBP.GARMENTLOSS, null, 1, PLPCBP.GARMENTLOSS, 1, 0)+ " +
								 (ssBUDGETPROTECTIONGLPPERC > 0 ? "DECODE(CPBP.GARMENTLOSSPERCENTAGE, null, 1, PLPCBP.GARMENTLOSSPERCENTAGE, 1, 0) + " : "") +
								 "    DECODE(CPBP.GARMENTREPAIR, null, 1, PLPCBP.GARMENTREPAIR, 1, 0)+  " + 
								 "    DECODE(CPBP.GARMENTEMBLEM, null, 1, PLPCBP.GARMENTEMBLEM, 1, 0), " + numberOfBudgetProtectionAttributes + ", 1, 0)), " +
								 "    count(1), " +
								 "			(select X.GENERALPRICELIST_ID " + 
								 "           from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR, " + 
								 "                       PLC.GENERALPRICELIST_ID " + 
								 "                   from PRICELISTPERCUSTOMER PLC " + 
								 "                 where PLC.PRICETYPE = ? " + 
								 "                   and PLC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) X " + 
								 "         where X.ROWNR = 1), " +
								 "     count(CBPP.PRICE) " +
								 " from CONTRACTCUSTOMER            CC,  " +
								 "      CONTRACTPRODUCTPLPC         CPLPC,  " +
								 "      CONTRACTPRODUCTBGPROTECTION CPBP, " +
								 "			 CONTRACTPRODUCT CP,  " +
								 "      PRODUCTLISTPERCUSTOMER      PLPC  " +
								 "      left outer join CUSTOMERBGPROTECTIONPRICE CBPP on CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID and CBPP.PRODUCT_ID = PLPC.PRODUCT_ID and CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " +
								 "		 left outer join PLPCBUDGETPROTECTION PLPCBP on PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
								 " where CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID " +
								 "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID  " +
								 "		and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " +
								 "			and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
								 "			and CP.CONTRACT_ID = CC.CONTRACT_ID  " +
							   "		and PLPC.DATEINACTIVE >= ? " + 
							   "		and CC.ENDDATE >= ?  " + 
								 "		and CC.CONTRACT_ID = ? " +
								 " group by CC.CUSTOMER_LINK_ID";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Parameter order follows the placeholders in the text: the price type for the
			// general-price-list subquery comes first because it sits in the select list, then the
			// two date filters, then the contract.
			stmt.setInt(index++, 9);
			// Both date filters use today, keeping only customer product lines not yet inactive
			// and customer contracts not yet ended.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index, contractID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				// One per product row whose budget-protection attributes all match the customer
				// product list or are unset on the contract product, 0 otherwise.
				int sumCompliancy = rs.getInt(i++);
				// Number of joined product rows for this customer; equality with the sum means
				// every row is fully matching.
				int countCompliancy = rs.getInt(i++);
				// getLong returns 0 when the subquery finds no first-priority general price list,
				// so 0 means "none" in the test below.
				long generalPriceListID = rs.getLong(i++);
				// The last column is a count; it is read as an int and widened, so it is zero when
				// the customer has no budget-protection prices for any matched product.
				long customerBGPrices = rs.getInt(i);
				// Compliant when all attributes match and either a general price list applies or no customer prices exist
				dto.setBudgetProtectionGroup(sumCompliancy == countCompliancy && (generalPriceListID > 0 || customerBGPrices == 0));
				list.add(dto);
			}
		} catch (SQLException se) {
			// The method still returns the list, possibly partly filled, after the handler runs;
			// callers cannot tell a failed query from one with fewer rows.
			ExceptionHandlerServer.handle(se);
		} finally {
			// Closes the result set and statement only; the connection belongs to the current
			// transaction.
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductImageCare(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, " + 
					 " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
					 " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME," + 
					 " sum(DECODE(CPIC.IMAGECARE, null, 1, PLPC.IMAGECARE, 1, 0)), " + 
					 " count(1), " + 
					 " count(CICP.PRICE) " + 
					 " from CONTRACTCUSTOMER          CC,  " + 
					 "      CONTRACTPRODUCTPLPC       CPLPC,  " +
					 "      CONTRACTPRODUCTIMAGECARE CPIC, " +
					 "      PRODUCTLISTPERCUSTOMER    PLPC  " + 
					 "      left outer join CUSTOMERIMAGECAREPRICE CICP " + 
					 "                on CICP.CUSTOMER_ID = PLPC.CUSTOMER_ID " + 
					 "                and CICP.PRODUCT_ID = PLPC.PRODUCT_ID " + 
					 "                and CICP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " + 
					 " where CPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID " + 
					 " and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID  " + 
					 " and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID  " + 
					 " and PLPC.DATEINACTIVE >= ? " + 
					 " and CC.ENDDATE >= ?  " + 
					 " and CC.CONTRACT_ID = ? " + 
					 " group by CC.CUSTOMER_LINK_ID";
			stmt = con.prepareStatement(sqlStatement);
			// Placeholder order is date inactive, contract end date, contract.
			stmt.setDate(1, Date.valueOf(LocalDate.now()));
			stmt.setDate(2, Date.valueOf(LocalDate.now()));
			stmt.setLong(3, contractID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
			    DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
			    dto.setID(rs.getLong(i++));
			    dto.setNumber(rs.getLong(i++));
			    dto.setName(rs.getString(i++));
			    int sumCompliancy = rs.getInt(i++);
			    int countCompliancy = rs.getInt(i++);
			    int customerImageCarePrices = rs.getInt(i);
			    // Compliant only when every product row matches or is unset and the customer has
			    // no image-care prices of its own.
			    dto.setImageCareProtectionGroup(sumCompliancy == countCompliancy && (customerImageCarePrices == 0));
			    list.add(dto);
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			// Unlike the budget-protection query, a failure here returns null instead of the list.
			return null;
	    } finally {
	    	DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerBillingCompliancyForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			String sqlStatement = " select CC.CUSTOMER_LINK_ID,\n" + 
					 "       (select C.CUSTOMERNUMBER\n" + 
					 "          from CUSTOMER C\n" + 
					 "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,\n" + 
					 "       (select C.NAME\n" + 
					 "          from CUSTOMER C\n" + 
					 "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME,\n" + 
					 "       sum(DECODE(CA.INTERNALNAME,\n" + 
					 "                  'cmbBillingMethod',\n" + 
					 "                  DECODE(CPB.BILLINGMETHOD, null, 1, PLPC.BILLINGMETHOD, 1, 0),\n" + 
					 "                  'rbChangesPerWeek',\n" + 
					 "                  DECODE(CPB.CHANGESPERWEEK, null, 1, PLPC.CHANGESPERWEEK, 1, 0),\n" + 
					 "                  'cbChargeOveruse1',\n" + 
					 "                  DECODE(CPB.CHARGEOVERUSE, null, 1, PLPC.CHARGEOVERUSE, 1, 0),\n" + 
					 "                  'cbDelFreqRelatedPricing',\n" + 
					 "                  DECODE(CPB.RENTPRICEPERFREQUENCY, null, 1, PLPC.RENTPRICEPERFREQUENCY, 1, 0),\n" + 
					 "                  'cbChargeWashesOnlyCOG',\n" + 
					 "                  DECODE(CPB.CHARGEWASHESONLYFORCOG, null, 1, PLPC.CHARGEWASHESONLYFORCOG, 1, 0),\n" + 
					 "                  'btnGroupInvBillingType',\n" + 
					 "                  DECODE(CPB.INVENTORYBILLINGTYPE, null, 1, PLPC.INVENTORYBILLINGTYPE, 1, 0),\n" + 
					 "                  'rbMinTurnArround',\n" + 
					 "                  DECODE(CPB.MINIMUMTURNAROUND, null, 1, PLPC.MINIMUMTURNAROUND, 1, 0),\n" + 
					 "                  'cmbCalcRentEvery',\n" + 
					 "                  DECODE(CPB.MINIMUMFREQUENCY, null, 1, PLPC.MINIMUMFREQUENCY, 1, 0),\n" + 
					 "                  'cbChargeLossForPool',\n" + 
					 "                  DECODE(CPB.CHARGELOSSFORPOOL_YN, null, 1, PLPC.CHARGELOSSFORPOOL, 1, 0),\n" + 
					 "                  'spAfterDays',\n" + 
					 "                  DECODE(CPB.CHARGELOSSUNIQUEPOOLDAYS, null, 1, PLPC.CHARGELOSSUNIQUEPOOLDAYS, 1, 0),\n" + 
					 "                  'rbPriceUsage',\n" + 
					 "                  DECODE(CPB.PRICEUSAGE, null, 1, PLPC.PRICEUSAGE, 1, 0),\n" + 
					 "                  'spAfterWeeks',\n" + 
					 "                  DECODE(CPB.CHARGERENTNORETURNPOOLAFTERWKS, null, 1, PLPC.CHARGERENTNORETURNPOOLAFTERWKS, 1, 0),\n" + 
					 "                  'cmbChargeRentNotReturned',\n" + 
					 "                  DECODE( CPB.CHARGERENTNOTRETURNED, null, 1, PLPC.CHARGERENTNOTRETURNED, 1, 0),\n" + 
					 "                  'spAfterDeprecCharge',\n" + 
					 "                  DECODE( CPB.PERCENTAGEAFTERDEPRECIATION, null, 1, PLPC.PERCENTAGEAFTERDEPRECIATION, 1, 0),\n" + 
					 "                  'cbInvoiceFrequencyRelatedRentPrice',\n" + 
					 "                  DECODE(CPB.INVOICEFREQRELATEDRENTPRICE, null, 1, PLPC.INVOICEFREQRELATEDRENTPRICE, 1, 0),\n" + 
					 "                  'cbInvWashBasedOnSoil',\n" + 
					 "                  DECODE(CPB.INVOICEFREQRELATEDRENTPRICE, null, 1, PLPC.INVWASHBASEDONSOIL, 1, 0),\n" + 
					 "                  'cmbChargeWashesFor4',\n" + 
					 "                  DECODE(CPB.CHARGEWASHESPACK, null, 1, PLPC.CHARGEWASHESPACK, 1, 0),\n" + 
					 "                  'cbReturnStockAllowed5',\n" + 
					 "                  DECODE(CPB.RETURNSTOCKALLOWED, null, 1, PLPC.RETURNSTOCKALLOWED, 1, 0),\n" + 
					 "                  0)),\n" + 
					 "       count(1), CC.ENDDATE\n" + 
					 "  from CONTRACTCUSTOMER          CC,\n" + 
					 "       COMPLIANCYGROUPATTRIBUTES CGA,\n" + 
					 "       CONTRACTATTRIBUTE         CA,\n" + 
					 "       CONTRACTPRODUCT           CP\n" + 
					 "  left outer join CONTRACTPRODUCTBILLING CPB\n" + 
					 "    on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID\n" + 
					 " ,PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n" + 
					 " where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" + 
					 "   and CGA.CONTRACT_ID = CC.CONTRACT_ID\n" + 
					 "   and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" + 
					 "   and CP.CONTRACT_ID = CC.CONTRACT_ID\n" + 
					 "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
					 "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
					 "   and CA.GROUPNUMBER = ? " + 
					 "   and CP.CONTRACTPRODUCT_ID = ?\n" + 
					 "   and CA.SEQUENCENUMBER > ?\n" + 
					 "   and CA.SEQUENCENUMBER <= ? " + 
					 "   and PLPC.DATEINACTIVE >= ? " + 
					 "   and CC.ENDDATE >= ?  " + 
					 " group by CC.CUSTOMER_LINK_ID, CC.ENDDATE";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Binds the attribute group, the contract product, and the exclusive and inclusive
			// sequence-number bounds, so only attributes with sequence 1 to 18 in group 10 are
			// counted, then the two date filters.
			stmt.setInt(index++, 10);
			stmt.setLong(index++, contractProductID);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 18);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				int i = 1;
			    dto.setID(rs.getLong(i++));
			    dto.setNumber(rs.getLong(i++));
			    dto.setName(rs.getString(i++));
			    int sumCompliancy = rs.getInt(i++);
			    // Attributes not named in the DECODE score 0 but still add to count(1), so any
			    // such attribute in the selected range makes the customer non-compliant.
			    dto.setBillingGroup(sumCompliancy == rs.getInt(i++));
			    dto.setEndDateCustomerContract(rs.getDate(i));
			    list.add(dto);
			}
		} catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    	return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerLogisticsCompliancyForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, \n" + 
					 "        (select C.CUSTOMERNUMBER \n" + 
					 "           from CUSTOMER C \n" + 
					 "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" + 
					 "        (select C.NAME \n" + 
					 "           from CUSTOMER C \n" + 
					 "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" + 
					 "        sum(DECODE(CA.INTERNALNAME, \n" + 
					 "                   'rbDelayedEvenExchange', \n" + 
					 "                   DECODE(CPOL.DELAYEDEVENEXCHANGE, null, 1, PLPC.DELAYEDEVENEXCHANGE, 1, 0), \n" + 
					 "                   'cbDeeDeliveryFrequency', \n" + 
					 "                   DECODE(CPOL.DEEDELIVERYSCHEME, null, 1, PLPC.DEEDELIVERYFREQUENCY, 1, 0),\n" + 
					 "                   'cbStraightEvenExchange', \n" + 
					 "                   DECODE(CPOL.STRAIGHTEVENEXCHANGE, null, 1, PLPC.STRAIGHTEVENEXCHANGE, 1, 0), \n" + 
					 "                   'cbOrderViaWeb', \n" + 
					 "                   DECODE( CPOL.ORDERVIAWEB, null, 1, PLPC.ORDERVIAWEB, 1, 0), \n" + 
					 "                   'cmbSoilCountMethod', \n" + 
					 "                   DECODE(CPOL.SOILCOUNTMETHOD, null, 1, PLPC.SOILCOUNTMETHOD, 1, 0), \n" + 
					 "                   'cbCleanCounted', \n" + 
					 "                   DECODE(CPOL.CLEANCOUNT, null, 1, PLPC.CLEANCOUNT, 1, 0), \n" + 
					 "                   'cbCodeUniquely', \n" + 
					 "                   DECODE( CPOL.CODEUNIQUELY, null, 1, PLPC.CODEUNIQUELY, 1, 0), \n" + 
					 "                   'cbOnSiteInventoryCount', \n" + 
					 "                   DECODE(CPOL.ONSITEINVENTORYCOUNT, null, 1, PLPC.ONSITEINVENTORYCOUNT, 1, 0), \n" + 
					 "                   'cbAutomaticSales', \n" + 
					 "                   DECODE(CPOL.AUTOMATICSALES, null, 1, PLPC.AUTOMATICSALES, 1, 0), \n" + 
					 "                   'cbCustomerRelated', \n" + 
					 "                   DECODE(CPOL.CUSTOMERRELATED, null, 1, PLPC.CUSTOMERRELATED, 1, 0), \n" + 
					 "                   'cbAutoReplAfterLifeTime', \n" + 
					 "                   DECODE(CPOL.AUTOREPLAFTERLIFETIME, null, 1, PLPC.AUTOREPLAFTERLIFETIME, 1, 0), \n" + 
					 "                   'cmbAllowReturnToStock', \n" + 
					 "                   DECODE(CPOL.ALLOWRETURNTOSTOCK, null, 1, PLPC.ALLOWRETURNTOSTOCK, 1, 0), \n" + 
					 "                   'cmbRaggedItemAction', \n" + 
					 "                   DECODE(CPOL.RAGGEDITEMACTION, null, 1, PLPC.RAGGEDITEMACTION, 1, 0), \n" + 
					 "						'dfAutoSoilPercentage', \n" +
					 "						 DECODE(CPOL.AUTOSOILPERCENTAGE, null, 1, PLPC.AUTOSOILPERCENTAGE, 1, 0), \n" +
					 "                   0)), \n" + 
					 "        count(1), CC.ENDDATE \n" + 
					 "   from CONTRACTCUSTOMER          CC, \n" + 
					 "        COMPLIANCYGROUPATTRIBUTES CGA, \n" + 
					 "        CONTRACTATTRIBUTE         CA, \n" + 
					 "        CONTRACTPRODUCT           CP \n" + 
					 "   left outer join CONTRACTPRODUCTORDERDELIVERY CPOL \n" + 
					 "     on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID, \n" + 
					 "  PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC \n" + 
					 "  where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" + 
					 "    and CGA.CONTRACT_ID = CC.CONTRACT_ID \n" + 
					 "    and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID \n" + 
					 "    and CP.CONTRACT_ID = CC.CONTRACT_ID \n" + 
					 "    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" + 
					 "    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" + 
					 "    and CA.GROUPNUMBER = ? \n" + 
					 "    and CP.CONTRACTPRODUCT_ID = ? \n" + 
					 "    and PLPC.DATEINACTIVE >= ? \n" + 
					 "    and CC.ENDDATE >= ?   " + 
					 " group by CC.CUSTOMER_LINK_ID, CC.ENDDATE \n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Order is group, contract product, then the two date filters; unlike the billing
			// query there are no sequence bounds to bind.
			stmt.setInt(index++, 12);
			stmt.setLong(index++, contractProductID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				int i = 1;
			    dto.setID(rs.getLong(i++));
			    dto.setNumber(rs.getLong(i++));
			    dto.setName(rs.getString(i++));
			    int sumCompliancy = rs.getInt(i++);
			    // Attributes of the group that have no branch in the DECODE score 0, so they make
			    // the customer non-compliant.
			    dto.setLogisticsgGroup(sumCompliancy == rs.getInt(i++));
			    dto.setEndDateCustomerContract(rs.getDate(i));
			    list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
	    	DbUtils.close(rs, stmt);
		}
		return list;
	}

}
