package obvatia.bl.webservices.ra;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.ScanService;
import obvatia.dto.ra.DeliveryNoteDTO;
import obvatia.dto.ra.DistributionPointDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.RouteDownloadedDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

  /**
   * Imports the soil and garment delivery scans sent by a mobile device, grouped per stop, then
   * exports the on-site scan PDF and mail for the stops that had work.
   */
  public void processAllGarmentSoilAndDeliveryTransactions(
    List<TransactionDTO> allSoilAndDeliveryTrans,
    String mobileDeviceCode,
    RAMobileGarmentDeliveryScan raMobileDeliveryScan)
    throws Exception {
    // A null or empty list only logs a message; no scans are processed and no mail is sent.
    if (allSoilAndDeliveryTrans != null && !allSoilAndDeliveryTrans.isEmpty()) {
      if (session.getCurrentBusinessUnit() != null) {
        session.getCurrentBusinessUnit().setPlant(this.plant);
      }
      ScanService scanService = Main.getBean(ScanService.class);

      Map allSoilTransHMPerStop = new HashMap();
      Map<Long, List<TransactionDTO>> allDeliveryTransactions = new HashMap<>();

      groupTransactionsPerStopID(
        allSoilAndDeliveryTrans,
        allSoilTransHMPerStop,
        allDeliveryTransactions);

      Iterator itHash = allSoilTransHMPerStop.entrySet().iterator();
      Map.Entry pairsHash = null;
      long stopID = -1;
      List soilScansListPerStopList = null;
      Map<Long, Integer> sendMail = new HashMap<>();

      while (itHash.hasNext()) {
        pairsHash = (Map.Entry) itHash.next();
        stopID = (Long) pairsHash.getKey();
        writeMessage("Onsite Soil Scan for stopID " + stopID, 6);
        soilScansListPerStopList = (List) pairsHash.getValue();

        ListIterator<TransactionDTO> itTransPerStopList = soilScansListPerStopList.listIterator();
        TransactionDTO transaction = null;
        ArrayList soilScans = new ArrayList();
        while (itTransPerStopList.hasNext()) {
          transaction = itTransPerStopList.next();
          // A soil scan whose string1 is already recorded as processed for this stop is skipped
          // and logged, so a resent batch does not create duplicate soil scans.
          if (!pdScan.isPDASoilTransactionProcessed(
            stopID,
            transaction.getString1())) {
            // Each soil scan is passed on as a two-element list: the scan code, then its creation
            // timestamp, in that order.
            ArrayList soilScanValues = new ArrayList();
            soilScanValues.add(transaction.getString1());
            soilScanValues.add(transaction.getCreationTimestamp());
            soilScans.add(soilScanValues);
          } else {
            writeError(
              "Transaction was already processed for on site soil scan with ID "
                + transaction.getString1());
          }
        }
        try {
          // A stop is marked for mail only when processOnSiteScans returns true; a
          // ServerArchipelException is logged and the loop moves on to the next stop.
          if (soilScans != null
            && scanService.processOnSiteScans(
            raLog,
            soilScans,
            stopID,
            mobileDeviceCode,
            this.getRAVersion())) {
            sendMail.put(stopID, 1);
          }
        } catch (ServerArchipelException sae) {
          writeError("Error while processing on site soil scans." + sae);
        }
      }

      // Delivery scans are processed between startLogging and stopLogging on the delivery scanner;
      // an exception thrown inside the loop skips stopLogging and the mail export.
      raMobileDeliveryScan.startLogging();
      for (Map.Entry<Long, List<TransactionDTO>> entry : allDeliveryTransactions.entrySet()) {
        writeMessage(
          "Onsite Garment Delivery for stopID " + entry.getKey(),
          6);
        Stop stop = pdStop.getStopForGarmentDeliveryLogging(entry.getKey());

        for (TransactionDTO transaction : entry.getValue()) {
          raMobileDeliveryScan.processGarmentDeliveryTransaction(
            transaction,
            stop,
            raMobileDeliveryScan.versionPDA);
        }
        // The value tells the mail export what each stop had: 1 soil only, 2 delivery only, 3
        // both.
        sendMail.put(
          entry.getKey(),
          sendMail.containsKey(entry.getKey()) ? 3 : 2);
      }
      raMobileDeliveryScan.stopLogging();
      scanService.exportOnSiteScansPDFAndSendMail(raLog, sendMail);
    } else {
      writeMessage(
        "No Garment Soil or Delivery Scan Transactions found to import!",
        1);
    }
  }

  /**
   * Splits the incoming transactions into two maps keyed by stop ID, keeping the arrival order of
   * the transactions within each stop.
   */
  private void groupTransactionsPerStopID(
    List<TransactionDTO> allSoilAndDeliveryTrans,
    Map allSoilTransHMPerStop,
    Map<Long, List<TransactionDTO>> allDeliveryTransactions) {
    List soilScanTransactionsPerStop;
    List<TransactionDTO> deliveryScans;
    for (TransactionDTO transaction : allSoilAndDeliveryTrans) {
      // type 808 marks a garment delivery scan, everything else is a soil scan
      if (transaction.getType().intValue() == 808) {
        deliveryScans = allDeliveryTransactions.get(transaction.getStopID());
        if (deliveryScans == null) {
          deliveryScans = new ArrayList<>();
        }
        deliveryScans.add(transaction);
        // The put is needed because a new list is only created locally when the stop has no entry
        // yet.
        allDeliveryTransactions.put(transaction.getStopID(), deliveryScans);
      } else {
        soilScanTransactionsPerStop = (ArrayList) allSoilTransHMPerStop.get(transaction.getStopID());
        if (soilScanTransactionsPerStop == null) {
          soilScanTransactionsPerStop = new ArrayList();
        }
        soilScanTransactionsPerStop.add(transaction);
        allSoilTransHMPerStop.put(transaction.getStopID(), soilScanTransactionsPerStop);
      }
    }
  }

  /**
   * Marks the downloaded routes and their virtual route controls as exported to the device and
   * returns "OK"; any failure is logged and rethrown.
   */
  public String markRoutesAsExportedToPDA(
    String appVersion,
    String operationName,
    String mobileUser,
    String plantCode,
    String mobileDeviceCode,
    List<RouteDownloadedDTO> routesList)
    throws Exception {
    Timestamp today = null;
    try {
      validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);

      writeMessage("");
      writeMessage(
        "START markRoutesAsExportedToPDA for user " + mobileUser
          + " from plant " + plantCode
          + " mobile device " + mobileDeviceCode);

      writeMessage("RA version:" + appVersion);
      if (debugLevel >= 6) {
        writeDebug("Received Routes List To be marked as expoted:");
        for (RouteDownloadedDTO itTrans : routesList) {
          writeDebug(itTrans.toString());
        }
      }

      getRaLog().setLoggingRouteControlId(true);
      StringBuilder sbRouteControls = new StringBuilder();
      int index = 1;
      for (ListIterator it = routesList.listIterator(); it.hasNext();) {
        RouteDownloadedDTO routeDown = (RouteDownloadedDTO) it.next();
        setLogRouteControlID(routeDown.getRouteID());
        // IDs are joined with ", " except after the last route, e.g. routes 5 and 7 give "5, 7";
        // virtual route control IDs are appended after their route with a bare comma, e.g. "5,12,
        // 7".
        ABSStringUtils.concatenateStringsToStringBuilder(
          sbRouteControls,
          new String[]{String.valueOf(routeDown.getRouteID()),
            ((index == routesList.size()) ? "" : ", ")});
        List<Long> virtualRoutesControlsList =
          pdRouteControl.getVirtualRouteControlsIDsList(
          routeDown.getRouteID());
        for (Long l : virtualRoutesControlsList) {
          long virtualRouteControlID = l;
          ABSStringUtils.concatenateStringsToStringBuilder(
            sbRouteControls,
            new String[]{"," + virtualRouteControlID});
        }
        index++;
      }

      // All collected route control IDs, real and virtual, are set to pocket PC status 1 in one
      // call using the joined ID string.
      pdRouteControl.updateRouteControlPocketPcStatus(sbRouteControls.
        toString(), 1);
      writeMessage("RouteControl with ID's: " + sbRouteControls.toString()
        + " successfully downloaded and marked as exported to PDA.");

      return "OK";

    } catch (Exception ex) {
      // A WebServicesException is logged twice, the first time with its error code.
      if (ex instanceof WebServicesException) {
        writeError(
          "Error markRoutesAsExportedToPDA " + ((WebServicesException) ex).
          getErrorCode() + ex.getMessage(), ex);
      }
      writeError("Error markRoutesAsExportedToPDA " + ex.getMessage(), ex);
      throw ex;
    } finally {
      today = new java.sql.Timestamp(System.currentTimeMillis());
      writeMessage("END markRoutesAsExportedToPDA " + sdftLogUS.format(today));
      // The finally block closes raLog on success and on failure, so the log of this request is
      // always ended here.
      if (raLog != null) {
        raLog.close();
      }
    }
  }

  /**
   * A null or empty customer list returns an empty list without a query; any error during export
   * is logged and returns the DTOs built so far.
   */
  public List<DistributionPointDTO> exportAllDistributionPointData(
    List<Long> customerIDList) {
    List<DistributionPointDTO> distributionPointList = new ArrayList<>();
    if (customerIDList == null || customerIDList.isEmpty()) {
      return distributionPointList;
    }
    try {
      List<DistributionPoint> distributionPoints = pdDistributionPoint.
        getAllDistributionPointsForCustomer(customerIDList);
      DistributionPointDTO dpDTO = null;
      for (DistributionPoint dp : distributionPoints) {
        dpDTO = new DistributionPointDTO();
        dpDTO.setDistributionPointID(dp.getID());
        dpDTO.setCustomerID(dp.getDepartment().getCustomer().getID());
        dpDTO.setDistributionPointNumber(dp.getDistributionPointNumber());
        dpDTO.setDistributionPointDescription(dp.getDescription());
        dpDTO.setDepartmentID(dp.getDepartment().getID());
        dpDTO.setDeliveryPointID(dp.getDeliveryPoint().getID());
        dpDTO.setPovBarcode(dp.getProofOfVisitBarcode());
        dpDTO.setDriverInstruction(dp.getDriverInstruction());
        dpDTO.setActiveYn(dp.isActive());
        distributionPointList.add(dpDTO);
      }
    } catch (Exception e) {
      writeError(e.getMessage(), e);
    }

    return distributionPointList;
  }

  /**
   * Errors are logged and the notes converted before the failure are still returned.
   */
  public ArrayList<DeliveryNoteDTO> exportAllDeliveryNotesPerStop(Stop stop) {
    ArrayList<DeliveryNoteDTO> deliveryNoteList = new ArrayList<>();
    try {
      ArrayList<PackingNote> deliveryNotes = pdPackingNote.
        getPackingNotesForStop(stop);
      DeliveryNoteDTO dnDTO = null;
      for (PackingNote pn : deliveryNotes) {
        dnDTO = new DeliveryNoteDTO();
        dnDTO.setDeliveryNoteID(pn.getID());
        dnDTO.setStopID(stop.getID());
        dnDTO.setNoteNumber(pn.getNoteNumber());
        dnDTO.setDistributionPointID(pn.getDistributionPoint().getID());
        dnDTO.setOrigin(pn.getOrigin());
        dnDTO.setDeliveryIdCode(pn.getReferenceNumber());
        dnDTO.setNumberOfColli(pn.getNumberOfColli());
        deliveryNoteList.add(dnDTO);
      }
    } catch (Exception e) {
      writeError(e.getMessage(), e);
    }

    return deliveryNoteList;
  }

  /**
   * Turns unprocessed signature capture transactions into stop signatures; an empty ID list drops
   * the route control filter, so the query then covers every route control.
   */
  private void processStopDeliverySignatureTransaction(
    List<Long> routeControlIDs) {
    ArrayList deliverySignTransactions = null;
    try {
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition(
        "routeTransactionType",
        1,
        Long.valueOf(207L),
        9);
      sc.addCondition(
        "processedStatus",
        1,
        Long.valueOf(0L),
        9);
      if (!routeControlIDs.isEmpty()) {
        sc.addCondition(
          "ROUTECONTROL_ID",
          17,
          routeControlIDs,
          9);
      }
      deliverySignTransactions = pdRouteTransaction.getCollection(sc);
      if (deliverySignTransactions != null
        && !deliverySignTransactions.isEmpty()) {
        Iterator itr = deliverySignTransactions.iterator();
        RouteTransaction delivSignTrans = null;
        while (itr.hasNext()) {
          delivSignTrans = (RouteTransaction) itr.next();
          Stop stop = null;
          stop = delivSignTrans.getStop();
          pdStop.loadInfo(stop);
          long stopID = stop.getID();

          writeMessage(
            "For stop nr " + stop.getStopNumber() + " stopID " + stop.getID()
            + "  process STOP_TRANSACTION_SIGNATURE_CAPTURE transaction!",
            1);

          DeliverySignature deliverySignature = null;
          InternalImage signature = null;
          if (delivSignTrans.getSignatureImage() != null) {
            signature = new InternalImage();
            signature.setInternalImageSize(
              delivSignTrans.getSignatureImage().length);
            signature.setInternalImageData(delivSignTrans.getSignatureImage());
          }
          // A failing signature does not stop the loop, and the packing notes are still updated
          // below.
          try {
            deliverySignature = new DeliverySignature();
            deliverySignature.setStop(new Stop(stopID));
            deliverySignature.setPersonIdentification(delivSignTrans.
              getStringValue1());
            deliverySignature.setBarcode(null);
            deliverySignature.setScannedYN(false);
            deliverySignature.setScanTimestamp(
              Timestamp.valueOf(delivSignTrans.getPdaCreationTimestamp()));
            deliverySignature.setSignature(signature);

            pdStop.createStopSignature(deliverySignature);
          } catch (Exception ex) {
            writeError("Failed to create or update deliverysignature ", ex);
          }

          // update the delivery signature on the packing notes listed in the transaction
          updatePNDelSignature(delivSignTrans, stopID);
        }
      }
    } catch (Exception e) {
      writeError("Error processing Delivery Signature transaction", e);
    }
  }

  private void updatePNDelSignature(
    RouteTransaction delivSignTrans,
    long stopID) {
    try {
      // StringValue2 holds the packing note list; when it is null or empty no packing note is
      // touched.
      if (delivSignTrans.getStringValue2() != null
        && !delivSignTrans.getStringValue2().isEmpty()) {
        pdPackingNote.updatePackingNoteSignatureForDelNotes(
          stopID,
          delivSignTrans.getStringValue2());
      }
    } catch (Exception ex) {
      writeError(
        "Failed to update packingnote signature delivery for stopID "
        + stopID,
        ex);
    }
  }

  private void processStopChangeGPSCoordinatesTrans(
    RouteTransaction gpsTrans,
    Stop stop,
    long customerID) {
    try {
      DeliveryPoint dp = stop.getDeliveryPoint();

      // Coordinates go to the stop's delivery point when it has one, otherwise to the customer; -1
      // marks the unused key.
      if (dp != null) {
        pdDeliveryPoint.updateGPSCoordinates(dp.getID(), -1L, gpsTrans);
      } else {
        pdDeliveryPoint.updateGPSCoordinates(-1L, customerID, gpsTrans);
      }
      createDeliverySignatureGPS(gpsTrans, stop.getID());
    } catch (Exception e) {
      writeError("Error processing Change GPS coordinates transaction", e);
    }
  }

  private void createDeliverySignatureGPS(
    RouteTransaction gpsTrans,
    long stopID) {
    DeliverySignature ds = null;
    try {
      ds = new DeliverySignature();
      ds.setStop(new Stop(stopID));
      ds.setGpsWidth(gpsTrans.getStringValue1());
      ds.setGpsLength(gpsTrans.getStringValue2());
      // Only the date part of DateValue1 is kept as the GPS time.
      ds.setGpsTime(gpsTrans.getDateValue1().toLocalDate().toString());
      pdStop.createStopSignature(ds);
      writeMessage(
        "Created/Updated deliverysignature stop update GPS for stopID=" + stopID,
        1);
    } catch (Exception ex) {
      writeError("Failed to create or update deliverysignature ", ex);
    }
  }

  /**
   * Each route is loaded and stored on its own, so one failing route is logged without stopping
   * the others.
   */
  private void updateRouteControlsStatus(List<RouteDTO> routeControlDTOList) {
    if (routeControlDTOList == null || routeControlDTOList.isEmpty()) {
      return;
    }
    ListIterator<RouteDTO> itRouteControl =
      routeControlDTOList.listIterator();
    RouteControl routeControl = null;
    RouteDTO routeDTO = null;
    while (itRouteControl.hasNext()) {
      routeDTO = itRouteControl.next();
      routeControl = new RouteControl(routeDTO.getOriginalRouteID());
      try {
        pdRouteControl.loadInfo(routeControl);
        routeControl.setPocketPCStatus(1);
        pdRouteControl.storeInfo(routeControl);
        writeMessage(
          " Route " + routeDTO.getRouteNumber()
          + (hasRouteSorting
          ? "with code " + routeDTO.getRouteCode() : "") + " for "
          + sdftLogUS.format(
            ABSDateUtils.fromLongToDate(
            routeDTO.getDrivingDate()))
          + " successfully downloaded ");
      } catch (Exception e) {
        writeError(
          "Error when update route control for routecontrolID ! " + routeDTO.
          getOriginalRouteID()
          + " error msg" + e.getMessage(),
          e);
      }
    }
  }

  private void setStatusForContainerScanTransactions(
    RouteTransaction routeTrans,
    Timestamp scanDateTime,
    Container container,
    int containerAndroidStay)
    throws ServerArchipelException {
    try {
      pdContainer.loadInfo(container);
      Stay stay = new Stay(
        appServerCache.getStayID(
          2,
          containerAndroidStay,
          session.getLocale()));
      ContainerScan nextContainerScan =
        pdContainerScan.getNextContainerScan(
        Timestamp.valueOf(routeTrans.getPdaCreationTimestamp()),
        container.getPrimaryID());
      // A scan dated before an existing later scan is inserted into the history: the container
      // takes the later scan's previous stay, and that later scan gets this stay as its previous
      // stay.
      if (nextContainerScan != null) {
        container.setPrevStay(nextContainerScan.getPrevStay());
        pdContainerScan.updateNextContainerScan(
          nextContainerScan.getID(), stay.getID());
      } else {
        container.setPrevStay(container.getStay());
      }
      container.setStay(stay);
      container.setStayChangeDate(scanDateTime);
      // Type 213 also moves the container off its distribution point, keeping a link to it as last
      // point and adding the days since the last out scan to the days at customer.
      if (routeTrans.getRouteTransactionType().getID()
        == 213L) {
        if (container.getDistributionPoint() != null) {
          pdDistributionPoint.load(container.getDistributionPoint());
        }
        container.setLastDistributionPoint(
          container.getDistributionPoint() != null
          ? container.getDistributionPoint().makeDistributionPointLink() : null);
        container.setDistributionPoint(null);
        container.setNumberOfDaysAtCustPrev(
          container.getNumberOfDaysAtCustPrev() + ABSDateUtils.
          getNoDaysInBetween(scanDateTime, container.getLastOutScanDate()));
      }
    } catch (Exception e) {
      writeError(
        "Error creating container scan for IDCode "
        + routeTrans.getStringValue1()
        + ", stopID " + routeTrans.getStop().getID());
    }
  }

  private void createContainerScanTransaction(
    RouteTransaction routeTrans,
    long stopID,
    Long packingNoteContainerID,
    Container container,
    long transactionType) {
    try {
      ContainerScan containerScan =
        container.makeScan(session.toUserSession(), transactionType);
      if (container.getLastBusinessUnit() != null) {
        containerScan.setBusinessUnit(new BusinessUnit(container.
          getLastBusinessUnit().getID()));
      } else if (container.getBusinessUnit() != null) {
        containerScan.setBusinessUnit(container.getBusinessUnit());
      }
      containerScan.setScanTimestamp(Timestamp.valueOf(routeTrans.
        getPdaCreationTimestamp()));
      pdContainerScan.create(containerScan);

      ContainerScan lastContainerScan =
        pdContainerScan.getCurrentAndPreviousStay(container.getPrimaryID());
      // Stay and previous stay are copied from the stored history only when it has a previous
      // stay, so a first scan keeps the container's current values.
      if (lastContainerScan.getPrevStay() != null) {
        container.setStay(lastContainerScan.getStay());
      }
      if (lastContainerScan.getPrevStay() != null) {
        container.setPrevStay(lastContainerScan.getPrevStay());
      }
      pdContainer.storeInfo(container);
    } catch (Exception e) {
      if (packingNoteContainerID != null) {
        writeError(
          "Error creating container scan for packingNoteContainerID "
          + packingNoteContainerID
          + ", stopID " + stopID);
      } else {
        writeError(
          "Error creating container scan for IDCode "
          + routeTrans.getStringValue1()
          + ", stopID " + stopID);
      }
    }
  }

  /**
   * Creates a contact from a route transaction and stores the new contact ID in NumberValue11; a
   * null customer or a failing lookup leaves the transaction unchanged.
   */
  private void processAddNewContactMessageTransaction(
    RouteTransaction routeTrans,
    Customer customer,
    SysUserProfile sysUserProfile)
    throws ServerArchipelException {
    if (customer == null) {
      return;
    }

    CustomerLink customerLink = null;
    BusinessUnit defaultBU = null;
    ContactPerson contactPerson = null;
    try {
      customerLink = new CustomerLink(customer.getID());
      defaultBU = pdBusinessUnit.getBusinessUnitCodeAndDesc(customer.
        getDefaultBU().getID());
      contactPerson = new ContactPerson(routeTrans.getNumberValue8());
      pdContactPerson.loadInfo(contactPerson);
    } catch (Exception e) {
      writeError(
        "Error retrieving info for creating contact for customerID" + customer.
        getID(),
        e);
      return;
    }

    try {
      Contact contact = new Contact();
      contact.setCustomerLink(customerLink);
      contact.setBusinessUnit(defaultBU);
      contact.setContactCategory(
        new ContactCategory(routeTrans.getNumberValue2()));
      contact.setSystemUserID(routeTrans.getSystemUserID());
      contact.setNewDate(routeTrans.getTimestamp());
      // The call number comes from a per business unit sequence whose name ends with the default
      // business unit code.
      contact.setCallNumber(
        pdSYSUser.getSequenceNextVal(
        "SEQ_CONTACTMGR_" + defaultBU.getCode()));
      contact.setInProgressDate(ABSDateUtils.getABSMaxTimestamp());
      contact.setCloseDate(ABSDateUtils.getABSMaxTimestamp());
      contact.setStatus(1);
      if (contactPerson != null) {
        contact.setContactPersonName(contactPerson.getName());
        contact.setContactPerson(contactPerson);
      }
      if (sysUserProfile != null) {
        contact.setCreatedByUser(sysUserProfile);
        contact.setCreatedByUserName(sysUserProfile.getFullName());
      }
      // Type 350 puts NumberValue10 and StringValue2 on a line before the note text in
      // StringValue1.
      contact.setContactNotes(
        (routeTrans.getRouteTransactionType().getID()
        == 350L
        ? routeTrans.getNumberValue10() + " " + routeTrans.getStringValue2()
        + "\n" : "") + routeTrans.getStringValue1());
      contact.setShowOnRouteAssistant(true);
      contact.setPriority(1);
      contact.setStop(routeTrans.getStop());
      contact.setFollowUpByUser(null);
      contact.setFollowUpByUserName(null);
      contact.setFollowUpByRoute(true);
      contact.setFollowUpDate(
        routeTrans.getDateValue1() != null
        ? Timestamp.valueOf(routeTrans.getDateValue1())
        : ABSDateUtils.getABSMaxTimestamp());
      // A positive follow-up time moves the follow-up date to that hour of its own day, also when
      // it is the max timestamp.
      if (contactFollowUpTime > 0) {
        contact.setFollowUpDate(
          getTimestampForContactFollowUp(
          contact.getFollowUpDate(),
          contactFollowUpTime));
      }
      if (routeTrans.getNumberValue3() > 0) {
        contact.setContactCause(
          new ContactCause(routeTrans.getNumberValue3()));
      }
      contact.setLinkContactCustomerList(new ArrayList<>());

      contact.setCheckBeforeRouteStart(this.contactCheckRouteStart);
      contact.setBlockDepartureOnStop(this.contactBlockStopDepart);

      long contactID = pdContact.create(contact);
      routeTrans.setNumberValue11(contactID);
    } catch (Exception e) {
      writeError(
        "Error creating contact for customerID" + customer.getID(),
        e);
    }
  }

  /**
   * Sets the hour of day and keeps the date, minutes and seconds, e.g. 14:25 on a date with 8
   * gives 08:25 that day; null gives null.
   */
  private static Timestamp getTimestampForContactFollowUp(
    Timestamp timestamp,
    int hoursAfterMidnight) {
    if (timestamp == null) {
      return null;
    }
    Calendar cal = ABSCalendar.getInstance();
    cal.setTime(timestamp);
    cal.set(Calendar.HOUR_OF_DAY, hoursAfterMidnight);
    return new java.sql.Timestamp(cal.getTime().getTime());
  }
}
