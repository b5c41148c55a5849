package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl
{
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private IPDInvoiceHeader pdInvoiceHeader;

    /********************* CheckIn related methods ********************/


    @Override
    public List<RouteControl> getRoutesForCheckInScreen(SelectionCriteria conditions)
            throws ServerArchipelException
    {
        List<RouteControl> ret = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
            long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", ServerSessionMgr.getCurrentSession().getLocale());
            
            // At least one selection is required because the statement always appends " and " plus
            // the generic where clause; with no conditions that clause would be empty and the SQL
            // invalid.
            if (conditions == null || conditions.getConditions() == null
                    || conditions.getConditions().isEmpty())
            {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }
            int idx = 1;
            con = Transaction.getConnection();
            String sqlStatement = "SELECT " +
                                        "A.ROUTECONTROL_ID,\n" +
                                        "       A.drivingdate,\n" +
                                        "       A.originaldrivingdate,\n" +
                                        "       r.ROUTE_ID,\n" +
                                        (hasUNFCUSTOM ? "r.routecode, \n" : "" ) +
                                        "       r.routenumber,\n" +
                                        "       r.DESCRIPTION,\n" +
                                        "       emp.employee_id,\n" +
                                        "       emp.employeenumber driverNumber,\n" +
                                        "       emp.name driverName, "+
                                        "EMP.MOBILEDEVICE_ID, \n"+
                                        "       A.pocketpcstatus,\n" +
                                        "       A.settlementstatus,\n" +
                                        "       A.starttime,\n" +
                                        "       A.returntime,\n" +
                                        "       A.endmileage,\n" +
                                        "       A.startmileage,\n" +
                                        "       A.totalcodprebilled,\n" +
                                        "       A.totalchargeprebilled,\n" +
                                        "       A.totalcodplusadj,\n" +
                                        "       A.totalcodminusadj,\n" +
                                        "       A.totalchargeplusadj,\n" +
                                        "       A.totalchargeminusadj,\n" +
                                        "       A.totalcodpaythisamnt,\n" +
                                        "       A.totalchargepaythisamnt,\n" +
                                        "(select sum(IHE.OPENPAYMENTVALUEUSED)\n"+
                                        "          from INVOICEHEADER IH\n"+
                                        "          join INVOICEHEADEREXTRAINFO IHE\n"+
                                        "            on IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID\n"+
                                        "           and IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID) PAIDINADVANCEUSED," +
                                        // loss and ruin amount
                                        "(select sum(CASE\n"+
                                        "             WHEN il.adjustmentreason_id IS NULL THEN\n"+
                                        "              nvl(il.amount, 0)\n"+
                                        "             ELSE\n"+
                                        "              nvl(il.adjustedamount, 0)\n"+
                                        "           END) loss_ruin_amt\n"+
                                        "  from invoiceline il, invoiceheader ih\n"+
                                        " where il.invoiceheader_id = ih.invoiceheader_id\n"+
                                        "   and il.extend = 'Y'\n"+
                                        "   and il.invoicelinetype_id in (7, 9, 10)\n"+
                                        "   and ih.routecontrol_id =  A.ROUTECONTROL_ID) loss_ruin_amt, \n"+
                                        " (select sum(IH.CASHCOLLECTED)\r\n" + 
                                        "    from INVOICEHEADER IH\r\n" + 
                                        "   where IH.ORIGINALCOLLECTIONTYPE = 1\r\n" + 
                                        "     and IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" + 
                                        "     and IH.DOCUMENTTYPE = 1\r\n" + 
                                        "     and IH.STATUS_ID <> " + statusCancelledInvoiceID +") TOTALCASHCOLLECTED,\r\n"+
                                        " (select sum(IH.CASHCOLLECTED)\r\n" + 
                                        "    from INVOICEHEADER IH\r\n" + 
                                        "   where IH.ORIGINALCOLLECTIONTYPE = 2\r\n" + 
                                        "     and IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" + 
                                        "     and IH.DOCUMENTTYPE = 1\r\n" + 
                                        "     and IH.STATUS_ID <> " + statusCancelledInvoiceID + ") TOTALCHARGECOLLECTIONS," +
                                        "       A.totalcodundelivered,\n" +
                                        "       A.totalchargeundelivered,\n" +
                                        "       A.totalcoddelayed,\n" +
                                        "       A.voucheramount,\n" +
                                        "       A.safetyremarks,\n" +
                                        "       r.depot_id,\n" +
                                        "       DEPOT.Code,\n" +
                                        "       DEPOT.DESCRIPTION,\n" +
                                        "       r.DISTRICT_ID,\n" +
                                        "       DI.CODE,\n" +
                                        "       DI.DESCRIPTION,\n" +
                                        "       DP.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME,\n" +
                                        "       r.Truck_Id,\n" +
                                        "       TRUCK.Code,\n" +
                                        "       TRUCK.Description,\n" +
                                        "       r.routemanager_id, rm.employeenumber, rm.name,\n" +
                                        // subquery - get undelivered stops
                                        "       (select count (s.stop_id) from stop s where s.routecontrol_id = A.routecontrol_id and s.reasoncode_id is not null) undeliveredStops,\n" +
                                        // subquery - get no of transactions
                                        "       (select count(rt.routetransaction_id)\n"+
                                        "          from routetransaction rt, routetransactiontype rtt\n"+
                                        "         where rt.routecontrol_id = A.routecontrol_id\n"+
                                        "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n"+
                                        "           and rtt.routetransactioncategory_id <> 0) totalTransactions,\n"+
                                        // subquery - get transactions for approval
                                        "       (select count(rt.routetransaction_id)\n"+
                                        "          from routetransaction rt\n"+
                                        "         where rt.routecontrol_id = A.routecontrol_id\n"+
                                        "           and rt.approvalstatus = 0 ) transactionsForApproval,\n"+
                                        // subquery - get rejected transactions
                                        "       (select count(rt.routetransaction_id)\n"+
                                        "          from routetransaction rt\n"+
                                        "         where rt.routecontrol_id = A.routecontrol_id\n"+
                                        "           and rt.approvalstatus = 2) rejectedTransactions,\n"+
                                        // subquery - Invoice Line Adj transactions
                                        "       (select count(rt.routetransaction_id)\n"+
                                        "          from routetransaction rt, routetransactiontype rtt\n"+
                                        "         where rt.routecontrol_id = A.routecontrol_id\n"+
                                        "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n"+
                                        "           and rtt.routetransactioncategory_id = 1) invoiceLineAdjTransactions,\n"+
                                        // subquery - Order Transactions
                                        "       (select count(rt.routetransaction_id)\n"+
                                        "          from routetransaction rt, routetransactiontype rtt\n"+
                                        "         where rt.routecontrol_id = A.routecontrol_id\n"+
                                        "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n"+
                                        "           and rtt.routetransactioncategory_id = 2) ordersTransactions,\n"+
                                    
                                        // Driver's expenses
                                        "     A.expenseparking , A.expensetolls, A.expensefuel, A.expenserepair, A.expensefood, A.expenselodging, " +
                                        "A.SOILCOUNTSTATUS, A.RETURNSTATUS,\n" +
                                        "     A.systemuser_id, A.timestamp, RXI.ROUTECONTROL_ID, RXI.SOILCOUNTREVIEW, RXI.ARDEBTREVIEW, RXI.INVOICEADJUSTMENTREVIEW, " +
                                        "RXI.WEARERMAINTENANCEREVIEW, RXI.CONTACTSREVIEW, RXI.NEXTROUTEREVIEW, RXI.TAXSTATUS\n" +
                                        "  FROM ROUTECONTROL A\n" +
                                        "       left outer join (select A2.routecontrol_ID,\n" +
                                        "              coalesce((select e.employee_id from employee e where e.plant_id = A2.plant_id and e.employeenumber=A2.drivernumber),\n" +
                                        "                       (select min(e.employee_id) from employee e where e.employeenumber=A2.drivernumber),\n" +
                                        "                       (select r.driver_id from route r where r.route_id=A2.route_id)) emp_id\n" +
                                        "                      from routecontrol A2 ) x left outer join employee emp on x.emp_id = emp.employee_id \n" +
                                        "           on A.routecontrol_id = x.routecontrol_ID\n" +
                                        "     left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID \n" +
                                        "\t\t\tleft outer join ROUTECONTROLEXTRAINFO RXI on A.ROUTECONTROL_ID = RXI.ROUTECONTROL_ID, \n" +
                                        "    DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E, \n" +
                                        "    ROUTE r\n" +
                                        "      left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID\n" +
                                        "      left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n" +
                                        "      left outer join EMPLOYEE RM on r.ROUTEMANAGER_ID = RM.EMPLOYEE_ID\n" +
                                        " WHERE A.ROUTE_ID = r.ROUTE_ID\n" + // route id
                                        "   AND r.DISTRICT_ID = DI.DISTRICT_ID\n" + // districtcode
                                        "   and DI.DISTRICT_ID = DP.DISTRICT_ID\n" + // district manager name
                                        "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID\n" +
                                        "   and DP.Plant_Id = A.Plant_Id  \n";
            // A condition on "drivingDate" is pulled out of the criteria and bound first as a
            // truncated date, so it is removed here and must not be bound again by
            // doBindVariables.
            SelectionCriteria.ConditionObject co = conditions.getConditionForField("drivingDate");
            Date drivingDate = null;
            if (co != null)
            {
                drivingDate = (Date) co.value;
                sqlStatement += " and A.DRIVINGDATE = TRUNC( ? ) ";
                conditions.removeCondition(co);
            }

            // This relies on conditions still holding at least one entry after the driving date
            // was removed; criteria with only a driving date leave nothing after " and ".
            sqlStatement = sqlStatement.concat(" and " + getSQLWhere(conditions));
            sqlStatement = sqlStatement.concat(" ORDER BY r.ROUTENUMBER ");
            stmt = con.prepareStatement(sqlStatement);
            int startIndex = 1;
            if (co != null)
            {
                // Placeholder numbering starts at 1; when the driving date is present it takes
                // slot 1 and the generic conditions start at 2. Example: date plus two conditions
                // binds 1, 2, 3.
                stmt.setDate(startIndex++, drivingDate);
            }

            doBindVariables(startIndex, stmt, conditions);
            rs = stmt.executeQuery();
            ret = new ArrayList<RouteControl>();
            while (rs.next())
            {
                // Column reading is purely positional and must follow the exact order of the
                // select list above; adding or removing a column there shifts every later index.
                idx = 1;
                RouteControl rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));
                rc.setOriginalDrivingDate(rs.getDate(idx++));

                rc.setRoute(new Route(rs.getLong(idx++)));
                // The route code column is only selected when the UNFCUSTOM module is present, so
                // it is only read under the same flag to keep the remaining indexes aligned.
                if(hasUNFCUSTOM){
                    rc.getRoute().setRouteCode(rs.getString(idx++));
                }
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));
                // driver on route
                long id = rs.getLong(idx++);
                // When the resolved driver id is null the next three columns (number, name, mobile
                // device) are skipped by advancing the index, so later columns stay aligned.
                if (!rs.wasNull())
                {
                    rc.setDriver(new Employee(id));
                    rc.getDriver().setEmployeeNumber(rs.getLong(idx++));
                    rc.getDriver().setName(rs.getString(idx++));
                    long mobileDeviceId = rs.getLong(idx++);
                    if(!rs.wasNull()){
                        rc.getDriver().setMobileDevice(new MobileDevice(mobileDeviceId));
                    }
                }
                else
                {
                    rc.setDriver(null);
                    // Three increments match employeenumber, name and MOBILEDEVICE_ID, which are
                    // read in the other branch.
                    idx++;
                    idx++;
                    idx++;
                }

                rc.setPocketPCStatus(rs.getInt(idx++));

                rc.setSettlementstatus(rs.getInt(idx++));
                // Start and return times are read twice from the same column, once as a time and
                // once as a full timestamp, so each uses a saved index instead of idx++.
                int startTimeIndex = idx++;
                rc.setStartTime(rs.getTime(startTimeIndex));
                rc.setStartTimestamp(rs.getTimestamp(startTimeIndex));
                
                int returnTimeIndex = idx++;
                rc.setReturnTime(rs.getTime(returnTimeIndex));
                rc.setReturnTimestamp(rs.getTimestamp(returnTimeIndex));
                rc.setEndMileage(rs.getDouble(idx++));
                rc.setStartMileage(rs.getDouble(idx++));
                rc.setTotalCodPreBilled(rs.getDouble(idx++));
                rc.setTotalChargePreBilled(rs.getDouble(idx++));
                rc.setTotalCodPlusAdj(rs.getDouble(idx++));
                rc.setTotalCodMinusAdj(rs.getDouble(idx++));
                rc.setTotalChargePlusAdj(rs.getDouble(idx++));
                rc.setTotalChargeMinusAdj(rs.getDouble(idx++));
                rc.setTotalCodPayThisAmnt(rs.getDouble(idx++));
                rc.setTotalChargePayThisAmnt(rs.getDouble(idx++));
                // PAIDINADVANCEUSED and the other sum subqueries return null when no invoice
                // matches; getDouble turns that into 0.
                rc.setPaidInAdvanceUsed(rs.getDouble(idx++));
                rc.setLossAndRuinAmnt(rs.getDouble(idx++));
                rc.setTotalCashCollected(rs.getDouble(idx++));
                rc.setTotalChargeCollections(rs.getDouble(idx++));
                rc.setTotalCodUndelivered(rs.getDouble(idx++));
                rc.setTotalChargeUndelivered(rs.getDouble(idx++));
                rc.setTotalCodDelayed(rs.getDouble(idx++));
                rc.setVoucherAmount(rs.getDouble(idx++));
                rc.setSafetyRemarks(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    rc.getRoute().setDepot(new Depot(id));
                    rc.getRoute().getDepot().setCode(rs.getString(idx++));
                    rc.getRoute().getDepot().setDescription(rs.getString(idx++));
                }
                else
                {
                    rc.getRoute().setDepot(null);
                    // Two increments skip the depot code and description.
                    idx++;
                    idx++;
                }
                // District, district plant and district manager come from inner joins, so they are
                // always present and read without a null check.
                rc.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
                rc.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
                rc.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));
                rc.getRoute().getDistrictPlant().setEmployee(new Employee(rs.getLong(idx++)));
                rc.getRoute().getDistrictPlant().getEmployee().setEmployeeNumber(rs.getLong(idx++));
                rc.getRoute().getDistrictPlant().getEmployee().setName(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    rc.setDTOTruck(new DTOCodeDesc(id, rs.getString(idx++), rs.getString(idx++)));
                }
                else
                {
                    rc.setDTOTruck(null);
                    // Two increments skip the truck code and description.
                    idx++;
                    idx++;
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    rc.getRoute().setRouteManager(new Employee(id));
                    rc.getRoute().getRouteManager().setEmployeeNumber(rs.getLong(idx++));
                    rc.getRoute().getRouteManager().setName(rs.getString(idx++));
                }
                else
                {
                    rc.getRoute().setRouteManager(null);
                    // Two increments skip the route manager number and name.
                    idx++;
                    idx++;
                }
                // undelivered stops
                rc.setNoOfUndeliveredStops(rs.getInt(idx++));
                // no of transactions
                rc.setNoOfTotalTransactions(rs.getInt(idx++));
                // Transactions for Approval
                rc.setNoOfTransactionsForApproval(rs.getInt(idx++));
                // Rejected Transactions
                rc.setNoOfRejectedTransactions(rs.getInt(idx++));
                // Invoice Line Adj Transactions
                rc.setNoOfInvoiceLineAdjTransactions(rs.getInt(idx++));
                // Order Transactions
                rc.setNoOfOrderTransactions(rs.getInt(idx++));
                // Drivers expenses
                rc.setExpenseparking(rs.getDouble(idx++));
                rc.setExpensetolls(rs.getDouble(idx++));
                rc.setExpensefuel(rs.getDouble(idx++));
                rc.setExpenserepair(rs.getDouble(idx++));
                rc.setExpensefood(rs.getDouble(idx++));
                rc.setExpenselodging(rs.getDouble(idx++));
                // End of Driver's expenses
                rc.setSoilcountstatus(rs.getInt(idx++));
                rc.setReturnStatus(rs.getInt(idx++));
                rc.setSystemUserID(rs.getLong(idx++));
                rc.setTimestamp(rs.getTimestamp(idx++));

                // The extra info comes from a left outer join; with no matching row its id reads
                // as 0 and every review flag is false, since only "Y" counts as true.
                RouteControlExtraInfo routeControlExtraInfo = new RouteControlExtraInfo(rs.getLong(idx++));
                routeControlExtraInfo.setSoilCountReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setAccountsReceivableReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setInvoiceAdjustmentReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setWearerMaintenanceReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setContactsReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setNextRoutePreview("Y".equals(rs.getString(idx++)));
                // Last column, so idx is not advanced.
                routeControlExtraInfo.setTaxStatus(rs.getInt(idx));
 
                rc.setRouteControlExtraInfo(routeControlExtraInfo);
                // The invoice header totals are filled in here, and the following setters
                // overwrite the adjustment, pay-this and undelivered totals read from ROUTECONTROL
                // with the sums from the invoices.
                pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeaderForRouteCheckIn(rc);
                
                // These per-invoice sums take precedence over the stored ROUTECONTROL columns read
                // above.
                rc.setTotalCodPlusAdj(rc.getSumInvoicesTotalCODPlusAdj());
                rc.setTotalCodMinusAdj(rc.getSumInvoicesTotalCODMinusAdj());
                rc.setTotalChargePlusAdj(rc.getSumInvoicesTotalChargePlusAdj());
                rc.setTotalChargeMinusAdj(rc.getSumInvoicesTotalChargeMinusAdj());
                rc.setTotalCodPayThisAmnt(rc.getSumInvoicesCODPayThisAmnt());
                rc.setTotalChargePayThisAmnt(rc.getSumInvoicesChargePayThisAmnt());
                rc.setTotalCodUndelivered(rc.getSumInvoicesTotalCODUndelivered());
                rc.setTotalChargeUndelivered(rc.getSumInvoicesTotalChargeUndelivered());
                rc.setTotalCodDelayed(rc.getSumInvoicesTotalCODDelayed());
                
                
                ret.add(rc);
            }
        }
        catch (RuntimeException e)
        {
            // Runtime exceptions, including the IllegalArgumentException for missing selection,
            // propagate unchanged; only checked exceptions go to the server handler.
            throw e;
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // Returns null when a checked exception was handled before the list was created.
        return ret;
    }

    /**
     * Returns the employees for the route manager or district manager combo of the route check-in screen.
     * 
     * @param sc
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getCollectionForRouteDistrictManagerCombo(SelectionCriteria sc)
            throws ServerArchipelException
    {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String sqlStatement = "";
        try
        {
            // construct query
            int routeCheckInFilter = 0;
            int idx = 1;
            // routeCheckInFilter chooses the query: 1 lists route managers, 2 lists district
            // managers. The condition is removed so it is not turned into SQL.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("routeCheckInFilter");
            if (co != null)
            {
                routeCheckInFilter = ((Integer) co.value).intValue();
                sc.removeCondition(co);
            }
            // Any other value leaves the statement empty, which would fail when prepared.
            if (routeCheckInFilter == 1)
            {
                sqlStatement = "select distinct(RM.Employee_Id), RM.Employeenumber, RM.Name\n" +
                                    "  from ROUTECONTROL A, ROUTE R, EMPLOYEE RM \n" +
                                    " where A.ROUTE_ID = R.ROUTE_ID\n" +
                                    "  and  R.ROUTEMANAGER_ID = RM.EMPLOYEE_ID\n";
            }
            else if (routeCheckInFilter == 2)
            {
                sqlStatement = "select distinct(E.employee_id),  E.employeenumber, E.name\n" +
                                    "  from ROUTECONTROL A, DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E, ROUTE R" +
                                    "\n" +
                                    " where A.ROUTE_ID = R.ROUTE_ID \n" +
                                    "   and R.DISTRICT_ID = DI.DISTRICT_ID\n" +
                                    "   and DI.DISTRICT_ID = DP.DISTRICT_ID\n" +
                                    "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID\n" +
                                    "   and DP.Plant_Id = A.Plant_Id\n";
            }
            String sqlWhere = getSQLWhere(sc);
            // The where clause is appended and bound only when getSQLWhere returns non-null,
            // keeping placeholders and bound values in step.
            if (sqlWhere != null)
            {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null)
            {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList();
            idx = 1;
            Employee emp = null;
            while (rs.next())
            {
                idx = 1;
                emp = new Employee(rs.getLong(idx++));
                emp.setEmployeeNumber(rs.getLong(idx++));
                emp.setName(rs.getString(idx++));
                al.add(emp);

            }
        }
        catch (Exception e)
        {
            // Every exception, runtime ones included, is passed to the handler; the method returns
            // null if it does not rethrow.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns all customers visited at a Route Control list.  The customers
     * are NOT distinct the same customer can be returned multiple times
     * 
     * @param routeControlList List of Route Controls
     * @return ArrayList<Customer> customers
     */
    @Override
    public ArrayList<Customer> getAllCustomerForRC(List<RouteControl> routeControlList)
            throws ServerArchipelException
    {
        return getAllCustomerForRC(routeControlList, false);
    }
    /**
     * Returns all customers visited at a Route Control list
     * 
     * @param routeControlList List of Route Controls
     * @param distinct true -- the list contains ONLY distinct customers<br>
     *                 false -- the list contains customers but they may be duplicates<br>
     * @return ArrayList<Customer> customers
     */
    @Override
    public ArrayList<Customer> getAllCustomerForRC(List<RouteControl> routeControlList, boolean distinct)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> list = null;
        String sqlStatement = null;
        try
        {
            // A null or empty list returns null, not an empty list, and no query is run.
            if (routeControlList == null || routeControlList.isEmpty())
            {
                return list;
            }
            // With distinct the database removes duplicate customer ids; otherwise a customer is
            // returned once per stop.
            if (distinct)
            {
                sqlStatement =
                        "select distinct s.customer_link_id from stop s where s.status <> ? and s.routecontrol_id in \n";
            }
            else
            {
                sqlStatement = "select s.customer_link_id from stop s where s.status <> ? and s.routecontrol_id in \n";
            }
            // Route control ids are built into an IN list as literal text, e.g. ids 5, 8, 9 give
            // "(5, 8, 9)". The closing parenthesis is added on the element whose position equals
            // the list size.
            StringBuilder rcIDs = new StringBuilder("(");
            Iterator<RouteControl> it = routeControlList.iterator();
            int index = 1;
            while (it.hasNext())
            {
                RouteControl rc = it.next();
                ABSStringUtils.concatenateStringsToStringBuilder(rcIDs, new String[] { "" + rc.getID()
                        + (index == routeControlList.size() ? ")" : ", ") });
                index++;
            }
            sqlStatement += rcIDs.toString();
            stmt = con.prepareStatement(sqlStatement);
            // stops with status 2 are skipped
            stmt.setInt(1, 2);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list, not the row count.
            list = new ArrayList<Customer>(rs.getFetchSize());
            while (rs.next())
            {
                Customer cust = new Customer();
                // Only the customer id is filled; other customer fields stay at their defaults.
                cust.setID(rs.getLong(1));
                list.add(cust);
            }
        }
        catch (SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return list;
    }
}
