package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransaction;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * Persists RouteTransaction rows in ROUTETRANSACTION. SIGNATUREIMAGE is never bound here; it is
 * written separately through blobHelper after each create or store.
 */
@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction
{
    private final BlobPDHelper blobHelper;

    // Binds every column of the insert or update statement and executes it.
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
    {
        // Stays 0 on update, so store callers get no ID back from this method.
        long id = 0;
        int index = 1;

        RouteTransaction routetransaction = (RouteTransaction)po;

        // The ID is taken before binding and set on the object first, so actionsAfterCreatePO can
        // key the signature blob by the same ID.
        if (createOperation)
        {
          try
          {
            id =  getTableNextID(Transaction.getConnection(), "ROUTETRANSACTION");
          }
          catch(Exception ex)
          {
            // The original cause is dropped; callers only see the localized message.
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
          }
          // The object keeps this ID even if the insert below fails.
          routetransaction.setID(id);

          stmt.setLong(index++,routetransaction.getID());
        }

         stmt.setLong(index++,  routetransaction.getDeviceTransaction_ID());

        // Each optional reference is bound as NUMERIC null when absent, otherwise as its ID. The
        // index is advanced once after the if, so both branches use the same position.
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

        // Date and timestamp values go through setObject, so a null value is passed to the driver
        // as-is.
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

        // Number and double values are primitives here and are always bound as values, never as
        // SQL null.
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

        stmt.setInt(index++,  routetransaction.getApprovalStatus());

        stmt.setLong(index++,  routetransaction.getCreationSystemUserID());
        stmt.setLong(index++,  routetransaction.getApprovedBySystemUserID());

        stmt.setObject(index++,  routetransaction.getImportedTimestamp());
        stmt.setObject(index++,  routetransaction.getPdaCreationTimestamp());
        stmt.setObject(index++,  routetransaction.getApprovalTimestamp());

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
        if (routetransaction.getCustomerLink() == null)
          stmt.setNull(index, Types.NUMERIC);
        else
          stmt.setLong(index,  routetransaction.getCustomerLink().getID());
        index++;

        // Audit columns SYSTEMUSER_ID and TIMESTAMP always record the caller's user and the
        // current server time, not values held on the object. getLockAndGetUpdateInfo reads these
        // same two columns.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

        stmt.setBytes(index++,  routetransaction.getImage1());

        // Only the update statement has the trailing where-ID placeholder.
        if (!createOperation)
          stmt.setLong(index++, po.getID());

        int rows = stmt.executeUpdate();

        // On update, zero affected rows means the ID no longer exists. This is reported as
        // NO_DATA_FOUND instead of succeeding silently.
        if (!createOperation && rows ==0)
          throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

        return id;
    }

    /**
     * A null signature leaves any stored blob untouched, so it is not cleared.
     */
    @Override
    protected void actionsAfterCreatePO(RouteTransaction obj) throws ServerArchipelException
    {
        RouteTransaction rt = obj;
        if ((rt != null) && (rt.getSignatureImage() != null))
            blobHelper.storeBlob(rt.getID(), rt.getSignatureImage());
    }

    /**
     * Store reuses the create path, so the signature blob is written again on every update that
     * carries one.
     */
    @Override
    protected void actionsAfterStorePO(RouteTransaction obj) throws ServerArchipelException
    {
        actionsAfterCreatePO(obj);
    }

    @Override
    public long create(PreparedStatement stmt, RouteTransaction po, long sysUserID) throws Exception
    {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, RouteTransaction po, long sysUserID) throws Exception
    {
       createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Unlike the single-record select, this one also reads SIGNATUREIMAGE. The trailing "where
     * 0=0" lets callers append conditions that each start with "and".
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
     * Reads the row by primary key. It omits SIGNATUREIMAGE, which is handled by blobHelper.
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
     * The column list holds 80 entries, matching getParams(80) and the 80 bindings made by
     * createOrStore on create. Adding a column means changing this list, the count, the update
     * statement and the binding order together.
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
     * The set list has 79 columns, in the same order as the insert minus the ID, followed by the
     * ID in the where clause.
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

    private static String getSQLDelete()
    {
        return " delete from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? ";
    }

    /**
     * Locks the row until the transaction ends and returns the last writer and time. These come
     * from the audit columns set in createOrStore.
     */
    private static String getLockAndGetUpdateInfo()
    {
        return " select SYSTEMUSER_ID, TIMESTAMP from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? for update ";
    }
}
