package obvatia.dal.customer;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    @Override
    public boolean existsCustomersForDebtor(long debtor_id, boolean onlyActiveDeliveryCust, Date dateInactive) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // Rows where CUSTOMER_ID equals DEBTOR_ID are the debtor itself, so only other
            // customers under this debtor count.
            sqlStatement = "select 1 "
                    + "from CUSTOMER "
                    + "where CUSTOMER_ID <> DEBTOR_ID "
                    + "and DEBTOR_ID = ? ";

            // The DATEINACTIVE filter is applied only together with ACTIVE = 'Y'. A non-null
            // dateInactive is ignored when onlyActiveDeliveryCust is false.
            if (onlyActiveDeliveryCust) {
                sqlStatement += " and ACTIVE = 'Y' ";
                if (dateInactive != null) {
                    sqlStatement += " and DATEINACTIVE > ? ";
                }
            }

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, debtor_id);

            // The check must match the one that appended "DATEINACTIVE > ?". Otherwise the
            // placeholder count and the bound parameters diverge.
            if (onlyActiveDeliveryCust && dateInactive != null) {
                stmt.setDate(2, dateInactive);
            }

            rs = stmt.executeQuery();
            // One row is enough to answer, so only the first row is read.
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateCustomerRelated(long customer_id, int value) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "update CUSTOMER "
                    + "set CUSTOMERRELATED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                    + "where CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // Bind order follows SET, then WHERE. The user and timestamp record who made the
            // change.
            int index = 1;
            stmt.setInt(index++, value);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, customer_id);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public int getCustomerRelatedValue(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select CUSTOMERRELATED "
                    + "from CUSTOMER "
                    + "where CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // A missing customer goes through the exception handler, which gives 0. The caller
            // cannot tell it apart from a stored 0.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int getCustomerContractType(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select c.contractusage from customer c where c.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // Same rule as above: no row leads to a handled exception and a return of 0.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getAllDebtors() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // Debtors are customers whose CUSTOMER_ID equals DEBTOR_ID, ordered by customer
            // number.
            ArrayList result = new ArrayList();
            sqlStatement = "select CUSTOMER_ID "
                    + "from CUSTOMER "
                    + "where CUSTOMER_ID = DEBTOR_ID "
                    + "order by CUSTOMERNUMBER";
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Debtor debt = new Debtor(rs.getLong(1));
                result.add(debt);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Null signals a handled failure; no debtors gives an empty list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public ArrayList<Customer> getAllPayByCustomersForEmailInvoices(long plantID, int documentType, boolean directInvoice) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            ArrayList result = new ArrayList();
            sqlStatement = "select c.customer_id, c.customernumber, c.name, bu.businessunit_id, p.plant_id, p.name, p.code\n "
                    + " from customerbillinginfo cbi, customer c, businessunit bu, plant p\n"
                    + " where cbi.customer_id = c.customer_id\n"
                    + "   and c.defaultbusinessunit_id = bu.businessunit_id\n"
                    + "   and bu.plant_id = p.plant_id \n"
                    + "   and cbi.paybycustomer = ?\n"
                    + "   and cbi.sendinvoiceby = ?\n"
                    + "   and exists\n"
                    + " (select 1 from invoiceheader i\n"
                    + " where i.billtocustomer_link_id = cbi.customer_id\n"
                    + " and i.emailstatus in (?, ?)\n"
                    + " and i.invoicebusinessunit_id in ( \n"
                    + "           select bu.businessunit_id \n"
                    + "             from businessunit bu\n"
                    + "             where bu.plant_id = ? \n"
                    + "     )) \n"
                    + "   and not exists\n"
                    + " (select 1\n "
                    + " from invoiceheader i, status s \n"
                    + " where i.billtocustomer_link_id = cbi.customer_id \n"
                    + " and i.status_id = s.status_id \n"
                    + "  and i.documenttype = ? \n"
                    + "  and s.code = ? \n"
                    + "  and i.emailstatus = ? ";
            // The clauses appended here still sit inside the open "not exists" subquery, which is
            // closed only by the "))" after the second plant filter. A customer is therefore
            // excluded when it has a matching invoice that also meets these email flags.
            if (documentType == 1) {
                if (directInvoice) {
                    sqlStatement += " and cbi.senddirectinvoicebyemail = 'Y' \n"
                            + "  and i.invoicefrequency_id = 0 \n";
                } else {
                    sqlStatement += " and cbi.sendinvoicebyemail = 'Y' \n"
                            + "  and i.invoicefrequency_id <> 0\n ";
                }
            }
            // For documentType 2 only the statement flag is checked, with no invoicefrequency
            // condition. Any documentType other than 1 or 2 adds no email flag clause at all.
            if (documentType == 2) {
                sqlStatement += " and cbi.sendstatementbyemail = 'Y' \n ";
            }
            sqlStatement += " and s.statustype=?\n "
                    + " and i.invoicebusinessunit_id in ( \n"
                    + "           select bu.businessunit_id \n"
                    + "             from businessunit bu\n"
                    + "             where bu.plant_id = ? \n"
                    + "     )) \n"
                    + "order by c.defaultbusinessunit_id";
            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are bound in text order: paybycustomer, sendinvoiceby, the two
            // emailstatus values, plantID, then documenttype, status code, emailstatus, statustype
            // and plantID again. The optional documentType clauses add no placeholders, so this
            // order holds for every documentType.
            int index = 1;
            stmt.setLong(index++, 1L); // paybycustomer
            stmt.setLong(index++, 2L); // sendinvoiceby
            stmt.setInt(index++, 1); // emailstatus
            stmt.setInt(index++, 3); // emailstatus
            stmt.setLong(index++, plantID);

            stmt.setInt(index++, documentType);
            stmt.setString(index++, "2");
            stmt.setInt(index++, 1); // emailstatus 
            // statustype is "IN" only for documentType 1; every other value, including 2, binds
            // "ST".
            stmt.setString(index++, documentType == 1 ? "IN" : "ST");
            stmt.setLong(index, plantID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                Customer cust = new Customer(rs.getLong(index++));
                cust.setNumber(rs.getLong(index++));
                cust.setName(rs.getString(index++));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(index++)));
                cust.getDefaultBU().setPlant(new Plant(rs.getLong(index++)));
                cust.getDefaultBU().getPlant().setName(rs.getString(index++));
                cust.getDefaultBU().getPlant().setCode(rs.getString(index));
                result.add(cust);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public Address getVisitAddress(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        try {
            String sqlStatement = "select a.visitaddress_id,b.street,b.zipcode,b.city, b.street2 "
                    + "from customer a, address b "
                    + "where a.customer_id = ? "
                    + "and a.visitaddress_id = b.address_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // Null both when the customer is missing and when it has no visit address linked,
            // because of the inner join.
            if (!rs.next()) {
                return null;
            }

            Address address = new Address(rs.getLong(1));
            address.setStreet(rs.getString(2));
            address.setZipCodeNotNull(rs.getString(3));
            address.setCity(rs.getString(4));
            address.setStreet2(rs.getString(5));

            return address;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public ArrayList<Customer> getCustomersToPrintOrderForm(RouteControl rc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> al = null;

        try {
            Connection con = Transaction.getConnection();
            // The first branch takes stops that have a delivery point, but only for customers with
            // no stop lacking one on this route control. The second branch takes the stops without
            // a delivery point. A customer is listed either per delivery point or by its stops
            // without one, never both.
            String sqlStatement = "select * from ("
                    + "select distinct a.customer_id, "
                    + "               b.stopnumber, "
                    + "               b.routestop_id, "
                    + "               b.deliverypoint_id, "
                    + "               r.routenumber || ' ' || r.description "
                    + " from customer a, stop b, communicationmethod c, routestop rs, route r "
                    + "where a.customer_id = b.customer_link_id "
                    + "  and a.communicationmethod_id = c.communicationmethod_id "
                    + "  and c.code = 'ORDER' "
                    + "  and b.routecontrol_id = ? "
                    + "and b.routestop_id = rs.routestop_id "
                    + "and rs.route_id = r.route_id "
                    + "  and b.status in (0,3) "
                    + "   and b.deliverypoint_id is not null "
                    + "and not exists (select "
                    + "                b1.deliverypoint_id "
                    + " from stop b1, routestop rs1 "
                    + "where a.customer_id = b1.customer_link_id "
                    + "  and b1.routecontrol_id = ? "
                    + "and b1.routestop_id = rs1.routestop_id "
                    + "  and b1.deliverypoint_id is null) "
                    + "union "
                    + "select distinct a.customer_id, "
                    + "               b.stopnumber, "
                    + "               b.routestop_id, "
                    + "               b.deliverypoint_id, "
                    + "               r.routenumber || ' ' || r.description "
                    + " from customer a, stop b, communicationmethod c, routestop rs, route r "
                    + "where a.customer_id = b.customer_link_id "
                    + "  and a.communicationmethod_id = c.communicationmethod_id "
                    + "  and c.code = 'ORDER' "
                    + "  and b.routecontrol_id = ? "
                    + "and b.routestop_id = rs.routestop_id "
                    + "and rs.route_id = r.route_id "
                    + "  and b.status in (0,3) "
                    + "   and b.deliverypoint_id is null) "
                    + "order by 2";

            // A printOrderForm value of 1 sorts by stopnumber ascending; any other value sorts
            // descending.
            if (rc.getRoute().getPrintOrderForm() == 1) {
                sqlStatement += " asc";
            } else {
                sqlStatement += " desc";
            }

            stmt = con.prepareStatement(sqlStatement);
            // All three placeholders are the same route control id, one for each branch and one
            // for the subquery.
            stmt.setLong(1, rc.getID());
            stmt.setLong(2, rc.getID());
            stmt.setLong(3, rc.getID());
            rs = stmt.executeQuery();

            al = new ArrayList<Customer>();

            while (rs.next()) {
                Customer c = new Customer(rs.getLong(1));
                // The routestop id is stored as the TdcCode and the deliverypoint id as the
                // IlnNumber. A SQL NULL becomes 0, and wasNull tells it apart from a real 0.
                long id = rs.getLong(3);

                if (!rs.wasNull()) {
                    c.setTdcCode(id);
                } else {
                    c.setTdcCode(0L);
                }

                id = rs.getLong(4);
                if (!rs.wasNull()) {
                    c.setIlnNumber(id);
                } else {
                    c.setIlnNumber(0L);
                }

                // Column 5 is route number and description joined by a space; it is stored in
                // extraname1.
                c.setExtraname1(rs.getString(5));

                al.add(c);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Returns null if an exception was handled before the list was created. An empty list
        // means no rows matched.
        return al;
    }

    @Override
    public boolean isCustomerCommMethodOrder(ArrayList customerIDs) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null or empty list returns false without a query, since the built "( )" clause would
        // be empty.
        if (customerIDs != null && !customerIDs.isEmpty()) {
            try {
                Connection con = Transaction.getConnection();
                String sqlStatement = "select c.customer_id from customer c, communicationmethod cm where c.communicationmethod_id = cm.communicationmethod_id "
                        + "      and cm.code = 'ORDER' "
                        + "      and (  ";

                StringBuilder builder = new StringBuilder();
                ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{sqlStatement});

                // One OR-ed placeholder is added per id; for 3 ids this gives " (c.customer_id = ?
                // ) OR " twice, then the last term. The binding loop below uses the same count.
                for (int k = 0; k < customerIDs.size(); k++) {
                    ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{" (c.customer_id = ? ) "});
                    if (k < customerIDs.size() - 1) {
                        ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{" OR "});
                    }
                }

                ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{"          ) "});

                sqlStatement = builder.toString();

                stmt = con.prepareStatement(sqlStatement);

                for (int k = 0; k < customerIDs.size(); k++) {
                    // Elements must be Long; any other type fails the cast and is passed to the
                    // exception handler, which gives false.
                    long custID = (Long) customerIDs.get(k);
                    stmt.setLong(k + 1, custID);
                }
                rs = stmt.executeQuery();

                // True as soon as any one of the ids uses the 'ORDER' communication method, not
                // all of them.
                if (!rs.next()) {
                    return false;
                }

                return true;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return false;
            } finally {
                DbUtils.close(rs, stmt);
            }
        } else {
            return false;
        }
    }

    @Override
    public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
        ArrayList dataArray = new ArrayList();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // Each special condition is removed from sc once turned into SQL, so getSQLWhere does
            // not render it a second time.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("DPbusinessunit_id");
            // -1 marks "no business unit filter". The binding step relies on it to decide whether
            // to bind the two BU placeholders.
            long filterForBUID = -1;
            String sqlFilters = "";
            if (co != null) {
                sqlFilters = " (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? " + "or CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.PROCESSBUSINESSUNIT_ID = ?)) ";
                filterForBUID = (Long) co.value;
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("filterForDebtorsOnly");
            String sqlFilterForDebtors = "";
            if (co != null) {
                sqlFilterForDebtors = " AND CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID ";
                sc.removeCondition(co);
            }

            // This condition is not removed from sc, so it stays visible to getSQLWhere as well.
            co = sc.getConditionForField("usesgarmentdispenser");
            String sqlCustomerGD = "";
            if (co != null) {
                sqlCustomerGD = " AND CUSTOMER.CUSTOMER_ID = CGD.CUSTOMER_ID ";
            }

            co = sc.getConditionForField("CustomerRole");
            String sqlCustomerRole = "";
            if (co != null) {
                // Adds two placeholders, always bound to role 1 and active 'Y'.
                sqlCustomerRole = " AND CUSTOMER.CUSTOMER_ID = CBI.CUSTOMER_ID "
                        + " AND CBI.CUSTOMERROLE = ? AND  CUSTOMER.ACTIVE = ?";
                sc.removeCondition(co);
            }

            String sqlWhere = getSQLWhere(sc);

            // "0 = 0" lets every later filter start with AND. The CBI and CGD tables are joined
            // only when their conditions are present.
            String sqlStatement
                    = "select distinct CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER,  CUSTOMER.NAME from CUSTOMER"
                    + (!sqlCustomerRole.isEmpty() ? " , CustomerBillingInfo cbi " : "")
                    + (!sqlCustomerGD.isEmpty() ? " ,CUSTOMERGARMENTDISPENSER CGD " : "")
                    + "  WHERE  0 = 0 "
                    + sqlFilterForDebtors + " "
                    + sqlCustomerRole + " "
                    + sqlCustomerGD;

            if (!"".equals(sqlFilters.trim())) {
                sqlStatement = sqlStatement.concat(" AND " + sqlFilters);
            }

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

            }

            sqlStatement = sqlStatement.concat(" ORDER BY CUSTOMER.CUSTOMERNUMBER");

            stmt = con.prepareStatement(sqlStatement);
            // Binding must follow the order of placeholders in the text: the role pair comes
            // before the BU pair. If both are present, the role values go to the BU placeholders.
            // The remaining criteria are bound from index i onward.
            int i = 1;

            if (filterForBUID != -1) {
                stmt.setLong(i++, filterForBUID);
                stmt.setLong(i++, filterForBUID);
            }

            if (!sqlCustomerRole.isEmpty()) {
                stmt.setInt(i++, 1);
                stmt.setString(i++, "Y");
            }

            if (sqlWhere != null) {
                doBindVariables(i, stmt, sc);
            }

            rs = stmt.executeQuery();
            // getFetchSize only hints at the initial capacity; the list still grows as rows are
            // added.
            dataArray = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                Customer customer = new Customer();
                customer.setID(rs.getLong(1));
                customer.setNumber(rs.getLong(2));
                customer.setName(rs.getString(3));
                dataArray.add(customer);
            }
        } catch (IllegalArgumentException | SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dataArray;
    }

    @Override
    public int getNrActiveDepartments(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) "
                    + "from DEPARTMENT "
                    + "where CUSTOMER_ID = ? "
                    + "AND ACTIVE = 'Y' ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // count(*) always returns a row, so this branch is not expected to be taken; no active
            // departments gives 0.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void updateStandardPackAmount(long customerID, boolean value) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
        try {
            // Updates every active department of the customer; inactive ones keep their value.
            String sqlStatement = "update DEPARTMENT "
                    + "set STANDARDPACKAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                    + "where CUSTOMER_ID = ? "
                    + "AND ACTIVE = 'Y' ";

            stmt = con.prepareStatement(sqlStatement);

            // Booleans are stored as 'Y' or 'N'.
            stmt.setString(1, value ? "Y" : "N");
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, customerID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    @Override
    public void updateUsesBundles(long customerID, boolean value) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
        try {

            String sqlStatement = "update CUSTOMER "
                    + "set USESBUNDLES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                    + "where CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, value ? "Y" : "N");
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, customerID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

}
