/*
 * Persists delivery points in the DELIVERYPOINT table and answers the lookups other modules make
 * about them, all through JDBC on the current Transaction's connection. Inserts and updates go
 * through the generic parent with the CREATE and STORE texts given to the constructor, and the
 * create and store overloads here bind those statements. Each of these overloads also writes a
 * DELIVERYPOINT_LINK row whose id equals the delivery point id. The actionsBefore and actionsAfter
 * hooks keep the delivery address, opening hours and images in step around those writes. Single
 * loads and route-stop lists use the per-transaction caches 5 and 4 when caching is on.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.ContainersPerStop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.ra.DeliveryPointDTO;
import obvatia.exceptions.DelPointAlreadyExistsException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository. Spring's default scope gives one shared instance, and apart
 * from the fixed SQL texts and the settings cache, no field carries state from one call to the
 * next.
 */
@Repository
public final class PDDeliveryPoint extends PDPOChild<DeliveryPoint> implements IPDDeliveryPoint {

	/**
	 * Insert for the link row. Its seven placeholders are, in order: link id, delivery point id,
	 * customer link id, code, description, system user and timestamp.
	 * createLink(PreparedStatement, ...) binds them.
	 */
	private static final String CREATELINK =
		"insert into DELIVERYPOINT_LINK( " +
		"        DELIVERYPOINT_LINK_ID, DELIVERYPOINT_ID, CUSTOMER_LINK_ID, " +
        "        CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ) values (? , ? , ? , ? , ? , ?, ? ) ";
	/**
	 * Update of the link row keyed by DELIVERYPOINT_LINK_ID. storeLink binds the delivery point id
	 * both as the new DELIVERYPOINT_ID and as that key. This matches because createLink gives the
	 * link row the delivery point's own id.
	 */
	private static final String STORELINK =
		"update DELIVERYPOINT_LINK set " +
		"        DELIVERYPOINT_ID = ?, " +
		"        CUSTOMER_LINK_ID = ?, " +
		"        CODE = ?, " +
        "        DESCRIPTION = ?, " +
        "        SYSTEMUSER_ID = ?, " +
        "        TIMESTAMP = ? " +
        "    where DELIVERYPOINT_LINK_ID = ? ";

    /**
     * Supplies the company short name. getDeliveryPointsForContainerStickerInAdvance compares it
     * with CustomerCode values to choose between its two query shapes.
     */
    private DatabaseSettingsCache databaseSettingsCache;

	//------------------------------------------------------------------------------------------------
	public PDDeliveryPoint() {
		// The three texts become the parent's CREATE, STORE and REMOVE statements. CREATE has 20
		// placeholders in the listed column order. STORE sets 19 columns and takes the id as its
		// 20th placeholder, so both store overloads bind the id last.
		super(
				// Statement CREATE :
				"insert into DELIVERYPOINT (deliverypoint_id, customer_id, code, description, deliveryaddress_id, systemuser_id \t, timestamp, sortaddress, active, breakstarttime, breakendtime, contactperson_id, consignmentnotetoemail, maincustomerdeliverypoint_id, signaturebarcode, gpslatitude, gpslongitude, gpstimestamp, CNTUsageReportToEmail, lockerfeedscan) values ("+getParams(20)+") ",
				// Statement STORE :
				"update DELIVERYPOINT set customer_id = ?, code = ?, description = ?, deliveryaddress_id = ?, \tsystemuser_id = ?, timestamp = ?, sortaddress = ? , active = ?, breakstarttime = ?, "+
				" breakendtime = ?, "+				
				" contactperson_id = ?, consignmentnotetoemail = ?, maincustomerdeliverypoint_id = ?, signaturebarcode = ?,  gpslatitude = ?, gpslongitude = ?, gpstimestamp = ?, CNTUsageReportToEmail = ?, lockerfeedscan = ?  "+
				" where deliverypoint_id = ? ",
				// Statement REMOVE :
				"delete from DELIVERYPOINT where deliverypoint_id = ? ");
		// LOAD is set after super() returns. Its select list must keep the same order as the reads
		// in load(), which walk columns 2 to 20 with a running index.
		LOAD =
			"select deliverypoint_id, customer_id, code, description, deliveryaddress_id, systemuser_id \t, timestamp, sortaddress, active, breakstarttime, breakendtime, contactperson_id, consignmentnotetoemail, maincustomerdeliverypoint_id, signaturebarcode  , gpslatitude, gpslongitude, gpstimestamp, CNTUsageReportToEmail, lockerfeedscan  from DELIVERYPOINT "
			+ "where deliverypoint_id = ? ";
	}

	/**
	 * Always throws UnsupportedOperationException. The criteria-driven query in this class is
	 * getCollectionForMainCustomerDeliveryPoints, which also takes a customer id.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria obj) throws ServerArchipelException
	{
		//implementation must be added, once the underlying select statement is clear
		throw new UnsupportedOperationException("Method getCollection() not yet implemented.");
	}

	/**
	 * Takes the owning customer id from the object, so dp.getCustomer() must be set. The other
	 * overload lets the caller pass the customer id explicitly.
	 */
	@Override
	public void store(PreparedStatement stmt, DeliveryPoint obj, long sysUserID) throws Exception {
		store(stmt, obj.getCustomer().getID(), obj, sysUserID);
	}

