package obvatia.dal.contract;
import obvatia.bl.contract.ContractProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductCompliancyStatus;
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

@Repository
public final class PDContractProduct extends PersistenceDelegate<ContractProduct> implements IPDContractProduct{ 

	@Override
	public List<DTOProductCompliancyStatus> getProductBillingCompliancyStatus(final long contractID, final long customerID)
																				throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<DTOProductCompliancyStatus> list = new ArrayList<>();
		try {
			// Each CONTRACTATTRIBUTE row fills exactly one DECODE column with "price list
			// value/contract value" and leaves the others null, since Oracle treats '' as null.
			// MAX over the group collapses these rows into a single row per contract product, one
			// column per attribute. The comma joins and the ANSI outer joins are mixed. CPB and
			// CPBA are outer-joined to CP only, so a product without billing rows still appears,
			// with empty right-hand values.
			final String sqlStatement = getProductCompliancyStatusSelectFields()+
					//Fields
					"				  CPB.BILLINGMETHOD, \n"+
					//Max case statements
          "max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cmbBillingMethod',\n" + 
          "                    PLPC.BILLINGMETHOD || '/' || CPB.BILLINGMETHOD, '')) cmbBillingMethod,\n"+
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'rbChangesPerWeek',\n" + 
          "                    PLPC.CHANGESPERWEEK || '/' || CPB.CHANGESPERWEEK,'')) rbChangesPerWeek,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbChargeOveruse1',\n" + 
          "                    PLPC.CHARGEOVERUSE || '/' || CPB.CHARGEOVERUSE, '')) cbChargeOveruse1,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbDelFreqRelatedPricing',\n" + 
          "                    PLPC.RENTPRICEPERFREQUENCY || '/' || CPB.RENTPRICEPERFREQUENCY, '')) cbDelFreqRelatedPricing,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbChargeWashesOnlyCOG',\n" + 
          "                    PLPC.CHARGEWASHESONLYFORCOG || '/' || CPB.CHARGEWASHESONLYFORCOG, '')) cbChargeWashesOnlyCOG,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'btnGroupInvBillingType',\n" + 
          "                    PLPC.INVENTORYBILLINGTYPE || '/' || nvl(CPB.INVENTORYBILLINGTYPE, 0), '')) btnGroupInvBillingType,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'rbMinTurnArround',\n" + 
          "                    PLPC.MINIMUMTURNAROUND || '/' || CPB.MINIMUMTURNAROUND, '')) rbMinTurnArround,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cmbCalcRentEvery',\n" + 
          "                    PLPC.MINIMUMFREQUENCY || '/' || CPB.MINIMUMFREQUENCY, '')) cmbCalcRentEvery,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbChargeLossForPool',\n" + 
          "                    PLPC.CHARGELOSSFORPOOL || '/' || CPB.CHARGELOSSFORPOOL_YN, '')) cbChargeLossForPool,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'spAfterDays',\n" + 
          "                    PLPC.CHARGELOSSUNIQUEPOOLDAYS || '/' || CPB.CHARGELOSSUNIQUEPOOLDAYS, '')) spAfterDays,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'rbPriceUsage',\n" + 
          "                    PLPC.PRICEUSAGE || '/' || CPB.PRICEUSAGE, '')) rbPriceUsage,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'spAfterWeeks',\n" + 
          "                    PLPC.CHARGERENTNORETURNPOOLAFTERWKS || '/' || CPB.CHARGERENTNORETURNPOOLAFTERWKS, '')) spAfterWeeks,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cmbChargeRentNotReturned',\n" + 
          "                    PLPC.CHARGERENTNOTRETURNED || '/' || CPB.CHARGERENTNOTRETURNED, '')) cmbChargeRentNotReturned,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'spAfterDeprecCharge',\n" + 
          "                    PLPC.PERCENTAGEAFTERDEPRECIATION || '/' || CPB.PERCENTAGEAFTERDEPRECIATION, '')) spAfterDeprecCharge,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbInvoiceFrequencyRelatedRentPrice',\n" + 
          "                    PLPC.INVOICEFREQRELATEDRENTPRICE || '/' || CPB.INVOICEFREQRELATEDRENTPRICE, '')) cbInvoiceFreqRelatedRentPrice,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbInvWashBasedOnSoil',\n" + 
          "                    PLPC.INVWASHBASEDONSOIL || '/' || CPB.INVWASHBASEDONSOILCOUNT, '')) cbInvWashBasedOnSoil,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cmbChargeWashesFor4',\n" + 
          "                    PLPC.CHARGEWASHESPACK || '/' || CPB.CHARGEWASHESPACK, '')) cmbChargeWashesFor4,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbReturnStockAllowed5',\n" + 
          "                    PLPC.RETURNSTOCKALLOWED || '/' || CPB.RETURNSTOCKALLOWED, '')) cbReturnStockAllowed5,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cmbSeasonType',\n" + 
          "                    PLPC.SEASONTYPE_ID || '/' || CPBA.SEASONTYPE_ID, '')) cmbSeasonType,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cmbSeasonalRent',\n" + 
          "                    PLPC.SEASONALRENT || '/' || CPBA.SEASONALRENT, '')) cmbSeasonalRent,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbrbSystematicReplacement',\n" + 
          "                    PLPC.SRCMETHOD || '/' || CPBA.SRCMETHOD, '')) cbrbSystematicReplacement,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'dfPercOfSoilCount',\n" + 
          "                    PLPC.SRCPERCENTAGESOILCOUNT || '/' || CPBA.SRCPERCENTAGESOILCOUNT, '')) dfPercOfSoilCount,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'dfPercOfCircInv',\n" + 
          "                    PLPC.SRCPERCENTAGEINVENTORY || '/' || CPBA.SRCPERCENTAGEINVENTORY, '')) dfPercOfCircInv,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'dfPercOfBilledQty',\n" + 
          "                    PLPC.SRCPERCENTAGEBILLEDQTY || '/' || CPBA.SRCPERCENTAGEBILLEDQTY, '')) dfPercOfBilledQty,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cmbCalculateEvery',\n" + 
          "                    PLPC.SRCFREQUENCY || '/' || CPBA.SRCFREQUENCY, '')) cmbCalculateEvery,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbSRCChargeRent',\n" + 
          "                    PLPC.SRCCHARGERENT || '/' || CPBA.SRCCHARGERENT, '')) cbSRCChargeRent,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbShowFOCInv',\n" + 
          "                    PLPC.SHOWFOCRENTONINVOICE || '/' || CPBA.SHOWFOCRENTONINVOICE, '')) cbShowFOCInv,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbResetRvUponReissue',\n" + 
          "                    PLPC.RESETRVUPONREISSUE || '/' || CPBA.RESETRVUPONREISSUE, '')) cbResetRvUponReissue,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbDeliverReplaceQty',\n" + 
          "                    PLPC.DELIVERREPLACEMENTQTY || '/' || CPBA.DELIVERREPLACEMENTQTY, '')) cbDeliverReplaceQty,\n"+
					" max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbChargeRentInactive',\n" +
				  "                          PLPC.CHARGERENTINACTIVESEASON || '/' || CPBA.CHARGEWASHINACTIVESEASON, '')) cbChargeRentInactive,\n"+
				  "	max(DECODE(CA.INTERNALNAME,\n" +
				  "						 'cmbResidualValueScheme',\n" +
          "            NVL(PLPC.RESIDUALVALUESCHEME_ID, 0)|| '/' || NVL(CPBA.RESIDUALVALUESCHEME_ID, 0), '')) cmbResidualValueScheme\n"+
					//End of fields
					"     from CONTRACTCUSTOMER          CC,\n" + 
					"         COMPLIANCYGROUPATTRIBUTES CGA,\n" + 
					"         CONTRACTATTRIBUTE         CA,\n" + 
					"         CONTRACTPRODUCT           CP\n" + 
					"    left outer join CONTRACTPRODUCTBILLING CPB\n" + 
					"      on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID\n" +
					"    left outer join CONTRACTPRODUCTADDBILLING CPBA\n"+
				  "      on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID,\n"+
					"   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n" + 
					"   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" + 
					"     and CGA.CONTRACT_ID = CC.CONTRACT_ID\n" + 
					"     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" + 
					"     and CP.CONTRACT_ID = CC.CONTRACT_ID\n" +
					"     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
					"     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"+
					"     and PLPC.DATEINACTIVE >= ?\n" +
					"     and CA.GROUPNUMBER = ?\n" + 
					"     and CC.CONTRACT_ID = ?\n" + 
					"     and CC.CUSTOMER_LINK_ID = ?\n"+
					//GROUP BY
					"   group by CP.CONTRACTPRODUCT_ID, \n" + 
					"            CP.PRODUCT_ID,\n" + 
					"            CP.SIZEDEFINITION_ID,\n" + 
					"            CP.FINISHINGMETHOD_ID,\n" + 
					"            PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" + 
					"            PLPC.DATEACTIVE,\n" + 
					"            PLPC.DATEINACTIVE,\n" + 
					"            PLPC.SYSTEMUSER_ID,\n" + 
					"            PLPC.TIMESTAMP,\n" + 
					"            CP.STARTDATE,\n" + 
					"            CP.ENDDATE,\n" + 
					"            CP.SYSTEMUSER_ID,\n" + 
					"            CP.TIMESTAMP,\n" + 
					"             CPB.BILLINGMETHOD ";
			// The text ends with the group by clause. Any column added to the fixed part of the
			// select must also be added there and read in the same position below.
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
		  final long languageID = getSession().getCurrentLanguage().getID();
		  // The first three placeholders come before the DATEINACTIVE condition in the statement
		  // text, so they sit in the select-field prefix. That is why the language ID is bound
		  // three times, ahead of the where-clause values.
		  stmt.setLong(index++, languageID);
		  stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// Product list entries that became inactive before today are left out. Entries ending
			// today are still included, because the condition is >=.
			stmt.setDate(index++,  java.sql.Date.valueOf(LocalDate.now()));
			// Only contract attributes of group 10 are pivoted. This must match the group passed
			// to processProductAttributesCompliancyStatus below.
			stmt.setInt(index++, 10);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);
			
