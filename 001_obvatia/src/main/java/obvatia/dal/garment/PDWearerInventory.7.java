package obvatia.dal.garment;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Repository for wearer inventory rows. The query in getWearerInvToInvoice is built from optional
 * pieces, and the order of its "?" placeholders must always match the order of the bind calls
 * further down.
 */
@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {
    
    private IPDSizeDefinition pdSizeDefinition;
    private IPDProductListPerCustomer pdProductListPerCustomer;  
    private DatabaseSettingsCache databaseSettingsCache;  
   
    @Override
	public List<WearerInventory> getWearerInvToInvoice (long customerID, Date invoiceDate, boolean onlyForInactvePLPC, Date drivingDate, 
			boolean alsoTemporaryRentStop, List<CustomerActivities> customerActivities, final boolean zeroInCirculation, 
			final boolean countItemsInCirculation, final InvoiceLineProduct ilp, final boolean needForRent) throws ServerArchipelException {
		    
    	// Activity filtering applies only to a non-empty list. A null or empty list means every
    	// activity is included and no extra tables are joined.
    	boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty ();
    	List<WearerInventory> wearerInvList = null;
        Connection con = Transaction.getConnection ();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // Default: use the stored counter, which has no placeholder. Both subquery variants
            // below add one placeholder for the in-circulation status, and that value is bound
            // first.
            String sqlForCircInv = " WINV.CIRCINVENTORY,\n";
			if (countItemsInCirculation) {				
				// Counts rented unique items at a stay of type 1 with one of the listed stay
				// numbers, plus non-unique items. Items charged for loss and free items are left
				// out.
				sqlForCircInv = " (select count(U1.UNIQUEITEM_ID) " +
						"    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n" +
						"   where u1.uniqueitem_id = u2.uniqueitem_id\n" +
						"     and u2.status_id = ?\n" +
						"     and u2.customerowned = 'N'\n" +
						"     and uifi.uniqueitem_id = u2.uniqueitem_id\n" +
						"     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n" +
						"     and u1.chargedforloss = 'N'\n" +
						"     and u2.stay_id = s.stay_id\n" +
						"     and s.staytype = 1\n" +
						"     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n" +
						"     and u1.freeextragarment = 'N' \n" +
						" and\n         U1.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID) +\n" +
						" (select count(A.NONUNIQUEITEM_ID) " +
						"    FROM NONUNIQUEITEM A\n" +
						"   WHERE A.chargedforloss = 'N'\n" +
						"   AND A.freeitem = 'N' " +
						" and\n         A.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID) CIRINV,\n";
    		}else if(!needForRent){
    			// Same count as above but with no stay type or stay number restriction. It is used
    			// when the list is not needed for rent.
    			sqlForCircInv = " (select count(U1.UNIQUEITEM_ID) " +
						"    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n" +
						"   where u1.uniqueitem_id = u2.uniqueitem_id\n" +
						"     and u2.status_id = ?\n" +
						"     and u2.customerowned = 'N'\n" +
						"     and uifi.uniqueitem_id = u2.uniqueitem_id\n" +
						"     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n" +
						"     and u1.chargedforloss = 'N'\n" +
						"     and u2.stay_id = s.stay_id\n" +
						"     and u1.freeextragarment = 'N' \n" +
						" and\n         U1.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID) +\n" +
						" (select count(A.NONUNIQUEITEM_ID) " +
						"    FROM NONUNIQUEITEM A\n" +
						"   WHERE A.chargedforloss = 'N'\n" +
						"   AND A.freeitem = 'N' " +
						" and\n         A.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID) CIRINV,\n";
    		}

            // Ids are concatenated into the SQL text here, so this subselect adds no placeholder.
            String sqlSubSelectLossQty = " (select count(1) \n" +
    			"            from UNIQUEITEM U, UNIQUEITEMNONPOOL UN \n" +
    			"           where UN.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID \n" +
    			"             and UN.CHARGEDFORLOSS = 'Y' \n" +
    			"             and U.UNIQUEITEM_ID = UN.UNIQUEITEM_ID " +
    			"and U.STAY_ID = " + getStayAtCustomerID () + 
    			"             and U.STATUS_ID = " + getStatusInCircID () + ") + \n" +
    			
    			"         (select count(1) \n" +
    			"            from NONUNIQUEITEM NU \n" +
    			"           where NU.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID \n" +
    			"             and NU.CHARGEDFORLOSS = 'Y') LOSSCOUNT, ";
    			
            String sqlStatement = "select \n" +
				" WINV.WEARERINVENTORY_ID,\n" + // 1
				" WINV.WEAREREMPLOYMENT_ID,\n" + 
				" WINV.PRODUCT_ID,\n" + 
				" WINV.SIZEDEFINITION_ID,\n" + // 4
				" WINV.FINISHINGMETHOD_ID,\n" +
				" WINV.CHANGESPERWEEK, WINV.LOSSCHARGEMAXINVOICELINE_ID, " + sqlForCircInv + sqlSubSelectLossQty +
				"	WINV.REPL_STILLTOBECHARGED, \n" +
				" WEMP.LOCKER_ID,\n" +
				" LOCKER.BANK,\n" +
				" LOCKER.LOCKER,\n" +
				" WEARER.WEARER_ID,\n" +
				" WEARER.WEARERNUMBER,\n" +
				" WEARER.FULLNAME,\n" +
				" WEARER.CUSTOMEREMPLOYEENUMBER,\n" +
				" WEARER.DATEACTIVE,\n" +
				" WEARER.DATEINACTIVE,\n" +
				" WEMP.SEQUENCENUMBER,\n" +
				" WINV.SWINGSUITSTATUS,\n" +
				" WINV.DATEACTIVE,\n" +
				" WINV.DATEINACTIVE,\n" +
				" WINV.OLD_MAXINVENTORY,\n" +
				" WINV.RETURNEDQTY,\n" +
				" WINV.MAXINVENTORY,\n" +
				" WINV.QTYTOBERETURNEDREPLACEMENT,\n" +
				" WEMP.DISTRIBUTIONPOINT_ID,\n" +
				" DIP.COSTCENTER_ID,\n" +
				" CC.CODE,\n" +
				" FM.PRICEFACTOR\n" +
				(drivingDate != null
					? ", (select \n   sum(DQI.QUANTITY)\n" + 
					  "    from DELIVEREDQTYPERINVENTORY DQI\n" + 
					  "   where WINV.WEARERINVENTORY_ID = DQI.WEARERINVENTORY_ID\n" +  
					  "     and NVL(DQI.INVOICEHEADER_ID, 0) = 0\n" + 
					  "     and DQI.DELIVERYDATE <= ?) DELIVQTYPERINV "
					: ", null") +
				", (select count(U1.UNIQUEITEM_ID)\n" + 
				"    from UNIQUEITEMNONPOOL U1, UNIQUEITEM U2\n" +
				"   where U1.UNIQUEITEM_ID = U2.UNIQUEITEM_ID\n" +   
				"     and U1.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID\n" + 
				"     and U1.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n" + 
				"     and U2.STATUS_ID = " + getStatusInCircID () + "\n" +  
                "     and U2.CUSTOMEROWNED = 'Y'\n" +                 
	            "     and U2.POOLITEM = 2\n" + 
			    "     and U2.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID),\n" +	
			" WINV.TEMPORARYRENTSTOPSTARTDATE,\n" +
			" WINV.TEMPORARYRENTSTOPENDDATE,\n" +
			" WINV.CONTRACTPURCHASEORDER_ID,\n" + 
			" WINV.CONTRACTPURCHASEORDERLINE_ID,\n" +
			" WINV.OLD_MAXINVENTORY,\n" +
			" WINV.OLD_CHANGESPERWEEK,\n" +
			" WINV.EMBLEMTEMPLATE_ID,\n" +
			" ET.EMBROIDERY\n" +
            "  from WEARERINVENTORY WINV\n" +
            "  left outer join EMBLEMTEMPLATE ET\n" +
            "    on WINV.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID, WEARER,\n" + 
            " WEAREREMPLOYMENT WEMP\n" +
            "  left outer join LOCKER\n" +
            "    on WEMP.LOCKER_ID = LOCKER.LOCKER_ID, DISTRIBUTIONPOINT DIP, COSTCENTER CC,\n" +
            " FINISHINGMETHOD FM";
            		
            // P and PG are joined only for activity invoicing. Their join conditions are added
            // after the date filters.
            sqlStatement += (
        		isInvoicedPerActivity
        			? ", PRODUCT P, PRODUCTGROUP PG "
        			: " ");

            // The WHERE clause ends with "and". Every later piece either adds its own trailing
            // "and" or is the circulation filter, which is always appended and closes the chain.
            sqlStatement += " where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n" +
    			"   and WEMP.WEARER_ID = WEARER.WEARER_ID\n" +
    			"   and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
    			"   and DIP.COSTCENTER_ID = CC.COSTCENTER_ID\n" +
    			"   and FM.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID\n" +
    			"   and WEARER.CUSTOMER_ID = CC.CUSTOMER_ID\n" +
    			"   and NVL(LOCKER.CUSTOMER_ID, CC.CUSTOMER_ID) = CC.CUSTOMER_ID\n" +
    			"   and NVL(ET.CUSTOMER_ID, CC.CUSTOMER_ID) = CC.CUSTOMER_ID\n" +
    			"   and WEARER.CUSTOMER_ID = ? and ";
            
            // With no invoice date, no date conditions are added and no date parameters are bound.
            if (invoiceDate != null) {
          		// Selects only inventory whose product has no active customer product list entry
          		// on the invoice date. The date filters on wearer and inventory are skipped in
          		// this case.
          		if (onlyForInactvePLPC)
    	    		sqlStatement += getSqlForNotExistingPLPC() + " and ";
          		else {
    	    		sqlStatement += "WEARER.DATEACTIVE <= ?\n" +
    	    			"   and WEARER.DATEINACTIVE >= ?\n" +
    	    			"   and WINV.DATEACTIVE <= ?\n" +
    	    			"   and WINV.DATEINACTIVE >= ? and";
    
                	// Leaves out inventory whose temporary rent stop covers the invoice date. NVL
                	// maps a null start date to the year-0001 literal, so a row with no stop start
                	// passes the filter.
                	if (!alsoTemporaryRentStop)
                		sqlStatement += " (WINV.TEMPORARYRENTSTOPSTARTDATE > ? or\n" + 
                			"       WINV.TEMPORARYRENTSTOPENDDATE < ? or\n" + 
                			"       NVL(WINV.TEMPORARYRENTSTOPSTARTDATE,\n" +
                			"            TO_DATE('01/01/0001', 'dd/mm/yyyy')) =\n" + 
                			"       TO_DATE('01/01/0001', 'dd/mm/yyyy')) and";
            	}
          	}

            //Invoice for activity
	        sqlStatement += (
	    		isInvoicedPerActivity
	    			?	"WINV.PRODUCT_ID = P.PRODUCT_ID\n" +
	    				"   and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\n" +
	    				"   and PG.ACTIVITY_ID in " +
	    					addMarksInSQLStatement (customerActivities.size ())
	    					+ " and "
	    			: " ");
				
	        // Outside AUS, inventory needs items in circulation. With zeroInCirculation, any
	        // non-zero MAXINVENTORY is also enough.
	        if (!CustomerCode.AUS.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {	        		
	        	sqlStatement += " (WINV.CIRCINVENTORY > 0 "
	        			+ (zeroInCirculation ? " OR WINV.MAXINVENTORY != 0) " : ") ");		        	
        	}else{
	        	// garments in circulation, or none in circulation but a MAXINVENTORY with an open work order for it
    			sqlStatement += "(WINV.CIRCINVENTORY > 0 or\n" +
		    			"       (WINV.CIRCINVENTORY = 0 and WINV.MAXINVENTORY != 0 and exists\n" +
		    			"        (select WOL.WORKORDERLINE_ID\n" + 
		    			"            from WORKORDERLINE WOL, WORKORDER WO, REASONCODE RC\n" + 
		    			"           where WOL.PRODUCT_LINK_ID = WINV.PRODUCT_ID\n" + 
		    			"             and WOL.SIZEDEFINITION_LINK_ID = WINV.SIZEDEFINITION_ID\n" + 
		    			"             and WOL.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID\n" + 
		    			"             and WOL.WORKORDER_ID = WO.WORKORDER_ID\n" + 
		    			"             and WO.CUSTOMER_LINK_ID = WEARER.CUSTOMER_ID\n" + 
		    			"             and WO.STATUS_ID in (?, ?, ?)\n" + 
		    			"             and WO.WEAREREMPLOYMENT_LINK_ID = WEMP.WEAREREMPLOYMENT_ID\n" + 
		    			"             and WO.REASONCODE_ID = RC.REASONCODE_ID\n" + 
		    			"             and RC.INVENTORYTRIGGER = ?)))\n";
    		}
    			
	        // Restricts to one invoice line's product and finishing method. The line's size and
	        // the star size both match. All ids are inlined, so no placeholders are added.
	        if (ilp != null &&
	        	ilp.getProduct () != null &&
	        	ilp.getSizeDefinition () != null &&
	        	ilp.getFinishingMethod () != null)
            	sqlStatement += " and WINV.PRODUCT_ID = " + ilp.getProduct ().getID () + "\n" +
    	    		"   and (WINV.SIZEDEFINITION_ID = " + ilp.getSizeDefinition ().getID () + 
    	    		" or WINV.SIZEDEFINITION_ID = " + pdSizeDefinition.getSizeStarID () + ")\n" +
    	    		"   and WINV.FINISHINGMETHOD_ID = " + ilp.getFinishingMethod ().getID () + "\n";
	        // Appends the product list check, which adds three placeholders: special size id, then
	        // the invoice date twice.
	        if (!needForRent)
            	sqlStatement += "  and " + getSqlForNotExistingPLPC();           		

            // Rows are locked until the transaction on this connection ends. Ordering by
            // employment keeps one employment's rows together in the result.
            sqlStatement += " order by WINV.WEAREREMPLOYMENT_ID\n" +
                "   for update of WINV.WEARERINVENTORY_ID";
            stmt = con.prepareStatement (sqlStatement);      
            int i = 1;

	    	// This condition mirrors the two subquery branches above. It must change together with
	    	// them, or every later index shifts.
	    	if (countItemsInCirculation || !needForRent)
	    		stmt.setLong (i ++, getStatusInCircID ());
            
	    	if (drivingDate != null)
	    		stmt.setDate (i ++, drivingDate);
	    	// Binds the WEARER.CUSTOMER_ID placeholder, which is always present.
	    	stmt.setLong (i ++, customerID);
        	
     		if (invoiceDate != null) {
               	// Binds the three placeholders of the product list check, in its order: size id,
               	// dateactive, dateinactive.
               	if (onlyForInactvePLPC) {
               		stmt.setLong (i ++, pdProductListPerCustomer.getSpecialSizeID ());
            		stmt.setDate (i ++, invoiceDate);
            		stmt.setDate (i ++, invoiceDate);
               	}else {
    	            // Binds wearer DATEACTIVE, wearer DATEINACTIVE, inventory DATEACTIVE and
    	            // inventory DATEINACTIVE, in that order.
    	            stmt.setDate (i ++, invoiceDate);
    	            stmt.setDate (i ++, invoiceDate);
    	            stmt.setDate (i ++, invoiceDate);
    	            stmt.setDate (i ++, invoiceDate);
                	// Binds the rent stop start and end comparisons.
                	if (!alsoTemporaryRentStop) {
                		stmt.setDate (i ++, invoiceDate);
                		stmt.setDate (i ++, invoiceDate);
                	}
               	}
     		}

            // Activities
    		if (isInvoicedPerActivity) {
  				// Iteration order must match the placeholder count built from
  				// customerActivities.size().
  				Iterator<CustomerActivities> cua = customerActivities.iterator ();
     				while (cua.hasNext ()) 
	   				stmt.setLong (
	   						i ++, 
	   						cua.next ().getActivity ().getID ());
     		}
        	
 	        // Binds the three work order statuses and the reason code INVENTORYTRIGGER value, used
 	        // only by the AUS branch.
 	        if (CustomerCode.AUS.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {
 	        	stmt.setLong (i ++, getStatusWONew ());
 	        	stmt.setLong (i ++, getStatusWOWaitingForApproval ());
 	        	stmt.setLong (i ++, getStatusWOPicked ());
 	        	stmt.setInt (i ++, 6);
 	        }        	
 	        
        	// Binds the product list check appended last. Its placeholders come after all the
        	// others in the text.
        	if (!needForRent)
        		stmt.setLong (i ++, pdProductListPerCustomer.getSpecialSizeID ());
        	if (!needForRent) {
        		stmt.setDate (i ++, invoiceDate);
        		stmt.setDate (i ++, invoiceDate);
        	}
        	
            rs = stmt.executeQuery ();
 	        // The flags passed here are positional, so check the order of getWInvFromRS's
 	        // parameters before changing them.
 	        wearerInvList = getWInvFromRS (rs, invoiceDate, false, true, true, true, true, false);
        } catch (SQLException e) {
            // If handle returns without throwing, null is returned instead of a list.
            ExceptionHandlerServer.handle (e);
        } finally {
			// The statement and result set are closed here. The connection is shared through
			// Transaction and stays open.
			DbUtils.close (rs, stmt);
        }
        return wearerInvList;
    }
    
    /**
     * Has three placeholders. Callers bind the special size id, then the date twice, for the
     * active and inactive bounds.
     */
    private String getSqlForNotExistingPLPC() {
    	return
    		" not exists (select plpc.productlistpercustomer_id from productlistpercustomer plpc " + 
    			" where plpc.customer_id = wearer.customer_id and  plpc.product_id = winv.product_id and " + 
    			" plpc.finishingmethod_id = winv.finishingmethod_id and" + 
    			" (plpc.sizedefinition_id = winv.sizedefinition_id or " + 
    			" plpc.sizedefinition_id = ?) and " + 
    			" plpc.dateactive <= ? and plpc.dateinactive >= ?) ";
    }
    
    @Override
	public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice (long customerID, Date dateInvoice, int weeksNoWarnLoss)
    	throws ServerArchipelException { 
    	// Defaults: no extra circulation condition, no activity filter, and the final flag set to
    	// true.
    	return getOldWearerInvOrWithReplacedItemsToInvoice (customerID, dateInvoice, weeksNoWarnLoss, false, null, true);
    }

    @Override
	public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice (long customerID, Date dateInvoice, int weeksNoWarnLoss, 
			boolean extraConditionCircInv)
    	throws ServerArchipelException { 
    	// Same as the three-argument form, except extraConditionCircInv is passed on.
    	return getOldWearerInvOrWithReplacedItemsToInvoice (customerID, dateInvoice, weeksNoWarnLoss, extraConditionCircInv, null, true);
    }

    @Override
	public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice (long customerID, Date dateInvoice, int weeksNoWarnLoss,
    		ArrayList customerActivities) throws ServerArchipelException {
    	// Activity-filtered variant. extraConditionCircInv is false and the final flag is true.
    	return getOldWearerInvOrWithReplacedItemsToInvoice (customerID, dateInvoice, weeksNoWarnLoss, false, customerActivities, true);
    }

}
