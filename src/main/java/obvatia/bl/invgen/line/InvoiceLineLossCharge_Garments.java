/*
 * Builds loss-charge invoice lines for items a customer has not returned, on two paths.
 * doGenerateDirectLines handles one product-list-per-customer entry against the old wearer
 * inventories, and doGeneratePeriodicalLines loops over every such entry of the customer. Each
 * wearer inventory gets a subtype from its dates, decrease and replacement flags. Its quantity
 * comes from a percentage-to-quantity map or from circulation figures, and its price from the loss
 * price scaled by depreciation and module percentages. Losses that are not billed are recorded as
 * not-charged lines. Processed-inventory lists in the invoice entities, and loss-line references
 * on each inventory, let later steps skip inventories already handled.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.DTONotChargedPeriodicalInvoiceLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.rent.InvoiceLineRentalChargeForLostGarments;
import obvatia.bl.scan.RouteReturnsProcedures;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSDouble;
import obvatia.util.ABSNumberUtils;

import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every injection or Main.getBean call its own instance, so the per-invoice
 * fields inherited from the base generator (customer, invoiceEntities, settingsAndModules and the
 * rest) are not shared between callers.
 */
@Service
@Scope(value = "prototype")
public class InvoiceLineLossCharge_Garments extends AbstractInvoiceLineGenerator_PLPCbased {
   /**
    * These four codes are the custom code and tax group code of the placeholder lost and damaged
    * lines built near the end of the class.
    */
   public static final String LOST = "LOST";
   public static final String LOST_GARMENT = "LOST_GARMENT";
   public static final String DAMAGED = "DAMAGED";
   public static final String DAMAGED_GARMENT = "DAMAGED_GARMENT";
   /**
    * pdUniqueItem and pdNonUniqueItem are used only to count items carrying given auto flags for
    * one wearer inventory up to a date. The settings manager supplies module switches and named
    * integer settings.
    */
   private IPDUniqueItem pdUniqueItem;
   private IPDNonUniqueItem pdNonUniqueItem;
   private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

   /**
    * Passes line type 9 and subtype 35 to the base class. The same 9 is the type tested through
    * isInvoiceLineTypeDefined and looked up in getInvoiceLineTypes throughout the class.
    */
   InvoiceLineLossCharge_Garments() {
      this(9, 35);
   }

   InvoiceLineLossCharge_Garments(int invoiceLineType, int invoiceLineSubType) {
      super(invoiceLineType, invoiceLineSubType);
   }

   /**
    * Direct-invoice entry for one plpc. Not-charged lines are recorded first, before any of the
    * checks below. Charged lines are built only when line type 9 is defined and one of these
    * holds: the customer is charged for loss, AUSCUSTOM is on, or an insured, uncharged customer
    * needs a warning line. Each matching inventory has its loss-charged quantity reset to zero and
    * is then classified and billed. Inventories that produced a line are removed from the old
    * wearer inventory list, and that list is handed back through reduceDataToProcess.
    */
   @Override
   public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
      // create not charged invoice lines for the case of customer that is not
      // charged for loss charges
      createCustomerNotChargedLossInvoiceLinesForDirectInv(plpc, invoiceHeader);

      // Garment insurance codes 2, 3, 6 and 7 count as loss insurance. The flag is computed once
      // here and reused in the per-inventory test inside the loop.
      boolean hasLossInsurance = hasLossInsurance(customer);

