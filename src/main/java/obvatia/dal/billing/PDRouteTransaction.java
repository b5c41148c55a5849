/*
 * Reads and writes ROUTETRANSACTION rows and maps each row onto a RouteTransaction, whose generic
 * date, string, number and double slots carry different data per transaction type (the SQL aliases
 * show NUMBERVALUE1 as ADJQTY in one query and QTYEDITABLE in another). The constructor gives the
 * inherited persistence base its insert, update, delete, single-row load and lock statements. The
 * create and store paths both run through createOrStore, and the signature image is written
 * afterwards through a separate blob helper. Most other methods build one statement, bind its
 * placeholders in strict positional order and read the result with a running column index, so a
 * select list and its reading code must always change together. In most of them a failure goes to
 * ExceptionHandlerServer.handle, after which the method returns what it has: an empty or partial
 * list, null, zero or false.
 */
package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerSpecialChargeComparable;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.PDEmblemTemplate;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOMinInvoiceAmount;
import obvatia.dto.billing.DTOServiceRouteTransaction;
import obvatia.dto.billing.DTOVertexTaxRecalculationOnWebX;
import obvatia.dto.delivery.DTORouteCheckInCounts;
import obvatia.dto.ra.RouteTransactionForCountDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSMobileUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean. PDEmblemTemplate and PricesPDHelper are fetched through
 * Main.getBean each time they are needed instead of being held in fields, while the collaborators
 * declared below are only read, never assigned, in this class.
 */
