package obvatia.dal.product;
import obvatia.bl.customer.Language;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

    @Override
    public String getDBColumnByProperty(String property) {
        // Nested property paths are routed by prefix to the persistence delegate that owns that
        // column. Color and fabric map straight to their CODE columns whatever follows the prefix.
        if (property.startsWith("supplier.")) {
            return PDSupplier.getDBColumnByPropertyName(property.substring(property.indexOf("supplier.") + "supplier.".length()));
        } else if (property.startsWith("color.")) {
            return "COLOR.CODE";
        } else if (property.startsWith("fabric.")) {
            return "FABRIC.CODE";
        } else if (property.startsWith("productGroup.")) {
            return PDProductGroup.getDBColumnByPropertyName(property.substring(property.indexOf("productGroup.") + "productGroup.".length()));
        } else if (property.startsWith("sizeType.")) {
            return PDSizeType.getDBColumnByPropertyName(property.substring(property.indexOf("sizeType.") + "sizeType.".length()));
        } else if (property.startsWith("washingProcess.")) {
            return PDWashingProcess.getDBColumnByPropertyName(property.substring(property.indexOf("washingProcess.") + "washingProcess.".length()));
        } else if (property.startsWith("weighingCategory.")) {
            return PDWeighingCategory.getDBColumnByPropertyName(property.substring(property.indexOf("weighingCategory.") + "weighingCategory.".length()));
        } else if (property.startsWith("taxgroup.")) {
            return PDTaxGroup.getDBColumnByPropertyName(property.substring(property.indexOf("taxgroup.") + "taxgroup.".length()));
        } else {
            return getDBColumnByPropertyName(property);
        }
    }

    @Override
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID) throws ServerArchipelException {
        return getInvoiceBusinessUnit(customerID, productID, false);
    }

    @Override
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean checkInternalBU) throws ServerArchipelException {
        // With no current business unit in the session, both current-unit filters are turned off,
        // because the filtered paths read the current unit's ID and could not bind it.
        return getInvoiceBusinessUnit(customerID, productID, getSession().getCurrentBusinessUnit() == null, getSession().getCurrentBusinessUnit() == null, checkInternalBU);
    }

    @Override
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean excludeFilterForCurrentBUCustomerActivities, boolean excludeFilterForCurrentBUBusinessActivities) throws ServerArchipelException {
        return getInvoiceBusinessUnit(customerID, productID, excludeFilterForCurrentBUCustomerActivities, excludeFilterForCurrentBUBusinessActivities, false);
    }

    @Override
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean excludeFilterForCurrentBUCustomerActivities, boolean excludeFilterForCurrentBUBusinessActivities, boolean checkInternalBU) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;
        // The lookup falls through three sources in order: the customer's activity for this
        // product, then the customer's default invoice unit, then the unit activity for the
        // product's group. The first row found wins, and a customerID of -1 or lower skips the two
        // customer steps.
        try {
            if (customerID > -1) {
                sqlStatement = "select CA.INVOICEBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION  from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P, BUSINESSUNIT BU where CA.CUSTOMER_ID = ? and " +
                        "CA.ACTIVITY_ID = PG.ACTIVITY_ID and " +
                        " P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
                        " BU.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID and" +
                        " P.PRODUCT_ID = ? ";
                // The parameter indexes below must match the clauses appended here. When both
                // filters are on, slot 3 and slot 4 both take the current unit, so a match on
                // either the process unit or the internal processing unit counts.
                if (!excludeFilterForCurrentBUCustomerActivities) {
                    sqlStatement += "AND (CA.PROCESSBUSINESSUNIT_ID = ? ";
                    if (checkInternalBU) {
                        sqlStatement += " OR CA.INTERNALPROCESSINGBU_ID = ?";
                    }
                    sqlStatement += ")";
                }
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                stmt.setLong(2, productID);
                if (!excludeFilterForCurrentBUCustomerActivities) {
                    stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
                    if (checkInternalBU) {
                        stmt.setLong(4, getSession().getCurrentBusinessUnit().getID());
                    }
                }
                rs = stmt.executeQuery();
                if (rs.next()) {
                    BusinessUnit bu = new BusinessUnit(rs.getLong(1));
                    bu.setCode(rs.getString(2));
                    bu.setDescription(rs.getString(3));
                    return bu;
                }
                rs.close();
                stmt.close();
                sqlStatement = "select C.DEFAULTINVOICEBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION from CUSTOMER C, BUSINESSUNIT BU where C.CUSTOMER_ID = ?  and BU.BUSINESSUNIT_ID = C.DEFAULTINVOICEBUSINESSUNIT_ID ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    BusinessUnit bu = new BusinessUnit(rs.getLong(1));
                    bu.setCode(rs.getString(2));
                    bu.setDescription(rs.getString(3));
                    return bu;
                }
                rs.close();
                stmt.close();
            }
            sqlStatement = "select BA.INVOICEDBYBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION from BUSINESSUNITACTIVITIES BA, PRODUCTGROUP PG, PRODUCT P, BUSINESSUNIT BU " +
                    "where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
                    "PG.ACTIVITY_ID = BA.ACTIVITY_ID and " +
                    "P.PRODUCT_ID = ?  and " +
                    "BU.BUSINESSUNIT_ID = BA.INVOICEDBYBUSINESSUNIT_ID " +
                    (excludeFilterForCurrentBUBusinessActivities ? "" : " AND BA.BUSINESSUNIT_ID = ?");
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            if (!excludeFilterForCurrentBUBusinessActivities) {
                stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                BusinessUnit bu = new BusinessUnit(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                return bu;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public BusinessUnit getInternalProcessingBusinessUnitForProduct(long processBusinessUnitId, long customerID, long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        BusinessUnit internalBu = null;
        try {
            sqlStatement = "SELECT ca.internalprocessingbu_id \n"
                    + "FROM customeractivities ca, productgroup pg, product p \n"
                    + "WHERE ca.customer_id = ? \n"
                    + "      AND ca.activity_id = pg.activity_id \n"
                    + "      AND pg.productgroup_id = p.productgroup_id \n"
                    + "      AND p.product_id = ? \n"
                    + "      AND ca.processbusinessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, processBusinessUnitId);

            rs = stmt.executeQuery();
            if (rs.next()) {
                // The value is read once so that wasNull can be checked. A NULL internal
                // processing unit then gives null rather than a unit with ID 0.
                rs.getLong(1);
                if (!rs.wasNull()) {
                    internalBu = new BusinessUnit(rs.getLong(1));
                } else {
                    internalBu = null;
                }
            }
        } catch (Exception e) {
            internalBu = null;
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return internalBu;
    }

    @Override
    public BusinessUnit getProcessBusinessUnit(long customerID, long productID) throws ServerArchipelException {
        // The first try is limited to the plant of the session's current unit. If that finds
        // nothing, or there is no such plant (-1), a second try runs across all plants.
        long plantID = (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) ? getSession().getCurrentBusinessUnit().getPlant().getID()
                : -1;
        BusinessUnit bu = getProcessBusinessUnit(customerID, productID, plantID);
        if (bu != null) {
            return bu;
        }
        return getProcessBusinessUnit(customerID, productID, -1);
    }

    public BusinessUnit getProcessBusinessUnit(long customerID, long productID, long plantID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;
        BusinessUnit bu = null;
        try {
            sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID , BU.PLANT_ID, PL.LANGUAGE_ID, BU.CODE , PL.CODE  "
                    + " from CUSTOMERACTIVITIES CA , PRODUCTGROUP PG, PRODUCT P, \n"
                    + "        BUSINESSUNIT BU, PLANT PL \n"
                    + " \t\t\t\twhere CA.CUSTOMER_ID = ? and  \n"
                    + "\t\t\t\t\t\t\tCA.ACTIVITY_ID = PG.ACTIVITY_ID and  \n"
                    + "\t\t\t\t\t\t\tP.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and  \n"
                    + "\t\t\t\t \t\t  P.PRODUCT_ID = ?  AND \n"
                    + "              BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID AND "
                    + "\t\t\t\t\tPL.PLANT_ID = BU.PLANT_ID "
                    + (plantID > -1 ? " AND PL.PLANT_ID = ? " : "");

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            if (plantID > -1) {
                stmt.setLong(3, plantID);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                bu = new BusinessUnit(rs.getLong(1));
                bu.setPlant(new Plant(rs.getLong(2)));
                bu.getPlant().setLanguage(new Language(rs.getLong(3)));
                bu.getPlant().setCode(rs.getString(5));
                bu.setCode(rs.getString(4));
                return bu;
            }
            rs.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return bu;
    }

    @Override
    public Product getInfoProduct(long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;
        Product product = null;
        try {
            sqlStatement = "select code, pack, parentproduct_id, TYPEOFMERCHANDISE, active, theoreticalweight from PRODUCT " + " where PRODUCT_ID =  ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();
            int idx = 1;
            if (rs.next()) {
                // If no row is found the result is null.
                product = new Product(productID);
                product.setCode(rs.getString(idx++));
                // The flag columns hold "Y" for true. Any other value, including NULL, reads as
                // false.
                product.setPack("Y".equals(rs.getString(idx++)));
                // A NULL parent product ID comes back from getLong as 0, so the parent is always
                // set, with ID 0 when the column is empty.
                product.setParentProduct(new Product(rs.getLong(idx++)));
                product.setTypeOfMerchandise(rs.getInt(idx++));
                product.setActive("Y".equals(rs.getString(idx++)));
                product.setTheoreticalWeight(rs.getDouble(idx++));
            }
            return product;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return product;
    }

    @Override
    public TreatmentCheckScheme getTreatmentCheckScheme(long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;
        TreatmentCheckScheme tcs = null;
        try {
            sqlStatement = "select TREATMENTCHECKSCHEME_ID from PRODUCT " + " where PRODUCT_ID =  ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();
            int idx = 1;
            if (rs.next()) {
                // A product with no row gives null. A NULL scheme ID gives a scheme with ID 0.
                tcs = new TreatmentCheckScheme(rs.getLong(idx++));
            }
            return tcs;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return tcs;
    }

    @Override
    public boolean checkForActiveLines(String tableName, long productID, long finishingMethodID, long sizeDefinitionID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        boolean found = false;
        try {
            con = Transaction.getConnection();
            // the table name is put into the SQL text, so only plain identifiers are accepted
            if (!tableName.matches("[A-Za-z0-9_.]+")) {
                throw new IllegalArgumentException("Invalid table name: " + tableName);
            }
            String sqlStatement = "";
            if ("PRODUCTLISTPERDISTRIBPOINT".equals(tableName)) {
                sqlStatement = "select count(*) \n"
                        + "from productlistperdistribpoint a , standarddeliveryline b \n"
                        + "where a.productlistperdistribpoint_id = b.productlistperdistribpoint_id \n"
                        + " and ? between b.dateactive and b.dateinactive \n"
                        + " and product_id = ?";
            } else if ("STANDARDLOCATIONPERPRODUCT".equals(tableName)) {
                sqlStatement = "select count(*) \n"
                        + "  from STANDARDLOCATIONPERPRODUCT SLP \n"
                        + "  join STANDARDLOCATIONPERSIZE SLS \n"
                        + "    on SLP.STANDARDLOCATIONPERPRODUCT_ID = SLS.STANDARDLOCATIONPERPRODUCT_ID \n"
                        + " where SLP.PRODUCT_ID = ? \n";
            } else {
                // Any other table must have a PRODUCT_ID column, plus FINISHINGMETHOD_ID and
                // SIZEDEFINITION_ID columns whenever those filters are passed.
                sqlStatement = "SELECT COUNT(*) FROM " + tableName + " WHERE PRODUCT_ID = ? ";
            }

            if ("PRODUCTLISTPERCUSTOMER".equals(tableName)) {
                sqlStatement = sqlStatement.concat(" AND ? between DATEACTIVE AND DATEINACTIVE ");
            }

            if (finishingMethodID != -1) {
                sqlStatement += " AND FINISHINGMETHOD_ID = ? ";
            }
            // For the location table the size definition sits on the joined per-size table, so it
            // is qualified with that alias.
            if ("STANDARDLOCATIONPERPRODUCT".equals(tableName) && sizeDefinitionID != -1) {
                sqlStatement += " and SLS.SIZEDEFINITION_ID = ? ";
            } else if (sizeDefinitionID != -1) {
                sqlStatement += " AND SIZEDEFINITION_ID = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Bind order follows the SQL text: the date comes first for the distribution point
            // query, because its date test comes before product_id. For the customer list the date
            // comes after the product ID.
            if ("PRODUCTLISTPERDISTRIBPOINT".equals(tableName)) {
                stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
            }
            stmt.setLong(idx++, productID);
            if ("PRODUCTLISTPERCUSTOMER".equals(tableName)) {
                stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
            }
            // The finishing method comes before the size definition, in the same order as the
            // appended clauses. Either one is skipped when it is -1.
            if (finishingMethodID != -1) {
                stmt.setLong(idx++, finishingMethodID);
                if (sizeDefinitionID != -1) {
                    stmt.setLong(idx++, sizeDefinitionID);
                }
            } else if (sizeDefinitionID != -1) {
                stmt.setLong(idx++, sizeDefinitionID);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Returns true when at least one matching line exists. When an exception is
                // handled, the method returns false.
                if (rs.getLong(1) > 0) {
                    found = true;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        } finally {
            DbUtils.close(rs, stmt);
        }
        return found;
    }

    @Override
    public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod) throws ServerArchipelException {
        return getMerchandiseGarmentsPerCustomer(customerID, billingMethod, false);
    }

    @Override
    public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException {
        // A billing method of 0 is passed when only the converted-list filter is given.
        return getMerchandiseGarmentsPerCustomer(customerID, 0, excludeConvertedPlpc);
    }
}