			rs = stmt.executeQuery();
			while(rs.next()){
				index = 1;
				final DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				dto.setID(rs.getLong(index++));
				dto.setPlpcStartDate(rs.getDate(index++));
				dto.setPlpcEndDate(rs.getDate(index++));
				dto.setPlpcSystemUser(rs.getLong(index++));
				dto.setPlpcTimestamp(rs.getTimestamp(index++));
				dto.setContractProductStartDate(rs.getDate(index++));
				dto.setContractProductEndDate(rs.getDate(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
				dto.setContractProductBillingMethod(rs.getInt(index++));
				final StringBuilder nonCompliantAttributes = new StringBuilder("");
				// The attribute columns start right after the twenty fixed columns read above, so
				// index is passed on rather than reset. The group number must be the same 10 that
				// is bound to CA.GROUPNUMBER, or the attribute columns will not line up with the
				// attributes checked.
				processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 10);
				// Drops the first character of the collected text, but only when at least two
				// characters were collected. A single character or an empty result is kept as it
				// is.
				dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());
				list.add(dto);
			}
		} catch(final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
      DbUtils.close(rs, stmt);
    }
		return list;
	}

  @Override
  public List<DTOCustomerContractCompliancy> getAllCustomersWithContractProducts(final long contractID, 
  		final List<Integer> priceTypeContractAttributes,
  		final List<Integer> discountTypeContractAttributes) throws ServerArchipelException {
  	final Connection con = Transaction.getConnection();
  	PreparedStatement stmt = null;
  	ResultSet rs = null;
  	final List<DTOCustomerContractCompliancy> contractCustomersWithProducts = new ArrayList<>();
  	try{
  		// Grouping by CUSTOMER_LINK_ID gives one row per customer, however many contract products
  		// it has. The customer number, name and both flags are scalar subqueries that depend only
  		// on that column, which is why they are allowed beside the group by.
  		final String sqlStatement = " select CC.CUSTOMER_LINK_ID, "+
  				" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
  		    " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME "+
  				sqlCustomerAllPriceListsFromContract(priceTypeContractAttributes)+
  				sqlCustomerAllDiscountListsFromContract(discountTypeContractAttributes)+
  		    " from CONTRACTCUSTOMER       CC,\n" + 
  					"      CONTRACTPRODUCT        CP,\n" + 
  					"      CONTRACTPRODUCTPLPC    CPLPC,\n" + 
  					"      PRODUCTLISTPERCUSTOMER PLPC \n" + 
  					"  where CP.CONTRACT_ID = CC.CONTRACT_ID \n" + 
  					"  and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
  					"  and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" + 
  					"  and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\n"+  
  		    "  and PLPC.DATEINACTIVE >= ?\n"+
  		    "  and CC.ENDDATE >= ?\n"+
  		    "  and CC.CONTRACT_ID = ?\n"+
  		    " group by CC.CUSTOMER_LINK_ID";
  		stmt = con.prepareStatement(sqlStatement);
      int i = 1;
      // Binding order must follow the order of the fragments in the statement: first the price
      // fragment, then the discount fragment. Each fragment takes the contract ID followed by one
      // value per attribute in its IN list. An empty list adds no fragment, so nothing is bound
      // for it.
      if(!priceTypeContractAttributes.isEmpty()){
      	stmt.setLong(i++, contractID);
      	for (Integer integer : priceTypeContractAttributes) {
					stmt.setInt(i++, integer);
				}
      }
      if(!discountTypeContractAttributes.isEmpty()){
      	stmt.setLong(i++, contractID);
      	for (Integer integer : discountTypeContractAttributes) {
					stmt.setInt(i++, integer);
				}
      }
      // The first date limits product list entries by DATEINACTIVE and the second limits contract
      // customers by ENDDATE. Both use today, so records ending today still count.
      stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
      stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
      // This is the last placeholder, so i is not incremented.
      stmt.setLong(i, contractID);
      
      rs = stmt.executeQuery();
     	while(rs.next()){
        i = 1;
        final DTOCustomerContractCompliancy contractCustomer = new DTOCustomerContractCompliancy(rs.getLong(i++));
        contractCustomer.setNumber(rs.getLong(i++));
        contractCustomer.setName(rs.getString(i++));
        // The flag column exists only when its fragment was added. The reads are guarded by
        // isEmpty() to keep the column positions right. A missing attribute list counts as
        // satisfied, so with both lists empty every customer is marked as a pricing group.
        final boolean hasCustomerAllPriceListsFromContract = priceTypeContractAttributes.isEmpty() || "Y".equals(rs.getString(i++));
        final boolean hasCustomerAllDiscountListsFromContract = discountTypeContractAttributes.isEmpty() || "Y".equals(rs.getString(i++));
        contractCustomer.setPricingGroup(hasCustomerAllPriceListsFromContract && hasCustomerAllDiscountListsFromContract);
        contractCustomersWithProducts.add(contractCustomer);
      }
  	}catch(final Exception e){
  		ExceptionHandlerServer.handle(e);
  	}finally {
      DbUtils.close(rs, stmt);
    }
  	return contractCustomersWithProducts;
  }

	/**
	 * Returns an extra select column that is 'Y' when every discount list of the contract, limited
	 * to the given price types, has a copy for the customer, and 'N' otherwise. For example, if
	 * the contract has three matching discount lists and the customer has two of them, the count
	 * is 1 and the result is 'N'. An empty list gives an empty string and no placeholders.
	 */
	private static String sqlCustomerAllDiscountListsFromContract(final List<Integer> discountTypeContractAttributes) {
		String sqlCustomerAllDiscountListsFromContract = "";
		if(!discountTypeContractAttributes.isEmpty()){
			sqlCustomerAllDiscountListsFromContract =
					", case (select count(*) "+
							 "   from CONTRACTDISCOUNTLIST CDL"+
							 "  where not exists (select 1 "+
							 "                      from DISCOUNTLISTPERCUSTOMER DL "+
							 "                     where DL.GENERALDISCOUNTLIST_ID = CDL.GENERALDISCOUNTLIST_ID"+
               "                      and DL.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)"+
               " and CDL.CONTRACT_ID = ?"+
               " and "+prepareConditionsForSqlInSplitted("CDL.PRICETYPE", discountTypeContractAttributes.size()) + ")"+
               " when 0 then 'Y' "+
               "        else 'N'"+
               "        end as HASCUSTOMERALLDISCOUNTLISTSFROMCONTRACT ";
		}
		return sqlCustomerAllDiscountListsFromContract;
	}

	/**
	 * Same rule as for discount lists, applied to the contract's price lists. A count of 0 missing
	 * lists gives 'Y'. An empty attribute list gives an empty string, so the column and its
	 * placeholders are left out.
	 */
	private static String sqlCustomerAllPriceListsFromContract(final List<Integer> priceTypeContractAttributes) {
		String sqlCustomerAllPriceLists = "";
		if(!priceTypeContractAttributes.isEmpty()){
			sqlCustomerAllPriceLists = ", case (select count(*) " +
					 "  from CONTRACTPRICELIST CPL" +
					 " where not exists" +
					 " (select 1" +
					 " from PRICELISTPERCUSTOMER PL" +
					 " where PL.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID" +
					 " and PL.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)" +
					 " and CPL.CONTRACT_ID = ?" +
			 	   " and "+prepareConditionsForSqlInSplitted("CPL.PRICETYPE", priceTypeContractAttributes.size()) + ")"+
			 	   " when 0 then 'Y'" +
			 	   " else 'N'" +
			 	   " end as HASCUSTOMERALLPRICELISTSFROMCONTRACT ";
		}
		return sqlCustomerAllPriceLists;
	}

}
