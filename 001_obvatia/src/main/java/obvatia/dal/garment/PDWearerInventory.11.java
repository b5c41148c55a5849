package obvatia.dal.garment;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory  {

	private IPDSizeDefinition pdSizeDefinition;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDProductConversion pdProductConversion;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	@Override
    public void updateWearerInventoryForReturnToStockNonUnique(long wearerInventoryID, int freeItems, int quantity, int replaced, boolean incrementReturn, boolean returnDecreaseMax, boolean decreaseMaxInventory) throws ServerArchipelException
    {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        Flag flagReplacement = null;
        Flag flagDecreaseWInventory = null;
        // Flag lookups only log on failure, so the method continues with a null flag rather than
        // aborting the return.
        if (replaced > 0 && !incrementReturn) // replacement when return to stock.
        {
        	try
        	{
        		flagReplacement = appServerCache.getAutoFlag(4);
        	}
        	catch ( Exception e)
        	{ ExceptionHandlerServer.handleWithLogOnly(e, "");}
        }
        try
        {
        	flagDecreaseWInventory = appServerCache.getAutoFlag(7);
        }
        catch ( Exception e)
    	{ 
        	ExceptionHandlerServer.handleWithLogOnly(e, "");
    	}
        
        final int weeksWarnLossCharge = systemSettingsAndModulesMgr.getIntSettingValue("WEEKSWARNLOSSCHARGE");
    	final int ssLossChargeInventoryType = systemSettingsAndModulesMgr.getIntSettingValue("LOSSCHARGEINVENTORYTYPE");
        
        try
        {
            String sqlStatement = null;
            long idCust = 0;
            long idProd = 0;
            long idSize = 0;
            long idFinMeth = 0;
            Date wiDate = null;
            Date  wDate = null;
            sqlStatement = "select W.CUSTOMER_ID,\r\n" + //
            		"       WI.PRODUCT_ID,\r\n" + //
            		"       WI.SIZEDEFINITION_ID,\r\n" + //
            		"       WI.FINISHINGMETHOD_ID,\r\n" + //
            		"       WI.DATEINACTIVE,\r\n" + //
            		"       W.DATEINACTIVE\r\n" + //
            		"  from WEARERINVENTORY WI, WEARER W, WEAREREMPLOYMENT WE\r\n" + //
            		" where WI.WEARERINVENTORY_ID = ?\r\n" + //
            		"   and WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\r\n" + //
            		"   and WE.WEARER_ID = W.WEARER_ID\r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();
            // The customer, product, size and finishing method from this row select the product
            // list entry checked later; a missing wearer inventory aborts with No_data_found.
            if (rs.next())
            {
            	idCust = rs.getLong(1);
            	idProd = rs.getLong(2);
            	idSize = rs.getLong(3);
            	idFinMeth = rs.getLong(4);
            	wiDate = rs.getDate(5);
                wDate = rs.getDate(6);
            }
            else
            {
	            throw new ExhaustedResultSetException ( getResourceBundle().getString("No_data_found"));
            }
            Date currentDate = new Date(System.currentTimeMillis());
            // A null result here, meaning no current product list entry, is one of the conditions
            // that lets a loss-charged return reduce RETURNEDQTY.
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, idCust, idProd, idSize, idFinMeth, -1, false, true);
            
            // if not increment return get info from nonuniqueitem
            boolean chargedForLoss = false;
            Date startDateFlagRepl = null;
            if (!incrementReturn)
            {
            	// The flag columns and the filter are added only for replacements, so the column
            	// count and the bind count change together with replaced > 0. Only the first
            	// matching row is used.
            	sqlStatement = "select nu.chargedforloss " + 
            			       (replaced>0?",nu.FLAGSTARTDATE ":"") + 
                    		   "from wearerinventory wi ,nonuniqueitem nu where wi.wearerinventory_id = ? " +  
                    		   " and nu.wearerinventory_id = wi.wearerinventory_id " + 
                    		   (replaced>0?" and nu.flag_id in ( ?, ?) ":"");
            	DbUtils.close(stmt);
            	DbUtils.close(rs);
        		stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, wearerInventoryID);
                if (replaced>0)
                {
                    // flagReplacement is fetched only when replaced > 0 and incrementReturn is
                    // false, which matches this branch. If that lookup failed it is null here. A
                    // missing decrease flag binds -1 instead.
                    stmt.setLong(2, flagReplacement.getID() );
                    stmt.setLong(3, (flagDecreaseWInventory!=null?flagDecreaseWInventory.getID():-1));
                }
                rs = stmt.executeQuery();
            	if (rs.next() )
            	{
            		String chargeLoss = rs.getString(1);
					if(!rs.wasNull())
						chargedForLoss = "Y".equals(chargeLoss) ? true : false;
            		if (replaced>0)
            		{
                		startDateFlagRepl = rs.getDate(2);
            		}
            	}
            }
            
            
            // FOR UPDATE locks the row between reading the counters and writing them back, so a
            // concurrent return cannot overwrite this arithmetic.
            sqlStatement = "select WI.CIRCINVENTORY,\r\n" + //
            		"       WI.FREEOFCHARGEQTY,\r\n" + //
            		"       WI.QTYTOBERETURNEDREPLACEMENT,\r\n" + //
            		"       WI.RETURNEDQTY,\r\n" + //
            		"       WI.QTYTOBERETURNEDDECREASEMAX,\r\n" + //
            		"       WI.MAXINVENTORY, \r\n" + //
            		"       WI.OLD_MAXINVENTORY\r\n" + //
            		"  from WEARERINVENTORY WI\r\n" + //
            		" where WI.WEARERINVENTORY_ID = ? for update\r\n";
            DbUtils.close(stmt);
            DbUtils.close(rs);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();
            int circInventory = 0;
            int freeOfCharge = 0;
            int qtytobereturnedreplacement = 0;
            int qtyReturned = 0;
            int qtytobereturneddecreasemax = 0;
            int maxinventory = 0;
            int oldMaxInventory = -1;
            if (rs.next())
            {
            	circInventory = rs.getInt(1);
            	freeOfCharge = rs.getInt(2);
            	qtytobereturnedreplacement = rs.getInt(3);
            	qtyReturned = rs.getInt(4);
            	qtytobereturneddecreasemax = rs.getInt(5);
            	maxinventory = rs.getInt(6);
            	oldMaxInventory = rs.getInt(7);
            	if (rs.wasNull())
            		oldMaxInventory = -1;
            }
            else
            {
	            throw new ExhaustedResultSetException ( getResourceBundle().getString("No_data_found"));
            }
            
            
            // update wearerinventory
            sqlStatement = "update WEARERINVENTORY\r\n" + //
            		"   set CIRCINVENTORY              = ?,\r\n" + //
            		"       FREEOFCHARGEQTY            = ?,\r\n" + //
            		"       SYSTEMUSER_ID              = ?,\r\n" + //
            		"       timestamp                  = ?,\r\n" + //
            		"       QTYTOBERETURNEDREPLACEMENT = ?,\r\n" + //
            		"       RETURNEDQTY                = ?,\r\n" + //
            		"       QTYTOBERETURNEDDECREASEMAX = ?,\r\n" + //
            		"       MAXINVENTORY               = ?,\r\n" + //
            		"       OLD_MAXINVENTORY           = ?\r\n" + //
            		" where WEARERINVENTORY_ID = ?";
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            // Only the charged part leaves circulation: circulating 10, quantity 4 of which 1 is
            // free gives 7. The free part reduces FREEOFCHARGEQTY instead, and both values are
            // floored at 0.
            circInventory  = circInventory  - (quantity - freeItems);
            circInventory  = circInventory  < 0 ? 0 : circInventory ;
            stmt.setInt(1, circInventory );
            freeOfCharge = freeOfCharge - freeItems;
            freeOfCharge = freeOfCharge < 0 ? 0 : freeOfCharge;
            stmt.setInt(2, freeOfCharge);
            stmt.setLong(3, getSysUserID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            // The outstanding replacement quantity is reduced by the replaced count and never
            // stored as negative.
            qtytobereturnedreplacement = qtytobereturnedreplacement - replaced < 0 ? 0 : qtytobereturnedreplacement - replaced;
            stmt.setInt(5, qtytobereturnedreplacement );
            // When incrementReturn is true, the chargeable part of the quantity (quantity minus
            // freeItems) is added to RETURNEDQTY; otherwise the loss-charge rules below may
            // subtract it. The stored value is floored at 0.
            if (incrementReturn)
            	qtyReturned += quantity - freeItems;
            else
            if (chargedForLoss)
            {
            	// For an item charged for loss, the returned count is reduced when the wearer
            	// inventory or the wearer is already inactive, or when there is no current product
            	// list entry for the customer. For a replacement it is reduced only when the
            	// replacement flag started more than WEEKSWARNLOSSCHARGE weeks ago; with 2 weeks,
            	// that means before today minus 14 days. These paths read wiDate, wDate and
            	// startDateFlagRepl without a null check.
            	if (wiDate.before(currentDate) || wDate.before(currentDate))
            		qtyReturned -= quantity - freeItems;
            	else
            	if (plpc == null)
            		qtyReturned -= quantity - freeItems;
            	else
            	if (replaced>0)
            	{
            		if (startDateFlagRepl.before(ABSDateUtils.getDatePlusDays(currentDate, (-1)*weeksWarnLossCharge*7)))
            			qtyReturned -= quantity - freeItems;
            	}
            }
            stmt.setInt(6, qtyReturned > 0 ? qtyReturned : 0);
            // A pending decrease-max quantity is consumed by a plain return only; when the return
            // is itself for a decrease-max or the max is being decreased, it is left as it was.
            // Example: pending 3, quantity 5 gives 0, not -2.
            if (qtytobereturneddecreasemax > 0 && !returnDecreaseMax && !decreaseMaxInventory)
            {
            	qtytobereturneddecreasemax -= quantity;
            	if (qtytobereturneddecreasemax < 0)
            		qtytobereturneddecreasemax = 0;
            }
            stmt.setInt(7, qtytobereturneddecreasemax > 0 ? qtytobereturneddecreasemax : 0);
            // When decreasing, MAXINVENTORY drops by quantity but never below 0; for instance max
            // 4 and quantity 6 stores 0. When not decreasing, the current value is kept.
            if (decreaseMaxInventory && (maxinventory-quantity>0) )
            	stmt.setInt(8, maxinventory-quantity );
            else
            	stmt.setInt(8, (decreaseMaxInventory?0:maxinventory) );
            // OLD_MAXINVENTORY is reduced by quantity, floored at 0, only when setting
            // LOSSCHARGEINVENTORYTYPE is 2, the max inventory is being decreased, MAXINVENTORY is
            // already 0 and a positive old value exists; otherwise it is written back unchanged,
            // and a NULL read earlier becomes -1 here.
            if ((ssLossChargeInventoryType==2) && decreaseMaxInventory && (maxinventory==0) && (oldMaxInventory>0))
            	stmt.setInt(9, (oldMaxInventory-quantity)>0?oldMaxInventory-quantity:0 );
            else
            	stmt.setInt(9, oldMaxInventory );

            stmt.setLong(10, wearerInventoryID);
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
        	ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs,stmt);
        }
    }

	
	@Override
	public void updateWearerInventoryForIssueWO(long wearerInventoryID, int quantity, boolean itemFreeOfCharge, boolean customerSwingSuitDelivery, long workOrderLineID, Date requestedDate,
												boolean increaseMaxInventory, boolean updateWearerInventoryForReplacementWO, boolean workOrderLineIsCompleted) throws ServerArchipelException {
		
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final Date today = new Date(System.currentTimeMillis());
        
        try { 
        	
            String sqlStatement = null;
            int noOfIssued = 0;
            Date dateInactive = null;
            int circInventory = 0;
            int maxInventory = 0;
            int swingsuitstatus = 0;
            
            // A product conversion for this wearer inventory means it replaces a converted
            // product; in that case changes per week are first copied from the replaced items.
            ProductConversion pc = pdProductConversion.getProductConversionForWearerInventory(wearerInventoryID, pdSizeDefinition.getSizeStarID(), true);
            int noUpdatedConversion = 0;
            
            // when a booking is done for a replacement, copy the highest changes per week of the related items onto this wearer inventory if it has none
            if(pc != null) {

            	// The highest changes per week among items tied to this work order line (unique,
            	// non-unique, unique via the work order, and the old wearer inventory of the line)
            	// is applied only if the target still has 0, so a value already set is never
            	// overwritten.
            	sqlStatement = "MERGE INTO wearerinventory wi_upd\n" + //
            			"USING (select wearerinventory_id, max(wi.changesperweek) changesperweek\n" + //
            			"         from wearerinventory wi\n" + //
            			"        where wi.wearerinventory_id in\n" + //
            			"              (select uniqueitemnonpool.wearerinventory_id\n" + //
            			"                 from uniqueitemnonpool\n" + //
            			"                where replacementworkorderline_id = ?\n" + //
            			"               union all\n" + //
            			"               select nonuniqueitem.wearerinventory_id\n" + //
            			"                 from nonuniqueitem\n" + //
            			"                where replacementworkorderline_id = ?\n" + //
            			"               union all\n" + //
            			"               select wi.wearerinventory_id\n" + //
            			"                 from uniqueitem            ui,\n" + //
            			"                      workorderline         wol,\n" + //
            			"                      workorder             wo,\n" + //
            			"                      wearerinventory       wi,\n" + //
            			"                      weareremployment_link wel\n" + //
            			"                where wo.weareremployment_link_id =\n" + //
            			"                      wel.weareremployment_link_id\n" + //
            			"                  and wel.weareremployment_id = wi.weareremployment_id\n" + //
            			"                  and wi.product_id = ui.product_id\n" + //
            			"                  and wi.sizedefinition_id = ui.sizedefinition_id\n" + //
            			"                  and wol.workorder_id = wo.workorder_id\n" + //
            			"                  and ui.replacementworkorder_id = wo.workorder_id\n" + //
            			"\t\t\t\t\t\t\t\t\t and wol.product_link_id = wi.product_id \n"  + //
            			"\t\t\t\t\t\t\t\t\t and wol.sizedefinition_link_id = wi.sizedefinition_id \n"  + //
            			"                  and wol.workorderline_id = ?\n" + //
            			"               union all\n" + //
            			"               select wol_old.oldwearerinventory_id\n" + //
            			"                 from workorderline wol_old\n" + //
            			"                where wol_old.workorderline_id = ?)\n" + //
            			"        group by wi.wearerinventory_id\n" + //
            			"       \n" + //
            			"       ) MERGE_SUBQUERY\n" + //
            			"ON ( wi_upd.wearerinventory_id = ? )\n" + //
            			"\n" + //
            			"WHEN MATCHED THEN\n" + //
            			"  update\n" + //
            			"     set wi_upd.changesperweek = MERGE_SUBQUERY.CHANGESPERWEEK,\n" + //
            			"         wi_upd.SYSTEMUSER_ID  = ?,\n" + //
            			"         wi_upd.TIMESTAMP      = ?\n" +
            			"     WHERE  wi_upd.changesperweek = 0\n";

            	DbUtils.close(stmt);
            	stmt = con.prepareStatement(sqlStatement);

            	int index = 1;
            	stmt.setLong(index++, workOrderLineID);
            	stmt.setLong(index++, workOrderLineID);
            	stmt.setLong(index++, workOrderLineID);
            	stmt.setLong(index++, workOrderLineID);
            	stmt.setLong(index++, wearerInventoryID);
            	stmt.setLong(index++, getSession().getSysUserProfile().getID());
            	stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            	noUpdatedConversion = stmt.executeUpdate();
            }

            // if a unique is booked for a replacement , also update the changes per week for all related unique item to 0 .. so it will not be booked on the lines
            if(shouldUpdateWIChangesPerWeekWhenIssueingReplacement(workOrderLineID)
                    && ( ((noUpdatedConversion != 0 && pc != null) || pc == null))) {

            	sqlStatement = "update wearerinventory\n" +
            					"set    changesperweek = ?, systemuser_id = ?, timestamp = ? \n" +
            					"where  wearerinventory_id <> ? and changesperweek > 0 and \n" +
            					"       wearerinventory_id in (select uniqueitemnonpool.wearerinventory_id \n" +
            					"                               from   uniqueitemnonpool \n" +
            					"                               where  replacementworkorderline_id = ?  \n" +
            					"                               union all 				   select nonuniqueitem.wearerinventory_id \n" +
            					"                               from   nonuniqueitem \n" +
            					"                               where  replacementworkorderline_id = ? \n" + 
            					"			                          union all \n" +
            					"			                          select wi.wearerinventory_id \n" +
            					"			                          from uniqueitem ui, workorderline wol, workorder wo, wearerinventory wi, weareremployment_link wel \n" +
            					"			                          where wo.weareremployment_link_id = wel.weareremployment_link_id \n" +
            					"			                          and wel.weareremployment_id = wi.weareremployment_id \n" +
            					"			                          and wi.product_id = ui.product_id \n" +
            					"			                          and wi.sizedefinition_id = ui.sizedefinition_id \n" +
            					"			                          and wol.workorder_id = wo.workorder_id \n" +
            					"			                          and ui.replacementworkorder_id = wo.workorder_id \n" +
					            "										and wol.product_link_id = wi.product_id \n" +
					            "										and wol.sizedefinition_link_id = wi.sizedefinition_id \n" +
            					"			                          and wol.workorderline_id = ? " +
            					"													union all\n" +
            					"					                    select wol_old.oldwearerinventory_id\n" +
            					"					                      from workorderline wol_old\n" +
            					"				                    		where wol_old.workorderline_id = ?)\n";

            	DbUtils.close(stmt);
            	stmt = con.prepareStatement(sqlStatement);

            	int index = 1;            	
            	stmt.setInt(index++, 0);
            	stmt.setLong(index++, getSession().getSysUserProfile().getID());
            	stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            	stmt.setLong(index++, wearerInventoryID);
            	stmt.setLong(index++, workOrderLineID);
            	stmt.setLong(index++, workOrderLineID);
            	stmt.setLong(index++, workOrderLineID);
            	stmt.setLong(index++, workOrderLineID);

            	int rowsUpdated = stmt.executeUpdate();
            	
            	logger.debug("updateWearerInventoryForIssueWO update wearerinventory where wearerinventory_id != " + wearerInventoryID + " , #rows updated:" + rowsUpdated);
            }
            

            // CIRCINVENTORY + FREEOFCHARGEQTY equal to 0 means nothing is issued yet. The row is
            // locked so the conditional updates below see consistent values. If no row is found,
            // dateInactive stays null and the before() calls below fail.
            sqlStatement = "SELECT CIRCINVENTORY + FREEOFCHARGEQTY, DATEINACTIVE,  CIRCINVENTORY, MAXINVENTORY, swingsuitstatus "
                         + " FROM WEARERINVENTORY "
                         + " WHERE WEARERINVENTORY_ID = ? ";
            sqlStatement += " for update ";
            
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
            	noOfIssued = rs.getInt(1);
            	dateInactive = rs.getDate(2);
            	circInventory = rs.getInt(3);
            	maxInventory = rs.getInt(4);
            	swingsuitstatus = rs.getInt(5);
            }
            // Free items go to FREEOFCHARGEQTY and MAXFREEOFCHARGE; charged items go to
            // CIRCINVENTORY and MAXINVENTORY. Each increment is added only when its flag is set,
            // and the bind order must follow the same conditions as the SQL text.
            if (itemFreeOfCharge)
            {
                sqlStatement  = "UPDATE WEARERINVENTORY  SET "
                	+ (updateWearerInventoryForReplacementWO?" FREEOFCHARGEQTY = FREEOFCHARGEQTY + ?, " : " ") 
            		+ (increaseMaxInventory?" MAXFREEOFCHARGE = MAXFREEOFCHARGE + ?, " : " ") 
            		+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? ";
                // A wearer inventory with nothing issued and an inactive date in the past is
                // reactivated by setting DATEINACTIVE to today.
                if (noOfIssued == 0 && dateInactive.before(today))
                {
                    sqlStatement += ", DATEINACTIVE = ? ";
                }
                sqlStatement += " WHERE WEARERINVENTORY_ID = ?";
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);

                int i = 1;
                if (updateWearerInventoryForReplacementWO)
                	stmt.setInt(i++, quantity);
                if (increaseMaxInventory)
                	stmt.setInt(i++, quantity);
                stmt.setLong(i++, getSysUserID());
                stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
                if (noOfIssued == 0 && dateInactive.before(today))
                {
                    stmt.setDate(i++, today);
                }
                stmt.setLong(i++, wearerInventoryID);
                stmt.executeUpdate();
            }
            else
            {
                sqlStatement  = "UPDATE WEARERINVENTORY "
                	+ "  SET "
            		+ (updateWearerInventoryForReplacementWO?" CIRCINVENTORY = CIRCINVENTORY + ?, " : " ") 
            		+ (increaseMaxInventory?" MAXINVENTORY = MAXINVENTORY + ?, " : " ") 
            		+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? ";
                if (noOfIssued == 0 && dateInactive.before(new Date(System.currentTimeMillis())))
                {
                    sqlStatement += ", DATEINACTIVE = ? ";
                }
                // With swing-suit delivery, status 1 is set once circulating stock after this
                // issue exceeds half the maximum: max 10 and 4 + 2 = 6 > 5 qualifies. Integer
                // division means max 5 uses 2 as the threshold. Status 2 is never overwritten.
                if ( customerSwingSuitDelivery && (circInventory + quantity) > (maxInventory / 2) && swingsuitstatus != 2)
                {
                    sqlStatement += " , SWINGSUITSTATUS = ? ";
                }
                sqlStatement  += " WHERE WEARERINVENTORY_ID = ?";
				
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);

                int i = 1;
                if (updateWearerInventoryForReplacementWO)
                	stmt.setInt(i++, quantity);
                if (increaseMaxInventory)
                	stmt.setInt(i++, quantity);
                stmt.setLong(i++, getSysUserID());
                stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
                // This re-checks the condition with today rather than a fresh clock, as the SQL
                // text did. The two can differ only across midnight, which would misalign the
                // binds.
                if (noOfIssued == 0 && dateInactive.before(today))
                {
                    stmt.setDate(i++, today);
                }
                
                if (customerSwingSuitDelivery && (circInventory + quantity)
                        > (maxInventory / 2) && swingsuitstatus != 2)
                {
                    stmt.setShort(i++, (short) 1);
                }           
                stmt.setLong(i++, wearerInventoryID);
                stmt.executeUpdate();
            }
            
            // The deactivation step below runs only for a replacement booking whose work order
            // line is complete.
            if ( !updateWearerInventoryForReplacementWO || !workOrderLineIsCompleted)
            	return;
            //...for completioned replacement, update wearer inventory date inactive only if it is a replacement booking. 
            sqlStatement = "update WEARERINVENTORY WI set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" + 
            		" where CIRCINVENTORY = " + 
                    // to-be returned for replacement item unique & non-unique
                    "(select (select COUNT(UINP.UNIQUEITEM_ID)\n" + 
                    "  from UNIQUEITEMNONPOOL UINP, UNIQUEITEMFLAG UIF\n" + 
                    " where UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n" + 
                    "   and UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n"  +
                    "   and UIF.FLAG_ID = (select AF.FLAG_ID\n" + 
                    "                        from AUTOMATICFLAG AF\n" + 
                    "                       where AF.AUTOMATICFLAG_ID = 4)) + \n" + 
                    "  (select count(NUI.NONUNIQUEITEM_ID)\n" + 
                    "  from NONUNIQUEITEM NUI\n" + 
                    " where NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n" + 
                    "   and NUI.NONUNIQUEITEM_ID IN\n" + 
                    "               (select A.NONUNIQUEITEM_ID\n" + 
                    "                  from NONUNIQUEITEM A\n" + 
                    "                  join FLAG F\n" + 
                    "                    on NUI.FLAG_ID = F.FLAG_ID\n" + 
                    "                  join AUTOMATICFLAG AF\n" + 
                    "                    on F.FLAG_ID = AF.FLAG_ID\n" + 
                    "                 where A.NONUNIQUEITEM_ID = NUI.NONUNIQUEITEM_ID\n" + 
                    "                   and AF.AUTOMATICFLAG_ID = 4))\n" + 
                    " from DUAL)\n" + 
            		" and DATEINACTIVE > ?  and WEARERINVENTORY_ID <> ? \n" +             
                    
                    " and wearerinventory_id in (select UNIQUEITEMNONPOOL.WEARERINVENTORY_ID \n" + 
                    "                              from   UNIQUEITEMNONPOOL \n" + 
                    "                              where  REPLACEMENTWORKORDERLINE_ID = ? \n" + 
                    "                              union all \n" + 
                    "                              select NONUNIQUEITEM.WEARERINVENTORY_ID \n" + 
                    "                              from   NONUNIQUEITEM \n" + 
                    "                              where  REPLACEMENTWORKORDERLINE_ID = ?)" ;
            DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;			
        	stmt.setDate(index++, today);
        	stmt.setLong(index++, getSession().getSysUserProfile().getID());
        	stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        	
        	stmt.setDate(index++, today);
        	stmt.setLong(index++, wearerInventoryID);
        	stmt.setLong(index++, workOrderLineID);
        	stmt.setLong(index++, workOrderLineID);

        	stmt.execute();
        }
        catch (SQLException e)
        {
			ExceptionHandlerServer.handle(e);
		}
        finally
        {
            DbUtils.close(rs,stmt);
        }
		
	}

 
}
