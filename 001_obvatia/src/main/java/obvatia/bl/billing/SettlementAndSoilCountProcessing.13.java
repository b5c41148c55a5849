package obvatia.bl.billing;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteControlExtraInfo;
import obvatia.dal.billing.IPDVertexBatchControl;
import obvatia.dal.contract.IPDContractPurchaseOrderLine;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject {

  /**
   * Copies the summed invoice totals of a route control onto its own totals.
   * <p>
   * <b>Parameters</b> <br>
   * a routecontrol; nothing is done when it is null.
   */
  public void updateRouteControlTotals(RouteControl routeControl) {
    if (routeControl != null) {
      routeControl.setTotalChargeMinusAdj(routeControl.getSumInvoicesTotalChargeMinusAdj());
      routeControl.setTotalChargePlusAdj(routeControl.getSumInvoicesTotalChargePlusAdj());
      routeControl.setTotalCodMinusAdj(routeControl.getSumInvoicesTotalCODMinusAdj());
      routeControl.setTotalCodPlusAdj(routeControl.getSumInvoicesTotalCODPlusAdj());
      routeControl.setTotalChargePayThisAmnt(routeControl.getSumInvoicesChargePayThisAmnt());
      routeControl.setTotalCodPayThisAmnt(routeControl.getSumInvoicesCODPayThisAmnt());
      routeControl.setTotalChargeUndelivered(routeControl.getSumInvoicesTotalChargeUndelivered());
      routeControl.setTotalCodUndelivered(routeControl.getSumInvoicesTotalCODUndelivered());
      routeControl.setTotalCodDelayed(routeControl.getSumInvoicesTotalCODDelayed());
      // The pre-billed totals are set from their own current values, unlike the other totals,
      // which come from invoice sums.
      routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled());
      routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled());
      routeControl.setTotalChargeCollections(routeControl.getSumInvoicesTotalChargeCollections());
    }
  }

  private DeliveryService deliveryService;

  private IPDRouteControl pdRouteControl;

  private IPDInvoiceHeader pdInvoiceHeader;

  private IPDDistributionPoint pdDistributionPoint;

  private IPDDeliveryVariations pdDeliveryVariations;

  private IPDSizeDefinition pdSizeDefinition;

  private IPDPackingNote pdPackingNote;

  private IPDProductListPerCustomer pdProductListPerCustomer;

  private IPDTransportArticle pdTransportArticle;

  private IPDCustomerActivities pdCustomerActivities;

  private IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;

  private IPDProductConversionCPL pdProductConversionCPL;

  private IPDProductConversion pdProductConversion;

  private IPDVertexBatchControl pdVertexBatchControl;

  private IPDRouteControlExtraInfo pdRouteControlExtraInfo;

  private AppServerCache appServerCache;

  /**
   * Load Contract Purchase Order Line data
   * <p>
   * <b>Parameters</b> <br>
   * contractPOLine <br>
   * contractPOLineList
   */
  protected void loadContractPOLineFromList(ContractPurchaseOrderLine contractPOLine, ArrayList<ContractPurchaseOrderLine> contractPOLineList) throws ServerArchipelException {
    // Lookup relies on the equals of ContractPurchaseOrderLine. A hit copies only price and
    // quantity from the cached entry; a miss loads from the database and caches the passed object
    // itself, so later calls reuse it.
    int contractPOLineIndex = contractPOLineList.indexOf(contractPOLine);

    if (contractPOLineIndex >= 0) {
      ContractPurchaseOrderLine cpoLine = contractPOLineList.get(contractPOLineIndex);
      contractPOLine.setPrice(cpoLine.getPrice());
      contractPOLine.setQuantity(cpoLine.getQuantity());
    } else {
      pdContractPurchaseOrderLine.loadInfo(contractPOLine);
      contractPOLineList.add(contractPOLine);
    }
  }

  /**
   * Creates or stores a copy of the delivery variation for the destination product,
   * size and finishing method when its product is being phased out.
   * <p>
   * <b>Parameters</b> <br>
   * deliveryVariation
   *
   * @throws ServerArchipelException
   */
  protected void checkPhaseOutProductAndCreateDV(DeliveryVariations deliveryVariation) throws ServerArchipelException {
    long phaseOutProdID = pdProductConversionCPL.getPhaseOutConversionProduct(deliveryVariation.getProduct().getID(), deliveryVariation.getSizeDefinition().getID(), deliveryVariation.getFinishingMethod().getID(), deliveryVariation.getDistributionPoint().getID(), deliveryVariation.getDeliveryDate());

    // A result of zero or below means no phase-out conversion applies on the delivery date, so no
    // copy is made.
    if (phaseOutProdID > 0) {
      List<Long> prodSizeFM = pdProductConversion.getPhaseOutDestinationProdSizeFM(deliveryVariation.getProduct().getID(), deliveryVariation.getSizeDefinition().getID(), deliveryVariation.getFinishingMethod().getID(), phaseOutProdID);

      // The destination is used only when exactly three IDs come back, read in order as product,
      // size definition and finishing method; any other count leaves the variation untouched.
      if (prodSizeFM.size() == 3) {
        // The copy keeps every other field of the original, including distribution point and
        // delivery date, so only the product, size and finishing method differ.
        DeliveryVariations dvPhaseOut = (DeliveryVariations) (deliveryVariation.makeCopy());
        dvPhaseOut.setProduct(new Product(prodSizeFM.get(0)));
        dvPhaseOut.setSizeDefinition(new SizeDefinition(prodSizeFM.get(1)));
        dvPhaseOut.setFinishingMethod(new FinishingMethod(prodSizeFM.get(2)));
        pdDeliveryVariations.createOrStoreDV(dvPhaseOut, true);
      }
    }
  }

  /**
   * Builds a single-line correction packing note that reverses the rejected soil count amount,
   * stores it and runs it through delivery processing for the current plant.
   */
  private void createProcessCorrectionTicketForRejects(DeliveryVariations dvSoilCount, SoilHeader soilCount, long customerID, ABSResourceBundle res) throws ServerArchipelException {
    PackingNote pn = createCorrectionTicketForRejects(dvSoilCount, soilCount, customerID, res);
    // The header is built first because line creation reads its delivery date and customer.
    ArrayList<PackingNoteLine> pnl = createCorrectionTicketLineForRejects(dvSoilCount, customerID, pn);
    pn.setAllPackingNoteLines(pnl);
    // The note is stored before processing so that delivery processing works on a persisted note.
    pdPackingNote.create(pn);
    deliveryService.processDeliveryNote(null, pn, getCurrentPlant(), true, false);
  }

  private ArrayList<PackingNoteLine> createCorrectionTicketLineForRejects(DeliveryVariations dvSoilCount, long customerID, PackingNote pn) throws ServerArchipelException {

    ArrayList<PackingNoteLine> pnl = new ArrayList<>(1);
    PackingNoteLine line = new PackingNoteLine();
    line.setDbFlag('I');
    line.setProduct(dvSoilCount.getProduct());
    line.setSizeDefinition(dvSoilCount.getSizeDefinition());
    line.setFinishingMethod(dvSoilCount.getFinishingMethod());
    // The rejected amount is booked as a negative delivery, so a soil count of 12 gives a
    // delivered amount of -12.
    line.setDeliveredAmount(dvSoilCount.getAmount() * -1);

    ArrayList<String> plpcInfo = pdProductListPerCustomer.getCustomDescriptions(dvSoilCount.getSoilCountDate(), dvSoilCount.getProduct().getID(), dvSoilCount.getSizeDefinition().getID(), dvSoilCount.getFinishingMethod().getID(), customerID);

    // When no custom descriptions exist for the exact size, the lookup is repeated with the star
    // size before giving up.
    if (plpcInfo.isEmpty()) {
      //Fall back to the "*" size definition
      long sizeStarID = pdSizeDefinition.getSizeStarID();
      plpcInfo = pdProductListPerCustomer.getCustomDescriptions(dvSoilCount.getSoilCountDate(), dvSoilCount.getProduct().getID(), sizeStarID, dvSoilCount.getFinishingMethod().getID(), customerID);
    }

    // A non-empty result is read as code at index 0 and description at index 1, so it must hold at
    // least two entries.
    if (!plpcInfo.isEmpty()) {
      line.setCustomCode(plpcInfo.get(0));
      line.setCustomDesc(plpcInfo.get(1));
    }

    //set qty for COG if the plpc has billing method 4 and charges washes only for COG.
    Transaction.startCaching(CacheManager.OBJECTS);
    // The lookup uses the note's delivery date and customer, so the packing note header must be
    // fully built before its lines.
    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(pn.getDeliveryDate(), pn.getCustomer().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(), line.getFinishingMethod().getID());
    if (plpc != null) {
      // The COG quantity mirrors the negative delivered amount only for billing method 4 with
      // charge-washes-only-for-COG value 3.
      if ((plpc.getBillingMethod() == 4) && (plpc.getChargeWashesOnlyForCOG() == 3)) {
        line.setDeliveredCogQty(line.getDeliveredAmount());
      }
    }

    line.setPackingNote(pn);
    pnl.add(line);

    return pnl;
  }

  private PackingNote createCorrectionTicketForRejects(DeliveryVariations dvSoilCount, SoilHeader soilCount, long customerID, ABSResourceBundle res) throws ServerArchipelException {
    PackingNote pn = new PackingNote();
    pn.setNoteNumber(pdPackingNote.getNoteNumber(getCurrentBusinessUnit().getCode()));
    pn.setProductionDate(dvSoilCount.getSoilCountDate());
    pn.setDeliveryDate(dvSoilCount.getSoilCountDate());
    pn.setStatus(new Status(appServerCache.getStatusID("PN", "20", getCurrentLocale())));

    pn.setDistributionPoint(dvSoilCount.getDistributionPoint());
    // The distribution point is shared with the soil count variation, so filling in a missing
    // department or customer here also changes that variation.
    if (pn.getDistributionPoint().getDepartment() == null) {
      pn.getDistributionPoint().setDepartment(new Department());
    }
    if (pn.getDistributionPoint().getDepartment().getCustomer() == null) {
      pn.getDistributionPoint().getDepartment().setCustomer(new Customer(customerID));
    }

    pn.setPlantDepartment(ServerSessionMgr.getCurrentSession().getDefaultPlantDepartmentForSession());
    pn.setRemark(res.getString("msgRejection"));
    pn.setReferenceNumber("REJECTION");
    pn.setProcessBU(soilCount.getProcessBusinessUnit());

    ArrayList<BusinessUnit> businessUnitList = pdCustomerActivities.getInternalAndInvBUForProduct(customerID, dvSoilCount.getProduct().getID(), soilCount.getProcessBusinessUnit().getID());
    // When a list is returned, index 0 is the internal processing BU and index 1 the invoice BU;
    // the internal BU is set only when its ID is positive.
    if (businessUnitList != null) {
      BusinessUnit bu = businessUnitList.get(0);
      if (bu.getID() > 0) {
        pn.setInternalProcessingBU(bu);
      }
      pn.setInvoiceBU(businessUnitList.get(1));
    }

    pn.setTransportArticle((TransportArticle) pdTransportArticle.getDefaultTransportArticle());

    long deliveryPointID = pdDistributionPoint.getDeliveryPointForDistributionPoint(dvSoilCount.getDistributionPoint().getID());
    pn.setDeliveryPoint(new DeliveryPoint(deliveryPointID));

    //calculate the route after the packing note fields it is derived from are set
    deliveryService.calculateRouteOnPackingNote(pn);

    pn.setSequenceNumber((byte) 1);
    pn.setOccupancy((short) 100);

    pn.setOrigin(3);
    pn.setOriginalDate(dvSoilCount.getSoilCountDate());
    pn.setEndDateForUse(dvSoilCount.getSoilCountDate());
    // The day number follows the delivery date, which equals the soil count date.
    pn.setDayNumber(ABSDateUtils.getABSDayOfWeek(pn.getDeliveryDate()));

    return pn;
  }

  /**
   * Creates the Vertex tax batch for a route control and updates the tax status of
   * the route control and its invoices.
   * <p>
   * <b>Parameters</b> <br>
   * routeControlID <br>
   * proxyPL - used to log messages. <br>
   * resSettlement - resource bundle for the warning message. <br>
   *
   * @throws ServerArchipelException
   */
  public void generateTaxPostingData(long routeControlID, ProxyCallbackProgressListenerWithLogger proxyPL, ABSResourceBundle resSettlement) throws ServerArchipelException {
    //Only minimal route control info is needed for the tax batch
    RouteControl routeControl = pdRouteControl.getRouteControlMinimalInfoForVertexTax(routeControlID);

    InvoiceLineUtilityBean utility = Main.getBean(InvoiceLineUtilityBean.class);

    long batchID = utility.createVertexBatchAndLines(routeControl, 0, false, proxyPL);
    // Any result of -2 sends the route control to tax status 5, even when it is positive-looking
    // elsewhere. A batch ID of zero or below still counts as success when the route control has no
    // route-only delivery invoices; otherwise it falls to the else branch.
    if ((batchID != -2) && (batchID > 0 || !pdInvoiceHeader.hasRouteOnlyDeliveryInvoices(routeControlID))) {
      pdInvoiceHeader.updateTaxStatusForRouteControlIDBasedOnInvoiceLineExtend(routeControlID);
      pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControlID, "TAXSTATUS", 4, 1);

      // Reached with no batch only when there are no route-only delivery invoices, so the invoices
      // are marked with status 6 and a warning names the route control.
      if (batchID <= 0) {
        proxyPL.setWarningMessage(resSettlement.getString("msgWarningVertexTagGenerateTaxPostingData1") + routeControlID);
        pdInvoiceHeader.updateTaxStatusForRouteControlID(routeControlID, 6, false);
      } else {
        //Store the batch ID in the route control extra info
        pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControlID, "VERTEXPOSTINGBATCHID", batchID, 1);
        pdVertexBatchControl.updateVertexBatchControlStatus(batchID, 1);
        proxyPL.setMessage("Created batch ID: " + batchID);
      }
    } else {
      // Either the batch call returned -2, or no batch was created while route-only delivery
      // invoices exist; route control and invoices both get status 5.
      pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControlID, "TAXSTATUS", 5, 1);
      pdInvoiceHeader.updateTaxStatusForRouteControlID(routeControlID, 5, true);
    }
  }

}
