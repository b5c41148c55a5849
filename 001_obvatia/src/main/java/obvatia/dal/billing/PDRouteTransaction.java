package obvatia.dal.billing;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.garment.PDEmblemTemplate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction {
    
    private final BlobPDHelper blobHelper;
    static private final String STOREBLOB =
        "update ROUTETRANSACTION set SIGNATUREIMAGE = ? where ROUTETRANSACTION_ID = ?  ";
    static private final String LOADBLOB =
        "select SIGNATUREIMAGE from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? ";
    private IPDDeliveryScheme pdDeliveryScheme;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDDepartment pdDepartment;
    private IPDRouteTransactionForWebX pdRouteTransactionForWebX;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    public PDRouteTransaction() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
        TABLENAME = "ROUTETRANSACTION";
        blobHelper = new BlobPDHelper(LOADBLOB, STOREBLOB);
    }
    
    @Override
    public ArrayList<RouteTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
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
    
    private ArrayList<RouteTransaction> getLinesFromRS(ResultSet rs) throws SQLException{
        ArrayList<RouteTransaction> al = new ArrayList<>(rs.getFetchSize());
        while (rs.next()) {
            al.add(getRouteTransactionLineFromRS(rs, 1));
        }
        return al;
    }
    
    private RouteTransaction getRouteTransactionLineFromRS(ResultSet rs, int index) throws SQLException {
        long routeTransactionId = rs.getLong(index++);
        RouteTransaction routeTransaction = new RouteTransaction(routeTransactionId);
        routeTransaction.setDeviceTransaction_ID(rs.getLong(index++));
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
            routeTransaction.setInvoiceLine(new InvoiceLineProduct(invoiceLineId));
        }
        
        long reasonCodeId = rs.getLong(index++);
        if (rs.wasNull()) {
            routeTransaction.setReasonCode(null);
        } else {
            routeTransaction.setReasonCode(new ReasonCode(reasonCodeId));
        }
     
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
        
        routeTransaction.setNumberValue1(rs.getLong(index++));
        routeTransaction.setNumberValue2(rs.getLong(index++));

        // Type 314 carries the new and old emblem template IDs in number values 1 and 2
        if (routeTransaction.getRouteTransactionType() != null
                && routeTransaction.getRouteTransactionType().getID() == 314L) {
            routeTransaction.setNewEmblemTemplate(new EmblemTemplate(routeTransaction.getNumberValue1()));
            PDEmblemTemplate pdEmblemTemplate = Main.getBean(PDEmblemTemplate.class);
           
            routeTransaction.setOldEmblemTemplate(new EmblemTemplate(routeTransaction.getNumberValue2()));
            try {
                pdEmblemTemplate.loadInfo(routeTransaction.getNewEmblemTemplate());
                pdEmblemTemplate.loadInfo(routeTransaction.getOldEmblemTemplate());
            } catch (ServerArchipelException ex) {
                ExceptionHandlerServer.addToLog(ex.getMessage());
            }

            routeTransaction.setNumberValue1(0L);
            routeTransaction.setNumberValue2(0L);
        }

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
   
        routeTransaction.setSignatureImage(rs.getBytes(index++));

        routeTransaction.setProcessedBySystemUserID(rs.getLong(index++));
        routeTransaction.setProcessedTimestamp(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setProcessStatus(rs.getInt(index++));
        routeTransaction.setProcessErrorMessage(rs.getString(index++));
        
        routeTransaction.setWorkOrderNumber(rs.getLong(index++));
        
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
        routeTransaction.setTimestamp(rs.getTimestamp(index++));
        routeTransaction.setImage1(rs.getBytes(index));

        return routeTransaction;
    }
    
    @Override
    public ArrayList<RouteTransaction> getRouteOrderTransactionsForProcessing(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectAll();
            sqlStatement = sqlStatement.concat(" and ((RT.ROUTETRANSACTIONTYPE_ID between ? and ?) \n       or (RT.ROUTETRANSACTIONTYPE_ID in (?, ?, ?, ?))) \n");
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            sqlStatement = sqlStatement.concat(" order by RT.DEVICETRANSACTION_ID asc");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, 300);
            stmt.setInt(idx++, 311);
            stmt.setInt(idx++, 805);
            stmt.setInt(idx++, 807);
            stmt.setInt(idx++, 752);
            stmt.setInt(idx++, 314);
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
    
    @Override
    public void loadInfo(PreparedStatement stmt, RouteTransaction po) throws Exception {
        int index = 1;
        RouteTransaction routetransaction = po;
        ResultSet rs = null;
        try {
            stmt.setLong(1, routetransaction.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the record's own ID
            index = 2;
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
            routetransaction.setProcessedBySystemUserID(rs.getLong(index++));
            routetransaction.setProcessedTimestamp(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setProcessStatus(rs.getInt(index++));
            routetransaction.setProcessErrorMessage(rs.getString(index++));
            routetransaction.setWorkOrderNumber(rs.getLong(index++));
            long customerLinkId = rs.getLong(index++);
            if (rs.wasNull()) {
                routetransaction.setCustomerLink(null);
            } else {
                routetransaction.setCustomerLink(new CustomerLink(customerLinkId));
            }
            routetransaction.setSystemUserID(rs.getLong(index++));
            routetransaction.setTimestamp(rs.getTimestamp(index++));
            routetransaction.setImage1(rs.getBytes(index));
        } finally {
            DbUtils.close(rs);
        }
    }
    
}