      // an insured customer that is not charged for loss still gets a warning
      // line when the insurance loss warning setting is 1
      boolean needsWarningOnLossLine = !customer.isChargeLossCharge() && settingsAndModules.getInsuranceLossWarningSS() == 1 && hasLossInsurance;
      // Example: a customer not charged for loss, without AUSCUSTOM, insured, with the insurance
      // warning setting at 1, still passes through needsWarningOnLossLine. With that setting at 0
      // the same customer gets nothing below.
      if (custInvGen.isInvoiceLineTypeDefined(9)
            && (customer.isChargeLossCharge() || hasModule(ABSModules.AUSCUSTOM) || needsWarningOnLossLine)) {
         // With merchandise buyout on for this customer, an entry whose allow-return-to-stock
         // value is 4 gets no charged loss lines. The not-charged lines recorded above are kept.
         if (settingsAndModules.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) {
            if (invoiceHeader.getCustomer().getCustomerExtraInfo() != null && invoiceHeader.getCustomer().getCustomerExtraInfo().isMerchandiseBuyoutCharge()) {
               if(plpc.getAllowReturnToStock() == 4)
                  return;
            }
         }
         // wInvLinesDepreciation starts as the very same list object as oldWearerInventories, so
         // removals through its iterator below shrink the old collection directly.
         ArrayList<WearerInventory> oldWearerInventories = (ArrayList<WearerInventory>) custInvGen
               .getInitialCollection(CustomerCollection.OLD_WEARERINV);
         ArrayList<WearerInventory> wInvLinesDepreciation = oldWearerInventories;
         // For clothing depreciation wear out is applicable - but not more than
         // purchase price (checked in depreciation)
         if (plpc.getProduct().getTypeOfMerchandise() == 2 && customer.isDepreciationLossCharge()
               && plpc.getDepreciationLossScheme() != null) {
            // From here on the loop walks a separate list returned by the data layer, so its
            // iterator removals no longer touch oldWearerInventories; the removeAll below has
            // already taken these items out.
            wInvLinesDepreciation = (ArrayList<WearerInventory>) pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(
                  oldWearerInventories, invoiceHeader.getEndDate(), plpc.getDepreciationLossScheme().getID(), plpc);
            // now we have removed all WearerInventories that we will process
            // here from oldWearerInventories
            oldWearerInventories.removeAll(wInvLinesDepreciation);
            // by removing depreciation lines, we have reduced the number of
            // lines to process for loss charges
            custInvGen.reduceDataToProcess(CustomerCollection.OLD_WEARERINV, oldWearerInventories);

         }
         // Either source list can be null; then no lines are built and the second
         // reduceDataToProcess call after the loop is skipped.
         if (wInvLinesDepreciation != null) {
            // An explicit iterator is needed because inventories that produce a line are removed
            // during the walk; removing through the list itself would throw
            // ConcurrentModificationException.
            Iterator it = wInvLinesDepreciation.iterator();
            while (it.hasNext()) {
               WearerInventory wearerInventory = (WearerInventory) it.next();
               // reset the loss charged qty
               wearerInventory.setLossChargedQty(0);
               // basedOnMax marks an inventory with nothing in circulation, a positive maximum and
               // no max-based loss line yet, and only applies when the loss inventory type is 2.
               // Example: circulation 0, maximum 3, no max line gives true. The inventory is then
               // billed even when shouldWIbeInvoicedForLossCharge returns false for it.
               boolean basedOnMax = settingsAndModules.getlossChargeInventoryType() == 2
                     && wearerInventory.getCircInventory() == 0
                     && wearerInventory.getMaxInventory() > 0
                     && wearerInventory.getLossChargeMaxInvoiceLine() == null;

               // Besides the product, size and finishing-method match, billing method 5 is
               // excluded, and an insured customer only passes when the insurance warning setting
               // is 1.
               if ((invoiceLineUtilityBean.lineBelongToPLPC(plpc, wearerInventory.getProduct(),
                     wearerInventory.getSizeDefinition(), wearerInventory.getFinishingMethod())
                     && (shouldWIbeInvoicedForLossCharge(wearerInventory) || basedOnMax)
                     && plpc.getBillingMethod() != 5) && (settingsAndModules.getInsuranceLossWarningSS() == 1 || !hasLossInsurance)) {

                  // Defaults are subtype 1, no inactive date and several loss lines allowed. The
                  // wearer's inactive date is checked before the inventory's. A wearer inactive on
                  // or before the invoice date therefore always yields 35, even if the inventory
                  // is also inactive.
                  Date dateInactive = null;
                  long invoiceLineSubType = 1;
                  boolean canHaveMultipleLossLines = true;
                  if (ABSDateUtils.compareSQLDates(wearerInventory.getWearerEmployment().getWearer().getDateInactive(), invoiceHeader.getInvoiceDate()) <= 0) {
                     // wearer inactive
                     dateInactive = wearerInventory.getWearerEmployment().getWearer().getDateInactive();
                     invoiceLineSubType = 35;
                     canHaveMultipleLossLines = false;
                  } else if (ABSDateUtils.compareSQLDates(wearerInventory.getDateInActive(), invoiceHeader.getInvoiceDate()) <= 0) {
                     // wearer inventory inactive
                     dateInactive = wearerInventory.getDateInActive();
                     // For an inactive inventory, the number of items flagged for replacement
                     // decides the subtype. Example: circulation 3 with 3 flagged items gives 36,
                     // while 2 flagged items gives 34.
                     int billQtyForLossReplacement = getBillQtyForLossReplacement(wearerInventory, invoiceHeader.getInvoiceDate());
                     if(billQtyForLossReplacement >= wearerInventory.getCircInventory())
                        invoiceLineSubType =  36;
                     else
                        invoiceLineSubType =  34;
                     canHaveMultipleLossLines = false;
                  }
                  // The last line number is captured so the check after the branches can tell
                  // whether any line was created. createDirectLossInvoiceLine advances it only
                  // when it actually adds a line.
                  int oldlastLineNumber = invoiceEntities.getLastLineNumber();
                  // Percentage maps take precedence, with the inactive-wearer map ahead of the
                  // inactive-plpc map, and each map entry becomes its own depreciated line. Only
                  // without maps does the code fall through to the decrease and replacement
                  // helpers, or to a single line for inactive cases.
                  if (wearerInventory.getHashLossInactiveWearer() != null
                        && wearerInventory.getHashLossInactiveWearer().size() > 0) {
                     createDirectLossLinePerWearerInventory(plpc, invoiceHeader, wearerInventory, dateInactive,
                           invoiceLineSubType, wearerInventory.getHashLossInactiveWearer());
                  } else if (wearerInventory.getHashLossInactivePLPC() != null
                        && wearerInventory.getHashLossInactivePLPC().size() > 0) {
                     createDirectLossLinePerWearerInventory(plpc, invoiceHeader, wearerInventory, dateInactive,
                           invoiceLineSubType, wearerInventory.getHashLossInactivePLPC());
                  } else if (canHaveMultipleLossLines) { // not inactive, so just check all
                     // first check decrease with stock
                     createLossLineForDecrease (plpc, invoiceHeader, wearerInventory, basedOnMax);

                     // check for held items
                     createLossLineForReplacement(plpc, invoiceHeader, wearerInventory, basedOnMax);
                  } else { // inactive
                        // An inactive wearer or inventory without percentage maps gets a single
                        // line. Its quantity comes from computeBillQtyForLossChargeLine using the
                        // subtype chosen above.
                        createDirectLossLineAndPrintMessage(plpc, invoiceHeader, wearerInventory, dateInactive, invoiceLineSubType);
                  }

                  // A changed line number means at least one line was added, so the inventory is
                  // dropped from the list being walked.
                  if (oldlastLineNumber != invoiceEntities.getLastLineNumber()) {
                     it.remove();
                  }

                  // Registration here covers only the inactive cases, whichever branch above built
                  // their lines. The decrease and replacement helpers register active inventories
                  // themselves.
                  if(!canHaveMultipleLossLines)
                  {
                     updateProcessedInvoiceEntities(wearerInventory, basedOnMax, invoiceLineSubType);
                  }

               }
            }
            // The old list, already shortened by the iterator or by the removeAll above, is handed
            // back once more after the loop.
            custInvGen.reduceDataToProcess(CustomerCollection.OLD_WEARERINV, oldWearerInventories);
         }
      }
   }

   /**
    * Bills items that left through a decrease, only when the decrease inventory is positive. It
    * builds either one line per decrease-map entry or a single line, dated from the decrease flag
    * start date, with subtype 39. Registration as subtype 39 runs even when there is no decrease,
    * and it copies the current loss line into the decrease and dummy references.
    */
   private void createLossLineForDecrease (ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, WearerInventory wearerInventory, boolean basedOnMax) throws ServerArchipelException {
      if(wearerInventory.getDecreaseInventory() > 0)
      {
         // The decrease map, when filled, gives depreciated lines per percentage; otherwise the
         // quantity comes from counting items carrying the decrease flags.
         if (wearerInventory.getHashLossDecreaseInv() != null && wearerInventory.getHashLossDecreaseInv().size() > 0) {
            createDirectLossLinePerWearerInventory(plpc, invoiceHeader, wearerInventory, wearerInventory.getDummyFlagDecreaseStartDate(),
                  39L, wearerInventory.getHashLossDecreaseInv());
         }
         else
         createDirectLossLineAndPrintMessage(plpc, invoiceHeader, wearerInventory, wearerInventory.getDummyFlagDecreaseStartDate(), 39L);
      }
      updateProcessedInvoiceEntities(wearerInventory, basedOnMax, 39L); //because the decrease is also one of the loss item!! 
   }

   /**
    * Bills items flagged for replacement with subtype 36, dated from the replacement flag start
    * date. A start date equal to getABSMaxDate counts as no flag. As in the decrease helper,
    * registration runs whether or not a line was made.
    */
   private void createLossLineForReplacement(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, WearerInventory wearerInventory, boolean basedOnMax) throws ServerArchipelException {
      // only when a replacement flag start date is set
      if(wearerInventory.getDummyFlagStartDate() != null && ABSDateUtils.compareSQLDates(wearerInventory.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) != 0)
      {
         if (wearerInventory.getHashLossReplacement() != null && wearerInventory.getHashLossReplacement().size() > 0) {
            createDirectLossLinePerWearerInventory(plpc, invoiceHeader, wearerInventory, wearerInventory.getDummyFlagStartDate(),
                  36L, wearerInventory.getHashLossReplacement());
         }
         else
            createDirectLossLineAndPrintMessage(plpc, invoiceHeader, wearerInventory, wearerInventory.getDummyFlagStartDate(), 36L);
      }
      updateProcessedInvoiceEntities(wearerInventory, basedOnMax, 36L); //because the replacement is also one of the loss item!! 
   }

   /**
    * Single-line path with depreciation off. The inherited amountToMinus field only fills the
    * percentage slot, which is ignored because useDepreciation is false in every price calculation
    * downstream.
    */
   private void createDirectLossLineAndPrintMessage(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
                                                    WearerInventory wInv, Date dateInactive, long invoiceLineSubType) throws ServerArchipelException {
      custInvGen.writeDebugMessage(4, "CREATE LOSS CHARGE LINES ");
      createDirectLossInvoiceLine(customer, plpc, wInv, computeBillQtyForLossChargeLine(wInv, invoiceLineSubType, invoiceHeader.getInvoiceDate()),
            dateInactive, invoiceHeader, taxGroup, custSpecChargeAmounts, invoiceLineSubType, false, amountToMinus);
   }

   /**
    * Records a processed inventory in the lists that the periodical path filters against.
    * Max-based inventories go to their own list instead of the list for 33, 34 and 35. Subtypes 39
    * and 36 are recorded regardless of basedOnMax, and both copy the inventory's current loss line
    * into the dummy reference, which the periodical filters treat as a lock.
    */
   private void updateProcessedInvoiceEntities(WearerInventory wInv, boolean basedOnMax, long invoiceLineSubType) {
      // the list contains the wearer inventories that have been processed
      if (basedOnMax)
         invoiceEntities.getProcessedInvoiceEntities().getProcessedLossWearerInventoriesBasedOnMax().add(wInv);
      else if (invoiceLineSubType == 33L || invoiceLineSubType == 34L
            || invoiceLineSubType == 35L) {
         invoiceEntities.getProcessedInvoiceEntities().getProcessedLossWearerInventories().add(wInv);
      }
      if (invoiceLineSubType == 39L)
      {
         invoiceEntities.getProcessedInvoiceEntities().getProcessedLossDecreaseWearerInventories().add(wInv);
         // The loss line reference is set only for extended lines, so it can still be null here.
         // The copies are then null too, and no lock is set.
         wInv.setDecreaseLossChargeInvoiceLine(wInv.getLossChargeInvoiceLine());
         //Now it's a kind of locking flag.
         wInv.setDummyLossChargeInvoiceLine(wInv.getLossChargeInvoiceLine());
      }
      if (invoiceLineSubType == 36L)
      {
         invoiceEntities.getProcessedInvoiceEntities().getProcessedLossWearerInventoriesR().add(wInv);
         //Now it's a kind of locking flag.
         wInv.setDummyLossChargeInvoiceLine(wInv.getLossChargeInvoiceLine());
      }
   }

   /**
    * One line per map entry, where the key is the depreciation percentage and the value is the
    * quantity. Depreciation is on, so the price is scaled by the key. Example: {50.0 → 2, 100.0 →
    * 1} gives a line of 2 at half price and a line of 1 at full price, in the map's iteration
    * order.
    */
   private void createDirectLossLinePerWearerInventory(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
                                                       WearerInventory wInv, Date dateInactive, long invoiceLineSubType,
                                                       Map<Double, Integer> percentageAndQtyHash) throws ServerArchipelException {
      Iterator itHash = percentageAndQtyHash.keySet().iterator();
      while (itHash.hasNext()) {
         double percentage = (Double) itHash.next();
         int qty = percentageAndQtyHash.get(percentage);
         custInvGen.writeDebugMessage(4, "CREATE LOSS CHARGE LINES ");
         createDirectLossInvoiceLine(customer, plpc, wInv, qty, dateInactive, invoiceHeader, taxGroup, custSpecChargeAmounts,
               invoiceLineSubType, true, percentage);
      }
   }

   /**
    * Chooses the quantity for a single direct line. With loss inventory type 2, every subtype
    * except 39 and 36 bills the maximum inventory, and 36 does too when the old maximum is
    * positive. Otherwise 36 and 39 count flagged items, and all other subtypes use
    * notChargedLossInvoiceLineQty.
    */
   private int computeBillQtyForLossChargeLine(WearerInventory wInv, long invoiceLineSubType, Date invoiceDate)
         throws ServerArchipelException {
      int billQuantity = 0;
      boolean isStyleExchangeTriggeredReplacementLineSubtype =
            invoiceLineSubType == 36L && wInv.getOldMaxInventory() > 0;
      if (settingsAndModules.getlossChargeInventoryType() == 2
            && (invoiceLineSubType != 39L
                  && invoiceLineSubType != 36L
                  || isStyleExchangeTriggeredReplacementLineSubtype)) {
         // The current maximum is used unless it is -1 or 0 while the old maximum is above -1.
         // Examples: max 4 gives 4; max 0 with old max 3 gives 3; max -1 with old max -1 gives -1.
         billQuantity =
               (wInv.getMaxInventory() != -1 && wInv.getMaxInventory() != 0) ||
                     wInv.getOldMaxInventory() <= -1 ?
                     wInv.getMaxInventory() :
                     wInv.getOldMaxInventory();
      } else if (invoiceLineSubType == 36L) {
         billQuantity = getBillQtyForLossReplacement(wInv, invoiceDate);
      } else if (invoiceLineSubType == 39L) {
         billQuantity = getBillQtyForLossDecreaseMaxInventory(wInv, invoiceDate);
      } else
         billQuantity = notChargedLossInvoiceLineQty(wInv);
      return billQuantity;
   }

   /**
    * Adds the unique and non-unique item counts that carry auto flag 7 or 16 for this inventory as
    * of the invoice date.
    */
   private int getBillQtyForLossDecreaseMaxInventory(WearerInventory wInv, Date invoiceDate) throws ServerArchipelException {
      int noOfUniqueItemsFlaggedForDecrease = pdUniqueItem.getNoOfUniqueItemsFlagged(getDecreaseFlagIds(), wInv.getID(), invoiceDate);
      int noOfNonUniqueItemsFlaggedForDecrease = pdNonUniqueItem.getNoOfNonUniqueItemsFlagged(getDecreaseFlagIds(), wInv.getID(), invoiceDate);
      return noOfUniqueItemsFlaggedForDecrease + noOfNonUniqueItemsFlaggedForDecrease;
   }

   /**
    * Same count for auto flags 4 and 2. Example: 3 flagged unique items plus 1 flagged non-unique
    * item gives 4.
    */
   private int getBillQtyForLossReplacement(WearerInventory wInv, Date invoiceDate) throws ServerArchipelException {
      int noOfUniqueItemsFlaggedForReplacement = pdUniqueItem.getNoOfUniqueItemsFlagged(getReplacementFlagIds(), wInv.getID(), invoiceDate);
      int noOfNonUniqueItemsFlaggedForReplacement = pdNonUniqueItem.getNoOfNonUniqueItemsFlagged(getReplacementFlagIds(), wInv.getID(), invoiceDate);
      return noOfUniqueItemsFlaggedForReplacement + noOfNonUniqueItemsFlaggedForReplacement;
   }

   /**
    * Reads auto flags 4 and 2 from the application cache on every call. A flag missing from the
    * cache contributes -1, so the list always holds two ids.
    */
   private List<Long> getReplacementFlagIds() {
      Flag flagReplacement = Main.getBean(AppServerCache.class).getAutoFlag(4);
      Flag flagAutoReplacement = Main.getBean(AppServerCache.class).getAutoFlag(2);
      List<Long> replacementFlagIds = new ArrayList<>();
      replacementFlagIds.add(flagReplacement != null ? flagReplacement.getID() : -1L);
      replacementFlagIds.add(flagAutoReplacement != null ? flagAutoReplacement.getID() : -1L);
      return replacementFlagIds;
   }

   /**
    * Same lookup for auto flags 7 and 16, with -1 standing in for a flag that is not cached.
    */
   private List<Long> getDecreaseFlagIds() {
      Flag flagManualReturnToStock = Main.getBean(AppServerCache.class).getAutoFlag(7);
      Flag flagAutomaticReturnToStock = Main.getBean(AppServerCache.class).getAutoFlag(16);
      List<Long> decreaseFlagIds = new ArrayList<>();
      decreaseFlagIds.add(flagManualReturnToStock != null ? flagManualReturnToStock.getID() : -1L);
      decreaseFlagIds.add(flagAutomaticReturnToStock != null ? flagAutomaticReturnToStock.getID() : -1L);
      return decreaseFlagIds;
   }


   /**
    * True when circulation minus the already loss-charged quantity minus the COG quantity is
    * positive, or when a decrease is pending. Example: circulation 5, charged 1, COG 4 leaves 0,
    * so the result is false unless the decrease is above 0.
    */
   private boolean shouldWIbeInvoicedForLossCharge(WearerInventory wInv) {
      // amount of qty that exceeds COG or stock qty should be invoiced as loss
      // charge
      return (wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG() > 0) ||
            wInv.getDecreaseInventory() > 0;
   }

   /**
    * Builds and adds one charged direct loss line. It computes the weeks since the inactive date,
    * whether the line is extended, the quantity and the price. It records image care and budget
    * protection not-charged counterparts, fills the line, links it to the inventory when extended,
    * and may add a rental charge. Nothing is added when the plpc's correction date is on or before
    * the invoice date.
    */
   public void createDirectLossInvoiceLine(Customer customer, ProductListPerCustomer plpc,
                                           WearerInventory wInventory, int billQuantity, Date dateInactive, InvoiceHeader invoiceHeader,
                                           TaxGroup taxGroup, Map<SpecialCharge, Double> custSpecChargeAmounts,
                                           long invoiceLineSubType, boolean useDepreciation, double percentage)
         throws ServerArchipelException {
      // With the warn-loss-period setting at 1, the week count starts one day later. Example: if
      // the day count falls from 21 to 20, integer division by 7 gives 2 weeks instead of 3.
      if (settingsAndModules.getWarnLossPeriod() == 1) {
         dateInactive = ABSDateUtils.getDatePlusDays(dateInactive, 1);
      }
      // Integer division truncates, so 13 days count as 1 week.
      int noOfWeeks = ABSDateUtils.getNoDaysInBetween(dateInactive, invoiceHeader.getInvoiceDate()) / 7;
      int weeksWarnLossCharge = settingsAndModules.getWeeksWarnLossCharge();
      // An extended line is one whose warning period is over. Example: 5 weeks against a setting
      // of 4 extends the line. At 2 weeks it is extended only if the customer warn-period-end rule
      // applies.
      boolean extend = noOfWeeks >= weeksWarnLossCharge
            || isExtendedBasedOnSSuseLossWarnPeriodEndCust(customer, plpc, invoiceHeader);
      // An insured customer never gets a charged line once it would be extended, and gets none at
      // all when the insurance warning setting is 0. Such a customer therefore only sees
      // unextended warning lines.
      if (hasLossInsurance(customer) && (extend || settingsAndModules.getInsuranceLossWarningSS() == 0)) {
         return;
      }
      // computeExtend can only turn an extended line back into a warning line, through the payment
      // method or the US handling-charge rules. It never extends a line that was not extended.
      extend = computeExtend(customer, plpc, invoiceHeader, extend);
      // quantities cancelled by route returns are added to the loss quantity
      billQuantity +=  getQtyAfterWearerInventoryAreResetFromRouteReturnTransition(wInventory, extend);
      // only if no other plpc is active on the invoice date
      if ((plpc.getDateUtilCorrection() == null)
            || (plpc.getDateUtilCorrection() != null
                  && ABSDateUtils.compareSQLDates(plpc.getDateUtilCorrection(), invoiceHeader.getInvoiceDate()) > 0)) {
         // priceZero applies only with AUSCUSTOM. It zeroes garments (type 2) of a customer not
         // charged for loss, and non-garments (type 1) of a customer not charged for non-garment
         // loss.
         boolean priceZero = (hasModule(ABSModules.AUSCUSTOM)
               && ((plpc.getProduct().getTypeOfMerchandise() == 2 && !customer.isChargeLossCharge())
               || (plpc.getProduct().getTypeOfMerchandise() == 1
               && !customer.getCustomerGeneral().isNonGarmentChargeLossCharge())));
         // The price can be the -999.0 no-price marker; it is passed on unchanged and triggers the
         // warning in the log call below.
         double price = priceZero ? 0 : getCurrentLossPriceValue(plpc, wInventory, useDepreciation, percentage);
         writLogDirectLossLineInfo(customer, plpc, billQuantity, invoiceLineSubType, price);
         // Reference data and the size description are refreshed only when an inventory is given;
         // the line then falls back to the plpc's size.
         if (wInventory != null) {
            custInvGen.loadWearerInvntoryFromLists(wInventory);
            invoiceLineUtilityBean.updateStrDescription(wInventory.getSizeDefinition(), customer.getLanguage(), invoiceEntities);
         }
         // Not-charged counterparts are recorded before the charged line. Image care records the
         // unreduced loss price. Budget protection records the gap between that price and the
         // price actually charged.
         createImageCareNotChargedLossInvoiceLines(plpc, wInventory, billQuantity, invoiceHeader, invoiceLineSubType,
               useDepreciation, percentage);
         createBudgetProtectionNotChargedLossInvoiceLines(plpc, wInventory, billQuantity, invoiceHeader, invoiceLineSubType,
               useDepreciation ? percentage : -1, price);
         // The charged line passes billQuantity in both quantity positions and carries the extend
         // flag and the customer's special charges for line type 9. It takes the size from the
         // inventory when one is present.
         InvoiceLineProduct lossInvoiceLine = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(),
               wInventory == null ? plpc.getSizeDefinition() : wInventory.getSizeDefinition(),
               plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
               plpc.getSoilCountMethod(), price, 0, 0, billQuantity, billQuantity, extend, taxGroup,
               PersistentObject.union(null, invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(9)),
               custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(),
               plpc, false);
         // Weeks to go never drop below zero. Example: 4 warning weeks with 1 week elapsed gives
         // 3; 6 weeks elapsed gives 0.
         setRemarkForDirectLossLine(plpc, invoiceHeader, noOfWeeks, weeksWarnLossCharge, lossInvoiceLine, extend);
         lossInvoiceLine.setLossWeeksToGo(Math.max(weeksWarnLossCharge - noOfWeeks, 0));
         // The parent type is line type 1 from the loaded type map. The line number comes from the
         // shared counter, which is what the caller's before-and-after comparison detects.
         lossInvoiceLine.setParentInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(1));
         lossInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
         lossInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
         lossInvoiceLine.setInvoiceLineSubType(invoiceLineSubType);
         if (wInventory != null) {
            lossInvoiceLine.setWearerEmployment(wInventory.getWearerEmployment());
            // Only an extended line becomes the inventory's loss line and sets its loss charge
            // date. Replacement (36) and decrease (39) lines leave the max-based reference unset,
            // so basedOnMax can still hold for that inventory later.
            if (extend) {
               wInventory.setLossChargeDate(invoiceHeader.getInvoiceDate());
               wInventory.setLossChargeInvoiceLine(lossInvoiceLine);
               if (invoiceLineSubType != 36L && invoiceLineSubType != 39L)
                  wInventory.setLossChargeMaxInvoiceLine(lossInvoiceLine);
            }
         }
         invoiceHeader.getInvoiceLines().add(lossInvoiceLine);
         // With charge-replaced-product on, a replacement line skips the rental charge when its
         // items are still marked "Y" to be charged, or when they were replaced on the same
         // inventory. The loss line itself is already added by then.
         if (invoiceLineSubType == 36L && settingsAndModules.isChargeReplacedProduct()) {
            if ((wInventory != null && "Y".equals(wInventory.getReplStillToBeCharged()))
                  || pdWearerInventory.isReplacementOnSameWearerInventory(wInventory)) {
               return;
            }
         }
         createRentalChargeForLostGarments(plpc, wInventory, billQuantity, invoiceHeader);
      }
   }


   /**
    * The same four insurance codes also appear in isPLPCLossCustomerORImageCareProtected.
    */
   private boolean hasLossInsurance(Customer customer) {
      // customer is insured against loss
      return customer.getGarmentInsurance() == 2 ||
            customer.getGarmentInsurance() == 3 ||
            customer.getGarmentInsurance() == 6 ||
            customer.getGarmentInsurance() == 7;
   }

   /**
    * Extended lines get the unreturned-merchandise message. Otherwise AUSCUSTOM builds a message
    * from the line amount and a charge date derived from the delivery days, or an error text
    * naming the plpc id when it has no delivery days. Everyone else gets "billed in N weeks";
    * example: 4 warning weeks and 1 elapsed give N = 3.
    */
   protected void setRemarkForDirectLossLine(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, int noOfWeeks,
                                             int weeksWarnLossCharge, InvoiceLineProduct lossInvoiceLine, boolean extend) {
      if (extend) {
         lossInvoiceLine.setRemark(res.getString("msgUnreturnedMerch"));
      } else {
         if (hasModule(ABSModules.AUSCUSTOM)) {
            if (plpc.getDeliveryDays().isEmpty()) {
               lossInvoiceLine.setRemark(MessageFormat.format(res.getString("msgErrAusLossCharge"), plpc.getID()));
            } else {
               String lossChargeDate = invoiceLineUtilityBean.getLossChargeDate(invoiceHeader.getInvoiceDate(),
                     weeksWarnLossCharge - noOfWeeks, plpc.getDeliveryDays());
               // ABSDouble is built with the currency's invoice decimals before the amount is
               // formatted into the message.
               ABSDouble amount = new ABSDouble(lossInvoiceLine.getAmount(),
                     invoiceHeader.getCurrency().getInvoiceAmountDecimals(), true);
               lossInvoiceLine.setRemark(MessageFormat.format(res.getString("msgAusLossCharge"), amount.getValue(),
                     lossChargeDate));
            }
         } else {
            lossInvoiceLine
                  .setRemark(res.getString("msgLossChargesBilledIn") + " " + (weeksWarnLossCharge - noOfWeeks) + " "
                        + res.getString("msgWeeks"));
         }
      }
   }

   /**
    * A price equal to -999.0 (compared through the number utility) logs a warning naming the
    * customer, product, size, finishing method and quantity. The debug line at level 4 is written
    * in every case.
    */
   protected void writLogDirectLossLineInfo(Customer customer, ProductListPerCustomer plpc, int billQuantity,
                                            long invoiceLineSubType, double price) {
      if (ABSNumberUtils.compareDoubles(price, -999.0) == 0) {
         custInvGen.writeWarningLOG("\t\tCustomer " + customer.getNumber() + ": Loss charges price not found for : " + "Product "
               + plpc.getProduct().getCode() + ", Size " + plpc.getSizeDefinition().getCode() + ", Finishing Method "
               + plpc.getFinishingMethod().getCode() + ", Bill Quantity " + billQuantity);
      }
      custInvGen.writeDebugMessage(4,
            "Create loss charge invoice line: " + "Product=" + plpc.getProduct().getCode() + ", SizeDef="
                  + plpc.getSizeDefinition().getCode() + ", FinMeth=" + plpc.getFinishingMethod().getCode()
                  + ", BilledQty=" + billQuantity + ", Price=" + price + ", InvoiceLineSubType= "
                  + invoiceLineSubType);
   }

   /**
    * Only for extended lines, with ROUTERETURNITEMREDUCTION at 1 and an inventory present, does
    * this ask the route returns procedures to generate cancelling scans. The int they return is
    * added to the billed quantity by the caller; otherwise the result is 0. The call happens
    * before the plpc correction-date check, so it runs even if no line follows.
    */
   protected int getQtyAfterWearerInventoryAreResetFromRouteReturnTransition(WearerInventory wInventory, boolean extend) throws ServerArchipelException {
      // quantity of unique items cancelled by route returns for this wearer inventory
      if (extend) {
         int routeReturnItemReduction = systemSettingsAndModulesMgr.getIntSettingValue("ROUTERETURNITEMREDUCTION");
         if (routeReturnItemReduction == 1 && wInventory != null) {
            RouteReturnsProcedures routeReturnProcedures = Main.getBean(RouteReturnsProcedures.class);
            return routeReturnProcedures.generateScanForCancellingUniqueItems(2, wInventory.getID());
         }
      }
      return 0;
   }

   /**
    * Runs only with BUDGETPROTECTION. It compares the unprotected loss price with the price
    * charged and records the difference as a not-charged line with reason 3. Example: unprotected
    * 20, charged 15, quantity 2 gives a price of 5 and the rounded amount for 2. A charged price
    * of 20 or more records nothing. A percentage of -1 makes getCurrentPrice skip depreciation.
    */
   private void createBudgetProtectionNotChargedLossInvoiceLines(ProductListPerCustomer plpc,
                                                                 WearerInventory wInventory, int billQuantity, InvoiceHeader invoiceHeader, long invoiceLineSubType,
                                                                 double percentage, double price) throws ServerArchipelException {
      if (!systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION)) {
         return;
      }
      double currentPrice = getCurrentPrice(plpc, percentage >= 0, percentage);
      if (price >= currentPrice) {
         return;
      }
      double notChargedPrice = currentPrice - price;
      // The amount is rounded through the base helper using the invoice currency and the finishing
      // method.
      double amount = calculateRoundAmount(invoiceHeader, plpc.getFinishingMethod(), notChargedPrice, 0, billQuantity);
      DTONotChargedInvoiceLineInput notChargedInvoiceLineInput = new DTONotChargedInvoiceLineInput();
      notChargedInvoiceLineInput.setPlpc(plpc).setWearerInventory(wInventory).setBillQuantity(billQuantity)
            .setInvoiceHeader(invoiceHeader)
            .setInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(9).getID())
            .setInvoiceLineSubType(invoiceLineSubType).setUseDepreciation(percentage >= 0)
            .setPrice(notChargedPrice).setAmount(amount).setNoChargeReason(3);
      invoiceEntities.getProcessedInvoiceEntities().getNotChargedInvoiceLineCollection()
            .add(createNotChargedInvoiceLine(notChargedInvoiceLineInput));
   }

   /**
    * Decides whether an already extended line stays extended. With US delivery days,
    * handling-charge setting 0 keeps it, and 1 keeps it unless lines of that merchandise type are
    * marked to be skipped. Setting 2 keeps it only when the plpc is billed on the invoice date.
    * Without US delivery days only payment method 1 keeps it. The warn-period-end rule can still
    * force it back on.
    */
   private boolean computeExtend(Customer customer, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
                                 boolean extend) {
      if (!extend) {
         return false;
      }
      // override extend based on settings US
      int directInvoiceHandlingCharges = settingsAndModules.getDirectInvoiceHandlingCharges();
      // The conditional operator binds loosest, so the US branch is the whole three-way OR and the
      // other branch is only the payment-method test.
      extend = settingsAndModules.isDeliveryDaysUS() ?
            settingsAndModules.getDirectInvoiceHandlingCharges() == 0
                  || (directInvoiceHandlingCharges == 1
                  && ((plpc.getProduct().getTypeOfMerchandise() == 1
                  && !invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen()) ||
                  (plpc.getProduct().getTypeOfMerchandise() == 2
                        && !invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()))) ||
                  (directInvoiceHandlingCharges == 2 && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) :
            (customer.getPaymentMethod() == 1);
      // loss warning period end customer
      return extend || isExtendedBasedOnSSuseLossWarnPeriodEndCust(customer, plpc, invoiceHeader);
   }

   /**
    * True for a customer still flagged active whose inactive date is on or before the invoice
    * date, depending on the use-loss-warn-period-end setting. Value 1 covers both merchandise
    * types, 2 only type 2 and 3 only type 1. Example: setting 2 with a type 1 product gives false.
    */
   private boolean isExtendedBasedOnSSuseLossWarnPeriodEndCust(Customer customer, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) {
      int useLossWarnPeriodEndCust = settingsAndModules.getUseLossWarnPeriodEndCust();
      boolean conditionForGarment = plpc.getProduct().getTypeOfMerchandise() == 2 && (
              useLossWarnPeriodEndCust == 1 || useLossWarnPeriodEndCust == 2);
      boolean conditionForNonGarment = plpc.getProduct().getTypeOfMerchandise() == 1 && (useLossWarnPeriodEndCust == 1
              || useLossWarnPeriodEndCust == 3);

      return customer.isActive() && ABSDateUtils.compareSQLDates(customer.getDateInactive(), invoiceHeader.getInvoiceDate()) <= 0
              && (conditionForGarment || conditionForNonGarment);
   }

   /**
    * With IMAGECARE on and plpc image care 2, 3, 6 or 7, records the full loss price times the
    * quantity as a not-charged line with reason 2. getCurrentLossPriceValue zeroes the charged
    * price for the same codes when budget protection is off.
    */
   private void createImageCareNotChargedLossInvoiceLines(ProductListPerCustomer plpc,
                                                          WearerInventory wInventory, int billQuantity, InvoiceHeader invoiceHeader, long invoiceLineSubType,
                                                          boolean useDepreciation, double percentage) throws ServerArchipelException {
      if (!hasModule(ABSModules.IMAGECARE)) {
         return;
      }
      // lines are registered as "not billed" because imagecare returns these
      // garments and does not bill customer for it.
      if (plpc.getImageCare() == 2 || plpc.getImageCare() == 3
            || plpc.getImageCare() == 6
            || plpc.getImageCare() == 7) {
         double price = getCurrentPrice(plpc, useDepreciation, percentage);
         double amount = calculateRoundAmount(invoiceHeader, plpc.getFinishingMethod(), price, 0, billQuantity);
         DTONotChargedInvoiceLineInput notChargedInvoiceLineInput = new DTONotChargedInvoiceLineInput();
         notChargedInvoiceLineInput.setPlpc(plpc).setWearerInventory(wInventory).setBillQuantity(billQuantity)
               .setInvoiceHeader(invoiceHeader)
               .setInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(9).getID())
               .setInvoiceLineSubType(invoiceLineSubType).setUseDepreciation(useDepreciation).setPrice(price)
               .setAmount(amount).setNoChargeReason(2);
         invoiceEntities.getProcessedInvoiceEntities().getNotChargedInvoiceLineCollection()
               .add(createNotChargedInvoiceLine(notChargedInvoiceLineInput));
      }
   }

   /**
    * With the boolean setting RENTALCHARGEFORLOSTGRMT on, a fresh rental generator bean is
    * initialised for the invoice and given this size, quantity and wearer employment. It then
    * generates its own direct lines for the plpc.
    */
   private void createRentalChargeForLostGarments(ProductListPerCustomer plpc, WearerInventory wInventory,
                                                  int billQuantity, InvoiceHeader invoiceHeader) throws ServerArchipelException {
      if(custInvGen.getSettingOrModule().getBooleanSystemSetting("RENTALCHARGEFORLOSTGRMT")) {
         InvoiceLineRentalChargeForLostGarments invLineRentalChargeForLostGarments = Main.getBean(InvoiceLineRentalChargeForLostGarments.class);
         invLineRentalChargeForLostGarments.initializeMainData(invoiceHeader);
         invLineRentalChargeForLostGarments.setSizeDefinition(wInventory == null ? plpc.getSizeDefinition() : wInventory.getSizeDefinition());
         invLineRentalChargeForLostGarments.setBillQuantity(billQuantity);
         if(wInventory != null)
            invLineRentalChargeForLostGarments.setWearerEmployment(wInventory.getWearerEmployment());
         invLineRentalChargeForLostGarments.createDetailsAndGenerateDirectLines(invoiceHeader, plpc);
      }
   }

   /**
    * Returns the loss price actually charged. It starts from getCurrentPrice; budget protection,
    * checked first, then reduces it by the plpc's garment loss percentage or zeroes it. Image care
    * zeroes it for codes 2, 3, 6 and 7. The -999.0 marker returns before any adjustment.
    */
   public double getCurrentLossPriceValue(ProductListPerCustomer plpc, WearerInventory wInventory,
                                          boolean useDepreciation, double depreciationPercentage) throws ServerArchipelException {
      double price = getCurrentPrice(plpc, useDepreciation, depreciationPercentage);
      if (price == -999.0) {
         return price;
      }

      if (systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION)) {
         // With BUDGETPROTECTIONGLPPERC above 0, a price of 40 and a garment loss percentage of 25
         // gives 30. At 0 or below, a protection that covers the loss makes the price 0. A
         // protection that does not cover it leaves the price unchanged.
         int percentage = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");
         boolean setPriceForLossCharge = isBudgetProtectionLossChargeDefined(plpc, wInventory, percentage);
         if (setPriceForLossCharge && percentage > 0) {
            price = ((price * (100 - plpc.getPlpcBudgetProtection().getGarmentLossPercentage())) / 100);
         } else {
            price = setPriceForLossCharge ? 0 : price;
         }
      } else if (systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE)) {
         boolean createLossLinesWithPrice = plpc.getImageCare() != 2
               && plpc.getImageCare() != 3
               && plpc.getImageCare() != 6
               && plpc.getImageCare() != 7;
         price = createLossLinesWithPrice ? price : 0;
      }
      return price;
   }

   /**
    * With a positive setting, only the plpc's protection must cover garment loss. Otherwise the
    * wearer's distribution point protection must cover it too, and the inventory is dereferenced
    * only in that second case.
    */
   private boolean isBudgetProtectionLossChargeDefined(ProductListPerCustomer plpc, WearerInventory wInventory,
                                                       int percentage) {
      return percentage > 0 ? (plpc.getPlpcBudgetProtection() != null && plpc.getPlpcBudgetProtection().isGarmentLoss())
            : ((plpc.getPlpcBudgetProtection() != null && plpc.getPlpcBudgetProtection().isGarmentLoss())
            && (wInventory.getWearerEmployment().getDistributionPoint() != null && wInventory.getWearerEmployment()
            .getDistributionPoint().getDistribPointBgProtection() != null
            && wInventory.getWearerEmployment().getDistributionPoint().getDistribPointBgProtection()
            .isGarmentLoss()));
   }

   /**
    * Example: list price 40 with depreciation 50 gives 20. With LOSSCHARGEPERCENTAGE on and a plpc
    * loss percentage of 80, it then gives 16. A -999.0 price from lookup type 3 is returned
    * untouched, and a loss percentage of -999.0 means none is applied.
    */
   public static double getCurrentPrice(ProductListPerCustomer plpc, boolean useDepreciation,
                                        double depreciationPercentage) {
      double price = plpc.getCurrentPriceValue(3);
      if (price == -999.0) {
         return price;
      }
      // calculate loss charge price based on depreciation
      if (useDepreciation) {
         price = (depreciationPercentage * price) / 100;
      }
      if (Main.getBean(SystemSettingsAndModulesMgr.class).hasModule(ABSModules.LOSSCHARGEPERCENTAGE) && plpc.getLossChargePercentage() != -999.0) {
         double percentageLoss = plpc.getLossChargePercentage();
         price = (percentageLoss * price) / 100;
      }
      return price;
   }

   /**
    * Reports this generator under the LOSS_CHARGE_GARMENTS name.
    */
   @Override
   protected String getInvoiceLineGeneratorName() {
      return InvoiceLineGenerator.LOSS_CHARGE_GARMENTS.getName();
   }

   /**
    * Periodical work for one plpc. Non-garments (type 1) get a single plpc-level line and never
    * reach the wearer lists. Garments get charged lines and then not-charged lines. The two
    * garment helpers exit on opposite values of isChargeLossCharge, so at most one of them does
    * any work for a given customer.
    */
   public void createPeriodicalLossInvoiceLinePerSubtype(
         InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
         List<WearerInventory> wearerInventories, List<PriceListPerCustomer> priceLists, boolean activePLPC)
         throws ServerArchipelException {
      if (plpc.getProduct().getTypeOfMerchandise() == 1) {
         createPeriodicalInvoiceLineNonGarment(invoiceHeader, plpc);
         return;
      }
      createPeriodicalInvoiceLineForLossGarment(invoiceHeader, plpc, wearerInventories, priceLists, activePLPC);
      createNotChargedPeriodicalLinesForLossGarment(invoiceHeader, plpc, wearerInventories, priceLists, activePLPC);
   }

   /**
    * Builds charged periodical garment lines for one plpc. The price is looked up once from the
    * loss price lists at the period end date, with -999.0 when nothing matches. Inventories are
    * filtered out when they are locked by a dummy loss line, already processed, outside the
    * active-date check, have nothing to charge, or do not belong to the plpc.
    */
   protected void createPeriodicalInvoiceLineForLossGarment(InvoiceHeader invoiceHeader,
                                                            ProductListPerCustomer plpc, List<WearerInventory> wearerInventories,
                                                            List<PriceListPerCustomer> priceLists, boolean activePLPC)
         throws ServerArchipelException {
      if (!invoiceHeader.getCustomer().isChargeLossCharge() || ABSCollectionsUtils.isEmpty(wearerInventories)) {
         return;
      }
      ArrayList<WearerInventory> processedWinv = invoiceEntities.getProcessedInvoiceEntities()
            .getProcessedLossWearerInventories();
      ArrayList<WearerInventory> processedWinvR = invoiceEntities.getProcessedInvoiceEntities()
              .getProcessedLossWearerInventoriesR();
      ArrayList<WearerInventory> processedDecreaseWinv = invoiceEntities.getProcessedInvoiceEntities()
              .getProcessedLossDecreaseWearerInventories();
      GenericPrice gp = pdPrices.findPriceForPriceLists(3, priceLists, plpc, invoiceHeader.getEndDate(),
            false);
      double price = gp == null ? -999.0 : gp.getPrice();
      // processedWinv is the list the direct path fills for subtypes 33, 34 and 35, so those
      // inventories are skipped here. Inventories charged there as 36 or 39 are skipped through
      // the dummy lock instead.
      List<WearerInventory> werareInventoriesToProcess = wearerInventories.stream()
              // wearer inventories not yet locked or processed for loss
              .filter(wInv1 -> wInv1.getDummyLossChargeInvoiceLine() == null && !processedWinv.contains(wInv1)
                      && checkWInvActive(wInv1, activePLPC, invoiceHeader))
              .filter(wInv1 -> shouldWIbeInvoicedForLossCharge(wInv1))
              .filter(wInv1 -> invoiceLineUtilityBean.lineBelongToPLPC(plpc, wInv1.getProduct(), wInv1.getSizeDefinition(),
                  wInv1.getFinishingMethod()))
              .collect(Collectors.toList());
      for (WearerInventory wInv : werareInventoriesToProcess) {
         // With an inactive plpc (activePLPC false) every inventory gets subtype 33 and the plpc's
         // inactive date.
         long invoiceLineSubType = calculateInvoiceLineSubTypePeriodical(invoiceHeader, wInv, activePLPC);
         Date dateInactive = calculateInactiveDateBasedOnInvoiceLineSubtype(invoiceLineSubType, wInv, activePLPC,
               plpc);
         InvoiceLineProduct ilp = null;
         if (wInv.getWearerEmployment() != null) {
            pdWearerEmploymentLink.loadRelatedInfoForInvoice(wInv.getWearerEmployment());
         }
         invoiceLineUtilityBean.loadSizeDefinitionFromList(wInv.getSizeDefinition());
         invoiceLineUtilityBean.updateStrDescription(wInv.getSizeDefinition(),
               invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
         custInvGen.writeDebugMessage(3, "createLOSSInvoiceLines");
         // wearer inventory has inactive wearer qty
         if (wInv.getHashLossInactiveWearer() != null && wInv.getHashLossInactiveWearer().size() > 0) {
            // Map precedence is inactive wearer first, then decrease and/or replacement, then
            // inactive plpc; otherwise one line is built from the circulation figures. Each map
            // entry becomes its own line at the price times its percentage, and ilp keeps only the
            // last line built.
            ilp = createPeriodicalLossInactiveWearerLine(invoiceHeader, plpc, price, wInv,
                  invoiceLineSubType, dateInactive);
         } else if ((wInv.getHashLossDecreaseInv() != null && wInv.getHashLossDecreaseInv().size() > 0) ||
               (wInv.getHashLossReplacement() != null && wInv.getHashLossReplacement().size() > 0)) {
            // When both a decrease map and a replacement map exist, both are billed. The subtype
            // and date then switch to 36, so the registration below uses 36 and the replacement
            // line's extend flag.
            if(wInv.getHashLossDecreaseInv() != null && wInv.getHashLossDecreaseInv().size() > 0)
               ilp = createPeriodicalLossDecreaseInventoryLine(invoiceHeader, plpc, price, wInv, dateInactive);
            if(wInv.getHashLossReplacement() != null && wInv.getHashLossReplacement().size() > 0) {
               invoiceLineSubType = 36L;
               dateInactive = wInv.getDummyFlagStartDate();
               ilp = createPeriodicalLossReplacementLine(invoiceHeader, plpc, price, wInv, dateInactive);
            }
         } else if (wInv.getHashLossInactivePLPC() != null && wInv.getHashLossInactivePLPC().size() > 0) { // wearer inventory has inactive plpc qty
            ilp = createPeriodicalInactivePlpcLine(invoiceHeader, plpc, price, wInv, invoiceLineSubType, dateInactive);
         } else {
            // The default line uses the wearer's distribution-point cost center. Its quantity is
            // the pending decrease, or if there is none, the uncharged circulation surplus.
            ilp = createPeriodicalLossInvoiceLine(plpc, invoiceHeader, dateInactive,
                  wInv.getWearerEmployment().getDistributionPoint().getCostCenter(),
                  notChargedLossInvoiceLineQty(wInv), price, invoiceLineSubType);
            ilp.setSizeDefinition(wInv.getSizeDefinition());
            ilp.setWearerEmployment(wInv.getWearerEmployment());
         }
         // Registration is decided by the last line built for this inventory.
         setProcessedWinvForPeriodicalInvoiceLineExtend(processedWinv, processedWinvR,
                 processedDecreaseWinv, wInv, invoiceLineSubType, ilp);
         invoiceEntities.getProcessedInvoiceEntities().setProcessedLossWearerInventories(processedWinv);
         invoiceEntities.getProcessedInvoiceEntities().setProcessedLossWearerInventoriesR(processedWinvR);
         invoiceEntities.getProcessedInvoiceEntities().setProcessedLossDecreaseWearerInventories(processedDecreaseWinv);

         custInvGen.writeDebugMessage(6,
               "\tWearer=" + wInv.getWearerEmployment().getWearer() + ", Emp="
                     + wInv.getWearerEmployment().getSequenceNumber());
      }
   }

   /**
    * Nothing happens for an unextended line. An extended line becomes the inventory's loss line.
    * Subtypes 33, 34 and 35 go to the general list, and 36 and 39 to their own lists. Other
    * subtypes are only linked.
    */
   protected void setProcessedWinvForPeriodicalInvoiceLineExtend(ArrayList<WearerInventory> processedWinv,
                                                                 ArrayList<WearerInventory> processedWinvR, ArrayList<WearerInventory> processedDecreaseWinv,
                                                                 WearerInventory wInv, long invoiceLineSubType,
                                                                 InvoiceLineProduct ilp) {
      if (ilp.isExtend())
      {
         wInv.setLossChargeInvoiceLine(ilp);
         if (invoiceLineSubType == 33L || invoiceLineSubType == 34L
               || invoiceLineSubType == 35L) {
            processedWinv.add(wInv);
         }
         if(invoiceLineSubType == 36L) {
            processedWinvR.add(wInv);
         }
         if(invoiceLineSubType == 39L) {
            processedDecreaseWinv.add(wInv);
         }
      }
   }

   /**
    * One line per inactive-plpc entry, priced at the price times the key divided by 100, with the
    * caller's subtype. The result is the last line built, or null for an empty map.
    */
   protected InvoiceLineProduct createPeriodicalInactivePlpcLine(InvoiceHeader invoiceHeader,
                                                                 ProductListPerCustomer plpc, double price, WearerInventory wInv,
                                                                 long invoiceLineSubType, Date dateInactive) throws ServerArchipelException {
      InvoiceLineProduct ilp = null;
      for (Map.Entry<Double, Integer> entryLossInactivePLPc : wInv.getHashLossInactivePLPC().entrySet()) {
         double percentage = entryLossInactivePLPc.getKey();
         int qty = entryLossInactivePLPc.getValue();
         ilp = createPeriodicalLossInvoiceLine(plpc, invoiceHeader, dateInactive,
               wInv.getWearerEmployment().getDistributionPoint().getCostCenter(), qty,
               getCalculatedPriceWithPercentage(price, percentage), invoiceLineSubType);
         ilp.setSizeDefinition(wInv.getSizeDefinition());
         ilp.setWearerEmployment(wInv.getWearerEmployment());
      }
      return ilp;
   }

   /**
    * Same per-entry build for the replacement map, always with subtype 36 and the wearer's
    * distribution-point cost center.
    */
   protected InvoiceLineProduct createPeriodicalLossReplacementLine(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, double price, WearerInventory wInv, Date dateInactive) throws ServerArchipelException {
      InvoiceLineProduct ilp = null;
      for (Map.Entry<Double, Integer> entryLossReplacement : wInv.getHashLossReplacement().entrySet()) {
         double percentage = entryLossReplacement.getKey();
         int qty = entryLossReplacement.getValue();
         ilp = createPeriodicalLossInvoiceLine(plpc, invoiceHeader, dateInactive,
               wInv.getWearerEmployment().getDistributionPoint().getCostCenter(), qty,
               getCalculatedPriceWithPercentage(price, percentage), 36L);
         ilp.setSizeDefinition(wInv.getSizeDefinition());
         ilp.setWearerEmployment(wInv.getWearerEmployment());
      }
      return ilp;
   }

   /**
    * Same per-entry build for the decrease map, always with subtype 39.
    */
   protected InvoiceLineProduct createPeriodicalLossDecreaseInventoryLine(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, double price, WearerInventory wInv, Date dateInactive) throws ServerArchipelException {
      InvoiceLineProduct ilp = null;
      for (Map.Entry<Double, Integer> entryLossInvoiceLine : wInv.getHashLossDecreaseInv().entrySet()) {
         double percentage = entryLossInvoiceLine.getKey();
         int qty = entryLossInvoiceLine.getValue();
         ilp = createPeriodicalLossInvoiceLine(plpc, invoiceHeader, dateInactive,
               wInv.getWearerEmployment().getDistributionPoint().getCostCenter(), qty,
               getCalculatedPriceWithPercentage(price, percentage), 39L);
         ilp.setSizeDefinition(wInv.getSizeDefinition());
         ilp.setWearerEmployment(wInv.getWearerEmployment());
      }
      return ilp;
   }

   /**
    * Same per-entry build for the inactive-wearer map, using the caller's subtype.
    */
   protected InvoiceLineProduct createPeriodicalLossInactiveWearerLine(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, double price, WearerInventory wInv, long invoiceLineSubType, Date dateInactive) throws ServerArchipelException {
      InvoiceLineProduct ilp = null;
      for (Map.Entry<Double, Integer> entryLossInactiveWearer : wInv.getHashLossInactiveWearer().entrySet()) {
         double percentage = entryLossInactiveWearer.getKey();
         int qty = entryLossInactiveWearer.getValue();
         ilp = createPeriodicalLossInvoiceLine(plpc, invoiceHeader, dateInactive,
               wInv.getWearerEmployment().getDistributionPoint().getCostCenter(), qty,
               getCalculatedPriceWithPercentage(price, percentage), invoiceLineSubType);
         ilp.setSizeDefinition(wInv.getSizeDefinition());
         ilp.setWearerEmployment(wInv.getWearerEmployment());
      }
      return ilp;
   }

   /**
    * Example: 40 at 75 percent gives 30. The -999.0 marker passes through, so a missing price
    * stays recognisable downstream.
    */
   protected double getCalculatedPriceWithPercentage(double price, double percentage) {
      return price != -999.0 ? (price * percentage / 100) : -999.0;
   }

   /**
    * Without an active plpc every subtype uses the plpc's inactive date. Otherwise 35 takes the
    * wearer's date, 34 the inventory's, 39 the decrease flag start and 36 the replacement flag
    * start date. Subtype 1 gets null.
    */
   private Date calculateInactiveDateBasedOnInvoiceLineSubtype(long invoiceLineSubtype, WearerInventory wInv,
                                                               boolean activePLPC, ProductListPerCustomer plpc) {
      if (!activePLPC) {
         return plpc.getDateInactive();
      }
      if (invoiceLineSubtype == 35L) {
         return wInv.getWearerEmployment().getWearer().getDateInactive();
      } else if (invoiceLineSubtype == 34L) {
         return wInv.getDateInActive();
      } else if (invoiceLineSubtype == 39L) {
         return wInv.getDummyFlagDecreaseStartDate();
      } else if (invoiceLineSubtype == 36L) {
         return wInv.getDummyFlagStartDate();
      }
      return null;
   }

   /**
    * Non-garment loss is the plpc's circulation minus returns, billed only when positive and when
    * no correction date falls on or before the period end. Example: 10 in circulation with 7
    * returned gives 3. A customer charged for non-garment loss gets a charged line with subtype 0
    * against the default cost center; otherwise a not-charged line is recorded.
    */
   protected void createPeriodicalInvoiceLineNonGarment(InvoiceHeader invoiceHeader,
                                                        ProductListPerCustomer plpc) throws ServerArchipelException {
      boolean noOtherPLPCActive = (plpc.getDateUtilCorrection() == null)
            || (plpc.getDateUtilCorrection() != null
            && ABSDateUtils.compareSQLDates(plpc.getDateUtilCorrection(), invoiceHeader.getEndDate()) > 0);
      int qty = plpc.getInventoryInCirc() - plpc.getQuantityReturned();
      boolean canCreatePeriodicalLossInvoiceLine = qty > 0 && noOtherPLPCActive;
      if (canCreatePeriodicalLossInvoiceLine && customer.getCustomerGeneral().isNonGarmentChargeLossCharge()) {
         double price = plpc.getCurrentPriceValue(3);
         long invoiceLineSubType = 0;
         custInvGen.writeDebugMessage(3, "createLOSSInvoiceLines");
         createPeriodicalLossInvoiceLine(plpc, invoiceHeader, plpc.getDateInactive(),
               invoiceEntities.getDefaultCostCenter(invoiceHeader.getCustomer().getID()), qty, price,
               invoiceLineSubType);
      } else if (canCreatePeriodicalLossInvoiceLine) {
         createPeriodicalNotChargedLossInvoiceLinesNonGarments(invoiceHeader, plpc, qty);
      }
   }

   /**
    * Records not-charged periodical lines for customers not charged for loss. Each handled
    * inventory joins its own processed list, which the filter reads on later calls. An inventory
    * is therefore not recorded again when a second pass over the same plpcs or another plpc
    * includes it.
    */
   protected void createNotChargedPeriodicalLinesForLossGarment(InvoiceHeader invoiceHeader,
                                                                ProductListPerCustomer plpc, List<WearerInventory> wearerInventories,
                                                                List<PriceListPerCustomer> priceLists, boolean activePLPC)
         throws ServerArchipelException {
      if (invoiceHeader.getCustomer().isChargeLossCharge() || ABSCollectionsUtils.isEmpty(wearerInventories)) {
         return;
      }
      List<WearerInventory> processedWinv = invoiceEntities.getProcessedInvoiceEntities()
            .getProcessedNotChargedPeriodicalLossWearerInventories();
      List<WearerInventory> werareInventoriesToProcess = wearerInventories.stream()
              // wearer inventories not yet locked or processed for loss
              .filter(wInv1 -> wInv1.getDummyLossChargeInvoiceLine() == null && !processedWinv.contains(wInv1)
              && checkWInvActive(wInv1, activePLPC, invoiceHeader))
           .filter(wInv1 -> shouldWIbeInvoicedForLossCharge(wInv1))
           .filter(wInv1 -> invoiceLineUtilityBean.lineBelongToPLPC(plpc, wInv1.getProduct(), wInv1.getSizeDefinition(),
                            wInv1.getFinishingMethod()))
           .collect(Collectors.toList());
      for (WearerInventory wInv : werareInventoriesToProcess) {
         long invoiceLineSubType = calculateInvoiceLineSubTypePeriodical(invoiceHeader, wInv, activePLPC);
         createPeriodicalNotChargedLossInvoiceLinesGarments(invoiceHeader, plpc, wInv, invoiceLineSubType,
               priceLists);
         processedWinv.add(wInv);
      }
   }

   /**
    * Every inventory passes for an inactive plpc. For an active plpc, the period end must be later
    * than the wearer's inactive date, the inventory's inactive date, or the replacement or
    * decrease flag start date. Failing that, the inventory must have an uncharged surplus together
    * with a non-zero decrease.
    */
   private boolean checkWInvActive(WearerInventory wInv, boolean activePLPC, InvoiceHeader invoiceHeader) {
      return !activePLPC || ABSDateUtils.compareSQLDates(invoiceHeader.getEndDate(),
            wInv.getWearerEmployment().getWearer().getDateInactive()) > 0
            || ABSDateUtils.compareSQLDates(invoiceHeader.getEndDate(), wInv.getDateInActive()) > 0
            || ABSDateUtils.compareSQLDates(invoiceHeader.getEndDate(), wInv.getDummyFlagStartDate()) > 0
            || ABSDateUtils.compareSQLDates(invoiceHeader.getEndDate(), wInv.getDummyFlagDecreaseStartDate()) > 0 ||
            (wInv.getCircInventory()  - wInv.getLossChargedQty() - wInv.getCircInvCOG() > 0 && wInv.getDecreaseInventory() != 0);
   }

   /**
    * Periodical counterpart of calculateInvoiceLineSubType, compared with the period end instead
    * of the invoice date, and returning 33 for an inactive plpc. Order decides ties. Example:
    * active plpc, active wearer, inventory inactive before the end and a decrease of 2 gives 34,
    * not 39.
    */
   private long calculateInvoiceLineSubTypePeriodical(InvoiceHeader invoiceHeader, WearerInventory wInv, boolean activePLPC) {
      if (!activePLPC) {
         return 33L;
      }
      if (ABSDateUtils.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(),
            invoiceHeader.getEndDate()) <= 0) {
         return 35L;
      } else if (ABSDateUtils.compareSQLDates(wInv.getDateInActive(), invoiceHeader.getEndDate()) <= 0) {
         return 34L;
      } else if (wInv.getDecreaseInventory() > 0) {
         return 39L;
      } else if (wInv.getDummyFlagStartDate() != null && ABSDateUtils.compareSQLDates(wInv.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) != 0) {
         return 36L;
      }
      return 1;
   }

   /**
    * Records not-charged lines with reason 1 for one garment inventory. A template line carries
    * the period-end loss price and the subtype, and each percentage entry of the relevant map
    * becomes its own line priced from that template. All lines are booked to the wearer's
    * distribution-point cost center.
    */
   private void createPeriodicalNotChargedLossInvoiceLinesGarments(InvoiceHeader invoiceHeader,
                                                                   ProductListPerCustomer plpc, WearerInventory wInv, long invoiceLineSubType,
                                                                   List<PriceListPerCustomer> priceLists) throws ServerArchipelException {
      long costCenterId = wInv.getWearerEmployment().getDistributionPoint().getCostCenter().getID();
      GenericPrice gp = pdPrices.findPriceForPriceLists(3, priceLists, plpc, invoiceHeader.getEndDate(),
            false);
      double price = gp == null ? -999.0 : gp.getPrice();
      NotChargedInvoiceLine notChargedInvoiceLine = createPeriodicalNotChargedLossInvoiceLine(invoiceHeader, plpc,
            invoiceLineSubType, price);
      if (wInv.getHashLossInactiveWearer() != null && !wInv.getHashLossInactiveWearer().isEmpty()) {
         completePeriodicalNotChargedInvoiceLine(notChargedInvoiceLine, plpc, invoiceHeader,
               wInv.getHashLossInactiveWearer(), costCenterId);
      } else if((wInv.getHashLossDecreaseInv() != null && !wInv.getHashLossDecreaseInv().isEmpty())
                  || (wInv.getHashLossReplacement() != null && !wInv.getHashLossReplacement().isEmpty())) {
         if(wInv.getHashLossDecreaseInv() != null && !wInv.getHashLossDecreaseInv().isEmpty()) {
            completePeriodicalNotChargedInvoiceLine(notChargedInvoiceLine, plpc, invoiceHeader,
                    wInv.getHashLossDecreaseInv(), costCenterId);
         }
         if(wInv.getHashLossReplacement() != null && !wInv.getHashLossReplacement().isEmpty()) {
            // The same not charged line object is reused; it is changed to replacement here after
            // any decrease entries were recorded, and each entry gets its own line priced from it.
            notChargedInvoiceLine.setInvoiceLineSubType(36L);
            // The same template is reused: it is switched to 36 only after any decrease entries
            // have been recorded, so those keep the earlier subtype.
            completePeriodicalNotChargedInvoiceLine(notChargedInvoiceLine, plpc, invoiceHeader,
                    wInv.getHashLossReplacement(), costCenterId);
         }
      } else if (wInv.getHashLossReplacement() != null && !wInv.getHashLossReplacement().isEmpty()) {
         completePeriodicalNotChargedInvoiceLine(notChargedInvoiceLine, plpc, invoiceHeader,
                 wInv.getHashLossReplacement(), costCenterId);
      }
      else if (wInv.getHashLossInactivePLPC() != null && !wInv.getHashLossInactivePLPC().isEmpty()) {
         completePeriodicalNotChargedInvoiceLine(notChargedInvoiceLine, plpc, invoiceHeader,
               wInv.getHashLossInactivePLPC(), costCenterId);
      } else {
         // Without maps, the template itself is recorded for the decrease or surplus quantity, and
         // only when that quantity is positive.
         int qty = notChargedLossInvoiceLineQty(wInv);
         if (qty > 0) {
            notChargedInvoiceLine.setBilledQty(qty);
            notChargedInvoiceLine.setAmount(calculateRoundAmount(invoiceHeader, plpc.getFinishingMethod(),
                  notChargedInvoiceLine.getPrice(), 0, qty));
            completePeriodicalNotChargedInvoiceLineAndAddToEntities(notChargedInvoiceLine, costCenterId);
         }
      }
   }

   /**
    * Example: a decrease of 2 gives 2 whatever the circulation. With no decrease, circulation 6,
    * charged 1 and COG 3 give 2. The result can be zero or negative; the not-charged callers keep
    * only positive values.
    */
   private int notChargedLossInvoiceLineQty(WearerInventory wInv) {
      return wInv.getDecreaseInventory() > 0 ? wInv.getDecreaseInventory() :
              wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG();
   }

   /**
    * Non-garment not-charged line with subtype 0 and the current type 3 price, booked to the
    * customer's default cost center.
    */
   private void createPeriodicalNotChargedLossInvoiceLinesNonGarments(InvoiceHeader invoiceHeader,
                                                                      ProductListPerCustomer plpc, int qty) throws ServerArchipelException {
      double price = plpc.getCurrentPriceValue(3);
      NotChargedInvoiceLine notChargedInvoiceLine = createPeriodicalNotChargedLossInvoiceLine(invoiceHeader, plpc, 0,
            price);
      double amount = calculateRoundAmount(invoiceHeader, plpc.getFinishingMethod(), price, 0, qty);
      notChargedInvoiceLine.setBilledQty(qty);
      notChargedInvoiceLine.setAmount(amount);
      completePeriodicalNotChargedInvoiceLineAndAddToEntities(notChargedInvoiceLine,
            invoiceEntities.getDefaultCostCenter(invoiceHeader.getCustomer().getID()).getID());
   }

   /**
    * Template not-charged line carrying reason type 1, line type 9, the plpc, product, size and
    * finishing ids and the price. Callers fill in the quantity and amount.
    */
   private NotChargedInvoiceLine createPeriodicalNotChargedLossInvoiceLine(InvoiceHeader invoiceHeader,
																			ProductListPerCustomer plpc, long invoiceLineSubType, double price)
         throws ServerArchipelException {
      NotChargedInvoiceLine notChargedInvoiceLine = new NotChargedInvoiceLine();
      notChargedInvoiceLine.setInvoiceHeaderID(invoiceHeader.getID());
      notChargedInvoiceLine
            .setInvoiceLineTypeID(invoiceEntities.getInvoiceLineTypes().get(9).getID());
      notChargedInvoiceLine.setInvoiceLineSubType(invoiceLineSubType);
      notChargedInvoiceLine.setNoChargeReasonType(1);
      notChargedInvoiceLine.setProductListPerCustomerID(plpc.getID());
      notChargedInvoiceLine.setProductLinkID(plpc.getProduct().getID());
      notChargedInvoiceLine.setSizeDefinitionLinkID(plpc.getSizeDefinition().getID());
      notChargedInvoiceLine.setFinishingMethodID(plpc.getFinishingMethod().getID());
      notChargedInvoiceLine.setPrice(price);
      return notChargedInvoiceLine;
   }


   /**
    * Builds a periodical line through the cost center processes. The report process turns the
    * quantity into the billed quantity. When a price exists, the invoice process computes the
    * amount at the currency's decimals plus two, scaled by the finishing method's price factor.
    * Weeks are counted from dateInactive to the period end.
    */
   private InvoiceLineProduct createPeriodicalLossInvoiceLine(ProductListPerCustomer plpc,
                                                              InvoiceHeader invoiceHeader, Date dateInactive, CostCenter costCenter, int quantity, double price,
                                                              long invoiceLineSubType) throws ServerArchipelException {
      int noOfWeeks = ABSDateUtils.getNoDaysInBetween(dateInactive, invoiceHeader.getEndDate()) / 7;
      custInvGen.writeDebugMessage(6,
            "LOSS: Product=" + plpc.getProduct().getCode() + ", Size=" + plpc.getSizeDefinition().getCode()
                  + ", FinMeth=" + plpc.getFinishingMethod().getCode() + ", Quantity=" + quantity + ", Price="
                  + price);
      // These lists collect the cost center rows created for this one quantity and are attached to
      // the line at the end.
      ArrayList costCenterReportLines = new ArrayList();
      ArrayList costCenterInvoiceLines = new ArrayList();
      CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
      CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
      ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, invoiceHeader.getEndDate(), quantity);
      ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity);
      double billquantity = ccrp.processCostCenterReport(costCenterReportLines, price,
            0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true,
            1, false, false, 1);
      double notRoundedAmount = 0;
      if (price != -999.0) {
         // the amount is kept with two extra decimals, not rounded
         notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0,
               invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
               plpc.getFinishingMethod().getPriceFactor(),
               1);
      }
      InvoiceLineProduct invLine = createProductInvoiceLine(invoiceHeader, plpc.getProduct(),
            plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
            plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0,
            billquantity, 0, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc, noOfWeeks,
            notRoundedAmount);
      int weeksWarnLossCharge = settingsAndModules.getWeeksWarnLossCharge();
      invLine.setExtend(noOfWeeks >= weeksWarnLossCharge);
      // Example: warning setting 4 and 6 weeks elapsed give an extended line with the
      // unreturned-merchandise remark and 0 weeks to go. With 1 week elapsed the remark reads
      // "billed in 3 weeks".
      if (noOfWeeks >= weeksWarnLossCharge) {
         invLine.setRemark(res.getString("msgUnreturnedMerch"));
      } else {
         invLine.setRemark(res.getString("msgLossChargesBilledIn") + " " + (weeksWarnLossCharge - noOfWeeks) + " "
               + res.getString("msgWeeks"));
      }
      invLine.setLossWeeksToGo(Math.max(weeksWarnLossCharge - noOfWeeks, 0));
      invLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
      invLine.setInvoiceLineSubType(invoiceLineSubType);

      invLine.setAllCostCenterReportLines(costCenterReportLines);
      invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
      return invLine;
   }

   /**
    * Periodical entry for a customer. It returns unless line type 9 is defined, then initialises
    * the per-invoice data before anything reads it. Each old plpc is processed as inactive against
    * the inactive-plpc inventories, unless its billing method is 5. For loss-charged customers'
    * garments it is processed again as active against the old wearer inventories. Loss prices come
    * from all active type 3 price lists at the period end.
    */
   public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
      if (!custInvGen.isInvoiceLineTypeDefined(9)) {
         return;
      }
      initializeMainData(invoiceHeader);
      custInvGen.writeDebugMessage(1, "Create LOSS Lines");

      //list of all customer plpcs
      ArrayList<ProductListPerCustomer> oldPlpcLines = (ArrayList<ProductListPerCustomer>) custInvGen
            .getInitialCollection(CustomerCollection.OLD_PLPC);
      ArrayList<WearerInventory> wearerInvInactiveOrWithReplacement = (ArrayList<WearerInventory>) custInvGen
            .getInitialCollection(CustomerCollection.OLD_WEARERINV);
      List<PriceListPerCustomer> lossPriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),
            3, invoiceHeader.getEndDate(), PriceListPerCustomer.class);

      if (oldPlpcLines != null) {
         //Loop through each plpc to calculate loss
         for (ProductListPerCustomer plpc : oldPlpcLines) {
            ArrayList<WearerInventory> wearerInvInactivePLPC = (ArrayList<WearerInventory>) custInvGen
                  .getInitialCollection(CustomerCollection.WEARERINV_INACTIVE_PLPC);
            // process inactive PLPCs
            if (plpc.getBillingMethod() != 5) {

               // Without a depreciation scheme the whole inactive-plpc collection goes to the
               // inactive pass. With one, only the depreciated subset goes, and that subset is
               // removed from the collection.
               ArrayList wInvLinesDepreciation = wearerInvInactivePLPC;
               if (customer.isDepreciationLossCharge() && plpc.getDepreciationLossScheme() != null) {
                  wInvLinesDepreciation = pdWearerInventory
                        .getWearerInvToInvoiceDepreciationLossInactivePLPC(
                              wearerInvInactivePLPC, invoiceHeader.getEndDate(),
                              plpc.getDepreciationLossScheme().getID(), plpc.getProduct().getID());
                  // now we have removed all WearerInventories that we will
                  // process
                  wearerInvInactivePLPC.removeAll(wInvLinesDepreciation);
               }
               createPeriodicalLossInvoiceLinePerSubtype(invoiceHeader, plpc, wInvLinesDepreciation,
                     lossPriceLists, false);
            }

            // garments of a customer charged for loss, with depreciation
            if (customer.isChargeLossCharge() && plpc.getProduct().getTypeOfMerchandise() == 2) {
               // The active pass starts from all old wearer inventories, narrowed to the
               // depreciation subset when the customer and plpc use depreciation.
               ArrayList<WearerInventory> wInvLinesDepreciation = wearerInvInactiveOrWithReplacement;
               if (customer.isDepreciationLossCharge() && plpc.getDepreciationLossScheme() != null) {
                  wInvLinesDepreciation = (ArrayList<WearerInventory>) pdWearerInventory
                        .getWearerInventoryToInvoiceDepreciationLoss(wearerInvInactiveOrWithReplacement,
                              invoiceHeader.getEndDate(), plpc.getDepreciationLossScheme().getID(), plpc);
                  wearerInvInactivePLPC.removeAll(wInvLinesDepreciation);
               }
               createPeriodicalLossInvoiceLinePerSubtype(invoiceHeader, plpc, wInvLinesDepreciation,
                     lossPriceLists, true);
            }
         }
      }
   }

   /**
    * Placeholder line for lost garments on an invoice that already has lines: subtype 34, tax
    * group code LOST, numbered one after the last line. The given entities replace this instance's
    * invoiceEntities first. An empty line list makes the get(size - 1) lookup throw.
    */
   public InvoiceLine createDummyLossLineFormInvoiceLine(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {
      this.invoiceEntities = invoiceEntities;
      InvoiceLine il = createDummyLineFromInvoiceLine(invoiceHeader, LOST_GARMENT);
      il.setInvoiceLineSubType(34L);
      il.getTaxGroup().setCode(LOST);
      il.setLineNumber(invoiceHeader.getInvoiceLines().get(invoiceHeader.getInvoiceLines().size() - 1).getLineNumber() + 1);
      return il;
   }

   /**
    * Placeholder without product, size or finishing method. The custom code serves as code and
    * description, with billing method 1, price 0, quantities 1.0 and 0, and the extend flag set.
    * It gets a new empty tax group, the invoice business unit, and tax type 1.
    */
   private InvoiceLine createDummyLineFromInvoiceLine(InvoiceHeader invoiceHeader, String customCode) throws ServerArchipelException {
      InvoiceLine il = (InvoiceLine) createProductInvoiceLineUS(invoiceHeader, null, null,
            null, customCode, customCode, 1, 0, 0,
            0, 0, 1.0, 0, true, new TaxGroup(),
            null, null, 0.0, false, invoiceHeader.getInvoiceBusinessUnit().getID(), null, false);
      il.setTaxType(1);
      return il;
   }

   /**
    * Damaged counterpart with subtype 48 and tax group code DAMAGED, numbered two after the last
    * line. When both placeholders are built against the same last line, the lost one takes +1 and
    * this one +2.
    */
   public InvoiceLine createDummyDamageLineFormInvoiceLine(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {
      this.invoiceEntities = invoiceEntities;
      InvoiceLine il = createDummyLineFromInvoiceLine(invoiceHeader, DAMAGED_GARMENT);
      il.setInvoiceLineSubType(48L);
      il.getTaxGroup().setCode(DAMAGED);
      il.setLineNumber(invoiceHeader.getInvoiceLines().get(invoiceHeader.getInvoiceLines().size() - 1).getLineNumber() + 2);
      return il;
   }

   /*
    * NotChargedCustomerLoss
    */
   public void createCustomerNotChargedLossInvoiceLinesForDirectInv(ProductListPerCustomer plpc,
                                                                    InvoiceHeader invoiceHeader) throws ServerArchipelException {
      // skip when loss is charged or protected by image care or insurance
      if(isPLPCLossCustomerORImageCareProtected(plpc))
         return;
      // Reached only for a customer not charged for this merchandise type, without image care
      // codes 2, 3, 6 or 7 and without loss insurance. It applies the same eligibility test as the
      // charged direct path. It records one not-charged line per map entry, or a single one, with
      // the reason from getNoChargeReasonForCustomer. Inventories are not removed from the old
      // list, so the charged path still sees them.
      ArrayList<WearerInventory> oldWearerInventories = (ArrayList<WearerInventory>) custInvGen
            .getInitialCollection(CustomerCollection.OLD_WEARERINV);
      // The depreciation subset is taken without removing it from the old list, unlike the charged
      // path.
      List<WearerInventory> wInvLinesDepreciation = getWearerInventoryLinesDepreciation(plpc, invoiceHeader,
            oldWearerInventories);
      for (WearerInventory wInv : wInvLinesDepreciation) {
         // Same max-based and eligibility test as the charged path. Insured customers have already
         // returned above, so the insurance part of the test always passes here.
         boolean basedOnMax = settingsAndModules.getlossChargeInventoryType() == 2
               && wInv.getCircInventory() == 0
               && wInv.getMaxInventory() > 0
               && wInv.getLossChargeMaxInvoiceLine() == null;
         if (invoiceLineUtilityBean.lineBelongToPLPC(plpc, wInv.getProduct(),
               wInv.getSizeDefinition(), wInv.getFinishingMethod()) && (shouldWIbeInvoicedForLossCharge(wInv) || basedOnMax)
               && plpc.getBillingMethod() != 5 && (settingsAndModules.getInsuranceLossWarningSS() == 1 || !hasLossInsurance(customer))) {
            // The subtype comes from invoice-date comparisons. Depreciation is switched on so each
            // map entry's key scales the price.
            long invoiceLineSubType = calculateInvoiceLineSubType(invoiceHeader, wInv);
            DTONotChargedInvoiceLineInput notChargedInvoiceLineInput = new DTONotChargedInvoiceLineInput();
            notChargedInvoiceLineInput.setPlpc(plpc).setWearerInventory(wInv)
                  .setInvoiceHeader(invoiceHeader)
                  .setInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(9).getID())
                  .setInvoiceLineSubType(invoiceLineSubType).setUseDepreciation(true)
                  .setNoChargeReason(getNoChargeReasonForCustomer(invoiceHeader));
            // Map precedence here is inactive wearer, replacement, decrease and then inactive
            // plpc. In the periodical paths decrease is checked together with replacement, and
            // decrease entries are recorded first.
            if (wInv.getHashLossInactiveWearer() != null && wInv.getHashLossInactiveWearer().size() > 0) {
               completeNotChargedInvoiceLineAndAddToEntities(notChargedInvoiceLineInput, wInv.getHashLossInactiveWearer());
            } else if(wInv.getHashLossReplacement() != null && wInv.getHashLossReplacement().size() > 0) {
               completeNotChargedInvoiceLineAndAddToEntities(notChargedInvoiceLineInput, wInv.getHashLossReplacement());
            }  else if(wInv.getHashLossDecreaseInv() != null && wInv.getHashLossDecreaseInv().size() > 0) {
               completeNotChargedInvoiceLineAndAddToEntities(notChargedInvoiceLineInput, wInv.getHashLossDecreaseInv());
               } else if (wInv.getHashLossInactivePLPC() != null && wInv.getHashLossInactivePLPC().size() > 0) {
                  completeNotChargedInvoiceLineAndAddToEntities(notChargedInvoiceLineInput, wInv.getHashLossInactivePLPC());

            } else {
               //So it will be treated as one line, with loss maxinventory changes before invoicing.
               int qty = computeBillQtyForLossChargeLine(wInv, invoiceLineSubType, invoiceHeader.getInvoiceDate());
               // A single line uses the undepreciated price; amountToMinus only fills the ignored
               // percentage argument. Example: loss inventory type 2, maximum 3 and subtype 1 give
               // a line of 3.
               if(qty > 0) {
                  double price = getCurrentPrice(notChargedInvoiceLineInput.getPlpc(), false, amountToMinus);
                  double amount = calculateRoundAmount(notChargedInvoiceLineInput.getInvoiceHeader(),
                                                       notChargedInvoiceLineInput.getPlpc().getFinishingMethod(), price, 0, qty);
                  notChargedInvoiceLineInput.setBillQuantity(qty).setPrice(price).setAmount(amount);
                  invoiceEntities.getProcessedInvoiceEntities().getNotChargedInvoiceLineCollection()
                                    .add(createNotChargedInvoiceLine(notChargedInvoiceLineInput));
               }
            }
         }

      }
   }

   /**
    * Garments of a depreciation customer whose plpc has a scheme get the depreciation subset from
    * the data layer. Everything else gets the input list itself.
    */
   private List<WearerInventory> getWearerInventoryLinesDepreciation(ProductListPerCustomer plpc,
                                                                     InvoiceHeader invoiceHeader, List<WearerInventory> oldWearerInventories) throws ServerArchipelException {
      // For clothing depreciation wear out is applicable - but not more than
      // purchase price (checked in depreciation)
      List<WearerInventory> wInvLinesDepreciation = oldWearerInventories;
      if (plpc.getProduct().getTypeOfMerchandise() == 2 && customer.isDepreciationLossCharge()
            && plpc.getDepreciationLossScheme() != null) {
         wInvLinesDepreciation = pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(oldWearerInventories,
               invoiceHeader.getEndDate(), plpc.getDepreciationLossScheme().getID(), plpc);
      }
      return wInvLinesDepreciation;
   }

   /**
    * Creates a new reason-1 line per map entry, copying the template's subtype and pricing it at
    * the template price times the key divided by 100, then amounting it for the entry's quantity.
    * Example: template 40 with {50.0 → 2} gives price 20 for 2 items. A quantity of zero or less
    * ends the loop, so entries after it in iteration order are not recorded.
    */
   private void completePeriodicalNotChargedInvoiceLine(NotChargedInvoiceLine notChargedInvoiceLine,
                                                        ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
                                                        Map<Double, Integer> percentageAndQtyHash, Long costCenterId) {
      for (Map.Entry<Double, Integer> percentageAndQtyHashEntry : percentageAndQtyHash.entrySet()) {
         int qty = percentageAndQtyHashEntry.getValue();
         if (qty <= 0) {
            return;
         }
         NotChargedInvoiceLine entryLine = new NotChargedInvoiceLine();
         entryLine.setInvoiceHeaderID(invoiceHeader.getID());
         entryLine.setInvoiceLineTypeID(invoiceEntities.getInvoiceLineTypes().get(9).getID());
         entryLine.setInvoiceLineSubType(notChargedInvoiceLine.getInvoiceLineSubType());
         entryLine.setNoChargeReasonType(1);
         entryLine.setProductListPerCustomerID(plpc.getID());
         entryLine.setProductLinkID(plpc.getProduct().getID());
         entryLine.setSizeDefinitionLinkID(plpc.getSizeDefinition().getID());
         entryLine.setFinishingMethodID(plpc.getFinishingMethod().getID());
         entryLine.setBilledQty(qty);
         entryLine
               .setPrice(getCalculatedPriceWithPercentage(notChargedInvoiceLine.getPrice(), percentageAndQtyHashEntry.getKey()));
         entryLine.setAmount(calculateRoundAmount(invoiceHeader, plpc.getFinishingMethod(),
               entryLine.getPrice(), 0, qty));
         completePeriodicalNotChargedInvoiceLineAndAddToEntities(entryLine, costCenterId);
      }
   }

   /**
    * Wraps the line with a cost center built from the id alone and adds it to the processed
    * periodical not-charged list.
    */
   private void completePeriodicalNotChargedInvoiceLineAndAddToEntities(NotChargedInvoiceLine notChargedInvoiceLine,
                                                                        Long costCenterId) {
      DTONotChargedPeriodicalInvoiceLine dto = new DTONotChargedPeriodicalInvoiceLine();
      dto.setNotChargedInvoiceLine(notChargedInvoiceLine);
      dto.setCostCenter(new CostCenter(costCenterId));
      invoiceEntities.getProcessedInvoiceEntities().getProcessedNotChargedPeriodicalInvoiceLines().add(dto);
   }

   /**
    * Direct-path counterpart: the same input object is updated and turned into a new not-charged
    * line for each entry. The price comes from getCurrentPrice with the key as depreciation
    * percentage. A non-positive quantity ends the loop here as well.
    */
   private void completeNotChargedInvoiceLineAndAddToEntities(DTONotChargedInvoiceLineInput notChargedInvoiceLineInput,
                                                              Map<Double, Integer> percentageAndQtyHash) {
      for (Map.Entry<Double, Integer> percentageAndQtyHashEntry : percentageAndQtyHash.entrySet()) {
         int qty = percentageAndQtyHashEntry.getValue();
         if (qty <= 0) {
            return;
         }
         double price = getCurrentPrice(notChargedInvoiceLineInput.getPlpc(),
                                        notChargedInvoiceLineInput.isUseDepreciation(), percentageAndQtyHashEntry.getKey());
         double amount = calculateRoundAmount(notChargedInvoiceLineInput.getInvoiceHeader(),
                                              notChargedInvoiceLineInput.getPlpc().getFinishingMethod(), price, 0, qty);
         notChargedInvoiceLineInput.setBillQuantity(qty).setPrice(price).setAmount(amount);
         invoiceEntities.getProcessedInvoiceEntities().getNotChargedInvoiceLineCollection()
               .add(createNotChargedInvoiceLine(notChargedInvoiceLineInput));
      }
   }

   /**
    * Direct-path subtype by invoice date, checked in order: 35 for an inactive wearer, 34 for an
    * inactive inventory, 39 for a pending decrease, 36 for a set replacement flag, otherwise 1. A
    * replacement start equal to the max date counts as unset.
    */
   private long calculateInvoiceLineSubType(InvoiceHeader invoiceHeader, WearerInventory wInv) {
      long invoiceLineSubType = 1;
      if (ABSDateUtils.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(),
            invoiceHeader.getInvoiceDate()) <= 0) {
         invoiceLineSubType = 35L;
      } else if (ABSDateUtils.compareSQLDates(wInv.getDateInActive(), invoiceHeader.getInvoiceDate()) <= 0) {
         invoiceLineSubType = 34L;
      } else if (wInv.getDecreaseInventory() > 0) {
         invoiceLineSubType = 39L;
      }
      else if (wInv.getDummyFlagStartDate() != null && ABSDateUtils.compareSQLDates(wInv.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) != 0) {
         invoiceLineSubType = 36L;
      }
      return invoiceLineSubType;
   }

   /**
    * True when loss is billed for this merchandise type, the plpc has image care 2, 3, 6 or 7, or
    * the customer has garment insurance 2, 3, 6 or 7. Any one of these makes the not-charged
    * direct path skip the plpc.
    */
   private boolean isPLPCLossCustomerORImageCareProtected(ProductListPerCustomer plpc) {
      return ((plpc.getProduct().getTypeOfMerchandise() == 2 && customer.isChargeLossCharge())
            || (plpc.getProduct().getTypeOfMerchandise() == 1
            && customer.getCustomerGeneral().isNonGarmentChargeLossCharge())
            ||
            (plpc.getImageCare() == 2 ||
                  plpc.getImageCare() == 3 ||
                  plpc.getImageCare() == 7 ||
                  plpc.getImageCare() == 6))
            ||
            (customer.getGarmentInsurance() == 2 ||
                  customer.getGarmentInsurance() == 3 ||
                  customer.getGarmentInsurance() == 6 ||
                  customer.getGarmentInsurance() == 7);
   }
}
