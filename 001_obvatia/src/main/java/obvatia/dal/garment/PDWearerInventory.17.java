package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {
    
	private IPDSizeDefinition pdSizeDefinition;
    private IPDFinishingMethod pdFinishingMethod; 
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    /**
     * Looks for the emblem template on the customer's product list row that is active now; the
     * caller's template is the fallback.
     */
    private EmblemTemplate getEmblemTemplateFromWearerFunctionLookInPlpc(long customerId, long productId, EmblemTemplate emblemTemplate) throws SQLException, ServerArchipelException{
        
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
        	
        	String sqlStatement = "select P.EMBLEMTEMPLATE_ID, " + 
			        		       "       E.CODE, " + 
			        		       "       E.DESCRIPTION " + 
			        		       "  from PRODUCTLISTPERCUSTOMER P, " + 
			        		       "        EMBLEMTEMPLATE E " + 
			        		       " where P.CUSTOMER_ID = ? " + 
			        		       "   and P.PRODUCT_ID = ? " + 
			        		       "   and P.EMBLEMTEMPLATE_ID = E.EMBLEMTEMPLATE_ID " +
			        		       "   and P.DATEACTIVE <= sysdate " + 
			        		       "   and sysdate < P.DATEINACTIVE";
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setLong(1, customerId);
            stmt.setLong(2, productId);
           
            rs = stmt.executeQuery();
            
            // Only the first active row is used; if there is none, or its template id is null, the
            // passed-in template is returned unchanged.
            if (rs.next()){
            	long id = rs.getLong(1);
            	if (!rs.wasNull()) {
            		emblemTemplate = new EmblemTemplate(id);
            		emblemTemplate.setCode(rs.getString(2));
            		emblemTemplate.setDescription(rs.getString(3));
            	}
            } 
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
        
        return emblemTemplate;
    }
    
    /**
     * Like the plain lookup, but it narrows by size and finishing method and accepts star rows for
     * either.
     */
    private EmblemTemplate getEmblemTemplateFromWearerFunctionLookDeeperInPlpc(long customerId, long productId, long sizeId, long finishingId, EmblemTemplate emblemTemplate) throws SQLException, ServerArchipelException{
        
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
        	
        	long sizeStarID = pdSizeDefinition.getSizeStarID();
        	long finishingMethodStarID = pdFinishingMethod.getFinishingMethodStarID();
        	
        	// The placeholders of this SQL are filled in a fixed order: customer, product, size
        	// pair, finishing pair, then the order-by values. The binding below must follow the
        	// same conditions.
        	String sqlStatement = getSQLForLookingInPlpcForAllSizesOrAllFm(sizeId,finishingId);
        	stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, productId);
            // Each filter gets the asked id and the star id, so rows for that exact value or for
            // the star value both match.
            if(sizeId > 0){
            	stmt.setLong(idx++, sizeId); 
                stmt.setLong(idx++, sizeStarID);
            }
            if(finishingId > 0){
            	stmt.setLong(idx++, finishingId); 
                stmt.setLong(idx++, finishingMethodStarID);
            }
            // These feed the abs() ordering, so an exact size or finishing match sorts before the
            // star row.
            if(sizeId > 0){
                stmt.setLong(idx++, sizeId);
            }
            if(finishingId > 0){
                stmt.setLong(idx++, finishingId);
            }
           
            rs = stmt.executeQuery();
            
            if (rs.next()){
            	long id = rs.getLong(1);
            	if (!rs.wasNull()) {
            		emblemTemplate = new EmblemTemplate(id);
            		emblemTemplate.setCode(rs.getString(2));
            		emblemTemplate.setDescription(rs.getString(3));
            	}
            } 
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
        
        return emblemTemplate;
    }
    
    /**
     * A size or finishing id of 0 or less drops both its filter and its ordering term. Only the
     * first row is read by the caller, so the order decides which template wins.
     */
    private String getSQLForLookingInPlpcForAllSizesOrAllFm(long sizeId, long finishingId){
    	String sqlStatement = "select P.EMBLEMTEMPLATE_ID, " + 
        					   "       E.CODE, " + 
        					   "       E.DESCRIPTION " + 
        					   "  from PRODUCTLISTPERCUSTOMER P, " + 
        					   "        EMBLEMTEMPLATE E " + 
        					   " where P.CUSTOMER_ID = ? " + 
        					   "   and P.PRODUCT_ID = ? "  +
        					   "   and P.EMBLEMTEMPLATE_ID = E.EMBLEMTEMPLATE_ID " + 
        					   "   and P.DATEACTIVE <= sysdate " +
        					   "   and sysdate < P.DATEINACTIVE";
    	if(sizeId > 0){
            sqlStatement +=   " and (P.SIZEDEFINITION_ID = ? or P.SIZEDEFINITION_ID = ?) ";
        }
        if(finishingId > 0){
            sqlStatement += " and (P.FINISHINGMETHOD_ID = ? or P.FINISHINGMETHOD_ID = ?) ";
        }
        if(sizeId > 0){
            sqlStatement += " order by abs(P.SIZEDEFINITION_ID - ?) ";
            if(finishingId > 0){
                sqlStatement += " , abs(P.FINISHINGMETHOD_ID - ?) ";
            }
        } else if (finishingId > 0){
            sqlStatement += " order by abs(P.FINISHINGMETHOD_ID - ?) ";
        }
        return sqlStatement;
	}    

	@Override
	public ArrayList<WearerInventory> getAllInventoriesForProductConversion(
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, long wearerEmploymentID) throws ServerArchipelException {
		
		
		
		
		 final Connection con = Transaction.getConnection();
	     PreparedStatement stmt = null;
	     ResultSet rs = null;
	     // If the handler does not throw, a failure before the list is built returns null rather
	     // than an empty list.
	     ArrayList<WearerInventory> result = null;
         
	     try {
	    	String sqlStatement = "select wi.wearerinventory_id, we.sequencenumber, w.wearer_id, w.wearernumber \n" + 
							      "from wearerinventory wi, weareremployment we, wearer w \n" + 
							      "where wi.weareremployment_id = we.weareremployment_id \n" + 
							      "      and we.wearer_id = w.wearer_id \n" + 
							      "      and w.customer_id = ? \n" + 
							      "      and wi.product_id = ? \n" + 
							      "      and wi.sizedefinition_id = ? \n" + 
						          (finishingMethodID > 0 ? "      and wi.finishingmethod_id = ? \n" : "\n") + 
							      (wearerEmploymentID > 0 ? " and wi.weareremployment_id = ?\n" : "\n") +
							      "order by w.wearernumber, we.sequencenumber ";
	    	
	        stmt = con.prepareStatement(sqlStatement);
	        
	        int index = 1;

	        stmt.setLong(index++, customerID);
	        stmt.setLong(index++, productID);
	        stmt.setLong(index++, sizeDefinitionID);
	        
	        // A finishing or employment id of 0 or less leaves out its filter, and so also its
	        // placeholder.
	        if (finishingMethodID > 0)
	        	stmt.setLong(index++, finishingMethodID);

	        if (wearerEmploymentID > 0)
	        	stmt.setLong(index++, wearerEmploymentID);
	        
	        rs = stmt.executeQuery();
	        
	        // The fetch size is only used as the first capacity of the list; it does not limit the
	        // result.
	        result = new ArrayList<WearerInventory>(rs.getFetchSize());
	        WearerInventory wi = null;
	        while (rs.next()) {
	            wi = new WearerInventory(rs.getLong(1));

	            // set standard info	            
	            load(wi);
	            
	        	// set employment sequence number
	            wi.getWearerEmployment().setSequenceNumber(rs.getShort(2));
	            
	        	// set Wearer Object
	        	wi.getWearerEmployment().setWearer(new Wearer(rs.getLong(3)));
	        	wi.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(4));
	        	
	            result.add(wi);
	        }
	    } catch (Exception e) {
	      ExceptionHandlerServer.handle(e);
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
        
        return result;
	}
    
	
	@SuppressWarnings("unchecked")
	@Override
	public ArrayList getAllInventoriesForInvoiceCategory(
			long wearerInvoiceCategoryID) throws ServerArchipelException {
		
		
		
		
		 final Connection con = Transaction.getConnection(); //get the connection
	     PreparedStatement stmt = null;
	     ResultSet rs = null;
         ArrayList result = new ArrayList();
	     
	     try {
	    	String sqlStatement =
	    	        "select wi.wearerinventory_id,\n" +
	    	        "       wi.dateactive,\n" +
	    	        "       wi.dateinactive,\n" +
	    	        "       w.wearer_id,\n" +
	    	        "       w.wearernumber,\n" +
	    	        "       w.fullname,\n" +
	    	        "       p.product_id,\n" +
	    	        "       p.code,\n" +
	    	        "       (select pd.description\n" +
	    	        "          from product_desc pd\n" +
	    	        "         where pd.product_id = p.product_id\n" +
	    	        "           and pd.language_id = ?),\n" +
	    	        "       sd.code,\n" +
	    	        "       (select sdd.description\n" +
	    	        "          from sizedefinition_desc sdd\n" +
	    	        "         where sdd.sizedefinition_id = sd.sizedefinition_id\n" +
	    	        "           and sdd.language_id = ?),\n" +
	    	        "       fm.code,\n" +
	    	        "       (select fmd.description\n" +
	    	        "          from product_desc fmd\n" +
	    	        "         where fmd.product_id = fm.finishingmethod_id\n" +
	    	        "           and fmd.language_id = ?)\n" +
	    	        "  from wearerinventory  wi,\n" +
	    	        "       weareremployment we,\n" +
	    	        "       wearer           w,\n" +
	    	        "       product          p,\n" +
	    	        "       sizedefinition   sd,\n" +
	    	        "       finishingmethod  fm\n" +
	    	        " where wi.wearerinvoicecategory_id = ?\n" +
	    	        "   and wi.weareremployment_id = we.weareremployment_id\n" +
	    	        "   and we.wearer_id = w.wearer_id\n" +
	    	        "   and wi.product_id = p.product_id\n" +
	    	        "   and wi.sizedefinition_id = sd.sizedefinition_id\n" +
	    	        "   and wi.finishingmethod_id = fm.finishingmethod_id\n" +
	    	        "";
	    	
	        stmt = con.prepareStatement(sqlStatement);
	        
	        int index = 1;
	        //Language_id 3 numbers
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, wearerInvoiceCategoryID);
	        
	        rs = stmt.executeQuery();
	        WearerInventory wi = null;
	        // The read index starts again at 1 for each row and must follow the select list order
	        // exactly.
	        while (rs.next()) {
	        	index = 1;
	        	wi = new WearerInventory(rs.getLong(index++));
	        	wi.setDateActive(rs.getDate(index++));
	        	wi.setDateInActive(rs.getDate(index++));
	        	
	        	WearerEmployment employment = new WearerEmployment();
	        	Wearer wearer = new Wearer(rs.getLong(index++));
	        	wearer.setWearerNumber(rs.getLong(index++));
	        	wearer.setFullName(rs.getString(index++));
	        	Product product = new Product(rs.getLong(index++));
	        	product.setCode(rs.getString(index++));
	        	
	        	product.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++)));
	        	
	        	wi.setProduct(product);
	        	
	        	// Size and finishing method are built without ids; only code and description come
	        	// from this query.
	        	SizeDefinition size = new SizeDefinition();
	        	size.setCode(rs.getString(index++));
	        	size.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++)));
	        	wi.setSizeDefinition(size);
	        	
	        	FinishingMethod finMethod = new FinishingMethod();
	        	finMethod.setCode(rs.getString(index++));
	        	// The finishing description is looked up in product_desc by finishing method id,
	        	// as the query is written.
	        	finMethod.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++)));
	        	wi.setFinishingMethod(finMethod);

	        	employment.setWearer(wearer);
	        	wi.setWearerEmployment(employment);
	        	
	        	
	            result.add(wi);
	        }
	    } catch (Exception e) {
	      ExceptionHandlerServer.handle(e);
	      // On error this returns null, not the partial list.
	      return null;
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
        
        return result;
		
	}
	
	
	@Override
	public int getInventoryForCustomerProductSizeFMForImageCare(final long customerID, final long productID, final long sizeID, final long fmID,
			final Date invoiceDate, boolean returnMaxInventory) throws ServerArchipelException{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = "select sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY) , "+ 		
								  " sum(WINV.MAXINVENTORY) from WEARERINVENTORY WINV , WEAREREMPLOYMENT WEMP, WEARER "+
						          "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID " + 
						          "and WEMP.WEARER_ID = WEARER.WEARER_ID and WEARER.CUSTOMER_ID = ? and WEARER.DATEACTIVE <= ? and WEARER.DATEINACTIVE >= ? and WINV.CIRCINVENTORY != 0 and WINV.PRODUCT_ID = ? and WINV.FINISHINGMETHOD_ID = ? and " + 
						          (sizeID != pdProductListPerCustomer.getSpecialSizeID() ? "WINV.SIZEDEFINITION_ID = ? and " : " " +
                                   " not exists( select 1 "+
                                                "from PRODUCTLISTPERCUSTOMER PLPC "+
                                               "where PLPC.PRODUCT_ID = WINV.PRODUCT_ID " + 
                                                 "and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID " +
                                                 "and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID " +
                								 "and PLPC.CUSTOMER_ID = WEARER.CUSTOMER_ID " +						         
                								 "and PLPC.DATEACTIVE <= ? " +
                								 "and PLPC.DATEINACTIVE >= ? " +
            						        ") and ")+
						          "(WINV.TEMPORARYRENTSTOPSTARTDATE > ? or WINV.TEMPORARYRENTSTOPENDDATE < ? " +
						          "or nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) " +
	                              "and (exists(select 1 from nonuniqueitem nui "+
	                                           		 "where nui.wearerinventory_id =  WINV.WEARERINVENTORY_ID) " +    
	                                   "or   exists(select 1 "+
	                                                 "from UNIQUEITEMNONPOOL U1, UNIQUEITEM U2	"+          
	                                                "where U1.UNIQUEITEM_ID = U2.UNIQUEITEM_ID "+
	                                                  "and U1.FREEEXTRAGARMENT <> 'Y' "+
	                                                  "and U2.STATUS_ID = ? "+ // in_circumulation
	                                                  "and U1.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID) " +
	                                              ") ";
			
	        stmt = con.prepareStatement(sqlStatement); 
	        int index = 1;
	        stmt.setLong(index++, customerID);
	        stmt.setDate(index++, invoiceDate);
	        stmt.setDate(index++, invoiceDate);
	        stmt.setLong(index++, productID);
	        stmt.setLong(index++, fmID);
	        
	        // This must mirror the branch in the SQL text: a real size binds one id, the special
	        // size binds the two PLPC dates instead.
	        if(sizeID != pdProductListPerCustomer.getSpecialSizeID()){
	        	stmt.setLong(index++, sizeID);
	        } else {
	        	stmt.setDate(index++, invoiceDate);
	        	stmt.setDate(index++, invoiceDate);
	        }
	        
	        stmt.setDate(index++, invoiceDate);
	        stmt.setDate(index++, invoiceDate);
	        // Only inventories with a non-unique item, or a unique item that is in circulation and
	        // not a free extra garment, are counted.
	        stmt.setLong(index++, getStatusInCircID());
	          	        	        
	        rs = stmt.executeQuery();
	        	        	        
	        // The two sums come back as one row even when no rows match, and getInt reads SQL null
	        // as 0, so an empty match yields 0. A negative circulation total is clamped to 0, but
	        // the max inventory sum is returned as is.
	        if (rs.next()){
	        	int circWithoutReturned = rs.getInt(1);
	        	circWithoutReturned = (circWithoutReturned>0) ? circWithoutReturned : 0;
	        	return (returnMaxInventory ? rs.getInt(2) : circWithoutReturned);
	        }
	        else{
	        	return 0;
	        }
	        
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	@Override
	public int getInventoryForCustomerProductSizeFM(final long customerID, final long productID, final long sizeID, final long fmID,
			final Date invoiceDate, boolean returnMaxInventory, boolean hasImageCare, int budgetProtectionType) throws ServerArchipelException{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			// second column: number of customer-owned unique items per inventory
			String sqlStatement = "select sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY) , " +
								  "       (select  count (distinct  U2.UNIQUEITEM_ID)"+
								  			"		from  UNIQUEITEMNONPOOL U1, UNIQUEITEM U2" +
				 				 			" 		where  U1.UNIQUEITEM_ID = U2.UNIQUEITEM_ID" +
				 				 			" 		and  U2.CUSTOMEROWNED = 'Y'" +
				 				 			" 		and  U1.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID " + 
				 				 			"    group by u1.wearerinventory_id), " + 		
								  " sum(WINV.MAXINVENTORY) from WEARERINVENTORY WINV , WEAREREMPLOYMENT WEMP, WEARER " + 
								  (budgetProtectionType > 0 ? ", DISTRIBPOINTBGPROTECTION DIPBP " : "") + 
						          "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID " + 
						          "and WEMP.WEARER_ID = WEARER.WEARER_ID and WEARER.CUSTOMER_ID = ? and WEARER.DATEACTIVE <= ? and WEARER.DATEINACTIVE >= ? and WINV.CIRCINVENTORY != 0 and WINV.PRODUCT_ID = ? and WINV.FINISHINGMETHOD_ID = ? and " +
						          (budgetProtectionType == 6 ? getConditionForBudgetProtectionEmblem() : " ") + 
						          (sizeID != pdProductListPerCustomer.getSpecialSizeID() ? "WINV.SIZEDEFINITION_ID = ? and " : " " +
                                   " not exists( select 1 "+
                                                "from PRODUCTLISTPERCUSTOMER PLPC "+
                                               "where PLPC.PRODUCT_ID = WINV.PRODUCT_ID " + 
                                                 "and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID " +
                                                 "and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID " +
                								 "and PLPC.CUSTOMER_ID = WEARER.CUSTOMER_ID " +						         
                								 "and PLPC.DATEACTIVE <= ? " +
                								 "and PLPC.DATEINACTIVE >= ? " +
                								 "and PLPC.IMAGECARE is not null " +
                								 "and PLPC.IMAGECARE <> 0 " +
            						        ") and ")+
						          "(WINV.TEMPORARYRENTSTOPSTARTDATE > ? or WINV.TEMPORARYRENTSTOPENDDATE < ? " +
						          "or nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))" + 
						          (budgetProtectionType > 0 ? " and DIPBP.DISTRIBUTIONPOINT_ID = WEMP.DISTRIBUTIONPOINT_ID " + selectForBgProtection(budgetProtectionType) : "") +
						          " group by winv.wearerinventory_id ";
	        stmt = con.prepareStatement(sqlStatement); 
	        int index = 1;
	        stmt.setLong(index++, customerID);
	        stmt.setDate(index++, invoiceDate);
	        stmt.setDate(index++, invoiceDate);
	        stmt.setLong(index++, productID);
	        stmt.setLong(index++, fmID);
	        
	        // This block runs only for budget protection type 6 with the GEPCHARGELEVEL setting at
	        // 1, while the emblem condition text is added for every type 6; both gates must stay
	        // in line with that condition's placeholders or every later binding shifts.
	        if (budgetProtectionType == 6 && systemSettingsAndModulesMgr.getIntSettingValue("GEPCHARGELEVEL") == 1) {
				stmt.setLong(index++, sizeID);
				stmt.setDate(index++, invoiceDate);
				// Only this line advances no index, so the next setter reuses the last date slot;
				// the count of slots written here must match the placeholders that
				// getConditionForBudgetProtectionEmblem adds.
				stmt.setDate(index, invoiceDate);
			}
	        // This test must match the one that built the SQL: a real size binds one id, the
	        // special size binds the two PLPC date slots of the not-exists filter.
	        if(sizeID != pdProductListPerCustomer.getSpecialSizeID()){
	        	stmt.setLong(index++, sizeID);
	        } else {
	        	stmt.setDate(index++, invoiceDate);
	        	stmt.setDate(index++, invoiceDate);
	        }
	        
	        stmt.setDate(index++, invoiceDate);
	        stmt.setDate(index++, invoiceDate);
	          	        	        
	        rs = stmt.executeQuery();
	        	        	        
	        // The query groups by inventory, so only the first group's sums are read here. For
	        // example, circulation 5 with returned 2 and 1 customer-owned item gives 3 - 1 = 2.
	        if (rs.next()){
	        	int circWithoutReturned = rs.getInt(1);
	        	int qtyCOG = rs.getInt(2);
	        	
	        	circWithoutReturned = (circWithoutReturned>0) ? circWithoutReturned : 0;
	        	// The customer-owned count is taken off after the clamp, so the result can go
	        	// below zero; with max inventory the clamp does not apply.
	        	return (returnMaxInventory ? rs.getInt(3) - qtyCOG : circWithoutReturned - qtyCOG);
	        }
	        else{
	        	return 0;
	        }
	        
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
    
    /**
     * Passes null as the fourth argument of the four-argument overload.
     */
    public void attachOrRemoveFlagUniqueItem(WearerInventory wi, boolean remove, Boolean forFree) throws ServerArchipelException{
		attachOrRemoveFlagUniqueItem(wi, remove, forFree, null);
	}
}
