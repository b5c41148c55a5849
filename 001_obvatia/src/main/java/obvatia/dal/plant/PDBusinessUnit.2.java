package obvatia.dal.plant;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitExtraInfo;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {

    private IPDStockRoomServicingBU pdStockRoomServicingBU;
    private IPDDialogFlexFieldHelper<BusinessUnit> dialogFlexFieldPDHelper;


    @Override
    public long create(PreparedStatement stmt, BusinessUnit obj, long sysUserID) throws Exception {

        // The cast is a no-op because obj is already typed BusinessUnit; bu and obj name the same
        // instance.
        final BusinessUnit bu = (BusinessUnit) obj;
        long id = 0;
        int ndx = 1;

        // generate ID
        id = this.getTableNextID(Transaction.getConnection(), "BUSINESSUNIT");
        // Parameters are bound strictly by position, so every set call below must match the column
        // order of the INSERT text held by the superclass. Adding, removing or reordering a column
        // means changing create, store and that SQL together, or values land in the wrong columns
        // without any error.
        stmt.setLong(ndx++, id);
        stmt.setString(ndx++, bu.getCode());
        stmt.setString(ndx++, bu.getDescription());
        stmt.setString(ndx++, bu.getPackNoteNumberPrefix());
        stmt.setLong(ndx++, bu.getDivision().getID());
        stmt.setLong(ndx++, bu.getRegion().getID());
        stmt.setLong(ndx++, sysUserID);
        stmt.setTimestamp(ndx++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(ndx++, bu.getPlant().getID());

        // For the nine document prefixes from here on, create stores an empty string as SQL NULL,
        // but store writes whatever the getter returns. The same business unit can therefore hold
        // NULL after creation and an empty string after its first save.
        if (bu.getWeighingTicketNumberPrefix() != null && !"".equals(bu.getWeighingTicketNumberPrefix())) {
            stmt.setString(ndx++, bu.getWeighingTicketNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        if (bu.getConsignmentNoteNumberPrefix() != null && !"".equals(bu.getConsignmentNoteNumberPrefix())) {
            stmt.setString(ndx++, bu.getConsignmentNoteNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        if (bu.getInvoiceNumberPrefix() != null && !"".equals(bu.getInvoiceNumberPrefix())) {
            stmt.setString(ndx++, bu.getInvoiceNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        if (bu.getStatementNumberPrefix() != null && !"".equals(bu.getStatementNumberPrefix())) {
            stmt.setString(ndx++, bu.getStatementNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        if (bu.getSoilTicketNumberPrefix() != null && !"".equals(bu.getSoilTicketNumberPrefix())) {
            stmt.setString(ndx++, bu.getSoilTicketNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        if (bu.getRemitBatchNumberPrefix() != null && !"".equals(bu.getRemitBatchNumberPrefix())) {
            stmt.setString(ndx++, bu.getRemitBatchNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        if (bu.getContactMgrNumberPrefix() != null && !"".equals(bu.getContactMgrNumberPrefix())) {
            stmt.setString(ndx++, bu.getContactMgrNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        if (bu.getWorkOrderNumberPrefix() != null && !"".equals(bu.getWorkOrderNumberPrefix())) {
            stmt.setString(ndx++, bu.getWorkOrderNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        if (bu.getPurchaseOrderNumberPrefix() != null && !"".equals(bu.getPurchaseOrderNumberPrefix())) {
            stmt.setString(ndx++, bu.getPurchaseOrderNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        // The lengths are bound with setByte, so each getter already returns a byte and any value
        // must fit in -128..127.
        stmt.setByte(ndx++, bu.getPackNoteNumberLength());
        stmt.setByte(ndx++, bu.getWeighingTicketNumberLength());
        stmt.setByte(ndx++, bu.getConsignmentNoteNumberLength());
        stmt.setByte(ndx++, bu.getInvoiceNumberLength());
        stmt.setByte(ndx++, bu.getStatementNumberLength());
        stmt.setByte(ndx++, bu.getSoilTicketNumberLength());
        stmt.setByte(ndx++, bu.getRemitBatchNumberLength());
        stmt.setByte(ndx++, bu.getContactMgrNumberLength());
        stmt.setByte(ndx++, bu.getWorkOrderNumberLength());
        stmt.setByte(ndx++, bu.getPurchaseOrderNumberLength());
        // A primitive long is bound, so the ILN number can never be written as NULL through this
        // path.
        stmt.setLong(ndx++, bu.getILNNumber());
        stmt.setString(ndx++, bu.getStatusBarColor());
        stmt.setString(ndx++, bu.getVatNumber());
        stmt.setString(ndx++, bu.getInternalVatNumber());

        // Optional references are written as their ID when present and as a NUMERIC NULL when
        // absent, so the foreign key column stays empty rather than holding 0.
        if (bu.getLabelLayoutActiveStock() != null) {
            stmt.setLong(ndx++, bu.getLabelLayoutActiveStock().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        stmt.setString(ndx++, bu.getCurrentBatchNo());

        stmt.setString(ndx++, bu.getClientDelNoteNumberPrefix());
        stmt.setByte(ndx++, bu.getClientDelNoteNumberLength());
        stmt.setString(ndx++, bu.getClientInvoiceNumberPrefix());
        stmt.setByte(ndx++, bu.getClientInvoiceNumberLength());
        stmt.setString(ndx++, bu.getProteusLaundryCode());
        stmt.setInt(ndx++, bu.getCreateContactCOG());

        if (bu.getContactCategory() != null) {
            stmt.setLong(ndx++, bu.getContactCategory().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        if (bu.getFollowUpUser() != null) {
            stmt.setLong(ndx++, bu.getFollowUpUser().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        if (bu.getDefaultBankInstitution() != null) {
            stmt.setLong(ndx++, bu.getDefaultBankInstitution().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        stmt.setString(ndx++, bu.getPickListNumberPrefix());
        stmt.setByte(ndx++, bu.getPickListNumberLength());
        stmt.setInt(ndx++, bu.isOrServicingBU() ? 1 : 0);

        // The zip password, the four SFTP values and the old password are passed through
        // ABSCripto.encryptPassword before binding, so these columns hold the encrypted form and
        // readers must decrypt them.
        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getZipPassword()));

        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpUsername()));
        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpPassword()));
        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpPrimaryAddress()));
        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpSecundaryAddress()));

        stmt.setLong(ndx++, bu.getMerchantId());

        stmt.setString(ndx++, bu.getWebOrderNumberPrefix());
        stmt.setByte(ndx++, bu.getWebOrderNumberLength());

        stmt.setString(ndx++, bu.getWorkOrderReferencePrefix());
        stmt.setByte(ndx++, bu.getWorkOrderReferenceLength());

        stmt.setString(ndx++, bu.getExtInvoicesNumberPrefix());
        stmt.setByte(ndx++, bu.getExtInvoicesNumberLength());

        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getOldPassword()));

        if (bu.getPasswordTimestamp() != null) {
            stmt.setTimestamp(ndx++, bu.getPasswordTimestamp());
        } else {
            stmt.setNull(ndx++, Types.TIMESTAMP);
        }
        stmt.setString(ndx++, bu.getShipmentListNumberPrefix());
        stmt.setByte(ndx++, bu.getShipmentListNumberLength());

        stmt.setString(ndx++, bu.getCleanroomBatchNumberPrefix());
        stmt.setByte(ndx++, bu.getCleanroomBatchNumberLength());

        if (bu.getOrPlantDepartment() != null) {
            stmt.setLong(ndx++, bu.getOrPlantDepartment().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        if (bu.getOrProductionLabelLayout() != null) {
            stmt.setLong(ndx++, bu.getOrProductionLabelLayout().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }
        stmt.setString(ndx++, bu.getDepositLocationORContents());
        // The contents reason is a plain id rather than an object, so any value of 0 or below is
        // treated as "not set" and stored as NULL.
        if (bu.getORContentsReasonID() > 0) {
            stmt.setLong(ndx++, bu.getORContentsReasonID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }
        stmt.setString(ndx++, bu.getSendingEmailAddress());
        stmt.setString(ndx++, bu.getRecipientEmailAddressNoErros());
        stmt.setString(ndx++, bu.getRecipientEmailAddressFailed());

        if (bu.getLegalEntity() != null) {
            stmt.setLong(ndx++, bu.getLegalEntity().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        if (bu.getBundleSortLabelLayout() != null) {
            stmt.setLong(ndx++, bu.getBundleSortLabelLayout().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        stmt.setString(ndx++, bu.getInvoicePdfTemplate());
        stmt.setDate(ndx++, bu.getInvoicePeriodCloseDate());

        stmt.setString(ndx++, bu.getDepositLocationSterile());
        stmt.setString(ndx++, bu.getDepositLocationNonSterile());

        stmt.setByte(ndx++, bu.getCreditInvoiceLength());
        stmt.setString(ndx++, bu.getCreditInvoicePrefix());
        // The last create parameter uses ndx without incrementing because nothing follows it.
        stmt.setString(ndx, bu.getCreditInvoiceSeries());

        // execute
        stmt.execute();

        // return id
        return id;
    }


    /**
     * Runs after the BUSINESSUNIT row exists, so obj.getID() is valid for every child row written
     * here. Activities and stockrooms go first, then the optional module data, then flex fields,
     * and the extra-info row last.
     */
    @Override
    protected void actionsAfterCreatePO(BusinessUnit obj) throws ServerArchipelException {

        // store activities
        genericStoreAll(obj.getID(), obj.getAllActivities());

        // store stockrooms
        genericStoreAll(obj.getID(), obj.getAllStockrooms());

        // Store or create deliver to bu
        if (hasORS() && obj.isOrServicingBU()) {
            // Only a unit flagged as an OR servicing unit, with ORS enabled, gets deliver-to rows
            // on create.
            storeAllORDeliverToBU(obj);

            // Create own service
            ORDeliverBusinessUnit orbu = new ORDeliverBusinessUnit();
            // A new servicing unit also delivers to itself with one service day, so it always has
            // at least one deliver-to entry.
            orbu.setDeliverToBU(obj);
            orbu.setServiceDays(1);
            insertUpdateORDeliverToBU(orbu, obj.getID(), true);
        }

        // Generate Scrutiny Nominal
        if (hasSCRUTINY()) {
            // The second argument is true on create and false on store.
            createScrutinyNominalBU(obj, true);
        }

        // Dialog flex fields
        dialogFlexFieldPDHelper.storeFlexFields(obj, "BusinessUnit");

        // With treatment batches enabled, each unit gets its own cleanroom batch sequence keyed by
        // its code, starting at 1 with a maximum of 99999999999999. The code is therefore expected
        // to be unique.
        if (hasTreatmentBatch()) {
            // create sequence
            createSequence("SEQ_CLEANROOMBATCHNR", obj.getCode(), 1, 99999999999999L);
        }
        
        // Every business unit gets an extra-info row, even when none was supplied. It shares the
        // unit's ID, so the two rows stay one-to-one.
        if (obj.getBusinessUnitExtraInfo() == null) {
            obj.setBusinessUnitExtraInfo(new BusinessUnitExtraInfo());
        }
        obj.getBusinessUnitExtraInfo().setID(obj.getID());
        genericCreate(obj.getBusinessUnitExtraInfo());
    }

    /**
     * Create and store must run the same validation, so the store hook simply delegates to the
     * create hook.
     */
    @Override
    protected void actionsBeforeStorePO(BusinessUnit obj) throws ServerArchipelException {
        // before store methods and before create methods shall be the same
        actionsBeforeCreatePO(obj);
    }

    @Override
    public void store(PreparedStatement stmt, BusinessUnit obj, long sysUserID) throws Exception {

        // Binds the same columns in the same order as create, minus the generated ID, and then
        // binds the WHERE id last.
        final BusinessUnit bu = (BusinessUnit) obj;
        int ndx = 1;

        // set columns
        stmt.setString(ndx++, bu.getCode());
        stmt.setString(ndx++, bu.getDescription());
        stmt.setString(ndx++, bu.getPackNoteNumberPrefix());
        stmt.setLong(ndx++, bu.getDivision().getID());
        stmt.setLong(ndx++, bu.getRegion().getID());
        stmt.setLong(ndx++, sysUserID);
        // Each save overwrites the user and timestamp columns with the current user and time, the
        // same pair create writes.
        stmt.setTimestamp(ndx++, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setLong(ndx++, bu.getPlant().getID());

        // Unlike create, empty prefixes are not converted to NULL here.
        stmt.setString(ndx++, bu.getWeighingTicketNumberPrefix());
        stmt.setString(ndx++, bu.getConsignmentNoteNumberPrefix());
        stmt.setString(ndx++, bu.getInvoiceNumberPrefix());
        stmt.setString(ndx++, bu.getStatementNumberPrefix());
        stmt.setString(ndx++, bu.getSoilTicketNumberPrefix());
        stmt.setString(ndx++, bu.getRemitBatchNumberPrefix());
        stmt.setString(ndx++, bu.getContactMgrNumberPrefix());
        stmt.setString(ndx++, bu.getWorkOrderNumberPrefix());
        stmt.setString(ndx++, bu.getPurchaseOrderNumberPrefix());

        stmt.setByte(ndx++, bu.getPackNoteNumberLength());
        stmt.setByte(ndx++, bu.getWeighingTicketNumberLength());
        stmt.setByte(ndx++, bu.getConsignmentNoteNumberLength());
        stmt.setByte(ndx++, bu.getInvoiceNumberLength());
        stmt.setByte(ndx++, bu.getStatementNumberLength());
        stmt.setByte(ndx++, bu.getSoilTicketNumberLength());
        stmt.setByte(ndx++, bu.getRemitBatchNumberLength());
        stmt.setByte(ndx++, bu.getContactMgrNumberLength());
        stmt.setByte(ndx++, bu.getWorkOrderNumberLength());
        stmt.setByte(ndx++, bu.getPurchaseOrderNumberLength());

        stmt.setLong(ndx++, bu.getILNNumber());
        stmt.setString(ndx++, bu.getStatusBarColor());
        stmt.setString(ndx++, bu.getVatNumber());
        stmt.setString(ndx++, bu.getInternalVatNumber());

        if (bu.getLabelLayoutActiveStock() != null) {
            stmt.setLong(ndx++, bu.getLabelLayoutActiveStock().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }
        stmt.setString(ndx++, bu.getCurrentBatchNo());

        stmt.setString(ndx++, bu.getClientDelNoteNumberPrefix());
        stmt.setByte(ndx++, bu.getClientDelNoteNumberLength());
        stmt.setString(ndx++, bu.getClientInvoiceNumberPrefix());
        stmt.setByte(ndx++, bu.getClientInvoiceNumberLength());
        stmt.setString(ndx++, bu.getProteusLaundryCode());
        stmt.setInt(ndx++, bu.getCreateContactCOG());

        if (bu.getContactCategory() != null) {
            stmt.setLong(ndx++, bu.getContactCategory().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        if (bu.getFollowUpUser() != null) {
            stmt.setLong(ndx++, bu.getFollowUpUser().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        if (bu.getDefaultBankInstitution() != null) {
            stmt.setLong(ndx++, bu.getDefaultBankInstitution().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        stmt.setString(ndx++, bu.getPickListNumberPrefix());
        stmt.setByte(ndx++, bu.getPickListNumberLength());
        stmt.setInt(ndx++, bu.isOrServicingBU() ? 1 : 0);

        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getZipPassword()));

        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpUsername()));
        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpPassword()));
        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpPrimaryAddress()));
        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpSecundaryAddress()));

        stmt.setLong(ndx++, bu.getMerchantId());

        stmt.setString(ndx++, bu.getWebOrderNumberPrefix());
        stmt.setByte(ndx++, bu.getWebOrderNumberLength());

        stmt.setString(ndx++, bu.getWorkOrderReferencePrefix());
        stmt.setByte(ndx++, bu.getWorkOrderReferenceLength());

        stmt.setString(ndx++, bu.getExtInvoicesNumberPrefix());
        stmt.setByte(ndx++, bu.getExtInvoicesNumberLength());

        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getOldPassword()));

        if (bu.getPasswordTimestamp() != null) {
            stmt.setTimestamp(ndx++, bu.getPasswordTimestamp());
        } else {
            stmt.setNull(ndx++, Types.TIMESTAMP);
        }

        stmt.setString(ndx++, bu.getShipmentListNumberPrefix());
        stmt.setByte(ndx++, bu.getShipmentListNumberLength());

        stmt.setString(ndx++, bu.getCleanroomBatchNumberPrefix());
        stmt.setByte(ndx++, bu.getCleanroomBatchNumberLength());

        if (bu.getOrPlantDepartment() != null) {
            stmt.setLong(ndx++, bu.getOrPlantDepartment().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        if (bu.getOrProductionLabelLayout() != null) {
            stmt.setLong(ndx++, bu.getOrProductionLabelLayout().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }
        stmt.setString(ndx++, bu.getDepositLocationORContents());
        if (bu.getORContentsReasonID() > 0) {
            stmt.setLong(ndx++, bu.getORContentsReasonID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }
        stmt.setString(ndx++, bu.getSendingEmailAddress());
        stmt.setString(ndx++, bu.getRecipientEmailAddressNoErros());
        stmt.setString(ndx++, bu.getRecipientEmailAddressFailed());

        if (bu.getLegalEntity() != null) {
            stmt.setLong(ndx++, bu.getLegalEntity().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        if (bu.getBundleSortLabelLayout() != null) {
            stmt.setLong(ndx++, bu.getBundleSortLabelLayout().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        stmt.setString(ndx++, bu.getInvoicePdfTemplate());
        stmt.setDate(ndx++, bu.getInvoicePeriodCloseDate());

        stmt.setString(ndx++, bu.getDepositLocationSterile());
        stmt.setString(ndx++, bu.getDepositLocationNonSterile());

        stmt.setByte(ndx++, bu.getCreditInvoiceLength());
        stmt.setString(ndx++, bu.getCreditInvoicePrefix());
        stmt.setString(ndx++, bu.getCreditInvoiceSeries());

        // where
        stmt.setLong(ndx, obj.getID());

        // Zero updated rows means the ID no longer exists. That case is raised as the handler's
        // NO_DATA_FOUND code, so callers see a missing row instead of a silent no-op.
        int rows = stmt.executeUpdate();
        if (rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    @Override
    protected void actionsAfterStorePO(BusinessUnit obj) throws ServerArchipelException {

        // store activities
        genericStoreAll(obj.getID(), obj.getAllActivities());

        // store stockrooms
        final List<StockRoomServicingBU> stockrooms = obj.getAllStockrooms();
        // A null stockroom list is skipped entirely, which leaves the existing stockroom rows as
        // they are.
        if (stockrooms != null) {
            for (Iterator<StockRoomServicingBU> it = stockrooms.iterator(); it.hasNext();) {
                final StockRoomServicingBU sr = it.next();
                // Stockrooms marked 'U' are deleted and flagged 'I', so the genericStoreAll below
                // inserts them again. The delete must happen before that store, or the reinsert
                // could collide with the old row.
                if (sr.getDbFlag() == 'U') {
                    // updated records are removed and inserted again
                    sr.setDbFlag('I');
                    pdStockRoomServicingBU.removeStockRoomServicingBU(obj.getID(), sr.getID());
                }
            }
            genericStoreAll(obj.getID(), stockrooms);
        }

        // Store or create deliver to bu
        if (hasORS()) {
            // Unlike create, this runs for every unit whenever ORS is enabled, and no
            // self-delivery entry is added.
            storeAllORDeliverToBU(obj);
        }

        // Generate Scrutiny Nominal
        if (hasSCRUTINY()) {
            createScrutinyNominalBU(obj, false);
        }

        // Dialog flex fields
        dialogFlexFieldPDHelper.storeFlexFields(obj, "BusinessUnit");
        // On store, no extra-info object is created. A unit loaded without one leaves its
        // extra-info row untouched.
        if (obj.getBusinessUnitExtraInfo() != null) {
            genericStore(obj.getBusinessUnitExtraInfo(), BusinessUnitExtraInfo.class);
        }
    }

}
