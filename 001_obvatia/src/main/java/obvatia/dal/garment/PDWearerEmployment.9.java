package obvatia.dal.garment;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {

	private IPDCustomerActivities pdCustomerActivities;
	
/**
 * Creates a GDtransaction record for a return to stock or a return to stock for rag
 * @param bu must be the business unit for the customer
 * @param we must be a persistent WearerEmployment, complete with Wearer and Garment Dispenser
 * @param prevSize the size whose (legacy) code is written to the transaction
 * @param rag if set, its a return to stock for rag. If not its a regular return to stock
 */
   @Override
   public void createGDTransactionForReturnToStockOrRag( BusinessUnit bu, WearerEmployment we,
   		UniqueItem ui, SizeDefinition prevSize, QualityGrade prevQuality, boolean rag ) 
   throws ServerArchipelException {
    GDTransaction gdt = new GDTransaction();
    gdt.setBusinessUnit( bu );
    // we must have its distribution point, department and customer loaded, or this throws a
    // NullPointerException. The same applies to the garment dispenser, wearer and ui's fixed info
    // and product further down.
    gdt.setCustomer( we.getDistributionPoint().getDepartment().getCustomer() );
    // Transaction type 22 is written for a return to stock for rag and 21 for a regular return to
    // stock.
    gdt.setGdTransactionType( rag ? 22 : 21 );
    gdt.setCreationDate( new Timestamp(System.currentTimeMillis()) );
    gdt.setStatus( getStatusNewGD() );
    gdt.setGarmentDispenserCode( we.getGarmentDispenser().getCode() );
    gdt.setWearerNumber( we.getWearer().getWearerNumber() );
    // Wearer details that do not apply to a return are written as empty strings, 0 or null instead
    // of being left unset.
    gdt.setWearerName( "" );
    gdt.setWearerDateActive( null );
    gdt.setDepartmentNumber( 0L );
    gdt.setCardNumber( "" );
    gdt.setMyGender( "" );
    gdt.setFunctionCode( "" );
    gdt.setWearerDateInactive( null );
    gdt.setPrimaryID( ui.getPrimaryID() );
    gdt.setSecondaryID( ui.getSecondaryID() );
    gdt.setLastIssueDate( ui.getUniqueItemFixedInfo().getLastIssueDate() );
    gdt.setProductCode( ui.getProduct().getCode() );
    
    // The legacy size code is preferred, and the regular size code is used only when there is no
    // legacy code. The query in createGDTransactionsProductWearerInventory applies the same rule
    // with nvl(s.legacysizecode, s.code).
    gdt.setSizeCode( prevSize.getLegacySizeCode()!=null?prevSize.getLegacySizeCode():prevSize.getCode()  );
    // The grade code is only set when a previous quality is given. Otherwise it stays at whatever
    // GDTransaction defaults to.
    if( prevQuality != null )
        gdt.setGradeCode( prevQuality.getCode() );
    
    gdt.setNumberOfWashings( ui.getWashesTotal() );
    gdt.setAdminNr( we.getWearer().getCustomerEmployeeNumber() );
    gdt.setDummyForPool( we.getWearer().isDummyForPool() );
    gdt.setCustomerOwned( ui.isCustomerOwned() );
    this.genericCreate( gdt );
  }
  
	
	/**
	 * Returns all wearer employments having a Garment Dispenser in the given range
	 * @return all wearer employments having a Garment Dispenser in the given range
	 */
    @Override
    public List<WearerEmployment> getEmploymentsWithGarmentDispenser( long customerID, String minGDCode, String maxGDCode, int interfaceI ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<WearerEmployment> all = new ArrayList<WearerEmployment>();
        ResultSet rs = null;
        try {
            String sqlStatement = "select a.wearernumber,a.searchname, e.departmentnumber, c.dispensernumber,b.cardnumber,a.sex, f.exportgdcode,a.dateinactive,f.code, a.firstname, cs.costcenter_id, cs.code, a.dateactive, b.dispensecredit, b.wearerfunction_id, b.weareremployment_id , c.code , a.fullname, a.customeremployeenumber, a.wearer_id, d.distributionpointnumber, a.mygender "+
            " from "+
            "   weareremployment b left outer join wearerfunction f "+
            "                             on b.wearerfunction_id = f.wearerfunction_id "+
            "  , wearer a, garmentdispenser c ,distributionpoint d, department e, costcenter cs where a.customer_id = ? and a.wearer_id = b.wearer_id and b.garmentdispenser_id= c.garmentdispenser_id and b.distributionpoint_id = d.distributionpoint_id "+
            " and cs.costcenter_id = d.costcenter_id and d.department_id = e.department_id and c.code >= ? and c.code <= ? and c.interface = ? "+
            " and a.dateactive <= ? and a.dateinactive >= ? "+
            " order by a.wearernumber";
 
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, customerID );
            stmt.setString( 2, minGDCode );
            stmt.setString( 3, maxGDCode );
            stmt.setInt( 4, interfaceI );
            // Today's date is bound to both parameters 5 and 6, so only wearers whose active
            // period includes today are returned.
            stmt.setDate( 5, new Date( System.currentTimeMillis() ) );
            stmt.setDate( 6, new Date( System.currentTimeMillis() ) );
            rs = stmt.executeQuery();
            while( rs.next() ) {
            	WearerEmployment we = new WearerEmployment(rs.getLong(16));
            	we.setWearer( new Wearer(rs.getLong(20)) );
            	we.getWearer().setWearerNumber( rs.getLong(1) );
            	we.getWearer().setSearchName( rs.getString(2) );
            	we.getWearer().setFullName( rs.getString(18) );
            	we.getWearer().setCustomerEmployeeNumber( rs.getString(19) );
            	we.setDistributionPoint( new DistributionPoint() );
            	we.getDistributionPoint().setDepartment( new Department() );
            	we.getDistributionPoint().getDepartment().setNumber( rs.getLong(3) );
            	we.setGarmentDispenser( new GarmentDispenser());
            	we.getGarmentDispenser().setDispenserNumber( rs.getInt(4) );
            	we.getGarmentDispenser().setCode( rs.getString(17) );
            	we.setCardNumber( rs.getString(5) );
            	// Column 6 (sex) must be non-null and non-empty, or charAt(0) throws. That
            	// exception is passed to the handler, and the rows collected so far are returned.
            	we.getWearer().setSex( rs.getString(6).charAt(0) );
            	we.getWearer().setDateInactive( rs.getDate(8) );
            	// read only so that wasNull tells whether the employment has a wearer function
            	rs.getLong(15);
            	if( !rs.wasNull() ) {
            		WearerFunction wf = new WearerFunction();
            		wf.setCode( rs.getString(9) );
            		wf.setExportGDCode( rs.getString(7) );
            		we.setWearerFunction( wf );
            	}
            	else {
            		we.setWearerFunction( null );
            	}
            	we.getWearer().setFirstName( rs.getString(10) );
            	CostCenter cs = new CostCenter(rs.getLong(11));
            	cs.setCode( rs.getString(12) );
            	we.getDistributionPoint().setCostCenter(cs);
            	we.getWearer().setDateActive( rs.getDate(13) );
            	we.setDispenseCredit( rs.getInt(14) );
            	we.getDistributionPoint().setDistributionPointNumber(rs.getLong(21));
            	we.getWearer().setMyGender(rs.getString(22));
 
            	all.add( we );
            }
 
        } catch ( Exception e )
        {
           ExceptionHandlerServer.handle( e );
        }
        finally {
            DbUtils.close( rs, stmt );
        }
        return all;
    
    }
    
	/**
	 * Returns the garments in circulation of wearers having a Garment Dispenser in the given range
	 * @return the garments in circulation of wearers having a Garment Dispenser in the given range
	 */
    @Override
    public List<UniqueItemNonPool> getGarmentsInCirculation( long customerID, String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate ) 
    throws ServerArchipelException {
    	// The default is to exclude assigned items, meaning only status "20".
    	return getGarmentsInCirculation(customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate, false);
    }
    
	/**
	 * Returns the garments in circulation of wearers having a Garment Dispenser in the given range
	 * @return the garments in circulation of wearers having a Garment Dispenser in the given range
	 */
    @Override
    public List<UniqueItemNonPool> getGarmentsInCirculation( long customerID, String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate, boolean includeAssigned ) 
    throws ServerArchipelException {
    	// interfaceI defaults to 0.
    	return getGarmentsInCirculation(customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate, includeAssigned, 0);
    }
    
	/**
	 * Returns the garments in circulation of wearers having a Garment Dispenser in the given range
	 * @return the garments in circulation of wearers having a Garment Dispenser in the given range
	 */
    @Override
    public List<UniqueItemNonPool> getGarmentsInCirculation( long customerID, String minGDCode, 
    		String maxGDCode, Date fromIssueDate, Date toIssueDate, boolean includeAssigned, int interfaceI ) 
    throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<UniqueItemNonPool> all = new ArrayList<UniqueItemNonPool>();
        ResultSet rs = null;
        try {
        	// Both the garment dispenser's interface and the customer-dispenser link's interface
        	// are matched against interfaceI, so that value is bound twice further down. The two
        	// overloads without it pass 0.
        	String sqlStatement = "select e.wearernumber,f.code,a.primaryid,c.lastissuedate,g.code,v.dispensernumber,i.newgarment,a.washestotal,s.secondaryid,e.dummyforpool,t.interface, e.searchname, I.CODE QCODE, WI.PERSONALIZEDGARMENT, V.CODE" +
        	",  f.LEGACYPRODUCTCODE, g.LEGACYSIZECODE , e.customeremployeenumber, a.customerowned, a.poolitem " +
        	" from uniqueitem a"+ 
        	"   left outer join secondaryuniqueitem s on s.uniqueitem_id = a.uniqueitem_id "+
        	" ,uniqueitemnonpool b,uniqueitemfixedinfo c,weareremployment d,wearer e,product f,sizedefinition g,status h, qualitygrade i, garmentdispenser v,"+
        	" customergarmentdispenser t, WEARERINVENTORY WI where "+
        	" a.uniqueitem_id = b.uniqueitem_id"+
        	" and b.uniqueitem_id = c.uniqueitem_id"+
        	" and b.weareremployment_id = d.weareremployment_id "+
        	" and d.garmentdispenser_id = v.garmentdispenser_id"+
        	" and d.wearer_id = e.wearer_id"+
        	" and a.product_id = f.product_id"+
        	" and a.sizedefinition_id = g.sizedefinition_id"+
        	" and a.status_id = h.status_id "+
        	" and c.qualitygrade_id = i.qualitygrade_id "+
        	" AND WI.WEARERINVENTORY_ID = B.WEARERINVENTORY_ID"+        	
        	" and e.customer_id = ? and t.customer_id = e.customer_id and v.code >= ? and v.code <= ? and v.interface = ?  "+
        	" and T.INTERFACE = ?"+
        	" and e.dateactive <= ? and e.dateinactive >= ? ";
            // The number of placeholders added here depends on fromIssueDate and includeAssigned.
            // The binding block below must follow the same branches in the same order, or the
            // parameter indexes shift. With a date range and includeAssigned there are 4 extra
            // parameters, for example 7 fixed plus 4 gives 11.
            if( fromIssueDate != null ) {
            	if( !includeAssigned )
    	        	sqlStatement += " and h.code = ? and c.lastissuedate >= ? and c.lastissuedate <= ? ";
            	else
    	        	sqlStatement += " and (h.code = ? or  h.code = ?) and ((c.lastissuedate IS NULL) or (c.lastissuedate >= ? and c.lastissuedate <= ?)) ";
            }
            else {
            	if( !includeAssigned )
    	        	sqlStatement += " and h.code = ? ";
            	else
    	        	sqlStatement += " and (h.code = ? or  h.code = ?)";
            }
            sqlStatement += "order by e.wearernumber ";
 
            stmt = con.prepareStatement( sqlStatement );
            int idx = 1;
            stmt.setLong( idx++, customerID );
            stmt.setString( idx++, minGDCode );
            stmt.setString( idx++, maxGDCode );
            stmt.setInt( idx++, interfaceI );
            stmt.setInt( idx++, interfaceI );
            // The same current date is bound for dateactive and dateinactive, so only wearers
            // active today are returned.
            stmt.setDate( idx++, new Date( System.currentTimeMillis() ) );
            stmt.setDate( idx++, new Date( System.currentTimeMillis() ) );
            // This mirrors the SQL branches above exactly. Status "20" is always bound first and
            // "30" only when includeAssigned is set, followed by the from/to dates when
            // fromIssueDate is not null. toIssueDate is bound as given, even if it is null.
            if( fromIssueDate != null ) {
            	if( !includeAssigned ) {
	                stmt.setString( idx++, "20" );
	                stmt.setDate( idx++, fromIssueDate );
	                stmt.setDate( idx++, toIssueDate );
            	}
            	else {
	                stmt.setString( idx++, "20" );
	                stmt.setString( idx++, "30" );
	                stmt.setDate( idx++, fromIssueDate );
	                stmt.setDate( idx++, toIssueDate );
            	}
            }
            else {
            	if( !includeAssigned )
	                stmt.setString( idx++, "20" );
            	else {
	                stmt.setString( idx++, "20" );
	                stmt.setString( idx++, "30" );
            	}
            }
            
            rs = stmt.executeQuery();
            while( rs.next() ) {
            	UniqueItemNonPool ui = new UniqueItemNonPool(  );
            	ui.setWearerEmployment( new WearerEmployment() );
            	ui.getWearerEmployment().setWearer( new Wearer() );
            	ui.getWearerEmployment().getWearer().setWearerNumber( rs.getLong(1) );
            	// The flag columns hold "Y" for true. Any other value, including null, reads as
            	// false.
            	ui.getWearerEmployment().getWearer().setDummyForPool( "Y".equals(rs.getString(10)) );
            	ui.getWearerEmployment().getWearer().setSearchName( rs.getString(12) );
            	ui.getWearerEmployment().getWearer().setCustomerEmployeeNumber( rs.getString(18) );
            	ui.setProduct( new Product() );
            	ui.setSizeDefinition( new SizeDefinition() );
            	ui.getProduct().setCode( rs.getString(2) );
            	ui.setPrimaryID( rs.getString(3) );
            	ui.setUniqueItemFixedInfo( new UniqueItemFixedInfo() );
            	ui.getUniqueItemFixedInfo().setLastIssueDate( rs.getDate(4) );
            	ui.getSizeDefinition().setCode( rs.getString(5) );
            	ui.getWearerEmployment().setGarmentDispenser( new GarmentDispenser());
            	ui.getWearerEmployment().getGarmentDispenser().setDispenserNumber( rs.getInt(6) );
            	ui.getWearerEmployment().getGarmentDispenser().setCode( rs.getString(15) );
            	ui.getUniqueItemFixedInfo().setQualityGrade( new QualityGrade() );
            	ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment( "Y".equals(rs.getString(7)) );
            	ui.getUniqueItemFixedInfo().getQualityGrade().setCode( rs.getString(13) );
            	ui.setWashesTotal( rs.getInt(8) );
            	ui.setSecondaryID( rs.getString(9) );
            	ui.setGarmentSequenceNumber( rs.getInt(11) );
            	ui.setWearerInventory( new WearerInventory() );
            	ui.getWearerInventory().setPersonalizedGarment( "Y".equals(rs.getString(14)) );
            	ui.getProduct().setLegacyProductCode( rs.getString(16) );
            	ui.getSizeDefinition().setLegacySizeCode( rs.getString(17) );
            	ui.setCustomerOwned( "Y".equals(rs.getString(19)) );
            	ui.setPoolItem( rs.getInt(20) );
            	
            	all.add( ui );
            }
 
        } catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally {
            DbUtils.close( rs, stmt );
        }
        return all;
    
    }
    
	/**
	 * Returns the ID of a WearerEmployment of the given wearer that has a garment dispenser
	 * @return the WearerEmployment ID, -1 if there is none
	 */
    @Override
    public long getWearerEmploymentIDWithGD( long newWearerID ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	String sqlStatement = "select WE.WEAREREMPLOYMENT_ID "+
        	" from WEAREREMPLOYMENT WE "+ 
        	" where "+ 
        	" WE.WEARER_ID = ? "+
        	" AND WE.GARMENTDISPENSER_ID is not null";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, newWearerID );
            rs = stmt.executeQuery();
            // Only the first matching employment is returned, and the query has no ordering, so if
            // a wearer has several employments with a dispenser, which one comes back is not
            // fixed. -1 is returned both when none exists and after a handled error.
            if( !rs.next())
            	return -1;
            else
            	return rs.getLong(1);
 
        } catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
            return -1;
        }
        finally {
            DbUtils.close( rs, stmt );
        }
    }
    
	/**
	 * Returns true if the customer has a WearerEmployment with a Garment Dispenser
	 * @return true if a WearerEmployment with a Garment Dispenser exists
	 */
    @Override
    public boolean existsEmploymentsWithGarmentDispenser( long customerID ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
	        	// rownum < 2 stops the database after the first match, since only existence is
	        	// needed.
	        	String sqlStatement = "select 1 from wearer a,weareremployment b where a.customer_id = ? and a.wearer_id = b.wearer_id and b.garmentdispenser_id is not null and rownum < 2 ";
	            stmt = con.prepareStatement( sqlStatement );
	            stmt.setLong( 1, customerID );
	            rs = stmt.executeQuery();
	            if( !rs.next() ) 
	            	return false;
	            else
	            	return true;
 
	        } catch ( Exception e )
	        {
	           ExceptionHandlerServer.handle( e );
	           // A handled error is reported as false, the same as "no employment exists".
	           return false;
	        }
        finally {
        	DbUtils.close( rs, stmt );
        }
    
    }
    
    /**
     * creates GDTransactions for the product/wearerInventory records of the employment
     *
     * @param we must have the wearer loaded
     * @param delete must be true if the product/wearerInventory record has been deleted, false for new or changed records
     */
    @Override
    public void createGDTransactionsProductWearerInventory( WearerEmployment we, boolean delete ) throws ServerArchipelException {
    	// Passing a null wearerInventory creates transactions for every wearerInventory of the
    	// employment.
    	this.createGDTransactionsProductWearerInventory(we, null, delete);
    }
    
    /**
     * creates GDTransactions for product/wearerInventory records
     *
     * @param we must have the wearer loaded
     * @param wi if not null, transaction records will only be created for this wearerInventory, else for each wearerInventory of the employment
     * @param delete must be true if the product/wearerInventory record has been deleted, false for new or changed records
     */
    @Override
    public void createGDTransactionsProductWearerInventory( WearerEmployment we, WearerInventory wi, boolean delete ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	// When wi is given, only that inventory row is selected; otherwise all inventory rows
        	// of the employment are. The single bound parameter switches between wi's ID and we's
        	// ID to match.
        	String sqlStatement = "select p.code, nvl(s.legacysizecode, s.code), a.dispensecredit,a.changesperweek,a.personalizedgarment, a.product_id from wearerinventory a,product p, sizedefinition s where "+
        	 
        	(wi == null ? " a.weareremployment_id = ? " : " a.wearerinventory_id = ? " ) +
        	"and a.product_id = p.product_id and a.sizedefinition_id = s.sizedefinition_id ";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, wi == null ? we.getID() : wi.getID() );
            rs = stmt.executeQuery();
            // The wearer is taken from the session variable "wearer", with we.getWearer() passed
            // as the second argument. Its customer and wearer details are then used for every
            // transaction created here.
            Wearer wearer = this.getSessionVariable("wearer", we.getWearer());
            while( rs.next() ) {
            	GDTransaction gdt = new GDTransaction();
            	// The business unit is worked out separately for each product, so the inventory
            	// rows of one employment can produce transactions for different business units.
            	long buID = this.pdCustomerActivities.getProcessBUForProduct(wearer.getCustomer().getID(), rs.getLong(6));
				gdt.setBusinessUnit( new BusinessUnit(buID) );
				gdt.setCustomer( wearer.getCustomer() );
				// Transaction type 52 is written for a deleted product/wearerInventory record and
				// 50 for a new or changed one.
				gdt.setGdTransactionType( delete ? 52 : 50 );
				gdt.setCreationDate( new Timestamp(System.currentTimeMillis()) );
				gdt.setStatus( getStatusNewGD() );
				// For a delete, the previous garment dispenser code is written, presumably because
				// the record belonged to the old dispenser. Either value is null when there is no
				// dispenser.
				gdt.setGarmentDispenserCode( delete? getPrevGDCode( we ) :  getGDCode( we ) );
				gdt.setWearerNumber( wearer.getWearerNumber() );
				gdt.setWearerName( wearer.getFullName() );
	        	
				gdt.setProductCode( rs.getString(1) );
				gdt.setSizeCode( rs.getString(2) );
				gdt.setCredit( rs.getInt(3) );
				gdt.setChangesPerWeek( rs.getInt(4) );
				gdt.setPersonalizedItem("Y".equals(rs.getString(5)));
				gdt.setDummyForPool( wearer.isDummyForPool() );
				// The cost center code is only set when the department and its cost center are
				// both present. The distribution point itself must not be null, or this line
				// throws.
				if( we.getDistributionPoint().getDepartment() != null && we.getDistributionPoint().getDepartment().getCostCenter() != null )
					gdt.setCostCenterCode(  we.getDistributionPoint().getDepartment().getCostCenter().getCode() );
				gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
				this.genericCreate( gdt );
            }
        } catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally {
            DbUtils.close( rs, stmt );
        }
    
    }
    
    /**
     * return the Garment Dispenser Code, null if there is no Garment Dispenser
     */
    private String getGDCode( WearerEmployment we ) {
    	return we.getGarmentDispenser() == null ? null : we.getGarmentDispenser().getCode();
    }

    /**
     * return the Previous Garment Dispenser Code, null if there is no Garment Dispenser
     */
    private String getPrevGDCode( WearerEmployment we ) {
    	return we.getPrevGarmentDispenser() == null ? null : we.getPrevGarmentDispenser().getCode();
    }
    
    
    /**
     * Returns the CostCenterCode of the wearer with the given wearer number and garment dispenser
     * @param customerID the customer of the garment dispenser
     * @param gdCode the garment dispenser code
     * @param wearerNumber the wearer number
     * @return the cost center code, "" if not found
     */
    @Override
    public String getCostCenterCodeForInitialUpload( long customerID, String gdCode, long wearerNumber ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	String sqlStatement = "select c.code from weareremployment we, garmentdispenser gd, wearer w, distributionpoint dp, costcenter c where gd.customer_id = ? and gd.code = ? "+
        	"      and we.garmentdispenser_id = gd.garmentdispenser_id "+
        	"      and we.wearer_id = w.wearer_id "+
        	"      and w.wearernumber = ? "+
        	"      and we.distributionpoint_id = dp.distributionpoint_id "+
        	"      and c.costcenter_id = dp.costcenter_id";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, customerID );
            stmt.setString( 2, gdCode );
            stmt.setLong( 3, wearerNumber );
            rs = stmt.executeQuery();
            // Only the first row is used when several employments match. An empty string means
            // either not found or a handled error.
            if( !rs.next() )
            	return "";
            else
            	return rs.getString(1);
        } catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
            return "";
        }
        finally {
            DbUtils.close( rs, stmt );
        }
    
    }
    
    
    
    /**
     * Returns the DistributionPointNumber of the wearer with the given wearer number and garment dispenser
     * @param customerID the customer of the garment dispenser
     * @param gdCode the garment dispenser code
     * @param wearerNumber the wearer number
     * @return distribution point number, 0 if not found
     */
    @Override
    public long getDistributionPointNumberForExportToGD( long customerID, String gdCode, long wearerNumber ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	String sqlStatement = "select dp.distributionpointnumber from weareremployment we, garmentdispenser gd, wearer w, distributionpoint dp where gd.customer_id = ? and gd.code = ? "+
        	"      and we.garmentdispenser_id = gd.garmentdispenser_id "+
        	"      and we.wearer_id = w.wearer_id "+
        	"      and w.wearernumber = ? "+
        	"      and we.distributionpoint_id = dp.distributionpoint_id";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, customerID );
            stmt.setString( 2, gdCode );
            stmt.setLong( 3, wearerNumber );
            rs = stmt.executeQuery();
            // 0 means either not found or a handled error, so it cannot be told apart from a
            // distribution point that is actually numbered 0.
            if( !rs.next() )
            	return 0;
            else
            	return rs.getLong(1);
        } catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
            return 0;
        }
        finally {
            DbUtils.close( rs, stmt );
        }
    
    }
    
    
    
}
