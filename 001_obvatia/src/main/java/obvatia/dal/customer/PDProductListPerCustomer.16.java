package obvatia.dal.customer;

import obvatia.bl.Main;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for product list per customer records.
 */
@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements
      IPDProductListPerCustomer {

   private IPDAutoSoilQuantity pdAutoSoilQuantity;

   @Override
   public long create(PreparedStatement stmt, ProductListPerCustomer obj,
                      long sysUserID)
         throws Exception {
      int idx = 1;
      ProductListPerCustomer productListPerCustomer = obj;
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());

      long id = 0;
      // The new key comes from the table's own sequence before the insert, and is written back to
      // the object so later steps (sort address, return value) use the same ID.
      id = getTableNextID(Transaction.getConnection(),
                          "PRODUCTLISTPERCUSTOMER");
      idx = 1;
      // parameter 1 is set here and set again from the object below
      stmt.setLong(idx, id);
      obj.setID(id);

      // Binding starts again at index 1 with the same ID, so the first value set above is
      // overwritten and every later parameter keeps its position. Each setter below must match the
      // column order of the INSERT statement one for one; adding or removing a column means moving
      // every following index.
      stmt.setLong(idx++, productListPerCustomer.getID());
      stmt.setLong(idx++, productListPerCustomer.getProduct().getID());
      // Dates are passed through as they are; a null date becomes a NULL column.
      stmt.setDate(idx++, productListPerCustomer.getDateActive());
      stmt.setDate(idx++, productListPerCustomer.getDateInactive());
      stmt.setLong(idx++, productListPerCustomer.getFinishingMethod().getID());
      // Booleans go into character columns as "Y" or "N"; a false flag is never stored as NULL.
      stmt.setString(idx++,
                     (productListPerCustomer.isCodeUniquely()) ?
                           "Y" :
                           "N");

      stmt.setDouble(idx++, productListPerCustomer.getSoilWeight());
      stmt.setLong(idx++, productListPerCustomer.getCustomerID());
      stmt.setString(idx++,
                     (productListPerCustomer.isOnSiteInventoryCount()) ?
                           "Y" :
                           "N");

      stmt.setLong(idx++, productListPerCustomer.getSizeDefinition().getID());
      stmt.setLong(idx++, sysUserID);
      stmt.setString(idx++,
                     (productListPerCustomer.isRentPriceFrequency()) ?
                           "Y" :
                           "N");

      stmt.setString(idx++,
                     (productListPerCustomer.isChangesPerWeek()) ?
                           "Y" :
                           "N");

      stmt.setFloat(idx++,
                    productListPerCustomer.getPercentageAfterDepreciation());


      stmt.setTimestamp(idx++, timestamp);
      stmt.setInt(idx++, productListPerCustomer.getBillingMethod());
      stmt.setInt(idx++, productListPerCustomer.getSoilCountMethod());
      stmt.setInt(idx++, productListPerCustomer.getSrcMethod());
      stmt.setString(idx++,
                     (productListPerCustomer.isCleanCount()) ?
                           "Y" :
                           "N");

      stmt.setFloat(idx++, productListPerCustomer.getSrcPercentageSoilCount());
      stmt.setFloat(idx++, productListPerCustomer.getSrcPercentageInventory());

      stmt.setInt(idx++, productListPerCustomer.getSrcQuantity());
      stmt.setInt(idx++, productListPerCustomer.getSrcFrequency());
      stmt.setString(idx++,
                     (productListPerCustomer.isChargeOverUse()) ?
                           "Y" :
                           "N");
      stmt.setString(idx++,
                     (productListPerCustomer.isChargeStockRoomInventory()) ?
                           "Y" :
                           "N");

      stmt.setDouble(idx++, productListPerCustomer.getMinimumTurnAround());
      stmt.setInt(idx++, productListPerCustomer.getMinimumQuantity());
      stmt.setInt(idx++, productListPerCustomer.getQtyFreeOfCharge());
      stmt.setString(idx++, productListPerCustomer.getCustomCode());
      stmt.setString(idx++, productListPerCustomer.getCustomDescription());
      stmt.setInt(idx++, productListPerCustomer.getCustomBundleSize());
      // Optional references are stored as their ID, or as NUMERIC NULL when absent. The mandatory
      // references (product, finishing method, size definition) are dereferenced directly and must
      // not be null.
      if (productListPerCustomer.getGainedFrom() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getGainedFrom().getID());
      }
      if (productListPerCustomer.getGainReason() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getGainReason().getID());
      }
      if (productListPerCustomer.getLostReason() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getLostReason().getID());
      }
      if (productListPerCustomer.getLostTo() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getLostTo().getID());
      }
      if (productListPerCustomer.getResidualValueScheme() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++,
                      productListPerCustomer.getResidualValueScheme().getID());
      }
      stmt.setInt(idx++, productListPerCustomer.getDelayedEvenExchange());
      stmt.setInt(idx++, productListPerCustomer.getInventoryBillingType());
      stmt.setInt(idx++, productListPerCustomer.getMinFrequency());
      stmt.setString(idx++,
                     (productListPerCustomer.isDeliverReplaceQty()) ?
                           "Y" :
                           "N");

      if (productListPerCustomer.getEmblemTemplate() != null) {
         stmt.setLong(idx++,
                      productListPerCustomer.getEmblemTemplate().getID());
      } else {
         stmt.setNull(idx++, Types.NUMERIC);
      }
      if (productListPerCustomer.getWashProcess() != null) {
         stmt.setLong(idx++, productListPerCustomer.getWashProcess().getID());
      } else {
         stmt.setNull(idx++, Types.NUMERIC);
      }
      stmt.setString(idx++,
                     (productListPerCustomer.isAutomaticSales()) ?
                           "Y" :
                           "N");

      stmt.setString(idx++,
                     (productListPerCustomer.isCustomerRelated()) ?
                           "Y" :
                           "N");

      stmt.setString(idx++,
                     (productListPerCustomer.isAutoReplAfterLifeTime()) ?
                           "Y" :
                           "N");

      stmt.setString(idx++,
                     (productListPerCustomer.isChargeRentInactiveSeason()) ?
                           "Y" :
                           "N");

      if (productListPerCustomer.getSeasonType() != null) {
         stmt.setLong(idx++, productListPerCustomer.getSeasonType().getID());
      } else {
         stmt.setNull(idx++, Types.NUMERIC);
      }
      stmt.setInt(idx++, productListPerCustomer.getChargeWashesPack());
      stmt.setInt(idx++, productListPerCustomer.getSpecificPutUpType());
      stmt.setInt(idx++, productListPerCustomer.getQuantityReturned());
      stmt.setString(idx++,
                     (productListPerCustomer.isStraightEvenExchange()) ?
                           "Y" :
                           "N");

      // -999 is the value that stands for "no EAN number"; it is stored as SQL NULL instead of the
      // number itself.
      if (productListPerCustomer.getEANNumber() == -999) {
         stmt.setNull(idx++, Types.NUMERIC);
      }
      else {
         stmt.setLong(idx++, productListPerCustomer.getEANNumber());
      }
      if (productListPerCustomer.getFinishingCode() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getFinishingCode().getID());
      }
      stmt.setInt(idx++, productListPerCustomer.getFreeQtyFrequency());
      if (productListPerCustomer.getSalesPerson() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getSalesPerson().getID());
      }
      stmt.setInt(idx++, productListPerCustomer.getChargeWashesOnlyForCOG());
      stmt.setString(idx++,
                     (productListPerCustomer.isReturnStockAllowed()) ?
                           "Y" :
                           "N");
      stmt.setInt(idx++, productListPerCustomer.getMaxWashes());
      stmt.setInt(idx++, productListPerCustomer.getNumberWashesSpecialTreatment());
      stmt.setString(idx++,
                     (productListPerCustomer.isDepositStockAllowed()) ?
                           "Y" :
                           "N");
      stmt.setString(idx++, productListPerCustomer.getDepositStockLocation());
      stmt.setDouble(idx++, productListPerCustomer.getDepositStockChargePercentage());
      stmt.setString(idx++, productListPerCustomer.isBudgetRelevant() ? "Y" : "N");
      if(productListPerCustomer.getDeeDeliveryScheme() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else  {
         stmt.setLong(idx++, productListPerCustomer.getDeeDeliveryScheme().getID());
      }
      stmt.setString(idx++, productListPerCustomer.isAllowToReplace() ? "Y" : "N");
      stmt.setString(idx++, productListPerCustomer.getRemark());
      stmt.setInt(idx++, productListPerCustomer.getWearerGarmentsBudgetValue());
      stmt.setString(idx++, productListPerCustomer.getLocation());
      stmt.setString(idx++, productListPerCustomer.isChargeResValueNewOnly() ? "Y" : "N");
      stmt.setString(idx++, productListPerCustomer.isUniqueLocation() ? "Y" : "N");
      stmt.setString(idx++, productListPerCustomer.isAutoReplacementDifference() ? "Y" : "N");
      stmt.setInt(idx++, productListPerCustomer.getPriceUsage());
      stmt.setString(idx++, productListPerCustomer.isInvoiceFreqRelatedRentPrice() ? "Y" : "N");
      stmt.setString(idx++, productListPerCustomer.isInvWashBasedOnSoil() ? "Y" : "N");
      stmt.setInt(idx++, productListPerCustomer.getSrcChargeRent());

      if (productListPerCustomer.getSpecificFillPercentage() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         // Only the integer part is bound; any fraction in the percentage is dropped.
         stmt.setLong(idx++, productListPerCustomer.getSpecificFillPercentage().intValue());
      }

      stmt.setInt(idx++, productListPerCustomer.getImageCare());

      if (productListPerCustomer.getTreatmentCheckScheme() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getTreatmentCheckScheme().getID());
      }

      if (productListPerCustomer.getDeliveryLabelLayout() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getDeliveryLabelLayout().getID());
      }

      if (productListPerCustomer.getSalesEmployee2() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getSalesEmployee2().getID());
      }
      stmt.setInt(idx++, productListPerCustomer.getAllowReturnToStock());
      stmt.setInt(idx++, productListPerCustomer.getMinQtyToDeliver());
      stmt.setInt(idx++, productListPerCustomer.getMaxQtyToDeliver());
      // This flag is stored as 1/0, not as the "Y"/"N" used for the other boolean columns.
      stmt.setInt(idx++, productListPerCustomer.isOrderViaWeb() ? 1 : 0);

      if(productListPerCustomer.getDefaultStockroom() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getDefaultStockroom().getID());
      }
      stmt.setString(idx++, productListPerCustomer.isFixedStockRoom() ? "Y" : "N");

      if(productListPerCustomer.getCustomerCostSpecification() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getCustomerCostSpecification().getID());
      }
      stmt.setInt(idx++, productListPerCustomer.getChargeServiceCosts());
      stmt.setInt(idx++, productListPerCustomer.getChargeServiceCostsFor());
      stmt.setInt(idx++, productListPerCustomer.getRaggedItemAction());
      stmt.setString(idx++, productListPerCustomer.getShortCountCode());

      // Same convention as the EAN number: -999 means no value and becomes NULL.
      if(productListPerCustomer.getNANNumber() == -999) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getNANNumber());
      }

      if (productListPerCustomer.getSpecificWeighingCategory() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getSpecificWeighingCategory().getID());
      }

      stmt.setInt(idx++, productListPerCustomer.getCostPriceInclWashSalesPrice());
      stmt.setInt(idx++, productListPerCustomer.getCostPriceInclRentPrice());
      stmt.setInt(idx++, productListPerCustomer.getCostPriceInclWeightPrice());
      stmt.setInt(idx++, productListPerCustomer.getCostPriceInclCostReportPrice());

      // For both internal calculation percentages, -999 stands for "not set" and is stored as
      // NULL; any other value, including 0, is stored as given.
      if (productListPerCustomer.getInternalCalcPercentageLog() == -999) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setDouble(idx++, productListPerCustomer.getInternalCalcPercentageLog());
      }
      if (productListPerCustomer.getInternalCalcPercentageCog() == -999) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setDouble(idx++, productListPerCustomer.getInternalCalcPercentageCog());
      }

      stmt.setInt(idx++, productListPerCustomer.getDeeDeliveryFrequency());

      stmt.setInt(idx++, productListPerCustomer.getChargeExcess());

      stmt.setInt(idx++, productListPerCustomer.getChargeRentNoReturnPoolAfterWeeks());
      stmt.setString(idx++, productListPerCustomer.isAllowModificationsForSales() ? "Y" : "N");
      stmt.setString(idx++, productListPerCustomer.isAllowModificationsForRent() ? "Y" : "N");
      stmt.setInt(idx++, productListPerCustomer.getBudgetUsage());

      if(productListPerCustomer.getCustomerBudegetDef() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getCustomerBudegetDef().getID());
      }

      if(productListPerCustomer.getRentCustBudgetDefinition() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getRentCustBudgetDefinition().getID());
      }

      if(productListPerCustomer.getSalesCustBudgetDefinition() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getSalesCustBudgetDefinition().getID());
      }

      stmt.setInt(idx++, productListPerCustomer.getAllowSales());

      if(productListPerCustomer.getNoOfWashesNoCheckPoint() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         // Like the fill percentage, only the integer part of the wash count is bound; null
         // becomes NULL.
         stmt.setLong(idx++, productListPerCustomer.getNoOfWashesNoCheckPoint().intValue());
      }
      stmt.setString(idx++, productListPerCustomer.isNotChargeOutstandingLoans() ? "Y" : "N");
      stmt.setInt(idx++, productListPerCustomer.getChargeLossUniquePoolDays());

      if(productListPerCustomer.getRentBusinessUnit() != null) {
         stmt.setLong(idx++, productListPerCustomer.getRentBusinessUnit().getID());
      } else {
         stmt.setNull(idx++, Types.NUMERIC);
      }
      stmt.setFloat(idx++, productListPerCustomer.getSrcPercentageBilledQty());

      if(productListPerCustomer.getContractPurchaseOrder() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getContractPurchaseOrder().getID());
      }

      if(productListPerCustomer.getContractPurchaseOrderLine() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getContractPurchaseOrderLine().getID());
      }

      stmt.setInt(idx++, productListPerCustomer.getSelfPayment());
      stmt.setInt(idx++, productListPerCustomer.getConfirmProductOnPda());
      stmt.setString(idx++, productListPerCustomer.isCommissionPayable() ? "Y" : "N");
      stmt.setDate(idx++, productListPerCustomer.getCommissionEndDate());
      stmt.setInt(idx++, productListPerCustomer.getAutoSoil());
      stmt.setDouble(idx++, productListPerCustomer.getAutoSoilPercentage());
      stmt.setString(idx++, productListPerCustomer.isChargeLossForPool() ? "Y" : "N");

      if (productListPerCustomer.getDefaultSupplier() != null) {
         stmt.setLong(idx++, productListPerCustomer.getDefaultSupplier().getID());
      } else {
         stmt.setNull(idx++, Types.NUMERIC);
      }

      if (productListPerCustomer.getDefaultQualityGrade() != null) {
         stmt.setLong(idx++, productListPerCustomer.getDefaultQualityGrade().getID());
      } else {
         stmt.setNull(idx++, Types.NUMERIC);
      }

      if (productListPerCustomer.getCodeLabelLayout() != null) {
         stmt.setLong(idx++, productListPerCustomer.getCodeLabelLayout().getID());
      } else {
         stmt.setNull(idx++, Types.NUMERIC);
      }

      if (productListPerCustomer.getNameLabelLayout() != null) {
         stmt.setLong(idx++, productListPerCustomer.getNameLabelLayout().getID());
      } else {
         stmt.setNull(idx++, Types.NUMERIC);
      }

      stmt.setString(idx++, productListPerCustomer.isFreeCleanChange() ? "Y" : "N");
      stmt.setInt(idx++, productListPerCustomer.getResetRvUponReissue());
      stmt.setInt(idx++, productListPerCustomer.getEndRentDateMethod());
      stmt.setInt(idx++, productListPerCustomer.getSeasonalRent());

      if (productListPerCustomer.getDepreciationLossScheme() != null) {
         stmt.setLong(idx++, productListPerCustomer.getDepreciationLossScheme().getID());
      } else {
         stmt.setNull(idx++, Types.NUMERIC);
      }

      stmt.setString(idx++, productListPerCustomer.isShowFOCRentOnInvoice() ? "Y" : "N");

      stmt.setInt(idx++, productListPerCustomer.getAllowPreWash());

      stmt.setString(idx++, productListPerCustomer.isGdImportRelevant() ? "Y" : "N");

      stmt.setString(idx++, productListPerCustomer.isMinResidualValueAmount() ? "Y" : "N");
      stmt.setInt(idx++, productListPerCustomer.getChargeRentNotReturned());
      stmt.setString(idx++, productListPerCustomer.isBm1FixedWearers() ? "Y" : "N");
      stmt.setString(idx++, productListPerCustomer.isSterilisationRequired() ? "Y" : "N");

      if (productListPerCustomer.getTreatmentPerSubcontractor() == null) {
         stmt.setNull(idx++, Types.NUMERIC);
      } else {
         stmt.setLong(idx++, productListPerCustomer.getTreatmentPerSubcontractor().getID());
      }

      stmt.setInt(idx++, productListPerCustomer.getMaxNumberOfRepairs());
      stmt.setString(idx++, productListPerCustomer.isPrintRemarkOnInvoice() ? "Y" : "N");
      stmt.setInt(idx++, productListPerCustomer.getUseChippingRateDEE());
      stmt.setInt(idx++, productListPerCustomer.getUseChippingRateExchangeCart());
      stmt.setInt(idx++, productListPerCustomer.getClientFilterStandardProductFm());
      stmt.setString(idx++, productListPerCustomer.isChargeRentOnStock() ? "Y" : "N");
      stmt.setDouble(idx++, productListPerCustomer.getRentOnStockChargePercentage());
      stmt.setFloat(idx++, productListPerCustomer.getSrcPercentageDeliveredQty());
      stmt.setInt(idx++, productListPerCustomer.getBM1RentCPWMax());
      stmt.setInt(idx++, productListPerCustomer.getSuppressOnPackingReports());
      stmt.execute();

      // The sort address is stored after the main insert because it refers to the new ID and
      // shares the same timestamp and user as the product line.
      storeSortAddress(Transaction.getConnection(), productListPerCustomer.getID(),
            productListPerCustomer.getSortAddress(), sysUserID, timestamp);

      return productListPerCustomer.getID();
   }

   /**
    * Runs before insert and also, by delegation, before every update. Lifespan is checked first,
    * then the default location is applied, so the location logic sees a line that passed the
    * lifespan check.
    */
   @Override
   protected void actionsBeforeCreatePO(ProductListPerCustomer po) throws ServerArchipelException {
      ProductListPerCustomer plpc = po;
      checkLifespan(plpc);

      updateForDefaultLocation(plpc);

      // Only one line may carry the GD import flag, so when this line has it, the flag is cleared
      // on the other lines.
      if(po.isGdImportRelevant()) {
         removeGDImportRelevantFromOtherLines(po);
      }
   }

   /**
    * Reuses all create-time checks. After that, the GD import flag is cleared again on other lines
    * when this is not the only active row for its product and size. The MBYO step runs last so it
    * sees the line after all adjustments.
    */
   @Override
   protected void actionsBeforeStorePO(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
      actionsBeforeCreatePO(productListPerCustomer);

      if (!productListPerCustomer.isTheOnlyActiveRowWithThisProdSize()) {
         if (productListPerCustomer.isGdImportRelevant()) {
            removeGDImportRelevantFromOtherLines(productListPerCustomer);
         }
      }

      checkAndProcessForMBYO(productListPerCustomer);
   }

   /**
    * MBYO processing runs only when all of these hold: the buyout charge is enabled, return to
    * stock is mode 4, the inactive date differs from the stored one, and the customer uses the
    * buyout charge. The old inactive date must be read before the store overwrites it, because
    * processing gets both the old and the new date.
    */
   @Override
   public void checkAndProcessForMBYO(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
      if(hasMerchandiseBuyoutCharge()) {
         if (productListPerCustomer.getAllowReturnToStock() == 4)
         {
            // This reads the value still in the database; the object already holds the new date.
            Date oldDateInactive = getDateInactive(productListPerCustomer.getID());
            // A result of 0 means the dates are equal, so nothing is processed when the inactive
            // date is unchanged.
            if(ABSDateUtils.compareSQLDates(oldDateInactive, productListPerCustomer.getDateInactive()) != 0) {

               IPDCustomerExtraInfo pdCustomerExtraInfo = Main.getBean(IPDCustomerExtraInfo.class);
               //start processing
               if(pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(productListPerCustomer.getCustomer().getID())) {

                  MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);

                  mbyoProcessing.processingForPLPC(productListPerCustomer, oldDateInactive);
               }
            }
         }
      }
   }

   /**
    * After a line is removed, replacement prices and sales prices left without any product list
    * line for the same customer, product and size are deleted. The SQL has no parameter, so this
    * cleans up orphans for all customers, not only the customer of the removed line. The
    * commented-out customer filter sits after "--" and is never applied.
    */
   @Override
   protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;

      try {
         //Delete customerreplacementprice rows without a matching product list line
         String sqlStatement = " delete customerreplacementprice crp  \n" +
         "   where not exists(select plpc.productlistpercustomer_id from productlistpercustomer plpc where plpc.customer_id = crp.customer_id\n" +
                        "                        and plpc.product_id = crp.product_id and plpc.sizedefinition_id = crp.sizedefinition_id)\n" +
         "         --and crp.customer_id = ? ";

         stmt = con.prepareStatement(sqlStatement);

         stmt.execute();

         // The first statement is closed before the variable is reused; the finally block closes
         // only the second one.
         DbUtils.close(stmt);

         //Delete customersalesprice rows without a matching product list line
         sqlStatement = " delete customersalesprice csp  \n" +
         "   where not exists(select plpc.productlistpercustomer_id from productlistpercustomer plpc where plpc.customer_id = csp.customer_id\n" +
                        "                        and plpc.product_id = csp.product_id and plpc.sizedefinition_id = csp.sizedefinition_id)\n" +
         "         --and csp.customer_id = ? ";

         stmt = con.prepareStatement(sqlStatement);

         stmt.execute();

         // Auto soil quantities are removed by the ID of the removed line, after both price
         // cleanups.
         pdAutoSoilQuantity.removeAutoSoilQuantities(id);
      }
      catch(Exception e) {

         // Failures are passed to the server exception handler rather than rethrown from here.
         // Once a step fails, none of the later cleanup steps run.
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(stmt);
      }
   }


}
