package obvatia.dal.customer;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.PLPCChargePercentage;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.billing.bm6.IPDPLPCBM6;
import obvatia.dal.garment.IPDPhaseOutWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>
		implements IPDProductListPerCustomer {

	private static final String ADD_DELIVERYDAY = "insert into PRODUCTDELIVERYDAY( PRODUCTLISTPERCUSTOMER_ID, " + "DAY_ID, " + "DELIVERYTYPE" + ", " + "SYSTEMUSER_ID" + ", "
	        + "TIMESTAMP" + ") values (" + PersistenceDelegate.getParams(5) + ")";

	private IPDAutoSoilQuantity pdAutoSoilQuantity;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDSeason pdSeason;
	private IPDPLPCBM6 pdPLPCbm6;
	private IPDPhaseOutWearerInventory pdPhaseOutWearerInventory;
	private IPDDialogFlexFieldHelper<ProductListPerCustomer> dialogFlexFieldPDHelper;

	private void storeDeliveryDays(long plpcID, List<DeliveryDay> deliveryDays) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// All rows in one call share the same timestamp.
		Timestamp sysDate = new Timestamp(System.currentTimeMillis());

		try {
			// delete the current delivery days
			stmt = con.prepareStatement("delete from PRODUCTDELIVERYDAY  " + "where PRODUCTLISTPERCUSTOMER_ID = " + "? ");
			stmt.setLong(1, plpcID);
			stmt.execute();
			DbUtils.close(stmt);

			// Old days are always deleted first. A null list therefore clears every delivery day,
			// while an empty list gives the same result.
			if (deliveryDays == null) {
				return;
			}

			stmt = con.prepareStatement(ADD_DELIVERYDAY);
			for (Iterator<DeliveryDay> it = deliveryDays.iterator(); it.hasNext();) {
				DeliveryDay day = it.next();

				stmt.setLong(1, plpcID);
				stmt.setLong(2, day.getID());
				stmt.setString(3, String.valueOf(day.getDeliveryType()));
				stmt.setLong(4, this.getSysUserID());
				stmt.setTimestamp(5, sysDate);
				stmt.execute();
			}

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}

	}

	@Override
	public int getNumberOfDependentRecords(ProductListPerCustomer plpc, int typeOfDependent) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();

			String sqlStatement = "";

			// Get the first query: 1 = wearer inventory, 2 = delivery variations, 3 = product list per distribution point
			switch (typeOfDependent) {
			// A wearer inventory row counts while it still has circulating stock or it becomes
			// inactive after today.
			case 1: {
				sqlStatement = "select count(*) " + "from WEARERINVENTORY, " + "WEAREREMPLOYMENT, " + "WEARER "
				        + "where WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID "
				        + "and WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID "
				        + "and (WEARERINVENTORY.CIRCINVENTORY > 0 OR WEARERINVENTORY.DATEINACTIVE > ?) " + "and WEARER.CUSTOMER_ID = ? "
				        + "and WEARERINVENTORY.PRODUCT_ID = ? " + "and WEARERINVENTORY.FINISHINGMETHOD_ID = ? ";
				break;
			}
			case 2: {
				sqlStatement = "select count(*) " + "from DELIVERYVARIATIONS, " + "DISTRIBUTIONPOINT, " + "DEPARTMENT "
				        + "where DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
				        + "and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
				        + "and DELIVERYVARIATIONS.PROCESSED = 'N' "
				        + "and DEPARTMENT.CUSTOMER_ID = ? " + "and DELIVERYVARIATIONS.PRODUCT_ID = ? "
				        + "and DELIVERYVARIATIONS.FINISHINGMETHOD_ID = ? ";
				break;
			}
			case 3: {
				sqlStatement = "select count(*) " + "from PRODUCTLISTPERDISTRIBPOINT, " + "DISTRIBUTIONPOINT, " + "DEPARTMENT "
				        + "where PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
				        + "and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " + "and DEPARTMENT.CUSTOMER_ID = ? "
				        + "and PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = ? " + "and PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = ? ";
				break;
			}
			}

			// See if this has to be added
			if (plpc.getSizeDefinition().getID() != this.getSpecialSizeID()) {
				switch (typeOfDependent) {
				case 1: {
					sqlStatement += " and WEARERINVENTORY.SIZEDEFINITION_ID = ? ";
					break;
				}
				case 2: {
					sqlStatement += " and DELIVERYVARIATIONS.SIZEDEFINITION_ID = ? ";
					break;
				}
				case 3: {
					sqlStatement += " and PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = ? ";
					break;
				}
				}
			}

			java.sql.Date currDate = new java.sql.Date(System.currentTimeMillis());
			if (!plpc.isActive(currDate)) {
				String sqlStatement1 = "";
				switch (typeOfDependent) {
				case 1: {
					sqlStatement1 = " WEARERINVENTORY.SIZEDEFINITION_ID ";
					break;
				}
				case 2: {
					sqlStatement1 = " DELIVERYVARIATIONS.SIZEDEFINITION_ID ";
					break;
				}
				case 3: {
					sqlStatement1 = " PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID ";
					break;
				}
				}

				// Only when the list is no longer active today: a dependent row counts just if no
				// other list for this customer, product and finishing method covers its size. The
				// row's own size is tried first, then the special size, with -1 meaning neither
				// exists. A dependent row that itself uses the special size skips the fallback, so
				// only an exact-size list can cover it.
				sqlStatement += " and (select coalesce( " + "(select min(PRODUCTLISTPERCUSTOMER_ID) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID="
				        + plpc.getCustomerID() + " and PRODUCT_ID = " + plpc.getProduct().getID() + " and SIZEDEFINITION_ID=" + sqlStatement1
				        + " and FINISHINGMETHOD_ID=" + plpc.getFinishingMethod().getID() + " and PRODUCTLISTPERCUSTOMER_ID !=" + plpc.getID() + " ), "
				        + " (case " + sqlStatement1 + " when " + this.getSpecialSizeID() + " then -1 " + " else "
				        + "coalesce( (select min(PRODUCTLISTPERCUSTOMER_ID) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID=" + plpc.getCustomerID()
				        + " and PRODUCT_ID = " + plpc.getProduct().getID() + " and SIZEDEFINITION_ID=" + this.getSpecialSizeID()
				        + " and FINISHINGMETHOD_ID=" + plpc.getFinishingMethod().getID() + " and PRODUCTLISTPERCUSTOMER_ID !=" + plpc.getID() + " )"
				        + " , -1) end ) " + ") from DUAL) = -1";
			}

			stmt = con.prepareStatement(sqlStatement);

			// bind
			int bindNo = 1;

			// Circ inventory >0 or active
			if (typeOfDependent == 1)
				stmt.setDate(bindNo++, new java.sql.Date(System.currentTimeMillis()));

			// Set customer
			stmt.setLong(bindNo++, plpc.getCustomerID());

			// Set product
			stmt.setLong(bindNo++, plpc.getProduct().getID());

			// Set finishing method
			stmt.setLong(bindNo++, plpc.getFinishingMethod().getID());

			// The size is the last bind, after customer, product and finishing method, matching
			// the clause appended only for a non-special size. With the special size, no size
			// filter applies and rows of every size are counted.
			if (plpc.getSizeDefinition().getID() != this.getSpecialSizeID()) {
				stmt.setLong(bindNo, plpc.getSizeDefinition().getID());
				bindNo++;
			}

			rs = stmt.executeQuery();
			if (rs.next() == false) {
				return 0;
			} else {
				return rs.getInt(1);
			}
		}

		catch (Exception e) {
			// A failure is passed to the handler and the method then returns 0, so the caller
			// cannot tell an error from no dependents.
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean isNANNumberUnique(ProductListPerCustomer plpc, long nanNumber) throws ServerArchipelException {

		boolean found = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

			Connection con = Transaction.getConnection();

			// A hit means another customer or product, active today, already uses this number. The
			// same customer and product may reuse it, and so may this list itself.
			String sqlStatement = "select 1  \n" + "        from PRODUCTLISTPERCUSTOMER \n" + "       where PRODUCTLISTPERCUSTOMER_ID != ?   \n"
			        + "         and (CUSTOMER_ID <>  ?  or PRODUCT_ID <> ?)\n" + "         and NANNUMBER = ?                     \n"
			        + "         and DATEACTIVE <= ?  \n" + "         and DATEINACTIVE > ? ";

			stmt = con.prepareStatement(sqlStatement);

			// bind
			int index = 1;
			stmt.setLong(index++, plpc.getID());
			stmt.setLong(index++, plpc.getCustomer().getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, nanNumber);
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);

			rs = stmt.executeQuery();
			found = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		// If the query fails, found stays false and the number is reported as unique.
		return !found;
	}

	@Override
	public void checkLifespan(ProductListPerCustomer plpc) throws ServerArchipelException {

		ArrayList addWhere = new ArrayList();
		addWhere.add("CUSTOMER_ID");
		addWhere.add("PRODUCT_ID");
		addWhere.add("SIZEDEFINITION_ID");
		addWhere.add("FINISHINGMETHOD_ID");

		ArrayList addWhereBind = new ArrayList();
		addWhereBind.add(plpc.getCustomerID());
		addWhereBind.add(plpc.getProduct().getID());
		addWhereBind.add(plpc.getSizeDefinition().getID());
		addWhereBind.add(plpc.getFinishingMethod().getID());

		// Only one list may be active at a time for the same customer, product, size and finishing
		// method. Overlapping date ranges are rejected, and the message shows the start and end
		// dates.
		if (!super.checkLifeSpan(plpc.getID(), plpc.getDateActive(), plpc.getDateInactive(), addWhere, addWhereBind)) {
			throw new ServerArchipelException(
			        this.getResourceBundle().getString("There_is_another") + "(SD = " + plpc.getDateActive() + ", ED = " + plpc.getDateInactive() + ")!",
			        "");
		}

	}

	/**
	 * Saves the conversion, then reopens each source list. Each one ends on the start date of the
	 * next active list after the conversion start, or stays open up to the maximum date if there
	 * is none.
	 */
	public void cancelProductConversion(ProductConversion pc) throws ServerArchipelException {
		this.genericStoreInfo(pc);
		List<ProductConversionLine> all = this.genericLoadAll(pc.getID(), ProductConversionLine.class);
		if (all != null && !all.isEmpty()) {
			for (ProductConversionLine pcl : all) {
				ProductListPerCustomer source = pcl.getSourcePLPC();
				this.loadInfo(source);
				Date nextPlpcDate = this.getStartDateForNextActivePlpc(source.getCustomer().getID(), source.getProduct().getID(),
				        source.getSizeDefinition().getID(), source.getFinishingMethod().getID(), pc.getStartDate());
				source.setDateInactive(nextPlpcDate != null ? nextPlpcDate : ABSDateUtils.getABSMaxDate());
				store(source);
			}
		}
	}

	/**
	 * For the given <code>ProductListPerCustomer</code>, it stores the
	 * delivery days, the customer cost report prices and the related
	 * extra data after the object itself has been stored.
	 * 
	 * @param productListPerCustomer
	 *            the stored <code>ProductListPerCustomer</code>
	 * @throws ServerArchipelException
	 *             if a database access error occurs
	 */
	@Override
	protected void actionsAfterStorePO(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
		// Create the delivery days

		storeDeliveryDays(productListPerCustomer.getID(), productListPerCustomer.getDeliveryDays());
		// The unique item actions run only when a start date for the add flag is set. A service of
		// type 1 takes the service path and every other case takes the plain item path.
		if (productListPerCustomer.getAddFlagStartDate() != null) {
			if (productListPerCustomer.getProduct().getUniqueItemService() != null
			        && productListPerCustomer.getProduct().getUniqueItemService().getType() == 1) {
				actionsOnUniqueItemServiceFlagForPLPC(productListPerCustomer);
			} else {
				actionsOnUniqueItemFlagForPLPC(productListPerCustomer);
			}
		}

		// Handle the product conversion; if it was undone,
		// update the source PLPCs, and delete PhaseOutWearerInventories
		ProductConversion pc = productListPerCustomer.getProductConversion();
		// A conversion with status 2 was undone: source lists are reopened and the phase-out
		// wearer inventory is removed.
		if (pc != null && pc.getStatus() == 2) {
			cancelProductConversion(pc);
			this.pdPhaseOutWearerInventory.deleteAfterUndoConversion(productListPerCustomer.getCustomer().getID(),
			        productListPerCustomer.getProduct().getID());
		}

		// create or store product list per customer cost prices
		this.genericStoreAll(productListPerCustomer.getID(), productListPerCustomer.getAllCustomerCostReportPrices());

		// dialogflex fields
		dialogFlexFieldPDHelper.storeFlexFields(productListPerCustomer, "ProductListPerCustomer");

		// Create a new SDL based on the previous one with a new season.
		// The autosoil quantity lines have to be saved here too, wrapped in try/catch
		try {
			// Do the seasontype checks only if seasontype selected is not null
			if (productListPerCustomer.getSeasonType() != null) {
				// see if we have changed the seasontype field on PLPC screen
				boolean seasonTypeSelectedDiffersFromSeasonInSdl = pdStandardDeliveryLine
				        .checkWhetherSeasonTypeForStandardDeliveryLineChanged(productListPerCustomer.getID(), productListPerCustomer.getSeasonType().getID());
				// A new standard delivery line is needed only when the season type on the list
				// differs from the season on its current line.
				if (seasonTypeSelectedDiffersFromSeasonInSdl) {
					// get latest season for the season type selected
					long seasonID = pdSeason.getCurrentSeasonFromSeasonType(productListPerCustomer.getSeasonType().getID());
					// get SDL ID for underlying plpc id
					long standardDeliveryLineID = pdStandardDeliveryLine.getStandardDeliveryLinePerPLPCAndSeason(productListPerCustomer.getID());
					// there is a valid standard delivery line id
					boolean creatingNewSDL = standardDeliveryLineID != -1;
					// A value of -1 means there is no current line to copy, so nothing is created.
					// Otherwise the copy gets ID -1 so that it is inserted as a new row.
					if (creatingNewSDL) {
						// load current standard delivery line
						StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine(standardDeliveryLineID);
						pdStandardDeliveryLine.loadInfo(standardDeliveryLine);
						// prepare the new SDL record
						standardDeliveryLine.setID(-1);
						standardDeliveryLine.setSeason(new Season(seasonID));
						standardDeliveryLine.setDateActive(Date.valueOf(LocalDate.now()));
						standardDeliveryLine.setDateInactive(ABSDateUtils.getABSMaxDate());
						// before creating a new SDL entry, inactivate old SDLs of the underlying PLPC
						pdStandardDeliveryLine.inactivateStandardDeliveryLines(productListPerCustomer.getID());
						pdStandardDeliveryLine.create(standardDeliveryLine);
					}
				}
			} else {
				// the season type is null. So we first have to unlink any SDL row from the underlying season
				pdStandardDeliveryLine.unlinkStandardDeliveryLineFromSeason(productListPerCustomer.getID());
			}
            pdAutoSoilQuantity.storeAutoSoilQuantities(productListPerCustomer.getID(), productListPerCustomer.getAutoSoilQuantityLines());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

		// set the ProductListPerCustomer id on plpcBudgetProtection
		PLPCBudgetProtection plpcBudgetProtection = productListPerCustomer.getPlpcBudgetProtection();
		if (null != plpcBudgetProtection) {
			// Budget protection shares the list's ID as its own key.
			plpcBudgetProtection.setID(productListPerCustomer.getID());
			handlePLPCBudgetProtection(plpcBudgetProtection);
		}

		// Store PLPCChargePercentage
		if (productListPerCustomer.getLossChargePercentage() > 0 || productListPerCustomer.getSrChargePercentage() > 0) {
			handlePLPCChargePercentage(productListPerCustomer);
		}

		// Store PLPCExtra Informations for Galaxie and Bulk packing assistant
		if (hasGalaxie() || hasBulkPackingAssistant()) {
			this.createOrStorePLPCExtraInfo(productListPerCustomer);
		}

		// Store Categories per PLPC for cleanroom batches
		if (hasCleanroomBatches()) {
			this.genericStoreAll(productListPerCustomer.getID(), productListPerCustomer.getCleanroomPackCategoriesPerPLPC());
		}

		// This must run last, because its recalculations read the data stored above.
		actionAfterStorePLPCBM6(productListPerCustomer);

	}

	private void actionAfterStorePLPCBM6(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
		// BM6: store or remove the PLPCBM6 data depending on the billing method
		if (hasBillingMethod6() && productListPerCustomer.getPlpcBM6() != null) {
			// With billing method 6, the data is stored and recalculated. With any other method,
			// existing data left over from method 6 is removed.
			if (productListPerCustomer.getBillingMethod() == 6) {
				PLPCBM6 plpcBM6 = this.createOrStorePLPCBM6(productListPerCustomer);
				if (plpcBM6 != null) {

					// Update SDL lifespan on every save of BM6
					pdStandardDeliveryLine.updateSDLLifespan(productListPerCustomer.getID(), productListPerCustomer.getDateActive(),
					        productListPerCustomer.getDateInactive(), true);

					// call recalculation
					String messageBM6Recalculation = callRecalculation(plpcBM6);
					// deliveryvariations will be created/updated unless the std delivery qty recalculation failed
					if (!messageBM6Recalculation.equalsIgnoreCase(BM6RecalculationMessage.ERRBM6_RECALCSTDDELIVERYQTY.returnedMessage())) {
						callRecalculationDeliveryVariations(plpcBM6, "storeWeeklyUsage");
					}
				}
			} else {
				pdPLPCbm6.remove(productListPerCustomer.getPlpcBM6().getID());

			}
			// Update SRCMethod
			if (productListPerCustomer.getDummyGroup() == null
			        || (productListPerCustomer.getDummyGroup() != null && !productListPerCustomer.getDummyGroup().isSkipUpdateSRCMethod())) {
				this.setSRCMethodForBM6(productListPerCustomer);
			}

		}
	}

	private void handlePLPCChargePercentage(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
		PLPCChargePercentage plpcChargePercentage = new PLPCChargePercentage(productListPerCustomer.getID());

		try {
			this.genericLoadInfo(plpcChargePercentage, false);
			plpcChargePercentage.set(productListPerCustomer);
			this.genericStore(plpcChargePercentage);
		} catch (ServerArchipelException sae) {
			plpcChargePercentage.set(productListPerCustomer);
			this.genericCreate(plpcChargePercentage);
		}

	}

	private void handlePLPCBudgetProtection(PLPCBudgetProtection plpcBudgetProtection) throws ServerArchipelException {
		// The flag picks the action: 'I' inserts, 'U' updates and 'X' deletes. Any other flag
		// leaves the row as it is.
		if (plpcBudgetProtection.getDbFlag() == 'I') {
			this.genericCreate(plpcBudgetProtection);
		} else if (plpcBudgetProtection.getDbFlag() == 'U') {
			this.genericStore(plpcBudgetProtection);
		} else if (plpcBudgetProtection.getDbFlag() == 'X') {
			this.genericRemove(plpcBudgetProtection.getID(), PLPCBudgetProtection.class);
		}

	}

	@Override
	public PLPCBM6 createOrStorePLPCBM6(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
		PLPCBM6 plpcBM6 = productListPerCustomer.getPlpcBM6();
		if (hasBillingMethod6() && plpcBM6 != null) {
			// A timestamp marks a row that already exists, so it is updated. Without one, the row
			// is inserted under the list's ID.
			if (plpcBM6.getTimestamp() != null) {
				this.pdPLPCbm6.store(plpcBM6);
			} else {
				createPLPCBM6(productListPerCustomer);
			}
			// Clears the message after storing, so that only the recalculation that follows sets
			// it.
			plpcBM6.setMessageQMG("");
		}
		return plpcBM6;
	}

	private void createPLPCBM6(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
		productListPerCustomer.getPlpcBM6().setID(productListPerCustomer.getID());
		this.pdPLPCbm6.create(productListPerCustomer.getPlpcBM6());

	}

	@Override
	public String callRecalculation(PLPCBM6 plpcBM6) {
		String successRecalculation = "";
		if (plpcBM6.isChangedWeeklyUsage() || plpcBM6.isChangedPLPCFactor()) {
			// first: use pack_bm6.RecalculateFixedBillingQty
			successRecalculation = this.callBM6RecalculateFixedBillingQty(plpcBM6);
		}
		if (plpcBM6.isChangedWeeklyUsage() || plpcBM6.isChangedPLPCFactor() || plpcBM6.isChangedNoOfDelDays()) {
			// second: use pack_bm6.RecalculateCircInv and then
			callBM6RecalculateCircInv(plpcBM6);
			// third: use pack_bm6.RecalculateStdDeliveryQty
			successRecalculation = this.callBM6RecalculateStdDeliveryQty(plpcBM6);
		}

		return successRecalculation;
	}

	@Override
	public void callRecalculationDeliveryVariations(PLPCBM6 plpcBM6, String creaOrStoreWeelkyUsg) {
		// callBM6CreateDeliveryVariation(PLPCBM6) only if modified WeeklyUsage
		if (plpcBM6.isChangedWeeklyUsage()) {
			callBM6CreateDeliveryVariation(plpcBM6, creaOrStoreWeelkyUsg);
		}
	}

	private String callBM6RecalculateFixedBillingQty(PLPCBM6 plpcBM6) {
		Connection conn = null;
		CallableStatement stmt = null;

		conn = Transaction.getConnection();
		try {
			// 1: modified Weekly Usage
			// 2: modified PLPC Factor
			stmt = conn.prepareCall("{call ? := PACK_BM6.RECALCULATEFIXEDBILLINGQTY(?,?,?)}");
			stmt.registerOutParameter(1, Types.VARCHAR);
			stmt.setLong(2, plpcBM6.getID());
			// The mode is 1 when the weekly usage changed, otherwise 2, which means the factor
			// changed.
			stmt.setInt(3, plpcBM6.isChangedWeeklyUsage() ? 1 : 2);
			stmt.setLong(4, this.getSysUserID());

			stmt.execute();

			if (stmt.getString(1) != null) {
				// keep the returned message up to its "Max" part
				plpcBM6.setMessageQMG(stmt.getString(1).substring(0, stmt.getString(1).indexOf("Max")));
			}
			return BM6RecalculationMessage.SUCCESS_BM6RECALC.returnedMessage();

		} catch (SQLException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error BM6 in callBM6RecalculateFixedBillingQty for plpcId = " + plpcBM6.getID());
			return BM6RecalculationMessage.ERRBM6_RECALCFIXEDBILLINGQTY.returnedMessage();
		} finally {
			DbUtils.close(stmt);
		}

	}

}