@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction {
    
    /**
     * Writes and reads the SIGNATUREIMAGE column on its own. The insert, the update and the
     * single-row select all leave that column out, so this helper is the only way the image is
     * stored.
     */
    private final BlobPDHelper blobHelper;
    /**
     * Used by the blob helper after create and store. It binds the image bytes first and the row
     * ID second, following the placeholder order in the text.
     */
    static private final String STOREBLOB =
        "update ROUTETRANSACTION set SIGNATUREIMAGE = ? where ROUTETRANSACTION_ID = ?  ";
    /**
     * Single-column select that the blob helper uses to read the signature image back by row ID.
     */
    static private final String LOADBLOB =
        "select SIGNATUREIMAGE from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? ";
    /**
     * Used only by determineFrequency, to find the customer's highest-frequency delivery scheme
     * for a product, size and finishing method.
     */
    private IPDDeliveryScheme pdDeliveryScheme;
    /**
     * Used when reading contract adjustments of types 505, 506 and 507, to fill in the
     * distribution point that NUMBERVALUE1 or NUMBERVALUE2 points at.
     */
    private IPDDistributionPoint pdDistributionPoint;
    /**
     * Loads the department of the distribution point that was just loaded through
     * pdDistributionPoint, so it must be called after that load.
     */
    private IPDDepartment pdDepartment;
    /**
     * Supplies the product list per customer for each contract adjustment row, and afterwards
     * checks the whole list against the unique-item service.
     */
    private IPDRouteTransactionForWebX pdRouteTransactionForWebX;
    /**
     * Source of module and setting checks: the UNFCUSTOM module switch for the invoice-adjustment
     * query, and the two settings behind isAllowedApprovedRejected.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    /**
     * Fills the statement slots of the inherited persistence base. The base class keeps these as
     * fields, so they must be set before any create, store, remove, load or lock runs.
     */
    public PDRouteTransaction() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        // The lock statement selects SYSTEMUSER_ID and TIMESTAMP with FOR UPDATE. It takes a row
        // lock and returns the values that createOrStore later overwrites with the current user
        // and time.
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
        TABLENAME = "ROUTETRANSACTION";
        // The helper is built from the two statement texts above, so changing the column name or
        // key only needs those constants to be edited.
        blobHelper = new BlobPDHelper(LOADBLOB, STOREBLOB);
    }
    
    /**
     * Returns every row matching the criteria, fully mapped, with the type 314 emblem-template
     * expansion applied by the row reader. On any failure it hands the exception on and returns an
     * empty list instead of throwing.
     */
    @Override
    public ArrayList<RouteTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The base select ends in "where 0=0", so extra conditions can always be attached with
            // " AND " without checking whether a WHERE clause already exists.
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            // Binding only happens when getSQLWhere produced text. Empty criteria therefore run
            // the plain select with no placeholders at all.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The statement and result set are closed in the finally block, after the list has
            // been fully built.
            return getLinesFromRS(rs);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return new ArrayList<>();
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Reads every remaining row of the result set through the shared row reader, always starting
     * at column 1.
     */
    private ArrayList<RouteTransaction> getLinesFromRS(ResultSet rs) throws SQLException{
        // The driver's fetch size is only used as the starting capacity. A fetch size of 0 simply
        // gives an empty list that grows as rows are added.
        ArrayList<RouteTransaction> al = new ArrayList<>(rs.getFetchSize());
        while (rs.next()) {
            al.add(getRouteTransactionLineFromRS(rs, 1));
        }
        return al;
    }
    
    /**
     * Maps one row laid out like getSQLSelectAll onto a new RouteTransaction. The index says where
     * ROUTETRANSACTION_ID sits, so a query with extra leading columns can reuse this reader
     * (getDecreaseWearerInventoryTransaction passes 2 after reading the driving date). Each
     * nullable foreign key is read with getLong and checked with wasNull, because getLong returns
     * 0 for SQL NULL. References become ID-only stubs and are not loaded.
     */
    private RouteTransaction getRouteTransactionLineFromRS(ResultSet rs, int index) throws SQLException {
        long routeTransactionId = rs.getLong(index++);
        RouteTransaction routeTransaction = new RouteTransaction(routeTransactionId);
        routeTransaction.setDeviceTransaction_ID(rs.getLong(index++));
        // A NULL ROUTECONTROL_ID gives a null reference instead of a RouteControl with ID 0. The
        // same wasNull pattern repeats for every link below.
        long routeControlId = rs.getLong(index++);
        if (rs.wasNull()) {
            routeTransaction.setRouteControl(null);
        } else {
            routeTransaction.setRouteControl(new RouteControl(routeControlId));
        }        
        long stopId = rs.getLong(index++);
        if (rs.wasNull()) {
            routeTransaction.setStop(null);
        } else {
            routeTransaction.setStop(new Stop(stopId));
        }
      
        // The type is read before the number slots because the type 314 check further down depends
        // on it.
        long routeTransactionTypeId = rs.getLong(index++);
        if (rs.wasNull()) {
            routeTransaction.setRouteTransactionType(null);
        } else {
            routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionTypeId));
        }
      
        long wearerId = rs.getLong(index++);
        if (rs.wasNull()) {
            routeTransaction.setWearer(null);
        } else {
            routeTransaction.setWearer(new Wearer(wearerId));
        }
      
        long wearerInventoryId = rs.getLong(index++);
        if (rs.wasNull()) {
            routeTransaction.setWearerInventory(null);
        } else {
            routeTransaction.setWearerInventory(new WearerInventory(wearerInventoryId));
        }
     
        long invoiceHeaderId = rs.getLong(index++);
        if (rs.wasNull()) {
            routeTransaction.setInvoiceHeader(null);
        } else {
            routeTransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId));
        }

        long invoiceLineId = rs.getLong(index++);
        if (rs.wasNull()) {
            routeTransaction.setInvoiceLine(null);
        } else {
            // Any linked invoice line becomes an InvoiceLineProduct stub, whatever kind of line it
            // is in the database.
            routeTransaction.setInvoiceLine(new InvoiceLineProduct(invoiceLineId));
        }
        
        long reasonCodeId = rs.getLong(index++);
        if (rs.wasNull()) {
            routeTransaction.setReasonCode(null);
        } else {
            routeTransaction.setReasonCode(new ReasonCode(reasonCodeId));
        }
     
        // Date slots are read as LocalDateTime objects, so NULL columns stay null. Number and
        // double slots below read NULL as 0 instead.
        routeTransaction.setDateValue1(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setDateValue2(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setDateValue3(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setDateValue4(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setDateValue5(rs.getObject(index++, LocalDateTime.class));
        
        routeTransaction.setStringValue1(rs.getString(index++));
        routeTransaction.setStringValue2(rs.getString(index++));
        routeTransaction.setStringValue3(rs.getString(index++));
        routeTransaction.setStringValue4(rs.getString(index++));
        routeTransaction.setStringValue5(rs.getString(index++));
        routeTransaction.setStringValue6(rs.getString(index++));
        routeTransaction.setStringValue7(rs.getString(index++));
        routeTransaction.setStringValue8(rs.getString(index++));
        routeTransaction.setStringValue9(rs.getString(index++));
        routeTransaction.setStringValue10(rs.getString(index++));
        
        // Number values 1 and 2 are read before the type check below, which can turn them into
        // emblem templates and reset them.
        routeTransaction.setNumberValue1(rs.getLong(index++));
        routeTransaction.setNumberValue2(rs.getLong(index++));

        // Type 314 carries the new and old emblem template IDs in number values 1 and 2
        if (routeTransaction.getRouteTransactionType() != null
                && routeTransaction.getRouteTransactionType().getID() == 314L) {
            // The templates are loaded through the PDEmblemTemplate bean. A failed load is only
            // written to the log, so the row is still returned, possibly with incompletely loaded
            // templates.
            routeTransaction.setNewEmblemTemplate(new EmblemTemplate(routeTransaction.getNumberValue1()));
            PDEmblemTemplate pdEmblemTemplate = Main.getBean(PDEmblemTemplate.class);
           
            routeTransaction.setOldEmblemTemplate(new EmblemTemplate(routeTransaction.getNumberValue2()));
            try {
                pdEmblemTemplate.loadInfo(routeTransaction.getNewEmblemTemplate());
                pdEmblemTemplate.loadInfo(routeTransaction.getOldEmblemTemplate());
            } catch (ServerArchipelException ex) {
                ExceptionHandlerServer.addToLog(ex.getMessage());
            }

            // Zeroing the two slots means callers see the emblem templates only as objects, never
            // as raw IDs. Storing such an object again would write 0 into NUMBERVALUE1 and
            // NUMBERVALUE2.
            routeTransaction.setNumberValue1(0L);
            routeTransaction.setNumberValue2(0L);
        }

        // The reading order resumes with NUMBERVALUE3, matching the select list.
        routeTransaction.setNumberValue3(rs.getLong(index++));
        routeTransaction.setNumberValue4(rs.getLong(index++));
        routeTransaction.setNumberValue5(rs.getLong(index++));
        routeTransaction.setNumberValue6(rs.getLong(index++));
        routeTransaction.setNumberValue7(rs.getLong(index++));
        routeTransaction.setNumberValue8(rs.getLong(index++));
        routeTransaction.setNumberValue9(rs.getLong(index++));
        routeTransaction.setNumberValue10(rs.getLong(index++));
        routeTransaction.setNumberValue11(rs.getLong(index++));
        routeTransaction.setNumberValue12(rs.getLong(index++));
        routeTransaction.setNumberValue13(rs.getLong(index++));
        routeTransaction.setNumberValue14(rs.getLong(index++));
        routeTransaction.setNumberValue15(rs.getLong(index++));
        routeTransaction.setNumberValue16(rs.getLong(index++));
        routeTransaction.setDoubleValue1(rs.getDouble(index++));
        routeTransaction.setDoubleValue2(rs.getDouble(index++));
        routeTransaction.setDoubleValue3(rs.getDouble(index++));
        routeTransaction.setDoubleValue4(rs.getDouble(index++));
        routeTransaction.setDoubleValue5(rs.getDouble(index++));
        routeTransaction.setDoubleValue6(rs.getDouble(index++));
        routeTransaction.setDoubleValue7(rs.getDouble(index++));
        routeTransaction.setDoubleValue8(rs.getDouble(index++));
        routeTransaction.setDoubleValue9(rs.getDouble(index++));
        routeTransaction.setDoubleValue10(rs.getDouble(index++));
        routeTransaction.setDoubleValue11(rs.getDouble(index++));
        routeTransaction.setDoubleValue12(rs.getDouble(index++));
        routeTransaction.setDoubleValue13(rs.getDouble(index++));
        routeTransaction.setDoubleValue14(rs.getDouble(index++));
        routeTransaction.setDoubleValue15(rs.getDouble(index++));
        routeTransaction.setDoubleValue16(rs.getDouble(index++));
        routeTransaction.setDoubleValue17(rs.getDouble(index++));
        routeTransaction.setDoubleValue18(rs.getDouble(index++));
        routeTransaction.setDoubleValue19(rs.getDouble(index++));
        routeTransaction.setDoubleValue20(rs.getDouble(index++));
     
        // Approval status, audit users and timestamps follow the doubles, in the column order of
        // getSQLSelectAll.
        routeTransaction.setApprovalStatus(rs.getInt(index++));

        routeTransaction.setCreationSystemUserID(rs.getLong(index++));
        routeTransaction.setApprovedBySystemUserID(rs.getLong(index++));
        routeTransaction.setImportedTimestamp(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setPdaCreationTimestamp(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setApprovalTimestamp(rs.getObject(index++, LocalDateTime.class));
        
        long mobileDeviceId = rs.getLong(index++);
        if (rs.wasNull()) {
            routeTransaction.setMobileDevice(null);
        } else {
            routeTransaction.setMobileDevice(new MobileDevice(mobileDeviceId));
        }

        long masterRouteTransactionId = rs.getLong(index++);
        if (rs.wasNull()) {
            routeTransaction.setMasterRouteTransaction(null);
        } else {
            routeTransaction.setMasterRouteTransaction(new RouteTransaction(masterRouteTransactionId));
        }
    
        long plpcId = rs.getLong(index++);
        if (rs.wasNull()) {
            routeTransaction.setPlpc(null);
        } else {
            routeTransaction.setPlpc(new ProductListPerCustomer(plpcId));
        }
   
        long oldPlpcId = rs.getLong(index++);
        if (rs.wasNull()) {
            routeTransaction.setOldPlpc(null);
        } else {
            routeTransaction.setOldPlpc(new ProductListPerCustomer(oldPlpcId));
        }
   
        // Only the full select includes SIGNATUREIMAGE. loadInfo reads the single-row select,
        // which leaves this column out, so its objects never get the image.
        routeTransaction.setSignatureImage(rs.getBytes(index++));

        routeTransaction.setProcessedBySystemUserID(rs.getLong(index++));
        routeTransaction.setProcessedTimestamp(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setProcessStatus(rs.getInt(index++));
        routeTransaction.setProcessErrorMessage(rs.getString(index++));
        
        routeTransaction.setWorkOrderNumber(rs.getLong(index++));
        
        // When both a customer link and a wearer are present, the wearer is also given a Customer
        // stub with the same ID. loadInfo does not do this.
        long customerLinkId = rs.getLong(index++);
        if (rs.wasNull()) {
            routeTransaction.setCustomerLink(null);
        } else {
            routeTransaction.setCustomerLink(new CustomerLink(customerLinkId));
            if (routeTransaction.getWearer() != null) {
                routeTransaction.getWearer().setCustomer(new Customer(customerLinkId));
            }
        }      

        routeTransaction.setSystemUserID(rs.getLong(index++));
        // TIMESTAMP is read as java.sql.Timestamp, unlike the other timestamps, which are read as
        // LocalDateTime.
        routeTransaction.setTimestamp(rs.getTimestamp(index++));
        // IMAGE1 is the last column, so the index is not advanced after it.
        routeTransaction.setImage1(rs.getBytes(index));

        return routeTransaction;
    }
    
    /**
     * Returns the transactions of types 300 to 311 and of types 805, 807, 752 and 314 that match
     * the criteria, ordered by device transaction ID so they are handled in the order the device
     * recorded them.
     */
    @Override
    public ArrayList<RouteTransaction> getRouteOrderTransactionsForProcessing(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectAll();
            // The type range and list come before the criteria text, so their six placeholders are
            // numbered 1 to 6.
            sqlStatement = sqlStatement.concat(" and ((RT.ROUTETRANSACTIONTYPE_ID between ? and ?) \n       or (RT.ROUTETRANSACTIONTYPE_ID in (?, ?, ?, ?))) \n");
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // ORDER BY has to come last, after any criteria text.
            sqlStatement = sqlStatement.concat(" order by RT.DEVICETRANSACTION_ID asc");
            stmt = con.prepareStatement(sqlStatement);
            // The six type values are bound in the order of the text: the two ends of the range,
            // then the four listed types.
            int idx = 1;
            stmt.setInt(idx++, 300);
            stmt.setInt(idx++, 311);
            stmt.setInt(idx++, 805);
            stmt.setInt(idx++, 807);
            stmt.setInt(idx++, 752);
            stmt.setInt(idx++, 314);
            // The criteria binding continues from position 7, after the six type values. For
            // example, one criterion receives placeholder 7.
            if (sqlWhere != null) {
                doBindVariables(idx, stmt, sc);
            }
            rs = stmt.executeQuery();
            return getLinesFromRS(rs);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return new ArrayList<>();
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Fills an existing RouteTransaction from the inherited single-row statement, which must
     * select the columns of getSQLSelectOneRecord. A missing row raises SQLException with
     * ExceptionHandlerServer.NO_DATA_FOUND, so callers can tell it apart from other failures.
     * Unlike the list reader, it neither expands type 314 emblem templates nor reads the signature
     * image.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, RouteTransaction routetransaction) throws Exception {
        int index = 1;
        ResultSet rs = null;
        try {
            // The statement has one placeholder, the record ID.
            stmt.setLong(1, routetransaction.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the record's own ID
            index = 2;
            // From here the reading order follows getSQLSelectOneRecord exactly, which differs
            // from getSQLSelectAll only in having no SIGNATUREIMAGE column.
            routetransaction.setDeviceTransaction_ID(rs.getLong(index++));
            long routeControlId = rs.getLong(index++);
            if (rs.wasNull()) {
                routetransaction.setRouteControl(null);
            } else {
                routetransaction.setRouteControl(new RouteControl(routeControlId));
            }
            long stopId = rs.getLong(index++);
            if (rs.wasNull()) {
                routetransaction.setStop(null);
            } else {
                routetransaction.setStop(new Stop(stopId));
            }
            long routeTransactionTypeId = rs.getLong(index++);
            if (rs.wasNull()) {
                routetransaction.setRouteTransactionType(null);
            } else {
                routetransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionTypeId));
            }
            long wearerId = rs.getLong(index++);
            if (rs.wasNull()) {
                routetransaction.setWearer(null);
            } else {
                routetransaction.setWearer(new Wearer(wearerId));
            }
            long wearerInventoryId = rs.getLong(index++);
            if (rs.wasNull()) {
                routetransaction.setWearerInventory(null);
            } else {
                routetransaction.setWearerInventory(new WearerInventory(wearerInventoryId));
            }
            long invoiceHeaderId = rs.getLong(index++);
            if (rs.wasNull()) {
                routetransaction.setInvoiceHeader(null);
            } else {
                routetransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId));
            }
            long invoiceLineId = rs.getLong(index++);
            if (rs.wasNull()) {
                routetransaction.setInvoiceLine(null);
            } else {
                routetransaction.setInvoiceLine(new InvoiceLineProduct(invoiceLineId));
            }
            long reasonCodeId = rs.getLong(index++);
            if (rs.wasNull()) {
                routetransaction.setReasonCode(null);
            } else {
                routetransaction.setReasonCode(new ReasonCode(reasonCodeId));
            }
            routetransaction.setDateValue1(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setDateValue2(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setDateValue3(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setDateValue4(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setDateValue5(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setStringValue1(rs.getString(index++));
            routetransaction.setStringValue2(rs.getString(index++));
            routetransaction.setStringValue3(rs.getString(index++));
            routetransaction.setStringValue4(rs.getString(index++));
            routetransaction.setStringValue5(rs.getString(index++));
            routetransaction.setStringValue6(rs.getString(index++));
            routetransaction.setStringValue7(rs.getString(index++));
            routetransaction.setStringValue8(rs.getString(index++));
            routetransaction.setStringValue9(rs.getString(index++));
            routetransaction.setStringValue10(rs.getString(index++));
            // Number values 1 and 2 are kept raw here. The emblem-template handling for type 314
            // happens only in the list reader.
            routetransaction.setNumberValue1(rs.getLong(index++));
            routetransaction.setNumberValue2(rs.getLong(index++));
            routetransaction.setNumberValue3(rs.getLong(index++));
            routetransaction.setNumberValue4(rs.getLong(index++));
            routetransaction.setNumberValue5(rs.getLong(index++));
            routetransaction.setNumberValue6(rs.getLong(index++));
            routetransaction.setNumberValue7(rs.getLong(index++));
            routetransaction.setNumberValue8(rs.getLong(index++));
            routetransaction.setNumberValue9(rs.getLong(index++));
            routetransaction.setNumberValue10(rs.getLong(index++));
            routetransaction.setNumberValue11(rs.getLong(index++));
            routetransaction.setNumberValue12(rs.getLong(index++));
            routetransaction.setNumberValue13(rs.getLong(index++));
            routetransaction.setNumberValue14(rs.getLong(index++));
            routetransaction.setNumberValue15(rs.getLong(index++));
            routetransaction.setNumberValue16(rs.getLong(index++));
            routetransaction.setDoubleValue1(rs.getDouble(index++));
            routetransaction.setDoubleValue2(rs.getDouble(index++));
            routetransaction.setDoubleValue3(rs.getDouble(index++));
            routetransaction.setDoubleValue4(rs.getDouble(index++));
            routetransaction.setDoubleValue5(rs.getDouble(index++));
            routetransaction.setDoubleValue6(rs.getDouble(index++));
            routetransaction.setDoubleValue7(rs.getDouble(index++));
            routetransaction.setDoubleValue8(rs.getDouble(index++));
            routetransaction.setDoubleValue9(rs.getDouble(index++));
            routetransaction.setDoubleValue10(rs.getDouble(index++));
            routetransaction.setDoubleValue11(rs.getDouble(index++));
            routetransaction.setDoubleValue12(rs.getDouble(index++));
            routetransaction.setDoubleValue13(rs.getDouble(index++));
            routetransaction.setDoubleValue14(rs.getDouble(index++));
            routetransaction.setDoubleValue15(rs.getDouble(index++));
            routetransaction.setDoubleValue16(rs.getDouble(index++));
            routetransaction.setDoubleValue17(rs.getDouble(index++));
            routetransaction.setDoubleValue18(rs.getDouble(index++));
            routetransaction.setDoubleValue19(rs.getDouble(index++));
            routetransaction.setDoubleValue20(rs.getDouble(index++));
            routetransaction.setApprovalStatus(rs.getInt(index++));
            routetransaction.setCreationSystemUserID(rs.getLong(index++));
            routetransaction.setApprovedBySystemUserID(rs.getLong(index++));
            routetransaction.setImportedTimestamp(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setPdaCreationTimestamp(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setApprovalTimestamp(rs.getObject(index++, LocalDateTime.class));
            long mobileDeviceId = rs.getLong(index++);
            if (rs.wasNull()) {
                routetransaction.setMobileDevice(null);
            } else {
                routetransaction.setMobileDevice(new MobileDevice(mobileDeviceId));
            }
            long masterRouteTransactionId = rs.getLong(index++);
            if (rs.wasNull()) {
                routetransaction.setMasterRouteTransaction(null);
            } else {
                routetransaction.setMasterRouteTransaction(new RouteTransaction(masterRouteTransactionId));
            }
            long plpcId = rs.getLong(index++);
            if (rs.wasNull()) {
                routetransaction.setPlpc(null);
            } else {
                routetransaction.setPlpc(new ProductListPerCustomer(plpcId));
            }
            long oldPlpcId = rs.getLong(index++);
            if (rs.wasNull()) {
                routetransaction.setOldPlpc(null);
            } else {
                routetransaction.setOldPlpc(new ProductListPerCustomer(oldPlpcId));
            }
            // With no signature image column, PROCESSEDBYUSER_ID comes directly after OLDPLPC_ID.
            routetransaction.setProcessedBySystemUserID(rs.getLong(index++));
            routetransaction.setProcessedTimestamp(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setProcessStatus(rs.getInt(index++));
            routetransaction.setProcessErrorMessage(rs.getString(index++));
            routetransaction.setWorkOrderNumber(rs.getLong(index++));
            // Only the customer link is set. The wearer's customer is left as it is, unlike in the
            // list reader.
            long customerLinkId = rs.getLong(index++);
            if (rs.wasNull()) {
                routetransaction.setCustomerLink(null);
            } else {
                routetransaction.setCustomerLink(new CustomerLink(customerLinkId));
            }
            routetransaction.setSystemUserID(rs.getLong(index++));
            routetransaction.setTimestamp(rs.getTimestamp(index++));
            // The result set is closed in the finally block, but the statement is not, because it
            // belongs to the caller.
            routetransaction.setImage1(rs.getBytes(index));
        } finally {
            DbUtils.close(rs);
        }
    }


    // Binds every column of the insert or update statement and executes it.
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
    {
        long id = 0;
        int index = 1;

        // The cast assumes the persistent object is a RouteTransaction. Any other type raises
        // ClassCastException.
        RouteTransaction routetransaction = (RouteTransaction)po;

        if (createOperation)
        {
          try
          {
            // The ID comes from the shared table sequence helper, using the current transaction's
            // connection.
            id =  getTableNextID(Transaction.getConnection(), "ROUTETRANSACTION");
          }
          catch(Exception ex)
          {
            // Any failure to get an ID is reported as an SQLException with a localized message,
            // and the original cause is dropped.
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
          }
          routetransaction.setID(id);

          // The ID is set on the object before binding, so callers see it even if the insert fails
          // later.
          stmt.setLong(index++,routetransaction.getID());
        }

         // On create this is placeholder 2. On store it is placeholder 1, because the update
         // starts its SET list with DEVICETRANSACTION_ID.
         stmt.setLong(index++,  routetransaction.getDeviceTransaction_ID());

        // Every optional link is bound as a NUMERIC null when absent, and the index moves on in
        // both cases so later positions stay aligned.
        if (routetransaction.getRouteControl() == null)
          stmt.setNull(index, Types.NUMERIC);
        else
          stmt.setLong(index,  routetransaction.getRouteControl().getID());
        index++;

        if (routetransaction.getStop() == null)
          stmt.setNull(index, Types.NUMERIC);
        else
          stmt.setLong(index,  routetransaction.getStop().getID());
        index++;

        if (routetransaction.getRouteTransactionType() == null)
          stmt.setNull(index, Types.NUMERIC);
        else
          stmt.setLong(index,  routetransaction.getRouteTransactionType().getID());
        index++;

        if (routetransaction.getWearer() == null)
          stmt.setNull(index, Types.NUMERIC);
        else
          stmt.setLong(index,  routetransaction.getWearer().getID());
        index++;

        if (routetransaction.getWearerInventory() == null)
          stmt.setNull(index, Types.NUMERIC);
        else
          stmt.setLong(index,  routetransaction.getWearerInventory().getID());
        index++;

        if (routetransaction.getInvoiceHeader() == null)
          stmt.setNull(index, Types.NUMERIC);
        else
          stmt.setLong(index,  routetransaction.getInvoiceHeader().getID());
        index++;

        if (routetransaction.getInvoiceLine() == null)
          stmt.setNull(index, Types.NUMERIC);
        else
          stmt.setLong(index,  routetransaction.getInvoiceLine().getID());
        index++;

        if (routetransaction.getReasonCode() == null)
          stmt.setNull(index, Types.NUMERIC);
        else
          stmt.setLong(index,  routetransaction.getReasonCode().getID());
        index++;

        // Date slots are bound with setObject. A null slot is passed to the driver as null.
        stmt.setObject(index++,  routetransaction.getDateValue1());
        stmt.setObject(index++,  routetransaction.getDateValue2());
        stmt.setObject(index++,  routetransaction.getDateValue3());
        stmt.setObject(index++,  routetransaction.getDateValue4());
        stmt.setObject(index++,  routetransaction.getDateValue5());

        stmt.setString(index++,  routetransaction.getStringValue1());
        stmt.setString(index++,  routetransaction.getStringValue2());
        stmt.setString(index++,  routetransaction.getStringValue3());
        stmt.setString(index++,  routetransaction.getStringValue4());
        stmt.setString(index++,  routetransaction.getStringValue5());
        stmt.setString(index++,  routetransaction.getStringValue6());
        stmt.setString(index++,  routetransaction.getStringValue7());
        stmt.setString(index++,  routetransaction.getStringValue8());
        stmt.setString(index++,  routetransaction.getStringValue9());
        stmt.setString(index++,  routetransaction.getStringValue10());

        // Number and double slots are primitives, so a value never set is written as 0 and never
        // as NULL.
        stmt.setLong(index++,  routetransaction.getNumberValue1());
        stmt.setLong(index++,  routetransaction.getNumberValue2());
        stmt.setLong(index++,  routetransaction.getNumberValue3());
        stmt.setLong(index++,  routetransaction.getNumberValue4());
        stmt.setLong(index++,  routetransaction.getNumberValue5());
        stmt.setLong(index++,  routetransaction.getNumberValue6());
        stmt.setLong(index++,  routetransaction.getNumberValue7());
        stmt.setLong(index++,  routetransaction.getNumberValue8());
        stmt.setLong(index++,  routetransaction.getNumberValue9());
        stmt.setLong(index++,  routetransaction.getNumberValue10());

        stmt.setLong(index++,  routetransaction.getNumberValue11());
        stmt.setLong(index++,  routetransaction.getNumberValue12());
        stmt.setLong(index++,  routetransaction.getNumberValue13());
        stmt.setLong(index++,  routetransaction.getNumberValue14());
        stmt.setLong(index++,  routetransaction.getNumberValue15());
        stmt.setLong(index++,  routetransaction.getNumberValue16());

        stmt.setDouble(index++,  routetransaction.getDoubleValue1());
        stmt.setDouble(index++,  routetransaction.getDoubleValue2());
        stmt.setDouble(index++,  routetransaction.getDoubleValue3());
        stmt.setDouble(index++,  routetransaction.getDoubleValue4());
        stmt.setDouble(index++,  routetransaction.getDoubleValue5());
        stmt.setDouble(index++,  routetransaction.getDoubleValue6());
        stmt.setDouble(index++,  routetransaction.getDoubleValue7());
        stmt.setDouble(index++,  routetransaction.getDoubleValue8());
        stmt.setDouble(index++,  routetransaction.getDoubleValue9());
        stmt.setDouble(index++,  routetransaction.getDoubleValue10());

        stmt.setDouble(index++,  routetransaction.getDoubleValue11());
        stmt.setDouble(index++,  routetransaction.getDoubleValue12());
        stmt.setDouble(index++,  routetransaction.getDoubleValue13());
        stmt.setDouble(index++,  routetransaction.getDoubleValue14());
        stmt.setDouble(index++,  routetransaction.getDoubleValue15());
        stmt.setDouble(index++,  routetransaction.getDoubleValue16());

        stmt.setDouble(index++,  routetransaction.getDoubleValue17());
        stmt.setDouble(index++,  routetransaction.getDoubleValue18());
        stmt.setDouble(index++,  routetransaction.getDoubleValue19());
        stmt.setDouble(index++,  routetransaction.getDoubleValue20());

        // The audit and approval fields are bound from the object as they are. Only SYSTEMUSER_ID
        // and TIMESTAMP further down come from the call.
        stmt.setInt(index++,  routetransaction.getApprovalStatus());

        stmt.setLong(index++,  routetransaction.getCreationSystemUserID());
        stmt.setLong(index++,  routetransaction.getApprovedBySystemUserID());

        stmt.setObject(index++,  routetransaction.getImportedTimestamp());
        stmt.setObject(index++,  routetransaction.getPdaCreationTimestamp());
        stmt.setObject(index++,  routetransaction.getApprovalTimestamp());

        // The same null-or-ID rule is used for the mobile device, the master transaction and both
        // product list links.
        if (routetransaction.getMobileDevice() == null)
          stmt.setNull(index, Types.NUMERIC);
        else
          stmt.setLong(index,  routetransaction.getMobileDevice().getID());
        index++;

        if (routetransaction.getMasterRouteTransaction() == null)
          stmt.setNull(index, Types.NUMERIC);
        else
          stmt.setLong(index,  routetransaction.getMasterRouteTransaction().getID());
        index++;

        if (routetransaction.getPlpc() == null)
          stmt.setNull(index, Types.NUMERIC);
        else
          stmt.setLong(index,  routetransaction.getPlpc().getID());
        index++;

        if (routetransaction.getOldPlpc() == null)
          stmt.setNull(index, Types.NUMERIC);
        else
          stmt.setLong(index,  routetransaction.getOldPlpc().getID());
        index++;

        stmt.setLong(index++,  routetransaction.getProcessedBySystemUserID());
        stmt.setObject(index++,  routetransaction.getProcessedTimestamp());
        stmt.setInt(index++,  routetransaction.getProcessStatus());

        stmt.setString(index++,  routetransaction.getProcessErrorMessage());
        stmt.setLong(index++,  routetransaction.getWorkOrderNumber());
        // The customer link is bound as a NUMERIC null when absent.
        if (routetransaction.getCustomerLink() == null)
          stmt.setNull(index, Types.NUMERIC);
        else
          stmt.setLong(index,  routetransaction.getCustomerLink().getID());
        index++;

        // SYSTEMUSER_ID always comes from the sysUserID argument and TIMESTAMP from the current
        // clock. The values held by the object are ignored.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

        // IMAGE1 is the last bound column, before the WHERE key on updates.
        stmt.setBytes(index++,  routetransaction.getImage1());

        // Only the update has a WHERE placeholder, at position 80.
        if (!createOperation)
          stmt.setLong(index++, po.getID());

        int rows = stmt.executeUpdate();

        // An update that matched no row raises NO_DATA_FOUND. An insert is not checked this way.
        if (!createOperation && rows ==0)
          throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

        // Still 0 on the store path, because id is only assigned when creating.
        return id;
    }

    /**
     * Runs after the row exists. When the transaction carries a signature image it is written with
     * the separate blob statement. A null image leaves the column untouched instead of clearing
     * it.
     */
    @Override
    protected void actionsAfterCreatePO(RouteTransaction rt) throws ServerArchipelException
    {
        if ((rt != null) && (rt.getSignatureImage() != null))
            blobHelper.storeBlob(rt.getID(), rt.getSignatureImage());
    }

    /**
     * Store runs the same blob step as create, so an updated image is rewritten after the main
     * update.
     */
    @Override
    protected void actionsAfterStorePO(RouteTransaction obj) throws ServerArchipelException
    {
        actionsAfterCreatePO(obj);
    }

    /**
     * Generic create entry point. The ID that is returned is also set on po.
     */
    @Override
    public long create(PreparedStatement stmt, RouteTransaction po, long sysUserID) throws Exception
    {
        return createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Generic store entry point. It discards the 0 that createOrStore returns.
     */
    @Override
    public void store(PreparedStatement stmt, RouteTransaction po, long sysUserID) throws Exception
    {
       createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Full column list in the exact order that getRouteTransactionLineFromRS reads. It ends in
     * "where 0=0" so callers can add conditions with AND. The RT alias is what
     * getDBColumnByProperty's column names refer to.
     */
    private static String getSQLSelectAll()
    {
        return " select ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, STOP_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, WEARERINVENTORY_ID, INVOICEHEADER_ID,        INVOICELINE_ID, REASONCODE_ID, DATEVALUE1, DATEVALUE2, DATEVALUE3, DATEVALUE4, DATEVALUE5, STRINGVALUE1, STRINGVALUE2, STRINGVALUE3, STRINGVALUE4,         STRINGVALUE5, STRINGVALUE6, STRINGVALUE7, STRINGVALUE8, STRINGVALUE9, STRINGVALUE10,         NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, NUMBERVALUE6, NUMBERVALUE7, NUMBERVALUE8, NUMBERVALUE9, NUMBERVALUE10, "

                + "\t\t\t\tNUMBERVALUE11, NUMBERVALUE12, NUMBERVALUE13, NUMBERVALUE14, NUMBERVALUE15, NUMBERVALUE16,        DOUBLEVALUE1, DOUBLEVALUE2, DOUBLEVALUE3, DOUBLEVALUE4, DOUBLEVALUE5, DOUBLEVALUE6, DOUBLEVALUE7, DOUBLEVALUE8, DOUBLEVALUE9, DOUBLEVALUE10, "

                + "\t\t\t\tDOUBLEVALUE11, DOUBLEVALUE12, DOUBLEVALUE13, DOUBLEVALUE14, DOUBLEVALUE15, DOUBLEVALUE16, DOUBLEVALUE17, DOUBLEVALUE18, DOUBLEVALUE19, DOUBLEVALUE20,        APPROVALSTATUS, CREATIONSYSTEMUSER_ID, APPROVEDBYSYSTEMUSER_ID, IMPORTEDTIMESTAMP, PDACREATIONTIMESTAMP, APPROVALTIMESTAMP,        MOBILEDEVICE_ID, MASTERROUTETRANSACTION_ID, PLPC_ID, OLDPLPC_ID,         SIGNATUREIMAGE, PROCESSEDBYUSER_ID, PROCESSEDTIMESTAMP, PROCESSEDSTATUS, PROCESSERRORMESSAGE, WORKORDERNUMBER, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP, IMAGE1 "
                + " from ROUTETRANSACTION RT"
                + " where 0=0";
    }

    /**
     * Single-row load text in the order loadInfo reads. It leaves out SIGNATUREIMAGE and has one
     * placeholder, the ID.
     */
    private static String getSQLSelectOneRecord()
    {
        return " select ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, STOP_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, WEARERINVENTORY_ID, INVOICEHEADER_ID, "

                + "        INVOICELINE_ID, REASONCODE_ID, DATEVALUE1, DATEVALUE2, DATEVALUE3, DATEVALUE4, DATEVALUE5, STRINGVALUE1, STRINGVALUE2, STRINGVALUE3, STRINGVALUE4, "

                + "       STRINGVALUE5, STRINGVALUE6, STRINGVALUE7, STRINGVALUE8, STRINGVALUE9, STRINGVALUE10,  "

                + "       NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, NUMBERVALUE6, NUMBERVALUE7, NUMBERVALUE8, NUMBERVALUE9, NUMBERVALUE10, "

                + "\t\t\t\tNUMBERVALUE11, NUMBERVALUE12, NUMBERVALUE13, NUMBERVALUE14, NUMBERVALUE15, NUMBERVALUE16,"
                + "       DOUBLEVALUE1, DOUBLEVALUE2, DOUBLEVALUE3, DOUBLEVALUE4, DOUBLEVALUE5, DOUBLEVALUE6, DOUBLEVALUE7, DOUBLEVALUE8, DOUBLEVALUE9, DOUBLEVALUE10, "

                + "\t\t\t\tDOUBLEVALUE11, DOUBLEVALUE12, DOUBLEVALUE13, DOUBLEVALUE14, DOUBLEVALUE15, DOUBLEVALUE16, DOUBLEVALUE17, DOUBLEVALUE18, DOUBLEVALUE19, DOUBLEVALUE20, "

                + "       APPROVALSTATUS, CREATIONSYSTEMUSER_ID, APPROVEDBYSYSTEMUSER_ID, IMPORTEDTIMESTAMP, PDACREATIONTIMESTAMP, APPROVALTIMESTAMP, MOBILEDEVICE_ID, "

                + "       MASTERROUTETRANSACTION_ID, PLPC_ID, OLDPLPC_ID, "

                + "       PROCESSEDBYUSER_ID, PROCESSEDTIMESTAMP, PROCESSEDSTATUS, PROCESSERRORMESSAGE, WORKORDERNUMBER, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP, IMAGE1 "

                + " from ROUTETRANSACTION " + " where ROUTETRANSACTION_ID = ? ";

    }

    /**
     * The insert lists 80 columns, the same count passed to getParams, and createOrStore binds
     * them in this order with the ID first.
     */
    private static String getSQLInsert()
    {
        return " insert into ROUTETRANSACTION  (ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, STOP_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, WEARERINVENTORY_ID, INVOICEHEADER_ID, "

                + " INVOICELINE_ID, REASONCODE_ID, DATEVALUE1, DATEVALUE2, DATEVALUE3, DATEVALUE4, DATEVALUE5, STRINGVALUE1, STRINGVALUE2, STRINGVALUE3, STRINGVALUE4, "

                + " STRINGVALUE5, STRINGVALUE6, STRINGVALUE7, STRINGVALUE8, STRINGVALUE9, STRINGVALUE10, "

                + " NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, NUMBERVALUE6, NUMBERVALUE7, NUMBERVALUE8, NUMBERVALUE9, NUMBERVALUE10, "

                + "NUMBERVALUE11, NUMBERVALUE12, NUMBERVALUE13, NUMBERVALUE14, NUMBERVALUE15, NUMBERVALUE16, "

                + "DOUBLEVALUE1, DOUBLEVALUE2, DOUBLEVALUE3, DOUBLEVALUE4, DOUBLEVALUE5, DOUBLEVALUE6, DOUBLEVALUE7, DOUBLEVALUE8, DOUBLEVALUE9, DOUBLEVALUE10, "

                + "DOUBLEVALUE11, DOUBLEVALUE12, DOUBLEVALUE13, DOUBLEVALUE14, DOUBLEVALUE15, DOUBLEVALUE16, DOUBLEVALUE17, DOUBLEVALUE18, DOUBLEVALUE19, DOUBLEVALUE20, "

                + "APPROVALSTATUS, CREATIONSYSTEMUSER_ID, APPROVEDBYSYSTEMUSER_ID, IMPORTEDTIMESTAMP, PDACREATIONTIMESTAMP, APPROVALTIMESTAMP, MOBILEDEVICE_ID, "

                + " MASTERROUTETRANSACTION_ID, PLPC_ID, OLDPLPC_ID, PROCESSEDBYUSER_ID, PROCESSEDTIMESTAMP, PROCESSEDSTATUS, PROCESSERRORMESSAGE, WORKORDERNUMBER, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP, IMAGE1 ) "

                + " values ( " + getParams(80) + " )";
    }

    /**
     * The SET list holds the same 79 non-key columns as the insert, in the same order. The key
     * comes last in the WHERE clause, which is why createOrStore binds the ID at the end when
     * storing.
     */
    private static String getSQLUpdate()
    {
        return " update ROUTETRANSACTION "

                + " set  DEVICETRANSACTION_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, ROUTETRANSACTIONTYPE_ID = ?, WEARER_ID = ?, WEARERINVENTORY_ID = ?, INVOICEHEADER_ID = ?, "

                + "      INVOICELINE_ID = ?, REASONCODE_ID = ?, DATEVALUE1 = ?, DATEVALUE2 = ?, DATEVALUE3 = ?, DATEVALUE4 = ?, DATEVALUE5 = ?, "

                + "      STRINGVALUE1 = ?, STRINGVALUE2 = ?, STRINGVALUE3 = ?, STRINGVALUE4 = ?, STRINGVALUE5 = ?, STRINGVALUE6 = ?, STRINGVALUE7 = ?, STRINGVALUE8 = ?, STRINGVALUE9 = ?, STRINGVALUE10 = ?, "

                + "     NUMBERVALUE1 = ?, NUMBERVALUE2 = ?, NUMBERVALUE3 = ?, NUMBERVALUE4 = ?, NUMBERVALUE5 = ?, NUMBERVALUE6 = ?, NUMBERVALUE7 = ?, NUMBERVALUE8 = ?, NUMBERVALUE9 = ?, NUMBERVALUE10 = ?, "

                + "     NUMBERVALUE11 = ?, NUMBERVALUE12 = ?, NUMBERVALUE13 = ?, NUMBERVALUE14 = ?, NUMBERVALUE15 = ?, NUMBERVALUE16 = ?, "

                + "      DOUBLEVALUE1 = ?, DOUBLEVALUE2 = ?, DOUBLEVALUE3 = ?, DOUBLEVALUE4 = ?, DOUBLEVALUE5 = ?, DOUBLEVALUE6 = ?, DOUBLEVALUE7 = ?, DOUBLEVALUE8 = ?, DOUBLEVALUE9 = ?, DOUBLEVALUE10 = ?, "

                + "      DOUBLEVALUE11 = ?, DOUBLEVALUE12 = ?, DOUBLEVALUE13 = ?, DOUBLEVALUE14 = ?, DOUBLEVALUE15 = ?, DOUBLEVALUE16 = ?, DOUBLEVALUE17 = ?, DOUBLEVALUE18 = ?, DOUBLEVALUE19 = ?, DOUBLEVALUE20 = ?, "

                + "      APPROVALSTATUS = ?, CREATIONSYSTEMUSER_ID = ?, APPROVEDBYSYSTEMUSER_ID = ?, IMPORTEDTIMESTAMP = ?, PDACREATIONTIMESTAMP = ?, APPROVALTIMESTAMP = ?, "

                + "      MOBILEDEVICE_ID = ?, MASTERROUTETRANSACTION_ID = ?, PLPC_ID = ?, OLDPLPC_ID = ?, "

                + "      PROCESSEDBYUSER_ID = ?, PROCESSEDTIMESTAMP = ?, PROCESSEDSTATUS = ?, PROCESSERRORMESSAGE = ?, WORKORDERNUMBER = ?, CUSTOMER_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, IMAGE1 = ? "

                + " where ROUTETRANSACTION_ID = ? ";
    }

    /**
     * Deletes one row by ID. The signature image goes with the row because it lives in a column of
     * the same table.
     */
    private static String getSQLDelete()
    {
        return " delete from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? ";
    }

    /**
     * Used by the base class for locking. FOR UPDATE holds the row until the surrounding
     * transaction ends.
     */
    private static String getLockAndGetUpdateInfo()
    {
        return " select SYSTEMUSER_ID, TIMESTAMP from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? for update ";
    }


	/**
	 * Builds the rows for the check-in screen's invoice-adjustment list. They are transactions of
	 * category 1 except type 707, each joined to stop, customer, reason code, delivery point and,
	 * when linked, the invoice line with its product or various detail. When no invoice line is
	 * linked, the query takes the line fields from the transaction's own slots instead. Null or
	 * empty criteria raise IllegalArgumentException, which this method does not catch, because
	 * only SQLException is handled.
	 */
	@Override
	public List<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(final SelectionCriteria conditions)
			throws ServerArchipelException {
		ArrayList<RouteTransaction> ret = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The module check decides whether the REBILLADJUSTMENT column is selected, and the reader
		// below uses the same flag to decide whether to read it.
		final boolean hasUNFCUSTOM= systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
		
		// Fallback wearer name for product lines that store no wearer name: the smallest sales
		// wearer name in the garment sales history of the same invoice line and header.
		final String salesWearerName = " (select min(SW.NAME)" +
								 " from GARMENTSALESHISTORY GSH, SALESWEARER SW   " +
								 " where GSH.INVOICELINE_ID = IL.INVOICELINE_ID " +
								 "and GSH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID " +
								 "     and SW.SALESWEARER_ID = GSH.SALESWEARER_ID) ";
		try {
			// The check runs before any connection work, so a call without criteria fails
			// immediately.
			if (conditions == null || conditions.getConditions() == null || conditions.getConditions().isEmpty()) {
				throw new IllegalArgumentException("Method should be called with at least on selection!!!");
			}

			con = Transaction.getConnection();
			// Several values from INVOICEHEADER are fetched with separate scalar subqueries
			// instead of one join, so a missing header yields NULLs instead of dropping the row.
			// LOCKANDAUTOSETTLEONRA defaults to 'N' when no extra-info row exists.
			String sqlStatement = "select RT.ROUTETRANSACTION_ID,\n" +
					"       RTT.ROUTETRANSACTIONTYPE_ID,\n" +
					"       RTT.FACTORYDESCRIPTION, " +
					"      RTT.APPROVEMANUALLY_YN,\n" +
					"       RT.APPROVALSTATUS,\n" +
					"       RT.MOBILEDEVICE_ID,\n" +
					"       RT.INVOICEHEADER_ID,\n" +
					"       (select IH.INVOICENUMBER\n" +
					"          from INVOICEHEADER IH\n" +
					"         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) INV_NUM,\n" +
					"       (select IH.INVOICETYPE\n" +
					"          from INVOICEHEADER IH\n" +
					"         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) INV_TYPE,\n" +
					"       (select IH.ADJUSTMENTREASON_ID\n" +
					"          from INVOICEHEADER IH\n" +
					"         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) ADJUSTMENTREASON_ID,\n" + 
					"				(select IH.INVOICEDATE\n" +
					"          from INVOICEHEADER IH\n" +
					"         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) INV_DATE,\n" + 
					"				(select IH.ROUTECONTROL_ID \n" +
					"          from INVOICEHEADER IH\n" +
					"         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) ROUTECONTROL_ID,\n" +
					"				(select CURRENCY.INVOICEAMOUNTDECIMALS\n" +
					"          from INVOICEHEADER IH, CURRENCY \n" +
					"         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID and IH.CURRENCY_ID = CURRENCY.CURRENCY_ID) INV_AMT_DECIMALS,\n" +
					"       RT.STRINGVALUE10,\n" +
					"       NVL((select IHE.LOCKANDAUTOSETTLEONRA\n" +
					"             from INVOICEHEADEREXTRAINFO IHE\n" +
					"            where IHE.INVOICEHEADER_ID = RT.INVOICEHEADER_ID),\n" +
					"           'N') LOCKANDAUTOSETTLEONRA,\n " +
					"			NVL(" + getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", " ? ") + " , RTT.FACTORYDESCRIPTION) ROUTETRANSACTIONTYPE_DESC, \n" +
					"       S.STOP_ID,\n" +
					"       S.STOPNUMBER,\n" +
					"       C.CUSTOMER_ID,\n" +
					"       C.CUSTOMERNUMBER,\n" +
					"       C.NAME,\n" + 
					"       C.MINIMUMINVOICEAMOUNT,\n" +
					"       RCODE.REASONCODE_ID,\n" +
					"       RCODE.CODE,\n" +
					getCFsDescriptionSubSelect("rcode.REASONCODE_ID", "REASONCODE", " ? ") + " REASONCODE_DESC, \n" + 
					"       DP.DELIVERYPOINT_ID,\n" +
					"       DP.CODE,\n" +
					"       DP.DESCRIPTION,\n" +
					"       RT.NUMBERVALUE1 ADJQTY,\n" +
					"       RT.NUMBERVALUE2 ADJUSTMENTDELQTY,\n" +
					"       RT.DOUBLEVALUE1 ADJAMT,\n" +
					"       RT.DOUBLEVALUE11 as ORIGADJAMN,\n" +
					"        RT.NUMBERVALUE11 as ORIGADJQTY,\n" +
					"        RT.NUMBERVALUE12 as ORIGADJDELQTY,\n" +
					"       case when RT.INVOICELINE_ID is null then -1 else ILP.INVOICELINE_ID end INVOICELINEPRODUCT_ID,\n" +
					"       case when RT.INVOICELINE_ID is null then -1 else ILV.INVOICELINE_ID end INVOICELINEVARIOUS_ID,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.STRINGVALUE1 else IL.CODE end INVOICELINE_CODE,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.STRINGVALUE2 else IL.DESCRIPTION end INVOICELINE_DESCRIPTION,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.DOUBLEVALUE3 else IL.PRICE end INVOICELINE_PRICE,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE10 else IL.INVOICELINETYPE_ID end INVOICELINE_TYPE_ID,\n" +
					"       (select DESCRIPTION\n" +
					"          from INVOICELINETYPE_DESC\n" +
					"         where INVOICELINETYPE_DESC.INVOICELINETYPE_ID =\n" +
					"               (case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE10 else IL.INVOICELINETYPE_ID end)\n" +
					"           and LANGUAGE_ID = ?) INVOICELINETYPE_DESC,\n" +
					"       NVL((select ILS_D.DESCRIPTION\n" +
					"             from INVOICELINESUBTYPE_DESC ILS_D, INVOICELINESUBTYPE ILS\n" +
					"            where ILS_D.INVOICELINESUBTYPE_ID = ILS.INVOICELINESUBTYPE_ID\n" +
					"              and ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n" +
					"              and ILS.SUBTYPE = IL.INVOICELINESUBTYPE\n" +
					"              and ILS_D.LANGUAGE_ID = ?),\n" +
					"           (select ILS.FACTORYDESCRIPTION\n" +
					"              from INVOICELINESUBTYPE ILS\n" +
					"             where ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n" +
					"               and ILS.SUBTYPE = IL.INVOICELINESUBTYPE)) INVOICELINE_SUB_TYPE_DESC,\n" + 
					((hasUNFCUSTOM )?
							("(select REBILLADJUSTMENT\n" +
							"          from INVOICELINETYPE ILT\n" +
							"         where ILT.INVOICELINETYPE_ID =\n" +
							"               (case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE10 else IL.INVOICELINETYPE_ID end)) INVOICELINETYPE_REBILLADJUSTMENT,\n")
							: "") +
					"       IL.LINENUMBER,\n" +
					"       case when RT.INVOICELINE_ID is null then (select ILT.INCLUDEINMINIMUMCALC from INVOICELINETYPE ILT where ILT.INVOICELINETYPE_ID = RT.NUMBERVALUE10) else IL.SUBJECTTOMINIMUM end SUBJ_TO_MIN,\n" +
					"       (select count(1) from INVOICELINE IL where IL.INVOICEHEADER_ID = RT.INVOICEHEADER_ID and IL.INVOICELINETYPE_ID = 17 ) MIN_INV_AMT_LINKED_TO_IH,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE1 else IL.BILLEDQTY end INVOICELINE_BILLED_QTY,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.DOUBLEVALUE1 else IL.AMOUNT end INVOICELINE_AMOUNT,\n" +
					"       case when RT.INVOICELINE_ID is null then 'Y' else IL.EXTEND end INVOICELINE_EXTEND,\n" +
					"       case when RT.INVOICELINE_ID is null then WI.PRODUCT_ID else ILP.PRODUCT_LINK_ID end INVOICELINE_PRODUCT_ID,\n" +
					"       case when RT.INVOICELINE_ID is null then WI.SIZEDEFINITION_ID else ILP.SIZEDEFINITION_LINK_ID end SIZEDEFINITION_ID,\n" +
					"       case when RT.INVOICELINE_ID is null then SD.CODE else ILP.SIZECODE end SIZE_CODE,\n" +
					"       (select DESCRIPTION\n" +
					"          from SIZEDEFINITION_DESC\n" +
					"         where SIZEDEFINITION_DESC.SIZEDEFINITION_ID =\n" +
					"               (case when RT.INVOICELINE_ID is null then WI.SIZEDEFINITION_ID else ILP.SIZEDEFINITION_LINK_ID end)\n" +
					"           and LANGUAGE_ID = ?) SIZE_DESC,\n" +
					"       case when RT.INVOICELINE_ID is null then WI.FINISHINGMETHOD_ID else ILP.FINISHINGMETHOD_ID end FINISHINGM_ID,\n" +
					"       case when RT.INVOICELINE_ID is null then FM.CODE else ILP.FINISHINGMETHODCODE end FINISHINGM_CODE,\n" +
					"       (select DESCRIPTION\n" +
					"          from FINISHINGMETHOD_DESC\n" +
					"         where FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID =\n" +
					"               (case when RT.INVOICELINE_ID is null then WI.FINISHINGMETHOD_ID else ILP.FINISHINGMETHOD_ID end)\n" +
					"           and LANGUAGE_ID = ?) FINISHINGM_DESC,\n" +
					"       case when RT.INVOICELINE_ID is null then WI.WEAREREMPLOYMENT_ID else ILP.WEAREREMPLOYMENT_LINK_ID end WEAREREMPL_ID,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.WEARER_ID else (select WE.WEARER_ID" +
					" from WEAREREMPLOYMENT WE         " +
					" where WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID) end WEARER_ID,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.STRINGVALUE3 else nvl(ILP.WEARERNAME, " + salesWearerName + ") end WEARER_NAME,\n" +
					"       case when RT.INVOICELINE_ID is null then W.WEARERNUMBER else ILP.WEARERNUMBER end WEARER_NUMBER,\n" +
					"       case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE2 else ILP.DELIVEREDQTY end DELIVER_QTY,\n" +
					"       case when RT.INVOICELINE_ID is null then " +
					"NVL(" + getSQLForBillingMethod("SD.SIZEDEFINITION_ID") + ", " + 	getSQLForBillingMethod("(select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*')")+ ") " +
					"else ILP.BILLINGMETHOD end BILLING_METHOD,\n" +
					"       case when RT.INVOICELINE_ID is null then null else ILV.PERCENTAGE end INVOICE_LINE_PERCENTAGE,\n" +
					"       RT.WEARERINVENTORY_ID,\n" +
					"       RT.SYSTEMUSER_ID,\n" +
					"       RT.TIMESTAMP,\n" +
					"       RT.NUMBERVALUE9,\n" +
					"       RT.NUMBERVALUE10,\n" +
					"       RT.PROCESSEDSTATUS\n" +
					"  from ROUTETRANSACTION RT\n" +
					"  left outer join REASONCODE RCODE\n" +
					"    on RT.REASONCODE_ID = RCODE.REASONCODE_ID\n" +
					"  join ROUTETRANSACTIONTYPE RTT\n" +
					"    on RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID\n" +
					"  join STOP S\n" +
					"    on RT.STOP_ID = S.STOP_ID\n" +
					"  join CUSTOMER C\n" +
					"    on S.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
					"  left outer join DELIVERYPOINT DP\n" +
					"    on S.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n" +
					"  left outer join INVOICELINE IL\n" +
					"    on RT.INVOICELINE_ID = IL.INVOICELINE_ID\n" +
					"  left outer join INVOICELINEPRODUCT ILP\n" +
					"    on IL.INVOICELINE_ID = ILP.INVOICELINE_ID\n" +
					"  left outer join INVOICELINEVARIOUS ILV\n" +
					"    on IL.INVOICELINE_ID = ILV.INVOICELINE_ID\n" +
					"  left outer join WEARER W\n" +
					"    on RT.WEARER_ID = W.WEARER_ID\n" +
					"  left outer join WEARERINVENTORY WI\n" +
					"    on RT.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n" +
					"  left outer join SIZEDEFINITION SD\n" +
					"    on WI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
					"  left outer join FINISHINGMETHOD FM\n" +
					"    on WI.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" +
					" where RTT.ROUTETRANSACTIONCATEGORY_ID = 1 " +
					" and RT.ROUTETRANSACTIONTYPE_ID != 707";

			// The three display flags below are taken out of the criteria with
			// getAndRemoveCondition. Their values are cast to Boolean and turned into fixed SQL
			// text here, so they must not reach getSQLWhere afterwards.
			SelectionCriteria.ConditionObject co;

			// Unless the flag is present and true, lines of invoice line type 16 are hidden.
			// Transactions without an invoice line are always kept.
			co = conditions.getAndRemoveCondition("showAdjustedSpecialChargeLines");
			if (co == null || !(Boolean) co.value) {
				sqlStatement = sqlStatement.concat(" and (IL.INVOICELINETYPE_ID <> 16 or RT.INVOICELINE_ID is null) ");
			}

			// The same rule hides invoice line type 18 unless its flag is present and true.
			co = conditions.getAndRemoveCondition("showAdjustedTaxLines");
			if (co == null || !(Boolean) co.value) {
				sqlStatement = sqlStatement.concat(" and (IL.INVOICELINETYPE_ID <> 18 or RT.INVOICELINE_ID is null) ");
			}

			// Here the rule is the other way round: only an explicit true restricts the list to
			// approval status 0.
			co = conditions.getAndRemoveCondition("showPendingAdjustmentsOnly");
			if (co != null && (Boolean) co.value) {
				sqlStatement = sqlStatement.concat(" and RT.APPROVALSTATUS = 0  ");
			}

			// The remaining criteria are appended last, so their placeholders come after the six
			// language placeholders.
			final String sqlWhere = getSQLWhere(conditions);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			// Rows are sorted by stop number, then invoice number, then device transaction ID.
			sqlStatement = sqlStatement + " order by S.STOPNUMBER, INV_NUM, RT.DEVICETRANSACTION_ID ";

			// The six language values fill the six language placeholders: two passed into
			// getCFsDescriptionSubSelect and four written in the text, in order of appearance.
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			for (int i = 0; i < 6; i++) {
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			}

			// The criteria start at position 7, after the language values.
			if (sqlWhere != null) {
				doBindVariables(index, stmt, conditions);
			}

			rs = stmt.executeQuery();

			// invoiceline, invoicelineP and invoicelineV are declared outside the loop and are
			// only reassigned when the matching ID column is non-null.
			int idx = 1;
			RouteTransaction rt = null;
			ret = new ArrayList<RouteTransaction>();
			long id;
			InvoiceLine invoiceline = null;
			InvoiceLineProduct invoicelineP = null;
			InvoiceLineVarious invoicelineV = null;
			// Each row is read with a running index that must follow the select list column by
			// column. When optional groups are absent their columns are skipped, so the positions
			// after them stay correct.
			while (rs.next()) {
				idx = 1;
				rt = new RouteTransaction(rs.getLong(idx++));

				rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
				rt.getRouteTransactionType().setDescription(rs.getString(idx++));
				// Only an exact "Y" counts as manual approval here.
				// getOrderTransactionsForCheckInScreen compares ignoring case.
				rt.getRouteTransactionType().setApproveManually_YN("Y".equals(rs.getString(idx++)));
				rt.setApprovalStatus(rs.getInt(idx++));
				// The status as loaded is kept separately, so later code can compare it with any
				// change made on screen.
				rt.setOldApprovalStatus(rt.getApprovalStatus());
				final long mobileDeviceId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					rt.setMobileDevice(new MobileDevice(mobileDeviceId));
				}

				// The header is always built, even when INVOICEHEADER_ID is NULL, in which case
				// getLong gives ID 0.
				final InvoiceHeader ih = new InvoiceHeader(rs.getLong(idx++));
				ih.setInvoiceNumber(rs.getLong(idx++));
				ih.setInvoiceType(rs.getInt(idx++));

				final long reasonCodeId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ih.setAdjustmentReason(new ReasonCode(reasonCodeId));
				}
				// INV_DATE is read as java.sql.Date, so any time of day is dropped.
				ih.setInvoiceDate(rs.getDate(idx++));

				// The route control stub is built first and then replaced by null when the column
				// was NULL. The column is read only once, so the index stays correct.
				ih.setRouteControl(new RouteControl(rs.getLong(idx++))); if (rs.wasNull()) { ih.setRouteControl(null); } 
				// Only the invoice-amount decimals of the currency are known. The Currency object
				// has no ID.
				ih.setCurrency(new Currency());
				ih.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
				rt.setInvoiceHeader(ih);
				rt.setStringValue10(rs.getString(idx++));
				rt.setLockAndAutoSettleOnRA("Y".equals(rs.getString(idx++)));

				// ROUTETRANSACTIONTYPE_DESC is the translated description, or the factory
				// description when no translation exists. It is added as an extra description for
				// the current language.
				rt.getRouteTransactionType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				rt.setStop(new Stop(rs.getLong(idx++)));
				rt.getStop().setStopNumber(rs.getInt(idx++));
				rt.getStop().setCustomer(new Customer(rs.getLong(idx++)));
				rt.getStop().getCustomer().setNumber(rs.getLong(idx++));
				rt.getStop().getCustomer().setName(rs.getString(idx++));
				rt.getStop().getCustomer().setMinimumInvoiceAmount(rs.getDouble(idx++));
				// The invoice header shares the same Customer and Stop objects as the transaction,
				// so a change through one is visible through the other.
				rt.getInvoiceHeader().setCustomer(rt.getStop().getCustomer());
				rt.getInvoiceHeader().setStop(rt.getStop());

				// When the reason code is NULL its code and description columns are skipped with
				// two increments, so the delivery point ID is read at the right position.
				final long reasonCodeID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					rt.setReasonCode(new ReasonCode(reasonCodeID));
					rt.getReasonCode().setCode(rs.getString(idx++));
					rt.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				}
				else {
					// Skips REASONCODE.CODE and REASONCODE_DESC.
					idx++; idx++;
				}
				// The delivery point uses the same rule: two columns are skipped when its ID is
				// NULL.
				final long deliveryPointID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					rt.getStop().setDeliveryPoint(new DeliveryPoint(deliveryPointID));
					rt.getStop().getDeliveryPoint().setCode(rs.getString(idx++));
					rt.getStop().getDeliveryPoint().setDescription(rs.getString(idx++));
				}
				else {
					idx++; idx++;
				}
				rt.setNumberValue1(rs.getLong(idx++));
				rt.setNumberValue2(rs.getLong(idx++));
				rt.setDoubleValue1(rs.getDouble(idx++));
				rt.setDoubleValue11(rs.getDouble(idx++));
				rt.setNumberValue11(rs.getLong(idx++));
				rt.setNumberValue12(rs.getLong(idx++));

            	// INVOICELINEPRODUCT_ID is -1 when the transaction has no invoice line. This still
            	// creates an InvoiceLineProduct with ID -1, which holds the line data taken from
            	// the transaction's own slots.
            	id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					invoicelineP = new InvoiceLineProduct(id);
					invoiceline = invoicelineP;
				}

            	// The various-line ID is -1 for unlinked transactions and NULL for linked lines
            	// with no various row. Only an ID of at least 0 makes the line an
            	// InvoiceLineVarious.
            	id = rs.getLong(idx++);
				if (!rs.wasNull() && id > -1) {
					invoicelineV = new InvoiceLineVarious(id);
					invoiceline = invoicelineV;
				}
				// The line chosen above (product, various or the -1 placeholder) becomes the
				// transaction's invoice line before its shared fields are filled.
				rt.setInvoiceLine(invoiceline);
				rt.getInvoiceLine().setCode(rs.getString(idx++));
				rt.getInvoiceLine().setDescription(rs.getString(idx++));
				// When INVOICELINE_PRICE is NULL the price is set to -999, so a missing price can
				// be told apart from a price of 0.
				double price = rs.getDouble(idx++);
				if (rs.wasNull()) {
					rt.getInvoiceLine().setPrice(-999d);
				}
				else{
					rt.getInvoiceLine().setPrice(price);
				}
            	// INVOICELINE_TYPE_ID is the linked line's type, or NUMBERVALUE10 when unlinked.
            	// The translated description is stored both as a description object and as the
            	// plain description.
            	rt.getInvoiceLine().setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
            	String description = rs.getString(idx++);
            	rt.getInvoiceLine().getInvoiceLineType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
            	invoiceline.getInvoiceLineType().setDescription(description);
            	invoiceline.setInvoicelineSubTypeDescription(rs.getString(idx++));
            	// This read must stay tied to the same module flag that added the column to the
            	// select. Otherwise every later column shifts by one.
            	if (hasUNFCUSTOM) {
            		invoiceline.getInvoiceLineType().setRebillAdjustment("Y".equals(rs.getString(idx++)));
            	}
            	// IL.LINENUMBER is only non-null when an invoice line is joined, so the wasNull
            	// right after it is the test for whether the transaction is linked to an existing
            	// line.
            	invoiceline.setLineNumber(rs.getInt(idx++));

            	// For example, a transaction with INVOICELINE_ID set reads a line number such as
            	// 3, and this becomes true. An unlinked one reads NULL and becomes false.
            	rt.setRouteTransactionLinkedToExistingInvoiceLine(!rs.wasNull());
            	rt.getInvoiceLine().setSubjectToMinimum("Y".equals(rs.getString(idx++)));
            	// A count above 0 means the invoice already has a line of invoice line type 17.
            	rt.setInvoiceHasMinInvLinesLinked(rs.getInt(idx++) > 0);
            	rt.getInvoiceLine().setBilledQty(rs.getInt(idx++));
            	rt.getInvoiceLine().setAmount(rs.getDouble(idx++));
            	rt.getInvoiceLine().setExtend("Y".equals(rs.getString(idx++)));

            	// Product detail is read for product lines and for the -1 placeholder of unlinked
            	// transactions. In both cases the line is an InvoiceLineProduct, so the casts
            	// below hold.
            	if (invoiceline instanceof InvoiceLineProduct || invoiceline.getID() == -1) {
            		final long idProduct = rs.getLong(idx++);
            		if (rs.wasNull()) {
            			((InvoiceLineProduct)invoiceline).setProduct(null);
            		}
            		else {
            			((InvoiceLineProduct)invoiceline).setProduct(new Product(idProduct));
            		}

                	// When there is no size, the index skips the size code and description so the
                	// finishing method is read at the right column.
                	final long idSizeDefinition = rs.getLong(idx++);
            		if (rs.wasNull()) {
            			((InvoiceLineProduct)invoiceline).setSizeDefinition(null);
            			idx++; idx++;
            		}
            		else {
            			((InvoiceLineProduct)invoiceline).setSizeDefinition(new SizeDefinition(idSizeDefinition));
            			((InvoiceLineProduct)invoiceline).getSizeDefinition().setCode(rs.getString(idx++));
            			((InvoiceLineProduct)invoiceline).getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
            		}

                	// The finishing method follows the same pattern: ID, code and description,
                	// with two columns skipped when absent.
                	final long idFinMeth = rs.getLong(idx++);
            		if (rs.wasNull()) {
            			((InvoiceLineProduct)invoiceline).setFinishingMethod(null);
            			idx++; idx++;
            		}
            		else {
            			((InvoiceLineProduct)invoiceline).setFinishingMethod(new FinishingMethod(idFinMeth));
            			((InvoiceLineProduct)invoiceline).getFinishingMethod().setCode(rs.getString(idx++));
            			((InvoiceLineProduct)invoiceline).getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
            		}

            		// Without a wearer employment the name column still holds a value, the stored
            		// wearer name or the sales-wearer fallback. So WEARER_ID is skipped, the name
            		// is kept as the sales wearer name, and WEARER_NUMBER is skipped.
            		final long idWearerEmp = rs.getLong(idx++);
            		if (rs.wasNull()) {
            			((InvoiceLineProduct)invoiceline).setWearerEmployment(null);
            			// The three statements here read exactly the three columns WEARER_ID,
            			// WEARER_NAME and WEARER_NUMBER.
            			idx++;((InvoiceLineProduct)invoiceline).setSalesWearerName(rs.getString(idx++));idx++;
            		}
            		else {
            			((InvoiceLineProduct)invoiceline).setWearerEmployment(new WearerEmployment(idWearerEmp));
            			((InvoiceLineProduct)invoiceline).getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
            			((InvoiceLineProduct)invoiceline).getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
            			((InvoiceLineProduct)invoiceline).getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
            		}
            		((InvoiceLineProduct)invoiceline).setDeliveredQty(rs.getDouble(idx++));
            		((InvoiceLineProduct)invoiceline).setBillingMethod(rs.getInt(idx++));
            		// The percentage column is skipped for product lines. The percentage is only
            		// read for various lines.
            		idx++; // INVOICE_LINE_PERCENTAGE esta en null
				}
            	else {
            		// For a various line the 13 product columns, INVOICELINE_PRODUCT_ID up to
            		// BILLING_METHOD, are skipped to reach INVOICE_LINE_PERCENTAGE.
            		if (invoiceline instanceof InvoiceLineVarious) {
            			// skip the product-related columns up to INVOICE_LINE_PERCENTAGE
            			idx += 13;
                		((InvoiceLineVarious)invoiceline).setPercentage(rs.getDouble(idx++));
            		}
            	}


				// Columns from RT.WEARERINVENTORY_ID to the end are shared by all line kinds.
				final long wearerInventoryId = rs.getLong(idx++);
				if (rs.wasNull()) {
					rt.setWearerInventory(null);
				} else {
					rt.setWearerInventory(new WearerInventory(wearerInventoryId));
				}

				rt.setSystemUserID(rs.getLong(idx++));
				rt.setTimestamp(rs.getTimestamp(idx++));
				rt.setNumberValue9(rs.getLong(idx++));
				rt.setNumberValue10(rs.getLong(idx++));
				// PROCESSEDSTATUS is the last column, so the index is not advanced.
				rt.setProcessStatus(rs.getInt(idx));

            	ret.add(rt);
			}
		}
		catch (final SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		// Other exceptions, including the IllegalArgumentException for empty criteria, propagate
		// to the caller.
		return ret;
	}



    /**
     * Returns a scalar subquery for the BILLINGMETHOD of the customer's product list entry that is
     * active today. It matches the wearer inventory's product (WI), the customer (C) and the
     * finishing method (FM), together with the given size expression, which is pasted into the
     * text as is. The caller uses it twice inside NVL: first with the real size and then with the
     * size whose CODE is '*', so an entry for that size is the fallback.
     */
    private static String getSQLForBillingMethod(String sizeDefinition) {
        // The subquery relies on the aliases WI, C and FM of the enclosing query, so it only works
        // inside that FROM clause.
        return "(select PLPC.BILLINGMETHOD\n"
                + "        from PRODUCTLISTPERCUSTOMER PLPC\n"
                + "       where PLPC.PRODUCT_ID = WI.PRODUCT_ID\n"
                + "         and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n"
                + "         and PLPC.SIZEDEFINITION_ID = " + sizeDefinition
                + "         and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
                + "         and PLPC.DATEINACTIVE > sysdate\n"
                + "         and PLPC.DATEACTIVE <= sysdate)\n";
    }

    /**
     * Builds the check-in screen's order list for one route control. The route control comes from
     * the criteria. When calculatePLPCPrices is true, old and new rent prices are selected and a
     * current rent price is looked up for each row. Null or empty criteria raise
     * IllegalArgumentException, and runtime exceptions are rethrown, while other failures are
     * handled and the rows read so far are returned.
     */
    @Override
    public ArrayList<RouteTransaction> getOrderTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
        final ArrayList<RouteTransaction> ret = new ArrayList<>();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The price helper is fetched once per call and used only when prices are calculated.
        IPricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);

        try {

            // Thrown inside the try block, but rethrown by the RuntimeException handler, so the
            // caller receives it.
            if (conditions == null || conditions.getConditions() == null || conditions.getConditions().isEmpty()) {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }

            con = Transaction.getConnection();

            // Stays -1 when no ROUTECONTROL_ID criterion is given. The query then matches no route
            // control row and returns nothing.
            long routeControlID = -1;
            SelectionCriteria.ConditionObject co;
            // The route control value is cast to Long, so the criterion must hold a Long. It is
            // removed from the criteria after reading.
            co = conditions.getConditionForField("ROUTECONTROL_ID");
            if (co != null) {
                routeControlID = ((Long) co.value).longValue();
                conditions.removeCondition(co);
            }

            // The price flag is read but left in the criteria. Only the route control and this
            // flag shape the query. Other criteria are not turned into SQL here.
            co = conditions.getConditionForField("calculatePLPCPrices");
            boolean calculatePLPCPrices = co != null && (Boolean) co.value;

            // The select list changes with the flag: two more columns (OLDRENTPRICE and
            // NEWRENTPRICE) are added. The reading code below checks the same flag before touching
            // them.
            String sqlStatement = sqlForOrderTransactionForCheckInScreen(calculatePLPCPrices);

            int index = 1;

            stmt = con.prepareStatement(sqlStatement);
            // route transaction type ids bound into the query
            stmt.setInt(index++, 300);
            // The 21 type values fill the IN list of the RTINFO clause in the order written. They
            // must match the 21 placeholders from getParams(21).
            stmt.setInt(index++, 301);
            stmt.setInt(index++, 302);
            stmt.setInt(index++, 303);
            stmt.setInt(index++, 304);
            stmt.setInt(index++, 305);
            stmt.setInt(index++, 306);
            stmt.setInt(index++, 307);
            stmt.setInt(index++, 308);
            stmt.setInt(index++, 309);
            stmt.setInt(index++, 310);
            stmt.setInt(index++, 311);
            stmt.setInt(index++, 312);
            stmt.setInt(index++, 313);
            stmt.setInt(index++, 314);
            stmt.setInt(index++, 350);
            stmt.setInt(index++, 801);
            stmt.setInt(index++, 805);
            stmt.setInt(index++, 806);
            stmt.setInt(index++, 807);
            stmt.setInt(index++, 360);
            // The route control ID is placeholder 22, the last one in the RTINFO clause.
            stmt.setLong(index++, routeControlID);
            // The remaining 11 placeholders are all language IDs: type description, reason code
            // description, product and size descriptions of the wearer inventory, two product, two
            // size and two finishing method descriptions for the coalesce pairs, and the quality
            // grade description.
            for (int i = 0; i < 11; i++) {
                stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            }
            rs = stmt.executeQuery();

            RouteTransaction rt = null;
            // Each row is read with a running index that follows the select list of
            // sqlForOrderTransactionForCheckInScreen. Groups that are absent are skipped by their
            // exact column count.
            while (rs.next()) {
                int idx = 1;
                rt = new RouteTransaction(rs.getLong(idx++));
                // Old product list group: OLDPLPC_ID, then product ID, type of merchandise,
                // billing method, minimum turnaround and, only with prices, OLDRENTPRICE.
                long oldPlpcId = rs.getLong(idx++);
                if (! rs.wasNull()) {
                    rt.setOldPlpc(new ProductListPerCustomer(oldPlpcId));
                    rt.getOldPlpc().setProduct(new Product(rs.getLong(idx++)));
                    rt.getOldPlpc().getProduct().setTypeOfMerchandise(rs.getInt(idx++));
                    rt.getOldPlpc().setBillingMethod(rs.getInt(idx++));
                    rt.getOldPlpc().setMinimumTurnAround(rs.getDouble(idx++));
                    if (calculatePLPCPrices) {
                        rt.setOldProductPrice(rs.getDouble(idx++));
                    }
                } else {
                    rt.setOldPlpc(null);
                    rt.setOldProductPrice(0.0);
                    // Skips 4 columns, or 5 when prices are calculated. For example, with prices
                    // on, an absent old entry skips PRODUCT_ID, TYPEOFMERCHANDISE, BILLINGMETHOD,
                    // MINIMUMTURNAROUND and OLDRENTPRICE.
                    idx += calculatePLPCPrices ? 5 : 4;
                }
                // The type description is the translation, or the factory description when none
                // exists.
                rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
                rt.getRouteTransactionType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

                rt.setApprovalStatus(rs.getInt(idx++));

                rt.getRouteTransactionType().setApproveManually_YN("Y".equalsIgnoreCase(rs.getString(idx++)));

                // STOP_ID comes from the transaction, but the stop number comes from the RTINFO
                // clause's join with STOP. A NULL stop skips the number.
                long stopID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rt.setStop(new Stop(stopID));
                    rt.getStop().setStopNumber(rs.getInt(idx++));
                } else {
                    rt.setStop(null);
                    idx++;
                }
                // CUSTOMER_ID comes from the stop's customer link, or from the transaction's own
                // customer link when there is no stop. A missing customer skips number and name.
                long customerID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rt.setCustomerLink(new CustomerLink(customerID));
                    rt.getCustomerLink().setCustomerNumber(rs.getLong(idx++));
                    rt.getCustomerLink().setName(rs.getString(idx++));
                } else {
                    rt.setCustomerLink(null);
                    idx += 2;
                }
                // getLong turns NULL into 0, so the check is true only when both the stop and the
                // customer were present in the row.
                if (stopID > 0 && customerID > 0) {
                    rt.getStop().setCustomer(new Customer(customerID));
                }
                // A reason code object is always created, even when REASONCODE_ID is NULL, in
                // which case it gets ID 0.
                rt.setReasonCode(new ReasonCode(rs.getLong(idx++)));
                rt.getReasonCode().setCode(rs.getString(idx++));
                rt.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

                // The delivery point is attached only when both its ID and the stop are present.
                // Otherwise its code and description are skipped.
                long deliveryPointID = rs.getLong(idx++);
                if (!rs.wasNull() && rt.getStop() != null) {
                    rt.getStop().setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    rt.getStop().getDeliveryPoint().setCode(rs.getString(idx++));
                    rt.getStop().getDeliveryPoint().setDescription(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }

                // An empty Wearer takes the place of a missing one, so the wearer setters below
                // never act on null.
                long wearerID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rt.setWearer(new Wearer(wearerID));
                } else {
                    rt.setWearer(new Wearer());
                }
                // For type 300 this number is taken from NUMBERVALUE7 instead of the wearer row.
                rt.getWearer().setWearerNumber(rs.getLong(idx++));

                rt.setNumberValue1(rs.getLong(idx++));
                rt.setNumberValue2(rs.getLong(idx++));
                // emblem template change: the number values carry the new and old template ids
                if (rt.getRouteTransactionType().getID() == 314L && rt.getNumberValue1() > 0L) {
                    // Only done when NUMBERVALUE1 is above 0. An old template is added only when
                    // NUMBERVALUE2 is above 0 too.
                    rt.setNewEmblemTemplate(new EmblemTemplate(rt.getNumberValue1()));
                    // Any load failure here is not caught locally, so it ends the loop through the
                    // outer handler.
                    PDEmblemTemplate pdEmblemTemplate = Main.getBean(PDEmblemTemplate.class);
                    if (rt.getNumberValue2() > 0L) {
                        rt.setOldEmblemTemplate(new EmblemTemplate(rt.getNumberValue2()));
                        pdEmblemTemplate.loadInfo(rt.getOldEmblemTemplate());
                    }
                    pdEmblemTemplate.loadInfo(rt.getNewEmblemTemplate());
                    rt.setNumberValue1(0L);
                    rt.setNumberValue2(0L);
                }

                // NEWRENTPRICE is present only in the priced select list.
                if (calculatePLPCPrices) {
                    rt.setNewProductPrice(rs.getDouble(idx++));
                }

                // Wearer inventory group from the row chosen in RTINFO: ID, changes per week,
                // circulating inventory, product ID, code and description, then size ID, code and
                // description.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rt.setWearerInventory(new WearerInventory(id));
                    rt.getWearerInventory().setChangesPerWeek(rs.getInt(idx++));
                    rt.getWearerInventory().setCircInventory(rs.getInt(idx++));
                    long productId = rs.getLong(idx++);
                    // A product ID of 0, which includes NULL, skips the code and description
                    // columns.
                    if (productId > 0L) {
                        rt.getWearerInventory().setProduct(new Product(productId));
                        rt.getWearerInventory().getProduct().setCode(rs.getString(idx++));
                        DescriptionObject descriptionObject = new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++));
                        rt.getWearerInventory().getProduct().addDescription(descriptionObject);
                    } else {
                        idx++;
                        idx++;
                    }
                    // The size uses the same rule: an ID of 0 or NULL skips code and description.
                    long sizeDefinitionId = rs.getLong(idx++);
                    if (sizeDefinitionId > 0L) {
                        rt.getWearerInventory().setSizeDefinition(new SizeDefinition(sizeDefinitionId));
                        rt.getWearerInventory().getSizeDefinition().setCode(rs.getString(idx++));
                        DescriptionObject descriptionObject = new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++));
                        rt.getWearerInventory().getSizeDefinition().addDescription(descriptionObject);
                    } else {
                        idx++;
                        idx++;
                    }
                } else {
                    // Without a wearer inventory an empty object stands in, and the 8 columns from
                    // CHANGESPERWEEK to SIZEDESCRIPTION are skipped.
                    rt.setWearerInventory(new WearerInventory());
                    idx += 8;
                }

                // EMBLEMTEMPLATE_ID is NUMBERVALUE1 for type 314 and NUMBERVALUE6 otherwise. For
                // types 306 and 307 it is ignored even when set.
                id = rs.getLong(idx++);
                if (!rs.wasNull()
                    && rt.getRouteTransactionType().getID() != 307L
                    && rt.getRouteTransactionType().getID() != 306L) {
                    rt.getWearerInventory().setEmblemTemplate(new EmblemTemplate(id));
                } else {
                    rt.getWearerInventory().setEmblemTemplate(null);
                }

                // ADJAMT and BASEAMT are NUMBERVALUE-free slots DOUBLEVALUE1 and DOUBLEVALUE2.
                rt.setDoubleValue1(rs.getDouble(idx++));
                rt.setDoubleValue2(rs.getDouble(idx++));
                // For type 300 the name fields come from the transaction's string slots. For other
                // types they come from the wearer row.
                rt.getWearer().setFullName(rs.getString(idx++));
                rt.getWearer().setEmblemName(rs.getString(idx++));
                rt.getWearer().setSearchName(rs.getString(idx++));
                rt.getWearer().setFirstName(rs.getString(idx++));
                rt.getWearer().setRemark(rs.getString(idx++));
                rt.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
                rt.setNumberValue9(rs.getLong(idx++));

                // Only the first character of SEX is kept, and only when the column is not NULL.
                String wearerSex = rs.getString(idx++);
                if (!rs.wasNull()) {
                    rt.getWearer().setSex(wearerSex.charAt(0));
                }
                rt.getWearer().setMyGender(rs.getString(idx++));

                rt.setStringValue6(rs.getString(idx++));
                rt.setStringValue7(rs.getString(idx++));

                // A placeholder WearerEmployment is used when the ID is NULL, so the locker and
                // function fields always have somewhere to go.
                id = rs.getLong(idx++);
                WearerEmployment we = null;
                if (!rs.wasNull()) {
                    we = new WearerEmployment(id);
                } else {
                    we = new WearerEmployment();
                }
                // Bank and locker come from STRINGVALUE9 and STRINGVALUE10 for types 300 and 302,
                // and from the LOCKER row otherwise.
                we.setLocker(new Locker());
                we.getLocker().setBank(rs.getString(idx++));
                we.getLocker().setLocker(rs.getString(idx++));
                we.setWearerFunction(new WearerFunction());
                we.getWearerFunction().setDescription(rs.getString(idx++));
                // Any employments already on the wearer are replaced by a list holding only this
                // one.
                rt.getWearer().setWearerEmployments(new ArrayList<>());
                rt.getWearer().getWearerEmployments().add(we);

                // The template code and description are read only when a template was kept above.
                // Otherwise the two columns are skipped.
                if (rt.getWearerInventory().getEmblemTemplate() != null) {
                    rt.getWearerInventory().getEmblemTemplate().setCode(rs.getString(idx++));
                    rt.getWearerInventory().getEmblemTemplate().setDescription(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                // New product list group: ID, minimum turnaround, straight even exchange, delayed
                // even exchange and DEE delivery scheme. A missing or 0 ID skips 4 columns and
                // leaves an empty ProductListPerCustomer.
                id = rs.getLong(idx++); //plpc
                if (!rs.wasNull() && id > 0L) {
                    rt.setPlpc(new ProductListPerCustomer(id));
                    rt.getPlpc().setMinimumTurnAround(rs.getDouble(idx++));
                    rt.getPlpc().setStraightEvenExchange("Y".equalsIgnoreCase(rs.getString(idx++)));
                    rt.getPlpc().setDelayedEvenExchange(rs.getInt(idx++));
                    rt.getPlpc().setDeeDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
                } else {
                    rt.setPlpc(new ProductListPerCustomer());
                    idx += 4;
                }
                // The product comes from NUMBERVALUE3, or from the wearer inventory's product when
                // that slot is NULL.
                id = rs.getLong(idx++); //product
                if (!rs.wasNull() && id > 0L) {
                    rt.getPlpc().setProduct(new Product(id));
                    String productCode = rs.getString(idx++);
                    // For type 350 the code and description are read, to keep the index correct,
                    // but are not stored on the product.
                    if (rt.getRouteTransactionType().getID() != 350L) {
                        rt.getPlpc().getProduct().setCode(productCode);
                    }
                    rt.getPlpc().getProduct().setTypeOfMerchandise(rs.getInt(idx++));
                    DescriptionObject descriptionObject = new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++));
                    if (rt.getRouteTransactionType().getID() != 350L) {
                        rt.getPlpc().getProduct().addDescription(descriptionObject);
                    }
                } else {
                    rt.getPlpc().setProduct(new Product());
                    idx += 3;
                }
                // The size comes from NUMBERVALUE4 or the wearer inventory's size. When present,
                // the product list's product and size are also copied onto the wearer inventory,
                // replacing what was read from WINV.
                id = rs.getLong(idx++); //size defintion
                if (!rs.wasNull() && id > 0L) {
                    rt.getPlpc().setSizeDefinition(new SizeDefinition(id));
                    rt.getPlpc().getSizeDefinition().setCode(rs.getString(idx++));
                    rt.getPlpc().getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                    // The copy happens after the product group, so the product copied is the one
                    // just set on the product list.
                    rt.getWearerInventory().setProduct(rt.getPlpc().getProduct());
                    rt.getWearerInventory().setSizeDefinition(rt.getPlpc().getSizeDefinition());
                } else {
                    rt.getPlpc().setSizeDefinition(new SizeDefinition());
                    idx += 2;
                }
                // The finishing method comes from NUMBERVALUE5 or the wearer inventory's method.
                // The test uses only wasNull, so an ID of 0 still counts as present here.
                id = rs.getLong(idx++); //Finishing Method
                if (!rs.wasNull()) {
                    rt.getPlpc().setFinishingMethod(new FinishingMethod(id));
                    rt.getPlpc().getFinishingMethod().setCode(rs.getString(idx++));
                    rt.getPlpc().getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                    // The flag is true when NUMBERVALUE2 is not 0. For type 314 rows whose
                    // templates were expanded it is always false, because that slot was cleared.
                    rt.getPlpc().setChangesPerWeek(rt.getNumberValue2() != 0);
                    // The product list's customer comes from the customer link, so this step
                    // relies on a customer link having been read for the row.
                    rt.getPlpc().setCustomer(rt.getCustomerLink().getCustomer());
                    rt.getWearerInventory().setFinishingMethod(rt.getPlpc().getFinishingMethod());
                } else {
                    rt.getPlpc().setFinishingMethod(new FinishingMethod());
                    idx += 2;
                }

                // The audit and process columns follow in the order of the select list.
                rt.setCreationSystemUserID(rs.getLong(idx++));
                rt.setPdaCreationTimestamp(rs.getObject(idx++, LocalDateTime.class));
                rt.setImportedTimestamp(rs.getObject(idx++, LocalDateTime.class));
                rt.setApprovedBySystemUserID(rs.getLong(idx++));
                rt.setApprovalTimestamp(rs.getObject(idx++, LocalDateTime.class));
                rt.setSystemUserID(rs.getLong(idx++));
                rt.setTimestamp(rs.getTimestamp(idx++));
                rt.setProcessedBySystemUserID(rs.getLong(idx++));

                rt.setProcessedTimestamp(rs.getObject(idx++, LocalDateTime.class));
                rt.setProcessStatus(rs.getInt(idx++));
                rt.setProcessErrorMessage(rs.getString(idx++));
                rt.setWorkOrderNumber(rs.getLong(idx++));
                
                // DOUBLEVALUE3 is compared with a quality grade ID in the select, which is why it
                // is tested here to decide whether a description exists.
                rt.setDoubleValue3(rs.getDouble(idx++));
                // The quality grade description is read only when DOUBLEVALUE3 is above 0. It is
                // read without advancing the index because nothing after it is read.
                if (rt.getDoubleValue3() > 0L) {
                    rt.setQualityGradeDesc(rs.getString(idx));
                }

                // The frequency is worked out from the product list, wearer inventory and delivery
                // schemes that were just filled in, so it has to come after them.
                int freq = determineFrequency(rt);
                rt.setFrequency(freq);
                // The price lookup uses today's date. When findPrice gives nothing, a
                // changes-per-week price is looked up with NUMBERVALUE2 as the count.
                if (calculatePLPCPrices) {
                    java.sql.Date sdate = new java.sql.Date(System.currentTimeMillis());
                    // The product list passed here must already have product, size, finishing
                    // method and customer, since the fallback below reads all four IDs from it.
                    GenericPrice rentPrice = pricesPDHelper.findPrice(2, rt.getPlpc(),
                            sdate,
                            false);
                    if (rentPrice != null) {
                        rt.getPlpc().setCurrentPrice(2, rentPrice);
                    } else {
                        // The fallback asks for the price for the same customer, product, size and
                        // finishing method, using the changes per week held in NUMBERVALUE2.
                        rt.getPlpc().setCurrentPrice(2, pricesPDHelper.findChangesPerWeekPrice(
                                4, (int) rt.getNumberValue2(), rt.getPlpc().getCustomer().getID(), rt.getPlpc().getProduct().getID(),
                                rt.getPlpc().getSizeDefinition().getID(), rt.getPlpc().getFinishingMethod().getID(), new java.sql.Date(System.currentTimeMillis()), false, false, false));
                    }

                }
                ret.add(rt);
            }

        } catch (RuntimeException re) {
            // Runtime exceptions, including the IllegalArgumentException for empty criteria, reach
            // the caller unchanged.
            throw re;
        } catch (Exception ex) {
            // Checked exceptions are handled and the rows read so far are returned.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ret;
    }



	// When calculatePLPCPrices is set, the old and new rent prices are selected as extra columns.
	private String sqlForOrderTransactionForCheckInScreen(boolean calculatePLPCPrices){

		// The RTINFO clause picks the transactions of the 21 bound types on the bound route
		// control and works out four values per row: the emblem template ID (NUMBERVALUE1 for type
		// 314, NUMBERVALUE6 otherwise), the customer (the stop's link, else the transaction's
		// own), the stop number and delivery point, and the wearer inventory. For type 302 the
		// wearer inventory is looked up by product NUMBERVALUE3, size NUMBERVALUE4 and the
		// wearer's employment with sequence number 1. For other types it is the stored
		// WEAREREMPLOYMENT-linked WEARERINVENTORY_ID. The main select then joins everything to
		// these values, and its column order is the contract with
		// getOrderTransactionsForCheckInScreen.
		return "with RTINFO as"

				+ "\n(select RT.ROUTETRANSACTION_ID,"
				+ "\n        case when RT.ROUTETRANSACTIONTYPE_ID = 314 then RT.NUMBERVALUE1"
				+ "\n        else RT.NUMBERVALUE6"
				+ "\n        end EMBLTEMPLATE,"
				+ "\n        coalesce(S.CUSTOMER_LINK_ID, RT.CUSTOMER_LINK_ID) CUSTOMERID,"
				+ "\n        S.STOPNUMBER, S.DELIVERYPOINT_ID,"
				+ "\n        case when RT.ROUTETRANSACTIONTYPE_ID = 302 then"
				+ "\n            (select WINV.WEARERINVENTORY_ID"
				+ "\n               from WEARERINVENTORY WINV join WEAREREMPLOYMENT WE on WINV.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID"
				+ "\n              where WINV.PRODUCT_ID = RT.NUMBERVALUE3"
				+ "\n                and WINV.SIZEDEFINITION_ID = RT.NUMBERVALUE4"
				+ "\n                and WE.WEARER_ID = RT.WEARER_ID"
				+ "\n                and WE.SEQUENCENUMBER = 1)"
				+ "\n           else RT.WEARERINVENTORY_ID"
				+ "\n         end WIID"
				+ "\n  from ROUTETRANSACTION RT"
				+ "\n  left outer join STOP S on RT.STOP_ID = S.STOP_ID"
				+ "\n  where RT.ROUTETRANSACTIONTYPE_ID in (" + getParams(21) + ")"
				+ "\n  and RT.ROUTECONTROL_ID = ?)"
				+ "\nselect RT.ROUTETRANSACTION_ID,"
				+ "\n  RT.OLDPLPC_ID,"
				+ "\n  OLDPRODUCT.PRODUCT_ID,"
				+ "\n  OLDPRODUCT.TYPEOFMERCHANDISE,"
				+ "\n  OLDPLPC.BILLINGMETHOD,"
				+ "\n  OLDPLPC.MINIMUMTURNAROUND,"
				+ (calculatePLPCPrices ?
					"\ncase when OLDPLPC.CUSTOMER_ID is not null then"
					+ "\n    \t\t\t\t\t\t\t\t\t\t\t PACK_PRICE.RENT_PRICE(OLDPLPC.CUSTOMER_ID,"
					+ "\n                          OLDPLPC.PRODUCT_ID,"
					+ "\n                          OLDPLPC.SIZEDEFINITION_ID,"
					+ "\n                          OLDPLPC.FINISHINGMETHOD_ID,"
					+ "\n                          sysdate,"
					+ "\n                          WINV.CHANGESPERWEEK)"
					+ "\n                       else null end OLDRENTPRICE,"
					: "")
				+ "\n  RTT.ROUTETRANSACTIONTYPE_ID,"
				+ "\n  coalesce((select DESCRIPTION from ROUTETRANSACTIONTYPE_DESC"
				+ "\n             where ROUTETRANSACTIONTYPE_DESC.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID"
				+ "\n               and LANGUAGE_ID = ?), RTT.FACTORYDESCRIPTION),"
				+ "\n  RT.APPROVALSTATUS,"
				+ "\n  RTT.APPROVEMANUALLY_YN,"
				+ "\n  RT.STOP_ID,"
				+ "\n  R.STOPNUMBER,"
				+ "\n  C.CUSTOMER_ID,"
				+ "\n  C.CUSTOMERNUMBER,"
				+ "\n  C.NAME,"
				+ "\n  RT.REASONCODE_ID,"
				+ "\n  (select RCODE.CODE from REASONCODE RCODE where RCODE.REASONCODE_ID = RT.REASONCODE_ID),"
				+ "\n  (select DESCRIPTION from REASONCODE_DESC where REASONCODE_DESC.REASONCODE_ID = RT.REASONCODE_ID and LANGUAGE_ID = ?),"
				+ "\n  DP.DELIVERYPOINT_ID,"
				+ "\n  DP.CODE,"
				+ "\n  DP.DESCRIPTION,"
				+ "\n  W.WEARER_ID,"
				+ "\n  (case when (RT.ROUTETRANSACTIONTYPE_ID = 300) then RT.NUMBERVALUE7"
				+ "\n  else W.WEARERNUMBER"
				+ "\n  end) WEARERNUMBER,"
				+ "\n  RT.NUMBERVALUE1 QTYEDITABLE,"
				+ "\n  RT.NUMBERVALUE2 CHGEDITABLE,"
				+ (calculatePLPCPrices ?
						"\ncase when NEWPLPC.CUSTOMER_ID is not null then"
			    		+ "\n       PACK_PRICE.RENT_PRICE(NEWPLPC.CUSTOMER_ID,"
						+ "\n                             NEWPLPC.PRODUCT_ID,"
						+ "\n                             NEWPLPC.SIZEDEFINITION_ID,"
						+ "\n                             NEWPLPC.FINISHINGMETHOD_ID,"
						+ "\n                             sysdate,"
						+ "\n                             RT.NUMBERVALUE2)"
						+ "\n       else null end NEWRENTPRICE,"
				    : "")

				+ "\n  WINV.WEARERINVENTORY_ID,"
				+ "\n  WINV.CHANGESPERWEEK,"
				+ "\n  WINV.CIRCINVENTORY,"
				+ "\n  WINV.PRODUCT_ID,"
				+ "\n  (select P.CODE from PRODUCT P where P.PRODUCT_ID = WINV.PRODUCT_ID) as PRODUCTCODE,"
				+ "\n  (select PD.DESCRIPTION from PRODUCT_DESC PD where PD.LANGUAGE_ID = ? and PD.PRODUCT_ID = WINV.PRODUCT_ID) as PRODUCTDESCRIPTION,"
				+ "\n  WINV.SIZEDEFINITION_ID,"
				+ "\n  (select S.CODE from SIZEDEFINITION S where S.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID) as SIZECODE,"
				+ "\n  (select SD.DESCRIPTION from SIZEDEFINITION_DESC SD where SD.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID and SD.LANGUAGE_ID = ?) as SIZEDESCRIPTION,"
				+ "\n  R.EMBLTEMPLATE EMBLEMTEMPLATE_ID,"
				+ "\n  RT.DOUBLEVALUE1 ADJAMT,"
				+ "\n  RT.DOUBLEVALUE2 BASEAMT,"
				+ "\n  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then RT.STRINGVALUE1"
				+ "\n    else W.FULLNAME"
				+ "\n    end) WEARERFULLNAME,"
				+ "\n  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then RT.STRINGVALUE2"
				+ "\n    else W.EMBLEMNAME"
				+ "\n   end) WEAREREMBLEMNAME,"
				+ "\n  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then RT.STRINGVALUE3"
				+ "\n     else W.SEARCHNAME"
				+ "\n   end) WEARERSEARCHNAME,"
				+ "\n  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then RT.STRINGVALUE4"
				+ "\n     else W.FIRSTNAME"
				+ "\n   end) WEARERFIRSTNAME,"
				+ "\n  (case when RT.ROUTETRANSACTIONTYPE_ID in (300,302) then RT.STRINGVALUE5"
				+ "\n    else W.REMARK"
				+ "\n   end) WEARERREMARK,"
				+ "\n  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then RT.STRINGVALUE8"
				+ "\n    else W.CUSTOMEREMPLOYEENUMBER"
				+ "\n   end) CUSTOMEREMPLOYEENUMBER,"
				+ "\n  RT.NUMBERVALUE9,"
				+ "\n  W.SEX,"
				+ "\n  W.MYGENDER,"
				+ "\n  RT.STRINGVALUE6 WORKORDERREF,"
				+ "\n  RT.STRINGVALUE7 WORKORDERREMARK,"
				+ "\n  WE.WEAREREMPLOYMENT_ID,"
				+ "\n  (case when RT.ROUTETRANSACTIONTYPE_ID in (300,302) then RT.STRINGVALUE9"
				+ "\n    else LO.BANK"
				+ "\n   end) WEARERBANK,"
				+ "\n  (case when RT.ROUTETRANSACTIONTYPE_ID in (300,302) then RT.STRINGVALUE10"
				+ "\n    else LO.LOCKER"
				+ "\n   end) WEARERLOCKER,"
				+ "\n  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then"
			    + "\n  \t\t\t(select WFRT.DESCRIPTION from WEARERFUNCTION WFRT where WFRT.WEARERFUNCTION_ID = RT.NUMBERVALUE10)"
			    + "\n   else (select WF.DESCRIPTION from WEARERFUNCTION WF where WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID)"
			    + "\n   end) WEARERFUNCTIONDESCRIPTION,"
			    + "\n   ET.CODE,"
			    + "\n   ET.DESCRIPTION,"
			    + "\n   NEWPLPC.PRODUCTLISTPERCUSTOMER_ID,"
			    + "\n   NEWPLPC.MINIMUMTURNAROUND,"
			    + "\n   NEWPLPC.STRAIGHTEVENEXCHANGE,"
			    + "\n   NEWPLPC.DELAYEDEVENEXCHANGE,"
			    + "\n   NEWPLPC.DEEDELIVERYSCHEME_ID,"
			    + "\n   coalesce(RT.NUMBERVALUE3, PWI.PRODUCT_ID) PRODUCT_ID,"
			    + "\n   coalesce(P.CODE, PWI.CODE) PROD_CODE,"
				+ "\n   coalesce(P.TYPEOFMERCHANDISE, PWI.TYPEOFMERCHANDISE) TOM,"
				+ "\n   coalesce((select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?),"
				+ "\n   \t\t\t\t(select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = PWI.PRODUCT_ID and PD.LANGUAGE_ID = ?)),"
				+ "\n   coalesce(RT.NUMBERVALUE4, WI.SIZEDEFINITION_ID) SIZEDEFINITION_ID,"
				+ "\n   coalesce(SD.CODE, (select SDWI.CODE from SIZEDEFINITION SDWI where SDWI.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID)) SD_CODE,"
				+ "\n   coalesce((select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD where SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and SDD.LANGUAGE_ID = ?),"
				+ "\n             (select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD where SDD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID and SDD.LANGUAGE_ID = ?)),"
				+ "\n   coalesce(RT.NUMBERVALUE5, WI.FINISHINGMETHOD_ID) FINISHINGMETHOD_ID,"
				+ "\n   coalesce(FM.CODE, (select FMWI.CODE from FINISHINGMETHOD FMWI where FMWI.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID)) FM_CODE,"
				+ "\n   coalesce((select FDD.DESCRIPTION from FINISHINGMETHOD_DESC FDD where FDD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and FDD.LANGUAGE_ID = ?),"
				+ "\n              (select FDD.DESCRIPTION from FINISHINGMETHOD_DESC FDD where FDD.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID and FDD.LANGUAGE_ID = ?)),"
				+ "\n   RT.CREATIONSYSTEMUSER_ID,"
				+ "\n   RT.PDACREATIONTIMESTAMP,"
				+ "\n   RT.IMPORTEDTIMESTAMP,"
				+ "\n   RT.APPROVEDBYSYSTEMUSER_ID,"
				+ "\n   RT.APPROVALTIMESTAMP,"
				+ "\n   RT.SYSTEMUSER_ID,"
				+ "\n   RT.TIMESTAMP,"
				+ "\n   RT.PROCESSEDBYUSER_ID,"
				+ "\n   RT.PROCESSEDTIMESTAMP,"
				+ "\n   RT.PROCESSEDSTATUS,"
				+ "\n   RT.PROCESSERRORMESSAGE,"
				+ "\n   RT.WORKORDERNUMBER,"
				+ "\n   RT.DOUBLEVALUE3,"
				+ "\n   (select QGD.DESCRIPTION from QUALITYGRADE_DESC QGD where QGD.QUALITYGRADE_ID = RT.DOUBLEVALUE3 and QGD.LANGUAGE_ID = ?),"
				+ "\n   RT.STRINGVALUE1,"
				+ "\n   RT.NUMBERVALUE11"

				+ "\nfrom ROUTETRANSACTION RT"
				+ "\njoin ROUTETRANSACTIONTYPE RTT on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID"
				+ "\njoin RTINFO R on RT.ROUTETRANSACTION_ID = R.ROUTETRANSACTION_ID"
				+ "\nleft outer join CUSTOMER C on C.CUSTOMER_ID = R.CUSTOMERID"
				+ "\nleft outer join WEARER W on RT.WEARER_ID = W.WEARER_ID"
				+ "\nleft outer join WEARERINVENTORY WINV on WINV.WEARERINVENTORY_ID = R.WIID"
				+ "\nleft outer join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WINV.WEAREREMPLOYMENT_ID"
				+ "\nleft outer join LOCKER LO on LO.LOCKER_ID = WE.LOCKER_ID"
				+ "\nleft outer join EMBLEMTEMPLATE ET on ET.EMBLEMTEMPLATE_ID = R.EMBLTEMPLATE"
				+ "\nleft outer join PRODUCTLISTPERCUSTOMER NEWPLPC on NEWPLPC.PRODUCTLISTPERCUSTOMER_ID = RT.PLPC_ID"
				+ "\nleft outer join PRODUCTLISTPERCUSTOMER OLDPLPC on OLDPLPC.PRODUCTLISTPERCUSTOMER_ID = RT.OLDPLPC_ID"
				+ "\nleft outer join PRODUCT OLDPRODUCT on OLDPRODUCT.PRODUCT_ID = OLDPLPC.PRODUCT_ID"
				+ "\nleft outer join DELIVERYPOINT DP on R.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID"
				+ "\nleft outer join PRODUCT P on P.PRODUCT_ID = RT.NUMBERVALUE3"
				+ "\nleft outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = RT.NUMBERVALUE4"
				+ "\nleft outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = RT.NUMBERVALUE5"
				+ "\nleft outer join WEARERINVENTORY WI on RT.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID"
				+ "\nleft outer join PRODUCT PWI on PWI.PRODUCT_ID = WI.PRODUCT_ID";
	}


    /**
     * Builds the check-in screen's contract-adjustment list: transactions of category 4 joined to
     * the customer named by their own customer link, with an optional stop. Types 505, 506 and 507
     * get their distribution point and department loaded, every row gets a product list from
     * pdRouteTransactionForWebX, and gain or lost reasons are attached for types 500, 504 and 501.
     * Every exception, including the one for empty criteria, goes to
     * ExceptionHandlerServer.handle. If that returns, the result is null when the failure came
     * before the list was made.
     */
    @Override
	public ArrayList<RouteTransaction> getContractAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {

        RouteTransaction rt;
		ArrayList<RouteTransaction> ret=null;
        WearerInventory wearerInventory;
        DistributionPoint dp;
		
		Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            if(conditions == null || conditions.getConditions() == null || conditions.getConditions().isEmpty()){
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }
			
			con = Transaction.getConnection();
			
			// The first three placeholders are language IDs for the type description and the two
			// reason descriptions. The category is the fourth, in the WHERE clause. The criteria
			// come after it.
			String sqlStatement =
                                "select RT.ROUTETRANSACTION_ID, " +
                                "       RTT.ROUTETRANSACTIONTYPE_ID, " +
                                "       nvl(" + getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", " ? ") + ", RTT.FACTORYDESCRIPTION) , " +
                                "	    RTT.ALLOWMANUALAPPROVAL_YN, " +
                                "	    RTT.APPROVEMANUALLY_YN, " +
                                "       RT.PROCESSEDSTATUS, " +
                                "       S.STOP_ID, " +
                                "       S.STOPNUMBER, " +
                                "       C.CUSTOMER_ID, " +
                                "       C.CUSTOMERNUMBER, " +
                                "       C.NAME, " +
                                "       RT.APPROVALSTATUS, " +
                                "       RT.NUMBERVALUE1, " +
                                "       RT.NUMBERVALUE2, " +
                                "       RT.NUMBERVALUE3, " +
                                "       RT.NUMBERVALUE4, " +
                                "       RT.NUMBERVALUE5, " +
                                "       RT.NUMBERVALUE6, " +
                                "       RT.NUMBERVALUE7, " +
                                "       RT.NUMBERVALUE8, " +
                                "       RT.NUMBERVALUE9, " +
                                "       RT.NUMBERVALUE10, " +
                                "       RT.NUMBERVALUE11, " +
                                "       RT.NUMBERVALUE12, " +
                                "       RT.NUMBERVALUE13, " +
                                "       RT.NUMBERVALUE14, " +
                                "       RT.NUMBERVALUE15, " +
                                "       RT.NUMBERVALUE16, " +
                                "       RT.DOUBLEVALUE1, " +
                                "       RT.DOUBLEVALUE2, " +
                                "       RT.DOUBLEVALUE3, " +
                                "       RT.DOUBLEVALUE4, " +
                                "       RT.DOUBLEVALUE5, " +
                                "       RT.DOUBLEVALUE6, " +
                                "       RT.DOUBLEVALUE7, " +
                                "       RT.DOUBLEVALUE8, " +
                                "       RT.DOUBLEVALUE9, " +
                                "       RT.DOUBLEVALUE10, " +
                                "       RT.DOUBLEVALUE11, " +
                                "       RT.DOUBLEVALUE12, " +
                                "       RT.DOUBLEVALUE13, " +
                                "       RT.DOUBLEVALUE14, " +
                                "       RT.DOUBLEVALUE15, " +
                                "       RT.DOUBLEVALUE16, " +
                                "       RT.DOUBLEVALUE17, " +
                                "       RT.DOUBLEVALUE18, " +
                                "       RT.DOUBLEVALUE19, " +
                                "       RT.DOUBLEVALUE20, " +
                                "       RT.STRINGVALUE1, " +
                                "       RT.STRINGVALUE2, " +
                                "       RT.STRINGVALUE3, " +
                                "       RT.STRINGVALUE4, " +
                                "       RT.STRINGVALUE5, " +
                                "       RT.STRINGVALUE6, " +
                                "       RT.STRINGVALUE7, " +
                                "       RT.STRINGVALUE8, " +
                                "       RT.STRINGVALUE9, " +
                                "       RT.STRINGVALUE10, " +
                                "       RT.DATEVALUE1, " +
                                "       RT.SYSTEMUSER_ID, " +
                                "       RT.TIMESTAMP, " +
                                "		GR.CODE, " + getCFsDescriptionSubSelect("GR.GAINLOSTREASON_ID", "GAINLOSTREASON", " ? ") + ", " +
                                "		LR.CODE, " + getCFsDescriptionSubSelect("LR.GAINLOSTREASON_ID", "GAINLOSTREASON", " ? ") + " " +
                                "   from ROUTETRANSACTION RT " +
                                "  left outer join GAINLOSTREASON GR on RT.NUMBERVALUE7 = GR.GAINLOSTREASON_ID " +
                                "	 left outer join GAINLOSTREASON LR on RT.NUMBERVALUE3 = LR.GAINLOSTREASON_ID " +
                                "  left outer join STOP S on RT.STOP_ID = S.STOP_ID, " +
                                "       CUSTOMER C, " +
                                "       ROUTETRANSACTIONTYPE RTT " +
                                "   where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID " +
                                "   and RTT.ROUTETRANSACTIONCATEGORY_ID =  ? " +
                                "   and RT.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";

            // getSQLWhere runs on the criteria as given. No flags are removed here, unlike in the
            // invoice-adjustment query.
            String sqlWhere = getSQLWhere(conditions);

            if(sqlWhere != null){
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            // The binding order follows the text: three language IDs, then category 4, then the
            // criteria starting at position 5.
            int idx=1;
            stmt.setLong(idx++,getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++,getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++,getSession().getCurrentLanguage().getID());
            stmt.setInt(idx++,4);

            if(sqlWhere != null){
                doBindVariables(idx, stmt, conditions);
            }

			rs = stmt.executeQuery();

            rt = null;
            ret = new ArrayList<RouteTransaction>();

			// Each row is read with a running index. The two reason-code groups at the end are
			// read only for the types that use them.
			while(rs.next()) {

                idx = 1;
                rt = new RouteTransaction(rs.getLong(idx++));

                rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
                rt.getRouteTransactionType().addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(idx++)));
                if (rt.getRouteTransactionType().getID()==500L) {
                }
                rt.getRouteTransactionType().setAllowManualApproval_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
                rt.getRouteTransactionType().setApproveManually_YN("Y".equalsIgnoreCase(rs.getString(idx++)));

                rt.setProcessStatus(rs.getInt(idx++));

                // The stop is a LEFT OUTER JOIN, so a transaction without a stop gets a Stop with
                // ID 0. The customer, however, always comes from the transaction's own customer
                // link.
                rt.setStop(new Stop(rs.getLong(idx++)));
                rt.getStop().setStopNumber(rs.getInt(idx++));

                rt.getStop().setCustomer(new Customer(rs.getLong(idx++)));
                rt.getStop().getCustomer().setNumber(rs.getLong(idx++));
                rt.getStop().getCustomer().setName(rs.getString(idx++));

                rt.setApprovalStatus(rs.getInt(idx++));

                rt.setNumberValue1(rs.getLong(idx++));
                rt.setNumberValue2(rs.getLong(idx++));
                rt.setNumberValue3(rs.getLong(idx++));

                // For types 505 and 507, NUMBERVALUE2 holds the distribution point ID. For type
                // 506 it is NUMBERVALUE1. The point is loaded in full, and then its department,
                // onto a new placeholder wearer inventory and employment.
                if(rt.getRouteTransactionType().getID() == 505L
                        || rt.getRouteTransactionType().getID() == 507L){

                    wearerInventory = new WearerInventory();
                    wearerInventory.setWearerEmployment(new WearerEmployment());
                    rt.setWearerInventory(wearerInventory);

                    // The department is loaded from the distribution point just loaded, so the two
                    // calls must stay in this order.
                    dp = new DistributionPoint(rt.getNumberValue2());
                    pdDistributionPoint.loadInfo(dp);
                    pdDepartment.loadInfo(dp.getDepartment());
                    rt.getWearerInventory().getWearerEmployment().setDistributionPoint(dp);
                }else if(rt.getRouteTransactionType().getID() == 506L){

                    wearerInventory = new WearerInventory();
                    wearerInventory.setWearerEmployment(new WearerEmployment());
                    rt.setWearerInventory(wearerInventory);

                    // Type 506 takes its distribution point from NUMBERVALUE1.
                    dp = new DistributionPoint(rt.getNumberValue1());
                    pdDistributionPoint.loadInfo(dp);
                    pdDepartment.loadInfo(dp.getDepartment());
                    rt.getWearerInventory().getWearerEmployment().setDistributionPoint(dp);

                }

                // The product list is looked up before NUMBERVALUE4 to NUMBERVALUE16, the doubles,
                // strings and dates are read. The lookup only sees the type, stop, customer,
                // approval status and NUMBERVALUE1 to NUMBERVALUE3.
                rt.setPlpc(pdRouteTransactionForWebX.getPlpcForContractAdjustmentTrx(rt));

                // The remaining value slots follow in select-list order.
                rt.setNumberValue4(rs.getLong(idx++));
                rt.setNumberValue5(rs.getLong(idx++));
                rt.setNumberValue6(rs.getLong(idx++));
                rt.setNumberValue7(rs.getLong(idx++));
                rt.setNumberValue8(rs.getLong(idx++));
                rt.setNumberValue9(rs.getLong(idx++));
                rt.setNumberValue10(rs.getLong(idx++));
                rt.setNumberValue11(rs.getLong(idx++));
                rt.setNumberValue12(rs.getLong(idx++));
                rt.setNumberValue13(rs.getLong(idx++));
                rt.setNumberValue14(rs.getLong(idx++));
                rt.setNumberValue15(rs.getLong(idx++));
                rt.setNumberValue16(rs.getLong(idx++));

                rt.setDoubleValue1(rs.getDouble(idx++));
                rt.setDoubleValue2(rs.getDouble(idx++));
                rt.setDoubleValue3(rs.getDouble(idx++));
                rt.setDoubleValue4(rs.getDouble(idx++));
                rt.setDoubleValue5(rs.getDouble(idx++));
                rt.setDoubleValue6(rs.getDouble(idx++));
                rt.setDoubleValue7(rs.getDouble(idx++));
                rt.setDoubleValue8(rs.getDouble(idx++));
                rt.setDoubleValue9(rs.getDouble(idx++));
                rt.setDoubleValue10(rs.getDouble(idx++));
                rt.setDoubleValue11(rs.getDouble(idx++));
                rt.setDoubleValue12(rs.getDouble(idx++));
                rt.setDoubleValue13(rs.getDouble(idx++));
                rt.setDoubleValue14(rs.getDouble(idx++));
                rt.setDoubleValue15(rs.getDouble(idx++));
                rt.setDoubleValue16(rs.getDouble(idx++));
                rt.setDoubleValue17(rs.getDouble(idx++));
                rt.setDoubleValue18(rs.getDouble(idx++));
                rt.setDoubleValue19(rs.getDouble(idx++));
                rt.setDoubleValue20(rs.getDouble(idx++));

                rt.setStringValue1(rs.getString(idx++));
                rt.setStringValue2(rs.getString(idx++));
                rt.setStringValue3(rs.getString(idx++));
                rt.setStringValue4(rs.getString(idx++));
                rt.setStringValue5(rs.getString(idx++));
                rt.setStringValue6(rs.getString(idx++));
                rt.setStringValue7(rs.getString(idx++));
                rt.setStringValue8(rs.getString(idx++));
                rt.setStringValue9(rs.getString(idx++));
                rt.setStringValue10(rs.getString(idx++));

                rt.setDateValue1(rs.getObject(idx++, LocalDateTime.class));

                rt.setSystemUserID(rs.getLong(idx++));
                rt.setTimestamp(rs.getTimestamp(idx++));

                // For types 500 and 504 with NUMBERVALUE7 above 0, the gain reason joined on
                // NUMBERVALUE7 is read from the next two columns.
                if(rt.getNumberValue7() > 0 && (rt.getRouteTransactionType().getID() == 500L
                        || rt.getRouteTransactionType().getID() == 504L)){
                    rt.setGainLostReason(new GainLostReason(rt.getNumberValue7()));
                    rt.getGainLostReason().setGainReason(true);
                    rt.getGainLostReason().setCode(rs.getString(idx++));
                    rt.getGainLostReason().addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(idx++)));
                }

                // For type 501 with NUMBERVALUE3 above 0, the gain reason's two columns are
                // skipped and the lost reason joined on NUMBERVALUE3 is read.
                if(rt.getNumberValue3() > 0 && rt.getRouteTransactionType().getID() == 501L){
                    // skip the gain reason columns
                    idx = idx+2;
                    // No type reads both groups, and nothing follows them, so rows that read
                    // neither group need no skip.
                    rt.setGainLostReason(new GainLostReason(rt.getNumberValue3()));
                    rt.getGainLostReason().setLostReason(true);
                    rt.getGainLostReason().setCode(rs.getString(idx++));
                    rt.getGainLostReason().addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(idx++)));
                }

                ret.add(rt);
            }

            // Runs once on the whole list after every row is built, and receives the same criteria
            // object.
            pdRouteTransactionForWebX.checkUniqueItemServiceInstalled(ret, conditions);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
        }finally{
            DbUtils.close(rs, stmt);
		}

 		return ret;
	}

