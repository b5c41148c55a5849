package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {
    private IPDCustomer pdCustomer;
    private IPDPackingNote pdPackingNote;
    private IPDStopGPSData pdStopGPSData;
    private IPDReasonCode pdReasonCode;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Builds a select-list fragment beginning with a comma, so it must be placed after at least
     * one other column.
     */
    private String getSQLNumberOfNotProcessedPackingNotes() {
    	List<Long> ids = new ArrayList();
		try {
			ids.add(appServerCache.getStatusID("PN", "10", ServerSessionMgr.getCurrentSession().getLocale()));
			ids.add(appServerCache.getStatusID("PN", "20", ServerSessionMgr.getCurrentSession().getLocale()));
			ids.add(appServerCache.getStatusID("PN", "50", ServerSessionMgr.getCurrentSession().getLocale()));
			ids.add(appServerCache.getStatusID("PN", "60", ServerSessionMgr.getCurrentSession().getLocale()));
		} catch (ServerArchipelException e) {
		    ExceptionHandlerServer.handleWithLogOnly(e, null);
		}
    	
        // Correlated sub-select that is appended to a select list over STOP aliased as A. It
        // counts packing notes of the same route control and stop that have one of the collected
        // statuses and no container rows yet.
        String SQL =
            ", (select count(1)\r\n" +
            "   from PACKINGNOTE PN\r\n" +
            "  where PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" +
            "    and " + prepareConditionsForSqlInSplitted("PN.STATUS_ID", ids, ids.size()) +            
            "    and PN.STOP_ID = A.STOP_ID " +
            "    and not exists\r\n" +
            "	(select 1\r\n" +
            "    from PACKINGNOTECONTAINER PNC\r\n" +
            "   where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID)) ";
        
        return SQL;
    } //getSQLNumberOfNotProcessedPackingNotes

    @Override
    public void loadInfo(PreparedStatement stmt, Stop po) throws Exception {

        ResultSet rs = null;
        boolean hasBagTag = hasBagTag();
        try {
        	if(hasBagTag){
                // Six counts are appended after the base columns in a fixed order. Generated and
                // processed come from packing notes of this stop, with processed meaning status
                // code 30. Received and sorted come from pickup-stop tags, and to-be-returned and
                // sorted come from stop tags, where sorted means status 1.
                String LOAD_BAGTAG = 
                		"select A.stop_id, A.routecontrol_id, A.routestop_id, A.customer_link_id, A.stopnumber, A.arrivaltime " +
                        " , A.departuretime, A.travelminutes, A.visitminutes, A.routelistinstructions, A.systemuser_id, A.timestamp " +
                        " , A.movedtostop_id, A.status, A.chargedeliveryfee, A.reasoncode_id, A.containerno, A.soilcountstartdate, A.inscanStartDate, A.services, A.deliverypoint_id, A.contactperson_id, A.stoptype, A.scrutinystatus, A.emailstatuscntusagerpt, A.pdfdoccntrpt" + 
                        " , A.UNLOADINGSTATUS, A.SORTINGSTATUS, " +
                        "(SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID ), " +
						"(SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID AND PN.STATUS_ID = (SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'PN' AND CODE = '30') ), " +
						"(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID), " +
						"(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID AND BT.STATUS = 1), " +
						"(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID), " + 
						"(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID AND BT.STATUS = 1) " +
                        "from STOP A where stop_id = ? ";
                
                // The caller's statement is closed and replaced, because the bag tag query selects
                // extra count columns. This method owns and closes whichever statement it ends up
                // using.
                DbUtils.close(stmt);
                stmt = Transaction.getConnection().prepareStatement(LOAD_BAGTAG);
        	}
        	
            int index = 1;

            Stop stop = (Stop) po;

            stmt.setLong(index, stop.getID());
            index++;
            rs = stmt.executeQuery();
            // A missing row is reported as a no-data-found SQLException rather than leaving the
            // stop half filled.
            if (!rs.next()) {
                throw new SQLException("", "",
                    ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // The first selected column is STOP_ID, which is already known from the bound
            // parameter, so reading starts at column 2. The order of the getters below must match
            // the select column order exactly.
            index = 2;

            long routeControlID = rs.getLong(index++);
            if (rs.wasNull()) {
                stop.setRouteControl(null);
            } else {
                stop.setRouteControl(new RouteControl(routeControlID));
            }

            long routeStopID = rs.getLong(index++);
            if (rs.wasNull()) {
                stop.setRouteStop(null);
            } else {
                stop.setRouteStop(new RouteStop(routeStopID));
            }

            long customerID = rs.getLong(index++);
            if (rs.wasNull()) {
                stop.setCustomer(null);
            } else {
                stop.setCustomer(new Customer(customerID));
            }

            stop.setStopNumber(rs.getInt(index++));
            stop.setArrivalTime(rs.getTime(index++));
            stop.setDepartureTime(rs.getTime(index++));
            stop.setTravelMinutes(rs.getInt(index++));
            stop.setVisitMinutes(rs.getInt(index++));
            stop.setRouteListInstructions(getStrFromReader(
                    rs.getCharacterStream(index++)));
            stop.setSystemUserID(rs.getLong(index++));
            stop.setTimestamp(rs.getTimestamp(index++));

            long moveToStopID = rs.getLong(index++);
            if (rs.wasNull()) {
                stop.setMoveToStop(null);
            } else {
                stop.setMoveToStop(new Stop(moveToStopID));
            }

            stop.setStatus(rs.getInt(index++));
            stop.setDeliveryFee(rs.getInt(index++));

            long reasonCodeID = rs.getLong(index++);
            if (rs.wasNull()) {
                stop.setReasonCode(null);
            } else {
                stop.setReasonCode(new ReasonCode(reasonCodeID));
            }

            stop.setContainerNumber(rs.getString(index++));
            stop.setSoilCountStartDate(rs.getTimestamp(index++));
            stop.setInscanStartDate(rs.getTimestamp(index++));
            stop.setServices(rs.getInt(index++));

            long deliveryPointID = rs.getLong(index++);
            if (rs.wasNull()) {
                stop.setDeliveryPoint(null);
            } else {
                stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID)); 
            }

            long contactPersonID = rs.getLong(index++);
            if (rs.wasNull()) {
                stop.setContactPerson(null);
            } else {
                stop.setContactPerson(new ContactPerson(contactPersonID));
            }

            // getInt returns 0 for SQL NULL, so wasNull is needed to tell an empty column apart
            // from a real 0.
            int stopType = rs.getInt(index++);
            if (rs.wasNull()) {
                // default stop type when the column is empty
                stop.setStopType(3);
            } else {
                stop.setStopType(stopType);
            }

            stop.setScrutinyStatus(rs.getInt(index++));
            stop.setEmailStatusCNTUsageRpt(rs.getInt(index++));
            String pdfDocCntRpt = rs.getString(index++);
            // When the column is NULL, the existing value on the stop is kept rather than cleared.
            if (!rs.wasNull())
            	stop.setPdfDocCntRpt(pdfDocCntRpt);
            
            if(hasBagTag){
            	stop.setUnloadingStatus(rs.getInt(index++));
            	stop.setSortingStatusBag(rs.getInt(index++));
            	
            	stop.setNoOfBagsGenerated(rs.getInt(index++));
            	stop.setNoOfBagsProcessed(rs.getInt(index++));
            	// For example, 10 generated and 7 processed gives 3 not processed. The counts come
            	// straight from the database and are not clamped.
            	stop.setNoOfBagsNotProcessed(stop.getNoOfBagsGenerated() - stop.getNoOfBagsProcessed());
            	
            	stop.setNoOfBagsReceived(rs.getInt(index++));
            	stop.setNoOfBagsSorted(rs.getInt(index++));
            	stop.setNoOfBagsToSort(stop.getNoOfBagsReceived() - stop.getNoOfBagsSorted());
            	
            	stop.setNoOfBagsToBeReturned(rs.getInt(index++));
            	stop.setNoOfBagsToBeReturnedSorted(rs.getInt(index++));
            	// This overwrites the value set from received minus sorted, so after loading the
            	// stop only holds the to-be-returned difference.
            	stop.setNoOfBagsToSort(stop.getNoOfBagsToBeReturned() - stop.getNoOfBagsToBeReturnedSorted());
            }
        } finally {
        	// Close failures are only logged, so they never hide an exception thrown from the try
        	// block.
        	try{
        		DbUtils.close(rs, stmt);
        	}catch(Exception e){
        		ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        	}
        }
    }

    @Override
    public void loadDetails(Stop stop) throws ServerArchipelException {

        if (stop.getMoveToStop() != null) {
            loadInfo(stop.getMoveToStop());
            getRouteControlInfo(stop.getMoveToStop().getRouteControl());
        }

        // Always looked up by stop id, independent of the move-to link loaded above.
        stop.setMoveOutStop(getMoveOutStop(stop.getID()));
        if (stop.getMoveOutStop() != null) {
            getRouteControlInfo(stop.getMoveOutStop().getRouteControl());
        }

        pdCustomer.loadCustomerShortInfo(stop.getCustomer());

        if (stop.getDeliveryPoint() != null) {
            genericLoadInfo(stop.getDeliveryPoint());
        } else {
            // Without a delivery point, the customer's visit address is fetched and loaded
            // instead. This assumes the stop has a customer and that the lookup returns a numeric
            // value, because a null result or a null customer fails here.
            long visitAddressID = 
                ((BigDecimal) HelperService.getObjectByCode(
                    "CUSTOMER", "VISITADDRESS_ID", 1, new String[] {
                        "CUSTOMER_ID" }, new Object[] {
                            Long.valueOf(stop.getCustomer().getID()) })).longValue();
            stop.getCustomer().setVisitAddress(new Address(visitAddressID));
            genericLoadInfo(stop.getCustomer().getVisitAddress());
        }

        if (stop.getContactPerson() != null) {
            genericLoadInfo(stop.getContactPerson());
        }

        //Load the RouteStopCode only when route sorting is active and the route code check setting asks for it
        if (stop.getRouteStop() != null) {
            boolean hasROUTESORTING = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTESORTING);
            int ssRouteCodeCheck = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");
            // Both conditions are required, the module and setting value 2, before the route stop
            // code query runs.
            if (hasROUTESORTING && ssRouteCodeCheck == 2) {
                stop.setRouteStopCode(getRouteStopCode(stop.getRouteStop().getID()));
            }
        }
        // GPS data is loaded only when the Android route assistant module is present and the
        // capture setting is 2.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTANDROID) && (systemSettingsAndModulesMgr.getIntSettingValue("CAPTUREGPSLOCATION") == 2)) {
        	stop.setStopGPSDataList(pdStopGPSData.loadStopGPSData(stop.getID()));
        }
        
        if (stop.getReasonCode() != null) {
        	// The id-only reason code is replaced by a fully loaded instance with its description.
        	stop.setReasonCode(pdReasonCode.getReasonCodeAndDesc(stop.getReasonCode().getID()));
        }
        
        // Invoices are only looked up when settlement is active and both keys for the query exist.
        if (systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE") && stop.getRouteControl() != null &&
                stop.getCustomer() != null) {
            
            int noOfInvoices = getNumberOfInvoiceHeadersForStopAndCustomer(stop.getRouteControl().getID(), stop.getCustomer().getID());
            stop.setNoOfInvoices(noOfInvoices);
            
            List<InvoiceHeader> invoiceHeaderList = getInvoiceHeaderForStopAndCustomer(stop.getRouteControl().getID(), stop.getCustomer().getID());
            if (invoiceHeaderList != null) {
                // Cast to ArrayList; this requires the returned list to be an ArrayList, otherwise
                // a ClassCastException is thrown.
                stop.setInvoiceHeaders((ArrayList) invoiceHeaderList);
            }
        }
    }

    /**
     * Binds parameters in column order for both insert and update. For a create, parameter 1 is
     * the new id. For an update, the stop id is bound last, for the WHERE clause. The statement's
     * placeholders must follow this order.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po,
            long sysUserID, boolean createOperation) throws Exception {

        long id = 0;
        int index = 1;

        Stop stop = (Stop) po;

        if (createOperation) {
            // The id is taken from the table sequence before the insert and written back to the
            // object, so callers see it even though it is also returned.
            id = getTableNextID(Transaction.getConnection(), "STOP");
            stmt.setLong(index++, id);
            po.setID(id);

            // If the routeStop has a container number, set it also at the stop
            if (stop.getRouteStop() != null && stop.getRouteStop().getContainerNumber() != null) {
                stop.setContainerNumber(stop.getRouteStop().getContainerNumber());
            } else {
                stop.setContainerNumber(null);
            }
        }

        if (stop.getRouteControl() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, stop.getRouteControl().getID());
        }
        index++;

        if (stop.getRouteStop() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, stop.getRouteStop().getID());
        }
        index++;

        if (stop.getCustomer() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, stop.getCustomer().getID());
        }
        index++;

        stmt.setInt(index++, stop.getStopNumber());
        stmt.setTime(index, stop.getArrivalTime());
        index++;
        stmt.setTime(index, stop.getDepartureTime());
        index++;
        stmt.setInt(index++, stop.getTravelMinutes());
        stmt.setInt(index++, stop.getVisitMinutes());

        if (stop.getRouteListInstructions() != null) {
            stmt.setCharacterStream(index++,
                    new StringReader(stop.getRouteListInstructions()),
                    stop.getRouteListInstructions().length());
        } else {
            stmt.setNull(index++, Types.CLOB);
        }

        stmt.setLong(index++, sysUserID);
        // The timestamp is always the current server time, not the value held on the stop.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (stop.getMoveToStop() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, stop.getMoveToStop().getID());
        }

        stmt.setInt(index++, stop.getStatus());
        stmt.setInt(index++, stop.getDeliveryFee());

        if (stop.getReasonCode() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, stop.getReasonCode().getID());
        }
        index++;

        stmt.setString(index++, stop.getContainerNumber());
        stmt.setTimestamp(index++, stop.getSoilCountStartDate());
        stmt.setTimestamp(index++, stop.getInscanStartDate());
        stmt.setInt(index++, stop.getServices());

        if (stop.getDeliveryPoint() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, stop.getDeliveryPoint().getID());
        }
        index++;

        if (stop.getContactPerson() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, stop.getContactPerson().getID());
        }
        index++;

        stmt.setInt(index++, stop.getStopType());
        stmt.setInt(index++, stop.getScrutinyStatus());
        stmt.setInt(index++, stop.getEmailStatusCNTUsageRpt());
        if (stop.getPdfDocCntRpt() == null) {
            stmt.setNull(index++, Types.VARCHAR);
        } else {
            stmt.setString(index++, stop.getPdfDocCntRpt());
        }

        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // Only an update can match zero rows. It is reported as no data found, while create
        // returns the new id and store returns 0.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "",
                ExceptionHandlerServer.NO_DATA_FOUND);
        }
        
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, Stop po, long sysUserID)
            throws Exception {

        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, Stop po, long sysUserID)
            throws Exception {

        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Maps sortable or filterable property names to SQL column expressions. Names with the r, rc,
     * povh, emp and rs prefixes only work in queries that join those aliases. Unknown names throw
     * IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {

        if (property.equals("routeControl")) {
            return "A.ROUTECONTROL_ID";
        }
        else if (property.equals("customer")) {
            return "A.CUSTOMER_LINK_ID";
        }
        else if (property.equals("status")) {
            return "A.STATUS";
        }
        else if (property.equals("routeStop")) {
            return "A.ROUTESTOP_ID";
        }
        else if (property.equals("departureTime")) {
            return "A.DEPARTURETIME";
        }
        else if (property.equals("routeListInstructions")) {
            return "A.ROUTELISTINSTRUCTIONS";
        }
        else if (property.equals("arrivalTime")) {
            return "A.ARRIVALTIME";
        }
        else if (property.equals("departureTime")) {
            return "A.DEPARTURETIME";
        }
        else if (property.equals("visitMinutes")) {
            return "A.VISITMINUTES";
        }
        else if (property.equals("soilcountstartdate")) {
            return "A.SOILCOUNTSTARTDATE";
        }
        else if (property.equals("inscanStartDate")) {
            return "A.INSCANSTARTDATE";
        }
        else if(property.equals("stopNumber")){
        	return "A.STOPNUMBER";
        }
        else if("routeNumber".equals(property))
        {
        	return "r.routenumber";
        }
        else if("routeDescription".equals(property))
        {
        	return "r.description";
        }
        else if("drivingDayDescription".equals(property))
        {
        	return "r.DRIVINGDAY_ID";
        }
        else if("drivingDate".equals(property))
        {
        	return "rc.drivingdate";
        }
        else if("reasoncodeDesc".equals(property))
        {
        	// Builds a description sub-select in the current session language instead of returning
        	// a plain column.
        	return getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID","reasoncode",String.valueOf(getSession().getCurrentLanguage().getID()));
        }
        else if("povhVisitDate".equals(property))
        {
        	return "povh.visitdatetime";
        }
        else if("povhBarcode".equals(property))
        {
        	return "povh.barcode";
        }
        else if("povhIsScanned".equals(property))
        {
        	return " povh.scanned";
        }
        else if("driverName".equals(property))
        {
        	return "emp.name";
        }
        else if ("routeStopType".equals(property)) {
            return "rs.stoptype";
        }

        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Memoises packing-note existence per customer and delivery point in the caller's map. The key
     * leaves out route and date, so the map must only be shared across calls for one route and
     * driving date.
     */
    private boolean arePackingNotesForCustomerRouteDate(long customerID, long routeID, Date drivingDate, HashMap<String, Boolean> hmCustPN, long deliverypointID) throws ServerArchipelException {


    	// The key is formed by string concatenation, for example customer 12 and delivery point 0
    	// give "12*0".
    	if (hmCustPN.containsKey(String.valueOf(customerID+"*"+deliverypointID))) {
    		return hmCustPN.get(String.valueOf(customerID+"*"+deliverypointID));
    	} else {
	    	boolean result = pdPackingNote.arePackingNotesForCustomerRouteDate(customerID, routeID, drivingDate, false, deliverypointID);
	    	hmCustPN.put(String.valueOf(customerID+"*"+deliverypointID), result);
	        return result;
    	}
    }
}
