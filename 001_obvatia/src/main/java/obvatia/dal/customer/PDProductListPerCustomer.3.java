package obvatia.dal.customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>
		implements IPDProductListPerCustomer {

	@Override
	public void store(PreparedStatement stmt, final ProductListPerCustomer obj, final long sysUserID) throws Exception {
		// The bind index i must advance in exactly the column order of the update statement the
		// caller prepared; inserting, removing or reordering a setter shifts every later
		// parameter, and the last one must stay the row ID for the WHERE clause.
		ProductListPerCustomer o = obj;
		// One timestamp is taken per call and used both for the modification time column and for
		// the sort address, so both carry the same moment.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		int i = 1;

		// Product, finishing method and size definition are bound without null checks, so each
		// must be set before storing.
		stmt.setLong(i++, o.getProduct().getID());
		stmt.setDate(i++, o.getDateActive());
		stmt.setDate(i++, o.getDateInactive());
		stmt.setLong(i++, o.getFinishingMethod().getID());
		// Booleans are stored as "Y"/"N" strings, except the order-via-web flag, which is stored
		// as 1/0.
		stmt.setString(i++, o.isCodeUniquely() ? "Y" : "N");
		stmt.setDouble(i++, o.getSoilWeight());
		stmt.setLong(i++, o.getCustomerID());
		stmt.setString(i++, o.isOnSiteInventoryCount() ? "Y" : "N");
		stmt.setLong(i++, o.getSizeDefinition().getID());
		stmt.setLong(i++, sysUserID);
		stmt.setString(i++, o.isRentPriceFrequency() ? "Y" : "N");
		stmt.setString(i++, o.isChangesPerWeek() ? "Y" : "N");
		stmt.setFloat(i++, o.getPercentageAfterDepreciation());
		stmt.setTimestamp(i++, now);
		stmt.setInt(i++, o.getBillingMethod());
		stmt.setInt(i++, o.getSoilCountMethod());
		stmt.setInt(i++, o.getSrcMethod());
		stmt.setString(i++, o.isCleanCount() ? "Y" : "N");
		stmt.setFloat(i++, o.getSrcPercentageSoilCount());
		stmt.setFloat(i++, o.getSrcPercentageInventory());
		stmt.setInt(i++, o.getSrcQuantity());
		stmt.setInt(i++, o.getSrcFrequency());
		stmt.setString(i++, o.isChargeOverUse() ? "Y" : "N");
		stmt.setString(i++, o.isChargeStockRoomInventory() ? "Y" : "N");
		stmt.setDouble(i++, o.getMinimumTurnAround());
		stmt.setInt(i++, o.getMinimumQuantity());
		stmt.setInt(i++, o.getQtyFreeOfCharge());
		stmt.setString(i++, o.getCustomCode());
		stmt.setString(i++, o.getCustomDescription());
		stmt.setInt(i++, o.getCustomBundleSize());

		// Optional references are written as NULL when absent; each branch still consumes exactly
		// one parameter index so the later columns stay aligned.
		if (o.getGainedFrom() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {

			stmt.setLong(i++, o.getGainedFrom().getID());
		}

		if (o.getGainReason() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {

			stmt.setLong(i++, o.getGainReason().getID());
		}

		if (o.getLostReason() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {

			stmt.setLong(i++, o.getLostReason().getID());
		}

		if (o.getLostTo() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {

			stmt.setLong(i++, o.getLostTo().getID());
		}

		if (o.getResidualValueScheme() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {

			stmt.setLong(i++, o.getResidualValueScheme().getID());
		}

		stmt.setInt(i++, o.getDelayedEvenExchange());
		// The inventory billing type is kept only for billing methods 2, 3 and 4; any other method
		// stores 0 whatever the object holds, e.g. method 1 with type 5 writes 0.
		stmt.setInt(i++, (o.getBillingMethod() == 3 || o.getBillingMethod() == 2 || o.getBillingMethod() == 4) ? o.getInventoryBillingType() : 0);

		stmt.setInt(i++, o.getMinFrequency());
		stmt.setString(i++, o.isDeliverReplaceQty() ? "Y" : "N");

		if (o.getEmblemTemplate() != null) {
			stmt.setLong(i++, o.getEmblemTemplate().getID());
		} else
			stmt.setNull(i++, Types.NUMERIC);

		// WashProcess
		if (o.getWashProcess() != null) {
			stmt.setLong(i++, o.getWashProcess().getID());
		} else
			stmt.setNull(i++, Types.NUMERIC);

		stmt.setString(i++, o.isAutomaticSales() ? "Y" : "N");
		stmt.setString(i++, o.isCustomerRelated() ? "Y" : "N");
		stmt.setString(i++, o.isAutoReplAfterLifeTime() ? "Y" : "N");
		stmt.setString(i++, o.isChargeRentInactiveSeason() ? "Y" : "N");

		if (o.getSeasonType() != null) {
			stmt.setLong(i++, o.getSeasonType().getID());
		} else
			stmt.setNull(i++, Types.NUMERIC);

		stmt.setInt(i++, o.getChargeWashesPack());
		stmt.setInt(i++, o.getSpecificPutUpType());
		stmt.setInt(i++, o.getQuantityReturned());
		stmt.setString(i++, o.isStraightEvenExchange() ? "Y" : "N");

		// -999 marks an absent EAN number and is stored as NULL, so a real value of -999 can never
		// be persisted.
		if (o.getEANNumber() == -999) {
			stmt.setNull(i++, Types.NUMERIC);
		} else
			stmt.setLong(i++, o.getEANNumber());

		if (o.getFinishingCode() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else
			stmt.setLong(i++, o.getFinishingCode().getID());

		stmt.setInt(i++, o.getFreeQtyFrequency());

		// Sales Person
		if (o.getSalesPerson() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else
			stmt.setLong(i++, o.getSalesPerson().getID());

		stmt.setInt(i++, o.getChargeWashesOnlyForCOG());
		stmt.setString(i++, o.isReturnStockAllowed() ? "Y" : "N");
		stmt.setInt(i++, o.getMaxWashes());
		stmt.setInt(i++, o.getNumberWashesSpecialTreatment());
		stmt.setString(i++, o.isDepositStockAllowed() ? "Y" : "N");
		stmt.setString(i++, o.getDepositStockLocation());
		stmt.setDouble(i++, o.getDepositStockChargePercentage());
		stmt.setString(i++, o.isBudgetRelevant() ? "Y" : "N");

		// deeDeliveryScheme
		if (o.getDeeDeliveryScheme() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else
			stmt.setLong(i++, o.getDeeDeliveryScheme().getID());
		stmt.setString(i++, o.isAllowToReplace() ? "Y" : "N");
		stmt.setString(i++, o.getRemark());
		stmt.setInt(i++, o.getWearerGarmentsBudgetValue());
		stmt.setString(i++, o.getLocation());
		stmt.setString(i++, o.isChargeResValueNewOnly() ? "Y" : "N");
		stmt.setString(i++, o.isUniqueLocation() ? "Y" : "N");

		stmt.setString(i++, o.isAutoReplacementDifference() ? "Y" : "N");
		stmt.setInt(i++, o.getPriceUsage());
		stmt.setString(i++, o.isInvoiceFreqRelatedRentPrice() ? "Y" : "N");
		stmt.setString(i++, o.isInvWashBasedOnSoil() ? "Y" : "N");
		stmt.setInt(i++, o.getSrcChargeRent());
		// The fill percentage is nullable and bound as NULL when unset instead of defaulting to 0.
		if (o.getSpecificFillPercentage() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else
			stmt.setInt(i++, o.getSpecificFillPercentage());
		stmt.setInt(i++, o.getImageCare());
		if (o.getTreatmentCheckScheme() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getTreatmentCheckScheme().getID());
		if (o.getDeliveryLabelLayout() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getDeliveryLabelLayout().getID());
		if (o.getSalesEmployee2() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, o.getSalesEmployee2().getID());
		}
		stmt.setInt(i++, o.getAllowReturnToStock());
		stmt.setInt(i++, o.getMinQtyToDeliver());
		stmt.setInt(i++, o.getMaxQtyToDeliver());
		// Unlike the other flags, this one is stored as the integer 1 or 0.
		stmt.setInt(i++, (o.isOrderViaWeb() ? 1 : 0));

		// A default stockroom flagged as not belonging to this product list entry is stored as
		// NULL, the same as having none.
		if (o.getDefaultStockroom() != null && o.getDefaultStockroom().isStockroomIsNotOfPLPC() == false) {
			stmt.setLong(i++, o.getDefaultStockroom().getID());
		} else
			stmt.setNull(i++, Types.NUMERIC);

		stmt.setString(i++, o.isFixedStockRoom() ? "Y" : "N");

		if (o.getCustomerCostSpecification() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, o.getCustomerCostSpecification().getID());
		}
		stmt.setInt(i++, o.getChargeServiceCosts());
		stmt.setInt(i++, o.getChargeServiceCostsFor());
		stmt.setInt(i++, o.getRaggedItemAction());
		stmt.setString(i++, o.getShortCountCode());

		// -999 marks an absent NAN number and is stored as NULL, as with the EAN number.
		if (o.getNANNumber() == -999) {
			stmt.setNull(i++, Types.NUMERIC);
		} else
			stmt.setLong(i++, o.getNANNumber());

		if (o.getSpecificWeighingCategory() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else
			stmt.setLong(i++, o.getSpecificWeighingCategory().getID());

		stmt.setInt(i++, o.getCostPriceInclWashSalesPrice());
		stmt.setInt(i++, o.getCostPriceInclRentPrice());
		stmt.setInt(i++, o.getCostPriceInclWeightPrice());
		stmt.setInt(i++, o.getCostPriceInclCostReportPrice());

		// -999 marks an unset internal LOG percentage and is written as NULL instead of a number.
		if (o.getInternalCalcPercentageLog() == -999) {
			stmt.setNull(i++, Types.NUMERIC);
		} else
			stmt.setDouble(i++, o.getInternalCalcPercentageLog());

		// -999 marks an unset internal COG percentage and is written as NULL.
		if (o.getInternalCalcPercentageCog() == -999) {
			stmt.setNull(i++, Types.NUMERIC);
		} else
			stmt.setDouble(i++, o.getInternalCalcPercentageCog());
		stmt.setInt(i++, o.getDeeDeliveryFrequency());

		stmt.setInt(i++, o.getChargeExcess());
		stmt.setInt(i++, o.getChargeRentNoReturnPoolAfterWeeks());
		stmt.setString(i++, o.isAllowModificationsForSales() ? "Y" : "N");
		stmt.setString(i++, o.isAllowModificationsForRent() ? "Y" : "N");
		stmt.setInt(i++, o.getBudgetUsage());
		if (o.getCustomerBudegetDef() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else
			stmt.setLong(i++, o.getCustomerBudegetDef().getID());

		if (o.getRentCustBudgetDefinition() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else
			stmt.setLong(i++, o.getRentCustBudgetDefinition().getID());
		if (o.getSalesCustBudgetDefinition() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else
			stmt.setLong(i++, o.getSalesCustBudgetDefinition().getID());
		stmt.setInt(i++, o.getAllowSales());
		// A null washes-without-checkpoint count is stored as NULL, keeping it distinct from 0.
		if (o.getNoOfWashesNoCheckPoint() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else
			stmt.setInt(i++, o.getNoOfWashesNoCheckPoint());
		stmt.setString(i++, o.isNotChargeOutstandingLoans() ? "Y" : "N");
		stmt.setInt(i++, o.getChargeLossUniquePoolDays());
		// A rent business unit with ID 0 counts as unset and is stored as NULL, like a missing
		// one.
		if (o.getRentBusinessUnit() == null || o.getRentBusinessUnit().getID() == (long) 0) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, o.getRentBusinessUnit().getID());
		}

		stmt.setFloat(i++, o.getSrcPercentageBilledQty());

		if (o.getContractPurchaseOrder() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, o.getContractPurchaseOrder().getID());
		}

		if (o.getContractPurchaseOrderLine() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, o.getContractPurchaseOrderLine().getID());
		}
		stmt.setInt(i++, o.getSelfPayment());
		stmt.setInt(i++, o.getConfirmProductOnPda());
		stmt.setString(i++, o.isCommissionPayable() ? "Y" : "N");
		stmt.setDate(i++, o.getCommissionEndDate());
		stmt.setInt(i++, o.getAutoSoil());
		stmt.setDouble(i++, o.getAutoSoilPercentage());
		stmt.setString(i++, o.isChargeLossForPool() ? "Y" : "N");
		if (o.getDefaultSupplier() != null) {
			stmt.setLong(i++, o.getDefaultSupplier().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		if (o.getDefaultQualityGrade() != null) {
			stmt.setLong(i++, o.getDefaultQualityGrade().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		if (o.getCodeLabelLayout() != null) {
			stmt.setLong(i++, o.getCodeLabelLayout().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		if (o.getNameLabelLayout() != null) {
			stmt.setLong(i++, o.getNameLabelLayout().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}

		stmt.setString(i++, o.isFreeCleanChange() ? "Y" : "N");
		stmt.setInt(i++, o.getResetRvUponReissue());
		stmt.setInt(i++, o.getEndRentDateMethod());
		stmt.setInt(i++, o.getSeasonalRent());
		if (o.getDepreciationLossScheme() != null) {
			stmt.setLong(i++, o.getDepreciationLossScheme().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setString(i++, o.isShowFOCRentOnInvoice() ? "Y" : "N");
		stmt.setInt(i++, o.getAllowPreWash());
		stmt.setString(i++, o.isGdImportRelevant() ? "Y" : "N");
		stmt.setString(i++, o.isMinResidualValueAmount() ? "Y" : "N");
		stmt.setInt(i++, o.getChargeRentNotReturned());
		stmt.setString(i++, o.isBm1FixedWearers() ? "Y" : "N");
		stmt.setString(i++, o.isSterilisationRequired() ? "Y" : "N");
		if (o.getTreatmentPerSubcontractor() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, o.getTreatmentPerSubcontractor().getID());
		}
		stmt.setInt(i++, o.getMaxNumberOfRepairs());
		stmt.setString(i++, o.isPrintRemarkOnInvoice() ? "Y" : "N");
		stmt.setInt(i++, o.getUseChippingRateDEE());
		stmt.setInt(i++, o.getUseChippingRateExchangeCart());
		stmt.setInt(i++, o.getClientFilterStandardProductFm());
		stmt.setString(i++, o.isChargeRentOnStock() ? "Y" : "N");
		stmt.setDouble(i++, o.getRentOnStockChargePercentage());

		stmt.setFloat(i++, o.getSrcPercentageDeliveredQty());
		stmt.setInt(i++, o.getBM1RentCPWMax());
		stmt.setInt(i++, o.getSuppressOnPackingReports());

		// The row ID is bound last because it fills the key condition that follows all the SET
		// columns.
		stmt.setLong(i++, obj.getID());
		int rows = stmt.executeUpdate();

		// The sort address is written even when the update touched no row, so it runs before the
		// row count is checked; the NO_DATA_FOUND error is raised only afterwards.
		storeSortAddress(Transaction.getConnection(), o.getID(), o.getSortAddress(), sysUserID, now);
		// Zero updated rows means no row with this ID exists, so the update is reported as
		// NO_DATA_FOUND instead of succeeding silently.
		if (rows == 0) {

			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria obj) throws ServerArchipelException {
		// Loading without a customer is not supported; callers must use an overload that takes a
		// customer ID.
		throw new UnsupportedOperationException("PDProductListPerCustomer.getCollection");
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity) throws ServerArchipelException {
		// Uses today's date from the system clock as the reference date for deciding which entries
		// are active.
		return getCollection(sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, new Date(System.currentTimeMillis()));
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, Date currentDate) throws ServerArchipelException {

		// Delegates with the final flag set to false.
		return getCollection(sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, currentDate, false);
	}
}
