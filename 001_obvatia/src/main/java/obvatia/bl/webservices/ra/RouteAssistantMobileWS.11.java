package obvatia.bl.webservices.ra;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteOrderTransactionProcessing;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.DTOCode;
import obvatia.dto.ra.ContactCauseDTO;
import obvatia.dto.ra.ContactPersonFunctionDTO;
import obvatia.dto.ra.ContactPhraseDTO;
import obvatia.dto.ra.ContactResolutionDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype-scoped Spring service, so each lookup gets a fresh instance and per-instance state
 * such as session and mobileDevice is not shared between callers.
 */
@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

    public ArrayList<ContactCauseDTO> exportAllContactCausesData() {
        final ArrayList<ContactCauseDTO> contactCauseDTOList = new ArrayList<>();
        // If loading fails, the error is swallowed and an empty list is exported. The same pattern
        // is used by the other export methods.
        ArrayList contactCauses = new ArrayList();
        try {
            contactCauses = pdContactCause.getCollection(null);
        } catch (Exception e) {
            //do nothing
        }
        ContactCauseDTO contactCauseDTO = null;
        for (final Iterator it = contactCauses.iterator(); it.hasNext(); ) {

            final ContactCause cc = (ContactCause) it.next();
            contactCauseDTO = new ContactCauseDTO();
            contactCauseDTO.setContactCause_ID(cc.getID());
            contactCauseDTO.setCode(cc.getCode());
            contactCauseDTO.setDefault(cc.isDefaultCause());
            // Descriptions are exported in the current session language.
            contactCauseDTO.setDescription(getDescriptionToExport(cc, session.getCurrentLanguage()));
            contactCauseDTOList.add(contactCauseDTO);
        }

        return contactCauseDTOList;
    }

    public ArrayList<ContactResolutionDTO> exportAllContactResolutionsData() {
        final ArrayList<ContactResolutionDTO> contactResolutionDTOList = new ArrayList<>();
        ArrayList contactResolutions = new ArrayList();
        try {
            contactResolutions = pdContactResolution.getCollection(null);
        } catch (Exception e) {
            //do nothing
        }
        ContactResolutionDTO contactResolutionDTO = null;
        for (final Iterator it = contactResolutions.iterator(); it.hasNext(); ) {

            final ContactResolution cr = (ContactResolution) it.next();
            contactResolutionDTO = new ContactResolutionDTO();
            contactResolutionDTO.setContactResolution_ID(cr.getID());
            contactResolutionDTO.setCode(cr.getCode());
            contactResolutionDTO.setDefault(cr.isDefaultResolution());
            contactResolutionDTO.setDescription(getDescriptionToExport(cr, session.getCurrentLanguage()));
            contactResolutionDTOList.add(contactResolutionDTO);
        }

        return contactResolutionDTOList;
    }

    public ArrayList<ContactPersonFunctionDTO> exportAllContactPersonFunctionsData() {
        final ArrayList<ContactPersonFunctionDTO> contactPersonFunctionsList = new ArrayList<>();
        ArrayList contactPersonFunctions = new ArrayList();
        try {
            contactPersonFunctions = pdContactPersonFunction.getCollection(null);
        } catch (Exception e) {
            //do nothing
        }
        ContactPersonFunctionDTO contactPersonFunctionDTO = null;
        for (final Iterator it = contactPersonFunctions.iterator(); it.hasNext(); ) {

            final ContactPersonFunction cpf = (ContactPersonFunction) it.next();
            contactPersonFunctionDTO = new ContactPersonFunctionDTO();
            contactPersonFunctionDTO.setContactPersonFunction_ID(cpf.getID());
            contactPersonFunctionDTO.setCode(cpf.getCode());
            contactPersonFunctionDTO.setDescription(getDescriptionToExport(cpf, session.getCurrentLanguage()));
            contactPersonFunctionsList.add(contactPersonFunctionDTO);
        }

        return contactPersonFunctionsList;
    }

    public ArrayList<ContactPhraseDTO> exportAllContactPhrasesData() {
        final ArrayList<ContactPhraseDTO> contactPhraseDTOList = new ArrayList<>();
        ArrayList predefinedContactNotes = new ArrayList();
        try {
            predefinedContactNotes = pdPredefinedContactNotes.getCollection(null);
        } catch (Exception e) {
            //do nothing
        }
        ContactPhraseDTO contactPhraseDTO = null;
        for (final Iterator it = predefinedContactNotes.iterator(); it.hasNext(); ) {

            final PredefinedContactNotes pcn = (PredefinedContactNotes) it.next();
            contactPhraseDTO = new ContactPhraseDTO();
            contactPhraseDTO.setContactPhrase_ID(pcn.getID());
            contactPhraseDTO.setPhrase(getDescriptionToExport(pcn, session.getCurrentLanguage()));
            // The sequence number goes with each phrase so the device can order the phrases.
            contactPhraseDTO.setSequencenumber(pcn.getSequenceNumber());
            contactPhraseDTOList.add(contactPhraseDTO);
        }

        return contactPhraseDTOList;
    }

    public void processAllGarmentTransactions(List<TransactionDTO> allGarmentTrans) throws Exception {
        // A null or empty list is not an error. A message is written and nothing is imported.
        if (allGarmentTrans == null || allGarmentTrans.isEmpty()) {
            writeMessage("No Garment Transactions found to import!");
            return;
        }

        // Defaults to 1 when the ACTIVATEREPLACEMENTFLAG setting cannot be read. The error is only
        // logged, so the import still runs.
        int settingActivateReplacementFlag = 1;
        try {
            settingActivateReplacementFlag = getIntSettingValue("ACTIVATEREPLACEMENTFLAG");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting ACTIVATEREPLACEMENTFLAG System setting");
        }

        String msgError = "";
        try {
            ListIterator itGarmentTrans = allGarmentTrans.listIterator();
            TransactionDTO garmentTrans = null;
            writeMessage("START processing Garment Transactions ");
            RouteTransaction masterRoute = null;
            long masterRouteTransactionID = -1;
            while (itGarmentTrans.hasNext()) {
                garmentTrans = (TransactionDTO) itGarmentTrans.next();
                RouteTransaction rt = setInfoRouteTransactionForGarmentProcessing(garmentTrans);
                try {
                    // Type 300 rows are grouped under a master route transaction. The first row of
                    // a group becomes the master, and later rows attach to it while they share the
                    // master's stop or customer link and its NumberValue7.
                    if (rt.getRouteTransactionType().getID() == 300L) {
                        // The master is reloaded lazily from its ID. The row itself is never kept
                        // as the master, so after a new master is created the next type 300 row
                        // loads a fresh copy from storage.
                        masterRoute = createMasterRouteIfNotExists(masterRoute, masterRouteTransactionID);
                        // IDs are compared with ==, so the getID values are primitives here. A
                        // null stop or customer link on either side cannot match on that key. Both
                        // sides must also carry the same NumberValue7, or a new group is started.
                        if (masterRoute != null && ((masterRoute.getStop() != null && rt.getStop() != null && masterRoute.getStop().getID() == rt.getStop().getID())
                                || (masterRoute.getCustomerLink() != null && rt.getCustomerLink() != null && masterRoute.getCustomerLink().getID() == rt.getCustomerLink().getID()))
                                && masterRoute.getNumberValue7() == rt.getNumberValue7()) {
                            rt.setMasterRouteTransaction(masterRoute);
                            pdRouteTransaction.create(rt);
                        } else {
                            // This row starts a new group. It is created first so it has an ID,
                            // then the ID may be swapped for an older master via
                            // setOldMasterRouteTransactionId. The row is then reloaded and stored
                            // pointing at that master.
                            masterRouteTransactionID = pdRouteTransaction.create(rt);
                            masterRouteTransactionID = setOldMasterRouteTransactionId(garmentTrans, masterRouteTransactionID);
                            pdRouteTransaction.load(rt);
                            rt.setMasterRouteTransaction(new RouteTransaction(masterRouteTransactionID));
                            // Clearing the cached master forces the next type 300 row to load the
                            // master from the ID just chosen. Otherwise it would be compared
                            // against the previous group's master.
                            masterRoute = null;
                            pdRouteTransaction.store(rt);
                        }
                    } else {
                        // Wearer transfer (350) is processed before the row is created. Modify
                        // wearer (311) and the replace and loss steps below run after creation, so
                        // those steps can use the stored rt ID.
                        if (rt.getRouteTransactionType().getID() == 350L) {
                            processWearerTransferTransaction(rt);
                        }
                        pdRouteTransaction.create(rt);
                    }

                    if (rt.getRouteTransactionType().getID() == 311L) {
                        processModifyWearerTransaction(rt);
                    }

                    processReplaceWearerInventory(rt);

                    processLossReplaceWearerInventory(rt, settingActivateReplacementFlag);
                } catch (Exception ex) {
                    writeError("Error occurred while creating Garment Transaction for transactiontype " + msgError, ex);
                }
            }
        } catch (RuntimeException re) {
            writeError("Error occurred on upload while processing Garment Transactions. " + msgError, re);
            throw new WebServicesException("999");
        } catch (Exception e) {
            writeError("Error occurred on upload while processing Garment Transactions. " + msgError, e);
            throw new WebServicesException("999");
        } finally {
            writeMessage("END processing Garment Transactions");
        }
    }

    private RouteTransaction createMasterRouteIfNotExists(RouteTransaction masterRoute, long masterRouteTransactionID) throws ServerArchipelException {
        if (masterRouteTransactionID != -1 && masterRoute == null) {
            masterRoute = new RouteTransaction(masterRouteTransactionID);
            pdRouteTransaction.load(masterRoute);
        }
        return masterRoute;
    }

    public long setOldMasterRouteTransactionId(TransactionDTO garmentTrans, long masterRouteTransactionID) throws ServerArchipelException {
        return pdRouteTransaction.getOldMasterRouteTransactionID(garmentTrans, masterRouteTransactionID);
    }

    public RouteTransaction setInfoRouteTransactionForGarmentProcessing(TransactionDTO garmentTrans) throws ServerArchipelException {
        final RouteTransaction rt = new RouteTransaction();
        rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType()));
        pdRouteTransactionType.load(rt.getRouteTransactionType());
        final LocalDateTime nowTS = LocalDateTime.now();
        // Approved at once by the system user when the type needs no manual approval, when an
        // inventory line has a loss adjust, or when it is a replace wearer inventory transaction.
        // Otherwise the status is left at 0, pending.
        if (!rt.getRouteTransactionType().isApproveManually_YN() || hasInvLineLossAdjust(garmentTrans)
                || isReplaceWearerIventory(rt)) {
            rt.setApprovalStatus(1);
            rt.setApprovalTimestamp(nowTS);
            rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
        } else {
            rt.setApprovalStatus(0);
        }
        rt.setRouteControl(new RouteControl(garmentTrans.getRouteID()));
        rt.setMobileDevice(mobileDevice);
        // Presence is tested on getStopDtoID, but the Stop is built from getStopID.
        if (garmentTrans.getStopDtoID() != null) {
            rt.setStop(new Stop(garmentTrans.getStopID()));
        }
        // Transfer rows (350) keep the device's creating user and a server timestamp. All other
        // types get the first active product list for the customer instead.
        if (rt.getRouteTransactionType().getID() == 350L) {
            rt.setSystemUserID(garmentTrans.getCreationSystemUserID());
            rt.setTimestamp(new Timestamp(System.currentTimeMillis()));
        } else {
            rt.setPlpc(determineFirstActiveProductListPerCustomer(garmentTrans));
        }
        // IDs that are null or not positive leave the link unset, not pointing at a record with ID
        // 0.
        if (garmentTrans.getCustomerID() != null && garmentTrans.getCustomerID() > 0l) {
            rt.setCustomerLink(new CustomerLink(garmentTrans.getCustomerID()));
        }
        if (garmentTrans.getWearerID() != null && garmentTrans.getWearerID() > 0l) {
            rt.setWearer(new Wearer(garmentTrans.getWearerID()));
        }
        if (garmentTrans.getWearerInvID() != null && garmentTrans.getWearerInvID() > 0l) {
            rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID()));
        }
        if (garmentTrans.getReasonCodeID() != null && garmentTrans.getReasonCodeID() > 0l) {
            rt.setReasonCode(new ReasonCode(garmentTrans.getReasonCodeID()));
        }

        rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
        rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(garmentTrans.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
        rt.setImportedTimestamp(nowTS);
        rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());
        setRouteTransactionValueInfo(garmentTrans, rt);
        return rt;
    }

    /**
     * Copies only the non-null device values, so fields the device left empty keep whatever rt
     * already holds.
     */
    public void setRouteTransactionValueInfo(TransactionDTO garmentTrans, RouteTransaction rt) {
        //DateValue1
        if (garmentTrans.getLongDate1() != null) {
            // Only type 350 keeps the time of day from LongDate1. Every other type is converted
            // without time.
            rt.setDateValue1(((garmentTrans.getType()) == 350 ? ABSMobileUtils.fromLongToLocalDateTimeForMobile(garmentTrans.getLongDate1(), MobileAppCode.RA, getRAVersion())
                    : ABSMobileUtils.fromLongToLocalDateTimeNoTimeForMobile(garmentTrans.getLongDate1(), MobileAppCode.RA, getRAVersion())));
        }
        //DateValue2
        if (garmentTrans.getLongDate2() != null) {
            // LongDate2 values 20991231 and 20991131 are read as open-ended and mapped to the ABS
            // maximum date, not converted. For example, 20991231 becomes getABSMaxLocalDateTime().
            rt.setDateValue2((((garmentTrans.getLongDate2() != 20991231 && garmentTrans.getLongDate2() != 20991131) ? ABSMobileUtils.fromLongToLocalDateTimeNoTimeForMobile(garmentTrans.getLongDate2(), MobileAppCode.RA, getRAVersion()) : ABSDateUtils.getABSMaxLocalDateTime())));
        }
        //NUMBERVALUES
        setNumberValuesForRouteTransactionValueInfo(garmentTrans, rt);
        //STRINGVALUES
        if (garmentTrans.getString1() != null) {
            rt.setStringValue1(garmentTrans.getString1());
        }
        if (garmentTrans.getString2() != null) {
            rt.setStringValue2(garmentTrans.getString2());
        }
        if (garmentTrans.getString3() != null) {
            rt.setStringValue3(garmentTrans.getString3());
        }
        if (garmentTrans.getString4() != null) {
            rt.setStringValue4(garmentTrans.getString4());
        }
        if (garmentTrans.getString5() != null) {
            rt.setStringValue5(garmentTrans.getString5());
        }
        if (garmentTrans.getString5() != null) {
            rt.setStringValue5(garmentTrans.getString5());
        }
        if (garmentTrans.getString6() != null) {
            rt.setStringValue6(garmentTrans.getString6());
        }
        if (garmentTrans.getString7() != null) {
            rt.setStringValue7(garmentTrans.getString7());
        }
        if (garmentTrans.getString8() != null) {
            rt.setStringValue8(garmentTrans.getString8());
        }
        if (garmentTrans.getString9() != null) {
            rt.setStringValue9(garmentTrans.getString9());
        }
        if (garmentTrans.getString10() != null) {
            rt.setStringValue10(garmentTrans.getString10());
        }
        //DOUBLE VALUES
        setDoubleValuesForRouteTransaction(garmentTrans, rt);
    }

    public void setNumberValuesForRouteTransactionValueInfo(TransactionDTO garmentTrans, RouteTransaction rt) {
        if (garmentTrans.getLong1() != null) {
            rt.setNumberValue1(garmentTrans.getLong1());
        }
        if (garmentTrans.getLong2() != null) {
            rt.setNumberValue2(garmentTrans.getLong2());
        }
        if (garmentTrans.getLong3() != null) {
            rt.setNumberValue3(garmentTrans.getLong3());
        }
        if (garmentTrans.getLong4() != null) {
            rt.setNumberValue4(garmentTrans.getLong4());
        }
        if (garmentTrans.getLong5() != null) {
            rt.setNumberValue5(garmentTrans.getLong5());
        }
        if (garmentTrans.getLong6() != null) {
            rt.setNumberValue6(garmentTrans.getLong6());
        }
        if (garmentTrans.getLong7() != null) {
            rt.setNumberValue7(garmentTrans.getLong7());
        }
        if (garmentTrans.getLong8() != null) {
            rt.setNumberValue8(garmentTrans.getLong8());
        }
        if (garmentTrans.getLong9() != null) {
            rt.setNumberValue9(garmentTrans.getLong9());
        }
        if (garmentTrans.getLong10() != null) {
            rt.setNumberValue10(garmentTrans.getLong10());
        }
        if (garmentTrans.getLong11() != null) {
            rt.setNumberValue11(garmentTrans.getLong11());
        }

    }

    public void setDoubleValuesForRouteTransaction(TransactionDTO garmentTrans, RouteTransaction rt) {
        if (garmentTrans.getDouble1() != null) {
            rt.setDoubleValue1(garmentTrans.getDouble1());
        }
        if (garmentTrans.getDouble2() != null) {
            rt.setDoubleValue2(garmentTrans.getDouble2());
        }
        if (garmentTrans.getDouble3() != null) {
            rt.setDoubleValue3(garmentTrans.getDouble3());
        }
        if (garmentTrans.getDouble4() != null) {
            rt.setDoubleValue4(garmentTrans.getDouble4());
        }
        if (garmentTrans.getDouble5() != null) {
            rt.setDoubleValue5(garmentTrans.getDouble5());
        }
        if (garmentTrans.getDouble6() != null) {
            rt.setDoubleValue6(garmentTrans.getDouble6());
        }
        if (garmentTrans.getDouble7() != null) {
            rt.setDoubleValue7(garmentTrans.getDouble7());
        }
        if (garmentTrans.getDouble8() != null) {
            rt.setDoubleValue8(garmentTrans.getDouble8());
        }
        if (garmentTrans.getDouble9() != null) {
            rt.setDoubleValue9(garmentTrans.getDouble9());
        }
        if (garmentTrans.getDouble10() != null) {
            rt.setDoubleValue10(garmentTrans.getDouble10());
        }
    }

    private void processReplaceWearerInventory(RouteTransaction rt) throws ServerArchipelException {
        if (rt.getRouteTransactionType().getID() != 312L) {
            return;
        }

        // This step only runs for type 312. It assumes rt has a wearer inventory, because getID is
        // called on it with no null check. The scanned unique items linked to that inventory drive
        // the replacement.
        List<DTOCode> allScannedICodes = pdUniqueItemNonPool.getAllPrimaryIdsLinkedToWearerInventory(rt.getWearerInventory().getID());
        if (allScannedICodes.isEmpty()) {
            writeMessage("No Garment Replace Transactions found to import!", 1);
            return;
        }

        // NumberValue1 is the quantity to replace. For example, with NumberValue1 = 2 and 5
        // scanned items, the first 2 codes are replaced and the other 3 are flagged for return.
        final List<String> scannedICodes = getScannedCodesToReplaceAndMarkForReturnExtraItems(rt, allScannedICodes);

        final List<RouteTransaction> rtList = new ArrayList<>();
        // Each scanned code gets its own in-memory type 801 transaction with quantity 1. These are
        // passed to processing and never created here.
        scannedICodes.forEach(idCode -> rtList.add(createTempGarmentReplTrans(rt, idCode)));

        // The parent 312 row is marked processed only if every scan succeeded. A single failure
        // marks the whole row as an error.
        if (processReplaceAllScansLinkedToWearerInv(rtList)) {
            pdRouteTransaction.updateRouteContractTransactionStatusAsProcessed(rt.getID(), -1L);
        } else {
            pdRouteTransaction.updateRouteTransactionStatusAsError(rt.getID(), null);
        }
    }

    private List<String> getScannedCodesToReplaceAndMarkForReturnExtraItems(RouteTransaction rt, List<DTOCode> allScannedICodes) throws ServerArchipelException {
        List<String> scannedICodes;

        // Selection by limit and skip follows list order, so the order returned by
        // getAllPrimaryIdsLinkedToWearerInventory decides which items are kept and which are
        // returned.
        if (rt.getNumberValue1() < allScannedICodes.size()) {//Mark extra quantity for return
            markExtraItemsForReturn(rt, allScannedICodes);
            scannedICodes = allScannedICodes.stream().limit(rt.getNumberValue1()).map(o -> o.getCode()).collect(Collectors.toList());
        } else {
            scannedICodes = allScannedICodes.stream().map(o -> o.getCode()).collect(Collectors.toList());
        }
        return scannedICodes;
    }

    private void markExtraItemsForReturn(RouteTransaction rt, List<DTOCode> allScannedICodes) throws ServerArchipelException {
        final List<Long> uisToBeReturned = allScannedICodes.stream().skip(rt.getNumberValue1()).map(o -> o.getID()).collect(Collectors.toList());

        for (long uiId : uisToBeReturned) {
            createReturnFlag(uiId);
        }
    }

    private void createReturnFlag(long uiId) throws ServerArchipelException {
        // Auto flag 4 is used as the return-to-stock flag. If it is not configured, the item is
        // left unflagged and only a message is written.
        final Flag automaticFlagReturnToStock = appServerCache.getAutoFlag(4);
        if (automaticFlagReturnToStock == null) {
            writeMessage("No Automatic Flag for AUTOMATICFLAG_REPLACEMENT was found!", 1);
            return;
        }

        UniqueItemFlag uif = new UniqueItemFlag(automaticFlagReturnToStock.getID());
        uif.setUniqueItemID(uiId);
        // The flag starts on today's server date.
        uif.setStartDate(new java.sql.Date(System.currentTimeMillis()));

        pdUniqueItemFlag.create(uif);
    }

    private RouteTransaction createTempGarmentReplTrans(RouteTransaction rt, String scannedIdCode) {
        final RouteTransaction tempGarmReplTransaction = new RouteTransaction();
        tempGarmReplTransaction.setRouteTransactionType(new RouteTransactionType(801L));
        tempGarmReplTransaction.setApprovalStatus(1);
        tempGarmReplTransaction.setNumberValue1(1L);
        tempGarmReplTransaction.setRouteControl(rt.getRouteControl());
        tempGarmReplTransaction.setMobileDevice(mobileDevice);
        tempGarmReplTransaction.setStop(rt.getStop());
        tempGarmReplTransaction.setWearer(rt.getWearer());
        tempGarmReplTransaction.setWearerInventory(rt.getWearerInventory());
        tempGarmReplTransaction.setCreationSystemUserID(rt.getCreationSystemUserID());
        tempGarmReplTransaction.setPdaCreationTimestamp(rt.getPdaCreationTimestamp());
        tempGarmReplTransaction.setImportedTimestamp(rt.getImportedTimestamp());
        tempGarmReplTransaction.setDeviceTransaction_ID(rt.getDeviceTransaction_ID());
        tempGarmReplTransaction.setReasonCode(rt.getReasonCode());
        tempGarmReplTransaction.setStringValue1(scannedIdCode);
        // The parent's StringValue6 and StringValue7 are carried into StringValue2 and
        // StringValue4 of the temporary transaction.
        tempGarmReplTransaction.setStringValue2(rt.getStringValue6());

        tempGarmReplTransaction.setStringValue4(rt.getStringValue7());
        return tempGarmReplTransaction;
    }

    private boolean processReplaceAllScansLinkedToWearerInv(List<RouteTransaction> allGarmentReplaceTrans) throws ServerArchipelException {
        RouteOrderTransactionProcessing routeOrderTransProcessing = Main.getBean(RouteOrderTransactionProcessing.class);
        String msgProcessingScanGarment;
        boolean processedOK = true;
        for (RouteTransaction rt : allGarmentReplaceTrans) {
            // This reads the field settingActivateReplacementFlag, not the local value read at the
            // start of processAllGarmentTransactions.
            msgProcessingScanGarment = routeOrderTransProcessing.processScanGarmentReplaceTrans(rt, settingActivateReplacementFlag, null, null, null, false);

            // An empty message means success. Any other text is logged and makes the result false,
            // but the remaining scans are still processed.
            if (!msgProcessingScanGarment.equals("")) {
                writeError(msgProcessingScanGarment);
                processedOK = false;
            }
        }
        return processedOK;
    }

}
