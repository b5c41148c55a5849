package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.MobileDevice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dto.DTONumber;
import obvatia.dto.ra.CustomerDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSMobileUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Customer persistence for the process buffer, customer flags and route assistant customer
 * loading. Every query runs on the connection of the current Transaction, and only the statement
 * and result set are closed here.
 */
@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {	
	
    private IPDRouteControl pdRouteControl;
    
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    @Override
    public List<DTONumber> findCustomersForProcessBufferWithFilterOnProductGroup(long plantID, long productGroupID)
            throws ServerArchipelException {
        // DISTINCT is needed because a customer can have many buffer items in the plant. The
        // display name is shaped as "name (customernumber)", e.g. "Acme (1042)".
        String sql = " select distinct c.customer_id, \n" +
                "                c.name || ' (' || c.customernumber || ')' name \n" +
                "  from uniqueitembufferinfo ubi, product p, customer c \n" +
                " where ubi.plant_id = ? \n" +
                "   and p.product_id = ubi.product_link_id \n" +
                "   and p.productgroup_id = ? \n" +
                "   and c.customer_id = ubi.relatedcustomer_link_id";

        List<DTONumber> customers = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plantID);
            stmt.setLong(2, productGroupID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                DTONumber customer = new DTONumber(rs.getLong(1));
                customer.setName(rs.getString(2));
                customers.add(customer);
            }
        } catch (Exception e) {
            // The list is created before the try block, so any rows collected so far are what is
            // returned if the handler does not rethrow.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return customers;
    }

    @Override
    public List<DTONumber> findCustomersForProcessBufferWithFilterOnProduct(long plantID, long productID)
            throws ServerArchipelException {
        // This is the same result shape as the product-group variant, filtered directly on product
        // instead of going through the product table.
        String sql = " select distinct c.customer_id, \n" +
                "                c.name || ' (' || c.customernumber || ')' name \n" +
                "  from uniqueitembufferinfo ubi, customer c \n" +
                " where ubi.plant_id = ? \n" +
                "   and ubi.product_link_id = ? \n" +
                "   and c.customer_id = ubi.relatedcustomer_link_id";

        List<DTONumber> customers = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plantID);
            stmt.setLong(2, productID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                DTONumber customer = new DTONumber(rs.getLong(1));
                customer.setName(rs.getString(2));
                customers.add(customer);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return customers;
    }

    @Override
    public List<DTONumber> findCustomersForProcessBufferWithFilterOnProductAndSize(long plantID, long productID,
                                                                                   long sizeID) throws ServerArchipelException {
        // This adds a size filter to the product filter; all three ids must match the same buffer
        // row.
        String sql = "select distinct c.customer_id, \n" +
                "                c.name || ' (' || c.customernumber || ')' name \n" +
                "  from uniqueitembufferinfo ubi, customer c \n" +
                " where ubi.plant_id = ? \n" +
                "   and ubi.product_link_id = ? \n" +
                "   and ubi.sizedefinition_link_id = ? \n" +
                "   and c.customer_id = ubi.relatedcustomer_link_id";

        List<DTONumber> customers = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plantID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                DTONumber customer = new DTONumber(rs.getLong(1));
                customer.setName(rs.getString(2));
                customers.add(customer);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return customers;
    }

    /**
     * The answer comes from the RETURNSAMECONTAINER column of the customer.
     */
    @Override
    public boolean isReturnSameContainer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sqlStatement = "select C.RETURNSAMECONTAINER \n" +
                    "  from CUSTOMER C \n" +
                    " where C.CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Only an exact "Y" counts as true. A null column, any other value, or an unknown
                // customer id gives false.
                result = "Y".equals(rs.getString(1));
            }
        } catch (SQLException sqlException) {
            ExceptionHandlerServer.handle(sqlException);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public int getVariableServicesForCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;

        try {
            String sqlStatement = " select C.VARIABLESERVICES from CUSTOMER C where C.CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // A missing customer yields 0. A SQL NULL also reads as 0 through getInt.
                result = rs.getInt(1);
            }
        } catch (SQLException sqlException) {
            ExceptionHandlerServer.handle(sqlException);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * This returns the latest invoice date for invoices delivered to the customer, or null if
     * there are none.
     */
    @Override
    public Date getLastInvoiceDate(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        Date lastInvoiceDate = null;

        try {
            // MAX always returns one row, so with no invoices for the delivery customer the date
            // is null rather than there being no row.
            sqlStatement = "SELECT MAX(IH.INVOICEDATE) FROM INVOICEHEADER IH WHERE IH.DELTOCUSTOMER_LINK_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                lastInvoiceDate = rs.getDate(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return lastInvoiceDate;
    }

    /**
     * This loads the route assistant customers for the given route controls, optionally including
     * off-cycle customers. The columns and parameters depend on the enabled modules.
     */
    @Override
    public List<CustomerDTO> getAllCustomersForRa(String routeControlIDList, MobileDevice mobileDevice, Date minRouteDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CustomerDTO> customerDTOList = new ArrayList<>();

        // Module flags are read once per call, and each one decides both the SQL text and the
        // parameters and columns that follow it.
        boolean hasImageCareModule = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
        boolean hasRouteAssistantBillDamageModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTBILLDAMAGE);
        boolean hasContractQuantityManagementModule = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTQUANTITYMANAGEMENT);
        boolean hasCombinedRouteLogistsModule = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
        boolean hasFacilityService = systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE);
        boolean hasMobileAppAccessTemplate = systemSettingsAndModulesMgr.hasModule(ABSModules.MOBILEAPPACCESSTEMPLATE);

        // Each id is parsed as a long, so only digits and separators reach the SQL text built from
        // this list; a non-numeric entry throws NumberFormatException here. For example " 12, ,7 "
        // becomes "12,7".
        routeControlIDList = toNumericIdList(routeControlIDList);

        if (hasCombinedRouteLogistsModule) {
            String[] routeControlIds = routeControlIDList.split(",");
            StringBuilder routeControlIDListSb = new StringBuilder(routeControlIDList);

            // Each requested route control is followed by its virtual route control ids, so the
            // IN-list grows, e.g. "12" with virtual 40 and 41 becomes "12,40,41". Ids that turn up
            // more than once are appended again.
            for (String roouteControlID : routeControlIds) {
                List<Long> virtualRouteControlIDs = pdRouteControl.getVirtualRouteControlsIDsList(Long.parseLong(roouteControlID));

                for (Long routeControlID : virtualRouteControlIDs) {
                    routeControlIDListSb.append(",").append(routeControlID);
                }
            }
            routeControlIDList = routeControlIDListSb.toString();
        }

        try {
            String sqlStatement1 = getCustomerStatementForOffCycle(false, hasImageCareModule, hasContractQuantityManagementModule, hasFacilityService, hasMobileAppAccessTemplate);
            String sqlStatement2 = getCustomerForRouteControlForRA(false, routeControlIDList, hasImageCareModule, hasContractQuantityManagementModule, hasFacilityService, hasMobileAppAccessTemplate);

            int index = 1;

            // The binding order must follow the placeholder order of the statement text exactly.
            // With off-cycle customers the off-cycle statement comes first, so its parameters are
            // bound first, then the route-control part's. The optional blocks depend on the same
            // module flags that were passed when the SQL was built.
            if (mobileDevice.isLoadOffCycleCustomers()) {
                stmt = con.prepareStatement(sqlStatement1 + " UNION \r\n" + sqlStatement2);
                stmt.setDate(index++, minRouteDate);
                stmt.setDate(index++, minRouteDate);
                stmt.setInt(index++, 2);
                if (hasContractQuantityManagementModule) {
                    stmt.setInt(index++, 3);
                    stmt.setDate(index++, minRouteDate);
                    stmt.setDate(index++, minRouteDate);
                }
                if (hasFacilityService) {
                    stmt.setInt(index++, 1);
                    stmt.setDate(index++, minRouteDate);
                    stmt.setDate(index++, minRouteDate);

                    stmt.setInt(index++, 0);
                    stmt.setDate(index++, minRouteDate);
                    stmt.setDate(index++, minRouteDate);
                }
                stmt.setDate(index++, minRouteDate);
                stmt.setDate(index++, minRouteDate);

                stmt.setLong(index++, mobileDevice.getID());
                stmt.setString(index++, "Y");

                stmt.setDate(index++, minRouteDate);
                stmt.setInt(index++, 3);
                stmt.setDate(index++, minRouteDate);
                stmt.setDate(index++, minRouteDate);
                stmt.setInt(index++, 2);
                if (hasContractQuantityManagementModule) {
                    stmt.setInt(index++, 3);
                    stmt.setDate(index++, minRouteDate);
                    stmt.setDate(index++, minRouteDate);
                }
                if (hasFacilityService) {
                    stmt.setInt(index++, 1);
                    stmt.setDate(index++, minRouteDate);
                    stmt.setDate(index++, minRouteDate);

                    stmt.setInt(index++, 0);
                    stmt.setDate(index++, minRouteDate);
                    stmt.setDate(index++, minRouteDate);
                }

                // The last placeholder is bound without incrementing, because nothing is bound
                // after it.
                stmt.setInt(index, 3);
            } else {
                // Without off-cycle customers only the route-control statement is run, so only its
                // parameter sequence is bound. It matches the second half of the UNION branch from
                // the setInt(2) onward.
                stmt = con.prepareStatement(sqlStatement2);
                stmt.setDate(index++, minRouteDate);
                stmt.setDate(index++, minRouteDate);
                stmt.setInt(index++, 2);

                if (hasContractQuantityManagementModule) {
                    stmt.setInt(index++, 3);
                    stmt.setDate(index++, minRouteDate);
                    stmt.setDate(index++, minRouteDate);
                }
                if (hasFacilityService) {
                    stmt.setInt(index++, 1);
                    stmt.setDate(index++, minRouteDate);
                    stmt.setDate(index++, minRouteDate);

                    stmt.setInt(index++, 0);
                    stmt.setDate(index++, minRouteDate);
                    stmt.setDate(index++, minRouteDate);
                }
                stmt.setInt(index, 3);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                // Columns are read strictly by position, so every read must stay in step with the
                // select list of both UNION parts.
                index = 1;
                CustomerDTO customerDTO = new CustomerDTO();

                customerDTO.setId(rs.getLong(index++));

                customerDTO.setCustomerNumber(rs.getLong(index++));
                customerDTO.setCustomerName(rs.getString(index++));

                long deliveryPoint_ID = rs.getLong(index++);
                final String string;

                // with a delivery point its address column is used, otherwise the next one
                if (deliveryPoint_ID > 0l) {
                    string = rs.getString(index++);
                } else {
                    index += 1;
                    string = rs.getString(index);
                }
                customerDTO.setCustomerAddress1(string);
                // Both address columns are consumed whichever one was used. For example, the
                // delivery point is read at column 4; column 5 or 6 is used as address1; address2
                // is always read from column 7.
                index += 1;

                customerDTO.setCustomerAddress2(rs.getString(index++));
                customerDTO.setCustomerCity(rs.getString(index++));
                customerDTO.setCustomerState(rs.getString(index++));
                customerDTO.setCustomerZipCode(rs.getString(index++));
                customerDTO.setPaymentMethod(rs.getInt(index++));
                customerDTO.setLockerManagement("Y".equals(rs.getString(index++)));
                customerDTO.setCustomerRanking(rs.getString(index++));
                customerDTO.setDaysSpecialGrade(rs.getInt(index++));
                customerDTO.setFirstDayGradeId(rs.getLong(index++));
                customerDTO.setFirstIssueGradeId(rs.getLong(index++));
                customerDTO.setNextIssueGradeId(rs.getLong(index++));
                customerDTO.setDateActive(ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(index++, LocalDate.class),
                        MobileAppCode.RA, mobileDevice.getRaDoubleVersion()));
                customerDTO.setEmail(rs.getString(index++));
                customerDTO.setUseLockerObligated("Y".equals(rs.getString(index++)));
                customerDTO.setMinDeliveryFrequency(rs.getInt(index++));
                customerDTO.setSizeBillingGroup("Y".equals(rs.getString(index++)));
                customerDTO.setGarmentRouteDays(rs.getString(index++));
                customerDTO.setLinenDfltReturnSchedule(rs.getInt(index++));
                customerDTO.setGarmentDfltReturnSchedule(rs.getInt(index++));
                customerDTO.setAllowNonContractProducts("Y".equals(rs.getString(index++)));

                int insuranceType = rs.getInt(index++);
                // With the image care module, any positive insurance type is sent as 7 and
                // anything else as 0. Without it, the stored value is passed through unchanged.
                customerDTO.setInsuranceType(hasImageCareModule ? (insuranceType > 0 ? 7 : 0) : insuranceType);

                boolean isCustomerResidualValueCharged = "Y".equals(rs.getString(index++));
                // Bill-damage-now needs both the module and the customer flag.
                customerDTO.setAllowBillDamageNow(hasRouteAssistantBillDamageModule && isCustomerResidualValueCharged);

                customerDTO.setContractQMGroupId(rs.getLong(index++));
                customerDTO.setOnsiteDeliveryScanAllowed("Y".equals(rs.getString(index++)));

                // These columns exist only when the facility service module was part of the
                // statement. Reading them unconditionally would shift or overrun the column
                // positions.
                if (hasFacilityService) {
                    customerDTO.setSalesNotePOMandatory("Y".equals(rs.getString(index++)));
                    customerDTO.setSalesNotPO(rs.getString(index++));
                }

                // This is the last optional column, so index is not advanced after it.
                if (hasMobileAppAccessTemplate) {
                    customerDTO.setMobileAccessTemplateID(rs.getInt(index));
                }

                customerDTOList.add(customerDTO);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return customerDTOList;
    }


    @Override
    public String getCustomerMinimalInfoForRA(String routeControlIDList, boolean loadOffCycleCustomers) {
        // The route-control part always comes first, and the off-cycle part is appended with UNION
        // only when requested. UNION also removes duplicate rows across the two parts.
        return getCustomerForRouteControlMinimalInfoForRA(routeControlIDList) +
                (loadOffCycleCustomers ? (" UNION " + getCustomerStatementForOffCycleMinimalInfoForRA(routeControlIDList)) : "");
    }

    private String getCustomerForRouteControlMinimalInfoForRA(String routeControlIDList) {
        // The minimal variant builds its statement with every module flag false, so no optional
        // columns or parameters are included.
        return getCustomerForRouteControlForRA(true, toNumericIdList(routeControlIDList), false,
                false, false, false);
    }

    /**
     * A null list stays null. An empty or all-blank list gives "", and empty entries between
     * commas are dropped.
     */
    private static String toNumericIdList(String idList) {
        if (idList == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String id : idList.split(",")) {
            String trimmed = id.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(Long.parseLong(trimmed));
        }
        return sb.toString();
    }

    
    private String getCustomerStatementForOffCycleMinimalInfoForRA(String routeControlIDList) {
        // Module flags are all false here as well, matching the route-control minimal part so the
        // UNION has consistent columns.
        return getCustomerStatementForOffCycle(true, false, false, false, false);
    }
}
