package obvatia.dal.customer;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.pwb.Client;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Data access for customers. Every method takes its connection from the current Transaction and
 * closes only its own statement and result set, never the connection.
 */
@Repository
public final class PDCustomer
        extends PersistenceDelegate<Customer>
        implements IPDCustomer {
    @Override
    public HashMap getInvoicesPerCustomerForClientExcessAmount(ArrayList customers) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        HashMap invoicesPerCustomer = new HashMap();
        try {
            // Only headers whose status matches this cached "IN"/"2" status are picked up.
            long finalisedStatusID = appServerCache.getStatusID("IN", "2", getSession().getLocale());
            // The ORDER BY keeps a customer's rows next to each other, which fixes the order of
            // each per-customer list.
            String sqlStatement = "select ih.invoiceheader_id,\n"
                    + "       c.customer_id, c.customernumber, c.name, c.legalname, c.invoicefrequency_id, c.taxable, ih.deltocustomer_link_id,"
                    + "ih.deltocustomernumber, ih.deltocustomername, \n"
                    + "       c.invoiceaddress_id, c.visitaddress_id, c.paymentmethod,\n"
                    + "       c.currency_id,  c.country_id, c.contractusage, c.states_id, c.citytaxauthority_id, c.countytaxauthority_id,\n"
                    + "       cbi.paymentterms_id, cbi.creditsqueezeperc, pt.paymentdiscount,\n"
                    + "       ih.deltostreet, ih.deltostreet2, ih.deltozipcode, ih.deltocity, ih.deltostate, ih.deltocounty,\n"
                    + "       il.amount,\n"
                    + "       ihc.client_link_id,\n"
                    + "       ihc.clientnumber,\n"
                    + "       ihc.name,\n"
                    + "       il.invoicelinesubtype, ilea.invoiceline_id, il.taxgroupcode, ih.startdate, ih.enddate \n"
                    + "from invoicelineexcessamount ilea,\n"
                    + "       invoiceheader           ih,\n"
                    + "       invoiceline             il,\n"
                    + "       invoiceheaderclient     ihc, customer c, customerbillinginfo cbi, paymentterms pt\n"
                    + " where ilea.invoiceline_id = il.invoiceline_id\n"
                    + "   and ih.invoiceheader_id = il.invoiceheader_id\n"
                    + "   and ihc.invoiceheader_id = ih.invoiceheader_id\n"
                    + "   and ilea.customerinvoiceline_id is null \n"
                    + "   and (" + prepareConditionsForSqlInSplitted("ilea.invoicecustomer_link_id", customers.size()) + ")"
                    + "   and  c.customer_id = ih.billtocustomer_link_id\n"
                    + "   and ih.billtocustomer_link_id = cbi.customer_id\n"
                    + "   and pt.paymentterms_id = cbi.paymentterms_id\n"
                    + "   and ih.status_id = ? \n"
                    + " order by c.customernumber, ih.deltocustomernumber, ihc.clientnumber, il.invoicelinesubtype, il.taxgroupcode";
            stmt = con.prepareStatement(sqlStatement);
            int i = 0, index = 1;
            // Binds one customer ID per placeholder of the IN condition, starting at parameter 1.
            // The list must hold only Customer objects.
            for (i = 0; i < customers.size(); i++) {
                stmt.setLong(i + 1, ((Customer) customers.get(i)).getID());
                index = i + 1;
            }
            // The status parameter comes right after the last customer ID. With three customers it
            // is bound at position 4.
            index = index + 1;
            stmt.setLong(index++, finalisedStatusID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Column positions are read strictly in order. Any change to the select list must
                // be matched here.
                index = 1;
                InvoiceHeader ih = new InvoiceHeader(rs.getLong(index++));
                Debtor billToCust = new Debtor(rs.getLong(index++));
                billToCust.setNumber(rs.getLong(index++));
                billToCust.setName(rs.getString(index++));
                billToCust.setLegalName(rs.getString(index++));
                billToCust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
                billToCust.setTaxable("Y".equals(rs.getString(index++)));
                Customer delToCust = new Customer(rs.getLong(index++));
                delToCust.setNumber(rs.getLong(index++));
                delToCust.setName(rs.getString(index++));
                // This replaces the object built from the row. The reads above still matter
                // because they move the column index past those three columns.
                delToCust = getCustomerMinimalInfo(delToCust.getID());
                long id = rs.getLong(index++);
                // wasNull must be checked right after getLong, because a NULL id reads as 0.
                if (rs.wasNull()) {
                    billToCust.setInvoiceAddress(null);
                } else {
                    billToCust.setInvoiceAddress(new Address(id));
                    // Only the invoice address is fully loaded; the visit address keeps just its
                    // id.
                    genericLoadInfo(billToCust.getInvoiceAddress());
                }
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    billToCust.setVisitAddress(null);
                } else {
                    billToCust.setVisitAddress(new Address(id));
                }
                billToCust.setPaymentMethod(rs.getInt(index++));
                billToCust.setCurrency(new Currency(rs.getLong(index++)));
                billToCust.setCountry(new Country(rs.getLong(index++)));
                billToCust.setContractUsage(rs.getInt(index++));
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    billToCust.setStates(null);
                } else {
                    billToCust.setStates(new States(id));
                }
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    billToCust.setCityTaxAuthority(null);
                } else {
                    billToCust.setCityTaxAuthority(new CityCounty(id));
                }
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    billToCust.setCountyTaxAuthority(null);
                } else {
                    billToCust.setCountyTaxAuthority(new CityCounty(id));
                }
                //Load Payment terms for invoice
                delToCust.setDebtor(billToCust);
                // The billing info takes the debtor's id, since the query joins it on the bill-to
                // customer.
                delToCust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(delToCust.getDebtor().getID()));
                delToCust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(index++)));
                delToCust.getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(index++));
                delToCust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setPaymentDiscount(rs.getDouble(index++));
                // The deliver-to customer shares the bill-to customer's invoice address object
                // rather than getting a copy.
                delToCust.setInvoiceAddress(billToCust.getInvoiceAddress());
                // The deliver-to address of the invoice header becomes the customer's visit address.
                Address deliveryAddress = new Address();
                deliveryAddress.setStreet(rs.getString(index++));
                deliveryAddress.setStreet2(rs.getString(index++));
                deliveryAddress.setZipCode(rs.getString(index++));
                deliveryAddress.setCity(rs.getString(index++));
                deliveryAddress.setState(rs.getString(index++));
                deliveryAddress.setCounty(rs.getString(index++));
                delToCust.setVisitAddress(deliveryAddress);
                ih.setCustomer(delToCust);
                ih.setSumInvoiceLineAmounts(rs.getDouble(index++));
                ih.setInvoiceHeaderClient(new InvoiceHeaderClient(ih.getID()));
                ih.getInvoiceHeaderClient().setClient(new Client(rs.getLong(index++)));
                ih.getInvoiceHeaderClient().getClient().setClientNumber(rs.getLong(index++));
                ih.getInvoiceHeaderClient().getClient().setName(rs.getString(index++));
                ih.setEDIMethod(rs.getInt(index++));
                ih.setSystemUserID(rs.getLong(index++));
                ih.setAccountingString(rs.getString(index++));
                ih.setDebtor(delToCust.getDebtor());
                // Replaces any states set by getCustomerMinimalInfo with an empty States object.
                ih.getCustomer().setStates(new States());
                ih.setStartDate(rs.getDate(index++));
                ih.setEndDate(rs.getDate(index++));
                // Rows are grouped under the same list only when the Customer keys compare equal
                // under equals and hashCode.
                ArrayList al = (ArrayList) invoicesPerCustomer.get(ih.getCustomer());
                if (al == null) {
                    al = new ArrayList();
                    // Extra customer info for capped invoices is loaded once per key, on the first
                    // row seen for that customer.
                    loadCustomerInfoForCappedInvoice(ih.getCustomer());
                }
                al.add(ih);
                invoicesPerCustomer.put(ih.getCustomer(), al);
            }
        } catch (IllegalArgumentException | SQLException | ServerArchipelException e) {
            // Errors are passed to the central handler. If it returns, the partly filled map is
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return invoicesPerCustomer;
    }

    @Override
    public Customer getDebtorForCustomer(long custID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer customer = null;
        try {
            String sqlStatement = "select b.customer_id, b.customernumber, b.name from customer a,customer b where a.customer_id = ? and a.debtor_id = b.customer_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);
            rs = stmt.executeQuery();
            int idx = 1;
            if (rs.next()) {
                customer = new Customer(rs.getLong(idx++));
                customer.setNumber(rs.getLong(idx++));
                customer.setName(rs.getString(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customer;
    }

    @Override
    public BusinessUnit getCustomerDefaultBU(long custID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {
            String sqlStatement = "select bu.businessunit_id, bu.code, bu.description\n"
                    + "                                  from customer c, businessunit bu\n"
                    + "                                  where c.defaultbusinessunit_id = bu.businessunit_id\n"
                    + "                                  and c.customer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);
            rs = stmt.executeQuery();
            int idx = 1;
            if (rs.next()) {
                bu = new BusinessUnit(rs.getLong(idx++));
                bu.setCode(rs.getString(idx++));
                bu.setDescription(rs.getString(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return bu;
    }

    @Override
    public Customer getCustomerMinimalInfoForWO(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The currency join is an inner join, so a customer without a matching currency yields
            // no row. Plant department and billing info are optional.
            String sqlStatement =
                    "SELECT C.CUSTOMERNUMBER,\n "
                    + "      C.NAME,\n "
                    + "      C.CONTRACTUSAGE,\n "
                    + "      C.PAYMENTTYPE,\n "
                    + "      C.SEARCHNAME,\n "
                    + "      C.LEGALNAME,\n "
                    + "      C.GARMENTINSURANCE,\n "
                    + "      C.EDIMETHOD,\n "
                    + "      C.OWNEDCONTAINER,\n "
                    + "      C.INSCANBASEDFORECAST,\n "
                    + "      C.MASTERACCOUNT_ID,\n "
                    + "      C.DEFAULTBUSINESSUNIT_ID,\n "
                    + "      P.PLANTDEPARTMENT_ID,\n "
                    + "      P.CODE,\n "
                    + "      P.DESCRIPTION,\n "
                    + "      C.USEWEARERGARMENTSBUDGET,\n "
                    + "      C.ORDERINGSTOCKROOM_ID,\n "
                    + "      C.DEBTOR_ID,\n "
                    + "      C.COMMONCUSTOMER_ID,\n "
                    + "      C.OTHERCUSTOMER_ID,\n "
                    + "      C.CUSTOMERRELATED,\n "
                    + "      C.ACTIVE,\n "
                    + "      C.DATEACTIVE,\n "
                    + "      C.DATEINACTIVE,\n "
                    + "      C.SERVICETEAM_ID,\n "
                    + "      C.CUSTOMERRANKING_ID, \n "
                    + "      C.CURRENCY_ID,\n "
                    + "      CC.DECIMALS,\n "
                    + "      CC.CODE,\n "
                    + "      C.INOUTSCANCONFIRMDEPTCHANGE,\n "
                    + "      C.INVOICEFREQUENCY_ID,\n "
                    + "      C.EMAIL, C.VISITADDRESS_ID, C.COUNTRY_ID, C.MARKETSEGMENT_ID, C.SALESAREA_ID, C.REMARK, C.DELIVERYTERM_ID, C.CUSTOMERTYPE, \n "
                    + "      CBI.CUSTOMER_ID, CBI.BANKINSTITUTION_ID, CBI.LAUNDRYBANKINSTITUTION_ID,\n "
                    + "      C.DEFAULTINVOICEBUSINESSUNIT_ID, C.DIRECTINVSALESNOTES\n"
                    + "  FROM CUSTOMER C\n"
                    + "  LEFT OUTER JOIN PLANTDEPARTMENT P\n"
                    + "    ON C.PLANTDEPARTMENT_ID = P.PLANTDEPARTMENT_ID\n"
                    + "  JOIN CURRENCY CC\n"
                    + "    ON CC.CURRENCY_ID = C.CURRENCY_ID\n"
                    + "LEFT OUTER JOIN CUSTOMERBILLINGINFO CBI ON C.CUSTOMER_ID = CBI.CUSTOMER_ID\n"
                    + " WHERE C.CUSTOMER_ID = ?\n";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // idx is 1 for both the single parameter and the first result column, so it is only
            // incremented while reading columns.
            stmt.setLong(idx, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // The id comes from the argument, not the result set. Note that the argument
                // variable is reused below as a scratch id.
                Customer cust = new Customer(id);
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.setContractUsage(rs.getInt(idx++));
                cust.setPaymentType(rs.getInt(idx++));
                cust.setSearchName(rs.getString(idx++));
                cust.setLegalName(rs.getString(idx++));
                cust.setGarmentInsurance(rs.getInt(idx++));
                cust.setEdiMethod(rs.getInt(idx++));
                cust.setOwnedContainer(rs.getInt(idx++));
                cust.setInscanBasedForecast("Y".equals(rs.getString(idx++)));
                // Master account and default business unit are always set; a NULL id becomes an
                // object with id 0.
                cust.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                long plantDepartmentID = rs.getLong(idx++);
                // Skips the code and description columns when there is no plant department, so the
                // later columns stay aligned.
                if (rs.wasNull()) {
                    cust.setPlantDepartment(null);
                    idx++;
                    idx++;
                } else {
                    cust.setPlantDepartment(new PlantDepartment(plantDepartmentID));
                    cust.getPlantDepartment().setCode(rs.getString(idx++));
                    cust.getPlantDepartment().setDescription(rs.getString(idx++));
                }
                cust.setWearerGarmentsBudget("Y".equals(rs.getString(idx++)));
                long idStockroom = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setOrderingStockRoom(new StockRoom(idStockroom));
                } else {
                    cust.setOrderingStockRoom(null);
                }
                long idDebtor = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    // When the debtor id is NULL the debtor is left untouched, not set to null,
                    // unlike the stock room.
                    cust.setDebtor(new Debtor(idDebtor));
                }
                long idCommonCust = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setCommonCustomer(new Customer(idCommonCust));
                }
                long idOtherCust = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setOtherCustomer(new Customer(idOtherCust));
                }
                cust.setCustomerRelated(rs.getInt(idx++));
                // Active is compared case-insensitively, unlike most other Y flags here.
                cust.setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
                cust.setDateActive(rs.getDate(idx++));
                cust.setDateInactive(rs.getDate(idx++));
                // From here on, id holds each optional foreign key in turn. Each is tested with
                // wasNull before use.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setServiceTeam(new ServiceTeam(id));
                    genericLoad(cust.getServiceTeam());
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setCustomerRanking(new CustomerRanking(id));
                    genericLoadInfo(cust.getCustomerRanking());
                }
                cust.setCurrency(new Currency(rs.getLong(idx++)));
                cust.getCurrency().setDecimals(rs.getInt(idx++));
                cust.getCurrency().setCode(rs.getString(idx++));
                cust.setInOutscanConfirmDept("Y".equalsIgnoreCase(rs.getString(idx++)));
                cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
                cust.setEMail(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setVisitAddress(new Address(id));
                    genericLoadInfo(cust.getVisitAddress());
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setCountry(new Country(id));
                    genericLoadInfo(cust.getCountry());
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setMarketSegment(new MarketSegment(id));
                    genericLoadInfo(cust.getMarketSegment());
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setSalesArea(new SalesArea(id));
                    genericLoadInfo(cust.getSalesArea());
                }
                cust.setRemark(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setDeliveryTerm(new DeliveryTerm(id));
                    genericLoadInfo(cust.getDeliveryTerm());
                }
                cust.setCustomerType(rs.getInt(idx++));
                // The billing info id is NULL when the left join finds no billing row. In that
                // case both bank institutions are skipped, even if their ids are present.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setCustomerBillingInfo(new CustomerBillingInfo(id));
                    genericLoad(cust.getCustomerBillingInfo());
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull() && cust.getCustomerBillingInfo() != null) {
                    cust.getCustomerBillingInfo().setBankInstitution(new BankInstitution(id));
                    genericLoad(cust.getCustomerBillingInfo().getBankInstitution());
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull() && cust.getCustomerBillingInfo() != null) {
                    cust.getCustomerBillingInfo().setLaundryBankInstitution(new BankInstitution(id));
                    genericLoad(cust.getCustomerBillingInfo().getLaundryBankInstitution());
                }
                // A NULL default invoice business unit becomes an object with id 0.
                cust.setDefaultInvoiceBU(new BusinessUnit(rs.getLong(idx++)));
                cust.setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
                // Extra info is loaded only when this setting allows it.
                if (shouldLoadOrStoreCustomerExtraInfo()) {
                    CustomerExtraInfo cex = new CustomerExtraInfo(cust.getID());
                    genericLoadInfo(cex, false);
                    cust.setCustomerExtraInfo(cex);
                }
                return cust;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

        } catch (SQLException | ServerArchipelException | IllegalArgumentException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the exception handler returns without throwing.
        return null;
    }

    @Override
    public boolean isCustomerRelatedSetUpForWorkorder(long workorderID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select cu.customerrelated\n"
                    + "  from customer cu, workorder wo\n"
                    + " where cu.customer_id = wo.customer_link_id\n"
                    + "   and wo.workorder_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx, workorderID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                int customerrelated = rs.getInt(1);

                if (customerrelated != 0) {
                    return true;
                }

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;

    }

    @Override
    public boolean getCleanReturnFreeOfCharge(long customerID) throws ServerArchipelException {

        String sqlStatement = "select cleanReturnFreeOfCharge  from customer where customer_id = ? ";
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return false;
            } else {
                String cleanReturnFreeOfCharge = rs.getString(1);
                if (rs.wasNull()) {
                    return false;
                } else {
                    return "Y".equals(cleanReturnFreeOfCharge);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public int getCustomerSortingPriority(long customerID) throws ServerArchipelException {

        ArrayList visitDays = getVisitDaysOfCustomer(customerID, 0, 0);
        // A null list counts as zero visit days.
        int priority = (visitDays != null) ? visitDays.size() : 0;
        // maps the number of visit days to a sorting priority

        switch (priority) {

            case 1:
                priority = 4;
                break;

            case 5:
                priority = 1;
                break;

            case 6:
            case 7:
                priority = 2;
                break;

            default:
                priority = 3;
        }
        return priority;
    }
}
