package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {
    private IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;
    private IPDCustomer pdCustomer;
    private IPDDialogFlexFields pdDialogFlexFields;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private IPDDialogFlexFieldHelper<RouteStop> dialogFlexFieldPDHelper;
    
    @Override
    public ArrayList loadAll(final long parentID, final boolean activeOnly) throws ServerArchipelException
    {
    	    final Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        final ArrayList objectList = new ArrayList();
        try
        {
        	    // getSqlSelectAll() is expected to end in a WHERE clause, so the route filter can
        	    // be appended with AND.
        	    String sqlStatement = getSqlSelectAll() + "AND A.ROUTE_ID = ? ";
        	    if(activeOnly)
            {
        	    	   // The same current date is bound to parameters 2 and 3, so a stop is active
        	    	   // when DATEACTIVE <= today <= DATEINACTIVE. Both sides are truncated to
        	    	   // whole days.
        	    	   sqlStatement += "AND TRUNC(A.DATEACTIVE) <= ? AND ? <= TRUNC(A.DATEINACTIVE) ";
            }
        	    sqlStatement += "ORDER BY A.STOPNUMBER";
        	    stmtLoadAll = con.prepareStatement(sqlStatement);
         	    stmtLoadAll.setLong(1, parentID);
         	    if(activeOnly)
                {
               final Date currentDate = new Date(System.currentTimeMillis());
            	    stmtLoadAll.setDate(2, currentDate);
            	    stmtLoadAll.setDate(3, currentDate);
                }
        		 rs = stmtLoadAll.executeQuery();
            RouteStop routeStop = null;
            while(rs.next())
            {
                // Columns are read strictly in the order of the SELECT from getSqlSelectAll().
                // Every branch below must advance idx by the same number of columns, or all later
                // fields shift.
                int idx = 1;
                final long id = rs.getLong(idx++);
                routeStop = new RouteStop(id);
                routeStop.setRoute(new Route(rs.getLong(idx++)));
                routeStop.setStopNumber(rs.getInt(idx++));
                routeStop.setCustomer(new Customer(rs.getLong(idx++)));
                final long cpID = rs.getLong(idx++);
                // getLong returns 0 for a SQL NULL, so an ID of 0 is treated as no contact person.
                // The same rule applies to the delivery point and sort batch definition IDs below.
                routeStop.setContactPerson(cpID == 0 ? null : new ContactPerson(cpID));
                final long dpID = rs.getLong(idx++);
                routeStop.setDeliveryPoint(dpID == 0 ? null : new DeliveryPoint(dpID));
                routeStop.setSoilTickets(rs.getInt(idx++));
                final Reader routeListInstructions = rs.getCharacterStream(idx++);
                // A NULL and an empty instruction text both count as having no instructions.
                final String str = getStrFromReader(routeListInstructions);
                if (str == null)
                    routeStop.sethasRoutListInstructions(false);
                else
                    routeStop.sethasRoutListInstructions(!"".equals(str));
                routeStop.setReturnRoute(new Route(rs.getLong(idx++)));
                routeStop.setSystemUserID(rs.getLong(idx++));
                routeStop.setTimestamp(rs.getTimestamp(idx++));
                routeStop.setStopType(rs.getInt(idx++));
                routeStop.getRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getRoute().setDescription(rs.getString(idx++));
                routeStop.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                routeStop.getRoute().getDrivingDay().setDayNumber(rs.getByte(idx++));
                routeStop.getReturnRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getReturnRoute().setDescription(rs.getString(idx++));
                routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                // The descriptions are stored under the session's current language only.
                routeStop.getRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                routeStop.getReturnRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                routeStop.getCustomer().setNumber(rs.getLong(idx++));
                routeStop.getCustomer().setName(rs.getString(idx++));
                routeStop.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
                routeStop.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setState(rs.getString(idx++));
                if(routeStop.getDeliveryPoint() != null)
                {
                    routeStop.getDeliveryPoint().setCode(rs.getString(idx++));
                    routeStop.getDeliveryPoint().setDescription(rs.getString(idx++));
                    routeStop.getDeliveryPoint().setSortAddress(rs.getString(idx++));
                }
                else
                {
                    // skip the delivery point columns
                    idx++;
                    idx++;
                    idx++;
                }
                if(routeStop.getContactPerson() != null)
                {
                    routeStop.getContactPerson().setContactPersonNumber(rs.getInt(idx++));
                    routeStop.getContactPerson().setName(rs.getString(idx++));
                }
                else
                {
                    // These two increments skip the contact person number and name columns,
                    // keeping idx aligned when there is no contact person.
                    idx++;
                    idx++;
                }
                routeStop.getRoute().setPlant(new Plant(rs.getLong(idx++)));
                routeStop.getRoute().getPlant().setCode(rs.getString(idx++));
                routeStop.getRoute().getPlant().setName(rs.getString(idx++));
                routeStop.getCustomer().setDateActive(rs.getDate(idx++));
                routeStop.getCustomer().setDateInactive(rs.getDate(idx++));
                routeStop.getCustomer().setActive("Y".equals(rs.getString(idx++)));
                routeStop.getCustomer().setSearchName(rs.getString(idx++));
                routeStop.setTravelMinutes(rs.getInt(idx++));
                routeStop.setServiceMinutes(rs.getInt(idx++));
                routeStop.getRoute().setStartTime(rs.getTime(idx++));
                routeStop.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                final long idSortBatchDefinition = rs.getLong(idx++);
                if(idSortBatchDefinition != 0)
                {
                    final SortBatchDefinition s = new SortBatchDefinition(idSortBatchDefinition);
                    genericLoadInfo(s);
                    routeStop.setSpecificSortBatchDefinition(s);
                }
                else
                {
                    routeStop.setSpecificSortBatchDefinition(null);
                }
                routeStop.setExpectedSortPercentage(rs.getInt(idx++));
                routeStop.getCustomer().setInscanBasedForecast("Y".equals(rs.getString(idx++)));
                // This looks up the delivery scheme for the customer on the route's driving day,
                // for this stop ID.
                routeStop.setMaxFreqDeliveryScheme(pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(routeStop.getCustomer().getID(), (int) routeStop.getRoute().getDrivingDay().getID(), id));
                // set the opening hours
                if(routeStop.getDeliveryPoint() != null)
                {
                    // Any failure while loading opening hours is ignored, and the stop is kept
                    // without them. The delivery address columns are still read afterwards, so idx
                    // stays aligned.
                    try
                    {
                        final DeliveryPointOpeningHour dpoh = new DeliveryPointOpeningHour();
                        dpoh.setDeliveryPoint(routeStop.getDeliveryPoint());
                        dpoh.setDay(routeStop.getRoute().getDrivingDay());
                        genericLoad(dpoh);
                        // The flag 'U' marks the loaded opening hour as an existing row.
                        dpoh.setDbFlag('U');
                        routeStop.setDPOpenHours(dpoh);
                    }
                    catch(final Exception e){}
                    // get the delivery address, city and zipcode
                    final long id44 = rs.getLong(idx++);
                    routeStop.getDeliveryPoint().setDeliveryAddress(new Address(id44));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
                }
                else
                {
                    // These four increments skip the delivery address ID, street, city and zip
                    // code columns read in the branch above.
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                }
                routeStop.setContainerNumber(rs.getString(idx++));
                routeStop.setDeliveryFee(rs.getInt(idx++));
                routeStop.getCustomer().setPlantDepartment(new PlantDepartment(rs.getLong(idx++)));
                routeStop.getCustomer().getPlantDepartment().setCode(rs.getString(idx++));
                routeStop.setInstructionsStartDate(rs.getDate(idx++));
                routeStop.setInstructionsEndDate(rs.getDate(idx++));
                final Date currentDate = new Date(System.currentTimeMillis());
                // A stop whose instruction window does not include today is reported as having no
                // route list instructions, even when the text is not empty.
                if(routeStop.getInstructionsStartDate().after(currentDate) || routeStop.getInstructionsEndDate().before(currentDate))
                {
                	    routeStop.sethasRoutListInstructions(false);
                }
                routeStop.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
                routeStop.setActiveDate(rs.getDate(idx++));
                routeStop.setInactiveDate(rs.getDate(idx++));
                if(routeStop.getContactPerson() != null)
                {
                    routeStop.getContactPerson().setActive("Y".equals(rs.getString(idx++)));
                }
                else
                {
                	// This skips the contact person active flag column, so the last two columns
                	// still line up.
                	idx ++;
                }
                routeStop.setHasDeliveryStop(rs.getInt(idx++) == 1);
                routeStop.setSortSequence(rs.getShort(idx++));
                
                objectList.add(routeStop);
            }
            // Flex fields are loaded in one batch for all stops, and only when rows were found.
            if(hasFlexFields() && !objectList.isEmpty())
            {
            	    pdDialogFlexFields.loadFlexFieldsForRouteStops(objectList);
            }
        }
        catch(final Exception e)
        {
        	    ExceptionHandlerServer.handle(e);
        }
        finally
        {
        	    try
	        {
	        		DbUtils.close(rs);
	        		if(stmtLoadAll != null) stmtLoadAll.close();
	        }
	        catch(final Exception e)
	        {
	        		ExceptionHandlerServer.handle(e);
	        }
        }
        // If handle() does not rethrow, this may return a partial list.
        return objectList;
    }

    @Override
    public void load(final RouteStop obj) throws ServerArchipelException
    {
    	try
	    {
    		// When transaction caching is on and the stop is already cached, its values are copied
    		// from the cache and no query is run. A cache failure is only logged, and the method
    		// falls back to the database.
    		if(Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).isCached(obj))
	    	    {
	        		ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).copyValues(obj, obj.getID());
	        		return;
	    	    }
	    }
	    catch(final Exception ex)
	    {
	    		ExceptionHandlerServer.writeExceptionToLog(ex,"");
	    }
    	
	    final RouteStop rs = obj;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        // The extra route stop code column is selected only when the route sorting module is
        // present and ROUTECODECHECK is 2. The read near the end of this method must use the same
        // condition.
        final boolean hasRouteSorting = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTESORTING);
        try
        {
	        // If the setting cannot be read, ROUTECODECHECK is treated as 0, so the code column is
	        // left out.
	        int ssRouteCodeCheck = 0;
	        try 
	        {
	        	    ssRouteCodeCheck = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");
	        } 
			catch (Exception e) 
			{
	            ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
	        final String sqlStatement = "select " + TABLE_FIELDS + 
	        		(hasRouteSorting && ssRouteCodeCheck == 2 ? ", GETROUTESTOPCODE(ROUTESTOP_ID)" : "") +
	        		"from ROUTESTOP where ROUTESTOP_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rs.getID());
            rst = stmt.executeQuery();
            if(!rst.next())
            {
                // A missing row is reported as NO_DATA_FOUND.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // column 1 holds the ID, which is already known
            int index = 2;
            // set the route
            rs.setRoute(new Route(rst.getLong(index++)));
            // set the stop number
            rs.setStopNumber(rst.getInt(index++));
            // load the customer
            final long customerID = rst.getLong(index++);
            final Customer customer = pdCustomer.getCustomerMinimalInfo(customerID);
            rs.setCustomer(customer);

            // load the contact person
            long id = rst.getLong(index++);
            // Unlike loadAll, this uses wasNull, so a stored ID of 0 would still create an object.
            if(!rst.wasNull())
            {
                rs.setContactPerson(new ContactPerson(id));
            }
            else
            {
            	    rs.setContactPerson(null);
            }
            // load the delivery point
            id = rst.getLong(index++);
            if(!rst.wasNull())
            {
                rs.setDeliveryPoint(new DeliveryPoint(id));
            }
            else
            {
            	    rs.setDeliveryPoint(null);
            }
            
            rs.setSoilTickets(rst.getInt(index++));
            
            final String strFromReader = getStrFromReader(rst.getCharacterStream(index++));
            if (strFromReader == null)
                rs.sethasRoutListInstructions(false);
            else
                rs.sethasRoutListInstructions(!"".equals(strFromReader));

            rs.setReturnRoute(new Route(rst.getLong(index++)));
            rs.setSystemUserID(rst.getLong(index++));
            rs.setTimestamp(rst.getTimestamp(index++));
            rs.setStopType(rst.getInt(index++));

            //load travel and service minutes
            rs.setTravelMinutes(rst.getInt(index++));
            rs.setServiceMinutes(rst.getInt(index++));
            // When the sort batch definition is NULL, the existing value on the object is left
            // unchanged.
            id = rst.getLong(index++);
            if(!rst.wasNull())
            {
                final SortBatchDefinition s = new SortBatchDefinition(id);
                genericLoad(s);
                rs.setSpecificSortBatchDefinition(s);
            }
            rs.setExpectedSortPercentage(rst.getInt(index++));

            //load info for all child objects
            if(rs.getDeliveryPoint() != null)
            {
                genericLoadInfo(rs.getDeliveryPoint());
            }
            if(rs.getContactPerson() != null)
            {
                genericLoadInfo(rs.getContactPerson());
            }
           
            // The driving days are loaded only after the routes have been loaded, because the Day
            // objects come from them.
            genericLoadInfo(rs.getRoute());
            genericLoadInfo(rs.getReturnRoute());
            genericLoadInfo(rs.getRoute().getDrivingDay());
            genericLoadInfo(rs.getReturnRoute().getDrivingDay());
            if(rs.getDeliveryPoint() != null)
            {
                final List ophL = rs.getDeliveryPoint().getOpeningHours();
                if(ophL != null && !ophL.isEmpty())
                {
                    for(int i=0;i<ophL.size();i++)
                    {
                        // Only the opening hour whose day matches the route's driving day is used;
                        // the first match wins.
                        if(((DeliveryPointOpeningHour)ophL.get(i)).getDay().getID() == rs.getRoute().getDrivingDay().getID())
                        {
                            final DeliveryPointOpeningHour dpoh = (DeliveryPointOpeningHour)ophL.get(i);
                            dpoh.setDbFlag('U');
                            rs.setDPOpenHours(dpoh);
                            break;
                        }
                    }
                }
            }
            // This must run after genericLoadInfo on the route, because it needs the driving day
            // ID.
            rs.setMaxFreqDeliveryScheme(pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(rs.getCustomer().getID(), (int) rs.getRoute().getDrivingDay().getID(), rs.getID()));
            rs.setContainerNumber(rst.getString(index++));
            rs.setDeliveryFee(rst.getInt(index++));
            rs.setInstructionsStartDate(rst.getDate(index++));
            rs.setInstructionsEndDate(rst.getDate(index++));
            final Date currentDate = new Date(System.currentTimeMillis());
            if(rs.getInstructionsStartDate().after(currentDate) || rs.getInstructionsEndDate().before(currentDate))
            {
            	    rs.sethasRoutListInstructions(false);
            }
            rs.setActiveDate(rst.getDate(index++));
            rs.setInactiveDate(rst.getDate(index++));
            // The moved route stop is only a reference holding just its ID; it is not loaded.
            long movedRouteStopID = rst.getLong(index++);
            if(rst.wasNull())
            {
            	    rs.setMovedRouteStop(null);
            }
            else
            {
            		RouteStop movedRouteStop = new RouteStop();
            		movedRouteStop.setID(movedRouteStopID);
            		rs.setMovedRouteStop(movedRouteStop);
            }
            rs.setSortSequence(rst.getShort(index++));
            // The code column is present only under the same condition used to build the SELECT.
            if(hasRouteSorting && ssRouteCodeCheck == 2)
            {
            	    rs.setRouteStopCode(rst.getString(index++));
            }
            dialogFlexFieldPDHelper.loadFlexFields(rs, "RouteStop");
        }
        catch(final Exception ex)
        {
        	    ExceptionHandlerServer.handle(ex);
        }
        finally
        {
        	    DbUtils.close(rst, stmt);
        }
        // The loaded stop is added to cache 5 after the database read, and a failure here is only
        // logged.
        try
	    {
        		if(Transaction.isCaching())
        		{
        			ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).addToCache(obj);
        		}
	    }
	    catch(final Exception ex)
	    {
	    		ExceptionHandlerServer.writeExceptionToLog(ex,"");
	    }
    }

    @Override
    protected long create(final PreparedStatement stmt, final long parentID, final RouteStop po, final long sysUserID) throws SQLException
    {
        // The stop is attached to the parent route before insert, so the parent ID wins over any
        // route already set.
        po.setRoute(new Route(parentID));
        try
        {
            return create(stmt, po, sysUserID);
        }
        catch(final SQLException sqle)
        {
            // SQL errors propagate to the caller. Any other failure returns -1 instead of an ID.
            throw sqle;
        }
        catch(final Exception e)
        {
            return -1;
        }
    }

    @Override
    public long create(final PreparedStatement stmt, final RouteStop obj, final long sysUserID) throws Exception
    {
        final RouteStop rs = obj;
        long id = 0;

        // The new ID is taken from the ROUTESTOP table's next ID before any column is bound, and
        // is written back to the object.
        id = getTableNextID(Transaction.getConnection(),"ROUTESTOP");

        stmt.setLong(1, id);
        obj.setID(id);

        stmt.setLong(1, rs.getID());
        stmt.setLong(2, rs.getRoute().getID());
        stmt.setInt(3, rs.getStopNumber());
        stmt.setLong(4, rs.getCustomer().getID());
        
        // check if contact person is set
        if(rs.getContactPerson() == null)
        {
        	    stmt.setNull(5, Types.NUMERIC);
        }
        else
        {
        	    stmt.setLong(5, rs.getContactPerson().getID());
        }

        //Check if there is a deliverypoint set
        if(rs.getDeliveryPoint() == null)
        {
        	    stmt.setNull(6, Types.NUMERIC);
        }
        else
        {
        	    stmt.setLong(6, rs.getDeliveryPoint().getID());
        }

        stmt.setInt(7, rs.getSoilTickets());
        
        // Parameter 8 is the instruction CLOB. pos is advanced past it right after, so binding
        // continues from 9.
        int pos = 8;
        if (rs.getRoutListInstructions() != null)
        {
            // The length passed is the string's char count, matching the StringReader.
            stmt.setCharacterStream(8, new StringReader(rs.getRoutListInstructions()), rs.getRoutListInstructions().length());
        }
        else
        {
            stmt.setNull(8, Types.CLOB);
        }

        pos++;
        // A return route is required here; unlike the contact person, null is not handled.
        stmt.setLong(pos++, rs.getReturnRoute().getID());
        stmt.setLong(pos++, sysUserID);
        // The row timestamp is always the time of insert, not the object's value.
        stmt.setTimestamp(pos++, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(pos++, rs.getStopType());

        //Save both the travel and service minutes
        stmt.setInt(pos++, rs.getTravelMinutes());
        stmt.setInt(pos++, rs.getServiceMinutes());

        // check if a SortBatchDefinition is set
        if(rs.getSpecificSortBatchDefinition() == null)
        {
            stmt.setNull(pos++, Types.NUMERIC);
        }
        else
        {
            stmt.setLong(pos++, rs.getSpecificSortBatchDefinition().getID());
        }
        stmt.setInt(pos++, rs.getExpectedSortPercentage());
        
        // container number and fee
        stmt.setString(pos++, rs.getContainerNumber());
        stmt.setInt(pos++, rs.getDeliveryFee());
        
        stmt.setDate(pos++, rs.getInstructionsStartDate());
        // A missing instructions end date is stored as the ABS max date, meaning open-ended.
        if(rs.getInstructionsEndDate() == null)
        {
            stmt.setDate(pos++, ABSDateUtils.getABSMaxDate());
        }
        else
        {
            stmt.setDate(pos++, rs.getInstructionsEndDate());
        }
        // A missing active date defaults to today.
        if(null == rs.getActiveDate()) 
        {
        		stmt.setDate(pos++, Date.valueOf(LocalDate.now()));
        }
        else
        {
        		stmt.setDate(pos++, rs.getActiveDate());
        }
        // A missing inactive date is stored as the ABS max date, so the stop stays active
        // indefinitely under the loadAll date filter.
        if(null == rs.getInactiveDate())
        {
        		stmt.setDate(pos++, ABSDateUtils.getABSMaxDate());
        }
        else
        {
        		stmt.setDate(pos++, rs.getInactiveDate());
        }
        if(null == rs.getMovedRouteStop())
        {
        		stmt.setNull(pos++, Types.NUMERIC);
        }
        else
        {
        		stmt.setLong(pos++, rs.getMovedRouteStop().getID());
        }
        // Parameters are bound positionally. Their order must match the INSERT column order of the
        // prepared statement, 1 through 24 when pos ends here.
        stmt.setShort(pos++, rs.getSortSequence());

        stmt.execute();

        return id;
    }

}
