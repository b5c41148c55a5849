package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QuantityOrderedDTO;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class  PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory
{
    
	/**
	 * Collects the open work order quantities for each of the given wearer inventory lines.
	 *
	 * @param allWIs the wearer inventory lines
	 * @return map from each wearer inventory line to its ordered quantities
	 * @throws ServerArchipelException
	 */
	private HashMap<WearerInventory, QuantityOrderedDTO> getAmountsCollectionWearerInventory(final List<WearerInventory> allWIs) throws ServerArchipelException
	{
		if (allWIs == null || allWIs.isEmpty())
		{
			return new HashMap<>();
		}

		// Employments are collected without duplicates so the IN list for employment ids gets one
		// placeholder per distinct employment; its size must match the number of ids bound below.
		final ArrayList allWEs = new ArrayList();
		Iterator it = allWIs.iterator();

		while (it.hasNext())
		{
			final WearerInventory wi = (WearerInventory) it.next();
			final WearerEmployment we = wi.getWearerEmployment();

			if (allWEs.contains(we) == false)
			{
				allWEs.add(we);
			}
		}

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final HashMap<WearerInventory, QuantityOrderedDTO> amountsForWIList = new HashMap<>();

		try
		{

			
			final long statusWOCancelled = getStatusWOCancelled();
			final long statusWOCompleted = getStatusWOCompleted();

			// Each sum counts the open quantity of a work order line, ordered minus filled minus
			// cancelled; for example 10 ordered, 4 filled and 1 cancelled adds 5.
			String sql = "select WI.WEARERINVENTORY_ID,\n" + "\t\t\t\tWI.TEMPORARYMAXINVENTORY,\n" + "       sum(case\n"
					+ "             when B.INVENTORYTRIGGER <> ? and D.INVENTORYTRIGGER <> ? then C.QUANTITYORDERED - C.QUANTITYFILLED - C.QUANTITYCANCELLED\n" + "             else 0 end),\n"
					+ "       sum(case\n" + "             when B.INVENTORYTRIGGER <> ? and D.INVENTORYTRIGGER = ? then C.QUANTITYORDERED - C.QUANTITYFILLED - C.QUANTITYCANCELLED\n" + "             else 0 end),\n"
					+ "       sum(case\n" + "             when B.INVENTORYTRIGGER = ? and D.INVENTORYTRIGGER <> ? then C.QUANTITYORDERED - C.QUANTITYFILLED - C.QUANTITYCANCELLED\n" + "             else 0 end),\n"
					+ "       sum(case\n" + "             when B.INVENTORYTRIGGER = ? and D.INVENTORYTRIGGER = ? then C.QUANTITYORDERED - C.QUANTITYFILLED - C.QUANTITYCANCELLED\n" + "             else 0 end)\n"
					+ "  from WEARERINVENTORY WI,\n" + "       WORKORDER       A,\n" + "       WORKORDERLINE   C,\n" + "       REASONCODE      B,\n" + "       REASONCODE      D\n"
					+ " where A.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID\n" + "   and A.WORKORDER_ID = C.WORKORDER_ID\n" + "   and C.PRODUCT_LINK_ID = WI.PRODUCT_ID\n"
					+ "   and C.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID\n" + "   and C.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID\n" + "   and B.REASONCODE_ID = C.REASONCODE_ID\n"
					+ "   and D.REASONCODE_ID = A.REASONCODE_ID\n" + "   and A.STATUS_ID <> ?\n" + "   and A.STATUS_ID <> ?\n" + "\tand "
					+ prepareConditionsForSqlInSplitted("WI.WEAREREMPLOYMENT_ID", allWEs.size()) + "\n" + "\tand "
					+ prepareConditionsForSqlInSplitted("WI.WEARERINVENTORY_ID", allWIs.size()) + "\n" + " group by wi.wearerinventory_id, WI.TEMPORARYMAXINVENTORY\n";

			stmt = con.prepareStatement(sql);

			int i = 1;
			// Each reason code trigger is bound twice, once for the work order line reason (B) and
			// once for the work order reason (D), giving four sums in the order (not 5, not 6),
			// (not 5, 6), (5, not 6), (5, 6).
			stmt.setInt(i++, 5);
			stmt.setInt(i++, 6);
			stmt.setInt(i++, 5);
			stmt.setInt(i++, 6);
			stmt.setInt(i++, 5);
			stmt.setInt(i++, 6);
			stmt.setInt(i++, 5);
			stmt.setInt(i++, 6);
			stmt.setLong(i++, statusWOCancelled);
			stmt.setLong(i++, statusWOCompleted);

			// Parameters must be bound in the same order the placeholders appear: the ten fixed
			// values first, then the employment ids, then the inventory ids.
			it = allWEs.iterator();
			while (it.hasNext())
			{
				final WearerEmployment we = (WearerEmployment) it.next();
				stmt.setLong(i++, we.getID());
			}

			it = allWIs.iterator();
			while (it.hasNext())
			{
				WearerInventory wi = (WearerInventory) it.next();
				stmt.setLong(i++, wi.getID());
				// Every requested line gets an empty DTO up front, so lines without open work
				// orders still appear in the result with zero quantities.
				amountsForWIList.put(wi, new QuantityOrderedDTO());
			}

			rs = stmt.executeQuery();

			while (rs.next())
			{
				i = 1;
				// Rows are matched back by building a WearerInventory from the id alone, so the
				// lookup relies on WearerInventory equality and hashing working on the id; rows
				// with no matching key are skipped.
				QuantityOrderedDTO quantityOrderedDTO = (QuantityOrderedDTO) amountsForWIList.get(new WearerInventory(rs.getLong(i++)));
				if (quantityOrderedDTO != null)
				{
					quantityOrderedDTO.setQuantityMaxTemp(rs.getInt(i++));
					quantityOrderedDTO.setQuantityWoNoReplacement(rs.getInt(i++));
					quantityOrderedDTO.setQuantityWoReplacement(rs.getInt(i++));
					quantityOrderedDTO.setQuantityWoNoReplacementFree(rs.getInt(i++));
					quantityOrderedDTO.setQuantityWoReplacementFree(rs.getInt(i++));
					// The charge-for-free quantity is copied from the replacement-free sum rather
					// than read from its own column.
					quantityOrderedDTO.setQuantityWoReplacementChargeForFree(quantityOrderedDTO.getQuantityWoReplacementFree());
				}
			}

		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// On failure the partly filled map is still returned, so callers can get zero
			// quantities instead of an exception.
			return amountsForWIList;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return amountsForWIList;
	}
	
    @Override
    public boolean existsOtherWearerInvEmployment(final long wearerEmploymentID, final Date invoiceDate, java.sql.Date tempStartDate, java.sql.Date tempEndDate) throws ServerArchipelException
    {
    	final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, WINV.CHANGESPERWEEK, WINV.CIRCINVENTORY, WINV.TEMPORARYRENTSTOPSTARTDATE, WINV.TEMPORARYRENTSTOPENDDATE ";
            sqlStatement += " from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP ";
            // Only lines active on the invoice date with a non-zero circulating inventory are
            // considered.
            sqlStatement += " where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and WEMP.WEAREREMPLOYMENT_ID = ? and WINV.DATEACTIVE <= ? and WINV.DATEINACTIVE >= ? and WINV.CIRCINVENTORY != 0 ";
            
            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            stmt.setLong(i++, wearerEmploymentID);
            stmt.setDate(i++, invoiceDate);
            stmt.setDate(i++, invoiceDate);
            
            
            rs = stmt.executeQuery();

            
            ArrayList wearerinventories = new ArrayList();
            
            while (rs.next())
            {
            	long id = rs.getLong(1);
                WearerInventory wearerinventory = new WearerInventory(id);
                
                wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
                wearerinventory.setProduct(new Product(rs.getLong(3)));
                wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
                wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
                wearerinventory.setChangesPerWeek(rs.getInt(6));
                wearerinventory.setCircInventory(rs.getShort(7));
                wearerinventory.setTemporaryRentStopStartDate(rs.getDate(8));
                wearerinventory.setTemporaryRentStopEndDate(rs.getDate(9));
                
                wearerinventories.add(wearerinventory);
            }
            
            if (!wearerinventories.isEmpty()){
            	WearerInventory wInventory;
				Iterator it = wearerinventories.iterator();
				while (it.hasNext()) {
					wInventory = (WearerInventory)it.next();
					// A line with no temporary rent stop at all counts as active on the invoice
					// date.
					if (wInventory.getTemporaryRentStopStartDate()== null && wInventory.getTemporaryRentStopEndDate() == null){
						return true;
					}
					else if (wInventory.getTemporaryRentStopStartDate() != null
							&& wInventory.getTemporaryRentStopEndDate() != null) {
						// A line whose temporary stop covers the invoice date only counts when its
						// stop period differs from the given one; lines with only one of the two
						// stop dates set never count.
						if ((ABSDateUtils.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceDate)) <= 0 
								&& (ABSDateUtils.compareSQLDates(wInventory.getTemporaryRentStopEndDate(), invoiceDate)) >= 0){
							//A line whose temporary stop period equals the given one does not count
							if (ABSDateUtils.compareSQLDates(tempStartDate, wInventory.getTemporaryRentStopStartDate()) == 0
									&& ABSDateUtils.compareSQLDates(tempEndDate, wInventory.getTemporaryRentStopEndDate()) == 0) {
								
							}
							else
								return true;	
						}
					}
				}
				return false;
			}
			else
			{
				return false;
			}
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // On failure this answers true, so callers treat the employment as still having
            // another active line.
            return true;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Returns the number of substitutes for a Product/SizeDef line in WearerInventory
     * 
     * @param wearerInventoryID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public int getNumberOfSubstitutesForWearerInventory(final long wearerInventoryID) throws ServerArchipelException
    {
        final Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int noSubstitutes=0;
        try{
            // Adds substitute unique items linked through the non-pool table to substitute
            // non-unique items for the same line; an item counts as a substitute when either the
            // substitute product or the substitute size is set.
            String sqlStatement = "select ((select nvl(count(ui.uniqueitem_id), 0) \n" + 
            					  "  from uniqueItem ui, Uniqueitemnonpool uinp \n" + 
            					  " where ui.uniqueitem_id = uinp.uniqueitem_id \n" + 
            					  "   and uinp.wearerinventory_id = ? \n" + 
            					  "   and (ui.substituteforproduct_id is not null or ui.substituteforsizedefinition_id is not null))"+
            					  "+ (select nvl(count(nui.nonuniqueitem_id), 0) \n" + 
            					  "          from nonuniqueitem nui \n" + 
            					  "         where nui.wearerinventory_id =  ? \n" + 
            					  "           and (nui.substituteforproduct_id is not null or \n" + 
            					  "               nui.substituteforsizedefinition_id is not null))) "+
            		              "from dual";
            
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1,wearerInventoryID);
            stmt.setLong(2,wearerInventoryID);
            rs = stmt.executeQuery();
            
            while (rs.next()) { 
                noSubstitutes = rs.getInt(1);
            }
            
        }catch (Exception e){
            ExceptionHandlerServer.handle(e);
            // A failed count is reported as zero substitutes.
            return 0;
        }
        finally{
            DbUtils.close(rs, stmt);
        }
        
        return noSubstitutes;
    }
    
    @Override
    public void createOrUpdateWearerInventoryForLctTransaction(final long weareremploymentID, final long productID,
    														   final long sizedefinitionID, final long finishingmethodID, 
    														   final String transactionCode, final Date deliveryDate) 
    																   throws ServerArchipelException
    {
    	long id = -1;
    	
    	// The condition 0 = 0 lets the selection criteria append their conditions with a leading
    	// AND.
    	String sqlString = "SELECT nvl(WI.WEARERINVENTORY_ID, -1) FROM WEARERINVENTORY WI WHERE 0 = 0";
    	
    	SelectionCriteria sc = new SelectionCriteria();
    	sc.addCondition("wi.weareremployment_id", 1, Long.valueOf(weareremploymentID), 9);
    	sc.addCondition("wi.product_id", 1, Long.valueOf(productID), 9);
    	sc.addCondition("wi.sizedefinition_id", 1, Long.valueOf(sizedefinitionID), 9);
    	sc.addCondition("wi.finishingmethod_id", 1, Long.valueOf(finishingmethodID), 9);
    	
    	 
        // A missing line or an unreadable value becomes -1, which selects the create branch below.
        id = ABSNumberUtils.toInt(this.selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
        
        if (id > 0)
        {
        	WearerInventory wi = new WearerInventory(id);
        	loadInfo(wi);
        	
        	// An existing line gets one more piece added to its maximum inventory, and the remark
        	// is overwritten with the latest transaction code.
        	wi.setMaxInventory(wi.getMaxInventory() + 1);
        	wi.setRemark(transactionCode);
        	
        	store(wi);        	
        }
        else
        {
            WearerInventory wi = new WearerInventory(-1L);
        	wi.setWearerEmployment(new WearerEmployment(weareremploymentID));
        	wi.setProduct(new Product(productID));
        	wi.setSizeDefinition(new SizeDefinition(sizedefinitionID));
        	wi.setFinishingMethod(new FinishingMethod(finishingmethodID));
        	
        	wi.setDateActive(deliveryDate);
        	// A new line starts on the delivery date, stays open until the maximum date, and holds
        	// one piece.
        	wi.setDateInActive(ABSDateUtils.getABSMaxDate());
        	wi.setMaxInventory(1);
        	wi.setRemark(transactionCode);
        	
        	create(wi);
        }
    	
    }
    
    /* ----------------------------- Issue bags extension -------------------------- */
    
	@Override
	public ArrayList getWearerInventoriesForIssueBagContents(final long wearerID) throws ServerArchipelException
	{

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = null;

		try
		{
			final String sqlStatement = "select wi.wearerinventory_id, p.product_id, P.CODE, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", sd.sizedefinition_id, sd.code, "
					+ getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", fm.finishingmethod_id, fm.code "
					+ ", wi.maxinventory, wi.circinventory,   wi.remark, wi.dateactive,  we.weareremployment_id,  w.wearer_id, c.customer_id "
					+ ", sup.supplier_id, cr.currency_id, we.distributionpoint_id " + " from customer c ,wearer w , wearerinventory wi, weareremployment we "
					+ ", product p , sizedefinition sd, finishingmethod fm , supplier sup, currency cr "
					+ "where c.customer_id=w.customer_id and we.wearer_id=w.wearer_id and wi.weareremployment_id=we.weareremployment_id and wi.product_id=p.product_id and "
					+ "wi.sizedefinition_id=sd.sizedefinition_id and wi.finishingmethod_id=fm.finishingmethod_id  and "
					+ "p.supplier_id=sup.supplier_id  and sup.currency_id=cr.currency_id and w.wearernumber = ? order by p.code ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The two description sub-selects each take the current language as a parameter, so
			// both are bound before the wearer number.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// The value given as wearerID is compared with the wearer number, not the wearer id.
			stmt.setLong(index++, wearerID);

			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint and does not limit how many rows are read.
			result = new ArrayList(rs.getFetchSize());
			WearerInventory wi = null;

			while (rs.next())
			{
				int idx = 1;
				wi = new WearerInventory(rs.getLong(idx++));
				wi.setProduct(new Product(rs.getLong(idx++)));
				wi.getProduct().setCode(rs.getString(idx++));
				wi.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				wi.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wi.getSizeDefinition().setCode(rs.getString(idx++));
				wi.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				wi.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				wi.getFinishingMethod().setCode(rs.getString(idx++));
				wi.setMaxInventory(rs.getInt(idx++));
				wi.setCircInventory(rs.getInt(idx++));
				wi.setRemark(rs.getString(idx++));
				wi.setDateActive(rs.getDate(idx++));

				wi.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
				wi.getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
				wi.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(idx++)));
				wi.getProduct().setSupplier(new Supplier(rs.getLong(idx++)));
				wi.getProduct().getSupplier().setCurrency(new Currency(rs.getLong(idx++)));

				wi.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));

				result.add(wi);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// On failure result may be null if the error happened before the list was created.
			return result;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
    @Override
    public void updateWearerInventoryForIssuebagContentsScan(long businessUnitID, final String idCode, final WearerInventory wi) throws ServerArchipelException
	{
		final java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			// The wearer is set inactive today only when the employment has no rows at all in the
			// joined count; the businessUnitID and idCode parameters are not used in the
			// statement.
			String sqlStatement = "update wearer w  " +
					  " set w.dateinactive = ? " + 
						" where ( select count(*) "+
				        " from wearer w, weareremployment we left outer join wearerinventory wi on we.weareremployment_id=wi.weareremployment_id "+
						" where we.wearer_id=w.wearer_id "+
						" and we.weareremployment_id = ? ) = 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, today);
			stmt.setLong(2, wi.getWearerEmployment().getID());
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		
	}
    
    @Override
    public void removeWearerInventoryForIssuebagContentsScan(final WearerInventory wi)
	{
		// The circulating count is lowered on the object first; the line is only removed once it
		// reaches zero or below, otherwise the change is not stored here.
		wi.setCircInventory(wi.getCircInventory() - 1);
		if (wi.getCircInventory() <= 0)
		{
			try
			{
				this.remove(wi);
			}
			catch (ServerArchipelException sae)
			{
				// A failed removal is logged and not rethrown, so a line removed earlier does not
				// stop the scan.
				ExceptionHandlerServer.addToLog(sae.getMessage() + ". WearerInventory with ID " + wi.getID() + " does not exists. (Probably was already removed).");
			}
		}
	}
    
    @Override
    public long getFirstProductWithoutInvLine(final long wearerEmpID, final String products , final long exceptForProductID) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// An empty or null product list returns -1, the same value used for "no product found".
		if(products == null || "".equals(products))
			return -1;

		// products is put into the statement as is, so only a plain list of ids is accepted
		if(!products.matches("[0-9,\\s-]*"))
			return -1;

		try
		{
			// Products already present on the employment are excluded; ordering by id makes the
			// lowest matching id the one returned.
			final String sqlStatement = 
					  "select pl.product_id from product_link pl \n" +
					   "where pl.product_id in (" 
					   + products + ")\n" +
					   "and not exists (select 1 from wearerinventory wi where wi.weareremployment_id=? \n" +
					   "                and wi.product_id = pl.product_id)\n" +
					   ( exceptForProductID != -1 ? "and pl.product_id <> ?\n" : "" ) + 
					   "order by pl.product_id" ;
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmpID);
			if(exceptForProductID != -1)
				stmt.setLong(2, exceptForProductID);

			rs = stmt.executeQuery();
			
			if(rs.next())
				return rs.getLong(1);
			else
				return -1;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}		
	}
	
    @Override
    public void deleteModifications(final long wearerInventoryID) throws ServerArchipelException
	{
		
		
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			final String sqlStatement = 
					  "delete from wearerinventorymodification t " +
					  "where t.wearerinventory_id = ? " ;
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerInventoryID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		
	}
	
    @Override
    public void deleteWearerInventory(final long wearerInventoryID) throws ServerArchipelException
	{
		
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			final String sqlStatement = 
					  "delete from wearerinventory wi " +
					  "where wi.wearerinventory_id = ? " ;
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerInventoryID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		
	}
	
    @Override
    public void deleteWearerInventoryWithoutMaxInvAndCircInv(final long newProdID, final long newSizeID, final long weID) throws ServerArchipelException
	{
					
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			final String sqlStatement = 
					  "delete from WEARERINVENTORY WI " +
					  "where WI.PRODUCT_ID = ?  "  +
					  "  and WI.SIZEDEFINITION_ID = ? " +
					  "  and WI.WEAREREMPLOYMENT_ID = ?  "  +
					  "  and WI.CIRCINVENTORY = ?  "  +
					  "  and WI.MAXINVENTORY = ?  " ;
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;

			stmt.setLong(idx++, newProdID);
			stmt.setLong(idx++, newSizeID);
			stmt.setLong(idx++, weID);
			stmt.setInt(idx++, 0);
			stmt.setInt(idx, 0);
			
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		
	}
}