	/**
	 * Binds the STORE parameters in column order, runs the update, then rewrites the link row on
	 * the same connection. The caller prepares the statement; this method only binds and executes
	 * it.
	 */
	@Override
    public void store(PreparedStatement stmt, long customerID, DeliveryPoint obj, long sysUserID ) throws Exception   {
        DeliveryPoint dp = (DeliveryPoint) obj;
        int rows = 0;
        int idx = 1;

        stmt.setLong( idx++, customerID );
        stmt.setString(idx++, dp.getCode() );
        stmt.setString(idx++, dp.getDescription() );
        // The delivery address must be present and already persisted. actionsBeforeStore creates
        // it first when its id is negative.
        stmt.setLong( idx++, dp.getDeliveryAddress().getID() );
        stmt.setLong( idx++, sysUserID );
        // The timestamp column always receives the server's current time, not the timestamp held
        // on the object.
        stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis() ));
        stmt.setString( idx++, dp.getSortAddress() );
        // Booleans are stored as 'Y' or 'N'. Every reader in this class compares with "Y", so any
        // other stored value reads as false.
        stmt.setString( idx++, dp.isActive() ? "Y" : "N" );
        stmt.setTime( idx++, dp.getBreakStartTime() );
        stmt.setTime( idx++, dp.getBreakEndTime() );
        // An absent optional reference is written as SQL NULL of type NUMERIC. The readers detect
        // it with wasNull, because getLong would return 0.
        if( dp.getContactPerson() != null )
        {
        	stmt.setLong(idx++, dp.getContactPerson().getID() );
        }
        else
        {
        	stmt.setNull( idx++, Types.NUMERIC );
        }
      	stmt.setString( idx++, dp.isConsignmentnoteToEmail() ? "Y" : "N" );
      	if( dp.getMainCustomerDeliveryPoint() != null )
        {
        	stmt.setLong(idx++, dp.getMainCustomerDeliveryPoint().getID());
        }
      	else
      	{
      		stmt.setNull( idx++, Types.NUMERIC );
      	}
      	stmt.setString( idx++, dp.getSignatureBarcode() );

      	stmt.setString( idx++, dp.getGpsLatitude() );
      	stmt.setString( idx++, dp.getGpsLongitude() );
      	stmt.setTimestamp( idx++, dp.getGpsTimestamp() );
      	
      	stmt.setString(idx++, dp.iscNTUsageReportToEmail() ? "Y" : "N");
      	
      	// lockerfeedscan is an integer column; updateLockerFeedScanDeliveryPoint writes 1 or 0
      	// into it for a whole customer.
      	stmt.setInt(idx++, dp.getLockerFeedScan());

      	// The 20th placeholder is the WHERE key.
      	stmt.setLong( idx++, obj.getID() );
        rows =  stmt.executeUpdate();
        // Zero updated rows means the id is not in the table. Raising NO_DATA_FOUND makes the
        // exception handler report a missing record instead of letting the store pass silently.
        if( rows == 0 )
        {
        	throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND );
        }
        
       	PreparedStatement stmtLink = null;
    	try
    	{
    		// The link statement is prepared on the connection of the passed statement, so the
    		// link update belongs to the same transaction as the DELIVERYPOINT update.
    		stmtLink = stmt.getConnection().prepareStatement( STORELINK );
   			storeLink( stmtLink, dp, sysUserID );
    	}
    	finally
    	{
    		// storeLink(PreparedStatement, ...) closes the statement itself. This close also
    		// covers the case where storeLink threw before it got there.
    		if( stmtLink != null )
    		{
    			stmtLink.close();
    		}
    	}
        
    }
	//-----------------------------------------------------------------------------------
	@Override
	public void load(DeliveryPoint obj) throws ServerArchipelException
	{
		// The cache is checked first. When the transaction caches and cache 5 holds this object,
		// its values are copied in and no query runs. Any error on this path is only logged, so a
		// failing cache falls back to the database read below.
		try
		{
			// load from cache ?
			if( Transaction.isCaching() &&
				ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache( 5 ).isCached( obj ) )
			{
				ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache( 5 ).copyValues( obj, ((DeliveryPoint)obj).getID() );
				return;
			}
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.writeExceptionToLog( ex, "" );
		}

		Connection conn=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;

        try
        {
            // The connection belongs to the transaction and is not closed here; only the result
            // set and statement are.
            conn = Transaction.getConnection();
			stmt = conn.prepareStatement( LOAD );
			DeliveryPoint dp = (DeliveryPoint) obj;

			// idx does double duty. After binding the id as parameter 1 it equals 2, which is the
			// column of customer_id, because column 1 repeats the id that is already known.
			int idx = 1;
			stmt.setLong( idx++, dp.getID() );

			rs = stmt.executeQuery();
			// An unknown id gives no row and is reported as NO_DATA_FOUND through the handler
			// below.
			if( !rs.next() )
			{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND );
			}
			long custID = rs.getLong( idx++ );
			// The customer and delivery address start as id-only shells. The address is filled by
			// genericLoadInfo further down; the customer stays with only its id.
			dp.setCustomer( new Customer(custID) );
			dp.setCode( rs.getString( idx++ ) );
			dp.setDescription( rs.getString( idx++ ) );

			dp.setDeliveryAddress( new Address(rs.getLong( idx++ )) );

			dp.setSystemUserID(rs.getLong(idx++) );
			dp.setTimestamp(rs.getTimestamp(idx++));
			dp.setSortAddress(rs.getString(idx++));

		  	dp.setActive( "Y".equals(rs.getString(idx++) ) );
		  	
		  	dp.setBreakStartTime( rs.getTime( idx++ ) );
		  	dp.setBreakEndTime( rs.getTime( idx++ ) );

		  		// getLong returns 0 for NULL, so only wasNull tells an absent contact person apart
		  		// from id 0. A present contact person is loaded at once.
		  		long contactPersonID = rs.getLong( idx++ );
		  		if( !rs.wasNull() )
		  		{
		  			dp.setContactPerson( new ContactPerson( contactPersonID ) );
		  			genericLoadInfo( dp.getContactPerson() );
		  		}

	  			dp.setConsignmentnoteToEmail( "Y".equals( rs.getString( idx++ ) ) );

		  		// The main delivery point is handled the same way: an id-only object created here,
		  		// then filled through loadInfo.
		  		long delPointID = rs.getLong( idx++ );
		  		if( !rs.wasNull() )
		  		{
		  			dp.setMainCustomerDeliveryPoint( new DeliveryPoint( delPointID ) );
		  			loadInfo( dp.getMainCustomerDeliveryPoint() );
		  		}

		  		dp.setSignatureBarcode(rs.getString( idx++ ));
		  		
		  		dp.setGpsLatitude( rs.getString( idx++ ) );
		  		dp.setGpsLongitude( rs.getString( idx++ ) );
		  		dp.setGpsTimestamp( rs.getTimestamp( idx++ ) );
		  		
		  		dp.setcNTUsageReportToEmail("Y".equals(rs.getString(idx++))); 

		  		// These follow-up loads run their own queries while this result set is still open.
		  		// lockerfeedscan is read only afterwards, as column 20.
		  		genericLoadInfo( dp.getDeliveryAddress() );
		  		dp.setOpeningHours( genericLoadAll( dp.getID(), DeliveryPointOpeningHour.class) );
		  		// The route stops are the ones active today or, if there are none, the next ones
		  		// to become active, as chosen by getAllRouteStops.
		  		dp.setAllRouteStops( getAllRouteStops(dp.getID()) );
		  		
		  		dp.setLockerFeedScan(rs.getInt(idx++));

		}
        catch(SQLException ex)
        {
            ExceptionHandlerServer.handle( ex);
        }
        finally
        {
            DbUtils.close(rs, stmt );
        }

		try
		{
			// The object is added to cache 5 after the read, so later loads of the same id in this
			// transaction take the copy path at the top. Cache errors are only logged.
			if( Transaction.isCaching() )
			{
				// adds the loaded object to the cache
				ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache( 5 ).addToCache( obj );
			}
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.writeExceptionToLog( ex, "" );
		}
	}

	//------------------------------------------------------------------------------------------------
	@Override
	public long create( DeliveryPoint po) throws ServerArchipelException
	{
		// A unique-constraint violation on insert is rethrown as DelPointAlreadyExistsException
		// and keeps both the message and the original message. Every other exception passes
		// through unchanged.
		try
		{
			return super.create( po);
		}
		// report to the user that der Liefereinsatz Code or Description already exists
		catch( UniqueConstrainedException uce )
		{
			throw new DelPointAlreadyExistsException( uce.getMessage(), uce.getOriginalMessage() );
		}
	}

	//-----------------------------------------------------------------------------------
	@Override
	public long create(PreparedStatement stmt, DeliveryPoint obj, long sysUserID ) throws Exception
	{
		DeliveryPoint dp = (DeliveryPoint) obj;
		long id = 0;

		// The new id comes from getTableNextID for DELIVERYPOINT before the insert runs. It is
		// bound as column 1 and written into obj straight away, so createLink and the after-create
		// hooks see the real id.
		id = getTableNextID( Transaction.getConnection(), "DELIVERYPOINT");
    	
	    int idx = 1;
	    stmt.setLong( idx++, id);

	    obj.setID(id);
	    // In this overload the owning customer is taken from the object.
	    stmt.setLong( idx++, dp.getCustomer().getID() );
	    stmt.setString(idx++, dp.getCode() );
	    stmt.setString(idx++, dp.getDescription() );
	    stmt.setLong( idx++, dp.getDeliveryAddress().getID() );
	    stmt.setLong( idx++, sysUserID );
	    stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis() ));
        stmt.setString( idx++, dp.getSortAddress() );
        stmt.setString( idx++, dp.isActive() ? "Y" : "N" );
        stmt.setTime( idx++, dp.getBreakStartTime() );
        stmt.setTime( idx++, dp.getBreakEndTime() );
        if( dp.getContactPerson() != null )
        {
        	stmt.setLong(idx++, dp.getContactPerson().getID() );
        }
        else
        {
        	stmt.setNull( idx++, Types.NUMERIC );
        }
        
      	stmt.setString( idx++, dp.isConsignmentnoteToEmail() ? "Y" : "N" );
      	if( dp.getMainCustomerDeliveryPoint() != null )
        {
        	stmt.setLong(idx++, dp.getMainCustomerDeliveryPoint().getID());
        }
      	else
      	{
      		stmt.setNull( idx++, Types.NUMERIC ); 
      	}
      	stmt.setString( idx++, dp.getSignatureBarcode() );
      	stmt.setString( idx++, dp.getGpsLatitude() );
      	stmt.setString( idx++, dp.getGpsLongitude() );
      	stmt.setTimestamp( idx++, dp.getGpsTimestamp() );
      	
    	stmt.setString(idx++, dp.iscNTUsageReportToEmail() ? "Y" : "N");
    	
 		stmt.setInt(idx++, dp.getLockerFeedScan());   

	    // The placeholder order from here back to column 1 must match the CREATE text in the
	    // constructor; one missing or extra bind shifts every later column.
	    stmt.execute();

	    // Goes through the connection overload, which prepares and closes its own statement. That
	    // overload passes failures to ExceptionHandlerServer instead of throwing SQLException.
	    createLink( Transaction.getConnection(), dp, sysUserID );

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long customerID, DeliveryPoint obj, long sysUserID) throws SQLException {
		DeliveryPoint dp = (DeliveryPoint) obj;
		long id = 0;

	    // This overload declares only SQLException, so a failure to get the next id is rethrown as
	    // one, with a localized message from the resource bundle.
	    try{
			id = getTableNextID( Transaction.getConnection(), "DELIVERYPOINT");
	    }catch(Exception ex){
	    	throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
	    }

	    int idx = 1;
	    stmt.setLong( idx++, id);

	    obj.setID(id);
	    // The explicit customerID is written to customer_id. createLink still reads the customer
	    // from dp.getCustomer(), so that must be set here as well.
	    stmt.setLong( idx++, customerID );
	    stmt.setString(idx++, dp.getCode() );
	    stmt.setString(idx++, dp.getDescription() );
	    stmt.setLong( idx++, dp.getDeliveryAddress().getID() );
	    stmt.setLong( idx++, sysUserID );
	    stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis() ));
        stmt.setString( idx++, dp.getSortAddress() );
        stmt.setString( idx++, dp.isActive() ? "Y" : "N" );
        stmt.setTime( idx++, dp.getBreakStartTime() );
        stmt.setTime( idx++, dp.getBreakEndTime() );
        if( dp.getContactPerson() != null )
        {
        	stmt.setLong(idx++, dp.getContactPerson().getID() );
        }
        else
        {
        	stmt.setNull( idx++, Types.NUMERIC );
        }
        
      	stmt.setString( idx++, dp.isConsignmentnoteToEmail() ? "Y" : "N" );
      	if( dp.getMainCustomerDeliveryPoint() != null )
        {
        	stmt.setLong(idx++, dp.getMainCustomerDeliveryPoint().getID());
        }
      	else
      	{
      		stmt.setNull( idx++, Types.NUMERIC ); 
      	}
      	stmt.setString( idx++, dp.getSignatureBarcode());
      	stmt.setString( idx++, dp.getGpsLatitude());
      	stmt.setString( idx++, dp.getGpsLongitude());
      	stmt.setTimestamp( idx++, dp.getGpsTimestamp() );
      	
    	stmt.setString(idx++, dp.iscNTUsageReportToEmail() ? "Y" : "N");
    	
 		stmt.setInt(idx++, dp.getLockerFeedScan());   

	    stmt.execute();

	    PreparedStatement stmtLink = null;
    	try
    	{
    		// The link insert uses the caller's connection, like the link update in store.
    		stmtLink = stmt.getConnection().prepareStatement( CREATELINK );
   			createLink( stmtLink, dp, sysUserID );
    	}
    	finally
    	{
    		if( stmtLink != null )
    		{
    			stmtLink.close();
    		}
    	}

		return id;	}
	//------------------------------------------------------------------------------------------------
	@Override
	public ArrayList getInfoCollection(long customerID, String activeYN) throws ServerArchipelException
	{
		// Includes route stops for every row.
		return getInfoCollection( customerID, activeYN, false );
	}
	/**
	 * Lists a customer's delivery points. The contact person and the main delivery point are
	 * filled from two left joins, and route stops are added unless withoutRouteStops is true.
	 */
	@Override
	public ArrayList<DeliveryPoint> getInfoCollection(long customerID, String activeYN, boolean withoutRouteStops) throws ServerArchipelException
	{
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		ArrayList al = null;

        try
        {
     		//--------------------------------------------------------------------------------------------------------------------------------------
     		String sqlStatement =
     				"SELECT DP.DELIVERYPOINT_ID, DP.CODE, DP.DESCRIPTION, DP.DELIVERYADDRESS_ID, DP.SYSTEMUSER_ID, DP.TIMESTAMP, DP.SORTADDRESS, DP.ACTIVE " +
     				", DP.BREAKSTARTTIME, DP.BREAKENDTIME " +
     				" , DP.CONTACTPERSON_ID, CP.CONTACTPERSONNUMBER, CP.NAME, CP.ACTIVE " +
     				" , DP.CONSIGNMENTNOTETOEMAIL, DP.MAINCUSTOMERDELIVERYPOINT_ID, MDP.CODE, MDP.DESCRIPTION, MDP.customer_id " +
     				" FROM DELIVERYPOINT DP LEFT OUTER JOIN CONTACTPERSON CP ON CP.CONTACTPERSON_ID = DP.CONTACTPERSON_ID " +
     				"      LEFT OUTER JOIN DELIVERYPOINT MDP ON MDP.DELIVERYPOINT_ID = DP.MAINCUSTOMERDELIVERYPOINT_ID " +
     				" WHERE DP.CUSTOMER_ID = ? ";
     		
     		// A null or empty activeYN means no ACTIVE filter, which loadAll relies on by passing
     		// "". The second placeholder exists only when the filter is added, so the binding
     		// below repeats the same test.
     		if( activeYN != null && !"".equals(activeYN) )
     		{
     			sqlStatement += " AND DP.ACTIVE = ? ";
     		}

			stmt = con.prepareStatement( sqlStatement );
 			stmt.setLong( 1, customerID );
			if( activeYN != null && !"".equals(activeYN) )
     		{
     			stmt.setString( 2, activeYN );
     		}

           	rs = stmt.executeQuery();

    		DeliveryPoint dp;
      		// getFetchSize is only a driver hint used as the starting capacity; the list grows as
      		// rows are added.
      		al = new ArrayList<DeliveryPoint>( rs.getFetchSize() );
    		while (rs.next() )
			{
    			int idx = 1;
				dp =  new DeliveryPoint( rs.getLong( idx++ ) );
				dp.setCode( rs.getString( idx++ ) );
				dp.setDescription( rs.getString( idx++ ) );

				dp.setDeliveryAddress( new Address(rs.getLong( idx++) ) );
				// Each row's address is loaded with a separate call, so a customer with many
				// delivery points costs one extra lookup per point.
				genericLoadInfo( dp.getDeliveryAddress() );

				dp.setSystemUserID(rs.getLong( idx++ ) );
				dp.setTimestamp(rs.getTimestamp( idx++ ) );
				dp.setSortAddress(rs.getString( idx++ ) );

			  	dp.setActive( "Y".equals(rs.getString( idx++)));
			  	
			  	dp.setBreakStartTime( rs.getTime( idx++ ) );
			  	dp.setBreakEndTime( rs.getTime( idx++ ) );

			  		// Columns 11 to 14 are the contact person's id, number, name and active flag.
			  		// For a NULL id the other three are skipped by advancing idx three times, from
			  		// 12 to 15, so consignmentnotetoemail is still read from column 15.
			  		long contactPersonID = rs.getLong( idx++ );
			  		if( !rs.wasNull() )
			  		{
			  			dp.setContactPerson( new ContactPerson( contactPersonID ) );
			  			dp.getContactPerson().setContactPersonNumber( rs.getInt( idx++ ) );
			  			dp.getContactPerson().setName( rs.getString( idx++ ) );
			  			dp.getContactPerson().setActive( "Y".equals(rs.getString( idx++ ) ) );
			  		}
			  		else
			  		{
			  			idx++;
			  			idx++;
			  			idx++;
			  		}

			  	dp.setConsignmentnoteToEmail( "Y".equals( rs.getString( idx++ ) ) );

			  		// The main delivery point uses columns 16 to 19 the same way. A NULL id skips
			  		// code, description and customer, leaving idx at 20.
			  		long delPointId = rs.getLong( idx++ );
			  		if( !rs.wasNull() )
			  		{
			  			dp.setMainCustomerDeliveryPoint( new DeliveryPoint( delPointId ) );
			  			dp.getMainCustomerDeliveryPoint().setCode( rs.getString( idx++ ) );
			  			dp.getMainCustomerDeliveryPoint().setDescription( rs.getString( idx++ ) );
			  			dp.getMainCustomerDeliveryPoint().setCustomer( new Customer( rs.getLong( idx++ ) ));
			  		}
			  		else
			  		{
			  			dp.setMainCustomerDeliveryPoint( null );
			  			idx++;
			  			idx++;
			  			idx++;
			  		}

			  	// With route stops requested, each row calls getAllRouteStops, which queries
			  	// unless cache 4 already holds that delivery point.
			  	if( ! withoutRouteStops )
			  	{
			  		dp.setAllRouteStops( getAllRouteStops( dp.getID()) );
			  	}
			  	al.add( dp );
			}
		}
        catch(Exception e)
        {
            ExceptionHandlerServer.handle( e);
        }
        finally
        {
            DbUtils.close(rs, stmt );
        }

		return al;
	}
	//------------------------------------------------------------------------------------------------
	@Override
	public void loadMainCustomerInfo( DeliveryPoint dp ) throws ServerArchipelException
	{
		// A null argument is a no-op.
		if( dp == null )
		{
			return;
		}

		// Completes a loaded delivery point with its main delivery point, its customer's number
		// and name, and that customer's sort customer. dp.getCustomer() must be non-null because
		// it is written into.
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;

        try
        {
     		//--------------------------------------------------------------------------------------------------------------------------------------
     		String sqlStatement =
     				"SELECT dp.maincustomerdeliverypoint_id, mdp.code, mdp.description \n"
     				+"       , c.customernumber, c.name \n"
     				+"       , c.sortcustomer_id, mc.customernumber, mc.name \n"
     				+"FROM deliverypoint dp LEFT OUTER JOIN deliverypoint mdp ON mdp.deliverypoint_id = dp.maincustomerdeliverypoint_id \n"
     				+"     , customer c LEFT OUTER JOIN customer mc ON mc.customer_id = c.sortcustomer_id \n"
     				+"WHERE c.customer_id = dp.customer_id \n"
     				+"      AND dp.deliverypoint_id = ? ";

			stmt = con.prepareStatement( sqlStatement );
 			stmt.setLong( 1, dp.getID() );

           	rs = stmt.executeQuery();

    		// With no matching row, dp is left as it was.
    		if (rs.next() )
			{
    			int idx = 1;
				// Column layout: 1 is the main delivery point id, 2 and 3 its code and
				// description, 4 and 5 the customer's number and name, 6 the sort customer id, 7
				// and 8 its number and name.
				long id = rs.getLong( idx++ );
				if( !rs.wasNull() )
				{
					dp.setMainCustomerDeliveryPoint( new DeliveryPoint( id ) );
					dp.getMainCustomerDeliveryPoint().setCode( rs.getString( idx++) );
					dp.getMainCustomerDeliveryPoint().setDescription( rs.getString( idx++) );
				}
				else
				{
					dp.setMainCustomerDeliveryPoint( null );
					idx++;
					idx++;
				}

				dp.getCustomer().setNumber( rs.getLong( idx++ ) );
				dp.getCustomer().setName(  rs.getString( idx++) );

				// id is reused for the sort customer's id. A NULL id skips columns 7 and 8.
				id = rs.getLong( idx++ );
				if( !rs.wasNull() )
				{
					dp.getCustomer().setSortCustomer( new Customer( id ) );
					dp.getCustomer().getSortCustomer().setNumber( rs.getLong( idx++) );
					dp.getCustomer().getSortCustomer().setName( rs.getString( idx++ ) );
				}
				else
				{
					idx++;
					idx++;
				}

				// The main delivery point is given the customer's sort customer as its owner. This
				// method sets that sort customer only when column 6 is not NULL; otherwise it is
				// whatever the customer object already held.
				if( dp.getMainCustomerDeliveryPoint() != null )
				{
					dp.getMainCustomerDeliveryPoint().setCustomer( dp.getCustomer().getSortCustomer() );
				}
			}
		}
        catch(Exception e)
        {
            ExceptionHandlerServer.handle( e);
        }
        finally
        {
            DbUtils.close(rs, stmt );
        }
	}
	//-----------------------------------------------------------------------------------
	@Override
	public String getDBColumnByProperty(String property){
		
		// Maps criteria property names to qualified columns. The aliases dp, mdp and mc match the
		// query in getCollectionForMainCustomerDeliveryPoints. Names are compared
		// case-sensitively, and an unknown name throws IllegalArgumentException.
		if( property.equals("code") )
		{
			return "dp.code";
		}

		if( property.equals("description") )
		{
			return "dp.description";
		}

		if( property.equals("CUSTOMER_ID") )
		{
			return "dp.customer_id";
		}

		if( property.equals("MAIN_CUSTOMER_ID") )
		{
			return "mdp.customer_id";
		}

		if( property.equals("MAIN_CUSTOMER_NUMBER") )
		{
			return "mc.customernumber";
		}

		if( property.equals("MAIN_CUSTOMER_NAME") )
		{
			return "mc.name";
		}

		if( property.equals("MAIN_CUST_DP_ID") )
		{
			return "dp.maincustomerdeliverypoint_id";
		}

		if( property.equals("MAIN_CUST_DP_CODE") )
		{
			return "mdp.code";
		}

		if( property.equals("MAIN_CUST_DP_DESCRIPTION") )
		{
			return "mdp.description";
		}

		throw new IllegalArgumentException("Wrong property : " + property );
	}
	//-----------------------------------------------------------------------------------------
	@Override
	public ArrayList<DeliveryPoint> getCollectionForMainCustomerDeliveryPoints(long customerId, SelectionCriteria sc) throws ServerArchipelException
	{
		// Lists a customer's delivery points with their main delivery point and its owning
		// customer. The inner join nested in the left join means the main columns come back only
		// when both the main delivery point and its customer row exist.
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;

     //--------------------------------------------------------------------------------------------------------------------
		String sqlStatement =
				"SELECT dp.deliverypoint_id, dp.code, dp.description, dp.active, dp.systemuser_id, dp.timestamp \n"
				+"       , dp.maincustomerdeliverypoint_id, mdp.code, mdp.description \n"
				+"       , mdp.customer_id, mc.customernumber, mc.name \n"
				+"FROM deliverypoint dp \n"
				+"        LEFT OUTER JOIN (deliverypoint mdp JOIN customer mc ON mc.customer_id = mdp.customer_id) \n"
				+"        ON dp.maincustomerdeliverypoint_id = mdp.deliverypoint_id \n"
				+"WHERE dp.customer_id = ? \n"
				+"";
        //-------------------------------------------------------------------------------------------------------------
        String sqlWhere = super.getSQLWhere( sc );
        // super.getSQLWhere returns null when the criteria add nothing; otherwise its text is
        // appended after an AND.
        if( sqlWhere != null )
        {
        	sqlStatement = sqlStatement.concat( " AND "+sqlWhere );
        }

        ArrayList<DeliveryPoint>	al = null;

		try
		{
			stmt = con.prepareStatement( sqlStatement );
			int idx = 1;
			// The customer id takes placeholder 1, so the criteria values are bound starting at
			// index 2.
			stmt.setLong( idx++, customerId );
			if( sqlWhere != null )
			{
				super.doBindVariables( idx, stmt, sc );
			}
            
            // All rows share this single Customer instance, which carries only the id.
            Customer customer = new Customer( customerId );

       		rs = stmt.executeQuery();

			al = new ArrayList<DeliveryPoint>( rs.getFetchSize() );
			DeliveryPoint dp = null;

			while (rs.next() )
			{
         		idx = 1;

				dp = new DeliveryPoint( rs.getLong( idx++ ) );
				dp.setCode( rs.getString( idx++ ) );
            	dp.setDescription( rs.getString( idx++ ) );
            	dp.setCustomer( customer );

             	dp.setActive( "Y".equals( rs.getString( idx++ ) ) );

	            dp.setSystemUserID(rs.getLong( idx++ ) );
				dp.setTimestamp(rs.getTimestamp( idx++ ) );
				
				// A NULL main id leaves idx at 8, and the five main-side columns 8 to 12 are
				// skipped.
				long id = rs.getLong( idx++ );
				if( !rs.wasNull() )
				{
					dp.setMainCustomerDeliveryPoint( new DeliveryPoint( id ) );
					dp.getMainCustomerDeliveryPoint().setCode( rs.getString( idx++ ) );
					dp.getMainCustomerDeliveryPoint().setDescription( rs.getString( idx++ ) );
					dp.getMainCustomerDeliveryPoint().setCustomer( new Customer( rs.getLong( idx++ ) ) );

					dp.getMainCustomerDeliveryPoint().getCustomer().setNumber( rs.getLong( idx++ ) );
					dp.getMainCustomerDeliveryPoint().getCustomer().setName( rs.getString( idx++ ) );
				}
				else
				{
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
				}

             	al.add( dp );
            }
		}
        catch(Exception e)
        {
            ExceptionHandlerServer.handle( e);
        }
        finally
        {
            DbUtils.close(rs, stmt );
        }

        return al;


	}
	//====================================================================================================================
	@Override
	public ArrayList loadAll(long customerID) throws ServerArchipelException
	{
		// Passing "" means no ACTIVE filter, and route stops are included.
		return getInfoCollection(customerID, "");
	}

	//------------------------------------------------------------------------------------------------------
	@Override
	protected String getErrorMessage( PersistentObject po )
    {
        DeliveryPoint dp = (DeliveryPoint) po;
        // Builds a message label from the localized word "DeliveryPoint" followed by the delivery
        // point's code.
        return getResourceBundle().getString( "DeliveryPoint" )+" "+dp.getCode();
    }
    //------------------------------------------------------------------------------------------------------
 	@Override
	protected long getParentID( PersistentObject po )
    {
        DeliveryPoint dp = (DeliveryPoint) po;
        // The parent is the owning customer, so dp.getCustomer() must be set.
        return dp.getCustomer().getID();
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    protected void actionsBeforeStore( DeliveryPoint po ) throws ServerArchipelException
    {
        DeliveryPoint dp = (DeliveryPoint)po;
        // A negative id marks an address not yet saved. It is created first so that STORE binds a
        // real deliveryaddress_id and not the negative placeholder.
        if( dp.getDeliveryAddress().getID() < 0 )
        {
        	genericCreate( dp.getDeliveryAddress() );
        }
    }
    @Override
    protected void actionsBeforeCreate( DeliveryPoint po ) throws ServerArchipelException
    {
        DeliveryPoint dp = (DeliveryPoint)po;
        // Same rule before an insert: CREATE needs a persisted address id for deliveryaddress_id.
        if( dp.getDeliveryAddress().getID() < 0 )
        {
        	genericCreate( dp.getDeliveryAddress() );
        }
    }
    @Override
    protected void actionsAfterStore( DeliveryPoint po ) throws ServerArchipelException
    {
        DeliveryPoint dp = (DeliveryPoint)po;
        // The address row is updated only when it already exists and belongs to this delivery
        // point; an address it does not own is left alone.
        if( dp.getDeliveryAddress() != null && dp.getDeliveryAddress().getID() > 0 && dp.isOwnAddress() )
        {
        	genericStore( dp.getDeliveryAddress() );
        }
        // Opening hours are saved under the delivery point id after every store.
        genericStoreAll( dp.getID(), dp.getOpeningHours() );

    	// remove old address if there is no address link to this delivery address anymore
		//delete prev.address
    	if( dp.getPrevAddress() != null && dp.getDeliveryAddress() != null && dp.getPrevAddress().getID() != dp.getDeliveryAddress().getID() )
    	{
    		// After the address was switched, the previous one is deleted if possible.
    		// IntegrityConstraintException means another row still references it and is ignored
    		// without logging. Other errors are logged only, so the store itself still succeeds.
    		try
    		{
    			genericRemove( dp.getPrevAddress().getID(), Address.class );
    		}
    		// try only to delete the old address
    		catch( ServerArchipelException ex )
    		{
    			if( !( ex instanceof IntegrityConstraintException) ){
    				ExceptionHandlerServer.handleWithLogOnly(ex, "" );
    			}
    		}
    	}
    }
	//-----------------------------------------------------------------------------------
	public void storeLink( DeliveryPoint dp ) throws ServerArchipelException
	{
        // Uses the transaction's connection and the current system user.
        storeLink( Transaction.getConnection(), dp, getSysUserID() );
	}
	//-----------------------------------------------------------------------------------
    public void storeLink( Connection con, DeliveryPoint dp, long sysUserID )  throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        try
        {
            // Prepares STORELINK and hands binding to the statement overload. Any failure goes to
            // ExceptionHandlerServer, and the statement is closed either way.
            stmt = con.prepareStatement( STORELINK );
            storeLink( stmt, dp, sysUserID );
        }
        catch( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally { DbUtils.close(stmt);}
    }
    //-----------------------------------------------------------------------------------
    public void storeLink(PreparedStatement stmt, DeliveryPoint dp, long sysUserID) throws SQLException {
        
		// Parameters 1 and 7 are both the delivery point id: one sets DELIVERYPOINT_ID, the other
		// selects the link row whose id equals it. The statement is closed here, so it cannot be
		// reused afterwards.
		stmt.setLong(1, dp.getID());
		stmt.setLong(2, dp.getCustomer().getID());
		stmt.setString(3, dp.getCode());
		stmt.setString(4, dp.getDescription());
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.setLong(7, dp.getID());
		stmt.executeUpdate();
		stmt.close();
				
    }
	//-----------------------------------------------------------------------------------
    @Override
    protected void actionsAfterCreate( DeliveryPoint po ) throws ServerArchipelException
    {
        DeliveryPoint dp = (DeliveryPoint)po;
        // After an insert, the opening hours and the delivery point images are saved. The images
        // are written only here; actionsAfterStore saves opening hours alone.
        genericStoreAll( dp.getID(), dp.getOpeningHours() );
        //Adding delivery point images
        genericStoreAll( dp.getID(), dp.getDeliveryPointImages() );
    }
	//-----------------------------------------------------------------------------------
	public void createLink( DeliveryPoint dp ) throws ServerArchipelException
	{
        // Uses the transaction's connection and the current system user.
        createLink( Transaction.getConnection(), dp, getSysUserID() );
	}
	//-----------------------------------------------------------------------------------
    public void createLink( Connection con, DeliveryPoint dp, long sysUserID )  throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        try
        {
            // Prepares CREATELINK and hands binding to the statement overload. Failures go to
            // ExceptionHandlerServer, and the statement is closed either way.
            stmt = con.prepareStatement( CREATELINK);
            createLink(stmt, dp, sysUserID);

        }
        catch( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally { DbUtils.close(stmt);}
    }
    //-----------------------------------------------------------------------------------
    public void createLink(PreparedStatement stmt, DeliveryPoint dp, long sysUserID) throws SQLException {

		// The link id and the delivery point id are both dp's id. STORELINK's WHERE clause depends
		// on this pairing.
		stmt.setLong( 1, dp.getID() );
		stmt.setLong(2, dp.getID());
		stmt.setLong(3, dp.getCustomer().getID());
		stmt.setString(4, dp.getCode());
		stmt.setString(5, dp.getDescription());
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		stmt.close();
		
    }
    //-----------------------------------------------------------------------------------
    @Override
    protected void actionsBeforeRemovePO( long id ) throws ServerArchipelException
    {
    	// Before a DELIVERYPOINT row is deleted, its link rows get DELIVERYPOINT_ID set to NULL,
    	// stamped with the current user and time. They stay in the table without referring to the
    	// removed id.
    	Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;

        try
        {
     		//--------------------------------------------------------------------------------------------------------------------------------------
     		String sqlStatement = "update DELIVERYPOINT_LINK set"+
                    "    DELIVERYPOINT_ID = null , "+
                    "    SYSTEMUSER_ID = ? , " +
                    "    TIMESTAMP = ? where DELIVERYPOINT_ID = ? ";
			stmt = con.prepareStatement( sqlStatement );

			stmt.setLong( 1, getSysUserID() );
			stmt.setTimestamp( 2, new java.sql.Timestamp(System.currentTimeMillis() ));
			stmt.setLong( 3, id );
			stmt.executeUpdate();
			stmt.close();
		}
        catch(Exception e)
        {
            ExceptionHandlerServer.handle( e);
        }
        finally
        {
            DbUtils.close( stmt );
        }

    }
	//-----------------------------------------------------------------------------------
	public ArrayList getAllRouteStops(long deliveryPointID) throws ServerArchipelException
	{
		// The key combines the class and the delivery point id, for example "#class
		// obvatia.dal.customer.PDDeliveryPoint#42#". This keeps it apart from other entries in
		// cache 4.
		Object cacheKey = "#" + PDDeliveryPoint.class + "#" + deliveryPointID + "#";
		// Cache 4 is checked under the combined key. Any error on the cache path is logged, and
		// the database read below runs instead.
		try
		{
			// load from cache ?
			if( Transaction.isCaching() &&
				ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache( 4 ).isCached( cacheKey ) )
			{
				return (ArrayList)ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache( 4 ).get( cacheKey );
			}
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.writeExceptionToLog( ex, "" );
		}

		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
      	ArrayList al = null;

      	// Today's date is bound to both bounds, so a stop counts when dateactive is on or before
      	// today and dateinactive is after today. For example, a stop active from day 1 with
      	// dateinactive day 10 is found on day 9 but not on day 10.
      	Date currentDate = new Date( System.currentTimeMillis());

        try
        {
	   		String sqlStatement =
	   			"select b.routestop_id, b.stopnumber, a.routenumber, a.description, a.drivingday_id "
	     			+"from route a, routestop b "
	     			+"where a.route_id = b.route_id "
	     			+"and b.deliverypoint_id = ? "
	     			+"and b.dateactive <= ? "
	     			+"and b.dateinactive > ? ";

			stmt = con.prepareStatement( sqlStatement );
	       	stmt.setLong( 1, deliveryPointID );
	       	stmt.setDate(2, currentDate );
	       	stmt.setDate(3, currentDate );
	        rs = stmt.executeQuery();

    		// When no stop is active today, the first statement is closed and a second query
    		// returns every stop of this delivery point whose dateactive equals the earliest
    		// dateactive after today. All stops starting on that same day come back together.
    		if(!rs.next() )
    		{
    			// no stop active today: take the stops that become active next
    			DbUtils.close(rs, stmt );
    			//--------------------------------------------------------------------------------------------------------------------
    			sqlStatement =
    				"SELECT b.routestop_id, b.stopnumber, a.routenumber, a.description, a.drivingday_id "+
    				"FROM route a, routestop b "+
    				"WHERE a.route_id = b.route_id "+
    				"AND b.dateactive = "+
    				" (SELECT MIN(c.dateactive) FROM routestop c, route d "+
    				" WHERE c.route_id        = d.route_id "+
    				" AND c.dateactive        > ? "+
    				" AND c.deliverypoint_id = ? "+
    				" ) "+
    				" AND b.deliverypoint_id = ? ";

    			stmt = con.prepareStatement( sqlStatement );
    			stmt.setDate(1, currentDate );
    			stmt.setLong( 2, deliveryPointID );
    			stmt.setLong( 3, deliveryPointID );

 		       	rs = stmt.executeQuery();

          		al = new ArrayList( rs.getFetchSize() );

        		while (rs.next() )
    			{
        			al.add( createRouteStop(rs.getLong(1), rs.getInt(2), rs.getInt(3), rs.getString(4), rs.getLong(5) ) );
    			}
     		}
      		else
      		{
           		al = new ArrayList( rs.getFetchSize() );

        		// do-while is used because the rs.next() in the test above has already moved to
        		// the first row.
        		do
    			{
        			al.add( createRouteStop(rs.getLong(1), rs.getInt(2), rs.getInt(3), rs.getString(4), rs.getLong(5) ) );
    			}
    			while (rs.next() );
      		}
      	}
        catch(Exception e)
        {
            ExceptionHandlerServer.handle( e);
        }
        finally
        {
            DbUtils.close(rs, stmt );
        }

		try
		{
			// The result is cached even when it is empty, so a delivery point without stops is not
			// queried again in the same transaction.
			if( Transaction.isCaching() )
			{
				ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache( 4 ).addToCache( cacheKey, al );
			}
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.writeExceptionToLog( ex, "" );
		}


        return al;
	}
	//-----------------------------------------------------------------------------------
    private RouteStop createRouteStop( long id, int stopNo, int routeNo, String descr, long day )
    {
		// The Route gets no id, only its number, description and driving day.
		RouteStop ros = new RouteStop( id );
		ros.setStopNumber( stopNo );

		ros.setRoute( new Route() );
		ros.getRoute().setRouteNumber( routeNo );
		ros.getRoute().setDescription( descr );
		ros.getRoute().setDrivingDay( new Day( day ) );

		return ros;
    }

	//-----------------------------------------------------------------------------------
    @Override
	public ArrayList getDeliveryPointsForContainerStickerInAdvance(long custoemrID,
    		long deliverypointID,
    		long stopID,
    		long distributionPointID,
    		long departmentId,
    		boolean afterStickerPrint
    		) throws ServerArchipelException
    {
		// Returns one ContainersPerStop per result row, each wrapping a distribution point with
		// its department and delivery point. Only active departments, distribution points and
		// delivery points are included.
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
      	ArrayList al = null;
      	// Company variants are told apart by comparing the configured short name with
      	// String.valueOf of each CustomerCode.
      	boolean isBDE = String.valueOf(CustomerCode.BDE).equals(databaseSettingsCache.getCompanyShortName()) ;
      	boolean isBNL = String.valueOf(CustomerCode.BNL).equals(databaseSettingsCache.getCompanyShortName()) ;
      	boolean isECL = String.valueOf(CustomerCode.ECL).equals(databaseSettingsCache.getCompanyShortName()) ;

        try
        {
     		String sqlStatement = null;

     		// For BDE, BNL and ECL the query is a union. The first select takes sticker counts,
     		// remark and transport article from containersperstop for the given stop. The second
     		// adds the customer's standard deliveries with 0 stickers and a NULL remark.
     		if( isBDE || isBNL || isECL )
     		{
     			sqlStatement = "select dp.distributionpoint_id,"                        //1
     						 + "        dp.distributionpointnumber dipnumber,"          //2
     						 + "        dp.description,"                                //3
     						 + "        d.department_id,"                               //4
     						 + "        d.departmentnumber depnumber,"                  //5
     						 + "        d.description,"                                 //6
     						 + "        dvp.deliverypoint_id,"                          //7
     						 + "        dvp.code dvpcode,"                              //8
     						 + "        dvp.description,"                               //9
     						 + "        cps.numberstickers,"                            //10
     						 + "        cps.remark,"                                    //11
     						 + "        cps.transportarticle_id,"                       //12
     						 + "        (select ta.code"                                //13
     						 + "           from transportarticle ta"
     						 + "          where cps.transportarticle_id = ta.transportarticle_id)"
     						 + "   from department        d,"
     						 + "        distributionpoint dp,"
     						 + "        deliverypoint     dvp,"
     						 + "        containersperstop cps"
     						 + "  where d.customer_id = ?"
     						 + "    and d.active = 'Y'"
     						 + "    and d.department_id = dp.department_id"
     						 + "    and dp.active = 'Y'"
     						 + "    and dp.deliverypoint_id = dvp.deliverypoint_id"
     						 + "    and dvp.active = 'Y'"
     						 + "    and cps.distributionpoint_link_id = dp.distributionpoint_id"
     						 + "    and cps.stop_id = ? ";
     			// The optional distribution point filter goes into each select of the union, so
     			// its value is bound once per branch.
     			if( distributionPointID > 0)
     			{
     				sqlStatement = sqlStatement + " and dp.distributionpoint_id = ? ";
     			}
     			sqlStatement += "union all "
     							+ "select dp.distributionpoint_id,"
     							+ "        dp.distributionpointnumber dipnumber,"
     							+ "        dp.description,"
     							+ "        d.department_id,"
     							+ "        d.departmentnumber depnumber,"
     							+ "        d.description,"
     							+ "        dvp.deliverypoint_id,"
     							+ "        dvp.code dvpcode,"
     							+ "        dvp.description,"
     							+ "        0,"
     							+ "        null,"
     							+ "        sd.transportarticle_id,"
     							+ "        (select ta.code"
     							+ "           from transportarticle ta"
     							+ "          where sd.transportarticle_id = ta.transportarticle_id)"
     							+ "   from department        d,"
     							+ "        distributionpoint dp,"
     							+ "        deliverypoint     dvp,"
     							+ "        standarddelivery  sd,"
     							+ "        stop              s"
     							+ " where d.customer_id = ?"
     							+ "    and d.customer_id = s.customer_link_id"
     							+ "    and s.stop_id = ?"
     							+ "    and d.active = 'Y'"
     							+ "    and d.department_id = dp.department_id"
     							+ "    and dp.active = 'Y'"
     							+ "    and dp.deliverypoint_id = dvp.deliverypoint_id"
     							+ "    and dvp.active = 'Y'"
     							+ "    and sd.distributionpoint_id = dp.distributionpoint_id ";
     			if( distributionPointID > 0)
     			{
     				sqlStatement += " and dp.distributionpoint_id = ? ";
     			}
     		}
     		else
     		{
     			// Other companies get only the nine structural columns, with no stop and no
     			// containers.
     			sqlStatement =
     				"select dp.distributionpoint_id, dp.distributionpointnumber, dp.description"
     				+ "        , d.department_id, d.departmentnumber, d.description"
     				+ "        , dvp.deliverypoint_id, dvp.code, dvp.description"
     				+ " from department d, distributionpoint dp, deliverypoint dvp "
     				+ "where d.customer_id = ? "
     				+ "      and d.active = 'Y' "
     				+ "      and d.department_id = dp.department_id "
     				+ "      and dp.active = 'Y' "
     				+ "      and dp.deliverypoint_id = dvp.deliverypoint_id "
     				+ "      and dvp.active = 'Y' ";
     			if( distributionPointID > 0)
     			{
     				sqlStatement = sqlStatement+" and dp.distributionpoint_id = ? ";
     			}
     		}

	 		// These two filters are appended at the end of the text. In the union variant they
	 		// therefore join the WHERE clause of the second select; in the plain variant, the
	 		// single WHERE clause.
	 		if( deliverypointID > 0)
	 		{
	 			sqlStatement = sqlStatement+"      and dvp.deliverypoint_id = ? ";
	 		}

	 		if( departmentId > 0 )
	 		{
	 			sqlStatement = sqlStatement+ "and d.department_id = ?";
	 		}

     		if( isBDE || isBNL || isECL )
     		{
		 		// The ORDER BY uses the column aliases depnumber, dipnumber and dvpcode, which are
		 		// declared in the select list.
		 		sqlStatement = sqlStatement + "  group by dp.distributionpoint_id,           dp.distributionpointnumber,           dp.description,           d.department_id,           d.departmentnumber,           d.description,           dvp.deliverypoint_id,           dvp.code,           dvp.description,           sd.transportarticle_id  order by depnumber, dipnumber, dvpcode ";
     		}
     		else
     		{
     			sqlStatement = sqlStatement+"order by d.departmentnumber, dp.distributionpointnumber, dvp.code";
     		}

			stmt = con.prepareStatement( sqlStatement );

			// Binds must follow the placeholder order of the text. Plain variant: customer, then
			// the optional distribution point, delivery point and department. Union variant:
			// customer, stop, optional distribution point, then the same three again, then the
			// optional delivery point and department. For example, a union with distribution point
			// 7 and no other filter binds six values.
			int idx = 1;
	       	stmt.setLong( idx++, custoemrID );
	       	if( !isBDE && !isBNL && !isECL && distributionPointID > 0 )
	       	{
	       		stmt.setLong( idx++, distributionPointID );
	       	}
			if( isBDE || isBNL || isECL )
			{
		       	stmt.setLong( idx++, stopID );
		       	
		       	if( distributionPointID > 0 )
		       	{
		       		stmt.setLong( idx++, distributionPointID );
		       	}
		       	stmt.setLong( idx++, custoemrID );
		       	stmt.setLong( idx++, stopID );
		       	if( distributionPointID > 0 )
		       	{
		       		stmt.setLong( idx++, distributionPointID );
		       	}
			}
	       	
	       	// restriction to one single delivery point
	       	if( deliverypointID > 0)
	 		{
	       		stmt.setLong( idx++, deliverypointID );
	 		}
	 		// restriction to one single department
	       	if( departmentId > 0 )
	 		{
	       		stmt.setLong( idx++, departmentId );
	 		}

	        rs = stmt.executeQuery();

          	al = new ArrayList( rs.getFetchSize() );
          	DistributionPoint dp = null;
          	ContainersPerStop cps = null;
          	
          	// With afterStickerPrint true the ECL default lookup is skipped entirely. Otherwise it
          	// runs for the first qualifying row only, because the flag stays true once set.
          	boolean bDefaultECLDone = false;
          	if( afterStickerPrint )
          	{
          		bDefaultECLDone = true;
          	}

     		while (rs.next() )
 			{
     			idx = 1;

      			// A new ContainersPerStop and DistributionPoint are built for every row.
      			cps = new ContainersPerStop();
  				dp =  new DistributionPoint( rs.getLong( idx++ ) );
				dp.setDistributionPointNumber( rs.getLong( idx++ ) );
				dp.setDescription( rs.getString( idx++ ) );

     				dp.setDepartment( new Department( rs.getLong( idx++ ) ) );
     				dp.getDepartment().setNumber( rs.getLong( idx++ ) );
     				// for the related info in the object we just retrieve the description
     				dp.getDepartment().setDescription( rs.getString( idx++ ) );
     				dp.setDeliveryPoint( new DeliveryPoint( rs.getLong( idx++ ) ) );
     				dp.getDeliveryPoint().setCode( rs.getString( idx++ ) );
     				dp.getDeliveryPoint().setDescription( rs.getString( idx++ ) );

 				cps.setDistributionPoint( dp );
 				
	 			if( isBDE || isBNL || isECL )
	 			{
	 				// Columns 10 to 13 exist only in the union variant, so they are read only
	 				// there.
	 				cps.setNumberStickers( rs.getLong( idx++ ) );
	 				cps.setRemark( rs.getString( idx++ ) );
	 				cps.setTransportArticle( new TransportArticle( rs.getLong( idx++ ) ) );
	 				cps.getTransportArticle().setCode( rs.getString( idx++ ) );
	 			}
	 			if( isECL && !bDefaultECLDone )
	 			{
	 				// The ECL default needs a positive stop id. The database function receives the
	 				// distribution point id, the transport article id and the stop id, and its
	 				// integer result is stored on this row's distribution point.
	 				if( stopID > 0 )
	 				{
		 				int defaultColli = 0;
		 				Connection conn = Transaction.getConnection();
		 				CallableStatement cstmt = null;
		 				try
		 				{
					    	// JDBC call escape syntax: placeholder 1 is the return value,
					    	// registered as INTEGER, and placeholders 2 to 4 are the inputs.
					    	cstmt = conn.prepareCall("{? = call f_getColliDefault_ECL( ?, ?, ? )}");
					    	cstmt.registerOutParameter(1, Types.INTEGER);
						    cstmt.setLong(2, dp.getID() );
						    cstmt.setLong(3,  cps.getTransportArticle().getID() );
						    cstmt.setLong(4, stopID );
						    cstmt.execute();
		
						    // 1st value in the result
						    defaultColli = cstmt.getInt(1);

							// The flag is set only after a successful call. If the call throws,
							// the exception reaches the outer catch and the loop ends.
							bDefaultECLDone = true;
		 				}
		 				finally
		 				{
		 					DbUtils.close( cstmt );
		 				}
						dp.setSystemUserID( defaultColli );
	 				}
	 			}						

     				al.add( cps );
			}
		}
        catch(Exception e)
        {
            ExceptionHandlerServer.handle( e);
        }
        finally
        {
            DbUtils.close(rs, stmt );
        }

		return al;
	}

	//-----------------------------------------------------------------------------------
	public PreparedStatement prepDeliveryPointOverviewStmt( long customerNumber, int custType, boolean selectOnly ) throws ServerArchipelException
	{
		// Builds and binds the overview query for the customer with the given customer number, but
		// does not execute it. custType chooses how related customers are found: 3 through a
		// shared master account, 2 through a shared debtor, 1 through the common customer. The
		// caller owns the returned statement, and null is returned after a handled error.
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;

        try
        {
     		//--------------------------------------------------------------------------------------------------------------------

     		String sqlStatement=" ";
     		// With selectOnly false, the query is wrapped in "select 1 from dual where exists
     		// (...)" and each branch selects the constant 1, giving at most one row. With true, it
     		// returns nine columns.
     		if( !selectOnly )
     		{
     			sqlStatement += "select 1 from dual where exists ( ";
     		}
     		// master account
     		if( custType == 3 )
     		{
     			sqlStatement += "select "+(selectOnly ? " d.code, d.description, b.code, d.deliverypoint_id, c1.customer_id, b.businessunit_id, d.active, c1.customernumber, b.description " : " 1 ") +
     					"  from deliverypoint d, customer c, customer ma, customer c1" +
     					(selectOnly ? ", businessunit b " : "") +
     					" where c.masteraccount_id = ma.customer_id "+
     					"   and c1.masteraccount_id = ma.customer_id "+
     					"   and c1.customer_id = d.customer_id "+
     					"   and c.customernumber = ? " +
     					(selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
     		}
     		// debtor
     		if( custType == 2 )
     		{
     			sqlStatement += "select "+(selectOnly ? " d.code, d.description, b.code, d.deliverypoint_id, c1.customer_id, b.businessunit_id, d.active, c1.customernumber, b.description " : " 1 ") +
     					"  from deliverypoint d, customer c, customer debt, customer c1" +
     					(selectOnly ? ", businessunit b " : "") +
     					" where c.debtor_id = debt.customer_id "+
     					"   and c1.debtor_id = debt.customer_id "+
     					"   and c1.customer_id = d.customer_id "+
     					"   and c.customernumber = ? " +
     					(selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
     		}
     		// common customer
     		if( custType == 1 )
     		{
     			// For a common customer, two selects are joined by a union. The first returns the
     			// common customer's own points when its commoncustomer_id is null, 0, or different
     			// from its own id. The second returns the points of every customer that shares
     			// that common customer.
     			sqlStatement += " select "+(selectOnly ? " d.code, d.description, b.code, d.deliverypoint_id, coc.customer_id, b.businessunit_id, d.active, coc.customernumber, b.description " : " 1 ") +
     					"  from deliverypoint d, customer c, customer coc" +
     					(selectOnly ? ", businessunit b " : "") +
     					" where c.commoncustomer_id = coc.customer_id "+
     					" and coc.customer_id = d.customer_id "+
     					"   and c.customernumber = ? "+" and (nvl(coc.commoncustomer_id, 0) = 0 or coc.commoncustomer_id <> coc.customer_id) " +
     					(selectOnly ? "   and coc.defaultbusinessunit_id = b.businessunit_id " : "")+
     					"union all select "+(selectOnly ? " d.code, d.description, b.code, d.deliverypoint_id, c1.customer_id, b.businessunit_id, d.active, c1.customernumber, b.description " : " 1 ") +
     					"  from deliverypoint d, customer c, customer coc, customer c1" +
     					(selectOnly ? ", businessunit b " : "") +
     					" where c.commoncustomer_id = coc.customer_id "+
     					"   and c1.commoncustomer_id = coc.customer_id "+
     					"   and c1.customer_id = d.customer_id "+
     					"   and c.customernumber = ? " +
     					(selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
     		}
     		// The positional ORDER BY sorts by delivery point description, then by customer
     		// number.
     		sqlStatement += (selectOnly ? " order by 2, 8  " : " ) ");

			stmt = con.prepareStatement( sqlStatement );

			// There is one placeholder per select, so type 1 binds customerNumber twice, and types
			// 2 and 3 bind it once.
			int index = 1;
	       	if( custType == 3 )
	       		stmt.setLong( index++, customerNumber );
	       	if( custType == 2 )
	       		stmt.setLong( index++, customerNumber );
	       	if( custType == 1 )
	       	{
	       		stmt.setLong( index++, customerNumber );
	       		stmt.setLong( index++, customerNumber );
	       	}
		}
        catch(Exception e)
        {
            ExceptionHandlerServer.handle( e);
            return null;
        }

        return stmt;
	}
	//-----------------------------------------------------------------------------------
	@Override
	public ArrayList getDeliveryPointOverview( long customerNumber, int custType ) throws ServerArchipelException
	{
		PreparedStatement stmt=null;
		ResultSet rs=null;
      	ArrayList a = null;

		try
		{
			// The full nine-column query is used, and a null statement from the builder gives a
			// null result.
			stmt = prepDeliveryPointOverviewStmt( customerNumber, custType, true );
			if( stmt == null )
			{
				return null;
			}

        	rs = stmt.executeQuery();

			DeliveryPoint dp;
	 		while (rs.next() )
			{
	 			// Columns are read by position: 1 code, 2 description, 3 business unit code, 4
	 			// delivery point id, 5 customer id, 6 business unit id, 7 active, 8 customer
	 			// number, 9 business unit description.
	 			dp =  new DeliveryPoint( rs.getLong( 4) );

	 			dp.setCode( rs.getString( 1 ) );
	 			dp.setDescription( rs.getString( 2 ) );

	 			dp.setCustomer( new Customer( rs.getLong( 5) ) );
	 			dp.getCustomer().setDefaultBU( new BusinessUnit( rs.getLong( 6) ) );
	 			dp.getCustomer().getDefaultBU().setCode( rs.getString( 3) );
	 			dp.getCustomer().getDefaultBU().setDescription( rs.getString( 9) );

	 			dp.setActive( "Y".equals( rs.getString( 7 ) ) );

	 			dp.getCustomer().setNumber( rs.getLong( 8 ) );

	 			// The list is created only when the first row arrives, so an empty result returns
	 			// null rather than an empty list.
	 			if( a == null )
	 			{
	 				a = new ArrayList();
	 			}
    			a.add( dp );
			}
		}
        catch(Exception e)
        {
            ExceptionHandlerServer.handle( e);
        }
        finally
        {
            DbUtils.close(rs, stmt );
        }

		return a;
	}
	//-----------------------------------------------------------------------------------
	@Override
	public boolean existsDeliveryPointOverview( long customerNumber, int custType ) throws ServerArchipelException
	{
		PreparedStatement stmt=null;
		ResultSet rs=null;

		try
		{
			try
			{
				// Runs the full select-only query and reports true as soon as a first row exists.
				stmt = prepDeliveryPointOverviewStmt( customerNumber, custType, true );
				if( stmt == null )
				{
					return false;
				}

	        	rs = stmt.executeQuery();

		 		if( !rs.next() )
	 			{
		 			return false;
	 			}
		 		
	 			return true;
			}
	        catch(Exception e)
	        {
	            // If the handler returns instead of throwing, execution falls through to the final
	            // false.
	            ExceptionHandlerServer.handle( e);
	        }
		}
        finally
        {
            DbUtils.close(rs, stmt );
        }

			return false;
	}
	//-----------------------------------------------------------------------------------
    @Override
    public long existsDeliveryPoint( long custID, String dpCode ) throws ServerArchipelException
    {

		// Finds a delivery point by customer and code. It returns the id, or -1 when there is none
		// or a handled error occurs.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();

		try
		{
			String sqlStatement = "select DELIVERYPOINT_ID from DELIVERYPOINT where"+
					" CUSTOMER_ID = ?" +
		            " and CODE = ? ";

			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, custID );
			stmt.setString( 2, dpCode );
			rs = stmt.executeQuery();

			if( !rs.next() )
			{
				return -1;
			}
			return rs.getLong( 1 );
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle( e);
			return -1;
		}
		finally
		{
			// Only the statement is closed; under JDBC, closing a statement also closes its
			// current result set.
			DbUtils.close( stmt );
		}
    }
	//----------------------------------------------------------------------
	@Override
	public DeliveryPoint getDeliveryPointForRoutePlanningInfoExport(long customerID) throws ServerArchipelException
	{
		// Returns the first of the customer's delivery points by code, including inactive ones,
		// with street, city and zip code from its address and its opening hours. The inner join
		// skips delivery points whose address row is missing; with none left, the result is null.
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		DeliveryPoint dp = null;
	
	    try
	    {
	 		//--------------------------------------------------------------------------------------------------------------------------------
	 		String sqlStatement =
	 			"select dp.deliverypoint_id, dp.code, dp.description, dp.active, dp.sortaddress, \n"
				+"        dp.deliveryaddress_id, a.street, a.city, a.zipcode \n"
				+" from deliverypoint dp, address a \n"
				+" where dp.customer_id = ? \n"
				+"       and dp.deliveryaddress_id = a.address_id \n"
				+" order by dp.code ";
	
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, customerID );
	
	       	rs = stmt.executeQuery();
	
			if ( rs.next() )
			{
				int idx = 1;
				dp = new DeliveryPoint( rs.getLong( idx++ ) );
				dp.setCode( rs.getString( idx++ ) );
				dp.setDescription( rs.getString( idx++ ) );
				
			  	dp.setActive( "Y".equals(rs.getString( idx++)));
				dp.setSortAddress( rs.getString( idx++ ) );
				
				dp.setDeliveryAddress( new Address( rs.getLong( idx++ ) ) );
				dp.getDeliveryAddress().setStreet( rs.getString( idx++ ) );
				dp.getDeliveryAddress().setCity( rs.getString( idx++ ) );
				dp.getDeliveryAddress().setZipCodeNotNull(rs.getString( idx++ ) );
				
				dp.setOpeningHours( genericLoadAll( dp.getID(), DeliveryPointOpeningHour.class) );
			}
		}
	    catch(Exception e)
	    {
	        ExceptionHandlerServer.handle( e);
	    }
	    finally
	    {
	        DbUtils.close(rs, stmt );
	    }
	
		return dp;
	}
	//-----------------------------------------------------------------------------------
	@Override
	public DeliveryPoint getFirstDEliveryPoint( long customerID ) throws ServerArchipelException
	{
		// Returns only the id and code of the customer's delivery point with the lowest code,
		// active or not, or null when the customer has none.
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		DeliveryPoint dp = null;
	
	    try
	    {
	 		//--------------------------------------------------------------------------------------------------------------------------------
	 		String sqlStatement =
	 			"select dp.deliverypoint_id, dp.code \n"
				+" from deliverypoint dp \n"
				+" where dp.customer_id = ? \n"
				+" order by dp.code ";
	
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, customerID );
	
	       	rs = stmt.executeQuery();
	
			if ( !rs.next() )
			{
				return null;
			}
			dp = new DeliveryPoint( rs.getLong( 1 ) );
			dp.setCode( rs.getString( 2 ) );
		}
	    catch(Exception e)
	    {
	        ExceptionHandlerServer.handle( e);
	    }
	    finally
	    {
	        DbUtils.close(rs, stmt );
	    }
	
		return dp;
	}
	 
	//------------------------------------------------------------------------------------------------
	@Override
	public ArrayList getMainCustDelPointForDelPoint(long delPointID, String activeYN) throws ServerArchipelException
	{
		// Returns the main delivery point of the given delivery point as a list. The list is empty
		// when there is no main delivery point or when the ACTIVE filter excludes it.
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		ArrayList al = null;
	
	    try
	    {
	 		//--------------------------------------------------------------------------------------------------------------------------------
	 		String sqlStatement =
	 			"select maindp.deliverypoint_id, maindp.code, maindp.description\n"
	 			+"from deliverypoint dp, deliverypoint maindp\n"
	 			+"where dp.maincustomerdeliverypoint_id = maindp.deliverypoint_id\n"
	 			+"and dp.deliverypoint_id = ? ";
				
				
	 		// A null or empty activeYN adds no filter, as in getInfoCollection.
	 		if( activeYN != null && !"".equals(activeYN) )
	 		{
	 			sqlStatement += " AND maindp.ACTIVE = ? ";
	 		}
	
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, delPointID );
			if( activeYN != null && !"".equals(activeYN) )
	 		{
	 			stmt.setString( 2, activeYN );
	 		}
	
	       	rs = stmt.executeQuery();
	
			DeliveryPoint dp;
	  		al = new ArrayList<DeliveryPoint>( rs.getFetchSize() );
			while (rs.next() )
			{
	 			dp =  new DeliveryPoint( rs.getLong( 1 ) );
	 			dp.setCode( rs.getString( 2 ) );
	 			dp.setDescription( rs.getString( 3 ) );
	 			al.add( dp );
			}
		}
	    catch(Exception e)
	    {
	        ExceptionHandlerServer.handle( e);
	    }
	    finally
	    {
	        DbUtils.close(rs, stmt );
	    }
	
		return al;
	}
	//-----------------------------------------------------------------------------------
	@Override
	public DeliveryPoint getDeliveryPointForDistribPoint(long distribPointID) throws ServerArchipelException
	{
		// Two steps: the delivery point id is found through the distribution point, then load()
		// fills the whole object, using cache 5 when it holds it.
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		DeliveryPoint dp = null;
	
	    try
	    {
	 		//--------------------------------------------------------------------------------------------------------------------------------
	 		String sqlStatement =
	 			"select dp.deliverypoint_id\n"
	 			+"  from deliverypoint dp, distributionpoint dip\n"
	 			+" where dp.deliverypoint_id = dip.deliverypoint_id\n"
	 			+"   and dip.distributionpoint_id = ?\n";
	
			stmt = con.prepareStatement( sqlStatement );
	 		stmt.setLong( 1, distribPointID );
	
	       	rs = stmt.executeQuery();
	
			if ( !rs.next() )
			{
				return null;
			}
			dp = new DeliveryPoint( rs.getLong( 1 ) );
			// load() throws NO_DATA_FOUND through the handler if the row vanished between the two
			// queries.
			load( dp );
		}
	    catch(Exception e)
	    {
	        ExceptionHandlerServer.handle( e);
	    }
	    finally
	    {
	        DbUtils.close(rs, stmt );
	    }
	
		return dp;
	}
	//-----------------------------------------------------------------------------------
	@Override
	public ArrayList<DeliveryPoint> getDeliveryPointForWebCustomer(long custID, long webUserId ) throws ServerArchipelException
	{
		// Lists the customer's active delivery points, but only when the web user is linked to
		// that customer in webusercustomer; otherwise the list is empty.
		ArrayList<DeliveryPoint> al = new ArrayList<DeliveryPoint>();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		Connection con = Transaction.getConnection();

		try
		{
				DeliveryPoint deliveryPoint = null;

				String sqlStatement = "select dp.deliverypoint_id, "+
				"dp.code, dp.maincustomerdeliverypoint_id, \n"+
				"dp.description from deliverypoint dp, webusercustomer wuc \n"+
				"where dp.customer_id = wuc.customer_id\n" +
				"and dp.active = 'Y'\n"+
				"and wuc.customer_id = ?\n"+
				"and wuc.webuser_id = ?";

				stmt = con.prepareStatement( sqlStatement );
				stmt.setLong( 1, custID );
				stmt.setLong( 2, webUserId );

				rs= stmt.executeQuery();

                  while (rs.next()) 
                  {            	  
                	  deliveryPoint = new DeliveryPoint(rs.getLong(1));        
                	  deliveryPoint.setCode(rs.getString(2));
                	  // getLong returns 0 for a NULL main id, so every row gets a main delivery
                	  // point object, with id 0 when there is none.
                	  deliveryPoint.setMainCustomerDeliveryPoint( new DeliveryPoint( rs.getLong(3)) );
                	  deliveryPoint.setDescription( rs.getString(4));
                	  al.add(deliveryPoint);  
                  }   
				      
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle( e);
		}
		finally
		{
			DbUtils.close( stmt );
		}

		return al;
	}
	//-----------------------------------------------------------------------------------
	@Override
	public void updateDeliveryPointForReplacedPerson(long contactPersonID, long replaceContactPersonID) throws ServerArchipelException	
	{
		// Moves every delivery point from one contact person to another. The replacement id is
		// bound first because it is the SET value.
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		String sqlStatement = null;

		try
		{
			sqlStatement =
				"update deliverypoint d\n"+
				"   set d.contactperson_id = ?\n" +
				" where d.contactperson_id = ?";

			stmt = con.prepareStatement( sqlStatement );

        	stmt.setLong( 1, replaceContactPersonID);
        	stmt.setLong( 2, contactPersonID);

        	stmt.executeUpdate();
		}
		catch(SQLException e)
        {
            ExceptionHandlerServer.handle( e);
        }
		finally
		{
			DbUtils.close( stmt );
		}
	}
	//-----------------------------------------------------------------------------------
	@Override
	public void updateGPSCoordinates( long deliveryPoint_ID, long customer_ID, RouteTransaction routeTrans ) throws ServerArchipelException
	{
		// Writes the route transaction's two string values as latitude and longitude, with its PDA
		// creation timestamp, to rows where a coordinate is missing or a GPS timestamp is already
		// present. Rows with both coordinates and no GPS timestamp are never overwritten.
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		String sqlStatement = null;

		try
		{
			sqlStatement =
				"update DELIVERYPOINT D\n" +
				" \tset D.GPSLATITUDE = ?, " +
				"\t\t \tD.GPSLONGITUDE = ?," +
				"\t\t\tD.GPSTIMESTAMP = ?, " +
				"\t\t\tD.SYSTEMUSER_ID = ?, " +
				"\t\t\tD.TIMESTAMP = ?  where (D.GPSLATITUDE is null\r\n" +
				 "   \t\t\tor D.GPSLONGITUDE is null\r\n" +
				 "   \t\t\tor D.GPSTIMESTAMP is not null)\r\n";
				
			// A positive delivery point id takes precedence over the customer id. With neither
			// positive there is no sixth placeholder, and the update reaches every row in the
			// table that meets the GPS condition.
			if (deliveryPoint_ID > 0) {
				
				sqlStatement += " and D.DELIVERYPOINT_ID = ? ";
				
			} else if (customer_ID > 0) {
				
				sqlStatement += " and D.CUSTOMER_ID = ? ";
			}
			
			stmt = con.prepareStatement( sqlStatement );

        	stmt.setString( 1, routeTrans.getStringValue1() );
        	stmt.setString( 2, routeTrans.getStringValue2() );
        	stmt.setTimestamp( 3, java.sql.Timestamp.valueOf( routeTrans.getPdaCreationTimestamp() ) );
        	stmt.setLong( 4, routeTrans.getSystemUserID() );
        	stmt.setTimestamp( 5, new java.sql.Timestamp( System.currentTimeMillis() ) );
        	
        	if (deliveryPoint_ID > 0 ) {
        		stmt.setLong( 6, deliveryPoint_ID );
        	} else if ( customer_ID > 0 ) {
        		stmt.setLong( 6, customer_ID );
        	}
        	

        	stmt.executeUpdate();
		}
		catch(SQLException e)
        {
            ExceptionHandlerServer.handle( e);
        }
		finally
		{
			DbUtils.close( stmt );
		}
	}
	
	//-----------------------------------------------------------------------------------
	@Override
	public List<DeliveryPointDTO> getAllDeliveryPointsForRA( List<Long> customerIDList ) throws ServerArchipelException
	{
		// A null or empty id list returns null without querying.
		if( customerIDList == null || customerIDList.isEmpty() )
		{
			return null;
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
      	List<DeliveryPointDTO> list = null;
      	String sqlStatement = null;

	    try
	    {
	 		// The customer condition comes from prepareConditionsForSqlInSplitted, and nothing is
	 		// bound afterwards, so the ids are part of the SQL text itself.
	 		sqlStatement =
	 			"select d.deliverypoint_id, \r\n" +
	 			"       d.customer_id, \r\n" +
	 			"       d.code, \r\n" +
	 			"       d.description, \r\n" +
	 			"       d.active\t\r\n" +
	 			"  from deliverypoint d\r\n" +
	 			" where "+prepareConditionsForSqlInSplitted( "D.CUSTOMER_ID", customerIDList, customerIDList.size() );

	 		stmt = con.prepareStatement( sqlStatement );

	 		rs = stmt.executeQuery();
	
	  		list = new ArrayList<DeliveryPointDTO>( rs.getFetchSize() );
	
      		while ( rs.next() )
 			{	
      			DeliveryPointDTO dpDTO = new DeliveryPointDTO();
      			dpDTO.setDeliveryPointID( rs.getLong( 1 ) );
      			dpDTO.setCustomerID( rs.getLong( 2 ) );
      			dpDTO.setDeliveryPointCode( rs.getString( 3 ) );
      			dpDTO.setDeliveryPointDescription( rs.getString( 4 ) );
      			dpDTO.setActiveYN( "Y".equals( rs.getString( 5 ) ) );

      			list.add( dpDTO );
      			
			}
	    }
	    catch( SQLException e )
	    {
	        ExceptionHandlerServer.handle( e);
	    }
	    finally
	    {
	        DbUtils.close(rs, stmt );
	    }

		return list;
	}

	//----------------------------------------------------------------------
	@Override
	public void inactivateAllContainerUsageReportsByEmail( long customerID ) throws ServerArchipelException
	{
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		String sqlStatement = null;

		try
		{
			// Clears the container-usage-report-by-email flag on all of the customer's delivery
			// points, active or not.
			sqlStatement =
				"UPDATE DELIVERYPOINT DP SET DP.CNTUSAGEREPORTTOEMAIL = 'N' WHERE DP.CUSTOMER_ID = ?";

			stmt = con.prepareStatement( sqlStatement );

        	stmt.setLong( 1, customerID );

        	stmt.executeUpdate();
		}
		catch( SQLException e )
        {
            ExceptionHandlerServer.handle( e);
        }
		finally
		{
			DbUtils.close( stmt );
		}
	}

	//----------------------------------------------------------------------
	@Override
	public DeliveryPoint getDeliveryPointWithDeliveryAddressDetails( long distribPointID ) throws ServerArchipelException
	{
		// The argument is matched against dp.deliverypoint_id. Because of the inner join on
		// address, the result is null when the delivery point has no address row.
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		DeliveryPoint dp = null;
	
	    try
	    {
	 		String sqlStatement =
	 			 "SELECT dp.deliverypoint_id, \n" +
	 			 "       dp.code, \n" +
	 			 "       dp.description, \n" +
	 			 "       a.address_id, \n" +
	 			 "       a.street, \n" +
	 			 "       a.street2, \n" +
	 			 "       a.zipcode, \n" +
	 			 "       a.city, \n" +
	 			 "       a.county, \n" +
	 			 "       a.state \n" +
	 			 "  FROM deliverypoint dp \n" +
	 			 "  JOIN address a \n" +
	 			 "    ON dp.deliveryaddress_id = a.address_id \n" +
	 			 "   AND dp.deliverypoint_id = ? \n";
	
			stmt = con.prepareStatement( sqlStatement );
	 		stmt.setLong( 1, distribPointID );
	
	       	rs = stmt.executeQuery();
	
			if( !rs.next() )
			{
				return null;
			}
			int index = 1;
			dp = new DeliveryPoint( rs.getLong( index++ ) ); // 1
			dp.setCode( rs.getString( index++ ) ); // 2
			dp.setDescription( rs.getString( index++ ) ); // 3
			dp.setDeliveryAddress( new Address( rs.getLong( index++ ) ) ); // 4
			dp.getDeliveryAddress().setStreet( rs.getString( index++ ) ); // 5
			dp.getDeliveryAddress().setStreet2( rs.getString( index++ ) ); // 6
			dp.getDeliveryAddress().setZipCode( rs.getString( index++ ) ); // 7
			dp.getDeliveryAddress().setCity( rs.getString( index++ ) ); // 8
			dp.getDeliveryAddress().setCounty( rs.getString( index++ ) ); // 9
			dp.getDeliveryAddress().setState( rs.getString( index++ ) ); // 10
		}
	    catch(Exception e)
	    {
	        ExceptionHandlerServer.handle( e);
	    }
	    finally
	    {
	        DbUtils.close(rs, stmt );
	    }

		return dp;
	}

	//-----------------------------------------------------------------------------------
	@Override
	public DeliveryPoint getOnlyUniqueDeliveryPoint( long customerID ) throws ServerArchipelException
	{
		// Returns the customer's active delivery point only when exactly one exists. Otherwise it
		// returns null.
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		DeliveryPoint dp = null;
	
	    try
	    {
	 		//--------------------------------------------------------------------------------------------------------------------------------
	 		String sqlStatement =
	 			 "select dp.deliverypoint_id, dp.code \n"
				+" from deliverypoint dp \n"
				+" where dp.customer_id = ?"
				+"   and dp.active = 'Y' \n"
				+" order by dp.code ";
	
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, customerID );
	
	       	rs = stmt.executeQuery();
	
	       	int count = 0;
			// The counter stops the loop at the second row. With one row, count becomes 1 and dp
			// is set. With two rows, the second pass makes count 2, the loop ends and null is
			// returned. With no rows, count stays 0 and dp is still null.
			while( rs.next() && ++count < 2 )
			{
				dp = new DeliveryPoint( rs.getLong( 1 ) );
				dp.setCode( rs.getString( 2 ) );
			}
			if( count < 2 )
			{
				return dp;
			}
		}
	    catch(Exception e)
	    {
	        ExceptionHandlerServer.handle( e);
	        return dp;
	    }
	    finally
	    {
	        DbUtils.close(rs, stmt );
	    }

		return null;
	}

	//----------------------------------------------------------------------
	@Override
	public Address getDeliveryPointAddressCoordinates( long deliveryPointID ) throws ServerArchipelException 
	{
		// Each coordinate takes the first non-null of three sources: the delivery point's own GPS
		// value, its delivery address, then the customer's visit address.
		String sql =
				 "SELECT COALESCE(dp.gpslatitude, dpa.latitude, cda.latitude) lat, \n" +
				 "       COALESCE(dp.gpslongitude, dpa.longitude, cda.longitude) lon \n" +
				 "    FROM deliverypoint dp \n" +
				 "  LEFT OUTER JOIN address dpa \n" +
				 "    ON dpa.address_id = dp.deliveryaddress_id \n" +
				 "  JOIN customer c \n" +
				 "    ON c.customer_id = dp.customer_id \n" +
				 "  JOIN address cda \n" +
				 "    ON cda.address_id = c.visitaddress_id \n" +
				 "    and dp.deliverypoint_id = ?" ;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// An Address is always returned. Latitude and longitude stay unset when no row matches.
		Address a = new Address();
	
	    try
	    {
	       	stmt = con.prepareStatement( sql );
			stmt.setLong( 1, deliveryPointID );
	
	       	rs = stmt.executeQuery();
	
	       	if( rs.next() )
	       	{
	       		a.setLatitude( rs.getString( 1 ) );
		        a.setLongitude( rs.getString( 2 ) );
	       	}
		}
	    catch(SQLException e)
	    {
	        ExceptionHandlerServer.handle( e);
	    }
	    finally
	    {
	        DbUtils.close(rs, stmt );
	    }
	
		return a;
	}		

	//----------------------------------------------------------------------	
 	@Override
	public boolean existsDeliveryPointForDistributionPoints( long deliveryPointID, long customerID,
			long minDepartmentCode, long maxDepartmentCode, 
			long minDistributionPointNo, long maxDistributionPointNo ) throws ServerArchipelException
	{
		// True when the delivery point belongs to a distribution point of this customer whose
		// department number and distribution point number both fall inside the given inclusive
		// ranges.
		PreparedStatement stmt=null;
		ResultSet rs=null;
		Connection con = Transaction.getConnection();
		
		boolean result = false;
		try
		{
			String sqlStatement =
				"select 1\n"+
				"  from DELIVERYPOINT DEL, DISTRIBUTIONPOINT DP, DEPARTMENT DT\n"+
				" where DEL.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n"+
				"   and DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n"+
				"   and DP.DISTRIBUTIONPOINTNUMBER \t<= ?\n"+
				"   and DP.DISTRIBUTIONPOINTNUMBER \t>= ?\n"+
				"   and DT.DEPARTMENTNUMBER \t\t\t\t<= ?\n"+
				"   and DT.DEPARTMENTNUMBER \t\t\t\t>= ?\n"+
				"   and DT.CUSTOMER_ID \t\t\t\t\t\t\t= ?\n"+
				"   and DEL.DELIVERYPOINT_ID \t\t\t\t= ?\n";

			stmt = con.prepareStatement( sqlStatement );

			// The maximum of each range is bound before its minimum because the SQL lists the <=
			// test before the >= test. For example, department range 10 to 20 binds 20 then 10.
			int idx = 1;
			stmt.setLong( idx++, maxDistributionPointNo );
			stmt.setLong( idx++, minDistributionPointNo );
			stmt.setLong( idx++, maxDepartmentCode );
			stmt.setLong( idx++, minDepartmentCode );
			stmt.setLong( idx++, customerID );
			stmt.setLong( idx++, deliveryPointID );

			rs = stmt.executeQuery();
			result = rs.next();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle( e);
		}
		finally
		{
			DbUtils.close( stmt );
		}

		return result;
	}
	
	//-----------------------------------------------------------------------------------
	@Override
	public void updateLockerFeedScanDeliveryPoint( long customerID, boolean bLockerFeedScanning ) throws ServerArchipelException
	{
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		String sqlStatement = null;

		try
		{
			// Sets lockerfeedscan to 1 or 0 on all of the customer's delivery points and stamps
			// each with the current user and time.
			sqlStatement =
				"update deliverypoint dp\r\n" +
				"   set dp.lockerfeedscan = ?, dp.systemuser_id = ?, dp.timestamp = ?\r\n" +
				" where dp.customer_id = ?";

			stmt = con.prepareStatement( sqlStatement );

        	stmt.setInt( 1, bLockerFeedScanning ? 1 : 0 );
        	stmt.setLong( 2, getSysUserID() );
        	stmt.setTimestamp( 3, new java.sql.Timestamp(System.currentTimeMillis()) );
        	stmt.setLong( 4, customerID );

        	stmt.executeUpdate();
		}
		catch(SQLException e)
        {
            ExceptionHandlerServer.handle( e);
        }
		finally
		{
			DbUtils.close( stmt );
		}
	}

	//----------------------------------------------------------------------	
	@Override
	public List<Long> getDeliveryPointsInRange(long customerID, long minDistributionPointNo, long maxDistributionPointNo, long minDepartmentCode, long maxDepartmentCode) throws ServerArchipelException {

		// Returns the distinct ids of delivery points reachable through the customer's departments
		// and distribution points. Each range applies only when both of its bounds differ from -1.
		Connection con=Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<Long> deliveryPointIds = new ArrayList<Long>();
		
	    try
	    {
			String sqlStatement =
				"select distinct DP.DELIVERYPOINT_ID\n"+
				"  from DELIVERYPOINT DP\n"+
				"  join DISTRIBUTIONPOINT DPT\r\n" +  
				"    on DPT.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n"+
				"  join DEPARTMENT D\n"+
				"    on D.DEPARTMENT_ID = DPT.DEPARTMENT_ID\n"+
				"  join CUSTOMER C\n"+
				"    on C.CUSTOMER_ID = D.CUSTOMER_ID\n"+
				" where C.CUSTOMER_ID = ?\r\n" +
				((minDepartmentCode != -1 && maxDepartmentCode != -1) ? "   and D.DEPARTMENTNUMBER >= ?\n"+
				"   and D.DEPARTMENTNUMBER <= ?\n" : "")+
				((minDistributionPointNo != -1 && maxDistributionPointNo != -1) ? "   and DPT.DISTRIBUTIONPOINTNUMBER >= ?\n"+
				"   and DPT.DISTRIBUTIONPOINTNUMBER <= ?" : "");

		stmt = con.prepareStatement( sqlStatement );

		int index = 1;
		stmt.setLong(index++, customerID);
		// The binds repeat the conditions used in the SQL text, so each range adds either two
		// placeholders or none. For example, department range 1 to 5 with distribution range -1 to
		// 9 binds three values.
		if( minDepartmentCode != -1 && maxDepartmentCode != -1) {
			stmt.setLong( index++, minDepartmentCode);
			stmt.setLong( index++, maxDepartmentCode);
		}
		if( minDistributionPointNo != -1 && maxDistributionPointNo != -1) {
			stmt.setLong( index++, minDistributionPointNo);
			stmt.setLong( index++, maxDistributionPointNo);
		}
		
		rs = stmt.executeQuery();
		while (rs.next()) {
			
			deliveryPointIds.add( rs.getLong(1) );
		}
		
	    }
	    catch(Exception e)
	    {
	        ExceptionHandlerServer.handle( e);
	    }
	    finally
	    {
	        DbUtils.close(rs, stmt );
	    }
		
		return deliveryPointIds;
	}
	
	//----------------------------------------------------------------------
	@Override
	public DeliveryPoint getDeliveryPointForWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {

		// Picks one delivery point for a wearer employment: the locker's first, then the garment
		// dispenser's, else the employment's own. It returns null when the employment id is not
		// found.
		Connection con=Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		DeliveryPoint dp = null;
		
	    try
	    {
	 		String sqlStatement =
	 			"select DP1.DELIVERYPOINT_ID,\r\n"+
	 			"       DP1.CODE,\r\n"+
	 			"       DP1.DESCRIPTION,\r\n"+
	 			"       DP2.DELIVERYPOINT_ID,\r\n"+
	 			"       DP2.CODE,\r\n"+
	 			"       DP2.DESCRIPTION,\r\n"+
	 			"       DP3.DELIVERYPOINT_ID,\r\n"+
	 			"       DP3.CODE,\r\n"+
	 			"       DP3.DESCRIPTION\r\n"+
	 			"  from WEAREREMPLOYMENT WE\r\n"+
	 			"  left outer join DELIVERYPOINT DP1\r\n"+
	 			"    on DP1.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID\r\n"+
	 			"  left outer join(LOCKER L\r\n"+
	 			"  join DELIVERYPOINT DP2\r\n"+
	 			"    on L.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) on L.LOCKER_ID = WE.LOCKER_ID\r\n"+
	 			"  left outer join(GARMENTDISPENSER GD\r\n"+
	 			"  join DELIVERYPOINT DP3\r\n"+
	 			"    on GD.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) on GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID\r\n"+
	 			" where WE.WEAREREMPLOYMENT_ID = ?";

			stmt = con.prepareStatement( sqlStatement );

			int index = 1;
			stmt.setLong(index++, wearerEmploymentID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				
				// locker delivery point first, then garment dispenser, else the employment's own
				index = 1;
				
				// getLong returns 0 for NULL, so the positive test selects the first group whose
				// outer join found a delivery point. index then points at that group's id column.
				if (rs.getLong(4) > 0) {
					
					index = 4;
					
				} else if (rs.getLong(7) > 0) {
					
					index = 7;
				}
				
				dp = new DeliveryPoint(rs.getLong( index++ ) );
				dp.setCode( rs.getString(index++) );
				dp.setDescription( rs.getString(index++) );
			}
    		
			
	    }
	    catch(Exception e)
	    {
	        ExceptionHandlerServer.handle( e);
	    }
	    finally
	    {
	        DbUtils.close(rs, stmt );
	    }
		
		return dp;
	}
	
	//----------------------------------------------------------------------
	@Override
	public ArrayList<DeliveryPoint> getActiveDeliveryPointForDepartment( long departmentID ) throws ServerArchipelException {
		
		// Lists active delivery points that have a distribution point in the department. The join
		// yields one row per distribution point, so a delivery point with several of them appears
		// more than once.
		ArrayList<DeliveryPoint> al = new ArrayList<DeliveryPoint>();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		Connection con = Transaction.getConnection();
		DeliveryPoint deliveryPoint = null;
		
		try
		{

			String sqlStatement = "select DELPOINT.DELIVERYPOINT_ID, DELPOINT.CODE, DELPOINT.DESCRIPTION\n"+
				"  from DELIVERYPOINT DELPOINT, DISTRIBUTIONPOINT DP\n"+
				" where DP.DELIVERYPOINT_ID = DELPOINT.DELIVERYPOINT_ID\n"+
				"   and DP.DEPARTMENT_ID = ?\n" +
				"   and DELPOINT.ACTIVE = ?";

			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, departmentID);
			stmt.setString( 2, "Y");

			rs= stmt.executeQuery();

              while (rs.next()) 
              {   
            	  int idx = 1;
            	  deliveryPoint = new DeliveryPoint(rs.getLong( idx++ ) );        
            	  deliveryPoint.setCode(rs.getString( idx++ ) );
            	  // The description is the third and last column, so idx is not advanced past it.
            	  deliveryPoint.setDescription( rs.getString( idx ) );
            	  al.add(deliveryPoint);  
              }   
				      
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle( e);
		}
		finally
		{
			DbUtils.close(rs, stmt );
		}

		return al;
	}
	
	//----------------------------------------------------------------------
	/**
	 * Loads GPS Information of a given delivery point.
	 * @param deliveryPoint
	 * @throws ServerArchipelException
	 */
	@Override
	public void loadGPSInfo( DeliveryPoint deliveryPoint ) throws ServerArchipelException
	{
		// Overwrites only latitude and longitude. With no matching row, both keep their previous
		// values.
		PreparedStatement stmt=null;
		ResultSet rs=null;
		Connection con = Transaction.getConnection();
		
		try
		{
			String sqlStatement = "select GPSLATITUDE, GPSLONGITUDE\r\n" +
							"  from DELIVERYPOINT\r\n" +
							" where DELIVERYPOINT_ID = ?";

			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, deliveryPoint.getID() );
			
			rs = stmt.executeQuery();
			while( rs.next() )
			{
				deliveryPoint.setGpsLatitude( rs.getString(1) );
				deliveryPoint.setGpsLongitude( rs.getString(2) );
			}
		}
		catch(Exception e)
       	{
       		ExceptionHandlerServer.handle( e );
       	}
		finally
		{
			DbUtils.close(rs, stmt );
		}
	}
	
	//----------------------------------------------------------------------
	@Override
	public List<Long> getDeliveryPointsForCustomer(long customerID) throws ServerArchipelException {
		
		// Returns every delivery point id of the customer, active or inactive.
		PreparedStatement stmt=null;
		ResultSet rs=null;
		Connection con = Transaction.getConnection();
		List<Long> deliveryPointsIDList = new ArrayList<Long>();
		
		try
		{

			String sqlStatement = "select DP.DELIVERYPOINT_ID from DELIVERYPOINT DP where DP.CUSTOMER_ID = ?";

			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, customerID );

			rs= stmt.executeQuery();

              while (rs.next()) 
              {   
            	 deliveryPointsIDList.add( rs.getLong(1) );
			}
				      
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle( e);
		}
		finally
		{
			DbUtils.close(rs, stmt );
		}
		
		return deliveryPointsIDList;
	}
	
	//----------------------------------------------------------------------
	@Override
	public boolean hasDeliveryPointsLinkedToCustomerAddres( long customerID, long deliveryAddressID ) throws ServerArchipelException {
		
		// True when a delivery point of the customer uses this address and has both coordinates
		// with no GPS timestamp. These are exactly the rows that updateGPSCoordinates leaves
		// unchanged.
		PreparedStatement stmt=null;
		ResultSet rs=null;
		Connection con = Transaction.getConnection();
		
		try
		{

			String sqlStatement = "select 1\r\n" +
							"  from DELIVERYPOINT DP\r\n" +
							" where DP.CUSTOMER_ID = ?\r\n" +
							"   and DP.DELIVERYADDRESS_ID = ?\r\n" +
							"   and DP.GPSLATITUDE is not null\r\n" +
							"   and DP.GPSLONGITUDE is not null\r\n" +
							"   and DP.GPSTIMESTAMP is null";

			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, customerID );
			stmt.setLong( 2, deliveryAddressID );

			rs= stmt.executeQuery();
			if (rs.next()) {
				
				return true;
			} 
			else {
				
				return false;
			}
			
		} catch(SQLException e)
		{
			ExceptionHandlerServer.handle( e);
			
		}
		finally
		{
			DbUtils.close(rs, stmt );
		}
		// Reached only when the handler returns after an SQLException.
		return false;
	} 

}