/**
 *  Updates numbervalue11 and numbervalue13 of the other contract adjustment
 *  transactions (types 505 and 507) of the same route control and customer
 *  which have the same numbervalue1 to numbervalue4 and a different numbervalue9.
 */

    @Override
	public void updateContractAdjustmentsTransactionsForCheckInScreenOnSameDepartment(RouteTransaction routetransaction) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

		try {

            // Matches the other 505 and 507 rows of the same route control and customer that share
            // NUMBERVALUE1 to NUMBERVALUE4 but have a different NUMBERVALUE9. The transaction's
            // own row is excluded. SYSTEMUSER_ID and TIMESTAMP are not changed by this update.
            String sqlStatement = "UPDATE routetransaction rt\n" +
                                  "   SET rt.numbervalue11 = ?, rt.numbervalue13 = ?\n" +
                                  " WHERE rt.routecontrol_id = ?\n" + // route control
                                  "   AND rt.numbervalue1 = ?\n" +
                                  "   AND rt.numbervalue2 = ?\n" + // distribution point
                                  "   AND rt.numbervalue3 = ?\n" +
                                  "   AND rt.numbervalue4 = ?\n" +
                                  "   AND rt.numbervalue9 <> ?\n" +
                                  "   AND rt.customer_link_id = ?\n" + //customer id
                                  "   AND rt.routetransaction_id <> ?\n" + // no need to update itself
                                  "   AND rt.routetransactiontype_id in (505 , 507)\n";


            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, routetransaction.getNumberValue11());
            stmt.setLong(index++, routetransaction.getNumberValue13());
            // The caller must supply a transaction whose route control and stop customer are set,
            // because both IDs are read here.
            stmt.setLong(index++, routetransaction.getRouteControl().getID());
            stmt.setLong(index++, routetransaction.getNumberValue1());
            stmt.setLong(index++, routetransaction.getNumberValue2());
            stmt.setLong(index++, routetransaction.getNumberValue3());
            stmt.setLong(index++, routetransaction.getNumberValue4());
            stmt.setLong(index++, routetransaction.getNumberValue9());
            // The customer ID comes from the stop's customer, and is compared with the rows'
            // CUSTOMER_LINK_ID.
            stmt.setLong(index++, routetransaction.getStop().getCustomer().getID());
            stmt.setLong(index++, routetransaction.getID());
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

	}

    /**
     * Writes back only the screen-editable part of a contract adjustment: all date, string, number
     * and double slots and the approval status, plus SYSTEMUSER_ID and TIMESTAMP. Links, type and
     * processing fields are left as they are. An update that matches no row goes unnoticed.
     */
    @Override
    public void updateContractAdjustmentsTransactionsForCheckInScreen(RouteTransaction routetransaction) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The session user is read before the try block, so a failure there is not passed to the
        // handler below.
        long sysUserID = getSession().getSysUserProfile().getID();

        try {

            String sqlStatement = " update ROUTETRANSACTION  \n" +
                                  "		        set  DATEVALUE1 = ?, DATEVALUE2 = ?, DATEVALUE3 = ?, DATEVALUE4 = ?, DATEVALUE5 = ?, \n" +
                                  "                 STRINGVALUE1 = ?, STRINGVALUE2 = ?, STRINGVALUE3 = ?, STRINGVALUE4 = ?, STRINGVALUE5 = ?, STRINGVALUE6 = ?, STRINGVALUE7 = ?, STRINGVALUE8 = ?, STRINGVALUE9 = ?, STRINGVALUE10 = ?,\n" +
                                  "                 NUMBERVALUE1 = ?, NUMBERVALUE2 = ?, NUMBERVALUE3 = ?, NUMBERVALUE4 = ?, NUMBERVALUE5 = ?, NUMBERVALUE6 = ?, NUMBERVALUE7 = ?, NUMBERVALUE8 = ?, NUMBERVALUE9 = ?, NUMBERVALUE10 = ?,\n" +
                                  "                 NUMBERVALUE11 = ?, NUMBERVALUE12 = ?, NUMBERVALUE13 = ?, NUMBERVALUE14 = ?, NUMBERVALUE15 = ?, NUMBERVALUE16 = ?, \n" +
                                  "                 DOUBLEVALUE1 = ?, DOUBLEVALUE2 = ?, DOUBLEVALUE3 = ?, DOUBLEVALUE4 = ?, DOUBLEVALUE5 = ?, DOUBLEVALUE6 = ?, DOUBLEVALUE7 = ?, DOUBLEVALUE8 = ?, DOUBLEVALUE9 = ?, DOUBLEVALUE10 = ?, \n" +
                                  "                 DOUBLEVALUE11 = ?, DOUBLEVALUE12 = ?, DOUBLEVALUE13 = ?, DOUBLEVALUE14 = ?, DOUBLEVALUE15 = ?, DOUBLEVALUE16 = ?, DOUBLEVALUE17 = ?, DOUBLEVALUE18 = ?, DOUBLEVALUE19 = ?, DOUBLEVALUE20 = ?, \n" +
                                  "                 APPROVALSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  \n" +
                                  "            where ROUTETRANSACTION_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            // Starting at 0 and incrementing once makes the first bound position 1.
            int index = 0;
            index++;
            stmt.setObject(index++, routetransaction.getDateValue1());
            stmt.setObject(index++, routetransaction.getDateValue2());
            stmt.setObject(index++, routetransaction.getDateValue3());
            stmt.setObject(index++, routetransaction.getDateValue4());
            stmt.setObject(index++, routetransaction.getDateValue5());

            stmt.setString(index++, routetransaction.getStringValue1());
            stmt.setString(index++, routetransaction.getStringValue2());
            stmt.setString(index++, routetransaction.getStringValue3());
            stmt.setString(index++, routetransaction.getStringValue4());
            stmt.setString(index++, routetransaction.getStringValue5());
            stmt.setString(index++, routetransaction.getStringValue6());
            stmt.setString(index++, routetransaction.getStringValue7());
            stmt.setString(index++, routetransaction.getStringValue8());
            stmt.setString(index++, routetransaction.getStringValue9());
            stmt.setString(index++, routetransaction.getStringValue10());

            stmt.setLong(index++, routetransaction.getNumberValue1());
            stmt.setLong(index++, routetransaction.getNumberValue2());
            stmt.setLong(index++, routetransaction.getNumberValue3());
            stmt.setLong(index++, routetransaction.getNumberValue4());
            stmt.setLong(index++, routetransaction.getNumberValue5());
            stmt.setLong(index++, routetransaction.getNumberValue6());
            stmt.setLong(index++, routetransaction.getNumberValue7());
            stmt.setLong(index++, routetransaction.getNumberValue8());
            stmt.setLong(index++, routetransaction.getNumberValue9());
            stmt.setLong(index++, routetransaction.getNumberValue10());
            stmt.setLong(index++, routetransaction.getNumberValue11());
            stmt.setLong(index++, routetransaction.getNumberValue12());
            stmt.setLong(index++, routetransaction.getNumberValue13());
            stmt.setLong(index++, routetransaction.getNumberValue14());
            stmt.setLong(index++, routetransaction.getNumberValue15());
            stmt.setLong(index++, routetransaction.getNumberValue16());

            stmt.setDouble(index++, routetransaction.getDoubleValue1());
            stmt.setDouble(index++, routetransaction.getDoubleValue2());
            stmt.setDouble(index++, routetransaction.getDoubleValue3());
            stmt.setDouble(index++, routetransaction.getDoubleValue4());
            stmt.setDouble(index++, routetransaction.getDoubleValue5());
            stmt.setDouble(index++, routetransaction.getDoubleValue6());
            stmt.setDouble(index++, routetransaction.getDoubleValue7());
            stmt.setDouble(index++, routetransaction.getDoubleValue8());
            stmt.setDouble(index++, routetransaction.getDoubleValue9());
            stmt.setDouble(index++, routetransaction.getDoubleValue10());
            stmt.setDouble(index++, routetransaction.getDoubleValue11());
            stmt.setDouble(index++, routetransaction.getDoubleValue12());
            stmt.setDouble(index++, routetransaction.getDoubleValue13());
            stmt.setDouble(index++, routetransaction.getDoubleValue14());
            stmt.setDouble(index++, routetransaction.getDoubleValue15());
            stmt.setDouble(index++, routetransaction.getDoubleValue16());
            stmt.setDouble(index++, routetransaction.getDoubleValue17());
            stmt.setDouble(index++, routetransaction.getDoubleValue18());
            stmt.setDouble(index++, routetransaction.getDoubleValue19());
            stmt.setDouble(index++, routetransaction.getDoubleValue20());

            // After the doubles, the approval status is bound, then the session user and the
            // current time, and last the key for the WHERE clause.
            stmt.setInt(index++, routetransaction.getApprovalStatus());

            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, routetransaction.getID());

            stmt.executeUpdate();

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Counts the distinct transactions of one category on a route control whose type has the given
     * manual-approval flag. Returns 0 on failure.
     */
    @Override
    public int countRouteTransPerCategory(long routeControl_id, long routeTransCategory_id, boolean approveManually) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement =
                    "select count(distinct rt.routetransaction_id)\n" +
                            "  from routetransaction rt, routetransactiontype rtt\n" +
                            " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
                            "   and rtt.routetransactioncategory_id = ? \n" +
                            "   and rt.routecontrol_id = ?  and rtt.approvemanually_yn = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeTransCategory_id);
            stmt.setLong(2, routeControl_id);
            // The flag is stored as 'Y' or 'N' text, so the boolean is turned into one of those
            // two letters.
            stmt.setString(3, approveManually ? "Y" : "N");
            rs = stmt.executeQuery();
            // A COUNT query always returns one row, so the fallback 0 below is reached only after
            // a handled failure.
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Writes the approval and processing result of one transaction: approval status, approver and
     * time, processed status, NUMBERVALUE1, NUMBERVALUE2, and the reason code when it has one,
     * plus SYSTEMUSER_ID and TIMESTAMP. A null transaction does nothing.
     */
    @Override
    public void updateRouteTransaction(RouteTransaction rt) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (rt != null) {
            // ID of the session's system user
            long sysUserID = getSession().getSysUserProfile().getID();
            // One timestamp serves as both the approval time and the row timestamp, so the two
            // always match.
            final Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            try {
                // REASONCODE_ID appears in the SET list only when the transaction has a reason
                // code with an ID above 0. Otherwise the stored reason code stays untouched.
                final String sqlStatement =
                        "UPDATE routetransaction rt\n"
                                + "   SET rt.approvalstatus = ?,\n "
                                + "rt.approvedbysystemuser_id = ?,\n "
                                + "rt.approvaltimestamp = ?,\n "
                                + "rt.processedstatus = ?,\n"
                                + ((rt.getReasonCode() != null && rt.getReasonCode().getID() > 0) ? " rt.reasoncode_id  = ?,\n" : " ")
                                + " rt.numbervalue1   = ?,\n"
                                + " rt.numbervalue2   = ?,\n"
                                + " rt.systemuser_id = ?, \n"
                                + " rt.timestamp = ? "
                                + " where rt.routetransaction_id = ?\n";
                stmt = conn.prepareStatement(sqlStatement);
                int index = 1;
                stmt.setInt(index++, rt.getApprovalStatus());
                // The approver comes from getSysUserID(), while SYSTEMUSER_ID below comes from the
                // session's user profile.
                stmt.setLong(index++, getSysUserID());
                stmt.setTimestamp(index++, timestamp);
                stmt.setInt(index++, rt.getProcessStatus());
                // This test must stay identical to the one that built the text, or the
                // placeholders after it shift by one.
                if (rt.getReasonCode() != null && rt.getReasonCode().getID() > 0)
                    stmt.setLong(index++, rt.getReasonCode().getID());
                stmt.setLong(index++, rt.getNumberValue1());
                stmt.setLong(index++, rt.getNumberValue2());
                stmt.setLong(index++, sysUserID);
                stmt.setTimestamp(index++, timestamp);
                stmt.setLong(index++, rt.getID());
                stmt.executeUpdate();
            } catch (final SQLException sqle) {
                ExceptionHandlerServer.handle(sqle);
            } finally {
                DbUtils.close(rs, stmt);
            }
        }
    }

    /**
     * Works out how often a type 1 merchandise item is delivered. Missing product list, wearer
     * inventory, product or size gives 1. Type 360 gives 0. Otherwise the product list's delayed
     * even exchange value decides: 0 uses the customer's highest-frequency delivery scheme for the
     * item, 5 gives 2, 6 gives 4, 7 uses the product list's DEE delivery scheme, and any other
     * value uses getFrequencyForOtherDeliverySchemes. Any exception gives 1.
     */
    private int determineFrequency(RouteTransaction rt) throws ServerArchipelException {
        // 1 is the result for every merchandise type other than 1.
        int frequency = 1;
        try {
            final ProductListPerCustomer newPLPC = rt.getPlpc();
            // These checks come first so the code below can read product, size and their IDs
            // without null checks.
            if (newPLPC == null || rt.getWearerInventory() == null || rt.getWearerInventory().getProduct() == null || rt.getWearerInventory().getSizeDefinition() == null)
                return frequency;
            final Product prod = rt.getWearerInventory().getProduct();
            final SizeDefinition sizeDef = rt.getWearerInventory().getSizeDefinition();
            final FinishingMethod fm = rt.getWearerInventory().getFinishingMethod();
            // Only merchandise of type 1 gets a computed frequency
            if (prod.getTypeOfMerchandise() == 1) {
                // The type check comes before the switch, so type 360 returns 0 whatever the
                // product list says.
                if (rt.getRouteTransactionType().getID() == 360)
                    return 0;
                final int delayedEvenExchange = newPLPC.getDelayedEvenExchange();
                switch (delayedEvenExchange) {
                    case 0:
                        // The lookup uses the stop's customer and the finishing method's ID, so
                        // both must be set. A missing one raises an exception, which ends in the
                        // fallback of 1.
                        DeliveryScheme highestDS = pdDeliveryScheme.getHighestFreqDelSchemePerCustomerPLPC(rt.getStop().getCustomer().getID(), prod.getID(), sizeDef.getID(), fm.getID());
                        frequency = highestDS != null ? highestDS.getFrequency() : 1;
                        break;
                    // Fixed values: 5 maps to 2 and 6 maps to 4.
                    case 5:
                        frequency = 2;
                        break;
                    case 6:
                        frequency = 4;
                        break;
                    // The delivery scheme on the product list is only an ID stub, so it is loaded
                    // before its frequency is read.
                    case 7:
                        final DeliveryScheme ds = newPLPC.getDeeDeliveryScheme();
                        genericLoadInfo(ds);
                        frequency = ds.getFrequency();
                        break;
                    // Any other value asks for the spread between the customer's highest and
                    // lowest delivery scheme frequency.
                    default:
                        frequency = getFrequencyForOtherDeliverySchemes(rt.getStop().getCustomer().getID());
                        break;
                }
            }
        } catch (final Exception e) {
            // The handler runs first and then 1 is returned, the same default as when data is
            // missing.
            ExceptionHandlerServer.handle(e);
            return 1;
        }
        return frequency;
    }

    /**
     * Turns a criteria property name into the matching RT-aliased column for getSQLWhere. Names
     * are compared exactly and are case-sensitive, so "ROUTECONTROL_ID" and "customer_link_id"
     * must be written as shown. Every query using these names must select from ROUTETRANSACTION
     * under the alias RT.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("ROUTECONTROL_ID"))
            return "RT.ROUTECONTROL_ID";
        else if (property.equals("stop"))
            return "RT.STOP_ID";
        else if (property.equals("approvalStatus"))
            return "RT.APPROVALSTATUS";
        else if (property.equals("processedStatus"))
            return "RT.PROCESSEDSTATUS";
        else if (property.equals("routeTransactionType"))
            return "RT.ROUTETRANSACTIONTYPE_ID";
        else if (property.equals("customer_link_id"))
            return "RT.CUSTOMER_LINK_ID";
        else if (property.equals("route_transaction_ID"))
            return "RT.ROUTETRANSACTION_ID";
        else if (property.equals("numberValue1"))
            return "RT.NUMBERVALUE1";
        // Any other name is rejected with IllegalArgumentException, so a new criterion needs its
        // own branch here.
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Returns the highest delivery scheme frequency of the customer minus the lowest. For example,
     * schemes with frequencies 1 and 4 give 3, and a single scheme gives 0. A customer with no
     * schemes also gives 0, because the aggregate row holds NULL and getInt turns that into 0. A
     * failure returns 1.
     */
    private int getFrequencyForOtherDeliverySchemes(long customerID) throws ServerArchipelException {
        int frequency = 1; // Default
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // Difference between the highest and lowest frequency of the customer's delivery schemes
            sqlStatement =
                    "select max(d.frequency) - min(d.frequency)\n" +
                            "      from customerdeliveryscheme cd, deliveryscheme d    \n" +
                            "      where cd.customer_id = ?\n" +
                            "            and cd.deliveryscheme_id = d.deliveryscheme_id    \n";
            // One placeholder: the customer ID.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // An aggregate query without GROUP BY always returns one row, so the default of 1 is
            // only kept after a failure.
            if (rs.next()) {
                frequency = rs.getInt(1);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
            return 1;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return frequency;
    }

    /**
     * Sets processed status 2, with the session user as processor and the current time, on every
     * row of the route control whose approval status is 2.
     */
    @Override
    public void processRejectedTransForRouteControl(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Both the processed time and the row timestamp get their own new timestamp from the
            // clock, so they can differ by a few milliseconds.
            final String sqlStatement =
                    "update routetransaction rt\n" +
                            "   set rt.processedstatus    = ?,\n" +
                            "       rt.systemuser_id      = ?,\n" +
                            "       rt.processedbyuser_id = ?,\n" +
                            "       rt.processedtimestamp = ?,\n" +
                            "       rt.timestamp          = ?\n" +
                            " where rt.approvalstatus = ?\n" +
                            "   and rt.routecontrol_id = ?\n ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The first 2 is the new processed status. The 2 bound later is the approval status
            // the rows must have.
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, routeControlID);
            stmt.executeUpdate();

        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Runs two updates for one route control. Each fills an empty or non-positive slot from a
     * matching type 214 row. The type 214 rows matched are not limited to this route control.
     */
    @Override
    public void UpdateTransactionsForNewlyAddedPerson(long routeControlID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        try {
            // Type 216 rows get NUMBERVALUE3 from NUMBERVALUE1 of the type 214 row with the same
            // NUMBERVALUE2. When no such row exists the subquery gives NULL, and NUMBERVALUE3
            // becomes NULL.
            String sqlStatement =
                    "update Routetransaction RTa\n" +
                            "   set RTa.Numbervalue3 = (select Rtb.Numbervalue1\n" +
                            "                             from RouteTransaction RTb\n" +
                            "                            where RTb.Routetransactiontype_Id = ?\n" +
                            "                              and RTa.NumberValue2 = RTb.Numbervalue2)\n" +
                            " where RTa.Routetransactiontype_Id = ?\n" +
                            "   and ((RTa.Numbervalue3 is null) or (RTa.Numbervalue3 <= 0))\n" +
                            "   and RTa.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // 214 fills the subquery's type and 216 the outer type, in text order.
            stmt.setInt(idx++, 214);
            stmt.setInt(idx++, 216);
            stmt.setLong(idx++, routeControlID);
            stmt.executeUpdate();

            // Type 204 rows with a non-null NUMBERVALUE1 get NUMBERVALUE8 from NUMBERVALUE1 of the
            // type 214 row whose NUMBERVALUE2 equals their NUMBERVALUE1.
            sqlStatement =
                    "update Routetransaction RTa   set RTa.NumberValue8 = (select Rtb.Numbervalue1                        from RouteTransaction RTb                       where RTb.Routetransactiontype_Id = ?                           and RTa.NumberValue1 = RTb. NumberValue2)  where RTa.Routetransactiontype_Id = ?     and ((RTa.NumberValue8 is null) or (RTa.NumberValue8 <= 0))      and RTa.NumberValue1 is not null    and RTa.routecontrol_id = ?";
            stmt1 = con.prepareStatement(sqlStatement);
            idx = 1;
            // Again 214 is the source type and 204 the type being updated.
            stmt1.setInt(idx++, 214);
            stmt1.setInt(idx++, 204);
            stmt1.setLong(idx++, routeControlID);
            stmt1.executeUpdate();
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(stmt1);
        }
    }

    /**
     * Returns how many transactions of the category on the route control still have approval
     * status 0. It is a count rather than a yes or no, and 0 after a failure.
     */
    @Override
    public int hasRouteTransactionInPending(long routeControl_id, long routeTransCategory_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement =
                    "select count(distinct rt.routetransaction_id)\n"
                            + "  from routetransaction rt, routetransactiontype rtt\n"
                            + " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
                            + "   and rtt.routetransactioncategory_id = ?\n"
                            + "   and rt.routecontrol_id = ?\n"
                            + "   and rt.approvalstatus = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeTransCategory_id);
            stmt.setLong(2, routeControl_id);
            // Approval status 0 is the pending state counted here.
            stmt.setInt(3, 0);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Lists the IDs of the other transactions that share this one's master transaction. The
     * transaction must have a master, or reading its ID fails and the handler runs.
     */
    @Override
    public List<Long> getRouteTransactionIdsWithSameMaster(RouteTransaction routeTransaction) throws
            ServerArchipelException {
        List<Long> transactionIdList = new ArrayList<Long>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement =
                    "select rt.routetransaction_id\n" +
                            "  from routetransaction rt\n" +
                            " where rt.routetransaction_id != ?\n" +
                            " and rt.masterroutetransaction_id = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeTransaction.getID());
            // The master's ID is bound second, and the transaction's own ID first to leave itself
            // out.
            stmt.setLong(2, routeTransaction.getMasterRouteTransaction().getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                transactionIdList.add(rs.getLong(1));
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return transactionIdList;
    }

    /**
     * Finds the unprocessed transaction of the given type linked to the invoice header and line.
     * If there are several, the first row returned is used, with no ordering. The found row is
     * fully loaded through the inherited load. Returns null when none exists or on failure.
     */
    @Override
    public RouteTransaction getRouteTransactionForInvoiceLineAndTransType(InvoiceHeader invoice, InvoiceLine invoiceLine, int transactionType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteTransaction routetransaction = null;
        try {
            final String sqlStatement =
                    "select rt.routetransaction_id\n" +
                            "  from routetransaction rt\n" +
                            " where rt.invoiceheader_id = ?\n" +
                            "   and rt.invoiceline_id = ?\n" +
                            "   and rt.routetransactiontype_id = ?\n" +
                            "   and rt.processedstatus = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoice.getID());
            stmt.setLong(2, invoiceLine.getID());
            stmt.setInt(3, transactionType);
            // Processed status 0 restricts the search to unprocessed transactions.
            stmt.setInt(4, 0);
            rs = stmt.executeQuery();
            if (rs.next()) {
                routetransaction = new RouteTransaction(rs.getLong(1));
                // load fills the object through the single-row statement, so the signature image
                // is not read.
                load(routetransaction);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routetransaction;
    }

    /**
     * Returns the first transaction of the given type on the route control, fully loaded, or null.
     * No processing status is checked and no order is set.
     */
    @Override
    public RouteTransaction getRouteTansactionForRouteControl(int transactionType, long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteTransaction routetransaction = null;
        try {
            final String sqlStatement =
                    "select rt.routetransaction_id\n"
                            + "  from routetransaction rt\n"
                            + " where rt.routetransactiontype_id = ?\n"
                            + "   and rt.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, transactionType);
            stmt.setLong(2, routeControlID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                routetransaction = new RouteTransaction(rs.getLong(1));
                load(routetransaction);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routetransaction;
    }

    /**
     * Sets approval status 1 on every transaction of the route control, whatever its earlier
     * status. Only SYSTEMUSER_ID and TIMESTAMP are updated with it, and the approver and approval
     * time stay as they were.
     */
    @Override
    public void approveAllTransForRouteControl(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            final String sqlStatement =
                    "update routetransaction rt\n"
                            + "   set rt.approvalstatus    = ?,\n"
                            + "       rt.systemuser_id      = ?,\n"
                            + "       rt.timestamp          = ?\n"
                            + " where rt.routecontrol_id = ?\n ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Approval status 1 is the value bound first.
            stmt.setInt(idx++, 1);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, routeControlID);
            stmt.executeUpdate();

        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the approved, unprocessed type 752 transactions for the invoice's route control and
     * stop. Each object carries only the ID, NUMBERVALUE1, DOUBLEVALUE1 and the process error
     * message.
     */
    @Override
    public List<RouteTransaction> getApplyPaymentTransactionsForRoute(InvoiceHeader invoice) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<RouteTransaction> routeTransactionList = new ArrayList<RouteTransaction>();
        try {
            final String sqlStatement1 =
                    "select RT.ROUTETRANSACTION_ID,\n" +
                            "       RT.NUMBERVALUE1,\n" +
                            "       RT.DOUBLEVALUE1,\n" +
                            "       RT.PROCESSERRORMESSAGE\n" +
                            "  from ROUTETRANSACTION RT\n" +
                            " where RT.ROUTECONTROL_ID = ?\n" +
                            "   and RT.STOP_ID = ?\n" +
                            "   and RT.ROUTETRANSACTIONTYPE_ID = ?\n" +
                            "   and RT.APPROVALSTATUS = ?\n" +
                            "   and RT.PROCESSEDSTATUS = ?";
            // The invoice must have a route control and a stop, because both IDs are read
            // directly.
            stmt = con.prepareStatement(sqlStatement1);
            stmt.setLong(1, invoice.getRouteControl().getID());
            stmt.setLong(2, invoice.getStop().getID());
            // The bound values are type 752, approval status 1 and processed status 0.
            stmt.setInt(3, 752);
            stmt.setInt(4, 1);
            stmt.setInt(5, 0);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                RouteTransaction routeTransaction = new RouteTransaction();
                routeTransaction.setID(rs.getLong(index++));
                routeTransaction.setNumberValue1(rs.getLong(index++));
                routeTransaction.setDoubleValue1(rs.getDouble(index++));
                routeTransaction.setProcessErrorMessage(rs.getString(index++));
                routeTransactionList.add(routeTransaction);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeTransactionList;
    }

    /**
     * Marks the transactions tied to one invoice header with the given status and error message.
     * These are type 751 rows whose NUMBERVALUE1 is an AR transaction of the invoice, and type 750
     * rows that point at the invoice directly. PROCESSEDBYUSER_ID is copied from each row's own
     * SYSTEMUSER_ID, and no timestamp or audit column changes.
     */
    @Override
    public void updateTransWithIHToProcessed(long invoiceHeaderID, int status, String errorMessage) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // UNION merges the two lists of IDs and removes duplicates, so a row matching both
            // paths is updated once.
            final String updateStatement =
                    "update ROUTETRANSACTION RT\n" +
                            "   set RT.PROCESSEDSTATUS     = ?,\n" +
                            "       RT.PROCESSEDBYUSER_ID  = RT.SYSTEMUSER_ID,\n" +
                            "       RT.PROCESSERRORMESSAGE = ?\n" +
                            " where RT.ROUTETRANSACTION_ID in\n" +
                            "       (select R.ROUTETRANSACTION_ID\n" +
                            "          from ROUTETRANSACTION R, ARTRANSACTION ART, INVOICEHEADER IH\n" +
                            "         where ART.ARTRANSACTION_ID = R.NUMBERVALUE1\n" +
                            "           and ART.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
                            "           and IH.INVOICEHEADER_ID = ?\n" +
                            "           and R.ROUTETRANSACTIONTYPE_ID = ?\n" +
                            "        union\n" +
                            "        select R.ROUTETRANSACTION_ID\n" +
                            "          from ROUTETRANSACTION R\n" +
                            "         where R.INVOICEHEADER_ID = ?\n" +
                            "           and R.ROUTETRANSACTIONTYPE_ID = ?)";
            stmt = con.prepareStatement(updateStatement);
            stmt.setInt(1, status);
            stmt.setString(2, errorMessage);
            // The invoice header ID is bound twice, once per branch. 751 goes with the
            // AR-transaction branch and 750 with the direct branch.
            stmt.setLong(3, invoiceHeaderID);
            stmt.setLong(4, 751L);
            stmt.setLong(5, invoiceHeaderID);
            stmt.setLong(6, 750L);
            stmt.executeUpdate();
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Looks for an unprocessed type 300 transaction on the same route control, the same stop (or
     * customer when the garment transaction has no stop) and the same NUMBERVALUE7 as the garment
     * transaction, excluding the given master ID. It returns the master ID of the one with the
     * lowest route transaction ID. With no match, or on failure, the given ID comes back
     * unchanged.
     */
    @Override
    public long getOldMasterRouteTransactionID(TransactionDTO garmentTrans, long masterRouteTransactionID) throws ServerArchipelException {
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // The stop-or-customer choice is made twice, once in the text and once in the binding,
            // and both use the same getStopID null test.
            final String sqlStatement =
                    "select RT.MASTERROUTETRANSACTION_ID from ROUTETRANSACTION RT \n" +
                            "where RT.ROUTECONTROL_ID = ? \n" +
                            (garmentTrans.getStopID() != null ? "and RT.STOP_ID = ? \n" : "and RT.CUSTOMER_LINK_ID = ? ") +
                            "and RT.NUMBERVALUE7 = ? \n" +
                            "and RT.ROUTETRANSACTIONTYPE_ID = ? \n" +
                            "and RT.PROCESSEDSTATUS = ? \n" +
                            "and RT.ROUTETRANSACTION_ID != ? \n" +
                            "order by RT.ROUTETRANSACTION_ID asc \n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, garmentTrans.getRouteID());
            stmt.setLong(idx++, garmentTrans.getStopID() != null ? garmentTrans.getStopID() : garmentTrans.getCustomerID());
            stmt.setLong(idx++, garmentTrans.getLong7());
            stmt.setLong(idx++, 300L);
            stmt.setInt(idx++, 0);
            // The passed-in master ID also excludes that row itself from the search.
            stmt.setLong(idx, masterRouteTransactionID);
            rs = stmt.executeQuery();
            // getLong returns 0 for a NULL master column, so a found row without a master gives 0.
            if (rs.next()) {
                masterRouteTransactionID = rs.getLong(1);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return masterRouteTransactionID;
    }



	/**
	 * Returns the approved, unprocessed transactions of one type on a route control, with customer
	 * link number and name, stop number, type descriptions, DATEVALUE1 and a subset of number,
	 * double and string slots. The type object is built from the parameter, not from the row.
	 */
	@Override
	public List<RouteTransaction> getContractApprovedTransForAddOrModifyProductBilling(long routeControlID, int routeTransactionType) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<RouteTransaction> routeContractAddProductTrans = new ArrayList<>();
		try {
			// The translated type description contains the only placeholder in the select list, so
			// the language ID is bound first, before the WHERE values.
			String sqlStatement = " select RT.ROUTETRANSACTION_ID, "
					+ " RT.CUSTOMER_LINK_ID,"
					+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER,"
					+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME,"
					+ " (select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID),"+getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", "?" ) + ","
							+ " (select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID), "
							+ " RT.DATEVALUE1, "
							+ " RT.NUMBERVALUE1, "
							+ " RT.NUMBERVALUE2, "
							+ " RT.NUMBERVALUE4, "
							+ " RT.NUMBERVALUE7, "
							+ " RT.NUMBERVALUE8, "
							+ " RT.NUMBERVALUE9, "
							+ " RT.DOUBLEVALUE1, "
							+ " RT.DOUBLEVALUE2, "
							+ " RT.DOUBLEVALUE3, "
							+ " RT.DOUBLEVALUE4, "
							+ " RT.DOUBLEVALUE5, "
							+ " RT.DOUBLEVALUE6, "
							+ " RT.DOUBLEVALUE7, "
							+ " RT.DOUBLEVALUE8, "
							+ " RT.DOUBLEVALUE9, "
							+ " RT.DOUBLEVALUE10, "
							+ " RT.DOUBLEVALUE11, "
							+ " RT.DOUBLEVALUE12, "
							+ " RT.DOUBLEVALUE13, "
							+ " RT.DOUBLEVALUE14, "
							+ " RT.DOUBLEVALUE15, "
							+ " RT.DOUBLEVALUE16, "
							+ " RT.DOUBLEVALUE17, "
							+ " RT.DOUBLEVALUE18, "
							+ " RT.STRINGVALUE2, "
							+ "  RT.STRINGVALUE3 "
							+ "  from ROUTETRANSACTION RT"
							+ " where RT.ROUTECONTROL_ID = ? "
							+ " and RT.APPROVALSTATUS = ?"
							+ " and RT.PROCESSEDSTATUS = ?"
							+ " and RT.ROUTETRANSACTIONTYPE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The WHERE values follow in text order: route control, approval status 1, processed
			// status 0, type.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setLong(index++, routeTransactionType);
			rs = stmt.executeQuery();
			while( rs.next()){
				index = 1;
				RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
				routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
				routeTransaction.getCustomerLink().setCustomerNumber(rs.getInt(index++));
				routeTransaction.getCustomerLink().setName(rs.getString(index++));
				routeTransaction.setStop(new Stop());
				routeTransaction.getStop().setStopNumber(rs.getInt(index++));
				// The type and its two descriptions come from the parameter and the two
				// description columns. The stop has no ID, only a number.
				routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));
				routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
				routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));
				routeTransaction.setDateValue1(rs.getObject(index++, LocalDateTime.class));
				routeTransaction.setNumberValue1(rs.getLong(index++));
				routeTransaction.setNumberValue2(rs.getLong(index++));
				routeTransaction.setNumberValue4(rs.getLong(index++));
				routeTransaction.setNumberValue7(rs.getLong(index++));
				routeTransaction.setNumberValue8(rs.getLong(index++));
				routeTransaction.setNumberValue9(rs.getLong(index++));
				routeTransaction.setDoubleValue1(rs.getDouble(index++));
				routeTransaction.setDoubleValue2(rs.getDouble(index++));
				routeTransaction.setDoubleValue3(rs.getDouble(index++));
				routeTransaction.setDoubleValue4(rs.getDouble(index++));
				routeTransaction.setDoubleValue5(rs.getDouble(index++));
				routeTransaction.setDoubleValue6(rs.getDouble(index++));
				routeTransaction.setDoubleValue7(rs.getDouble(index++));
				routeTransaction.setDoubleValue8(rs.getDouble(index++));
				routeTransaction.setDoubleValue9(rs.getDouble(index++));
				routeTransaction.setDoubleValue10(rs.getDouble(index++));
				routeTransaction.setDoubleValue11(rs.getDouble(index++));
				routeTransaction.setDoubleValue12(rs.getDouble(index++));
				routeTransaction.setDoubleValue13(rs.getDouble(index++));
				routeTransaction.setDoubleValue14(rs.getDouble(index++));
				routeTransaction.setDoubleValue15(rs.getDouble(index++));
				routeTransaction.setDoubleValue16(rs.getDouble(index++));
				routeTransaction.setDoubleValue17(rs.getDouble(index++));
				routeTransaction.setDoubleValue18(rs.getDouble(index++));
				routeTransaction.setStringValue2(rs.getString(index++));
				routeTransaction.setStringValue3(rs.getString(index));
				routeContractAddProductTrans.add(routeTransaction);
			}
		}
		catch(SQLException se){
			ExceptionHandlerServer.handle(se);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
			return routeContractAddProductTrans;
	}
	
	/**
	 * Counts approved, unprocessed transactions of types 500, 501, 504, 505, 506 and 507 on the
	 * route control. Returns 0 on failure.
	 */
	@Override
	public int getAllApprovedContractTrans(long routeControlID) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int numberOfTrans = 0;
		// Count the approved, not yet processed transactions of the contract transaction types
		try {
			String sqlStatement = " select count(1)"
					+ " from ROUTETRANSACTION RT"
					+ " where RT.ROUTECONTROL_ID = ? "
					+ " and RT.APPROVALSTATUS = ?"
					+ " and RT.PROCESSEDSTATUS = ?"
					+ " and RT.ROUTETRANSACTIONTYPE_ID in (?, ?, ?, ?, ?, ?)";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			// The six type IDs fill the six IN placeholders in the order written.
			stmt.setLong(index++, 500L);
			stmt.setLong(index++, 501L);
			stmt.setLong(index++, 504L);
			stmt.setLong(index++, 505L);
			stmt.setLong(index++, 506L);
			stmt.setLong(index++, 507L);
			rs = stmt.executeQuery();
			if( rs.next()){
				numberOfTrans = rs.getInt(1);
			}
		}
		catch(SQLException se){
			ExceptionHandlerServer.handle(se);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
			return numberOfTrans;
	}
	
	/**
	 * Marks one transaction as processed (status 2) by the session user at the current time. When
	 * plpcID is above 0 it also stores that product list ID.
	 */
	@Override
	public void updateRouteContractTransactionStatusAsProcessed(long routeTransID, long plpcID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs 			= null;
		long sysUserID 			= getSession().getSysUserProfile().getID();
		Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
		
		try {
			// The PLPC_ID assignment is added only for a positive ID, so a 0 or negative value
			// leaves the stored link as it is.
			String sqlStatement = " update ROUTETRANSACTION RT "
					+ " set RT.PROCESSEDSTATUS     = ?, "
							+ "\t\t RT.PROCESSEDBYUSER_ID = ?, "
							+ "\t\t RT.PROCESSEDTIMESTAMP = ?,"
							+ ((plpcID > 0) ? " \t\t RT.PLPC_ID  = ?," : "") 
							+ " \t\t RT.SYSTEMUSER_ID      = ?, "
							+ "\t\t RT.TIMESTAMP          = ?"
							+ " where RT.ROUTETRANSACTION_ID = ? ";
			
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 2);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			// This test must match the one that built the text, or the positions of the values
			// after it shift.
			if(plpcID > 0)
			stmt.setLong(index++, plpcID);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, routeTransID);
			stmt.executeUpdate();
		}
		catch(SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Marks one transaction with processed status 3 and the given error message, recording the
	 * session user and current time as processor and row audit.
	 */
	@Override
	public void updateRouteTransactionStatusAsError(long routeTransID, String msgError) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID 			= getSession().getSysUserProfile().getID();
		Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
		
		try {
			String sqlStatement = " update ROUTETRANSACTION RT "
					+ " set RT.PROCESSEDSTATUS     = ?, "
					+ " \t\tRT.PROCESSERRORMESSAGE = ?, "
					+ " \t\tRT.PROCESSEDBYUSER_ID  = ?, "
					+ " \t\tRT.PROCESSEDTIMESTAMP  = ?, "
					+ " \t\tRT.SYSTEMUSER_ID       = ?, "
					+ " \t\tRT.TIMESTAMP           = ? "
					+ " where RT.ROUTETRANSACTION_ID = ? ";
			
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			// Status 3 is bound first, then the message, then user and time twice, then the key.
			stmt.setInt(index++, 3);
			stmt.setString(index++, msgError);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, routeTransID);
			stmt.executeUpdate();
		}
		catch(SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		}
		finally{
			DbUtils.close(null, stmt);
		}
	}

	/**
	 * Same filter as the product billing query, but reads NUMBERVALUE3, 5, 6, 11, 13 to 16,
	 * STRINGVALUE1 and the stop's delivery point instead of the double slots.
	 */
	@Override
	public List<RouteTransaction> getContractApprovedTransForAddOrModifyDeliveryBilling(long routeControlID, int routeTransactionType) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<RouteTransaction> routeContractAddOrModifyProductTrans = new ArrayList<>();
		try {
			// The delivery point comes from a scalar subquery on STOP. A NULL result gives a
			// DeliveryPoint with ID 0 below.
			String sqlStatement = " select RT.ROUTETRANSACTION_ID, "
					+ " RT.CUSTOMER_LINK_ID,"
					+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER,"
					+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME,"
					+ " (select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID),"
					+ " (select S.DELIVERYPOINT_ID from STOP S where S.STOP_ID = RT.STOP_ID),"
					+ getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", "?" ) + ","
					+ " (select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID), "
					+ " RT.DATEVALUE1, "
					+ " RT.NUMBERVALUE1, "
					+ " RT.NUMBERVALUE2, "
					+ " RT.NUMBERVALUE3, "
					+ " RT.NUMBERVALUE4, "
					+ " RT.NUMBERVALUE5, "
					+ " RT.NUMBERVALUE6, "
					+ " RT.NUMBERVALUE8, "
					+ " RT.NUMBERVALUE9, "
					+ " RT.NUMBERVALUE11, "
					+ " RT.NUMBERVALUE13, "
					+ " RT.NUMBERVALUE14, "
					+ " RT.NUMBERVALUE15, "
					+ " RT.NUMBERVALUE16, "
					+ " RT.STRINGVALUE1"
					+ "  from ROUTETRANSACTION RT"
					+ " where RT.ROUTECONTROL_ID = ? "
					+ " and RT.APPROVALSTATUS = ?"
					+ " and RT.PROCESSEDSTATUS = ?"
					+ " and RT.ROUTETRANSACTIONTYPE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setLong(index++, routeTransactionType);
			rs = stmt.executeQuery();
			while( rs.next()){
				index = 1;
				RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
				routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
				routeTransaction.getCustomerLink().setCustomerNumber(rs.getLong(index++));
				routeTransaction.getCustomerLink().setName(rs.getString(index++));
				routeTransaction.setStop(new Stop());
				routeTransaction.getStop().setStopNumber(rs.getInt(index++));
				// The delivery point is attached to an ID-less Stop, so only its ID is known.
				routeTransaction.getStop().setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));
				routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
				routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));
				routeTransaction.setDateValue1(rs.getObject(index++, LocalDateTime.class));
				routeTransaction.setNumberValue1(rs.getLong(index++));
				routeTransaction.setNumberValue2(rs.getLong(index++));
				routeTransaction.setNumberValue3(rs.getLong(index++));
				routeTransaction.setNumberValue4(rs.getLong(index++));
				routeTransaction.setNumberValue5(rs.getLong(index++));
				routeTransaction.setNumberValue6(rs.getLong(index++));
				routeTransaction.setNumberValue8(rs.getLong(index++));
				routeTransaction.setNumberValue9(rs.getLong(index++));
				routeTransaction.setNumberValue11(rs.getLong(index++));
				routeTransaction.setNumberValue13(rs.getLong(index++));
				routeTransaction.setNumberValue14(rs.getLong(index++));
				routeTransaction.setNumberValue15(rs.getLong(index++));
				routeTransaction.setNumberValue16(rs.getLong(index++));
				routeTransaction.setStringValue1(rs.getString(index++));
				routeContractAddOrModifyProductTrans.add(routeTransaction);
			}
		}
		catch(SQLException se){
			ExceptionHandlerServer.handle(se);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
			return routeContractAddOrModifyProductTrans;
	}

	/**
	 * Same filter again, reading only customer, stop number, type descriptions, DATEVALUE1 and
	 * NUMBERVALUE1 to NUMBERVALUE4.
	 */
	@Override
	public List<RouteTransaction> getContractApprovedTransForQuitProductOrDeliveryBilling( long routeControlID, int routeTransactionType) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<RouteTransaction> routeContractQuitTrans = new ArrayList<>();
		try {
			// The language ID is the first placeholder, then route control, approval status 1,
			// processed status 0 and type.
			String sqlStatement = " select RT.ROUTETRANSACTION_ID, "
					+ " RT.CUSTOMER_LINK_ID,"
					+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER,"
					+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME,"
					+ " (select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID),"+getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", "?" ) + ","
							+ " (select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID), "
							+ " RT.DATEVALUE1, "
							+ " RT.NUMBERVALUE1, "
							+ " RT.NUMBERVALUE2, "
							+ " RT.NUMBERVALUE3, "
							+ " RT.NUMBERVALUE4"
							+ "  from ROUTETRANSACTION RT"
							+ " where RT.ROUTECONTROL_ID = ? "
							+ " and RT.APPROVALSTATUS = ?"
							+ " and RT.PROCESSEDSTATUS = ?"
							+ " and RT.ROUTETRANSACTIONTYPE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setLong(index++, routeTransactionType);
			rs = stmt.executeQuery();
			while( rs.next()){
				index = 1;
				RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
				routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
				routeTransaction.getCustomerLink().setCustomerNumber(rs.getInt(index++));
				routeTransaction.getCustomerLink().setName(rs.getString(index++));
				routeTransaction.setStop(new Stop());
				routeTransaction.getStop().setStopNumber(rs.getInt(index++));
				routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));
				routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
				routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));
				routeTransaction.setDateValue1(rs.getObject(index++, LocalDateTime.class));
				routeTransaction.setNumberValue1(rs.getLong(index++));
				routeTransaction.setNumberValue2(rs.getLong(index++));
				routeTransaction.setNumberValue3(rs.getLong(index++));
				routeTransaction.setNumberValue4(rs.getLong(index++));
				routeContractQuitTrans.add(routeTransaction);
			}
		}
		catch(SQLException se){
			ExceptionHandlerServer.handle(se);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
			return routeContractQuitTrans;
	}

	/**
	 * Tells whether any of the listed route controls still has a category 4 transaction with
	 * approval status 0.
	 */
	@Override
	public boolean hasOpenTransactionsForContract(List<Long> routeControlIDList) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		boolean existOpenTransForContract = false;
		try {
			// No parameter is bound afterwards, so the route control condition built from the list
			// must already carry the IDs in its text.
			String sqlStatement = " select count(1) \n"
					+ "  from ROUTETRANSACTION RT\n"
					+ " where RT.ROUTETRANSACTIONTYPE_ID in\n"
					+ "       (select RTT.ROUTETRANSACTIONTYPE_ID\n"
					+ "          from ROUTETRANSACTIONTYPE RTT\n"
					+ "         where RTT.ROUTETRANSACTIONCATEGORY_ID = 4 )\n"
					+ "   and RT.APPROVALSTATUS = 0    and  "+
					prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeControlIDList, routeControlIDList.size());
			// No values are bound before execution.
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			if( rs.next()){
				// Any count of 1 or more means true.
				existOpenTransForContract = rs.getInt(1) >= 1;
			}
		}
		catch(SQLException se){
			ExceptionHandlerServer.handle(se);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
			return existOpenTransForContract;
	}


    /**
     * Sets one approval status on every listed transaction in a single statement. Status 1 records
     * the current user and time as approver. Any other status clears both to NULL. An empty list
     * returns at once without touching the database.
     */
    @Override
	public void updateRouteTransactionsApprovalStatus(List<RouteTransaction> routeTransactions, int approvalStatus) throws ServerArchipelException {
		// Nothing is prepared for an empty list, so the IN condition is never built with zero
		// entries.
		if (routeTransactions.isEmpty())
			return;

		PreparedStatement stmt = null;
		
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		
		try {
			Connection con = Transaction.getConnection();
      StringBuilder sqlStatement = new StringBuilder();
      // The IN condition is built from the list size only, and the IDs are bound after the five
      // SET values.
      sqlStatement.append("update ROUTETRANSACTION RT set " +
									"\tRT.APPROVALSTATUS = ?, " + 
									"\tRT.APPROVEDBYSYSTEMUSER_ID = ?, " + 
									" RT.APPROVALTIMESTAMP = ?, " + 
									" RT.SYSTEMUSER_ID = ?, " + 
									" RT.TIMESTAMP = ? " + 
									"  where " + prepareConditionsForSqlInSplitted("RT.ROUTETRANSACTION_ID", routeTransactions.size()));

      stmt = con.prepareStatement(sqlStatement.toString());

      int i = 1;

      // Position 1 is the status. Positions 2 and 3 are approver and approval time, or NULLs.
      stmt.setInt(i++, approvalStatus);
      
      // approver and approval time are only kept for approved transactions
      if (approvalStatus == 1) {
      	stmt.setLong(i++, getSysUserID());
      	stmt.setTimestamp(i++, timestamp);
      } else {
      	stmt.setNull(i++, Types.NUMERIC);
      	stmt.setNull(i++, Types.TIMESTAMP);
      }

      // Positions 4 and 5 are the row audit fields, which are always set.
      stmt.setLong(i++, getSysUserID());
      stmt.setTimestamp(i++, timestamp);

      // The IDs start at position 6, in list order.
      for(Iterator<RouteTransaction> it = routeTransactions.iterator(); it.hasNext();){
          RouteTransaction routeTransaction = it.next();
      	stmt.setLong(i++, routeTransaction.getID());
      }

      stmt.executeUpdate();

		} catch (Exception e) {

      ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Finds rows already stored for any of the given route controls, device transaction IDs and
	 * creation timestamps. The three IN conditions are independent, so a row matches any mix of
	 * the values and not only the exact triples. For example, route 1 with device 7 and route 2
	 * with device 8 also match route 1 with device 8. Callers must check the triples themselves.
	 */
	@Override
	public List<TransactionDTO> getTransactionsAlreadyUploaded(Set<Long> routeIDs, Set<Long> deviceTransactionIDs, Set<Long> creationTimestamps, double raVersion) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TransactionDTO> result = new ArrayList<TransactionDTO>();

		// Each condition is built from its set's size only, and all the values are bound in the
		// same order as the conditions.
		String inRouteControlClause = prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeIDs.size());
		String inDeviceTransactionClause = prepareConditionsForSqlInSplitted("RT.DEVICETRANSACTION_ID", deviceTransactionIDs.size());
		String inCreationTimestampClause = prepareConditionsForSqlInSplitted("RT.PDACREATIONTIMESTAMP", creationTimestamps.size());

		String sqlStatement = "select RT.ROUTECONTROL_ID, RT.DEVICETRANSACTION_ID, RT.PDACREATIONTIMESTAMP\n" + 
				"  from ROUTETRANSACTION RT\n" + 
				" where " + inRouteControlClause + 
				"   and " + inDeviceTransactionClause +
				"   and " + inCreationTimestampClause;
		try {
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			
			// The route IDs are bound first, then the device transaction IDs, then the timestamps.
			for(Iterator<Long> it = routeIDs.iterator(); it.hasNext();) {
				stmt.setLong(index++, it.next());
			}
			
			for(Iterator<Long> it = deviceTransactionIDs.iterator(); it.hasNext();) {
				stmt.setLong(index++, it.next());
			}
			
		  // The timestamps arrive as long values and are turned into Timestamps with the
		  // conversion for the RA mobile app at the given version, so they compare with the stored
		  // PDACREATIONTIMESTAMP.
		  for(Iterator<Long> it = creationTimestamps.iterator(); it.hasNext();){
			  stmt.setTimestamp(index++, ABSMobileUtils.fromLongToTimestampForMobile(it.next(), MobileAppCode.RA, raVersion));
		  }

			rs = stmt.executeQuery();

			while (rs.next()) {
				int idx = 1;
				TransactionDTO transaction = new TransactionDTO();
				transaction.setRouteID(rs.getLong(idx++));
				transaction.setTransactionDtoID(rs.getLong(idx++));
				// The stored timestamp is turned back with the same RA conversion, so callers get
				// it in the format they sent.
				transaction.setCreationTimestamp(ABSMobileUtils.fromTimestampToLongForMobile(rs.getTimestamp(idx), MobileAppCode.RA, raVersion));
				result.add(transaction);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Tells whether a transaction of the given RA type with the same route control, device
	 * transaction ID and stop (or customer link when there is no stop) already has processed
	 * status 2. Returns false on failure.
	 */
	@Override
	public boolean isRouteTransactionAlreadyProcessed(RouteTransaction routeTransaction, int raTransactionType) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {


			// The stop test decides both the SQL text and the bound value. Without a stop, the
			// customer link must be set.
			String sqlStatement = "select 1\n" +
        "  from ROUTETRANSACTION RT\n" +
        " where RT.ROUTECONTROL_ID = ?\n" +
        ((routeTransaction.getStop() != null ? "and RT.STOP_ID = ? \n" : "and RT.CUSTOMER_LINK_ID = ? \n")) +
        "   and RT.DEVICETRANSACTION_ID = ?\n" +
        "   and RT.ROUTETRANSACTIONTYPE_ID = ? \n" +
        "   and RT.PROCESSEDSTATUS = ?";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			
			stmt.setLong(index++, routeTransaction.getRouteControl().getID());
			stmt.setLong(index++, (routeTransaction.getStop() != null ? routeTransaction.getStop().getID() : routeTransaction.getCustomerLink().getID()));
			stmt.setLong(index++, routeTransaction.getDeviceTransaction_ID());
			stmt.setLong(index++, raTransactionType);
			// Processed status 2 is what counts as already processed.
			stmt.setLong(index++, 2L);

			rs = stmt.executeQuery();

			// Any row at all means true. The select returns only the constant 1.
			if (rs.next()) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {

      ExceptionHandlerServer.handle(e);
      return false;
		} finally {
      DbUtils.close(rs, stmt);

		}
	}

	/**
	 * @see IPDRouteTransaction#getNumberOfItemsScannedForReturn(long)
	 */
	@Override
	public int getNumberOfItemsScannedForReturn(long routeControlID) throws ServerArchipelException {
		// Counts the type 804 transactions of the route control with NUMBERVALUE2 = 0 whose
		// processed status is not 3. Returns 0 on failure.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			String sqlStatement = "select count(1)" +
								  "   from ROUTETRANSACTION RT" +
								  "  where RT.ROUTECONTROL_ID = ? " +
								  "   and RT.ROUTETRANSACTIONTYPE_ID = 804" +
								  "   and RT.NUMBERVALUE2 = 0 " +
								  "   and RT.PROCESSEDSTATUS != 3";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}

		} catch (Exception e) {

      ExceptionHandlerServer.handle(e);

		} finally {

			DbUtils.close(rs, stmt);

		}
		return result;
	}

	/**
	 * Function to get the route control id in a route transaction associated with the stop
	 */
	@Override
	public long getRouteControlFromRouteTransaction(long stopId, long routeTypeId) throws ServerArchipelException {
		// Returns NUMBERVALUE3 of the first approved transaction of the given type at the stop, or
		// 0 when none exists, on failure, or when that slot is NULL.
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select  rt.numbervalue3\n" +
					  "  from routetransaction rt, routetransactiontype rtt\n" +
					  " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
					  "   and rtt.routetransactiontype_id = ?\n" +
					  "   and rt.stop_id = ?\n" +
					  "   and rt.approvalstatus = ?\n";
		
			stmt = con.prepareStatement(sqlStatement);
	
			stmt.setLong(1, routeTypeId);
			stmt.setLong(2, stopId);
			stmt.setInt(3, 1);

			rs = stmt.executeQuery();
			// Only the first row is used, and the query sets no order.
			if (!rs.next())
				return 0;
			else {
				return rs.getLong(1);
			}

		} catch (Exception e) {

      ExceptionHandlerServer.handle(e);

		} finally {

			DbUtils.close(rs, stmt);

		}
		return 0;
	}
	
	/**
	 * Function to get the route transaction with new route control id  associated with the undeliverable stop
	 */
	@Override
	public long getRouteTransactionWithNewRouteControlForUndeliverableStop(long stopId) throws ServerArchipelException {
		// Returns the ID of the first approved type 202 transaction at the stop, or 0 when none
		// exists or on failure.
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
		
			String sqlStatement = "select  rt.routetransaction_id\n" +
					  "  from routetransaction rt, routetransactiontype rtt\n" +
					  " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
					  "   and rtt.routetransactiontype_id = ?\n" +
					  "   and rt.stop_id = ?\n" +
					  "   and rt.approvalstatus = ?\n";
		
			stmt = con.prepareStatement(sqlStatement);
	
			// Type 202 is fixed here. The stop and approval status 1 follow.
			stmt.setLong(1, 202L);
			stmt.setLong(2, stopId);
			stmt.setInt(3, 1);

			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			else {
				return rs.getLong(1);
			}

		} catch (Exception e) {

      ExceptionHandlerServer.handle(e);

		} finally {

			DbUtils.close(rs, stmt);

		}
		return 0;
	}

	/**
	 * Runs one query that returns all six tab counters of the route check-in screen. The route
	 * control ID is bound seven times, once for each of its placeholders. Returns null on failure.
	 */
	@Override
	public DTORouteCheckInCounts getTabsCountsForRouteCheckInScreen(long routeControlID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTORouteCheckInCounts dto = null;
		
		try {
			con = Transaction.getConnection();
			String sqlStatement = getSqlStatementForTabsCountsForRouteCheckInScreen();
			stmt = con.prepareStatement(sqlStatement);

			// The seven placeholders are: invoice adjustments, orders, contract adjustments, two
			// in the soil count, stops and web orders.
			int idx = 1;
			for (int i = 0; i < 7; i++) {
				stmt.setLong(idx++, routeControlID);
			}
			rs = stmt.executeQuery();
			
			// A select from DUAL always returns one row.
			if (rs.next()) {
				idx = 1;
				dto = new DTORouteCheckInCounts();
				dto.setNoOfInvoiceAdjustments(rs.getInt(idx++));
				dto.setNoOfOrders(rs.getInt(idx++));
				dto.setNoOfContractAdjustments(rs.getInt(idx++));
				dto.setNoOfSoilCounts(rs.getInt(idx++));
				dto.setNoOfStops(rs.getInt(idx++));
				dto.setNoOfWebOrders(rs.getInt(idx++));
			}
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// Null means the counts could not be read. Callers must not assume a DTO.
		return dto;
	}

	/**
	 * True only when the USEROUTECHECKINSCREEN setting is on and INVOICELINEADJAPPROVERULE equals
	 * 1. In that case the invoice-adjustment tab counts only pending rows.
	 */
	public boolean isAllowedApprovedRejected() throws ServerArchipelException {
		boolean ssUSEROUTECHECKINSCREEN = systemSettingsAndModulesMgr.getBooleanSettingValue("USEROUTECHECKINSCREEN");
		int ssINVOICELINEADJAPPROVERULE = systemSettingsAndModulesMgr.getIntSettingValue("INVOICELINEADJAPPROVERULE");

		return ssUSEROUTECHECKINSCREEN && ssINVOICELINEADJAPPROVERULE == 1;
	}

	/**
	 * Assembles the six correlated count subqueries over DUAL. The web order status ID and the
	 * pending-only filter are pasted into the text instead of being bound, so the placeholder
	 * count stays at seven in every case.
	 */
	private String getSqlStatementForTabsCountsForRouteCheckInScreen() throws ServerArchipelException {
		// The status ID is looked up through the app server cache for the session locale, using
		// the keys shown.
		long statusWOWaitingForApproval = appServerCache.getStatusID("WO", "3", getSession().getLocale());
		// When approve and reject are allowed, the invoice-adjustment count is limited to approval
		// status 0.
		String showPendingAdjustmentsOnlyCriteria = isAllowedApprovedRejected() ?
				" and RT.APPROVALSTATUS = 0" 
				: "";

		// The soil count takes, for each ticket line, the newest product list entry active on the
		// route's driving date (ordered by DATEACTIVE descending, first row only) and counts the
		// line only when that entry's AUTOSOIL is 0. The stop count uses the nested
		// COUNT(COUNT(...)), which counts the stop groups whose type 202 transactions sum
		// NUMBERVALUE3 to 0.
		return 
		"select (select count(1)" +
		fromAndWhereForCountOfInvoiceAdjustments() +
		showPendingAdjustmentsOnlyCriteria +
		") as NOOFINVOICEADJUSTMENTS," +
		"       (select count(1)" +
		"          from ROUTETRANSACTION RT, ROUTETRANSACTIONTYPE RTT" + 
		"         where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID" + 
		"           and RTT.ROUTETRANSACTIONCATEGORY_ID = 2" + 
		"           and RTT.ALLOWMANUALAPPROVAL_YN = 'Y'" + 
		"           and RT.ROUTECONTROL_ID = ?" + 
		"           and RT.APPROVALSTATUS = 0) as NOOFORDERS," +
		"       (select count(1)" +
		"          from ROUTETRANSACTION RT, ROUTETRANSACTIONTYPE RTT" + 
		"         where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID" + 
		"           and RTT.ROUTETRANSACTIONCATEGORY_ID = 4" + 
		"           and RT.ROUTECONTROL_ID = ?" + 
		"           and RT.APPROVALSTATUS = 0) as NOOFCONTRACTADJUSTMENTS," +
		"       (select count(1)" +
		"          from SOILTICKETLINE STL join SOILTICKET ST on ST.SOILTICKET_ID = STL.SOILTICKET_ID" + 
		"          join STOP on STOP.STOP_ID = ST.STOP_ID" +
		"         where STOP.REASONCODE_ID is null" +
		"           and ST.PROCESSED <> 'Y'" + 
		"           and ST.ROUTECONTROL_ID = ?" + 
		"         and (with RCINFO as (select RC.DRIVINGDATE" +
		"                                from ROUTECONTROL RC" + 
		"                               where RC.ROUTECONTROL_ID = ?)" + 
		"          select PLPC.AUTOSOIL" +
		"            from PRODUCTLISTPERCUSTOMER PLPC, RCINFO" +
		"           where PLPC.CUSTOMER_ID = ST.CUSTOMER_ID" + 
		"             and STL.PRODUCT_ID = PLPC.PRODUCT_ID" + 
		"             and STL.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID" +
		"             and STL.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID" +
		"             and PLPC.DATEACTIVE <= RCINFO.DRIVINGDATE" + 
		"           order by PLPC.DATEACTIVE desc" +
		"           fetch next 1 ROWS only) = 0) as NOOFSOILCOUNTS," +
		"       (select count(count(s.STOP_ID))" +
		"          from ROUTECONTROL RC join STOP S"
		+ " on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" + 
		"          join REASONCODE RCODE on RCODE.REASONCODE_ID = S.REASONCODE_ID" +
		"          join ROUTETRANSACTION RT on RT.STOP_ID = S.STOP_ID" +
		"         where RC.ROUTECONTROL_ID = ?" + 
		"           and RCODE.CANCELINVOICE = 4" +
		"           and S.STATUS != 1" +
		"           and RT.ROUTETRANSACTIONTYPE_ID = 202" +
		"            and exists (select 1" + 
		"                         from INVOICEHEADER IH" + 
		"                        where IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" +
		"                          and IH.DELTOCUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID)" +
		"         group by s.STOP_ID" + 
		"        having sum(RT.NUMBERVALUE3) = 0) as NOOFSTOPS," +
		"       (select count(WOL.WORKORDERLINE_ID)" +
		"          from WORKORDER WO join WORKORDERLINE WOL on WO.WORKORDER_ID = WOL.WORKORDER_ID" +
		"          join STOP S on S.CUSTOMER_LINK_ID = WO.CUSTOMER_LINK_ID" +
		"          join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID" +
		"         where WO.ORIGIN = 3" +
		"           and WO.STATUS_ID = " + statusWOWaitingForApproval +
		"           and S.STATUS in (0,3)" +
		"           and RC.ROUTECONTROL_ID = ?) as NOOFWEBORDERS " +
		"from DUAL";
	}

	/**
	 * Shared FROM and WHERE for the invoice-adjustment count and getCountsForReviewedDialog:
	 * category 1 transactions except type 707 that have a stop, filtered on the stop's route
	 * control rather than the transaction's. It has one placeholder, the route control ID.
	 */
	private static String fromAndWhereForCountOfInvoiceAdjustments() {
		return " from ROUTETRANSACTION RT" +
		"    join ROUTETRANSACTIONTYPE RTT on RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID" +
		"    join STOP S on RT.STOP_ID = S.STOP_ID" +
		"    left outer join INVOICELINE IL on RT.INVOICELINE_ID = IL.INVOICELINE_ID" +
		"   where RTT.ROUTETRANSACTIONCATEGORY_ID = 1" +
		"     and RT.ROUTETRANSACTIONTYPE_ID != 707" +
		"     and S.ROUTECONTROL_ID = ?";
	}

	/**
	 * Gets the approved, not yet processed route transactions of the given routeControlID whose type lies between 850 and 856.
	 */
	@Override
	public List<RouteTransaction> getApprovedUIServiceTransactions(long routeControlID) throws ServerArchipelException {
		// Reads type ID, descriptions, route control with driving date and route, PDA creation
		// time and some slots for each matching row, ordered by PDA creation timestamp so the
		// oldest comes first.
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
	
		PreparedStatement stmt = null;
		List<RouteTransaction> routeUIServiceTransactions = new ArrayList<RouteTransaction>();
	
		try {
			// The only placeholder in the select list is the language ID in the translated
			// description, so it is bound first.
			String sqlStatement = " select RT.ROUTETRANSACTION_ID, "
								+ " RT.CUSTOMER_LINK_ID," 
								+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER,"
								+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME,"
								+ " (select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID), "
								+ " RT.ROUTETRANSACTIONTYPE_ID, "
								+ getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", "?")
								+ ", (select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID), "
								+ " RC.ROUTECONTROL_ID," 
								+ " RC.DRIVINGDATE,"
								+ " RC.ROUTE_ID,"
								+ "   RT.PDACREATIONTIMESTAMP,"
								+ "   RT.STRINGVALUE1,"
								+ "   RT.STRINGVALUE2,"
								+ "   RT.STRINGVALUE3,"
								+ "   RT.NUMBERVALUE1,"
								+ "   RT.NUMBERVALUE2,"
								+ "   RT.NUMBERVALUE3,"
								+ "   RT.NUMBERVALUE4,"
								+ "   RT.NUMBERVALUE5 " 
								+ " from ROUTETRANSACTION RT, ROUTECONTROL RC " 
								+ " where "
								+ " RT.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
								+ " and RT.ROUTECONTROL_ID = ? "
								+ " and RT.APPROVALSTATUS = ? "
								+ " and RT.PROCESSEDSTATUS = ? "
								+ " and RT.ROUTETRANSACTIONTYPE_ID between ? and ? "
								+ " order by RT.PDACREATIONTIMESTAMP asc ";
	
			stmt = con.prepareStatement(sqlStatement.toString());
	
			int index = 1;
			
			// The bound values are: language, route control, approval 1, processed 0, and the type
			// range 850 to 856 inclusive.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 850);
			stmt.setInt(index++, 856);
			
			rs = stmt.executeQuery();
	
			while (rs.next()) {
				index = 1;
				RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
				routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
				routeTransaction.getCustomerLink().setCustomerNumber(rs.getInt(index++));
				routeTransaction.getCustomerLink().setName(rs.getString(index++));
				routeTransaction.setStop(new Stop());
				routeTransaction.getStop().setStopNumber(rs.getInt(index++));
				routeTransaction.setRouteTransactionType(new RouteTransactionType(rs.getLong(index++)));
				routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
				routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));
				routeTransaction.setRouteControl(new RouteControl(rs.getLong(index++)));
				// The driving date is read as java.sql.Date.
				routeTransaction.getRouteControl().setDrivingDate(rs.getDate(index++));
	  		 	routeTransaction.getRouteControl().setRoute(new Route(rs.getLong(index++)));
				routeTransaction.setPdaCreationTimestamp(rs.getObject(index++, LocalDateTime.class));
				routeTransaction.setStringValue1(rs.getString(index++));
			  	routeTransaction.setStringValue2(rs.getString(index++));
			  	routeTransaction.setStringValue3(rs.getString(index++));  
				routeTransaction.setNumberValue1(rs.getLong(index++));
				routeTransaction.setNumberValue2(rs.getLong(index++));
				routeTransaction.setNumberValue3(rs.getLong(index++));
				routeTransaction.setNumberValue4(rs.getLong(index++));
				routeTransaction.setNumberValue5(rs.getLong(index));	
				routeUIServiceTransactions.add(routeTransaction);			
			}
		} catch (SQLException se) {				
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeUIServiceTransactions;
	}



	/**
	 * Update RT set RT.PROCESSEDSTATUS to processed, RT.PROCESSEDBYUSER_ID and
	 * RT.SYSTEMUSER_ID to the session user and RT.PROCESSEDTIMESTAMP and
	 * RT.TIMESTAMP to the current date for the specified route transaction id
	 */
	@Override
	public void updateRouteTransactionStatusAsProcessed(long routeTransID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		// The session user is read before the try, so a session failure is not passed to the
		// handler.
		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement = " update ROUTETRANSACTION RT "
					+ " set RT.PROCESSEDSTATUS     = ?, " + " \t\tRT.PROCESSEDBYUSER_ID  = ?, "
					+ " \t\tRT.PROCESSEDTIMESTAMP  = ?, " + " \t\tRT.SYSTEMUSER_ID       = ?, "
					+ " \t\tRT.TIMESTAMP           = ? " + " where RT.ROUTETRANSACTION_ID = ? ";
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			// processed status
			stmt.setInt(index++, 2);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, routeTransID);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(null, stmt);
		}

	}

	/**
	 * Update RT set RT.PROCESSEDSTATUS to processed, RT.PROCESSEDBYUSER_ID
	 * for the session user, RT.PROCESSEDTIMESTAMP for the current date,
	 * RT.SYSTEMUSER_ID for the session user and RT.TIMESTAMP at the
	 * current date for the specified invoice header id and for the route
	 * transaction type id between 701 and 706
	 */
	@Override
	public void updateRouteTransactionStatusAsProcessedByInvoiceHeaderId(long invoiceHeaderID)
			throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		// Unlike the method above, the user comes from getSysUserID() instead of the session
		// profile.
		long sysUserID = getSysUserID();
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement = " update ROUTETRANSACTION RT "
					+ " set RT.PROCESSEDSTATUS     = ?, " + " \t\tRT.PROCESSEDBYUSER_ID  = ?, "
					+ " \t\tRT.PROCESSEDTIMESTAMP  = ?, " + " \t\tRT.SYSTEMUSER_ID       = ?, "
					+ " \t\tRT.TIMESTAMP           = ? " + " where RT.INVOICEHEADER_ID = ?    "
					+ " and RT.ROUTETRANSACTIONTYPE_ID >= 701   "
					+ " and RT.ROUTETRANSACTIONTYPE_ID <= 706";
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			// processed status
			stmt.setInt(index++, 2);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, invoiceHeaderID);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Sets the specified process status and the specified process error
	 * message for the route transaction mapped to the specified identifier.
	 * 
	 * @param routeTransID
	 *            the route transaction identifier
	 * @param errorMessage
	 *            the process error message to be set
	 * @param transactionStatus
	 *            the process transaction status
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateRouteTransactionStatusAsProcessedWithErrorMessage(long routeTransID, String errorMessage,
			int transactionStatus) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement = " update ROUTETRANSACTION RT "
					+ " set RT.PROCESSEDSTATUS     = ?, " + " \t\tRT.PROCESSEDBYUSER_ID  = ?, "
					+ " \t\tRT.PROCESSEDTIMESTAMP  = ?, " + " \t\tRT.SYSTEMUSER_ID       = ?, "
					+ " \t\tRT.TIMESTAMP           = ?," + " \t\t\tRT.PROCESSERRORMESSAGE = ? "
					+ " where RT.ROUTETRANSACTION_ID = ? ";
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			// The status is whatever the caller passes. It is not fixed to processed.
			stmt.setInt(index++, transactionStatus);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setString(index++, errorMessage);
			stmt.setLong(index, routeTransID);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Checks if an apply payment transaction exists for device transaction id,
	 * stop id and route control id.
	 * 
	 * @param deviceTransactionID
	 * @param stopID
	 * @param routeControlID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existsApplyPaymentTransaction(long deviceTransactionID, long stopID, long routeControlID)
			throws ServerArchipelException {
		// Counts type 752 transactions with the given device transaction ID, stop and route
		// control. Returns false when none exist or on failure.
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "select count(1)\n" + "  from ROUTETRANSACTION RT\n"
					+ " where RT.ROUTETRANSACTIONTYPE_ID = ?\n" + "   and RT.DEVICETRANSACTION_ID = ?\n"
					+ "   and RT.STOP_ID = ?\n" + "   and RT.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, 752L);
			stmt.setLong(2, deviceTransactionID);
			stmt.setLong(3, stopID);
			stmt.setLong(4, routeControlID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			// A count above 0 means the payment transaction already exists.
			return rs.getInt(1) > 0;
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Retrieves approved {@link RouteTransaction}s with one-off transaction
	 * type and not processed status of the specified route control identifier.
	 * 
	 * @param routeControlID
	 *            the route control identifier for which one-off transactions
	 *            are retrieved
	 * @return a list with all approved one-off transaction of the specified
	 *         route control identifier
	 * @throws ServerArchipelException
	 */
	@Override
	public List<RouteTransaction> getApprovedOneOffTransactions(long routeControlID) throws ServerArchipelException {
		// Returns the approved, unprocessed type 360 transactions of the route control, each with
		// its customer link number and the route control's driving date. Inner joins drop rows
		// without a matching customer link or route control.
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<RouteTransaction> approvedOneOffTransactions = new ArrayList<RouteTransaction>();
		try {
			// The aliases show which slots are read: NUMBERVALUE12, then NUMBERVALUE3 to
			// NUMBERVALUE5 for product, size and finishing method, and NUMBERVALUE1 for the
			// quantity.
			String sqlStatement = "select RT.ROUTETRANSACTION_ID as RT_ID,\r\n"
					+ "       RT.NUMBERVALUE12       as DISTRIBID,\r\n"
					+ "       RT.NUMBERVALUE3        as PRODID,\r\n"
					+ "       RT.NUMBERVALUE4        as SIZEID,\r\n"
					+ "       RT.NUMBERVALUE5        as FMID,\r\n" + "       RT.NUMBERVALUE1        as QTY,\r\n"
					+ "       RT.CUSTOMER_LINK_ID    as CUST_ID,\r\n"
					+ "       CL.CUSTOMERNUMBER      as CUST_NR,\r\n" + "       RT.ROUTECONTROL_ID     as RC_ID,\r\n"
					+ "       RC.DRIVINGDATE         as RC_DRIVINGDATE\r\n" + "  from ROUTETRANSACTION RT\r\n"
					+ "  join CUSTOMER_LINK CL\r\n" + "    on CL.CUSTOMER_LINK_ID = RT.CUSTOMER_LINK_ID\r\n"
					+ "  join ROUTECONTROL RC\r\n" + "    on RC.ROUTECONTROL_ID = RT.ROUTECONTROL_ID\r\n"
					+ " where RT.ROUTECONTROL_ID = ?\r\n" + "   and RT.APPROVALSTATUS = ?\r\n"
					+ "   and RT.PROCESSEDSTATUS = ?\r\n" + "   and RT.ROUTETRANSACTIONTYPE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			// approved, not processed, one-off type
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 360);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
				routeTransaction.setNumberValue12(rs.getLong(index++));
				routeTransaction.setNumberValue3(rs.getLong(index++));
				routeTransaction.setNumberValue4(rs.getLong(index++));
				routeTransaction.setNumberValue5(rs.getLong(index++));
				routeTransaction.setNumberValue1(rs.getLong(index++));
				CustomerLink customerLink = new CustomerLink(rs.getLong(index++));
				customerLink.setCustomerNumber(rs.getLong(index++));
				RouteControl routeControl = new RouteControl(rs.getLong(index++));
				routeControl.setDrivingDate(rs.getDate(index));
				routeTransaction.setCustomerLink(customerLink);
				routeTransaction.setRouteControl(routeControl);
				approvedOneOffTransactions.add(routeTransaction);
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return approvedOneOffTransactions;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return approvedOneOffTransactions;
	}

	/**
	 * Updates {@link RouteTransaction} processed status to processed for the
	 * specified {@link List} of route transaction identifiers.
	 * 
	 * @param transactionIDs
	 *            a list of route transaction identifiers
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateRouteTransactionsStatusAsProcessed(List<Long> transactionIDs) throws ServerArchipelException {
		// An empty list returns before any SQL is built.
		if (transactionIDs.isEmpty()) {
			return;
		}
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			// The three-argument IN helper receives the list itself, and only the five SET values
			// are bound, so the IDs must be in the text.
			String sqlStatement = " update ROUTETRANSACTION RT " + " \t set RT.PROCESSEDSTATUS     = ?, "
					+ " \t\t\t RT.PROCESSEDBYUSER_ID  = ?, " + " \t\t\t RT.PROCESSEDTIMESTAMP  = ?, "
					+ " \t\t\t RT.SYSTEMUSER_ID       = ?, " + " \t\t\t RT.TIMESTAMP           = ? "
					+ "  where " + prepareConditionsForSqlInSplitted("RT.ROUTETRANSACTION_ID", transactionIDs,
							transactionIDs.size());
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			// processed status
			stmt.setInt(index++, 2);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			// Position 5 is the last bound value. Nothing follows it.
			stmt.setTimestamp(index, timestamp);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Get the decrease wearer inventory transaction for a stop and a wearer
	 * inventory.
	 * 
	 * @param stopID
	 * @param wearerInventoryID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public RouteTransaction getDecreaseWearerInventoryTransaction(long stopID, long wearerInventoryID)
			throws ServerArchipelException {
		// Returns the first category 2, type 306 transaction for the stop and wearer inventory,
		// fully mapped, with the route control's driving date attached. Returns null when none
		// exists or on failure.
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The driving date is the first column, followed by every RT column in the same order
			// as getSQLSelectAll, so the shared row reader can start at column 2.
			String sqlStatement = "select RC.DRIVINGDATE,"
					+ " RT.ROUTETRANSACTION_ID, RT.DEVICETRANSACTION_ID, RT.ROUTECONTROL_ID, RT.STOP_ID, RT.ROUTETRANSACTIONTYPE_ID,"
					+ " RT.WEARER_ID, RT.WEARERINVENTORY_ID, \r\n"
					+ "                RT.INVOICEHEADER_ID, RT.INVOICELINE_ID, RT.REASONCODE_ID, RT.DATEVALUE1, RT.DATEVALUE2, RT.DATEVALUE3, RT.DATEVALUE4, RT.DATEVALUE5,"
					+ " RT.STRINGVALUE1, RT.STRINGVALUE2, RT.STRINGVALUE3, \r\n"
					+ "                RT.STRINGVALUE4, RT.STRINGVALUE5, RT.STRINGVALUE6, RT.STRINGVALUE7, RT.STRINGVALUE8, RT.STRINGVALUE9, RT.STRINGVALUE10,  \r\n"
					+ "                RT.NUMBERVALUE1, RT.NUMBERVALUE2, RT.NUMBERVALUE3, RT.NUMBERVALUE4, RT.NUMBERVALUE5, RT.NUMBERVALUE6, RT.NUMBERVALUE7, RT.NUMBERVALUE8, RT.NUMBERVALUE9, RT.NUMBERVALUE10, \r\n"
					+ "                RT.NUMBERVALUE11, RT.NUMBERVALUE12, RT.NUMBERVALUE13, RT.NUMBERVALUE14, RT.NUMBERVALUE15, RT.NUMBERVALUE16, \r\n"
					+ "                RT.DOUBLEVALUE1, RT.DOUBLEVALUE2, RT.DOUBLEVALUE3, RT.DOUBLEVALUE4, RT.DOUBLEVALUE5, RT.DOUBLEVALUE6, RT.DOUBLEVALUE7, RT.DOUBLEVALUE8, RT.DOUBLEVALUE9, RT.DOUBLEVALUE10, \r\n"
					+ "                RT.DOUBLEVALUE11, RT.DOUBLEVALUE12, RT.DOUBLEVALUE13, RT.DOUBLEVALUE14, RT.DOUBLEVALUE15, RT.DOUBLEVALUE16, RT.DOUBLEVALUE17, RT.DOUBLEVALUE18, RT.DOUBLEVALUE19, RT.DOUBLEVALUE20, \r\n"
					+ "                RT.APPROVALSTATUS, RT.CREATIONSYSTEMUSER_ID, RT.APPROVEDBYSYSTEMUSER_ID, RT.IMPORTEDTIMESTAMP, RT.PDACREATIONTIMESTAMP, RT.APPROVALTIMESTAMP, \r\n"
					+ "                RT.MOBILEDEVICE_ID, RT.MASTERROUTETRANSACTION_ID, RT.PLPC_ID, RT.OLDPLPC_ID,  \r\n"
					+ "                RT.SIGNATUREIMAGE, RT.PROCESSEDBYUSER_ID, RT.PROCESSEDTIMESTAMP, RT.PROCESSEDSTATUS, RT.PROCESSERRORMESSAGE, RT.WORKORDERNUMBER, RT.CUSTOMER_LINK_ID, RT.SYSTEMUSER_ID, RT.TIMESTAMP, RT.IMAGE1\r\n"
					+ "  from ROUTETRANSACTION RT\r\n" + "  join ROUTETRANSACTIONTYPE RTT\r\n"
					+ "    on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID\r\n"
					+ "  join ROUTECONTROL RC\r\n" + "    on RT.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
					+ " where RTT.ROUTETRANSACTIONCATEGORY_ID = ?\r\n" + "   and RT.ROUTETRANSACTIONTYPE_ID = ?\r\n"
					+ "   and RT.STOP_ID = ?\r\n" + "   and RT.WEARERINVENTORY_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// transaction category and decrease transaction type
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, 306L);
			stmt.setLong(index++, stopID);
			stmt.setLong(index, wearerInventoryID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			index = 1;
			// Reads column 1 and leaves the index at 2 for the row reader.
			Date drivingDate = rs.getDate(index++);
			// Types 314 are not in this filter, so the emblem-template branch of the reader does
			// not apply here.
			RouteTransaction routeTransaction = getRouteTransactionLineFromRS(rs, index);
			// The inner join on ROUTECONTROL makes ROUTECONTROL_ID non-null, so the reader always
			// builds a route control to receive the date.
			routeTransaction.getRouteControl().setDrivingDate(drivingDate);
			return routeTransaction;
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Get the route transaction type ids for a stop and wearer inventory
	 * defined by ID.
	 * 
	 * @param stopID
	 * @param wearerInventoryID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public List<Integer> getRouteTransactionIDsForStopAndWearerInventory(long stopID, long wearerInventoryID)
			throws ServerArchipelException {
		// Despite its name, the list holds the ROUTETRANSACTIONTYPE_ID of each transaction at the
		// stop for the wearer inventory, one entry per row, with repeats kept.
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		List<Integer> routeTransactionIDs = new ArrayList<Integer>();
		try {
			String sqlStatement = "select RT.ROUTETRANSACTIONTYPE_ID\r\n" + "  from ROUTETRANSACTION RT\r\n"
					+ " where RT.STOP_ID = ?\r\n" + "   and RT.WEARERINVENTORY_ID = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, stopID);
			stmt.setLong(index, wearerInventoryID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				routeTransactionIDs.add(rs.getInt(1));
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return routeTransactionIDs;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeTransactionIDs;
	}

	/**
	 * Checks if an invoice line loss adjustment transaction exists for the
	 * specified stop and wearer inventory.
	 *
	 * @param stopID
	 * @param wearerInventoryID
	 * @return true if a invoice line loss adjustment transaction exists,
	 *         otherwise false.
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existsInvoiceLineLossAdjustmentTransaction(long stopID, long wearerInventoryID)
			throws ServerArchipelException {
		// Counts category 1, type 703 transactions for the stop and wearer inventory. Returns
		// false when none exist or on failure.
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "select count(1) " + " from ROUTETRANSACTION RT "
					+ " join ROUTETRANSACTIONTYPE RTT on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID"
					+ " where RTT.ROUTETRANSACTIONCATEGORY_ID = ? "
					+ "  and RT.ROUTETRANSACTIONTYPE_ID = ? " + "  and RT.STOP_ID = ? "
					+ "  and RT.WEARERINVENTORY_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// transaction category and loss adjustment transaction type
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, 703L);
			stmt.setLong(index++, stopID);
			stmt.setLong(index, wearerInventoryID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			return rs.getInt(1) > 0;
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Checks if there exists an approved exchange adjustment transaction for
	 * the specified route control, stop and wearer inventory defined by IDs.
	 * 
	 * @param routeControlId
	 *            the route control identifier
	 * @param stopId
	 *            the stop identifier
	 * @param wearerInventoryId
	 *            the wearer inventory identifier
	 * @return true if an approved exchange adjustment transaction exists for
	 *         the specified stop and wearer inventory
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existsApprovedExchangeAdjustmentTransaction(long routeControlId, long stopId, long wearerInventoryId)
			throws ServerArchipelException {
		// Checks for an approved (status 1) transaction of type 304 or 305 for the route control,
		// stop and wearer inventory. ROWNUM = 1 stops after the first match.
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		boolean existsApprovedExchangeAdjustmentTransaction = false;
		try {
			String sqlStatement = "select RT.ROUTETRANSACTION_ID "
					+ " from ROUTETRANSACTION RT "
					+ " where RT.ROUTECONTROL_ID = ? "
					+ "  and RT.STOP_ID = ? "
					+ "  and RT.WEARERINVENTORY_ID = ? "
					+ "  and RT.ROUTETRANSACTIONTYPE_ID in (304, 305) "
					+ "   and RT.APPROVALSTATUS = 1 "
					+ "  and ROWNUM = 1";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlId);
			stmt.setLong(index++, stopId);
			stmt.setLong(index, wearerInventoryId);
			rs = stmt.executeQuery();
			// Whether a row came back is the answer. The selected ID is not used.
			existsApprovedExchangeAdjustmentTransaction=rs.next();
		} catch (Exception se) {
			ExceptionHandlerServer.handle(se);
			return existsApprovedExchangeAdjustmentTransaction;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existsApprovedExchangeAdjustmentTransaction;
	}



	/**
	 * Marks duplicate uploads on one route control. Among rows sharing ROUTECONTROL_ID,
	 * DEVICETRANSACTION_ID and PDACREATIONTIMESTAMP, every unprocessed row whose ID is above the
	 * group's lowest ID gets status 3, a fixed message, the session user and the current time. For
	 * example, if IDs 10, 11 and 12 share a triple, 11 and 12 are marked and 10 is kept.
	 */
	@Override
	public void setProcessStatusForDuplicatesTransaction(long routeControlId) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		String sqlStatement;
		PreparedStatement stmt = null;

		try {
			// MORETRX finds the triples that occur more than once on the route control. The window
			// MIN then gives each such triple its lowest ID, and EXISTS compares the outer row
			// against it. Rows with a NULL creation timestamp never match, because equality with
			// NULL is never true.
			sqlStatement = "update ROUTETRANSACTION OUTRT\r\n"
				+ "   set OUTRT.PROCESSEDSTATUS     = ?,\r\n"
				+ "       OUTRT.PROCESSERRORMESSAGE = ?, \r\n"
				+ " \t\t\t OUTRT.SYSTEMUSER_ID       = ?, "
				+ " \t\t\t OUTRT.TIMESTAMP           = ? "
				+ " where OUTRT.ROUTECONTROL_ID = ?\r\n"
				+ "  and OUTRT.PROCESSEDSTATUS = ? \r\n"
				+ "   and exists\r\n"
				+ " (select MINTRX.FIRSTTRXID,\r\n"
				+ "               MINTRX.ROUTECONTROL_ID,\r\n"
				+ "               MINTRX.DEVICETRANSACTION_ID,\r\n"
				+ "               MINTRX.PDACREATIONTIMESTAMP\r\n"
				+ "          from (select min(INNRT.ROUTETRANSACTION_ID)                 OVER(partition by INNRT.ROUTECONTROL_ID, INNRT.DEVICETRANSACTION_ID, INNRT.PDACREATIONTIMESTAMP                      order by INNRT.ROUTECONTROL_ID, INNRT.DEVICETRANSACTION_ID, INNRT.PDACREATIONTIMESTAMP) as FIRSTTRXID,\r\n"
				+ "                       INNRT.ROUTECONTROL_ID,\r\n"
				+ "                       INNRT.DEVICETRANSACTION_ID,\r\n"
				+ "                       INNRT.PDACREATIONTIMESTAMP\r\n"
				+ "                  from ROUTETRANSACTION INNRT,\r\n"
				+ "                       (select ROUTECONTROL_ID,\r\n"
				+ "                               DEVICETRANSACTION_ID,\r\n"
				+ "                               PDACREATIONTIMESTAMP,\r\n"
				+ "                               count(*)\r\n"
				+ "                          from ROUTETRANSACTION \r\n"
				+ "                         where ROUTECONTROL_ID = ? \r\n"
				+ "                         group by ROUTECONTROL_ID,\r\n"
				+ "                                  DEVICETRANSACTION_ID,\r\n"
				+ "                                  PDACREATIONTIMESTAMP\r\n"
				+ "                        having count(*) > 1) MORETRX\r\n"
				+ "                 where INNRT.ROUTECONTROL_ID = MORETRX.ROUTECONTROL_ID\r\n"
				+ "                   and INNRT.DEVICETRANSACTION_ID =\r\n"
				+ "                       MORETRX.DEVICETRANSACTION_ID\r\n"
				+ "                   and INNRT.PDACREATIONTIMESTAMP =\r\n"
				+ "                       MORETRX.PDACREATIONTIMESTAMP) MINTRX\r\n"
				+ "         where OUTRT.ROUTETRANSACTION_ID > MINTRX.FIRSTTRXID\r\n"
				+ "           and OUTRT.ROUTECONTROL_ID = MINTRX.ROUTECONTROL_ID\r\n"
				+ "           and OUTRT.DEVICETRANSACTION_ID = MINTRX.DEVICETRANSACTION_ID\r\n"
				+ "           and OUTRT.PDACREATIONTIMESTAMP = MINTRX.PDACREATIONTIMESTAMP)";

			stmt = conn.prepareStatement(sqlStatement);

			int index = 1;

			//Set new values
			stmt.setLong(index++, 3L);
			// The message is stored as is in PROCESSERRORMESSAGE.
			stmt.setString(index++, "Duplicate routeTransaction row:same ROUTECONTROL_ID, DEVICETRANSACTION_ID, PDACREATIONTIMESTAMP exists. Set status error");
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

			//Unprocessed rows of the route control; every duplicate after
			//the first one is set to error
			stmt.setLong(index++, routeControlId);
			stmt.setLong(index++, 0L);
			// The route control ID is bound twice, for the outer WHERE and for the grouping
			// subquery. The 0 between them is the processed status the marked rows must still
			// have.
			stmt.setLong(index,  routeControlId);

			//Update duplicate records
			stmt.executeUpdate();

		} catch (SQLException sqle) {
			//Error updating database
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * True when a type 804 transaction exists whose NUMBERVALUE1 is the given unique item, where
	 * that item exists in UNIQUEITEM and NUMBERVALUE3 is above 0. Returns false on failure.
	 */
	@Override
	public boolean isRouteTransactionProcessed(long uniqueitemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sqlStatement =
			"select 1 " +
				" from ROUTETRANSACTION RT " +
				" join UNIQUEITEM UI " +
				"   on UI.UNIQUEITEM_ID = RT.NUMBERVALUE1" +
				" where RT.NUMBERVALUE1 = ? " +
				"  and RT.NUMBERVALUE3 > 0 " +
				"  and RT.ROUTETRANSACTIONTYPE_ID = ?";

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, uniqueitemID);
			stmt.setLong(idx, 804L);

			rs = stmt.executeQuery();
			// Any returned row means processed.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * Updates the reason code and STRINGVALUE10 of several transactions in one MERGE, and sets
	 * SYSTEMUSER_ID and TIMESTAMP on each matched row. An empty or null list returns at once.
	 */
	@Override
	public void updateRouteTransactionsReasonCodeAndRebill(List<RouteTransaction> linesChanged) throws ServerArchipelException {
		// Returning here also avoids a USING clause with no rows.
		if (ABSCollectionsUtils.isEmpty(linesChanged))
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			StringBuilder selectUpdatedValues = new StringBuilder();
			
			// One DUAL row per transaction, joined with UNION ALL. For example, two transactions
			// give "select ? ... from DUAL UNION ALL select ? ... from DUAL" with 6 placeholders.
			for (int i = 0; i < linesChanged.size(); i++) {
				selectUpdatedValues.append(" select ? RTID, ? REASONCODEID, ? STRINGVALUE10 from DUAL ");
				if(i < linesChanged.size()-1) {
					selectUpdatedValues.append(" UNION ALL ");
				}
			}
			
			// Only matched rows are updated. IDs not in the table are ignored without error.
			String sqlStatement = "merge into ROUTETRANSACTION RT "
					+ " using ( " + selectUpdatedValues.toString() + " ) RTCURSOR "
					+ " on (RT.ROUTETRANSACTION_ID = RTCURSOR.RTID) "
					+ " when matched then "
					+ "  update "
					+ "     set RT.REASONCODE_ID = RTCURSOR.REASONCODEID, "
					+ "        RT.STRINGVALUE10 = RTCURSOR.STRINGVALUE10, "
					+ "        RT.SYSTEMUSER_ID = ?, "
					+ "        RT.TIMESTAMP     = ?";
			
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// Three values per transaction in list order: ID, reason code ID and STRINGVALUE10.
			// Every transaction must have a reason code.
			for(RouteTransaction rt : linesChanged) {
				stmt.setLong(index++, rt.getID());
				stmt.setLong(index++, rt.getReasonCode().getID());
				stmt.setString(index++, rt.getStringValue10());
			}

			// The user and time come after all the row values. With two transactions they take
			// positions 7 and 8.
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns ID, type, approval status and mobile device of every row counted in the
	 * invoice-adjustment tab, using the same FROM and WHERE so the dialog and the tab count agree.
	 * The pending-only filter is not applied here.
	 */
	@Override
	public List<RouteTransactionForCountDTO> getCountsForReviewedDialog(long routeControlId) throws ServerArchipelException {
		ArrayList<RouteTransactionForCountDTO> result = new ArrayList<>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			con = Transaction.getConnection();
			// The shared clause has one placeholder, the route control.
			String sqlStatement = 
				"select RT.ROUTETRANSACTION_ID,\r\n" + 
				"       RTT.ROUTETRANSACTIONTYPE_ID,\r\n" + 
				"       RT.APPROVALSTATUS,\r\n" + 
				"       RT.MOBILEDEVICE_ID\r\n" +
				fromAndWhereForCountOfInvoiceAdjustments();
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, routeControlId);
			
			rs = stmt.executeQuery();
			while(rs.next()) {
				int index = 1;
				RouteTransactionForCountDTO rt = new RouteTransactionForCountDTO(rs.getLong(index++));
				rt.setRouteTransactionTypeId(rs.getLong(index++));
				rt.setAprovalStatus(rs.getInt(index++));
				rt.setMobileDeviceID(rs.getLong(index));
				
				result.add(rt);
			}
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Returns the approved, unprocessed transactions of types 701 to 706 on the route control,
	 * turned into TransactionDTOs and grouped by invoice ID, in ascending transaction ID order
	 * within each group.
	 */
	@Override
	public Map<Long, List<TransactionDTO>> getRouteTransactionsForInvoiceAdjust(long routeControlId) 
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SelectionCriteria sc = new SelectionCriteria();

		// The route control criterion is named ROUTECONTROL_ID so that getDBColumnByProperty can
		// turn it into RT.ROUTECONTROL_ID.
		sc.addCondition("ROUTECONTROL_ID", 1, routeControlId, 9);
		
		Map<Long, List<TransactionDTO>> allInvoiceAdjustmentsHM = new HashMap<>();
		
		try {
			String sqlStatement = getSQLSelectAll();
			// getSQLWhere cannot return null here because one condition was added, so " and " is
			// followed by real text.
			sqlStatement += " and " + getSQLWhere(sc) + " and RT.ROUTETRANSACTIONTYPE_ID between 701 and 706 and "
				+ "RT.APPROVALSTATUS = 1 and RT.PROCESSEDSTATUS = 0 order by ROUTETRANSACTION_ID";
			
			stmt = con.prepareStatement(sqlStatement);
			doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				RouteTransaction routetransaction = getRouteTransactionLineFromRS(rs, index);
				// Rows are read through the full row reader and then turned into DTOs by
				// RouteTransaction.
				TransactionDTO transDTO = routetransaction.convertToTransactionDTO();
				
				//Group the adjustments by invoice
				List<TransactionDTO> allInvoiceAdjustments = allInvoiceAdjustmentsHM.get(transDTO.getInvoiceID());
				// The first transaction of each invoice creates its list, and later ones are added
				// to it.
				if(allInvoiceAdjustments == null) {
					allInvoiceAdjustments = new ArrayList<>();
					allInvoiceAdjustmentsHM.put(transDTO.getInvoiceID(), allInvoiceAdjustments);
				}
				
				allInvoiceAdjustments.add(transDTO);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return allInvoiceAdjustmentsHM;
	}
	
	/**
	 * Checks the invoice adjustment types 701 to 706 for pending rows.
	 */
	@Override
	public boolean hasInvoiceAdjustmentsNotApproved(List<Long> routeControlIDList) throws ServerArchipelException {
		return hasTransactionsNotApproved(routeControlIDList, 701, 706);
	}
	
	/**
	 * True when any listed route control has a transaction of approval status 0 with a type in the
	 * inclusive range. Returns false on failure.
	 */
	public boolean hasTransactionsNotApproved(List<Long> routeControlIDList, int fromRouteTransactionType, int toRouteTransactionType) 
		throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// The IN condition is built from the list size, and the route control IDs are bound
			// after the three fixed values.
			String sqlStatement= "select count(1)\r\n" +
				"  from ROUTETRANSACTION RT\r\n" +
				" where RT.APPROVALSTATUS = ?\r\n" +
				" and RT.ROUTETRANSACTIONTYPE_ID between ? and ? \r\n" +
				" and "+ prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeControlIDList.size());

		
			stmt = con.prepareStatement(sqlStatement);
			
			//Not approved status
			int index = 1;
			stmt.setInt(index++, 0);
			
			//Range of route transaction types to check
			stmt.setLong(index++, fromRouteTransactionType);
			stmt.setLong(index++, toRouteTransactionType);
		
			// Route control IDs start at position 4, in list order.
			for (int i = 0; i < routeControlIDList.size(); i++) {
				stmt.setLong(index++, routeControlIDList.get(i));
			}

			rs = stmt.executeQuery();
			
			if(!rs.next())
				return false;
				
			return rs.getInt(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.billing.IPDRouteTransaction#getRouteTransactionsAndInvoiceLinesForProcessedInvoices(java.util.List, boolean)
	 */
	@Override
	public List<DTOMinInvoiceAmount> getRouteTransactionsAndInvoiceLinesForProcessedInvoices(List<Long> invoiceHeadersIDList, boolean calculateMinimumInvoiceAmount) 
			throws ServerArchipelException {
		// Collects, for the given invoice headers, every invoice line with its attached type 701
		// to 706 transactions, plus the transactions of those types that have no invoice line. It
		// produces one DTO per row for the minimum-invoice-amount check. An empty or null list
		// returns an empty result without a query.
		if(ABSCollectionsUtils.isEmpty(invoiceHeadersIDList)) return new ArrayList<>();
		
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<DTOMinInvoiceAmount> routeTransactionsList = new ArrayList<>();
		
		try {
			// The first branch keeps lines with no attached transaction or with a 701 to 706
			// transaction. The second branch gives each unlinked transaction invented line fields:
			// NUMBERVALUE9 as the line ID, NUMBERVALUE10 as the line type, NULL amount, the type's
			// INCLUDEINMINIMUMCALC flag as subject-to-minimum and 'Y' as extend. The last column
			// tells the two branches apart. UNION removes duplicate rows, including the repeats
			// the description join could make.
			String sqlStatement = "select IH.INVOICEHEADER_ID, IH.ROUTECONTROL_ID, IH.STOP_ID, IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.AMOUNT,\n" + 
				"       IL.SUBJECTTOMINIMUM, IL.EXTEND, RT.ROUTETRANSACTION_ID, RT.DOUBLEVALUE1, RT.ROUTETRANSACTIONTYPE_ID, RT.APPROVALSTATUS, C.MINIMUMINVOICEAMOUNT,\n" + 
				"       'Y' as RT_LINKED_TO_EXISTING_LINE\n" + 
				"  from INVOICEHEADER IH\n" + 
				"  left outer join INVOICELINE IL\n" + 
				"    on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" + 
				"  left outer join INVOICELINETYPE_DESC ILTD\n" + 
				"    on ILTD.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n" + 
				"  left outer join ROUTETRANSACTION RT\n" + 
				"    on IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID\n" + 
				"   and (RT.INVOICELINE_ID = IL.INVOICELINE_ID)\n" + 
				"  join CUSTOMER C\n" + 
				"    on IH.DELTOCUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 
				" where (RT.INVOICELINE_ID is null or\n" + 
				"    (RT.ROUTETRANSACTIONTYPE_ID between 701 and 706 ))\n" + 
				"   and " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID",  invoiceHeadersIDList.size()) +
				//Union the result from above with the RTs that are not related to an invoiceline
				"union\n" + 
				"select RT.INVOICEHEADER_ID,\n" + 
				"\t\t\t\tRT.ROUTECONTROL_ID,\n" + 
				"       IH.STOP_ID,\n" + 
				"       RT.NUMBERVALUE9,\n" + //InvoiceLineID
				"       RT.NUMBERVALUE10,\n" + //InvoiceLineType
				"       null,\n" + //Amount
				"       ILT.INCLUDEINMINIMUMCALC,\n" + //SubjectToMinimum
				"       'Y',\n" + //Extend
				"       RT.ROUTETRANSACTION_ID,\n" + 
				"       RT.DOUBLEVALUE1,\n" + 
				"       RT.ROUTETRANSACTIONTYPE_ID,\n" + 
				"       RT.APPROVALSTATUS,\n" + 
				"       C.MINIMUMINVOICEAMOUNT,\n" + 
				"       'N' as RT_LINKED_TO_EXISTING_LINE\n" + 
				"  from ROUTETRANSACTION RT\n" + 
				"  join INVOICEHEADER IH\n" + 
				"    on RT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" + 
				"  join INVOICELINETYPE ILT\n" + 
				"    on RT.NUMBERVALUE10 = ILT.INVOICELINETYPE_ID\n" + 
				"  join CUSTOMER C\n" + 
				"    on IH.DELTOCUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 
				" where RT.ROUTETRANSACTIONTYPE_ID between 701 and 706\n" + 
				"   and RT.INVOICELINE_ID is null" +
				(calculateMinimumInvoiceAmount ? "  and RT.APPROVALSTATUS <> 2 and ILT.INCLUDEINMINIMUMCALC = 'Y' " : "") +
				"   and " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID",  invoiceHeadersIDList.size());
	
			stmt = con.prepareStatement(sqlStatement);
			// The ID list is bound twice, once per branch, in the same order.
			int index = 1;
			//For first statement with the join invoiceline and route transaction
			for (int i = 0; i < invoiceHeadersIDList.size(); i++) {
				stmt.setLong(index++, invoiceHeadersIDList.get(i));
			}
			
			//For second statement with the union
			for (int i = 0; i < invoiceHeadersIDList.size(); i++) {
				stmt.setLong(index++, invoiceHeadersIDList.get(i));
			}

			rs = stmt.executeQuery();
			
			while(rs.next()) {
				index = 1;
				
				//This method gets the fields from result set and add them in previous list
				getDTOMinInvoiceAmountFromRS(rs, routeTransactionsList, index);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return routeTransactionsList;
	}
	
	
	/**
	 * Maps the 14 columns shared by both union branches onto a DTO and adds it to the list. The
	 * order must match both select lists.
	 */
	private static void getDTOMinInvoiceAmountFromRS(ResultSet rs, List<DTOMinInvoiceAmount> routeTransactionsList, int index) 
		throws SQLException {
		DTOMinInvoiceAmount dtoMinInvoiceAmount = new DTOMinInvoiceAmount();
		dtoMinInvoiceAmount.setInvoiceHeaderID(rs.getLong(index++));
		dtoMinInvoiceAmount.setRouteControlID(rs.getLong(index++));
		dtoMinInvoiceAmount.setStopID(rs.getLong(index++));
		dtoMinInvoiceAmount.setInvoiceLineID(rs.getLong(index++));
		dtoMinInvoiceAmount.setInvoiceLineTypeID(rs.getInt(index++));
		dtoMinInvoiceAmount.setAmount(rs.getDouble(index++));
		dtoMinInvoiceAmount.setSubjectToMinimum("Y".equals(rs.getString(index++)));
		dtoMinInvoiceAmount.setExtend("Y".equals(rs.getString(index++)));
		dtoMinInvoiceAmount.setRouteTransactionID(rs.getLong(index++));
		dtoMinInvoiceAmount.setDoubleValue1(rs.getDouble(index++));
		dtoMinInvoiceAmount.setRouteTransactionTypeID(rs.getInt(index++));
		dtoMinInvoiceAmount.setApprovalStatus(rs.getInt(index++));
		dtoMinInvoiceAmount.setMinInvoiceAmount(rs.getDouble(index++));
		dtoMinInvoiceAmount.setRouteTransactionLinkedToExistingInvoiceLine("Y".equals(rs.getString(index)));
		
		routeTransactionsList.add(dtoMinInvoiceAmount);
	}
	
	/* 
	 * Loads the route transaction types 701 and 702, keyed by their id.
	 */
	@Override
	public Map<Integer, RouteTransactionType> getRTTypesForAddModifyDialog() throws ServerArchipelException{
		// Returns the type rows for IDs 701 and 702, keyed by ID, with the factory description
		// used as both description and factory description.
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Map<Integer, RouteTransactionType> result = new HashMap<>();

		try {
			String sqlStatement = "select RTT.ROUTETRANSACTIONTYPE_ID, RTT.FACTORYDESCRIPTION, RTT.APPROVEMANUALLY_YN \r\n"
				+ "  from ROUTETRANSACTIONTYPE RTT\r\n"
				+ " where RTT.ROUTETRANSACTIONTYPE_ID in (?, ?)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, 701L);
			stmt.setLong(2, 702L);

			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				int id = rs.getInt(index++);
				RouteTransactionType rtt = new RouteTransactionType(id);
				rtt.setDescription(rs.getString(index++));
				rtt.setApproveManually_YN("Y".equals(rs.getString(index)));
				// Both descriptions get the untranslated factory text.
				rtt.setFactoryDescription(rtt.getDescription());
				result.put(id, rtt);
			}

		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}


	
	
	
	
	/**
	 * Sums, per special charge linked to lines of one invoice, the amount the charge applies to.
	 * For extended lines this is the line amount plus the pending or approved, unprocessed 701 to
	 * 706 adjustments on that line. For non-extended type 9 lines it is the adjustments alone. The
	 * flag keeps either the charges that do have an invoice line type 16 charge link or those that
	 * do not.
	 */
	@Override
	public Map<CustomerSpecialChargeComparable, Double> getOverAmountsPerSpecialCharge(long invoiceHeaderID, boolean appliedOverSpecialCharges) throws ServerArchipelException{
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement  stmt = null;
		
		Map<CustomerSpecialChargeComparable, Double> overAmounts = new HashMap<CustomerSpecialChargeComparable, Double>();
		
		try{
			// Example: an extended line of 100 with adjustments of -20 and 5 adds 85, and a type 9
			// line with one adjustment of 40 adds 40. If both belong to the same charge, the group
			// total is 125.
			String sqlStatement = 	  "WITH V_SC_OVERAMT as\r\n" + 
									  " (select SC.SPECIALCHARGE_ID,\r\n" + 
									  "         SCPIL.SPECIALCHARGECODE,\r\n" + 
									  "         SC.STARTDATE,\r\n" + 
									  "         SC.NEWPERCENTAGE,\r\n" + 
									  "         SC.OLDPERCENTAGE,\r\n" + 
									  "         SC.NEWAMOUNT,\r\n" + 
									  "         SC.OLDAMOUNT,\r\n" + 
									  "         SC.FIXEDAMOUNT,\r\n" + 
									  "         SC.MINIMUMAMOUNT,\r\n" + 
									  "         SC.MAXIMUMAMOUNT,\r\n" + 
									  "         IL.AMOUNT +\r\n" + 
									  "         (select nvl(sum(RT.DOUBLEVALUE1), 0)\r\n" + 
									  "            from ROUTETRANSACTION RT\r\n" + 
									  "           where RT.APPROVALSTATUS in (0, 1)\r\n" + 
									  "\t\t\t\t\t\t\tand RT.PROCESSEDSTATUS = 0 \n" + 
									  "\t\t\t\t\t\t\tand RT.ROUTETRANSACTIONTYPE_ID between 701" + 
									  "\t\t\t\t\t\t\tand 706 \n" + 
									  "             and RT.INVOICELINE_ID = IL.INVOICELINE_ID) AMOUNT\r\n" + 
									  "    from SPECIALCHARGEPERINVLINE SCPIL\r\n" + 
									  "    join SPECIALCHARGE SC\r\n" + 
									  "      on SCPIL.SPECIALCHARGECODE = SC.CODE\r\n" + 
									  "    join INVOICELINE IL\r\n" + 
									  "      on SCPIL.INVOICELINE_ID = IL.INVOICELINE_ID\r\n" + 
									  " where IL.INVOICEHEADER_ID = ? and IL.EXTEND = 'Y' \n" +
									  "    and "+(appliedOverSpecialCharges ? "" : " not ")+" exists (select 1 " + 
									  "\tfrom INVOICELINETYPECHARGE ILTC " + 
									  "\twhere ILTC.INVOICELINETYPE_ID = 16" + 
									  "\tand ILTC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID) \n" + 
									  "  union all\r\n" + 
									  "  select SC.SPECIALCHARGE_ID,\r\n" + 
									  "         SCPIL.SPECIALCHARGECODE,\r\n" + 
									  "         SC.STARTDATE,\r\n" + 
									  "         SC.NEWPERCENTAGE,\r\n" + 
									  "         SC.OLDPERCENTAGE,\r\n" + 
									  "         SC.NEWAMOUNT,\r\n" + 
									  "         SC.OLDAMOUNT,\r\n" + 
									  "         SC.FIXEDAMOUNT,\r\n" + 
									  "         SC.MINIMUMAMOUNT,\r\n" + 
									  "         SC.MAXIMUMAMOUNT,\r\n" + 
									  "         (select nvl(sum(RT.DOUBLEVALUE1), 0)\r\n" + 
									  "            from ROUTETRANSACTION RT\r\n" + 
									  "           where RT.APPROVALSTATUS in (0, 1)\r\n" + 
									  "\t\t\t\t\t\t\tand RT.PROCESSEDSTATUS = 0 \n" +
									  "\t\t\t\t\t\t\tand RT.ROUTETRANSACTIONTYPE_ID between 701" + 
									  "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand 706 \n" + 
									  "             and RT.INVOICELINE_ID = IL.INVOICELINE_ID) AMOUNT\r\n" + 
									  "    from SPECIALCHARGEPERINVLINE SCPIL\r\n" + 
									  "    join SPECIALCHARGE SC\r\n" + 
									  "      on SCPIL.SPECIALCHARGECODE = SC.CODE\r\n" + 
									  "    join INVOICELINE IL\r\n" + 
									  "      on SCPIL.INVOICELINE_ID = IL.INVOICELINE_ID\r\n" + 
									  " where IL.INVOICEHEADER_ID = ? and IL.EXTEND = 'N' and IL.INVOICELINETYPE_ID = 9 \n" +
									  "    and "+(appliedOverSpecialCharges ? "" : " not ")+" exists (select 1 " + 
									  "\tfrom INVOICELINETYPECHARGE ILTC " + 
									  "\twhere ILTC.INVOICELINETYPE_ID = 16" + 
									  "\tand ILTC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID)) \n" + 
									  "select V_SC_OVERAMT.SPECIALCHARGE_ID,\r\n" + 
									  "       V_SC_OVERAMT.SPECIALCHARGECODE,\r\n" + 
									  "       V_SC_OVERAMT.STARTDATE,\r\n" + 
									  "       V_SC_OVERAMT.NEWPERCENTAGE,\r\n" + 
									  "       V_SC_OVERAMT.OLDPERCENTAGE,\r\n" + 
									  "       V_SC_OVERAMT.NEWAMOUNT,\r\n" + 
									  "       V_SC_OVERAMT.OLDAMOUNT,\r\n" + 
									  "       V_SC_OVERAMT.FIXEDAMOUNT,\r\n" + 
									  "       V_SC_OVERAMT.MINIMUMAMOUNT,\r\n" + 
									  "       V_SC_OVERAMT.MAXIMUMAMOUNT,\r\n" + 
									  "       SUM(V_SC_OVERAMT.AMOUNT)\r\n" + 
									  "  FROM V_SC_OVERAMT\r\n" + 
									  " group by V_SC_OVERAMT.SPECIALCHARGE_ID,\r\n" + 
									  "          V_SC_OVERAMT.SPECIALCHARGECODE,\r\n" + 
									  "          V_SC_OVERAMT.STARTDATE,\r\n" + 
									  "          V_SC_OVERAMT.NEWPERCENTAGE,\r\n" + 
									  "          V_SC_OVERAMT.OLDPERCENTAGE,\r\n" + 
									  "          V_SC_OVERAMT.NEWAMOUNT,\r\n" + 
									  "          V_SC_OVERAMT.OLDAMOUNT,\r\n" + 
									  "          V_SC_OVERAMT.FIXEDAMOUNT,\r\n" + 
									  "          V_SC_OVERAMT.MINIMUMAMOUNT,\r\n" + 
									  "          V_SC_OVERAMT.MAXIMUMAMOUNT\r\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			stmt.setLong(2, invoiceHeaderID);

			rs = stmt.executeQuery();
			
			
			while (rs.next()) {
				int index = 1;
				CustomerSpecialChargeComparable csc = new CustomerSpecialChargeComparable(rs.getLong(index++));
				csc.setCode(rs.getString(index++));
				csc.setStartDate(rs.getDate(index++));
				csc.setNewPercentage(rs.getDouble(index++));
				csc.setOldPercentage(rs.getDouble(index++));
				csc.setNewAmount(rs.getDouble(index++));
				csc.setOldAmount(rs.getDouble(index++));
				csc.setFixedAmount("Y".equals(rs.getString(index++)));
				
				// Minimum and maximum are optional. The has-flags are set only when the column is
				// not NULL, so 0 from getDouble is never taken for a real limit.
				double min = rs.getDouble(index++);
				if (!rs.wasNull()) {
					csc.setHasMinim(true);
					csc.setMinimumAmount(min);
				}
				double max = rs.getDouble(index++);
				if (!rs.wasNull()) {
					csc.setHasMaxim(true);
					csc.setMaximumAmount(max);
				}
			
				// The summed amount is the last column. The map key is the charge object built
				// from the row.
				overAmounts.put(csc, rs.getDouble(index));
				

			}
			
		}catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return overAmounts;
	}
	
	
	
	
	/**
	 * Finds the invoice line of the given header, type and code, with any transaction attached to
	 * it. The line is always built as InvoiceLineVarious. Only the first row is used, and null is
	 * returned when no line matches or on failure.
	 */
	@Override
	public InvoiceLine getInvoiceLineAndRouteTransaction(long invoiceHeaderId, int invoiceLineType, String code) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InvoiceLine invoiceLine = null;
		try {
			// The LEFT OUTER JOIN keeps the line even without a transaction, in which case the
			// transaction columns are NULL.
			String sqlStatement = 	"select IL.INVOICELINE_ID, IL.AMOUNT, RT.ROUTETRANSACTION_ID, RT.DOUBLEVALUE1  \n" +
									"  from INVOICELINE IL left outer join ROUTETRANSACTION RT on RT.INVOICELINE_ID = IL.INVOICELINE_ID \n" +
									" where IL.INVOICEHEADER_ID = ? \n" +
									"   and IL.INVOICELINETYPE_ID = ? \n" +
									"   and IL.CODE = ? ";
			
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, invoiceHeaderId);
			stmt.setLong(idx++, invoiceLineType);
			stmt.setString(idx, code);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				idx = 1;
				invoiceLine = new InvoiceLineVarious(rs.getLong(idx++));
				invoiceLine.setAmount(rs.getDouble(idx++));
				long routeTransactionID = rs.getLong(idx++);
				// -1 marks an invoice line without a route transaction
				if (rs.wasNull()) {
					// The temporary ID holds the attached transaction's ID, or -1 when there is
					// none. The PDA adjustment amount is set only when a transaction exists.
					invoiceLine.setTemporarDummyID(-1L);
				} else {
					invoiceLine.setTemporarDummyID(routeTransactionID);
					invoiceLine.setAdjustmentPDAAmount(rs.getDouble(idx));
				}
				return invoiceLine;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	
	/**
	 * Puts the given invoice line ID on every type 701 to 706 transaction of the invoice that
	 * shares its NUMBERVALUE9 with the transaction identified by the device transaction ID on the
	 * same invoice. For example, if that transaction has NUMBERVALUE9 = 12, all adjustments of
	 * that invoice with NUMBERVALUE9 = 12 get the line.
	 */
	@Override
	public void updateRouteTransactionsInvoiceLineID(long deviceTransactionID, long invoicelineID, long invoiceHeaderID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The inner select finds the NUMBERVALUE9 value(s) of the device transaction, and the
			// join spreads the update to its siblings.
			String sqlStatement = " update ROUTETRANSACTION RT\n" +
								  "   set RT.INVOICELINE_ID = ?\n," + 
								  " \t\t\tRT.SYSTEMUSER_ID       = ?, " + 
								  " \t\t\tRT.TIMESTAMP           = ? " +
								  " where RT.ROUTETRANSACTION_ID in\n" +
								  "       (select R.ROUTETRANSACTION_ID\n" +
								  "          from ROUTETRANSACTION R\n" +
								  "          join (select NUMBERVALUE9\n" +
								  "                 from ROUTETRANSACTION\n" +
								  "                where DEVICETRANSACTION_ID = ?\n" +
								  "                  and INVOICEHEADER_ID = ?) RT\n" +
								  "            on R.NUMBERVALUE9 = RT.NUMBERVALUE9\n" +
								  "         where R.INVOICEHEADER_ID = ?\n" + 
								  "          and R.ROUTETRANSACTIONTYPE_ID between " + 701 +
								  "          and " + 706 +" )"; 
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			// The bound order is: line ID, user, time, device transaction ID, then the invoice
			// header ID twice, once for the inner select and once for the outer filter.
			stmt.setDouble(index++, invoicelineID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, deviceTransactionID);
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index, invoiceHeaderID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Sets STRINGVALUE10 to 'N' on the listed transactions, with the current user and time. An
	 * empty or null list does nothing.
	 */
	@Override
	 public void updateRouteTransactionStringValue10(List<Long> routeTransactionRebillIDList) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(routeTransactionRebillIDList)) return;
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		try {
			// The IDs are built into the text by the three-argument helper. Only the three SET
			// values are bound.
			String sqlStatement = " update ROUTETRANSACTION RT " + " \t set RT.STRINGVALUE10\t      = ?, " +
									" \t\t\t RT.SYSTEMUSER_ID       = ?, " + 
									" \t\t\t RT.TIMESTAMP           = ?  " + 
									" where " + prepareConditionsForSqlInSplitted("RT.ROUTETRANSACTION_ID", routeTransactionRebillIDList, routeTransactionRebillIDList.size());

			stmt = conn.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setString(index++, "N");
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index, timestamp);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Replaces the invoice adjustments of one invoice, route control and stop with a fresh set
	 * that cancels the invoice. First it deletes every type 701 to 707 row there. Then, for each
	 * extended line with a positive amount, it creates an approved type 701 transaction holding
	 * minus the billed quantity and minus the amount, marked with NUMBERVALUE10 = 707.
	 */
	@Override
	public void deleteAndRecreateRouteTransactionsForAdjustAllTo0(RouteTransaction routeTransaction) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// All the IDs are read from the given transaction up front, so its invoice header, route
		// control and stop must be set.
		long sysuserID = getSession().getSysUserProfile().getID();
		Timestamp currentDateTime = Timestamp.valueOf(LocalDateTime.now());
		long invoiceHeaderID = routeTransaction.getInvoiceHeader().getID();
		long routeControlID = routeTransaction.getRouteControl().getID();
		long stopID = routeTransaction.getStop().getID();
		boolean isRebill = routeTransaction.isRebill();
		ResultSet rs = null;
		try {
			// The delete comes first so the new rows are not mixed with earlier adjustments of the
			// same invoice.
			String sqlStatement = "delete from ROUTETRANSACTION RT \r\n" + 
								  " where RT.INVOICEHEADER_ID = ?\r\n" + 
								  "   and RT.ROUTECONTROL_ID = ?\r\n" + 
								  "   and RT.STOP_ID = ?" + 
								  "   and RT.ROUTETRANSACTIONTYPE_ID between 701" + 
								  "   and 707";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, stopID);
			stmt.executeUpdate();
			// The delete statement is closed here because the variable is reused for the select
			// below.
			DbUtils.close(stmt);
			
			// every extended line with a positive amount gets an adjustment that cancels it
			sqlStatement = " select IL.INVOICELINE_ID, -IL.BILLEDQTY, -IL.AMOUNT, ILT.REBILLADJUSTMENT " + 
							"   from INVOICEHEADER IH\r\n" + 
							"    join INVOICELINE IL\r\n" + 
							"      on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n" + 
							"    join INVOICELINETYPE ILT\r\n" + 
							"      on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID" + 
							"   where IH.INVOICEHEADER_ID = ? and IL.AMOUNT > 0 and IL.EXTEND = 'Y'";
			
			// For example, a line with billed quantity 3 and amount 45.0 comes back as -3 and
			// -45.0.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			
			rs = stmt.executeQuery();
			
			RouteTransaction rt = null;
			
			// Each new transaction is built from scratch and created through the inherited create,
			// which assigns its ID.
			while(rs.next()) {
				int idx = 1;
				rt = new RouteTransaction();
				
				// Reason code, route control, stop and invoice header are shared with the given
				// transaction.
				rt.setReasonCode(routeTransaction.getReasonCode());
				rt.setRouteControl(routeTransaction.getRouteControl());
				rt.setStop(routeTransaction.getStop());
				rt.setRouteTransactionType(new RouteTransactionType(701L));
				rt.setApprovalStatus(1);
				rt.setCreationSystemUserID(sysuserID);
				rt.setApprovedBySystemUserID(sysuserID);
				rt.setApprovalTimestamp(LocalDateTime.now());
				rt.setSystemUserID(sysuserID);
				rt.setTimestamp(currentDateTime);
				rt.setInvoiceHeader(routeTransaction.getInvoiceHeader());
				// NUMBERVALUE10 = 707 is the mark that deleteRouteTransactionsForFullCreditOnWebX
				// later uses to find these rows.
				rt.setNumberValue10(707L);
				
				// The linked line is stored as an InvoiceLineProduct stub, whatever its real kind.
				rt.setInvoiceLine(new InvoiceLineProduct(rs.getLong(idx++)));
				rt.setNumberValue1(rs.getLong(idx++));
				rt.setDoubleValue1(rs.getDouble(idx++));
				// STRINGVALUE10 is 'Y' only when the given transaction is a rebill and the line's
				// type has REBILLADJUSTMENT 'Y'. Otherwise it is 'N'.
				rt.setStringValue10(isRebill && "Y".equalsIgnoreCase(rs.getString(idx))  ? "Y" : "N");
				
				// Each row is created inside the result loop, so the inserts run while the
				// select's result set is still open.
				create(rt);
			}
			
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * Deletes the rows of one invoice, route control and stop that carry NUMBERVALUE10 = 707, the
	 * mark set by deleteAndRecreateRouteTransactionsForAdjustAllTo0.
	 */
	@Override
	 public void deleteRouteTransactionsForFullCreditOnWebX(DTOInvoiceHeaderForInvoiceAdj invoiceHeaderDto) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long invoiceHeaderID = invoiceHeaderDto.getID();
		long routeControlID = invoiceHeaderDto.getRouteControlID();
		long stopID = invoiceHeaderDto.getStopID();
		try {
			// Unlike that method's delete, this one filters on the mark instead of the type range.
			String sqlStatement = "delete from ROUTETRANSACTION RT \r\n" + 
								  " where RT.INVOICEHEADER_ID = ?\r\n" + 
								  "   and RT.ROUTECONTROL_ID = ?\r\n" + 
								  "   and RT.STOP_ID = ?" + 
								  "   and RT.NUMBERVALUE10 = 707";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, stopID);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	
	/**
	 * Stores the edited quantities, amounts, rebill flag, reason code and type of one invoice
	 * adjustment and marks it approved by the current user now.
	 */
	@Override
	public void updateInvoiceAdjustmentRouteTransaction(RouteTransaction routeTransaction) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// STRINGVALUE9 takes the reason code ID the row had before this update, because every
			// right-hand side in one UPDATE sees the old row. For example, old reason 5 and new
			// reason 8 leave STRINGVALUE9 = 5 and REASONCODE_ID = 8.
			String sqlStatement = 
					  "update ROUTETRANSACTION RT\n" +
					  "   set RT.NUMBERVALUE1            = ?,\n" + 
					  "       RT.NUMBERVALUE2            = ?,\n" + 
					  "       RT.NUMBERVALUE11           = ?,\n" + 
					  "       RT.NUMBERVALUE12           = ?,\n" + 
					  "       RT.DOUBLEVALUE1            = ?,\n" + 
					  "       RT.DOUBLEVALUE11           = ?,\n" + 
					  "       RT.STRINGVALUE9            = RT.REASONCODE_ID,\n" + 
					  "       RT.STRINGVALUE10           = ?,\n" + 
					  "       RT.APPROVALSTATUS          = 1 ,\n" + 
					  "       RT.REASONCODE_ID           = ?,\n" + 
					  "       RT.ROUTETRANSACTIONTYPE_ID = ?,\n" + 
					  "       RT.APPROVEDBYSYSTEMUSER_ID = ?,\n" + 
					  "       RT.APPROVALTIMESTAMP       = ?,\n" + 
					  "       RT.SYSTEMUSER_ID \t\t\t\t\t = ?,\n" + 
					  "       RT.TIMESTAMP       \t\t\t\t = ?\n" + 
					  " where RT.ROUTETRANSACTION_ID = ?";
			stmt = conn.prepareStatement(sqlStatement);
			
			int index = 1;
			
			stmt.setLong(index++, routeTransaction.getNumberValue1());
			stmt.setLong(index++, routeTransaction.getNumberValue2());
			stmt.setLong(index++, routeTransaction.getNumberValue11());
			stmt.setLong(index++, routeTransaction.getNumberValue12());
			stmt.setDouble(index++, routeTransaction.getDoubleValue1());
			stmt.setDouble(index++, routeTransaction.getDoubleValue11());
			stmt.setString(index++, routeTransaction.getStringValue10());
			// A null reason code clears REASONCODE_ID.
			if (routeTransaction.getReasonCode() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, routeTransaction.getReasonCode().getID());
			}
			
			// The type is written too, so the caller can move the adjustment to another type in
			// the same step.
			stmt.setLong(index++, routeTransaction.getRouteTransactionType().getID());
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index, routeTransaction.getID());
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	
	/**
	 * Collects, for the given invoice headers, the rows that tax recalculation needs, one DTO per
	 * row. An empty or null list returns an empty result without a query.
	 */
	@Override
	public List<DTOVertexTaxRecalculationOnWebX> getRouteTransactionsAndInvoiceLinesForVertexTaxRecalculation(List<Long> invoiceHeadersIDList) throws ServerArchipelException {
		
		// Returning early avoids building IN conditions with no entries.
		if (ABSCollectionsUtils.isEmpty(invoiceHeadersIDList)) return new ArrayList<DTOVertexTaxRecalculationOnWebX>();
		
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<DTOVertexTaxRecalculationOnWebX> routeTransactionsList = new ArrayList<DTOVertexTaxRecalculationOnWebX>();
		try {
			String sqlStatement = getSqlStatementForVertexTaxRecalculation(invoiceHeadersIDList);

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// the statement holds the id list twice, once per union branch
			for (int i=0;i < invoiceHeadersIDList.size();i++){
				stmt.setLong(index++, invoiceHeadersIDList.get(i));
			}
			for (int i=0;i < invoiceHeadersIDList.size();i++){
				stmt.setLong(index++, invoiceHeadersIDList.get(i));
			}

			// The statement holds the ID list twice, once per union branch, and both were bound in
			// the same order above.
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				index = 1;
				getDTOVertexTaxRecalculationOnWebXFromRS(rs, routeTransactionsList, index);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeTransactionsList;
	}



  /**
   * Get the sql query for tax calculation
   *
   * @param invoiceHeadersIDList list of invoice headers ids
   * @return Sql query for tax calculation
   */
  private static String getSqlStatementForVertexTaxRecalculation(List<Long> invoiceHeadersIDList) {
    // The first branch takes tax lines (invoice line type 18) with no attached transaction, and
    // lines with an attached 701 to 706 transaction that is not at approval status 2. The second
    // branch gives each unlinked 701 to 706 transaction invented line fields and a tax percentage.
    // For types 703, 704 and 706 that percentage is the COMBINEDRATE logged under the invoice
    // number plus 'LD' for product code LOST_GARMENT, for 705 the one for DAMAGED_GARMENT, and 0
    // otherwise or when no log row exists. Both branches return 15 columns in the same order.
    return "select IH.INVOICEHEADER_ID, IH.ROUTECONTROL_ID, IH.STOP_ID, IL.INVOICELINE_ID, "
        + "IL.INVOICELINETYPE_ID, IL.AMOUNT, IL.EXTEND,\n"
        + "       ILE.TOTALTAXPERCENTAGE, ILE.TOTALTAX, RT.ROUTETRANSACTION_ID, RT.DOUBLEVALUE1, "
        + "RT.DOUBLEVALUE6, RT.ROUTETRANSACTIONTYPE_ID, CU.INVOICEAMOUNTDECIMALS,\n"
        + "       'Y' as RT_LINKED_TO_EXISTING_LINE\n"
        + "  from INVOICEHEADER IH\n"
        + "  left outer join INVOICELINE IL\n"
        + "    on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n"
        + "  left outer join INVOICELINETYPE_DESC ILTD\n"
        + "    on ILTD.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n"
        + "  left outer join INVOICELINEEXTRAINFO ILE\n"
        + "    on IL.INVOICELINE_ID = ILE.INVOICELINE_ID\n"
        + "  left outer join ROUTETRANSACTION RT\n"
        + "    on IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID\n"
        + "   and RT.INVOICELINE_ID = IL.INVOICELINE_ID\n"
        + "  join CURRENCY CU\n"
        + "    on CU.CURRENCY_ID = IH.CURRENCY_ID\n"
        + " where (RT.INVOICELINE_ID is null and IL.INVOICELINETYPE_ID = 18 or\n"
        + "    (RT.ROUTETRANSACTIONTYPE_ID between 701 and 706 \t"
        + "and RT.APPROVALSTATUS <> 2 ))\n"
        + "   and " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID",
        invoiceHeadersIDList.size())
        + "union\n"
        + "select RT.INVOICEHEADER_ID,\n"
        + "       RT.ROUTECONTROL_ID,\n"
        + "       IH.STOP_ID,\n"
        + "       RT.NUMBERVALUE9,\n"
        + "       RT.NUMBERVALUE10,\n"
        + "       0,--amount\n"
        + "       'N',--extend\n      "
        + "      case\r\n"
        + "         when RT.ROUTETRANSACTIONTYPE_ID in ( 703, 704, 706 ) then\n"
        + "          NVL((select VTL.COMBINEDRATE\n"
        + "                from VERTEXTRANSACTIONLOG VTL\n"
        + "               where VTL.DOCUMENTNUMBER = TO_CHAR(IH.INVOICENUMBER) || 'LD'\n"
        + "                 and VTL.PRODUCTCODE = 'LOST_GARMENT'\n"
        + "                 and VTL.STATUS = 2\n"
        + "                 and ROWNUM = 1),\n"
        + "              0)\n"
        + "         when RT.ROUTETRANSACTIONTYPE_ID = 705 then\n"
        + "          NVL((select VTL.COMBINEDRATE\n"
        + "                from VERTEXTRANSACTIONLOG VTL\n"
        + "               where VTL.DOCUMENTNUMBER = TO_CHAR(IH.INVOICENUMBER) || 'LD'\n"
        + "                 and VTL.PRODUCTCODE = 'DAMAGED_GARMENT'\n"
        + "                 and VTL.STATUS = 2\n"
        + "                 and ROWNUM = 1),\n"
        + "              0)\n"
        + "         else\n"
        + "          0\n"
        + "       end,--total tax percentage\n"
        + "       0,\n"
        + "       RT.ROUTETRANSACTION_ID,\n"
        + "       RT.DOUBLEVALUE1,\n"
        + "       RT.DOUBLEVALUE6,\n"
        + "       RT.ROUTETRANSACTIONTYPE_ID,\n"
        + "       CU.INVOICEAMOUNTDECIMALS,\n"
        + "       'N' as RT_LINKED_TO_EXISTING_LINE  "
        + "from ROUTETRANSACTION RT\n"
        + "  join INVOICEHEADER IH\n"
        + "    on RT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n"
        + "  join INVOICELINETYPE ILT\n"
        + "    on RT.NUMBERVALUE10 = ILT.INVOICELINETYPE_ID\n"
        + "  join CUSTOMER C\n"
        + "    on IH.BILLTOCUSTOMER_LINK_ID = C.CUSTOMER_ID\n"
        + "  join CURRENCY CU\n"
        + "    on CU.CURRENCY_ID = IH.CURRENCY_ID\n"
        + " where RT.ROUTETRANSACTIONTYPE_ID between 701 and 706\n"
        + "   and RT.INVOICELINE_ID is null"
        + "   and RT.APPROVALSTATUS <> 2"
        + "   and " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID",
        invoiceHeadersIDList.size());
  }

  /**
   * This method is used to extract data from result set for tax recalculation list
   *
   * @param rs                 Result set of the tax calculation query
   * @param routeTransactionsList list of DTOVertexTaxRecalculationOnWebX from result set
   * @param index              index of the first column to read
   * @throws SQLException exception thrown if an error occurs
   */
  private static void getDTOVertexTaxRecalculationOnWebXFromRS(ResultSet rs,
      List<DTOVertexTaxRecalculationOnWebX> routeTransactionsList, int index) throws SQLException {
    // The order here must match both select lists of getSqlStatementForVertexTaxRecalculation,
    // column by column.
    DTOVertexTaxRecalculationOnWebX dtoVertexTax = new DTOVertexTaxRecalculationOnWebX();
    dtoVertexTax.setInvoiceHeaderID(rs.getLong(index++));
    dtoVertexTax.setRouteControlID(rs.getLong(index++));
    dtoVertexTax.setStopID(rs.getLong(index++));
    dtoVertexTax.setInvoiceLineID(rs.getLong(index++));
    dtoVertexTax.setInvoiceLineTypeID(rs.getInt(index++));
    dtoVertexTax.setAmount(rs.getDouble(index++));
    dtoVertexTax.setExtend("Y".equals(rs.getString(index++)));
    dtoVertexTax.setTotalTaxPercentage(rs.getDouble(index++));
    dtoVertexTax.setTotalTax(rs.getDouble(index++));
    dtoVertexTax.setRouteTransactionID(rs.getLong(index++));
    dtoVertexTax.setDoubleValue1(rs.getDouble(index++));
    dtoVertexTax.setDoubleValue6(rs.getDouble(index++));
    dtoVertexTax.setRouteTransactionTypeID(rs.getInt(index++));
    dtoVertexTax.setInvoiceAmountDecimals(rs.getInt(index++));
    dtoVertexTax.setRouteTransactionLinkedToExistingInvoiceLine("Y".equals(rs.getString(index)));
    routeTransactionsList.add(dtoVertexTax);
  }


  /**
   * Update route transaction for tax line
   *
   * @param doubleValue1        new value of DOUBLEVALUE1
   * @param routeTransactionType Id of the route transaction type
   * @param routeTransactionID  Id of the route transaction
   * @param reasonCodeID        Id of the reason code
   * @exception ServerArchipelException if the update fails
   */
  @Override
  public void updateRouteTransactionForTaxLine(double doubleValue1, int routeTransactionType,
      long routeTransactionID, long reasonCodeID)
      throws ServerArchipelException {
    // Rewrites the amount, type and reason code of one transaction, with the current user and
    // time. The reason code is always written, so passing 0 stores 0 and does not keep the old
    // value.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // There are six placeholders, in the order bound below.
      String sqlStatement = " update ROUTETRANSACTION RT\n"
          + "   set RT.DOUBLEVALUE1            = ?,\n"
          + "       RT.ROUTETRANSACTIONTYPE_ID = ?,\n"
          + "       RT.SYSTEMUSER_ID           = ?,\n"
          + "       RT.TIMESTAMP               = ?,\n"
          + "       RT.REASONCODE_ID           = ?\n"
          + " where RT.ROUTETRANSACTION_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setDouble(index++, doubleValue1);
      stmt.setInt(index++, routeTransactionType);
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      // The reason code is bound with setLong, so it cannot be NULL here.
      stmt.setLong(index++, reasonCodeID);
      stmt.setLong(index, routeTransactionID);
      stmt.executeUpdate();
    } catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Approves one transaction (status 1) with the current user and time, but only while it is still
   * at status 0. Later calls, or rows already approved or rejected, change nothing.
   */
  @Override
  public void updateApprovalStatusRouteTransaction(long routeTransactionId)
      throws ServerArchipelException {
    // IDs of 0 or below are treated as no transaction and nothing runs.
    if (routeTransactionId <= 0) {
      return;
    }
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // The status condition in the WHERE clause is what makes a repeated call harmless.
      String sqlStatement = "update ROUTETRANSACTION RT\n"
          + "   set RT.APPROVALSTATUS          = 1 ,\n"
          + "       RT.APPROVEDBYSYSTEMUSER_ID = ?,\n"
          + "       RT.APPROVALTIMESTAMP       = ?,\n"
          + "       RT.SYSTEMUSER_ID \t\t\t\t\t = ?,\n"
          + "       RT.TIMESTAMP       \t\t\t\t = ?\n"
          + " where RT.ROUTETRANSACTION_ID = ? and RT.APPROVALSTATUS = 0";
      stmt = conn.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index, routeTransactionId);
      stmt.executeUpdate();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Applies each DTO's own approval status with one statement executed once per DTO. Status 1
   * records the approver and time, and any other status clears them. An empty list returns at
   * once.
   */
  @Override
  public void updateRouteTransactionsMultipleApprovalStatus(
      List<DTOServiceRouteTransaction> routeTransactions)
      throws ServerArchipelException {
    if (routeTransactions.isEmpty()) {
      return;
    }
    PreparedStatement stmt = null;
    Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
    try {
      Connection con = Transaction.getConnection();
      String sqlStatement = "update ROUTETRANSACTION RT \n\r"
          + "set RT.APPROVALSTATUS = ?, "
          + " RT.APPROVEDBYSYSTEMUSER_ID = ?, "
          + " RT.APPROVALTIMESTAMP = ?, "
          + " RT.SYSTEMUSER_ID = ?, "
          + " RT.TIMESTAMP = ?\n\r"
          + " where RT.ROUTETRANSACTION_ID = ?";
      // The statement is prepared once and rebound for every DTO.
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // The index restarts at 1 for each DTO, so every execution binds all six positions.
      for (DTOServiceRouteTransaction rt : routeTransactions) {
        index = 1;
        stmt.setInt(index++, rt.getApprovalStatus());
        // Same rule as updateRouteTransactionsApprovalStatus: only status 1 keeps an approver and
        // approval time.
        if (rt.getApprovalStatus() == 1) {
          stmt.setLong(index++, getSysUserID());
          stmt.setTimestamp(index++, timestamp);
        } else {
          stmt.setNull(index++, Types.NUMERIC);
          stmt.setNull(index++, Types.TIMESTAMP);
        }
        stmt.setLong(index++, getSysUserID());
        stmt.setTimestamp(index++, timestamp);
        stmt.setLong(index, rt.getID());
        stmt.executeUpdate();
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Counts, per transaction type, the pending transactions at a stop outside category 1, with the
   * translated type description or its factory fallback. These are the rows
   * rejectRTWearerMaintenance would reject.
   */
  @Override
  public List<DTONumber> getDTOCountsOfRouteTransactionsToBeCancelledList(final long stopID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<DTONumber> list = new ArrayList<>();

    try {
      // The language placeholder is in the select list, so it comes before the stop placeholder
      // from the shared clause.
      String sqlStatement = "select RTT.ROUTETRANSACTIONTYPE_ID,"
          + "        count(RTT.ROUTETRANSACTIONTYPE_ID),  \t\t\t"
          + "NVL(" + getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID",
          "ROUTETRANSACTIONTYPE"," ? ") + " , RTT.FACTORYDESCRIPTION)"
          + " ROUTETRANSACTIONTYPE_DESC "
          + getSqlRouteTransactionsToBeCancelled()
          + " group by RTT.ROUTETRANSACTIONTYPE_ID, RT.ROUTETRANSACTIONTYPE_ID, "
          + "RTT.FACTORYDESCRIPTION";
      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      // The language ID is position 1 and the stop ID position 2.
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setLong(idx, stopID);

      rs = stmt.executeQuery();
      while (rs.next()) {
        list.add(new DTONumber(rs.getLong(1), rs.getLong(2), rs.getString(3)));
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return list;
  }

  /**
   * Shared FROM and WHERE for the count above and the reject update, so both always cover the same
   * rows. It has one placeholder, the stop ID.
   */
  private static String getSqlRouteTransactionsToBeCancelled() {
    return "  from ROUTETRANSACTION RT "
        + "  join ROUTETRANSACTIONTYPE RTT "
        + "    on RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID "
        + " where RT.STOP_ID = ? "
        + "   and RTT.ROUTETRANSACTIONCATEGORY_ID <> 1 "
        + "  and RT.APPROVALSTATUS = 0";
  }

  /**
   * Sets approval status 2 with the current user and time on every transaction the cancellation
   * count covers: pending, outside category 1, at the given stop.
   */
  @Override
  public void rejectRTWearerMaintenance(final long stopID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
      // The shared clause sits inside an IN subquery, so its stop placeholder comes after the four
      // SET values.
      stmt = con.prepareStatement("update ROUTETRANSACTION RT "
          + "   set RT.APPROVALSTATUS          = 2, "
          + "       RT.APPROVEDBYSYSTEMUSER_ID = ?, "
          + "       RT.APPROVALTIMESTAMP       = ?,  "
          + "       RT.SYSTEMUSER_ID \t\t\t\t\t = ?, "
          + "       RT.TIMESTAMP               = ? "
          + " where RT.ROUTETRANSACTION_ID in "
          + "       (select RT.ROUTETRANSACTION_ID "
          + getSqlRouteTransactionsToBeCancelled()
          + "\t\t\t\t)");

      int idx = 1;
      final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, timestamp);
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, timestamp);
      stmt.setLong(idx, stopID);

      stmt.executeUpdate();
      stmt.close();
    } catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Resets NUMBERVALUE3 of the given route transactions.
   *
   * @param rtIds List of RouteTransactionIDs to be modified
   * @throws ServerArchipelException if the update fails
   */
  @Override
  public void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException {
    // Sets NUMBERVALUE3 to 0 on the listed transactions and records the session user and current
    // time.
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // The IDs are built into the text by the three-argument helper, so only the user and the
      // time are bound.
      final String sqlStatement = "UPDATE routetransaction rt "
          + "   SET rt.numbervalue3 = 0, "
          + "       rt.systemuser_id      = ?, "
          + "       rt.timestamp          = ? "
          + " WHERE " + prepareConditionsForSqlInSplitted("rt.routetransaction_id",
          rtIds, rtIds.size());

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setLong(idx++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));

      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }
}
