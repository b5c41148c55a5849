package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResidualValueHistory;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDMultiReadScanBatch;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDResidualValueHistory pdResidualValueHistory;
	private IPDProduct pdProduct;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDResidualValueScheme pdResidualValueScheme;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDFinishingMethod pdFinishingMethod;
	private IPDMultiReadScanBatch pdMultiReadScanBatch;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	public void undoRagResidualValueHistory(UniqueItem uniqueItem, 
			ProductListPerCustomer plpc, OutOfCirculationHistory history,
			int residualValueHistoryTransactionType, ResidualValueAmtPerc enteredPercentage, double calculatedPercentage, int resValueCharge) throws ServerArchipelException {
		
		// Without a product list entry there is no scheme or reset rule to apply, so nothing is
		// recorded.
		if (plpc == null)
			return;
	
		boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);
		
		int cogRuleReissuedRaggedItem = 0;
		try {
			// If the setting cannot be read, only a log line is written and the rule stays 0, so
			// the amount is recomputed from the stored percentage.
			cogRuleReissuedRaggedItem = systemSettingsAndModulesMgr.getIntSettingValue("COGRULEREISSUEDRAGGEDITEM");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("System setting COGRULEREISSUEDRAGGEDITEM not found !");
		}
		
	
		Timestamp now = new Timestamp(System.currentTimeMillis());
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
		
		if (hasResidualValueHistory) {
			
			double replacementPrice = 0;
			
			GenericPrice price = contractService.findReplacementPriceForResidualValueDisplay(plpc, currentDate);
			if (price != null) {
				replacementPrice = price.getPrice();
			}
			
			ResidualValueHistory rvh = null;
			
			//search for existing history
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueItem.getID()), 9);
			ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(sc);
			
			// A new history record is built unless the transaction type is 7 and one already
			// exists for this unique item. Type 7 with an existing record only re-stamps and
			// recalculates the first record found; every other type always inserts a fresh record.
			if (list == null || list.isEmpty() || residualValueHistoryTransactionType != 7) { //new history
				rvh = new ResidualValueHistory();
				rvh.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID())); //must always be set
				if (uniqueItem.getCustomer() != null) {
					rvh.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
				}
				if (uniqueItem.getDepartment() != null) {
					rvh.setDepartmentLink(new DepartmentLink(uniqueItem.getDepartment().getID()));
				}
				rvh.setDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPointID()));
				if (uniqueItem instanceof UniqueItemNonPool){
					WearerEmployment we = ((UniqueItemNonPool)uniqueItem).getWearerEmployment();
					if (we != null) {
						rvh.setWearerEmploymentLink(new WearerEmploymentLink(we.getID()));
					}
				}
				if (uniqueItem.getProduct() != null) {
					rvh.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
				}
				if (uniqueItem.getSizeDefinition() != null) {
					rvh.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
				}
				rvh.setFinishingMethod(uniqueItem.getFinishingMethod());
				rvh.setCalculationDate(now);
				rvh.setYear(ABSDateUtils.getYearNumberOfWeek(currentDate));
				rvh.setWeek(ABSDateUtils.getWeekNumber(currentDate));
				
				ResidualValueScheme rvs = plpc.getResidualValueScheme();
				ArrayList residualValue = null;
				
				if (rvs != null) {
					rvh.setResidualValueScheme(rvs);
					pdResidualValueScheme.load(rvs);
					rvh.setResidualValueSchemeCode(rvs.getCode());
					rvh.setBaseCalculationWeeks(rvs.getCalculationWeeks());
					rvh.setReplacementPriceType((byte)rvs.getReplacementPriceType());
					
					//calculate the residual value from the actual weeks in use if needed
					if (residualValueHistoryTransactionType != 7) {
						if (rvs.getCalculationBasis() == 3) {
							residualValue = getScanProcedures().calculateResidualValueActualWeeksInUse(rvs, uniqueItem, replacementPrice, null,
									true, true, null);
						}
					}
					
					rvh.setCalculationBasis(rvs.getCalculationBasis());
					
					// The item's age selects which scheme definition range applies; with no
					// matching definition the range and percentage fields stay unset.
					int age = returnToStockService.getItemAgeAtDate(rvs, uniqueItem, null);
					ResValSchemeDefinition def = rvs.getProperDefinition(age);
					if (def != null) {
						rvh.setResValSchemeDefinition(def);
						rvh.setDefinitionType((byte)def.getDefinitionType());
						rvh.setStartRange(def.getRangeStart());
						rvh.setEndRange(def.getRangeEnd());
						rvh.setStartPercentage(def.getStartPercentage());
						rvh.setEndPercentage(def.getEndPercentage());
						rvh.setFixedPercentage(def.getFixedPercentage());
					}
					rvh.setReplacementPrice(replacementPrice);
					
					// The item is given the same replacement price as its history so later
					// calculations use the same base.
					uniqueItem.setReplacementPrice(replacementPrice);
				}
				
				
				// Amount, transaction type and passive-stock flag are only set when the item has
				// no lease weeks; a leased item keeps the record's default transaction type and
				// amount unless type 7 overrides them below.
				if (uniqueItem.getLeaseWeeks() == null) {
				
					if (residualValueHistoryTransactionType==7)
						rvh.setTransactionType(7);
					else
						rvh.setTransactionType(2);
				
					if (enteredPercentage.isCustomAmount()) {
						rvh.setResidualValueAmount(enteredPercentage.getAmount());
					}
					else {
						// On reset-upon-reissue the item's own amount is cleared here, and the
						// record's amount and percentage are zeroed further down.
						if (plpc.getResetRvUponReissue()==1) {
							uniqueItem.setResidualValueAmount(0);
						}
						else {
							// Actual-weeks calculation returns a list holding the amount at index
							// 0 and the matching percentage of the replacement price at index 1.
							if (rvs != null && rvs.getCalculationBasis() == 3 && residualValue != null) {
								rvh.setResidualValueAmount((Double)residualValue.get(0)); //amount
							}
							else {
								// Percentage-based amount, e.g. 30% of a replacement price of
								// 50.00 gives 15.00. With no replacement price found it is 0.
								rvh.setResidualValueAmount(calculatedPercentage * replacementPrice / 100);
							}
						}
					}
				
					rvh.setOnPassiveStock((byte)1);
					
				}

				if (enteredPercentage.isCustomAmount()) {
					rvh.setResidualValuePercentage(enteredPercentage.getPercentage(replacementPrice));
				}
				else {
					if (rvs != null && rvs.getCalculationBasis() == 3 && residualValue != null) {
						rvh.setResidualValuePercentage((Double)residualValue.get(1)); //corresponding amount in percentage of replacement price
					}
					else {
						rvh.setResidualValuePercentage(enteredPercentage.getPercentage());
					}
					//amount and percentage are reset when reset rv upon reissue
					if (plpc.getResetRvUponReissue()==1) {
						rvh.setResidualValueAmount(0);
						rvh.setResidualValuePercentage(0);
					}
				}
				
				rvh.setCurrency(uniqueItem.getUniqueItemFixedInfo().getCurrency());
				
				if (residualValueHistoryTransactionType==7) {
					// Days are turned into whole weeks rounded up, e.g. 10 days gives 2 weeks. For
					// type 7 the record copies the item's current amount, percentage and
					// replacement price, overriding the values computed above.
					rvh.setCalculationWeeks((int)ABSNumberUtils.roundUp(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()/7d));
					rvh.setWeeksInCirc((int)ABSNumberUtils.roundUp(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()/7d));
					rvh.setResidualValueAmount(uniqueItem.getResidualValueAmount());
					rvh.setResidualValuePercentage(uniqueItem.getResidualValue());
					rvh.setReplacementPrice(uniqueItem.getReplacementPrice());
				}
				else {
					rvh.setCalculationWeeks(history.getWeeksInUsePrevIssue()+history.getWeeksInUseThisIssue());
					rvh.setWeeksInCirc(history.getWeeksInUsePrevIssue()+history.getWeeksInUseThisIssue()); //yes, identical
				}
					
					rvh.setWeeksOnStock((int)ABSNumberUtils.roundUp(uniqueItem.getUniqueItemFixedInfo().getDaysInStockPrevious()/7d));
					rvh.setWashes(uniqueItem.getWashesTotal());
				
			}
			else {
				if (residualValueHistoryTransactionType==7) {
					rvh = list.get(0);
					rvh.setCalculationDate(now);
					rvh.setTransactionType(7); 
					rvh.setYear(ABSDateUtils.getYearNumberOfWeek(currentDate));
					rvh.setWeek(ABSDateUtils.getWeekNumber(currentDate));
					
					//apply setting
					if (cogRuleReissuedRaggedItem==0) {
						// With COGRULEREISSUEDRAGGEDITEM at 0, the amount is always recomputed
						// from the stored percentage and replacement price, e.g. 40% of 25.00
						// gives 10.00. Otherwise resValueCharge decides between recomputing and
						// zeroing both amount and percentage.
						rvh.setResidualValueAmount(rvh.getResidualValuePercentage() * rvh.getReplacementPrice() /100);
					}
					else {
						if (resValueCharge==0) {
							rvh.setResidualValueAmount(rvh.getResidualValuePercentage() * rvh.getReplacementPrice() /100);
						}
						else {
							rvh.setResidualValueAmount(0);
							rvh.setResidualValuePercentage(0);
						}
					}
				}
			}
			
			try {
				pdResidualValueHistory.create(rvh);
			}
			catch (Exception ex) {
				if (ex instanceof SQLException) {
					// A create that fails on a duplicate index falls back to store, so an existing
					// history for the same key is updated rather than duplicated. Any other
					// exception, including an SQLException with a different error code, is
					// swallowed here and nothing is written.
					if (((SQLException)ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
						pdResidualValueHistory.store(rvh);
					}
				}
			}
		}
	}
	
	public int doMultiReadProcedureUnattended(long multiReadScanBatchID, int subBatchNumber) throws ServerArchipelException {
		return pdMultiReadScanBatch.doMultiReadProcedureUnattended(multiReadScanBatchID, subBatchNumber);  
	}
	
	public int doMultiReadProcedure(int screenType, long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, Map<String, String> params) throws ServerArchipelException {
		return pdMultiReadScanBatch.doMultiReadProcedure(screenType, multiReadScanBatchID, subBatchNumber, operationOnIDCodes, params);
	}
	
	// The processing of this type of scan is joined with the regular outscan process it uses.
	public PackingNoteLine processDeliveryNote_UniqueItemMultiRead_createPnl(ABSResourceBundle delNoteRes, long customerID, PackingNote pn, 
			UniqueItemScanInfoMultiReadProduct uisi, Status pnStatusInProgress, ArrayList outscanShowFlagsOptions
			, boolean settingCheckOnSiteInvLimit, boolean settingCheckOnSiteInvLimit3
			, int settingAllowOverDeliveryMultiRead, Flag autoFlagMaxWashes
			) throws ServerArchipelException, ScanException {
		
		PackingNoteLine pnl = null;
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
		boolean sizeLoaded = false;
		boolean isSalesOrder = (pn.getOrigin() == 11 || pn.getOrigin() == 12);

		long packingNoteLineID = pdPackingNoteLine.getPackingNoteLine(pn.getID(), uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID());
	
		// No line yet for this product, size and finishing method on the note: a new line is
		// created with one delivered piece. Otherwise the existing line is loaded and incremented
		// by one.
		if (packingNoteLineID <= 0) {
			boolean addCog = false;
			boolean addAll = true;

			// A failed season or COG lookup is only logged; the piece is then charged normally and
			// not counted as COG.
			try {
				addAll = this.pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(currentDate, customerID, 
						uisi.getProductID(), uisi.getSizeID(), -1L, ABSDateUtils.getWeekNumber(pn.getDeliveryDate()));
				if (uisi.isCustomerOwned()){
					addCog = this.pdProductListPerCustomer.isProductChargeWashOnlyForCog(pn.getDeliveryDate(), customerID,
							uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID());
				}
			}
			catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}

			pnl = new PackingNoteLine(0L); 
			pnl.setDbFlag('I');
			pnl.setDeliveredAmount(1);
			if (!addAll) {
				pnl.setNoChargeActiveSeason(1);
			}
			if (addCog) {
				pnl.setDeliveredCogQty(1);
			}
			pnl.setProduct(new Product(uisi.getProductID()));
			pnl.setSizeDefinition(new SizeDefinition(uisi.getSizeID()));
			pnl.setFinishingMethod(new FinishingMethod(uisi.getFinishingMethodID()));
			pnl.setPackingNote(pn);
			pnl.setOrigin(1);
			pnl.setToBeDeliveredAmount(1);
			pnl.setSystemUserID(getSession().getSysUserProfile().getID());
			pnl.setTimestamp(new Timestamp(System.currentTimeMillis()));
			pnl.setPackingSequence(1);
			pnl.setFreeOfChargeReason(pn.getFreeOfChargeReason());
			pnl.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
			pnl.setCreationSystemUserId(getSession().getSysUserProfile().getID());
			// The on-site inventory check runs before the line is written, so a rejected scan
			// creates no line.
			if (!isSalesOrder) { //no check on stock availability for sales orders
				checkOnSiteInventoryForMultiScan(customerID, pn.getDeliveryDate(), pnl, 1, delNoteRes, settingCheckOnSiteInvLimit, settingCheckOnSiteInvLimit3);
			}
			packingNoteLineID = this.pdPackingNoteLine.create(pnl);
			pnl.setID(packingNoteLineID);
			pnl.updateSystemUserAndTimestampFromPOUpdateInfo(PersistenceDelegate.getPOUpdateInfo("PACKINGNOTELINE", packingNoteLineID));
		}
		else {
			pnl = new PackingNoteLine(packingNoteLineID); 
			this.pdPackingNoteLine.loadInfo(pnl);
			
			if (!isSalesOrder) {
				// The existing line is checked with its current delivered amount, before this
				// scan's increment.
				checkOnSiteInventoryForMultiScan(customerID, pn.getDeliveryDate(), pnl, pnl.getDeliveredAmount(), delNoteRes, settingCheckOnSiteInvLimit, settingCheckOnSiteInvLimit3);
			}
			
			// One line holds at most 9999 non-COG pieces; the check runs before the increment, so
			// a line already at that count rejects further scans.
			if (pnl.getDeliveredAmount()-pnl.getDeliveredCogQty() >= 9999) {
				throw new ServerArchipelException(delNoteRes.getString("msgMaximum_number"));
			}
			
			boolean addCog = false;
			boolean addAll = true;

			try {
				addAll = this.pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(currentDate, customerID, 
						uisi.getProductID(), uisi.getSizeID(), -1L, ABSDateUtils.getWeekNumber(pn.getDeliveryDate()));
				if (uisi.isCustomerOwned()){
					addCog = this.pdProductListPerCustomer.isProductChargeWashOnlyForCog(pn.getDeliveryDate(), customerID,
							uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID());
				}
			}
			catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}

			if (!addAll){
				pnl.setNoChargeActiveSeason(pnl.getNoChargeActiveSeason()+1);
			}
			if (addCog){
				pnl.setDeliveredCogQty(pnl.getDeliveredCogQty()+1);
			}
			pnl.setDeliveredAmount(pnl.getDeliveredAmount()+1);
			
			//load the size so its description can be shown in the message
			if (pnl.getDeliveredAmount() > pnl.getToBeDeliveredAmount() && settingAllowOverDeliveryMultiRead == 2){ 
				pdSizeDefinition.load(pnl.getSizeDefinition());
				sizeLoaded = true;
				String sizeDescription = null;
				if (pnl.getSizeDefinition() != null && pnl.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null){
					sizeDescription = pnl.getSizeDefinition().getDescription(getSession().getCurrentLanguage()).getDescription();
				}
				String message = delNoteRes.getString("msgMultiScanExceeded1") + " "
					+ pnl.getProduct().getCode() + " " + delNoteRes.getString("msgMultiScanExceeded2") + 
					" " + sizeDescription;
				throw new ServerArchipelException(message);
			}
		}
		
		//load info used by the outscan
		this.pdProduct.loadInfo(pnl.getProduct());
		this.pdFinishingMethod.load(pnl.getFinishingMethod());
		if (!sizeLoaded){
			pdSizeDefinition.load(pnl.getSizeDefinition());
		}
		
		//auto-flagging of maximum washes
		if (autoFlagMaxWashes != null) {
			boolean maxXXWashesFlagAttached = getScanProcedures().attachMaxXXWashesFlag(uisi.getId(), 11); 
			if (maxXXWashesFlagAttached) {
				uisi.setFlags(getScanProcedures().getAndRefreshUniqueItemFlagsPerDialogWithinTrans(uisi.getId(), 15));
			}
		}
		
		pnl.setPackingNote(pn);
		boolean statusChanged = false;
		
		// A note still in status "10" moves to the in-progress status on its first outscan, and
		// the outscan call is told the status changed.
		if (pnl.getPackingNote().getStatus().getCode().equals("10")){
			pn.setStatus(pnStatusInProgress);
			pnl.getPackingNote().setStatus(pnStatusInProgress);
			statusChanged = true;
		}
		
		List scanFlags = this.makeScanFlags(outscanShowFlagsOptions, uisi.getFlags());
		long pnlID = -1;
		
		HashMap<Long, ArrayList<PrintQueue>> hm = getScanProcedures().processOutScanOnDeliveryNote(uisi.getId(), scanFlags, true, customerID, pnl, statusChanged, 2L, true , null
				, null, null, null, pn, true);
		// Only the key of the last entry is kept, and it is not used after the loop.
		Iterator iter = hm.entrySet().iterator();
		while (iter.hasNext()){
			Map.Entry<Long, ArrayList> entry = (Map.Entry) iter.next();
			pnlID = entry.getKey().longValue();
		}
		
		return pnl;	
	}

	/**
	 * Runs the on-site inventory limit check and the circulating inventory limit check
	 * independently, each only when its setting is on.
	 */
	public void checkOnSiteInventoryForMultiScan(long customerId, Date deliveryDate, PackingNoteLine pnl, int quantity, ABSResourceBundle delNoteRes
			, boolean settingCheckOnSiteInvLimit, boolean settingCheckOnSiteInvLimit3) throws ServerArchipelException {
		
		if (settingCheckOnSiteInvLimit) {
			try {
				this.deliveryService.checkOnSiteInvLimit(customerId, pnl.getProduct().getID(), 
						pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), quantity, deliveryDate); 
			}
			catch (Exception e) {
				// The inventory check signals a breach by an exception whose message is the number
				// of pieces still possible; a positive number is shown to the user, zero or less
				// gives the plain limit message. A non-numeric message makes parseInt throw
				// NumberFormatException.
				int qty = Integer.parseInt(e.getMessage());
				if (qty > 0) {
					throw new ServerArchipelException(delNoteRes.getString("msgExceedOnSiteInv2") + " " + qty + " " + delNoteRes.getString("msgPiecesPossible"));
				}
				else {
					throw new ServerArchipelException(delNoteRes.getString("msgExceedOnSiteInv"));
				}
			}
		}
		
		if (settingCheckOnSiteInvLimit3) {
			try {
				this.deliveryService.checkOnSiteInvLimitCircInventory(customerId, pnl.getProduct().getID(), 
						pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), quantity, deliveryDate); 
			}
			catch (Exception e) {
				int qty = Integer.parseInt(e.getMessage());
				if (qty > 0) {
					throw new ServerArchipelException(delNoteRes.getString("msgExceedOnSiteInvCircInv2") + " " + qty + " " + delNoteRes.getString("msgPiecesPossible"));
				}
				else {
					throw new ServerArchipelException(delNoteRes.getString("msgExceedOnSiteInvCircInv"));
				}
			}
		}
	}
}
