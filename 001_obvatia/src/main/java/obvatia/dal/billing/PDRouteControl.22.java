package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {
    @Override
    public List<RouteControl> getRouteControls(List<Long> rcList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<RouteControl> result = new ArrayList<RouteControl>();
        // Column order here is fixed. Each read further down takes the next index, so adding,
        // removing or moving a column shifts every later read.
        String sqlStatement = "select A.ROUTECONTROL_ID,\r\n" +
            "       A.ORIGINALDRIVINGDATE,\r\n" +
            "       A.DRIVINGDATE,\r\n" +
            "       A.EXPORTDATE,\r\n" +
            "       A.PACKINGSTATUS,\r\n" +
            "       A.POCKETPCSTATUS,\r\n" +
            "       A.SOILCOUNTSTATUS,\r\n" +
            "       A.SETTLEMENTSTATUS,\r\n" +
            "       A.STRAIGHTEVENRETURNSTATUS,\r\n" +
            "       A.INVOICESGENERATED,\r\n" +
            "       A.SORTINGSTATUS,\r\n" +
            "       A.OPTIMIZINGSTATUS,\r\n" +
            "       A.STARTTIME,\r\n" +
            "       A.RETURNTIME,\r\n" +
            "       A.BULKPUTUPFIRSTTIMESTAMP,\r\n" +
            "       T.TRUCK_ID,\r\n" +
            "       T.CODE,\r\n" +
            "       T.DESCRIPTION,\r\n" +
            "       A.PLANT_ID,\r\n" +
            "       P.CODE,\r\n" +
            "       P.NAME,\r\n" +
            "       PAD.ADDRESS_ID,\r\n" +
            "       PAD.STREET,\r\n" +
            "       PAD.ZIPCODE,\r\n" +
            "       PAD.CITY,\r\n" +
            "       PAD.STATE,\r\n" +
            "       PAD.COUNTY,\r\n" +
            "       PAD.STREET2,\r\n" +
            "       PAD.HOUSENUMBER,\r\n" +
            "       PAD.HOUSENUMBEREXT,\r\n" +
            "       PAD.LATITUDE,\r\n" +
            "       PAD.LONGITUDE,\r\n" +
            "       RCD.EMPLOYEE_ID,\r\n" +
            "       RCD.EMPLOYEENUMBER,\r\n" +
            "       RCD.NAME,\r\n" +
            "       MD.MOBILEDEVICE_ID,\r\n" +
            "       MD.CODE,\r\n" +
            "       MD.DESCRIPTION,\r\n" +
            "       R.ROUTE_ID,\r\n" +
            "       R.ROUTENUMBER,\r\n" +
            "       R.ROUTECODE,\r\n" +
            "       R.DRIVINGDAY_ID,\r\n" +
            "       R.DAYSBEFORETOGENERATEGARMDELN,\r\n" +
            "       R.PRINTPICKLISTRSC,\r\n" +
            "       R.PUTUPREPORTROUTESTOP,\r\n" +
            "       R.SPLITPERPACKINGDEPT,\r\n" +
            "       R.PUTUPREPORTPERCUSTOMER,\r\n" +
            "       R.PUTUPREPORTPERROUTE,\r\n" +
            "       R.PUTUPREPORTPERDEPOT, \r\n" +
            "       R.PRINTORDERFORM,\r\n" +
            "       R.PRINTSOILTICKET,\r\n" +
            "       R.SPAREROUTE,\r\n" +
            "       R.STARTTIME,\r\n" +
            "       R.ENDTIME,\r\n" +
            "       DS.DELIVERYSCHEME_ID,\r\n" +
            "       DS.CODE,\r\n" +
            "       DS.FREQUENCY,\r\n" +
            "       DS.OFFSETWEEK,\r\n" +
            "       DS.DEFAULTDELIVERYSCHEME,\r\n" +
            "       RD.EMPLOYEE_ID,\r\n" +
            "       RD.EMPLOYEENUMBER,\r\n" +
            "       RD.NAME,\r\n" +
            "       D.DEPOT_ID,\r\n" +
            "       D.CODE,\r\n" +
            "       D.DESCRIPTION,\r\n" +
            "       DAD.ADDRESS_ID,\r\n" +
            "       DAD.STREET,\r\n" +
            "       DAD.ZIPCODE,\r\n" +
            "       DAD.CITY,\r\n" +
            "       DAD.STATE,\r\n" +
            "       DAD.COUNTY,\r\n" +
            "       DAD.STREET2,\r\n" +
            "       DAD.HOUSENUMBER,\r\n" +
            "       DAD.HOUSENUMBEREXT,\r\n" +
            "       DAD.LATITUDE,\r\n" +
            "       DAD.LONGITUDE,\r\n" +
            "       RCE.TAXSTATUS,\r\n" +
            "       case\r\n" +
            "         when exists (select 1\r\n" +
            "                 from STOP ST\r\n" +
            "                where ST.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" +
            "                  and ST.STATUS not in (?, ?, ?)\r\n" +
            "                  and ST.STOPTYPE <> ?) then\r\n" +
            "          'N'\r\n" +
            "         else\r\n" +
            "          'Y'\r\n" +
            "       end ONLYPICKUPSTOPS,\n"+
            "       A.BULKPUTUPFIRSTTIMESTAMP, A.BULKPUTUPLASTTIMESTAMP, A.BULKPUTUPSYSTEMUSER_ID ";
            
            // Optional column blocks are appended in the order bag tag, combined route logistics,
            // UNF custom. The mapping loop reads them in that same order, and each block is only
            // present when its flag is set, so both places must check the same flags.
            if(hasBagTag()){
                // The unloading status of the whole route control is 1 when no stop has a status
                // other than 1, and 3 when no stop has a status other than 3; otherwise it is 2. A
                // route control with no stops gets 1 because the first count is 0.
                sqlStatement += ",\r\n" + "(select case\n" + 
                "         when (select count(*)\n" + 
                "                  from stop s\n" + 
                "                 where s.unloadingstatus <> 1\n" + 
                "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" + 
                "          1\n" + 
                "          when (select count(*)\n" + 
                "                  from stop s\n" + 
                "                 where s.unloadingstatus <> 3\n" + 
                "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" + 
                "          3\n" + 
                "          else\n" + 
                "          2\n" + 
                "       end from dual)  ";
                
                // Same three-way rule as the unloading status, applied to the stop sorting status.
                sqlStatement += "," + "(select case\n" + 
                "         when (select count(*)\n" + 
                "                  from stop s\n" + 
                "                 where s.sortingstatus <> 1\n" + 
                "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" + 
                "          1\n" + 
                "          when (select count(*)\n" + 
                "                  from stop s\n" + 
                "                 where s.sortingstatus <> 3\n" + 
                "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" + 
                "          3\n" + 
                "          else\n" + 
                "          2\n" + 
                "       end from dual)  ";
                
                // Counts bags generated for the route control through its packing notes. Extra
                // bags ('N' excluded) are left out of both this count and the processed count, so
                // the two can be subtracted.
                sqlStatement += "," +"(select count(bt.bagtag_id)\n" + 
                "  from bagtag bt, packingnote pn\n" + 
                " where bt.packingnote_id = pn.packingnote_id\n" + 
                "   and pn.routecontrol_id = A.routecontrol_id and bt.extrabag = 'N')  ";
                
                sqlStatement += "," +"(select count(bt.bagtag_id)\n" + 
                "  from bagtag bt, packingnote pn\n" + 
                " where bt.packingnote_id = pn.packingnote_id\n" + 
                "   and pn.routecontrol_id = A.routecontrol_id\n" + 
                "   and pn.status_id = (select status_id\n" + 
                "                         from status\n" + 
                "                        where statustype = 'PN'\n" + 
                "                          and code = '30') and bt.extrabag = 'N')  ";
                
                // The four counts below have no placeholders, so they do not change the order in
                // which parameters are bound.
                sqlStatement += ",(select count(*)\n" + 
                "  from bagtag bt, stop s\n" + 
                " where bt.pickupstop_id = s.stop_id\n" + 
                "   and s.routecontrol_id = A.routecontrol_id)  ";
                
                sqlStatement += ",(select count(*)\n" + 
                "  from bagtag bt, stop s\n" + 
                " where bt.pickupstop_id = s.stop_id\n" + 
                "   and s.routecontrol_id = A.routecontrol_id\n" + 
                "   and bt.status = 1)  ";
                
                sqlStatement += ",(select count(*)\n" + 
                "  from bagtag bt, stop s\n" + 
                " where bt.stop_id = s.stop_id\n" + 
                "   and s.routecontrol_id = A.routecontrol_id)  ";
                
                sqlStatement += ",(select count(*)\n" + 
                "  from bagtag bt, stop s\n" + 
                " where bt.stop_id = s.stop_id\n" + 
                "   and s.routecontrol_id = A.routecontrol_id\n" + 
                "   and bt.status = 1)";
            }
            // These columns carry aliases so they can be told apart from the base columns with the
            // same names. They are read by mapResultSetForCombineRouteLogistics, starting at the
            // index where the bag tag block ends.
            if(hasCombinedRouteLogistics()){
                sqlStatement += ",\r\n" + 
                        "\t RCEI.MAINROUTECONTROL_ID RCEIMR," + 
                        "    MRC.DRIVINGDATE, " + 
                        "\t MRC.PLANT_ID MRCPLANTID," + 
                        "    MRCP.CODE MRPC,  " + 
                        "\t RRCEI.ROUTE_ID RRCEIROUTEID," + 
                        "    RRCEI.STARTTIME RRCEISTARTTIME," + 
                        "    RRCEI.ENDTIME RRCEIENDTIME," + 
                        "    TMRC.TRUCK_ID TMRCTRUCKID," + 
                        "    TMRC.CODE TMRTRUCKCODE," + 
                        "   MRD.EMPLOYEE_ID MRDE," + 
                        "    MRD.EMPLOYEENUMBER MRDENR," + 
                        "    MRD.NAME MRDEN," + 
                        "   MRDM.MOBILEDEVICE_ID MRDMM," + 
                        "    MRDM.CODE MRDMC," + 
                        "    MRDM.DESCRIPTION MRDMD, " + 
                        "\t REI.ROUTE_ID REIROUTEID, " + 
                        "\t REI.MAINROUTE_ID REIMAINROUTEID, " + 
                        "\t REI.MAINROUTESTARTDATE REIMAINROUTESTARTDATE," + 
                        "    RREI.PLANT_ID RREIPLANTID," + 
                        "   MRP.CODE MPC, " + 
                        "\t RREI.STARTTIME RREISTARTTIME," + 
                        "    RREI.ENDTIME RREIENDTIME,  " + 
                        "\t TREI.TRUCK_ID TREITRUCKID,  " + 
                        "\t TREI.CODE TREICODE,  " + 
                        "\t EREI.EMPLOYEE_ID EREIEMPLOYEEID,  " + 
                        "\t EREI.EMPLOYEENUMBER EREIEMPLOYEENUMBER,  " + 
                        "\t EREI.NAME EREINAME,  " + 
                        "\t MDREI.MOBILEDEVICE_ID MDREIMOBILEDEVICEID," + 
                        "    MDREI.CODE MDREICODE,  " + 
                        "\t MDREI.DESCRIPTION MDREIDESCRIPTION," + 
                        "    (case when exists" + 
                        "           (select 1" + 
                        "              from ROUTECONTROLEXTRAINFO RCEI" + 
                        "             where RCEI.MAINROUTECONTROL_ID = A.ROUTECONTROL_ID) then 'Y'" + 
                        "          else" + 
                        "           case when exists (select 1" + 
                        "                     \t\t\t\t \tfrom ROUTEEXTRAINFO REI" + 
                        "                    \t\t\t\t\t where REI.MAINROUTE_ID = A.ROUTE_ID and REI.MAINROUTESTARTDATE < A.DRIVINGDATE) then 'Y' else 'N'" + 
                        "           end" + 
                        "     end) as MAINROUTE ";
            }
            if (hasUNFCUSTOM()) {
                sqlStatement += ", RCE.FINALIZATIONSTATUS ";
            }
        // RCE is outer joined, so TAXSTATUS is null when the route control has no extra info row.
        // The mapping loop uses that null to decide whether to create a RouteControlExtraInfo.
        sqlStatement +=  " from ROUTECONTROL A\r\n" +
            "  left outer join ROUTECONTROLEXTRAINFO RCE\r\n" +
            "    on RCE.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" +
            "  join PLANT P\r\n" +
            "    on P.PLANT_ID = A.PLANT_ID\r\n" +
            "  left outer join ADDRESS PAD\r\n" +
            "    on PAD.ADDRESS_ID = P.ADDRESS_ID\r\n" +
            "  left outer join ROUTE R\r\n" +
            "    on A.ROUTE_ID = R.ROUTE_ID\r\n" +
            "  left outer join DELIVERYSCHEME DS\r\n" +
            "    on DS.DELIVERYSCHEME_ID = R.DELIVERYSCHEME_ID\r\n" +
            "  left outer join EMPLOYEE RD\r\n" +
            "    on RD.EMPLOYEE_ID = R.DRIVER_ID\r\n" +
            "  left outer join EMPLOYEE RCD\r\n" +
            "    on RCD.EMPLOYEENUMBER = A.DRIVERNUMBER\r\n" +
            "   and RCD.PLANT_ID = A.PLANT_ID\r\n" +
            "  left outer join DEPOT D\r\n" +
            "    on D.DEPOT_ID = R.DEPOT_ID\r\n" +
            "  left outer join ADDRESS DAD\r\n" +
            "    on DAD.ADDRESS_ID = D.ADDRESS_ID\r\n" +
            "  left outer join MOBILEDEVICE MD\r\n" +
            "    on MD.MOBILEDEVICE_ID = RCD.MOBILEDEVICE_ID\r\n" +
            "  left outer join TRUCK T\r\n" +
            "    on (T.CODE = A.TRUCKCODE and T.PLANT_ID = A.PLANT_ID)";
            // These joins must match the columns added in the combined route logistics select
            // block above. The select list and the FROM clause are both built under the same flag.
            if(hasCombinedRouteLogistics()){
                sqlStatement += " left outer join ROUTECONTROLEXTRAINFO RCEI\r\n" + 
                                "    on RCEI.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" + 
                                "  left outer join ROUTECONTROL MRC\r\n" + 
                                "    on MRC.ROUTECONTROL_ID = RCEI.MAINROUTECONTROL_ID\r\n" + 
                                "\t left outer join ROUTE RRCEI\r\n" + 
                                "  \ton RRCEI.ROUTE_ID = MRC.ROUTE_ID" +
                                "\t left outer join TRUCK TMRC\r\n" + 
                                "  \ton MRC.TRUCKCODE = TMRC.CODE" + 
                                "  left outer join EMPLOYEE MRD\r\n" + 
                                "    on MRD.EMPLOYEENUMBER = MRC.DRIVERNUMBER\r\n" + 
                                "  left outer join MOBILEDEVICE MRDM\r\n" + 
                                "    on MRDM.MOBILEDEVICE_ID = MRD.MOBILEDEVICE_ID\r\n" + 
                                "  left outer join ROUTEEXTRAINFO REI\r\n" + 
                                "    on A.ROUTE_ID = REI.ROUTE_ID\r\n" + 
                                "  left outer join ROUTE RREI\r\n" + 
                                "    on REI.MAINROUTE_ID = RREI.ROUTE_ID\r\n" + 
                                "  left outer join TRUCK TREI\r\n" + 
                                "    on RREI.TRUCK_ID = TREI.TRUCK_ID\r\n" + 
                                "  left outer join EMPLOYEE EREI\r\n" + 
                                "    on RREI.DRIVER_ID = EREI.EMPLOYEE_ID\r\n" + 
                                "  left outer join MOBILEDEVICE MDREI\r\n" + 
                                "    on EREI.MOBILEDEVICE_ID = MDREI.MOBILEDEVICE_ID\r\n" + 
                                "  left outer join PLANT MRCP\r\n" + 
                                "    on MRCP.PLANT_ID = RRCEI.PLANT_ID\r\n" + 
                                "  left outer join PLANT MRP\r\n" + 
                                "    on MRP.PLANT_ID = RREI.PLANT_ID\r\n";
            }
        // The loop below binds one long for each id in rcList, so this condition must contain
        // exactly rcList.size() placeholders.
        sqlStatement += " where " + prepareConditionsForSqlInSplitted("A.ROUTECONTROL_ID", rcList.size());
        try {
            stmt = con.prepareStatement(sqlStatement);
            // The placeholders of the ONLYPICKUPSTOPS subquery come before the WHERE clause in the
            // SQL text, so they are bound first. Parameter index 5 is therefore the first route
            // control id.
            int index = 1;
            // parameters of the ONLYPICKUPSTOPS subquery: excluded stop statuses and stop type
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 4);
            stmt.setInt(index++, 2);
            // Ids are bound in list order, starting right after the four subquery parameters.
            for (int i = 0; i < rcList.size(); i++) {
                stmt.setLong(index++, rcList.get(i));
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Resets the column position for each row. All reads below advance it, including
                // reads from the skipped branches.
                index = 1;
                RouteControl routeControl = new RouteControl(rs.getLong(index++)); // RouteControlID
                routeControl.setOriginalDrivingDate(rs.getDate(index++)); // Original
                                                                          // DrivingDate
                routeControl.setDrivingDate(rs.getDate(index++)); // DrivingDate
                routeControl.setExportDate(rs.getDate(index++)); // ExportDate
                routeControl.setPackingstatus(rs.getInt(index++)); // PackingStatus
                routeControl.setPocketPCStatus(rs.getInt(index++)); // PocketPCStatus
                routeControl.setSoilcountstatus(rs.getInt(index++)); // SoilCount
                                                                     // Status
                routeControl.setSettlementstatus(rs.getInt(index++)); // Settlement
                                                                      // Status
                routeControl.setStraightEvenReturnStatus(rs.getInt(index++)); // StraightEvenReturnStatus
                routeControl.setInvoicesGenStatus(rs.getInt(index++)); // InvoicesStatus
                routeControl.setSortingStatus(rs.getInt(index++)); // SortingStatus
                routeControl.setOptimizingStatus(rs.getInt(index++)); // OptimizingStatus
                routeControl.setStartTime(rs.getTime(index++)); // StartTime
                routeControl.setReturnTime(rs.getTime(index++)); // ReturnTime
                routeControl.setBulkPutUpFirstTimestamp(rs.getTimestamp(index++)); // BulkPutUpFirstTimestamp
                // Truck, driver, route driver and depot are outer joined, so their id can be null.
                // When an id is null, the reads of that block are skipped by moving the index
                // forward by the number of columns the block holds.
                long truckID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    routeControl.setTruck(new Truck(truckID)); // Truck
                    routeControl.getTruck().setCode(rs.getString(index++)); // Truck
                                                                            // Code
                    routeControl.getTruck().setDescription(rs.getString(index++)); // Truck
                                                                                   // Description
                }
                else {
                    // Skips truck code and description.
                    index = index + 2;
                }
                // Plant is an inner join, so the plant is always set. The plant address is outer
                // joined, but it is created without a null check; getLong returns 0 for a null id.
                routeControl.setPlant(new Plant(rs.getLong(index++))); // PlantID
                routeControl.getPlant().setCode(rs.getString(index++)); // PlantCode
                routeControl.getPlant().setName(rs.getString(index++)); // PlantName
                routeControl.getPlant().setAddress(new Address(rs.getLong(index++))); // PlantAddressID
                routeControl.getPlant().getAddress().setStreet(rs.getString(index++)); // street
                routeControl.getPlant().getAddress().setZipCode(rs.getString(index++)); // zipCode
                routeControl.getPlant().getAddress().setCity(rs.getString(index++)); // city
                routeControl.getPlant().getAddress().setState(rs.getString(index++)); // state
                routeControl.getPlant().getAddress().setCounty(rs.getString(index++)); // county
                routeControl.getPlant().getAddress().setStreet2(rs.getString(index++)); // street2
                routeControl.getPlant().getAddress().setHouseNr(rs.getLong(index++)); // houseNumber
                routeControl.getPlant().getAddress().setHouseNrExt(rs.getString(index++)); // houseNumberExt
                routeControl.getPlant().getAddress().setLatitude(rs.getString(index++)); // latitude
                routeControl.getPlant().getAddress().setLongitude(rs.getString(index++)); // longitude
                // RCD is joined on driver number and plant, and MD is joined through RCD. Because
                // of that, the mobile device columns can only be non-null when a driver row
                // exists.
                long employeeID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    routeControl.setDriver(new Employee(employeeID)); // DriverID
                    routeControl.getDriver().setEmployeeNumber(rs.getLong(index++)); // DriverEmployeeNumber
                    routeControl.getDriver().setName(rs.getString(index++)); // DriverName
                    long mobileDeviceID = rs.getLong(index++); // MobileID
                    if (!rs.wasNull()) {
                        routeControl.getDriver().setMobileDevice(new MobileDevice(mobileDeviceID));
                        routeControl.getDriver().getMobileDevice().setCode(rs.getString(index++)); // MobileDevice
                                                                                                   // Code
                        routeControl.getDriver().getMobileDevice().setDescription(rs.getString(index++)); // MobileDevice
                                                                                                          // Description
                    }
                    else {
                        // Skips mobile device code and description.
                        index = index + 2;
                    }
                }
                else {
                    // Skips employee number, name, mobile device id, code and description: 5
                    // columns.
                    index = index + 5;
                }
                // The route is outer joined but is always created. getLong and getInt return 0 for
                // null columns, so a missing route gives id 0 with default values.
                routeControl.setRoute(new Route(rs.getLong(index++))); // RouteID
                routeControl.getRoute().setRouteNumber(rs.getInt(index++)); // RouteNumber
                routeControl.getRoute().setRouteCode(rs.getString(index++)); // RouteCode
                routeControl.getRoute().setDrivingDay(new Day(rs.getLong(index++))); // DrivingDayID
                routeControl.getRoute().setDaysBeforeToGenerateGarmDelN(rs.getInt(index++)); // DaysBeforeToGenerateGarmDelN
                routeControl.getRoute().setPrintPickListRSC("Y".equals(rs.getString(index++))); // PrintPickListRSC
                routeControl.getRoute().setPutUpReportPerRouteStop(rs.getInt(index++)); // PutUpReportRouteStop
                routeControl.getRoute().setSplitPerPackingDept("Y".equals(rs.getString(index++))); // SplitPerPackingDept
                routeControl.getRoute().setPutUpReportPerCustomer(rs.getInt(index++)); // PutUpReportPerCustomer
                routeControl.getRoute().setPutUpReportPerRoute("Y".equals(rs.getString(index++))); // PutUpReportPerRoute
                routeControl.getRoute().setPutUpReportPerDepot("Y".equals(rs.getString(index++))); // PutUpReportPerDepot
                routeControl.getRoute().setPrintOrderForm(rs.getInt(index++)); // PrintOrderForm
                routeControl.getRoute().setPrintSoilTicket("Y".equals(rs.getString(index++))); // PrintSoilTicket
                routeControl.getRoute().setSpareRoute("Y".equals(rs.getString(index++))); // SpareRoute
                routeControl.getRoute().setStartTime(rs.getTime(index++)); // StartTime
                routeControl.getRoute().setEndTime(rs.getTime(index++)); // EndTime
                routeControl.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(index++))); // DeliverySchemeID
                routeControl.getRoute().getDeliveryScheme().setCode(rs.getString(index++)); // DeliverySchemeCode
                routeControl.getRoute().getDeliveryScheme().setFrequency(rs.getInt(index++)); // Frequency
                routeControl.getRoute().getDeliveryScheme().setOffsetWeek(rs.getInt(index++)); // OffsetWeek
                routeControl.getRoute().getDeliveryScheme().setDefault("Y".equals(rs.getString(index++))); // DefaultDeliveryScheme
                // Shares the route control's Plant instance rather than reading a separate route
                // plant.
                routeControl.getRoute().setPlant(routeControl.getPlant()); // Route
                                                                           // Plant
                long routeEmployeeID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    routeControl.getRoute().setDriver(new Employee(routeEmployeeID)); // RouteDriverID
                    routeControl.getRoute().getDriver().setEmployeeNumber(rs.getLong(index++)); // RouteDriverEmployeeNumber
                    routeControl.getRoute().getDriver().setName(rs.getString(index++)); // RouteDriverName
                }
                else {
                    // Skips route driver employee number and name.
                    index = index + 2;
                }
                long depotID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    routeControl.getRoute().setDepot(new Depot(depotID)); // DepotID
                    routeControl.getRoute().getDepot().setCode(rs.getString(index++)); // DepotCode
                    routeControl.getRoute().getDepot().setDescription(rs.getString(index++)); // DepotDescription
                    long addressID = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        routeControl.getRoute().getDepot().setAddress(new Address(addressID)); // DepotAddressID
                        routeControl.getRoute().getDepot().getAddress().setStreet(rs.getString(index++)); // street
                        routeControl.getRoute().getDepot().getAddress().setZipCode(rs.getString(index++)); // zipCode
                        routeControl.getRoute().getDepot().getAddress().setCity(rs.getString(index++)); // city
                        routeControl.getRoute().getDepot().getAddress().setState(rs.getString(index++)); // state
                        routeControl.getRoute().getDepot().getAddress().setCounty(rs.getString(index++)); // county
                        routeControl.getRoute().getDepot().getAddress().setStreet2(rs.getString(index++)); // street2
                        routeControl.getRoute().getDepot().getAddress().setHouseNr(rs.getLong(index++)); // houseNumber
                        routeControl.getRoute().getDepot().getAddress().setHouseNrExt(rs.getString(index++)); // houseNumberExt
                        routeControl.getRoute().getDepot().getAddress().setLatitude(rs.getString(index++)); // latitude
                        routeControl.getRoute().getDepot().getAddress().setLongitude(rs.getString(index++)); // longitude
                    }
                    else {
                        // Skips the 10 depot address fields, from street through longitude.
                        index = index + 10;
                    }
                }
                else {
                    // Skips depot code, description, address id and the 10 address fields: 3 + 10
                    // = 13 columns.
                    index = index + 13;
                }
                // A null TAXSTATUS means no RCE row was joined. In that case no extra info object
                // is created here.
                int taxStatus = rs.getInt(index++);
                if (!rs.wasNull()) {
                    routeControl.setRouteControlExtraInfo(new RouteControlExtraInfo(routeControl.getID()));
                    routeControl.getRouteControlExtraInfo().setTaxStatus(taxStatus);
                }
                // The subquery yields 'N' when the route control has a stop whose status is not 1,
                // 2 or 4 and whose type is not 2, and 'Y' otherwise.
                routeControl.setHasOnlyPickStops("Y".equals(rs.getString(index++))); // OnlyPickupStops
                // This reads the same BULKPUTUPFIRSTTIMESTAMP column again. It sets the same value
                // that was read earlier in the row.
                routeControl.setBulkPutUpFirstTimestamp(rs.getTimestamp(index++)); // BulkPutUpFirstTimestamp
                routeControl.setBulkPutUpLastTimestamp(rs.getTimestamp(index++)); // BulkPutUpLastTimestamp
                routeControl.setBulkPutUpUserID(rs.getLong(index++)); // BulkPutUpUserID
                if(hasBagTag()){
                    routeControl.setUnloadingStatus(rs.getInt(index++));
                    routeControl.setSortingStatusBag(rs.getInt(index++));
                    routeControl.setNoOfBagsGenerated(rs.getInt(index++));
                    routeControl.setNoOfBagsProcessed(rs.getInt(index++));
                    // Derived, not selected. For example, 10 generated and 7 processed gives 3 not
                    // processed.
                    routeControl.setNoOfBagsNotProcessed(routeControl.getNoOfBagsGenerated() - routeControl.getNoOfBagsProcessed());                   
                    routeControl.setNoOfBagsReceived(rs.getInt(index++));
                    routeControl.setNoOfBagsSorted(rs.getInt(index++));
                    // Bags received at pickup stops minus those with status 1. For example, 12
                    // received and 9 sorted gives 3 to sort.
                    routeControl.setNoOfBagsToSort(routeControl.getNoOfBagsReceived() - routeControl.getNoOfBagsSorted());                    
                    routeControl.setNoOfBagsToBeReturned(rs.getInt(index++));
                    routeControl.setNoOfBagsToBeReturnedSorted(rs.getInt(index++));
                    // Bags tied to delivery stops minus those with status 1. For example, 5 to be
                    // returned and 2 sorted gives 3 still to sort.
                    routeControl.setNoOfBagsToBeReturnedToSort(routeControl.getNoOfBagsToBeReturned() - routeControl.getNoOfBagsToBeReturnedSorted());
                }
                
                if(hasCombinedRouteLogistics()){
                    // Returns the next unread column position so that the UNF custom column, read
                    // after it, lines up.
                    index = mapResultSetForCombineRouteLogistics(routeControl, rs, index); 
                }
                
                if (hasUNFCUSTOM()) {
                    // The extra info object may already exist from a non-null tax status. It is
                    // created here only when it is missing, so the tax status set earlier is not
                    // overwritten.
                    if(routeControl.getRouteControlExtraInfo() == null){
                        routeControl.setRouteControlExtraInfo(new RouteControlExtraInfo(routeControl.getID()));
                    }
                    routeControl.getRouteControlExtraInfo().setFinalizationStatus(rs.getInt(index++));
                }
                result.add(routeControl);
            }
        }
        catch (SQLException ex) {
            // If handle returns normally, the method goes on to return whatever rows were mapped
            // before the error.
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            // The result set and statement are closed here. The connection comes from Transaction
            // and is not closed in this method.
            DbUtils.close(rs, stmt);
        }
        return result;
    }

}
