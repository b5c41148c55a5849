package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.RouteControlRADownload;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;

import org.springframework.stereotype.Repository;

/**
 * Data access for route controls.
 */
@Repository
public final class PDRouteControl extends PersistenceDelegate<obvatia.bl.billing.RouteControl> implements IPDRouteControl{

    /**
     * Loads the routecontrol for the given route and date. If not found,
     * then null is returned.
     */
    @Override
    @SuppressWarnings("null")
    public RouteControl getRouteControlForRouteAndDate(
            final long routeID, 
            final Date deliveryDate,
            boolean excludeCompletedRouteControl,
            boolean excludeInvoicedRouteControl,
            boolean loadRouteControlRADownload) throws ServerArchipelException
    {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            // The CTE keeps, for each route control, only the download rows with the latest
            // STARTDOWNLOADTIMESTAMP. If two rows share that maximum, the left join yields more
            // than one row, and only the first is read below.
            String sqlStatement = loadRouteControlRADownload?
                    "with RCRAD_MAX as\r\n" + 
                    " (select RCRAD.ROUTECONTROL_ID,\r\n" + 
                    "         RCRAD.STARTDOWNLOADTIMESTAMP,\r\n" + 
                    "         RCRAD.ENDDOWNLOADTIMESTAMP\r\n" + 
                    "    from ROUTECONTROLRADOWNLOAD RCRAD\r\n" + 
                    "   where RCRAD.STARTDOWNLOADTIMESTAMP =\r\n" + 
                    "         (select max(STARTDOWNLOADTIMESTAMP)\r\n" + 
                    "            from ROUTECONTROLRADOWNLOAD\r\n" + 
                    "           where ROUTECONTROL_ID = RCRAD.ROUTECONTROL_ID))" : "";
            // The column order of this select must match the read order of the rs.get calls below
            // exactly. Adding, removing or reordering a column means moving every read that
            // follows it.
            sqlStatement += "select " +
                           "RC.ROUTECONTROL_ID, " +
                           " RC.ROUTE_ID, " +
                           " RC.ROUTELISTPRINTED, " +
                           " RC.SOILTICKETSPRINTED, " +
                           " RC.INVOICESGENERATED, " +
                           " RC.SOILCOUNTSTATUS, " +
                           " RC.SETTLEMENTSTATUS, " +
                           " RC.PACKINGSTATUS, " +
                           " RC.ORIGINALDRIVINGDATE, " +
                           " RC.DRIVINGDATE, " +
                           " RC.PACKINGDAY_ID, "+
                           " RC.OVERAGEAMOUNT, " +
                           " RC.VOUCHERAMOUNT, " +
                           " RC.TOTALCASHCOLLECTED, " +
                           " RC.TOTALCODDELAYED, " +
                           " RC.TOTALCODPAYTHISAMNT, " +
                           " RC.TOTALCODUNDELIVERED, " +
                           "RC.TOTALCODPLUSADJ, " +
                           " RC.TOTALCODMINUSADJ, " +
                           " RC.TOTALCODPREBILLED, " +
                           " RC.TOTALCHARGECOLLECTIONS, " +
                           " RC.TOTALCHARGEPAYTHISAMNT, "+
                               "RC.TOTALCHARGEUNDELIVERED, " +
                               " RC.TOTALCHARGEPLUSADJ, " +
                               " RC.TOTALCHARGEMINUSADJ, " +
                               " RC.TOTALCHARGEPREBILLED, " +
                               " RC.RETURNTIME, "+
                               "RC.RETURNDATE, " +
                               " RC.STARTTIME, " +
                               " RC.LOADINGDOCK, " +
                               " RC.PACKINGDEADLINE, " +
                               " RC.SYSTEMUSER_ID, " +
                               " RC.TIMESTAMP, " +
                               " RC.PLANT_ID, " +
                               " CURRENCY.DECIMALS, " +
                               " CURRENCY.INVOICEAMOUNTDECIMALS, " +
                               " ROUTE.ROUTENUMBER, " +
                               " ROUTE.DESCRIPTION, " +
                               " DEPOT.DEPOT_ID, " +
                               " DEPOT.CODE, " +
                               " DEPOT.DESCRIPTION, " +
                               " RC.STRAIGHTEVENRETURNSTATUS, " +
                               " RC.POCKETPCSTATUS, "	+
                               "(select RI.TRUCKLOADSTATUS from ROUTECONTROLEXTRAINFO RI " + 
                               "where RI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID) " + 
                               (loadRouteControlRADownload ? ", RCRAD_MAX.STARTDOWNLOADTIMESTAMP, RCRAD_MAX.ENDDOWNLOADTIMESTAMP " : "") + 
                               " from ROUTECONTROL RC " +
                               " join PLANT on RC.PLANT_ID = PLANT.PLANT_ID " +
                               " join COUNTRY on PLANT.COUNTRY_ID = COUNTRY.COUNTRY_ID " +
                               " join CURRENCY on COUNTRY.DEFAULTCURRENCY_ID = CURRENCY.CURRENCY_ID " +
                               " join ROUTE on ROUTE.ROUTE_ID = RC.ROUTE_ID " +
                               " left outer join DEPOT on DEPOT.DEPOT_ID = ROUTE.DEPOT_ID " +
                               (loadRouteControlRADownload ? " left join RCRAD_MAX on RCRAD_MAX.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" : "") + 
                               " where RC.ROUTE_ID = ? " +
                               "   and RC.DRIVINGDATE = ? " +
                               (excludeInvoicedRouteControl ? " and RC.INVOICESGENERATED != 3" : "") +
                               (excludeCompletedRouteControl ? " and RC.SETTLEMENTSTATUS  != 3" : "");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeID);
            // The second placeholder is the last parameter, so idx is not incremented here.
            stmt.setDate(idx,  deliveryDate);
            rs = stmt.executeQuery();
            // When no row matches, the method returns null. Only the first matching row is used.
            if(!rs.next())
                return null;
            idx = 1;
            RouteControl routecontrol = new RouteControl(rs.getLong(idx ++));
            routecontrol.setRoute(new Route(rs.getLong(idx ++)));
            routecontrol.setRouteListPrinted("Y".equals(rs.getString(idx ++)));
            routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(idx ++)));
            routecontrol.setInvoicesGenStatus(rs.getInt(idx ++));
            routecontrol.setSoilcountstatus(rs.getInt(idx ++));
            routecontrol.setSettlementstatus(rs.getInt(idx ++));
            routecontrol.setPackingstatus(rs.getInt(idx ++));
            routecontrol.setOriginalDrivingDate(rs.getDate(idx ++));
            routecontrol.setDrivingDate(rs.getDate(idx ++));
            // A null PACKINGDAY_ID falls back to Day(1) so the packing day is never left unset.
            long packingDayID = rs.getLong(idx ++);
            if (!rs.wasNull())
                routecontrol.setPackingDay(new Day(packingDayID));
            else
                routecontrol.setPackingDay(new Day(1L));
            routecontrol.setOverageAmount(rs.getDouble(idx ++));
            routecontrol.setVoucherAmount(rs.getDouble(idx ++));
            routecontrol.setTotalCashCollected(rs.getDouble(idx ++));
            routecontrol.setTotalCodDelayed(rs.getDouble(idx ++));
            routecontrol.setTotalCodPayThisAmnt(rs.getDouble(idx ++));
            routecontrol.setTotalCodUndelivered(rs.getDouble(idx ++));
            routecontrol.setTotalCodPlusAdj(rs.getDouble(idx ++));
            routecontrol.setTotalCodMinusAdj(rs.getDouble(idx ++));
            routecontrol.setTotalCodPreBilled(rs.getDouble(idx ++));
            routecontrol.setTotalChargeCollections(rs.getDouble(idx ++));
            routecontrol.setTotalChargePayThisAmnt(rs.getDouble(idx ++));
            routecontrol.setTotalChargeUndelivered(rs.getDouble(idx ++));
            routecontrol.setTotalChargePlusAdj(rs.getDouble(idx ++));
            routecontrol.setTotalChargeMinusAdj(rs.getDouble(idx ++));
            routecontrol.setTotalChargePreBilled(rs.getDouble(idx ++));
            routecontrol.setReturnTime(rs.getTime(idx ++));
            routecontrol.setReturnDate(rs.getDate(idx ++));
            routecontrol.setStartTime(rs.getTime(idx ++));
            routecontrol.setLoadingDock(rs.getString(idx ++));
            routecontrol.setPackingDeadline(rs.getTime(idx ++));
            routecontrol.setSystemUserID(rs.getLong(idx ++));
            routecontrol.setTimestamp(rs.getTimestamp(idx ++));
            Plant plant = new Plant(rs.getLong(idx ++));
            Country country = new Country();
            Currency currency = new Currency();
            currency.setDecimals(rs.getInt(idx++));
            currency.setInvoiceAmountDecimals(rs.getInt(idx++));
            country.setDefaultCurrency(currency);
            plant.setCountry(country);
            routecontrol.setPlant(plant);
            routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));
            routecontrol.getRoute().setDescription(rs.getString(idx++));
            long depotID = rs.getLong(idx ++);
            if(!rs.wasNull()) {
               routecontrol.getRoute().setDepot(new Depot(depotID));
               routecontrol.getRoute().getDepot().setCode(rs.getString(idx ++));
               routecontrol.getRoute().getDepot().setDescription(rs.getString(idx ++));
            } else {
                // Keeps the column index in step when DEPOT_ID is null: DEPOT.CODE and
                // DEPOT.DESCRIPTION are skipped so that STRAIGHTEVENRETURNSTATUS is still read
                // from its own position.
                idx += 2;
            }
            
            routecontrol.setStraightEvenReturnStatus(rs.getInt(idx++));
            routecontrol.setPocketPCStatus(rs.getInt(idx++));
            // TRUCKLOADSTATUS comes from a scalar subquery, so it is null when no
            // ROUTECONTROLEXTRAINFO row exists; the extra info object is only created when a row
            // was found.
            int truckLoadStatus = rs.getInt(idx++);
            if (!rs.wasNull()) {
                routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo());
                routecontrol.getRouteControlExtraInfo().setTruckLoadStatus(truckLoadStatus);
            }

            // The two timestamps are the last columns and exist only when the CTE was joined. Both
            // are null if the route control has no download rows.
            if (loadRouteControlRADownload) {
                routecontrol.setRouteControlRADownload(new RouteControlRADownload());
                routecontrol.getRouteControlRADownload().setStartDownloadTimestamp(rs.getTimestamp(idx++));
                // This is the last column read, so idx is not incremented.
                routecontrol.getRouteControlRADownload().setEndDownloadTimestamp(rs.getTimestamp(idx));
            }
            
            return routecontrol;
        }
        catch(SQLException e)
        {
            // If the handler returns instead of throwing, the caller receives null, just as when
            // no row is found.
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        } 
    }
    
    /**
     * Loads the route control for the given route number, driving date
     * and plant.
     */
    @Override
    public RouteControl getRouteControlForRouteNumberAndDate(
            final String plantCode,
            final int routeNumber,
            final Date drivingDate) throws ServerArchipelException
    {
        RouteControl routeControl = null;
        Connection con = Transaction.getConnection();
        String sqlStatement = ""; 
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            // The columns of getRouteControlColumnsForSQL() are read by createRouteControlObject,
            // and the columns added here are read afterwards in this exact order. The EMPLOYEE and
            // ROUTECONTROLEXTRAINFO joins supply the E. and RCE. columns used in that shared list.
            sqlStatement = "select " + getRouteControlColumnsForSQL() + ", " +
                            "\t\t\tCURRENCY.DECIMALS, " + 
                            " \t\t\tCURRENCY.INVOICEAMOUNTDECIMALS, " + 
                            " \t\t\tR.DESCRIPTION, " + 
                            " \t\t\tR.DAYSBEFORETOGENERATEGARMDELN, " + 
                            " \t\t\tDEPOT.DEPOT_ID, " + 
                            " \t\t\tDEPOT.CODE, " + 
                            " \t\t\tDEPOT.DESCRIPTION " + 
                            " from ROUTECONTROL RC " + 
                            " join PLANT P on RC.PLANT_ID = P.PLANT_ID " + 
                            " join COUNTRY on P.COUNTRY_ID = COUNTRY.COUNTRY_ID " + 
                            " join CURRENCY on COUNTRY.DEFAULTCURRENCY_ID = CURRENCY.CURRENCY_ID " +
                            " join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID " +
                            " left outer join DEPOT on DEPOT.DEPOT_ID = R.DEPOT_ID " +
                            " left outer join EMPLOYEE E on R.DRIVER_ID = E.EMPLOYEE_ID and R.PLANT_ID = E.PLANT_ID " +
                            " left outer join ROUTECONTROLEXTRAINFO RCE on RC.ROUTECONTROL_ID = RCE.ROUTECONTROL_ID " +
                            "where P.CODE = ? " +
                            "  and R.ROUTENUMBER = ? " +
                            "  and RC.DRIVINGDATE = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, plantCode);
            stmt.setInt(2, routeNumber);
            stmt.setDate(3, drivingDate);
            rs = stmt.executeQuery();
            if(rs.next())
            {
                int index = 1;
                routeControl = new RouteControl();
                // The returned index points to the first column after the shared list, which is
                // CURRENCY.DECIMALS.
                index = createRouteControlObject(rs, routeControl, index);
                Country country = new Country();
                Currency currency = new Currency();
                currency.setDecimals(rs.getInt(index++));
                currency.setInvoiceAmountDecimals(rs.getInt(index++));
                country.setDefaultCurrency(currency);
                routeControl.getPlant().setCountry(country);
                routeControl.getRoute().setDescription(rs.getString(index++));
                routeControl.getRoute().setDaysBeforeToGenerateGarmDelN(rs.getInt(index++));
                long depotID = rs.getLong(index ++);
                // When DEPOT_ID is null, the depot columns that follow are not read. This is
                // harmless here because they are the last columns.
                if(!rs.wasNull()) 
                {
                     routeControl.getRoute().setDepot(new Depot(depotID));
                     routeControl.getRoute().getDepot().setCode(rs.getString(index ++));
                     routeControl.getRoute().getDepot().setDescription(rs.getString(index));
                }
            }
        }
        catch(Exception e)
        {
            // Any exception is passed to the handler; if the handler returns, the result is null.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return routeControl;
    }    
    
    private static String getRouteControlColumnsForSQL() {
        // The RCE, R and E aliases must be defined by every query that uses this list. The literal
        // "1" is a second packing day column that createRouteControlObject reads.
        return "RC.ROUTECONTROL_ID, " +
                           "RC.ROUTE_ID, " +
                           "RC.ROUTELISTPRINTED, " +
                           "RC.SOILTICKETSPRINTED, " +
                           " RC.INVOICESGENERATED, " +
                           " RC.SOILCOUNTSTATUS, " +
                           " RC.SETTLEMENTSTATUS, " +
                           " RC.PACKINGSTATUS, " +
                           " \t\t\tRC.ORIGINALDRIVINGDATE, " +
                           " RC.DRIVINGDATE, " +
                           "RC.PACKINGDAY_ID, "+
                           "1, "+
                           "RC.OVERAGEAMOUNT, " +
                           "RC.VOUCHERAMOUNT, " +
                           "RC.TOTALCASHCOLLECTED, " +
                           "RC.TOTALCODDELAYED, " +
                           " \t\t\tRC.TOTALCODPAYTHISAMNT, " +
                           "RC.TOTALCODUNDELIVERED, " +
                           "RC.TOTALCODPLUSADJ, " +
                           "RC.TOTALCODMINUSADJ, " +
                           "RC.TOTALCODPREBILLED, " +
                           "RC.TOTALCHARGECOLLECTIONS, " +
                           " \t\t\tRC.TOTALCHARGEPAYTHISAMNT, "+
                               "RC.TOTALCHARGEUNDELIVERED, " +
                               "RC.TOTALCHARGEPLUSADJ, " +
                               "RC.TOTALCHARGEMINUSADJ, " +
                               "RC.TOTALCHARGEPREBILLED, " +
                               " \t\t\tRC.RETURNTIME, "+
                               "RC.RETURNDATE, " +
                               "RC.STARTTIME, " +
                               "RC.LOADINGDOCK, " +
                               "RC.PACKINGDEADLINE, " +
                               "RC.SYSTEMUSER_ID, " +
                               "RC.TIMESTAMP, " +
                               "RC.PLANT_ID, " +
                               " \t\t\tRC.STRAIGHTEVENRETURNSTATUS, " +
                               " RC.POCKETPCSTATUS, " + 
                               "RCE.TAXSTATUS, RCE.FINALIZATIONSTATUS, " +
                               "R.ROUTENUMBER, R.DRIVER_ID, E.MOBILEDEVICE_ID ";
    }
    
    /**
     * Fills the route control from the columns of getRouteControlColumnsForSQL(),
     * starting at the given index, and returns the index of the next column.
     */
    private static int createRouteControlObject(ResultSet rs, RouteControl routeControl, int index) throws SQLException {
        routeControl.setID(rs.getLong(index++));
        routeControl.setRoute(new Route(rs.getLong(index++)));
        routeControl.setRouteListPrinted("Y".equals(rs.getString(index++)));
        routeControl.setSoilTicketPrinted("Y".equals(rs.getString(index++)));
        routeControl.setInvoicesGenStatus(rs.getInt(index++));
        routeControl.setSoilcountstatus(rs.getInt(index++));
        routeControl.setSettlementstatus(rs.getInt(index++));
        routeControl.setPackingstatus(rs.getInt(index++));
        routeControl.setOriginalDrivingDate(rs.getDate(index++));
        routeControl.setDrivingDate(rs.getDate(index++));
        long firstPackingDayID = rs.getLong(index ++);
        if (!rs.wasNull())
            routeControl.setPackingDay(new Day(firstPackingDayID));
        // The literal 1 selected after PACKINGDAY_ID lands here, so when PACKINGDAY_ID is null the
        // packing day is Day(1); when it is present, the literal 1 overrides it, because this
        // second read is never null.
        long secondPackingDayID = rs.getLong(index ++);
        if (!rs.wasNull())
            routeControl.setPackingDay(new Day(secondPackingDayID));
        routeControl.setOverageAmount(rs.getDouble(index++));
        routeControl.setVoucherAmount(rs.getDouble(index++));
        routeControl.setTotalCashCollected(rs.getDouble(index++));
        routeControl.setTotalCodDelayed(rs.getDouble(index++));
        routeControl.setTotalCodPayThisAmnt(rs.getDouble(index++));
        routeControl.setTotalCodUndelivered(rs.getDouble(index++));
        routeControl.setTotalCodPlusAdj(rs.getDouble(index++));
        routeControl.setTotalCodMinusAdj(rs.getDouble(index++));
        routeControl.setTotalCodPreBilled(rs.getDouble(index++));
        routeControl.setTotalChargeCollections(rs.getDouble(index++));
        routeControl.setTotalChargePayThisAmnt(rs.getDouble(index++));
        routeControl.setTotalChargeUndelivered(rs.getDouble(index++));
        routeControl.setTotalChargePlusAdj(rs.getDouble(index++));
        routeControl.setTotalChargeMinusAdj(rs.getDouble(index++));
        routeControl.setTotalChargePreBilled(rs.getDouble(index++));
        // Return time, start time and packing deadline are set only when they are not null, so
        // values already present on the object are kept for null columns.
        Time time = rs.getTime(index++);
        if(!rs.wasNull())
            routeControl.setReturnTime(time);
        routeControl.setReturnDate(rs.getDate(index++));
        time = rs.getTime(index++);
        if (!rs.wasNull())
            routeControl.setStartTime(time);
        routeControl.setLoadingDock(rs.getString(index++));
        Time packingDate = rs.getTime(index++);
        if(!rs.wasNull())
            routeControl.setPackingDeadline(packingDate);
        routeControl.setSystemUserID(rs.getLong(index++));
        routeControl.setTimestamp(rs.getTimestamp(index++));
        Plant plant = new Plant(rs.getLong(index++));
        routeControl.setPlant(plant);
        routeControl.setStraightEvenReturnStatus(rs.getInt(index++));
        routeControl.setPocketPCStatus(rs.getInt(index++));

        // The extra info is keyed by the route control ID that was read first.
        RouteControlExtraInfo routeControlExtraInfo = new RouteControlExtraInfo(routeControl.getID());
        routeControlExtraInfo.setTaxStatus(rs.getInt(index++));
        routeControlExtraInfo.setFinalizationStatus(rs.getInt(index++));
        routeControl.setRouteControlExtraInfo(routeControlExtraInfo);
        
        routeControl.getRoute().setRouteNumber(rs.getInt(index++));
        // A null DRIVER_ID or MOBILEDEVICE_ID is read as 0 by getLong, so a driver and a device
        // object are always created, possibly with ID 0.
        routeControl.getRoute().setDriver(new Employee(rs.getLong(index++)));
        routeControl.getRoute().getDriver().setMobileDevice(new MobileDevice(rs.getLong(index++)));
        
        return index;
    }
    
    @Override
    public void lockRouteControl(long routeControlID) throws ServerArchipelException
    {
        // An empty suffix leaves "for update" with the database's default wait behaviour.
        lockRouteControl(routeControlID, "");
    }
    
    @Override
    public void lockRouteControl(long routeControlID, String waitForLock) throws ServerArchipelException
    {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // Row locks taken by "for update" last until the surrounding transaction ends, so the
            // lock is held after this method returns. The result set itself is not needed.
            String sqlStatement = "select ROUTECONTROL_ID from ROUTECONTROL " +
            					"where ROUTECONTROL_ID = ? for update " + waitForLock;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            stmt.executeQuery();
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Checks whether the route control has a packing note, other than the given one,
     * in the status selected by the flags.
     */
    @Override
    public boolean hasRouteControlPackingNotes(long routeControlID, long packingNoteID, boolean isDeliveryNote, boolean isPackingNote, long internalBUId) 
                    throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        String sqlStatement = "";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try 
        {
            sqlStatement = "select distinct P.PACKINGNOTE_ID from PACKINGNOTE P, ROUTECONTROL R, STATUS S ";
            if(isDeliveryNote)
            {
                // Delivery notes are checked against status code 30 and take precedence over
                // isPackingNote when both flags are set. With neither flag set, codes 10 and 20
                // are checked.
                sqlStatement += "where S.STATUSTYPE = 'PN' and S.CODE ='30' and ";
            }
            else if(isPackingNote)
            {
                sqlStatement += "where S.STATUSTYPE = 'PN' and S.CODE ='10' and ";    
            }
            else
            {
                sqlStatement += "where S.STATUSTYPE = 'PN' and (S.CODE = '10' or S.CODE = '20') and ";
            }
            sqlStatement += "P.STATUS_ID = S.STATUS_ID " +
                              "and P.ROUTECONTROL_ID = R.ROUTECONTROL_ID and ";                       
            // The business unit filter and its second parameter are added only for IDs greater
            // than 0, so 0 or a negative value means no filter.
            sqlStatement += "R.ROUTECONTROL_ID = ? " + (internalBUId > 0 ? " and P.INTERNALPROCESSINGBU_ID = ? " : ""); 
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            if(internalBUId > 0){
            	stmt.setLong(2, internalBUId);
            }
            rs = stmt.executeQuery();
            while(rs.next())
            {
                long packnoteID = rs.getLong(1);
                // The given packing note is excluded, so the result says whether any other note in
                // these statuses exists. Pass an ID that matches no note to count all of them.
                if(packnoteID != packingNoteID)
                {
                    return true;
                }
            }
            return false;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // On a handled error the method reports that no packing notes were found.
            return false;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    
    @Override
    public void updateStatusOfRouteControlAfterProcessingNote(PackingNote pn) throws ServerArchipelException
    {
        // Delegates with false as the second argument.
        this.updateStatusOfRouteControlAfterProcessingNote(pn, false);
    }
    
}
