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
	public List<DTOCustomerContractCompliancy> getCustomerMiscellaneousCompliancyForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		try {
			// Each customer gets one row per contract end date. The sum counts the joined
			// attribute rows that comply, and count(1) counts all of them. Oracle DECODE treats
			// null as equal to null, so a contract value that is null always counts as compliant.
			// A value equal to the customer's product list value also counts as compliant. Any
			// other value counts 0.
			String sqlStatement = "  select CC.CUSTOMER_LINK_ID, \n" +
			"        (select C.CUSTOMERNUMBER \n" +
			"           from CUSTOMER C \n" +
			"          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" +
			"        (select C.NAME \n" +
			"           from CUSTOMER C \n" +
			"          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" +
			"        sum(DECODE(CA.INTERNALNAME, \n" +
			"                   'txtCode', \n" +
			"                   DECODE(CPM.CUSTOMCODE, null, 1, PLPC.CUSTOMCODE, 1, 0), \n" +
			"                   'txtDescription', \n" +
			"                   DECODE(CPM.CUSTOMDESCRIPTION, null, 1, PLPC.CUSTOMDESCRIPTION, 1, 0), \n" +
			"                   'dfEANNumber', \n" +
			"                   DECODE(CPM.EANNUMBER, null, 1, PLPC.EANNUMBER, 1, 0), \n" +
			"                   'txtNANNumber', \n" +
			"                   DECODE(CPM.NANNUMBER, null, 1, PLPC.NANNUMBER, 1, 0), \n" +
			"                   'srfSalesPerson', \n" +
			"                   DECODE(CPM.SALESEMPLOYEE_ID, null, 1, PLPC.SALESEMPLOYEE_ID, 1, 0), \n" +
			"                   'srfSalesEmployee2', \n" +
			"                   DECODE(CPM.SALESEMPLOYEE2_ID, null, 1, PLPC.SALESEMPLOYEE2_ID, 1, 0), \n" +
			"                   'cbCommissionPayable', \n" +
			"                   DECODE(CPM.COMMISSIONPAYABLE, null, 1, PLPC.COMMISSIONPAYABLE, 1, 0), \n" +
			"                   'cmbPurchaseOrderNumber', \n" +
			"                   DECODE(CPM.CONTRACTPURCHASEORDER_ID, null, 1, PLPC.CONTRACTPURCHASEORDER_ID, 1, 0), \n" +
			"                   'cmbPurchaseOrderLine', \n" +
			"                   DECODE(CPM.CONTRACTPURCHASEORDERLINE_ID, null, 1, PLPC.CONTRACTPURCHASEORDERLINE_ID, 1, 0), \n" +
			"                   'cmbGainReason', \n" +
			"                   DECODE(CPM.GAINREASON_ID, null, 1, PLPC.GAINREASON_ID, 1, 0), \n" +
			"                   'cmbGainCompetitor', \n" +
			"                   DECODE(CPM.GAINCOMPETITOR_ID, null, 1, PLPC.GAINCOMPETITOR_ID, 1, 0), \n" +
			"                   'cmbLostReason', \n" +
			"                   DECODE(CPM.LOSTREASON_ID, null, 1, PLPC.LOSTREASON_ID, 1, 0), \n" +
			"                   'cmbLostCompetitor', \n" +
			"                   DECODE(CPM.LOSTCOMPETITOR_ID, null, 1, PLPC.LOSTCOMPETITOR_ID, 1, 0), \n" +
			"                   'txtRemark', \n" +
			"                   DECODE(CPM.REMARK, null, 1, PLPC.REMARK, 1, 0), \n" +
			"                   0)), \n" +
			"        count(1), CC.ENDDATE \n" +
			"   from CONTRACTCUSTOMER          CC, \n" +
			"        COMPLIANCYGROUPATTRIBUTES CGA, \n" +
			"        CONTRACTATTRIBUTE         CA, \n" +
			"        CONTRACTPRODUCT           CP \n" +
			"   left outer join CONTRACTPRODUCTMISCELLANEOUS CPM \n" +
			"     on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID, \n" +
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
			"    and CC.ENDDATE >= ? \n" +
			"  group by CC.CUSTOMER_LINK_ID, CC.ENDDATE \n";
			// The bind order below must follow the placeholders: group number, contract product,
			// the product list inactive date, then the contract end date.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// contract attribute group number of the miscellaneous attributes
			stmt.setInt(index++, 13);
			stmt.setLong(index++, contractProductID);
			// Both date bounds use today. Product list lines that went inactive before today are
			// left out, and so are customer contracts that have ended.
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				int i = 1;
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				// Columns are read by position, so this order must match the select list: id,
				// number, name, sum, count, end date.
				int sumCompliancy = rs.getInt(i++);
				// The group is compliant only when every row complies. For example, 3 attribute
				// rows with 2 matching give a sum of 2 and a count of 3, so the group is false.
				dto.setMiscellaneousGroup(sumCompliancy == rs.getInt(i++));
				dto.setEndDateCustomerContract(rs.getDate(i));
				list.add(dto);
			}
		} catch (Exception e) {
			// On any failure the handler is called and null is returned, not an empty list. An
			// empty list means only that no customer matched.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerImageCareCompliancyForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		try {
			// NVL maps a missing image care flag to 0 on both sides, so a null and a 0 count as a
			// match. count(CICP.PRICE) counts only rows that have a customer-specific image care
			// price.
			String sqlStatement = " select CC.CUSTOMER_LINK_ID,  (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,  " +
			"(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME,  " +
			"sum(DECODE(NVL(PLPC.IMAGECARE, 0), NVL(CPIC.IMAGECARE, 0), 1, 0)),  count(1),  count(CICP.PRICE), CC.ENDDATE  " +
			"from CONTRACTCUSTOMER          CC,       CONTRACTPRODUCTPLPC       CPLPC,       CONTRACTPRODUCTIMAGECARE  CPIC,       PRODUCTLISTPERCUSTOMER    PLPC       left outer join CUSTOMERIMAGECAREPRICE CICP                  " +
			"on CICP.CUSTOMER_ID = PLPC.CUSTOMER_ID                  and CICP.PRODUCT_ID = PLPC.PRODUCT_ID                  " +
			"and CICP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID  " +
			"where CPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID  " +
			"and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID  " +
			"and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID  " +
			"and CPLPC.CONTRACTPRODUCT_ID = ?  " +
			"and PLPC.DATEINACTIVE >= ?  " +
			"and CC.ENDDATE >= ?  " +
			"group by CC.CUSTOMER_LINK_ID, CC.ENDDATE";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);
			stmt.setDate(2, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(3, java.sql.Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				// The sum, the row count and the price count are read in the order the query
				// selects them.
				int sumCompliancy = rs.getInt(i++);
				int countCompliancy = rs.getInt(i++);
				int customerImageCarePrices = rs.getInt(i++);
				// A customer is compliant only when every line matches and the customer has no
				// specific image care price. For example, sum 4, count 4 and 1 price gives false.
				// The product list field flag uses the same rule.
				dto.setImageCareProtectionGroup(sumCompliancy == countCompliancy && customerImageCarePrices == 0);
				dto.setPlpcImageCareField(sumCompliancy == countCompliancy && customerImageCarePrices == 0);
				dto.setEndDateCustomerContract(rs.getDate(i));
				list.add(dto);
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerBudgetProtectionForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		// This setting is read before the query is built because it decides whether the garment
		// loss percentage check becomes part of the SQL text.
		int ssBUDGETPROTECTIONGLPPERC = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");
		try {
			String sqlStatement = " select CC.CUSTOMER_LINK_ID,  " +
			"(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,  " +
			"(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, " +
			"sum(      DECODE(CPBP.MMPSPECIFICPERCENTAGE, null, 1, PLPCBP.MMPSPECIFICPERCENTAGE, 1, 0)*      " +
			"DECODE(CPBP.GARMENTSETUP, null, 1, PLPCBP.GARMENTSETUP, 1, 0)*      " +
			"DECODE(CPBP.GARMENTMAINTENANCE, null, 1, PLPCBP.GARMENTMAINTENANCE, 1, 0)*      " +
			"DECODE(CPBP.GARMENTLOSS, null, 1, PLPCBP.GARMENTLOSS, 1, 0)* " +
			(ssBUDGETPROTECTIONGLPPERC > 0 ? 
			" DECODE(CPBP.GARMENTLOSSPERCENTAGE, null, 1, PLPCBP.GARMENTLOSSPERCENTAGE, 1, 0)* " : "") +
			"     DECODE(CPBP.GARMENTREPAIR, null, 1, PLPCBP.GARMENTREPAIR, 1, 0)*      " +
			"DECODE(CPBP.GARMENTEMBLEM, null, 1, PLPCBP.GARMENTEMBLEM, 1, 0)* \t\t\t" +
			"DECODE(CPBP.MLPSPECIFICPERCENTAGE, null, 1, PLPCBP.MLPSPECIFICPERCENTAGE, 1, 0)     ),      " +
			"count(1),      count(CBPP.PRICE), CC.ENDDATE  " +
			"from CONTRACTCUSTOMER            CC,       CONTRACTPRODUCTPLPC         CPLPC,       " +
			"CONTRACTPRODUCTBGPROTECTION CPBP,       PRODUCTLISTPERCUSTOMER      PLPC       " +
			"left outer join CUSTOMERBGPROTECTIONPRICE CBPP  " +
			"\t\t\t\t\ton CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID  " +
			"\t\t\t\t\tand CBPP.PRODUCT_ID = PLPC.PRODUCT_ID " +
			"\t\t\t\t\tand CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID  " +
			"\t\t\tleft outer join PLPCBUDGETPROTECTION PLPCBP  " +
			"\t\t\ton PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID  " +
			"where CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID       " +
			"and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID   " +
			"\t\tand CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID   " +
			"\t\tand CPLPC.CONTRACTPRODUCT_ID = ?  " +
			"group by CC.CUSTOMER_LINK_ID, CC.ENDDATE";
			// The only bind value is the contract product. This query has no date bounds.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy = rs.getInt(i++);
				int countCompliancy = rs.getInt(i++);
				int customerBGPrices = rs.getInt(i++);
				// A customer is compliant only when all lines comply and no customer-specific
				// budget protection price exists.
				dto.setPlpcBudgetProtectionField(sumCompliancy == countCompliancy && customerBGPrices == 0);
				dto.setEndDateCustomerContract(rs.getDate(i));
				list.add(dto);
			}
		} catch (SQLException se) {
			// On failure the handler is called and the list built so far is returned, possibly
			// empty.
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerAddBillingCompliancyForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			// This uses the same scheme as the miscellaneous query: DECODE yields 1 for a null
			// contract value or an equal product list value, and the sum is compared with
			// count(1). Note that the contract side of the 'cbChargeRentInactive' branch reads
			// CHARGEWASHINACTIVESEASON.
			String sqlStatement = "  select CC.CUSTOMER_LINK_ID,\n" + 
			" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" + 
			" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" + 
			"       sum(DECODE(CA.INTERNALNAME,\n" + 
			"                  'cmbSeasonType',\n" + 
			"                  DECODE(CPBA.SEASONTYPE_ID, null, 1, PLPC.SEASONTYPE_ID, 1, 0),\n" + 
			"                  'cmbSeasonalRent',\n" + 
			"                  DECODE(CPBA.SEASONALRENT, null, 1, PLPC.SEASONALRENT,1, 0),\n" + 
			"                  'cbChargeRentInactive',\n" + 
			"                  DECODE(CPBA.CHARGEWASHINACTIVESEASON, null, 1, PLPC.CHARGERENTINACTIVESEASON, 1, 0),\n" + 
			"                  'cbrbSystematicReplacement',\n" + 
			"                  DECODE(CPBA.SRCMETHOD, null, 1, PLPC.SRCMETHOD, 1, 0),\n" + 
			"                  'dfPercOfSoilCount',\n" + 
			"                  DECODE(CPBA.SRCPERCENTAGESOILCOUNT, null, 1, PLPC.SRCPERCENTAGESOILCOUNT, 1, 0),\n" + 
			"                  'dfPercOfCircInv',\n" + 
			"                  DECODE(CPBA.SRCPERCENTAGEINVENTORY, null, 1, PLPC.SRCPERCENTAGEINVENTORY, 1, 0),\n" + 
			"                  'dfPercOfBilledQty',\n" + 
			"                  DECODE(CPBA.SRCPERCENTAGEBILLEDQTY, null, 1, PLPC.SRCPERCENTAGEBILLEDQTY, 1, 0),\n" + 
			"                  'cmbCalculateEvery',\n" + 
			"                  DECODE(CPBA.SRCFREQUENCY, null, 1, PLPC.SRCFREQUENCY, 1, 0),\n" + 
			"                  'cbSRCChargeRent',\n" + 
			"                  DECODE(CPBA.SRCCHARGERENT, null, 1, PLPC.SRCCHARGERENT, 1, 0),\n" + 
			"                  'cbShowFOCInv',\n" + 
			"                  DECODE(CPBA.SHOWFOCRENTONINVOICE, null, 1, PLPC.SHOWFOCRENTONINVOICE, 1, 0),\n" + 
			"                  'cbResetRvUponReissue',\n" + 
			"                  DECODE(CPBA.RESETRVUPONREISSUE, null, 1, PLPC.RESETRVUPONREISSUE, 1, 0),\n" + 
			"                  'cbDeliverReplaceQty',\n" + 
			"                  DECODE(CPBA.DELIVERREPLACEMENTQTY, null, 1, PLPC.DELIVERREPLACEMENTQTY, 1, 0),\n" +
			" \t\t\t\t\t\t\t\t 'cmbResidualValueScheme', \n" +
			"                  DECODE(CPBA.RESIDUALVALUESCHEME_ID, null, 1, PLPC.RESIDUALVALUESCHEME_ID, 1, 0), \n" +
			"                  0)),\n" + 
			"       count(1), CC.ENDDATE\n" + 
			"  from CONTRACTCUSTOMER          CC,\n" + 
			"       COMPLIANCYGROUPATTRIBUTES CGA,\n" + 
			"       CONTRACTATTRIBUTE         CA,\n" + 
			"       CONTRACTPRODUCT           CP left outer join CONTRACTPRODUCTBILLING CPB on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID \n" + 
			"       left outer join CONTRACTPRODUCTADDBILLING CPBA on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID, \n" + 
			"       PRODUCTLISTPERCUSTOMER    PLPC,\n" + 
			"       CONTRACTPRODUCTPLPC       CPLPC\n" + 
			" where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" +
			"   and CGA.CONTRACT_ID = CC.CONTRACT_ID\n" +
			"   and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" +
			"   and CP.CONTRACT_ID = CC.CONTRACT_ID\n" +
			"   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
			"   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
			"   and CA.GROUPNUMBER = ?\n" +
			"   and CP.CONTRACTPRODUCT_ID = ?\n" +
			"   and CA.SEQUENCENUMBER > ? " +
			"   and PLPC.DATEINACTIVE >= ? " +
			"   and CC.ENDDATE >= ?" +
			"  group by CC.CUSTOMER_LINK_ID, CC.ENDDATE\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// contract attribute group number and the sequence number after which the additional billing attributes follow
			stmt.setInt(index++, 10);
			stmt.setLong(index++, contractProductID);
			// Only attributes whose sequence number is greater than 18 in group 10 are checked.
			stmt.setInt(index++, 18);
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				int i = 1;
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy = rs.getInt(i++);
				// The billing group is compliant only when every checked attribute row complies.
				dto.setBillingGroup(sumCompliancy == rs.getInt(i++));
				dto.setEndDateCustomerContract(rs.getDate(i));
				list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On any failure the handler is called and null is returned instead of a list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
