package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DTORentAmountPLPCCustomerInput;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private IPDRentalQuantityAdjustment pdRentQtyAdj;
	


    @Override
    @SuppressWarnings({ "rawtypes", "unused" })
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		boolean ssRecordOnSiteInventory = false;
		try{
		    ssRecordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");
		}catch (Exception ex) {
		    if (this.getSession().getCurrentBusinessUnit()!=null){
	            ExceptionHandlerServer.handleWithLogOnly(ex,"Error systemsetting RECORDONSITEINVENTORY !");			
		    }
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		long languageID = this.getSession().getCurrentLanguage().getID();

		boolean testInvoicePeriodClosed=false;
		boolean onlyActive=false;
		boolean loadPrices=false;
		long customerID=-1L;
		// These pseudo-conditions steer how the query is built and are removed before getSQLWhere
		// runs, so they never turn into SQL predicates. The testInvoicePeriodClosed flag only
		// counts as present; its value is ignored.
		if (sc!=null && sc.getConditionForField("testInvoicePeriodClosed")!=null){
			testInvoicePeriodClosed=true;
			sc.removeCondition(sc.getConditionForField("testInvoicePeriodClosed"));
		}
		if (sc!=null && sc.getConditionForField("onlyActive")!=null){
			onlyActive=(Boolean)sc.getConditionForField("onlyActive").value;
			sc.removeCondition(sc.getConditionForField("onlyActive"));
		}
		if (sc!=null && sc.getConditionForField("loadPrices")!=null){
			loadPrices=(Boolean)sc.getConditionForField("loadPrices").value;
			sc.removeCondition(sc.getConditionForField("loadPrices"));
		}
		if (sc!=null && sc.getConditionForField("customerId")!=null){
			customerID=(Long)sc.getConditionForField("customerId").value;
			sc.removeCondition(sc.getConditionForField("customerId"));
		}


		try {
			Date currDate = new java.sql.Date(System.currentTimeMillis());
			Customer cust = null;
			HashMap allPricelists = null;
			HashMap allDiscountlists = null;
			long prevCustomerID = 0L;
			// Price and discount lists are loaded up front for a single given customer. In the row
			// loop they are reloaded only when the customer id changes, so rows sorted by customer
			// trigger one load per customer.
			if (customerID>0 && loadPrices){
				//optimalization: determine prices only once per customer
				cust = new Customer(customerID);
				allPricelists = getAllPricelists(cust, currDate);
				allDiscountlists = getAllDiscountlists(cust, currDate);
				prevCustomerID = customerID;
			}

			String sqlColumns = getSqlColumnsForPLPCCollection(false,false,false,testInvoicePeriodClosed);
			String whereClause=getSQLWhere(sc);
			String sqlFromWhere = getSqlFromWhereForPLPCCollection(sc, customerID,onlyActive,whereClause);
			String sqlStatement=sqlColumns+sqlFromWhere;

			String sqlToEx = persistenceDelegateHelper.prepareDynamicSql(sc, sqlFromWhere, "", "PRODUCTLISTPERCUSTOMER_ID", this, sqlStatement);
			stmt = con.prepareStatement(sqlToEx);
			int numberOfConditions = 0;

			// A count query does not bind the nine language ids or the inventory date, so the
			// later indexes start lower. The nine binds and the optional date must match what
			// getSqlColumnsForPLPCCollection emits, one for each placeholder and in the same
			// order.
			if (!isCountSelect(sc)){
					numberOfConditions = 9;
					for (int i = 1; i <= numberOfConditions; i++)
					{
						stmt.setLong(i, languageID);
					}
					// The extra date placeholder is only bound when RECORDONSITEINVENTORY is on.
					// When reading that setting fails, it stays false and this bind is skipped.
					if (ssRecordOnSiteInventory){
					    numberOfConditions += 1; 
						stmt.setDate(numberOfConditions, Date.valueOf(LocalDate.now()));
					}
			}
			// The caller's conditions bind right after the column placeholders. The running count
			// then moves past them, so the customer and active-date binds that follow land on the
			// next free indexes.
			if (whereClause!=null && sc!=null){
				doBindVariables(numberOfConditions+1, stmt, sc);
				numberOfConditions += sc.getNoConditions();
			}
			// This order mirrors the clauses added by getSqlFromWhereForPLPCCollection: customer
			// id first, then the active-date check. Both are bound only when their flags produce a
			// placeholder.
			if (customerID>0){
				numberOfConditions+=1;
				stmt.setLong(numberOfConditions, customerID);
			}
			if(onlyActive){
				numberOfConditions+=1;
				stmt.setDate(numberOfConditions, Date.valueOf(LocalDate.now()));
			}
			doBindRowLoadVariables(stmt, sc);


			rs = stmt.executeQuery();
            rs.setFetchSize(100);
	        resultArrayList=new ArrayList(rs.getFetchSize());
			
			// For a count query, the single count value is returned on its own. If no row comes
			// back, the loop below finds nothing and an empty list is returned.
			if (isCountSelect(sc) && rs.next()) {
	            resultArrayList.add(rs.getLong(1));
                return resultArrayList;
	        }
			
			while (rs.next()) {
				ProductListPerCustomer plpc = getPLPCFromResultSetForCollection(customerID,false,false,rs);
				if (loadPrices){
					// With no customer id given, prevCustomerID starts at 0, so the first row
					// always loads its lists.
					if (prevCustomerID!=plpc.getCustomer().getID()){
						cust = plpc.getCustomer();
						allPricelists = getAllPricelists(cust,currDate);
						allDiscountlists = getAllDiscountlists(cust,currDate);
						prevCustomerID=plpc.getCustomer().getID();
					}
					fillPrices(plpc, allPricelists, allDiscountlists, currDate,false,0,true);
				}
				setPLPCOutstandigLoanForCollection(plpc);
				loadPLPCBM6IfPossible(plpc);
				resultArrayList.add(plpc);

			}
			return resultArrayList;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return (new ArrayList());
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
    
    private void setPLPCOutstandigLoanForCollection(ProductListPerCustomer plpc) throws ServerArchipelException{
    	// The outstanding loan is only worked out under the related-loan billing module. It is
    	// calculated per row at the current time, with no distribution point, using -1.
    	if(systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING)){
    			DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();
    			dtoRentAmountPLPCCustomerInput.setCustomerID(plpc.getCustomer().getID());
    			dtoRentAmountPLPCCustomerInput.setProductID(plpc.getProduct().getID());
    			dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(plpc.getSizeDefinition().getID());
    			dtoRentAmountPLPCCustomerInput.setFinishingMethodID(plpc.getFinishingMethod().getID());
				dtoRentAmountPLPCCustomerInput.setDate(new Date(System.currentTimeMillis()));
				dtoRentAmountPLPCCustomerInput.setDistributionPointID(-1L);
				dtoRentAmountPLPCCustomerInput.setOrigin(2);
				dtoRentAmountPLPCCustomerInput.setNoLoan(false);
				dtoRentAmountPLPCCustomerInput.setCheckSampleItem(true);
				dtoRentAmountPLPCCustomerInput.setCalculateMaterialMaintenance(false);
				plpc.setOutstandingLoan(pdRentQtyAdj.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput));
		}
    }

    @Override
    @SuppressWarnings("rawtypes")
    public ArrayList getPLPCForLossChargesToInvoice(Customer cust, Date invoiceDate, long plantLanguageID)	throws ServerArchipelException {
    	return getPLPCForLossChargesToInvoice(cust, invoiceDate, plantLanguageID, null);
    }
    
    @Override
    @SuppressWarnings("rawtypes")
	public ArrayList getPLPCForLossChargesToInvoice(Customer cust, Date invoiceDate, long plantLanguageID, ArrayList customerActivities)	throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	String sqlStatement = null;
    	// A null or empty activity list means activities are not filtered; only the invoice
    	// business unit restricts them.
    	boolean isInvoicedPerActivity = (customerActivities != null && !customerActivities.isEmpty()); 
    	boolean hasUniqueItemServiceModule = hasUniqueItemServiceModule();

    	int index=1;
    	try {
    		sqlStatement="select PLPC.PRODUCTLISTPERCUSTOMER_ID" +
    			", PLPC.DATEACTIVE" +
    			", PLPC.DATEINACTIVE" +
    			", PLPC.CODEUNIQUELY" +
    			", PLPC.SOILWEIGHT" +
    			", PLPC.ONSITEINVENTORYCOUNT" +
    			", PLPC.RENTPRICEPERFREQUENCY" +
    			", PLPC.CHANGESPERWEEK" +
    			", PLPC.PERCENTAGEAFTERDEPRECIATION" +
    			", PLPC.BILLINGMETHOD" +
    			", PLPC.SOILCOUNTMETHOD" +
    			", PLPC.SRCMETHOD" +
    			", PLPC.CLEANCOUNT" +
    			", PLPC.SRCPERCENTAGESOILCOUNT" +
    			", PLPC.SRCPERCENTAGEINVENTORY" +
    			", PLPC.SRCQUANTITY" +
    			", PLPC.SRCFREQUENCY" +
    			", PLPC.CHARGEOVERUSE" +
    			", PLPC.CHARGESTOCKROOMINVENTORY" +
    			", PLPC.MINIMUMTURNAROUND" +
    			", PLPC.MINIMUMQUANTITY" +
    			", PLPC.QTYFREEOFCHARGE" +
    			", PLPC.CUSTOMCODE" +
    			", PLPC.CUSTOMDESCRIPTION" +
    			", PLPC.CUSTOMBUNDLESIZE" +
    			", PLPC.DELAYEDEVENEXCHANGE" +
    			", 0" +
    			", PLPC.INVENTORYBILLINGTYPE" +
    			", PLPC.MINIMUMFREQUENCY" +
    			", PLPC.DELIVERREPLACEMENTQTY" +
    			", PLPC.RESIDUALVALUESCHEME_ID" +
    			", PLPC.SUPPRESSONPACKINGREPORTS" +
    			", " +
    			" ( select coalesce(sum(RENTALQTYADJUSTMENT.QUANTITY), 0) " +
    			"     from RENTALQTYADJUSTMENT, PRODUCTLISTPERDISTRIBPOINT, DISTRIBUTIONPOINT, DEPARTMENT " +
    			"     where RENTALQTYADJUSTMENT.PRODUCTLISTPERDISTRIBPOINT_ID = PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID and " +
    			"       PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and " +
    			"       DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and " +
    			"       DEPARTMENT.CUSTOMER_ID = PLPC.CUSTOMER_ID and " +
    			"       PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PLPC.PRODUCT_ID and " +
    			"       PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID and " +
    			"       PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID and " +
    			"       ADJUSTMENTDATE <= ? ";
    		// The adjustment-sum sub-select left open above is closed here. Quantities are summed
    		// over every distribution point of the customer's departments for the same product,
    		// size and finishing method, and the sum is 0 when there are none.
    		sqlStatement += "), " +
    			"PLPC.PRODUCT_ID" +
    			", PRODUCT.CODE"
    			+ ", " + getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT")
    			+ ", PRODUCT.TYPEOFMERCHANDISE"
    			+ ", PRODUCT.RENTTURNOVERGROUP_ID"
    			+ ", PRODUCT.WASHTURNOVERGROUP_ID"
    			+ ", PRODUCT.SALESTURNOVERGROUP_ID"
    			+ ", PLPC.SIZEDEFINITION_ID"
    			+ ", SD.CODE"
    			+ ", " + getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION")
    			+ ", PLPC.FINISHINGMETHOD_ID"
    			+ ", FM.CODE"
    			+ ", " + getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
    			+ ", PRODUCT.PRODUCTGROUP_ID"
    			+ ", PGPC.CUSTOMCODE"
    			+ ", PG.CODE"
    			+ ", PGPC.CUSTOMDESCRITPION"
    			+ ", " + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP")
    					
    			+ ", PRODUCT.INVOICECOLUMN"
    			+ ", PRODUCT.SHORTDESCRIPTION"

    			+ ", PLPC.SEASONTYPE_ID"
    			+ ", PLPC.CHARGERENTINACTIVESEASON"
    			
    			+ ",  PG.ACTIVITY_ID"
    			+ ", PLPC.CHARGEWASHESPACK"
    			+ ", PLPC.QUANTITYRETURNED"
    			+ ", PLPC.FREEQTYFREQUENCY"
    			+ ", PLPC.DEPOSITSTOCKCHARGEPERCENTAGE"
    			+ ", PLPC.CHARGEWASHESONLYFORCOG"
    			+ ", PRODUCT.MODEL"
    			+ ", PRODUCT.PARENTPRODUCT_ID"
    			+ ", PLPC.DEEDELIVERYSCHEME_ID"
    			+ ", DEE.CODE"
    			+ ", DEE.FREQUENCY"
    			+ ", DEE.OFFSETWEEK"
    			+ ", FM.PRICEFACTOR"
    			+ ", PLPC.AUTOREPLACEMENTDIFFERENCE"
    			+ ", PLPC.PRICEUSAGE"
    			+ ", PLPC.INVOICEFREQRELATEDRENTPRICE"
    			+ ", PLPC.INVWASHBASEDONSOIL"

    			+ ",  coalesce((select PLPC2.DATEACTIVE from PRODUCTLISTPERCUSTOMER PLPC2\n"   
    			+ "          where PLPC2.PRODUCT_ID = PLPC.PRODUCT_ID\n"  
    			+ "            and PLPC2.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" 
    			+ "            and PLPC2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" 
    			+ "             and PLPC2.DATEACTIVE >= PLPC.DATEINACTIVE \n"
    			+ "             and PLPC2.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"
    			+ "            and PLPC2.PRODUCTLISTPERCUSTOMER_ID != PLPC.Productlistpercustomer_Id \n"
    			+ "             and PLPC2.DATEINACTIVE <= (select min(PLPC3.DATEINACTIVE) from PRODUCTLISTPERCUSTOMER PLPC3\n"
    			+ "                                           where PLPC3.PRODUCT_ID = PLPC.PRODUCT_ID\n"
    			+ "                                                 and PLPC3.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
    			+ "                                                 and PLPC3.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n"
    			+ "                                                 and PLPC3.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"
    			+ "                                                 and PLPC3.DATEACTIVE > PLPC.DATEINACTIVE)),"
    			+ "    " 
    			+ "(select PLPC2.DATEACTIVE from PRODUCTLISTPERCUSTOMER PLPC2, SIZEDEFINITION sz2 \n" 
    			+ "           where PLPC2.PRODUCT_ID = PLPC.PRODUCT_ID \n"
    			+ "              and PLPC2.SIZEDEFINITION_ID = SZ2.SIZEDEFINITION_ID \n"  
    			+ "              and SZ2.CODE = '*' \n"
    			+ "              and PLPC2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n"
    			+ "              and PLPC2.DATEACTIVE >= PLPC.DATEINACTIVE \n"
    			+ "             and PLPC2.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"
    			+ "             and PLPC2.PRODUCTLISTPERCUSTOMER_ID != PLPC.Productlistpercustomer_Id \n"
    			+ "             and PLPC2.DATEINACTIVE <= (select min(PLPC3.DATEINACTIVE) from PRODUCTLISTPERCUSTOMER PLPC3\n"
    			+ "                                           where PLPC3.PRODUCT_ID = PLPC.PRODUCT_ID\n"
    			+ "                                                 and PLPC3.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" 
    			+ "                                                 and PLPC3.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" 
    			+ "                                                 and PLPC3.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"
    			+ "                                                 and PLPC3.DATEACTIVE >= PLPC.DATEINACTIVE))), "
    			+"PLPC.SRCCHARGERENT, "
    			+"PLPC.IMAGECARE,"
    			+"FM.WASHTYPE"
    			+" , PLPC.CHARGESERVICECOSTS"
    			+", PLPC.CHARGESERVICECOSTSFOR"
    			+" , PLPC.STRAIGHTEVENEXCHANGE "
    			+" , (select min(CUSTOMERACTIVITIES.processbusinessunit_id) " +
    			"    from CUSTOMERACTIVITIES " +
    			"  where CUSTOMERACTIVITIES.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
    			"    and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? " +
    			"    and CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID)" +
    			   	", PLPC.SRCPERCENTAGEBILLEDQTY"+
				", PLPC.CONTRACTPURCHASEORDER_ID "
		    	+", PLPC.CHARGEEXCESS"
		    	+ ", PLPC.CHARGERENTNORETURNPOOLAFTERWKS"
		    	+ ", PRODUCT.UNIQUEPOOLITEM"
		    	+", PLPC.BUDGETUSAGE"
		    	+", PLPC.CUSTOMERBUDGETDEFINITION_ID"
		    	+", RENTCUSTBUDGETDEFINITION_ID"
		    	+", SALESCUSTBUDGETDEFINITION_ID"
		    	+", PLPC.BM4ALLOWSALES "
		    	+", PLPC.NOTCHARGEOUTSTANDINGLOANS"
		    	+", PLPC.RENTBUSINESSUNIT_ID"
		    	+", PLPC.DEPRECIATIONLOSSSCHEME_ID"
		    	+ ", PLPC.SHOWFOCRENTONINVOICE"
		    	+", PLPC.BM1FIXEDWEARERS "
		    	+", PLPC.REMARK"
		    	+", PLPC.PRINTREMARKONINVOICE"
		    	+", PRODUCT.CUSTOMGARMENTCHARGE"
		    	+", PLPC.ALLOWRETURNTOSTOCK"
    			+", PLPC.SRCPERCENTAGEDELIVEREDQTY "
		    	+", PLPC.SRCPERCENTAGEDELIVEREDQTY"
				+", PLPC.BM1RENTCPWMAX "
                + (hasUniqueItemServiceModule ? ", PUIS.TYPE " : "")
    			+"from PRODUCTLISTPERCUSTOMER PLPC left outer join DELIVERYSCHEME DEE   on (plpc.DEEDELIVERYSCHEME_ID = DEE.DELIVERYSCHEME_ID)"; 
    		// PRODUCT is listed after the outer join with a comma and joined in the WHERE clause.
    		// The optional PUIS join must attach to PRODUCT, so it has to sit right after it.
    		sqlStatement += ",  PRODUCT " +
    				    (hasUniqueItemServiceModule ? "left outer join PRODUCTUNIQUEITEMSERVICE PUIS on PRODUCT.PRODUCT_ID = PUIS.PRODUCT_ID " : "") +
    		        ", SIZEDEFINITION SD, FINISHINGMETHOD FM, PRODUCTGROUPPERCUSTOMER PGPC, PRODUCTGROUP PG";
            // Rows are limited to lines that became inactive on or before the invoice date and no
            // earlier than 112 days before the database's current date. They must also be of
            // merchandise type 1 or 2, in a group whose activity this business unit invoices for
            // the customer.
            sqlStatement +=	" where PLPC.CUSTOMER_ID = ?" +
    			" and PLPC.DATEINACTIVE <= ?" +
    			" and PLPC.DATEINACTIVE >= trunc(sysdate-112)" +
    			" and ((PRODUCT.TYPEOFMERCHANDISE = 2) or (PRODUCT.TYPEOFMERCHANDISE = 1))" +
    			"   and PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID" +
    			" and PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID" +
    			" and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID" +
    			" and PLPC.CUSTOMER_ID = PGPC.CUSTOMER_ID" +
    			" and PRODUCT.PRODUCTGROUP_ID = PGPC.PRODUCTGROUP_ID" +
    			" and PRODUCT.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID" +
    			" and exists (select 1 from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
    						" and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ?" +
    						" and CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID ";
    		// The EXISTS sub-select stays open until this line, so both branches must close it
    		// with " ) ".
    		sqlStatement += (isInvoicedPerActivity ?
    				"and CUSTOMERACTIVITIES.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) +	" ) " : 
    		        " ) ");
    		stmt = con.prepareStatement(sqlStatement);
    		// Positional binds follow placeholder order in the text: first the ADJUSTMENTDATE
    		// bound of the adjustment sum, then one language id for each of the four description
    		// sub-selects, then the business unit of the process-unit sub-select.
    		stmt.setDate(index++, invoiceDate);
    		stmt.setLong(index++, cust.getLanguage().getID());
    		stmt.setLong(index++, cust.getLanguage().getID());
    		stmt.setLong(index++, cust.getLanguage().getID());
    		stmt.setLong(index++, cust.getLanguage().getID());
    		stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
    		// The WHERE clause binds follow the select-list binds: the customer, the DATEINACTIVE
    		// upper bound, and the business unit in the EXISTS. Moving any sub-select in the
    		// column list shifts every index after it.
    		stmt.setLong(index++, cust.getID());
    		stmt.setDate(index++, invoiceDate);
    		stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
    	    // Activity ids fill the marks that addMarksInSQLStatement produced for the same list
    	    // size, in iteration order. If the list is null or empty, no IN clause is written and
    	    // nothing is bound here.
    	    if (isInvoicedPerActivity) {
        		Iterator cua = customerActivities.iterator();
        		while (cua.hasNext()) {
        		    stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
        		}
    	    }
    		// getPLPCFromRS runs the statement. rs is never assigned here, so the finally block
    		// only closes stmt.
    		return getPLPCFromRS(stmt,cust,invoiceDate,plantLanguageID);

    	} catch (SQLException e) {
    		ExceptionHandlerServer.handle(e);
    	} finally {
    		DbUtils.close(rs, stmt);
    	}

    	return (new ArrayList());
    }

}
