package obvatia.dal.customer;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for customers. It builds the customer export list and answers per-customer
 * flag and access questions with direct SQL.
 */
@Repository
public final class PDCustomer
        extends PersistenceDelegate<Customer>
        implements IPDCustomer {

    private HelperService helperService;

    /**
     * Returns one Customer per row of the main query, ordered by customer number. The customer
     * number range is applied only when both custMin and custMax differ from -1. If valueSelected
     * is 1, only customers never exported are returned. If it is 2, customers whose customer or
     * billing row changed after the last export are also returned. Any other value applies no
     * export filter. Errors are passed to ExceptionHandlerServer and not rethrown, so the result
     * can be partial or null.
     */
    @Override
    public ArrayList exportCustomerToProteus(long custMin, long custMax, int valueSelected)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null, stmtCP1 = null, stmtCP2 = null, stmtIBU = null, stmtCPC = null;
        PreparedStatement stmtPaymentTerm = null;
        ResultSet rs = null, rsCP1 = null, rsCP2 = null, rsIBU = null, rsCPC = null;
        ResultSet paymentTermRS = null;
        ArrayList customers = null;
        try {
            // Everything after the main query reads these 55 columns by position. Adding, removing
            // or moving a column shifts every idx++ read and every fixed index from 36 to 55. Both
            // business unit placeholders get the session's current business unit. The customer is
            // included when that unit is its default or its invoicing unit in customeractivities.
            String sqlStatement =
                    "  select  c.customer_id, c.customernumber, c.name, bu.code, bu.proteuslaundrycode, c.searchname,    " + '\n'
                    + "                  c.salesarea_id,  sa.code, c.visitaddress_id, c.legalname, a.street, a.zipcode, a.city, " + '\n'
                    + "                  ct.description, c.phoneno, c.faxno, c.priceconcerncode,  " + '\n'
                    + "                  cc.cluster_id, cc.code, c.invoicecouplingcode, c.remark,   " + '\n'
                    + "                  cbi.customer_id, cbi_deb.customer_id, cr.code,  " + '\n'
                    + "                  c.paymentmethod, c.vatnumber, ct.code, " + '\n'
                    + "                  c.minimuminvoiceamount, c.extraname1 , l.code ,  l.legacylanguagecode , "
                    + "                  c.serviceemployee_id, e.employeenumber, c.serviceteam_id, st.code , " + '\n'
                    + "                  ad.address_id, ad.street, ad.zipcode, ad.city , deb.invoiceaddress_id ,  " + '\n'
                    + "                  ad_deb.zipcode, ad_deb.street, ad_deb.city , deb.customernumber , c.taxable, "
                    + "                 c.exportdatefin , na.nationalaccount_id,  na.code , ch.chain_id, ch.code, " + '\n'
                    + "                   c.siccode, l.description, c.priceconcerncode, " + '\n'
                    + "                  (select e.searchname from contractspercustomer cpc,employee e where cpc.accountmanager_id=e.employee_id " + '\n'
                    + "                  and c.customer_id=cpc.customer_id and rownum=1 ),deb.legalname " + '\n'
                    + "           from   customer c    " + '\n'
                    + "                  left outer join ( customerbillinginfo cbi  " + '\n'
                    + "                        left outer join bankinstitution bi on bi.bankinstitution_id = cbi.bankinstitution_id) " + '\n'
                    + "                        on cbi.customer_id = c.customer_id " + '\n'
                    + "                  left outer join customerbillinginfo cbi_deb on  c.debtor_id = cbi_deb.customer_id  " + '\n'
                    + "                  left outer join (customerspercluster cpc left outer join customercluster cc on cc.cluster_id = cpc.cluster_id) on cpc.customer_id = c.customer_id  "
                    + "                  left outer join serviceteam st on st.serviceteam_id = c.serviceteam_id            " + '\n'
                    + "                  left outer join address ad on ad.address_id = c.invoiceaddress_id " + '\n'
                    + "                  left outer join employee e on e.employee_id = c.serviceemployee_id  " + '\n'
                    + "                  left outer join nationalaccount na on na.nationalaccount_id = c.nationalaccount_id  " + '\n'
                    + "                  left outer join chain ch on ch.chain_id = c.chain_id ,  " + '\n'
                    + "                  customer deb " + '\n'
                    + "                  left outer join address ad_deb on ad_deb.address_id = deb.invoiceaddress_id ," + '\n'
                    + "                  businessunit bu , " + '\n'
                    + "                  address a , country ct , salesarea sa , currency cr  , languages l    " + '\n'
                    + "        where" + '\n'
                    + "     (c.defaultbusinessunit_id = ? or " + '\n'
                    + "      exists (select * from customeractivities ca where ca.invoicebusinessunit_id = ? " + '\n'
                    + "                             and  ca.customer_id=c.customer_id))" + '\n'
                    + "      and bu.businessunit_id = c.defaultbusinessunit_id " + '\n'
                    + "      and a.address_id = c.visitaddress_id " + '\n'
                    + "      and ct.country_id = c.country_id " + '\n'
                    + "      and sa.salesarea_id = c.salesarea_id" + '\n'
                    + "      and cr.currency_id = c.currency_id " + '\n'
                    + "      and l.language_id = c.language_id " + '\n'
                    + "       and  deb.customer_id = c.debtor_id " + '\n';
            // -1 in either bound disables the range. Placeholders 3 and 4 exist only in that case,
            // so this condition must match the binding below.
            if (custMin != -1 && custMax != -1) {
                sqlStatement += " and c.customernumber >= ? and c.customernumber <= ? ";
            }
            // A null exportDateFin is mapped to 01/01/0001 so that null and that sentinel date
            // both count as not yet exported.
            if (valueSelected == 1) {
                sqlStatement += " and nvl(c.exportDateFin, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
            }
            if (valueSelected == 2) {
                sqlStatement += " and (nvl(c.exportDateFin, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') "
                        + "or c.exportDateFin < c.timestamp or c.exportDateFin < cbi.timestamp ) ";
            }
            // The order by must stay last because the optional filters are appended before it.
            sqlStatement += " order by c.customernumber";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            if (custMin != -1 && custMax != -1) {
                stmt.setLong(3, custMin);
                stmt.setLong(4, custMax);
            }
            int idx = 1;
            rs = stmt.executeQuery();
            // The fetch size only serves as the initial capacity. The list still grows to hold
            // every row.
            customers = new ArrayList(rs.getFetchSize());
            Customer cust = null;
            // phone of the first invoice contact person
            stmtCP1 = con.prepareStatement(" select cp.phone from contactperson cp "
                    + " where cp.customer_id = ? and" + '\n'
                    + " cp.invoicecontactperson = 'Y' order by cp.contactpersonnumber ");
            stmtCP2 = con.prepareStatement(" select cp.name from contactperson cp "
                    + " where cp.customer_id = ? " + '\n'
                    + " order by cp.contactpersonnumber ");
            stmtIBU = con.prepareStatement(" select bu.proteuslaundrycode from customer c, customeractivities ca, businessunit bu" + '\n'
                    + " where c.customer_id = ca.customer_id and" + '\n'
                    + " ca.invoicebusinessunit_id  = bu.businessunit_id and c.customer_id = ? ");
            // sales employee and account manager of the currently active contract
            stmtCPC = con.prepareStatement("select cc.contractspercustomer_id, e1.employeenumber, e2.employeenumber  "
                    + '\n'
                    + "            from contractspercustomer cc  " + '\n'
                    + "            left outer join employee e1 on cc.salesemployee_id = e1.employee_id " + '\n'
                    + "            left outer join employee e2 on cc.accountmanager_id = e2.employee_id  " + '\n'
                    + "            where cc.customer_id = ? and " + '\n'
                    + "            cc.dateactive <= ? and cc.dateinactive >= ?   " + '\n'
                    + "            order by cc.dateactive desc");
            stmtPaymentTerm = con.prepareStatement("select pt.code, pt.netpaymentdays" + '\n'
                    + " from paymentterms pt where pt.paymentterms_id = ?");
            // The same date is bound as both bounds of the active-contract check, so a contract
            // counts when dateactive <= today <= dateinactive.
            Date today = new Date(ABSCalendar.getInstance().getTimeInMillis());
            String contactPers;
            long id;
            while (rs.next()) {
                // Resets the column cursor for every row, because the reads below advance it.
                idx = 1;
                long idCust = rs.getLong(idx++);
                cust = new Customer(idCust);
                stmtCP1.setLong(1, idCust);
                // The previous customer's result set is closed before the statement runs again, so
                // only one result set per statement is open at a time.
                if (rsCP1 != null) {
                    rsCP1.close();
                }
                rsCP1 = stmtCP1.executeQuery();
                // Only the first invoice contact person by contactpersonnumber is used. With none,
                // the field is left unset.
                if (rsCP1.next()) {
                    cust.setABSDelToCustomer(rsCP1.getString(1));
                }
                stmtCP2.setLong(1, idCust);
                if (rsCP2 != null) {
                    rsCP2.close();
                }
                rsCP2 = stmtCP2.executeQuery();
                // names of the first two contact persons, each padded to 25 characters
                int firstTwo = 1;
                while (rsCP2.next()) {
                    contactPers = rsCP2.getString(1);
                    // Each name is cut to 15 characters and then right-padded to 25. Two contacts
                    // give a 50-character extraname2, one contact gives 25, and none leave it
                    // null. A null name still takes a blank 25-character slot.
                    if (contactPers != null && !"".equals(contactPers) && contactPers.length() > 15) {
                        contactPers = contactPers.substring(0, 15);
                    } else if (contactPers == null) {
                        contactPers = "";
                    }
                    if (cust.getExtraname2() != null) {
                        cust.setExtraname2(cust.getExtraname2() + ABSStringUtils.rightPad(contactPers, 25, ' '));
                    } else {
                        cust.setExtraname2(ABSStringUtils.rightPad(contactPers, 25, ' '));
                    }
                    firstTwo++;
                    // Stops after the second contact, so at most two slots are appended.
                    if (firstTwo >= 3) {
                        break;
                    }
                }
                // proteus laundry code of the invoicing business unit
                stmtIBU.setLong(1, idCust);
                if (rsIBU != null) {
                    rsIBU.close();
                }
                rsIBU = stmtIBU.executeQuery();
                cust.setDefaultBU(getSession().getCurrentBusinessUnit());
                // Only the first invoicing business unit row is used when a customer has several.
                if (rsIBU.next()) {
                    cust.getDefaultBU().setClientInvoiceNumberPrefix(rsIBU.getString(1));
                }
                stmtCPC.setLong(1, idCust);
                stmtCPC.setDate(2, today);
                stmtCPC.setDate(3, today);
                if (rsCPC != null) {
                    rsCPC.close();
                }
                rsCPC = stmtCPC.executeQuery();
                // Contracts are ordered by dateactive descending, so only the most recently
                // started active contract is read.
                if (rsCPC.next()) {
                    cust.setContractWeeksLeft(rsCPC.getLong(2));
                    cust.setCocNumber(rsCPC.getString(3));
                }
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.getDefaultBU().setCode(rs.getString(idx++));
                cust.getDefaultBU().setProteusLaundryCode(rs.getString(idx++));
                cust.setSearchName(rs.getString(idx++));
                cust.setSalesArea(new SalesArea(rs.getLong(idx++)));
                cust.getSalesArea().setCode(rs.getString(idx++));
                cust.setVisitAddress(new Address(rs.getLong(idx++)));
                cust.setLegalName(rs.getString(idx++));
                cust.getVisitAddress().setStreet(rs.getString(idx++));
                cust.getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
                cust.getVisitAddress().setCity(rs.getString(idx++));
                cust.setCountry(new Country());
                cust.getCountry().setDescription(rs.getString(idx++));
                cust.setPhoneNo(rs.getString(idx++));
                cust.setFaxNo(rs.getString(idx++));
                cust.setPriceConcernCode(rs.getString(idx++));
                // The cluster code column is read only when a cluster id exists. Otherwise idx is
                // stepped past it, so later columns stay aligned.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setInvoiceCluster(new Cluster(id));
                    cust.getInvoiceCluster().setCode(rs.getString(idx++));
                } else {
                    idx++;
                }
                cust.setInvoiceCouplingCode(rs.getString(idx++));
                cust.setRemark(rs.getString(idx++));
                // Column 22 is the customer's own billing info and column 23 is the debtor's. The
                // own one wins, and column 23 is then skipped. The debtor fallback is loaded
                // inside its own try, so a failure there is handled and the row is still exported.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setCustomerBillingInfo(new CustomerBillingInfo(id));
                    genericLoad(cust.getCustomerBillingInfo());
                    idx++;
                } else {
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        try {
                            cust.setCustomerBillingInfo(new CustomerBillingInfo(id));
                            genericLoad(cust.getCustomerBillingInfo());
                        } catch (Exception e) {
                            // a faulty debtor billing info does not stop the export
                            ExceptionHandlerServer.handle(e);
                        }
                    }
                }
                // code and net payment days of the payment terms
                if (cust.getCustomerBillingInfo() != null
                        && cust.getCustomerBillingInfo().getPaymentTerms() != null) {
                    stmtPaymentTerm.setLong(1, cust.getCustomerBillingInfo().getPaymentTerms().getID());
                    if (paymentTermRS != null) {
                        paymentTermRS.close();
                    }
                    paymentTermRS = stmtPaymentTerm.executeQuery();
                    // Payment terms are looked up by primary key, so at most one row is expected.
                    // With several rows, the last one would win.
                    while (paymentTermRS.next()) {
                        cust.getCustomerBillingInfo().getPaymentTerms().setCode(paymentTermRS.getString(1));
                        cust.getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(paymentTermRS.getInt(2));
                    }
                }

                cust.setCurrency(new Currency());
                cust.getCurrency().setCode(rs.getString(idx++));
                cust.setPaymentMethod(rs.getInt(idx++));
                cust.setVatNumber(rs.getString(idx++));
                cust.getCountry().setCode(rs.getString(idx++));
                cust.setMinimumInvoiceAmount(rs.getDouble(idx++));
                cust.setExtraname1(rs.getString(idx++));
                cust.setLanguage(new Language());
                cust.getLanguage().setCode(rs.getString(idx++));
                cust.getLanguage().setLegacyLanguageCode(rs.getString(idx++));
                // Same skip pattern as the cluster. A null service employee id leaves the employee
                // null and skips the employee number column.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setServiceEmployee(new Employee());
                    cust.getServiceEmployee().setEmployeeNumber(rs.getLong(idx++));
                } else {
                    cust.setServiceEmployee(null);
                    idx++;
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setServiceTeam(new ServiceTeam());
                    cust.getServiceTeam().setCode(rs.getString(idx++));
                } else {
                    cust.setServiceTeam(null);
                    idx++;
                }
                // the remaining columns are read by their fixed position
                id = rs.getLong(36);
                // The customer's own invoice address comes first. The debtor's invoice address is
                // only a fallback. Note the debtor columns are ordered zipcode, street, city,
                // unlike 37 to 39. If neither address id is present, no invoice address is set.
                if (!rs.wasNull()) {
                    cust.setInvoiceAddress(new Address(id));
                    cust.getInvoiceAddress().setStreet(rs.getString(37));
                    cust.getInvoiceAddress().setZipCodeNotNull(rs.getString(38));
                    cust.getInvoiceAddress().setCity(rs.getString(39));
                } else {
                    id = rs.getLong(40);
                    if (!rs.wasNull()) {
                        cust.setInvoiceAddress(new Address(id));
                        cust.getInvoiceAddress().setZipCodeNotNull(rs.getString(41));
                        cust.getInvoiceAddress().setStreet(rs.getString(42));
                        cust.getInvoiceAddress().setCity(rs.getString(43));
                    }
                }
                cust.setDebtor(new Debtor());
                cust.getDebtor().setNumber(rs.getLong(44));
                // Only the exact value "Y" makes the customer taxable. Null or any other value
                // gives false.
                cust.setTaxable("Y".equals(rs.getString(45)));
                cust.setExportDateFin(rs.getTimestamp(46));
                // A null national account or chain id leaves the reference null instead of an
                // empty object.
                long idNA = rs.getLong(47);
                if (!rs.wasNull()) {
                    cust.setNationalAccount(new NationalAccount(idNA));
                    cust.getNationalAccount().setCode(rs.getString(48));
                } else {
                    cust.setNationalAccount(null);
                }

                long idCH = rs.getLong(49);
                if (!rs.wasNull()) {
                    cust.setChain(new Chain(idCH));
                    cust.getChain().setCode(rs.getString(50));
                } else {
                    cust.setChain(null);
                }
                if (!rs.wasNull()) {
                    cust.setSicCode(rs.getString(51));
                    cust.getLanguage().setDescription(rs.getString(52));
                    cust.setPriceConcernCode(rs.getString(53));
                    cust.setLoadingProgram(rs.getString(54));
                    cust.getDebtor().setLegalName(rs.getString(55));
                } else {
                    cust.setSicCode(null);
                    cust.getLanguage().setDescription(null);
                    cust.setPriceConcernCode(null);
                    cust.setLoadingProgram(null);
                    cust.getDebtor().setLegalName("");
                }

                // Only fully mapped rows are added, so an exception mid-row leaves that customer
                // out.
                customers.add(cust);
            }
        } catch (IllegalArgumentException | SQLException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Every statement and result set is closed independently of how the loop ended. A
            // failure while closing is handled, not thrown.
            try {
                DbUtils.close(rs, stmt);
                if (rsCP1 != null) {
                    rsCP1.close();
                }
                if (stmtCP1 != null) {
                    stmtCP1.close();
                }
                if (rsCP2 != null) {
                    rsCP2.close();
                }
                if (stmtCP2 != null) {
                    stmtCP2.close();
                }
                if (rsIBU != null) {
                    rsIBU.close();
                }
                if (stmtIBU != null) {
                    stmtIBU.close();
                }
                if (stmtCPC != null) {
                    stmtCPC.close();
                }
                if (rsCPC != null) {
                    rsCPC.close();
                }
                if (paymentTermRS != null) {
                    paymentTermRS.close();
                }
                if (stmtPaymentTerm != null) {
                    stmtPaymentTerm.close();
                }
            } catch (Exception e2) {
                ExceptionHandlerServer.handle(e2);
            }
        }
        return customers;
    }

    /**
     * True only when the SUPPRESSPRINTDELNOTE column of the customer row holds "Y".
     */
    @Override
    public boolean isCustomerSuppressPrintDelNote(long customerID) throws ServerArchipelException {
        String[] colNames = {"CUSTOMER_ID"};
        Object[] colValues = {customerID};
        Object result = HelperService.getObjectByCode("CUSTOMER",
                "SUPPRESSPRINTDELNOTE", 1, colNames, colValues);
        return "Y".equals(result.toString());
    }

    /**
     * Same rule as the method above, applied to the SUPPRESSPRINTDELNOTEBATCH column.
     */
    @Override
    public boolean isCustomerSuppressPrintDelNoteBatch(long customerID) throws ServerArchipelException {
        String[] colNames = {"CUSTOMER_ID"};
        Object[] colValues = {customerID};
        Object result = HelperService.getObjectByCode("CUSTOMER",
                "SUPPRESSPRINTDELNOTEBATCH", 1, colNames, colValues);
        return "Y".equals(result.toString());
    }

    /**
     * True when the user group is linked to at least one business unit relevant to the customer.
     * The default unit always counts. Invoicing units count only when checkInvoiced is set, and
     * processing units only when checkProcessed is set. Any error gives false.
     */
    @Override
    public boolean isCustomerAccesibleForUserGroup(long customerID, long userGroupID,
            boolean checkInvoiced, boolean checkProcessed) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean accessible = false;
        try {
            // The union removes duplicate business unit ids. Because count only tests for more
            // than zero, duplicates would not change the result anyway.
            String sqlStatement = "  select count(1) "
                    + "  from businessunitsperusergroup buug "
                    + "  where buug.usergroup_id = ? "
                    + "  and buug.businessunit_id in ( "
                    + "      select c.defaultbusinessunit_id from customer c where c.customer_id = ? ";
            if (checkInvoiced) {
                sqlStatement
                        += "    union "
                        + "    select distinct ca.invoicebusinessunit_id from customeractivities ca where ca.customer_id = ? ";
            }
            if (checkProcessed) {
                sqlStatement
                        += "    union "
                        + "    select distinct ca.processbusinessunit_id from customeractivities ca where ca.customer_id = ? ";
            }
            sqlStatement += "  )";

            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound in the same order the optional union parts were appended. That
            // is why each flag is tested again here in the same sequence.
            int idx = 0;
            stmt.setLong(++idx, userGroupID);
            stmt.setLong(++idx, customerID);
            if (checkInvoiced) {
                stmt.setLong(++idx, customerID);
            }
            if (checkProcessed) {
                stmt.setLong(++idx, customerID);
            }
            rs = stmt.executeQuery();
            // count always returns one row. The if only guards against an empty result, in which
            // case false is kept.
            if (rs.next()) {
                accessible = rs.getInt(1) > 0;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // Errors are swallowed after handling, so a failed check denies access instead of
            // propagating.
            accessible = false;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return accessible;

    }

}
