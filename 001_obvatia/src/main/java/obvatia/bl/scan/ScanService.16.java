package obvatia.bl.scan;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.StockTransferLine;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.SubstituteProduct;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDStockTransferHeader;
import obvatia.dal.garment.IPDStockTransferLine;
import obvatia.dal.garment.IPDStockTransferUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {

	private IPDUniqueItem pdUniqueItem;
	private IPDCustomer pdCustomer;
	private IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDStockTransferHeader pdStockTransferHeader;
	private IPDStockTransferLine pdStockTransferLine;
	private IPDStockTransferUniqueItem pdStockTransferUniqueItem;
	
	/**
	 * Checks a scanned ID code for a packing note. It returns the item info, or throws a warning
	 * if the item belongs to another customer, is not on a customer packing note, or was already
	 * scanned for this packing note. A non-positive customerID is passed on as -1 so the lookup
	 * ignores the customer.
	 */
	public UniqueItemScanInfo validateDeliveryNote_UniqueItemWithinTrans(String IDCode, long customerID, long debtorID, long masterAccountID, int customerRelatedTo, long packingNoteID, int type) throws ServerArchipelException {
		UniqueItemScanInfo uisi = null;

		try {
			uisi = getScanProcedures().getUniqueItemInfoForScan(IDCode, type, -1L, customerID > 0 ? customerID : -1L);
		} catch (Exception ex) {
			// Any failure of the lookup becomes an ExhaustedResultSetException. uisi is always
			// still null here, so a failure that carries an original message always gets the VD3
			// text appended.
			if (ex instanceof ServerArchipelException && ((ServerArchipelException) ex).getOriginalMessage() != null) {
				if (uisi == null) {
					throw new ExhaustedResultSetException(((ServerArchipelException) ex).getOriginalMessage() + "\n" + getResourceBundle().getString("msgScan_not_accepted_VD3"));
				}
				throw new ExhaustedResultSetException(ex.getMessage() + "\n" + ((ServerArchipelException) ex).getOriginalMessage());
				
			}
			throw new ExhaustedResultSetException(ex.getMessage());
		}

		// For type 27 the customer, packing note and duplicate checks are all skipped, and the
		// item info is returned as found.
		if (uisi != null && type != 27) {
			// Rejects only when the item has a related customer, the caller gave a customer and
			// the two differ. customerRelatedTo 2 or 3 still accepts the item when it matches the
			// debtor or the master account. A value of 1 or less means only a direct customer
			// match is accepted.
			if (uisi.getRelatedCustomerID() > 0 && (customerID != uisi.getRelatedCustomerID() && customerID > 0 && (customerRelatedTo <= 1 || (customerRelatedTo == 2 && debtorID != uisi.getRelatedCustomerID()) || (customerRelatedTo == 3 && masterAccountID != uisi.getRelatedCustomerID())))) { //Understand if scanned code is for the same customer on the packingnote
				throw new WarningException(getResourceBundle().getString("msgScan_not_accepted_VD"), "");
			}

			// Origin is read from the PACKINGNOTE row. A missing row surfaces as the lookup's
			// exception and no warning is raised.
			int pnOrigin = (int) HelperService.getIDByCode("PACKINGNOTE", "PACKINGNOTE_ID", "ORIGIN", Long.valueOf(packingNoteID));
			if (pnOrigin == 16) { //If origin for customer packingNote, then validate item if exists on packing note
				long pnlId = pdPackingNoteLine.existsPackingNoteLineForPNAndUI(packingNoteID, uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID());
				if (pnlId <= 0) {
					throw new WarningException(getResourceBundle().getString("msgScanNotAcceptedOnCustomerPackingNote"), "");
				}
			}

			// Runs last, so a foreign or unlisted item gets its own warning before the duplicate
			// check.
			checkIfIdCodeWasAlreadyScanned(packingNoteID, uisi);
		}

		return uisi;
	}
	
	/**
	 * Throws a warning when a DELIVERYSCAN row already links this unique item to this packing
	 * note. A missing row is treated as "not scanned".
	 */
	private void checkIfIdCodeWasAlreadyScanned(long packingNoteID, UniqueItemScanInfo uisi) throws ServerArchipelException {
		long existingID = -1;
		try {
			existingID = HelperService.getIDByCode("DELIVERYSCAN", "BUSINESSUNIT_ID","UNIQUEITEM_LINK_ID", Long.valueOf(uisi.getId()),"PACKINGNOTE_ID", Long.valueOf(packingNoteID));
		} catch (ExhaustedResultSetException e) {
			existingID = 0;
		}
		if (existingID > 0) {
			throw new WarningException(getResourceBundle().getString("msgScan_not_accepted_VD2"), "");
		}
	}
	
	/**
	 * Delegates to IssueStockDeliveryProcessing, which is looked up per call rather than injected.
	 */
	public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String IDCode, int quantity, boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct,
			ArrayList<StockReservationPerGrade> reservations, boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, String referenceImmediateIssue) throws ServerArchipelException {
		return Main.getBean(IssueStockDeliveryProcessing.class).issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, IDCode, quantity, calledFromReceiveItemsFromPO,
				substProduct, reservations, isGeneratedQty, pickListId, pickListLineOriginId, pll, reference, referenceImmediateIssue);
	}

	/**
	 * Same as the overload above, with the extra issueFromBackOrders flag passed through.
	 */
	public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String idCode, int quantity, boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct,
			ArrayList<StockReservationPerGrade> reservations, boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, String referenceImmediateIssue, boolean issueFromBackOrders) throws ServerArchipelException {
		return Main.getBean(IssueStockDeliveryProcessing.class).issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, idCode, quantity, calledFromReceiveItemsFromPO,
				substProduct, reservations, isGeneratedQty, pickListId, pickListLineOriginId, pll, reference, referenceImmediateIssue, issueFromBackOrders);
	}

	/**
	 * Records issued stock on an open (not accepted) stock transfer for the work order. It finds
	 * or creates the header, then finds and updates or creates the line(s), and adds a unique item
	 * row for a unique ID code. It returns the header ID.
	 */
	public long createOrStoreStockTransferObjects(WorkOrderLine wol, long issuedGradeID, String IDCode, int qtyIssued, long uiID, ArrayList reservations, boolean issueFromBackOrders) throws ServerArchipelException {
		PurchaseOrderHeader poh = null;
		long stockTransferHeaderID = 0;
		long stockTransferHeaderAcceptedID = 0;
		long stockTransferLineID = 0;

		WorkOrder wo = wol.getWorkOrder();
		// An empty or null IDCode means a non-unique issue. The quantity is then taken from
		// qtyIssued or the reservations.
		boolean issueUnique = IDCode != null && !"".equals(IDCode);
		long currencyCountryID = -1;
		Customer cust = null;
		
		//Look for the stock transfer header
		try {
			// The default currency of the current plant's country prices every new line. If this
			// lookup fails, the catch below also drops the header search, so a new header is
			// created.
			currencyCountryID = HelperService.getIDByCode("COUNTRY", "COUNTRY_ID", "DEFAULTCURRENCY_ID", Long.valueOf(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID()));
			
			// Origin 8 work orders transfer against an internal purchase order. Other origins
			// transfer to the work order's customer.
			if (wo.getOrigin() == 8) {
				//Get the purchase order header
				poh = pdPurchaseOrderHeader.getPOHForStockTransHeader(wo);
				//DB fields to use in search
				String[] fieldNames = { 
						"STOCKDELIVERYWORKORDER_ID",
						"INTERNALPURCHASEORDERHEADER_ID",
						"ACCEPTED"
				};
				//Values for DB fields to use in search 
				Object[] values = { 
						wo.getID(),
						poh.getID(), "Y"
				};
				try {
					//try to recover old stock transfer having 'accepted=yes'
					stockTransferHeaderAcceptedID = HelperService.getIDByCode("STOCKTRANSFERHEADER", "STOCKTRANSFERHEADER_ID", 3, fieldNames, values);
				} catch (Exception e) {
					stockTransferHeaderAcceptedID = 0;
				}
				// An accepted header for this work order and PO is reopened by setting it back to
				// not accepted. The search below then finds that same header again, and it is
				// reused.
				if (stockTransferHeaderAcceptedID > 0) {
					//Set fields to accept 'no' for the old one before creating one with accept 'no'
					StockTransferHeader sthAccepted = new StockTransferHeader(stockTransferHeaderAcceptedID);
					pdStockTransferHeader.loadInfo(sthAccepted);
					sthAccepted.setAccepted(false);
					pdStockTransferHeader.store(sthAccepted);
				}
				//DB fields to use in search
				String[] fieldNamesNA = { 
						"STOCKDELIVERYWORKORDER_ID",
						"INTERNALPURCHASEORDERHEADER_ID",
						"ACCEPTED"
				};
				//Values for DB fields to use in search 
				Object[] valuesNA = { 
						wo.getID(),
						poh.getID(),
						"N"
				};
				//recover the old one having 'accepted=no' if there is one
				stockTransferHeaderID = HelperService.getIDByCode("STOCKTRANSFERHEADER", "STOCKTRANSFERHEADER_ID", 3, fieldNamesNA, valuesNA);
			} else {
				cust = pdCustomer.getCustomerMinimalInfo(wo.getCustomer().getID());
				//DB fields to use in search
				String[] fieldNames = {
						"STOCKDELIVERYWORKORDER_ID",
						"ACCEPTED"
				};
				//Values for DB fields to use in search 
				Object[] values = {
						wo.getID(), "N"
				};
				// Any lookup failure, including "no row", leaves stockTransferHeaderID at 0 so a
				// header is created.
				stockTransferHeaderID = HelperService.getIDByCode("STOCKTRANSFERHEADER", "STOCKTRANSFERHEADER_ID", 2, fieldNames, values);
			}
		} catch (ServerArchipelException ex) {
			stockTransferHeaderID = 0;
		}
		
		//Not found - create object
		if (stockTransferHeaderID <= 0) {
			StockTransferHeader sth = new StockTransferHeader();
			sth.setStockDeliveryWorkOrder(wo);
			sth.setInternalPurchaseOrderHeader(poh);
			sth.setSourceStockroom(wo.getProcessingStockRoom());
			sth.setSourceBusinessUnit(wo.getBusinessUnit());
			// The target comes from the PO when there is one, else from the customer. Both are
			// null only if the customer lookup returned null.
			sth.setTargetStockroom(poh != null ? poh.getStockRoom() : cust != null ? cust.getOrderingStockRoom() : null);
			sth.setTargetBusinessUnit(poh != null ? poh.getBusinessUnit() : cust != null ? cust.getDefaultBU() : null);
			sth.setTransferType(2L);
			sth.setAccepted(false);
			sth.setDateCreated(new Date(System.currentTimeMillis()));
			// The max date marks the cancelled, accepted, delivered and rejected dates as not yet
			// set.
			sth.setDateCancelled(ABSDateUtils.getABSMaxDate());
			sth.setDateAccepted(ABSDateUtils.getABSMaxDate());
			sth.setDateDelivered(ABSDateUtils.getABSMaxDate());
			sth.setDateRejected(ABSDateUtils.getABSMaxDate());
			sth.setTimestamp(new Timestamp(System.currentTimeMillis()));
			sth.setCreationUser(getSession().getSysUserProfile());
			sth.setSystemUserID(getSession().getSysUserProfile().getID());

			//Create new object
			stockTransferHeaderID = pdStockTransferHeader.create(sth, true);
		}
		Long uniquelyCoded = 0L;
		boolean createSTUI = false;

		//DB fields to use in search
		String[] fieldNames = { 
				"STOCKTRANSFERHEADER_ID",
				"PRODUCT_LINK_ID", 
				"SIZEDEFINITION_LINK_ID",
				"QUALITYGRADE_ID",
				"CUSTOMER_LINK_ID", 
				"CUSTOMEROWNED",
				"UNIQUELYCODED"
		};
		
		try{
			if(issueUnique){
				// 2 marks lines holding uniquely coded items. Non-unique issues search and create
				// with 0.
				uniquelyCoded = 2L;

				// A unique code always stands for one piece, whatever quantity was passed in.
				qtyIssued = 1;
								
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("stocktransferheader_id", 1, Long.valueOf(stockTransferHeaderID), 9);
				sc.addCondition("primary_id", 1, IDCode, 9);
				ArrayList<StockTransferUniqueItem> rs = pdStockTransferUniqueItem.getCollection(sc);
				
				// If this code is already on the header with a line, that line is updated below
				// and no second unique item row is made.
				if(rs != null && !rs.isEmpty()){
					StockTransferLine ss = rs.get(0).getStockTransferLine();
					if(ss != null){
						stockTransferLineID = ss.getID();
					}else{
						createSTUI = true;
					}
				}else{
					createSTUI = true;
				}
			}
			
			// Unique items are grouped on one line per header, product, size, grade and customer.
			if(stockTransferLineID <= 0 && issueUnique){
				if (wo.getOrigin() == 8) {
					//Values for DB fields to use in search 
					Object[] values = { stockTransferHeaderID,
							wol.getProduct().getID(),
							wol.getSizeDefinition().getID(), 
							issuedGradeID,
							poh.getCustomer() != null ? Long.valueOf(poh.getCustomer().getID()) : null,
							"N",
							uniquelyCoded
					};
					stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", 7, fieldNames, values);
				} else {
					//Values for DB fields to use in search 
					Object[] values = { stockTransferHeaderID, 
							wol.getProduct().getID(),
							wol.getSizeDefinition().getID(), 
							issuedGradeID, null, "N",
							uniquelyCoded
					};
					stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", 7, fieldNames, values);
				}
			}			
		} catch (ServerArchipelException ex) {
			stockTransferLineID = 0;
		}		
		// When no line was found, the reservations decide the grouping: one line per reserved
		// grade. The line is created or increased by the reserved quantity, not by qtyIssued.
		if (stockTransferLineID <= 0) {
			if(reservations != null && !reservations.isEmpty()){
				Iterator it = reservations.iterator();
				while(it.hasNext()){
					StockReservationPerGrade srg = (StockReservationPerGrade)it.next();
					try{
						if (wo.getOrigin() == 8) {
							//Values for DB fields to use in search 
							Object[] values = { stockTransferHeaderID,
									wol.getProduct().getID(),
									wol.getSizeDefinition().getID(), 
									srg.getQualityGrade().getID(),
									poh != null && poh.getCustomer() != null ? Long.valueOf(poh.getCustomer().getID()) : null,
									"N",
									uniquelyCoded
							};
							stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", 7, fieldNames, values);
						} else {
							//Values for DB fields to use in search 
							Object[] values = { stockTransferHeaderID,
									wol.getProduct().getID(),
									wol.getSizeDefinition().getID(), 
									srg.getQualityGrade().getID(),
									null,
									"N",
									uniquelyCoded
							};
							stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", 7, fieldNames, values);
						}
					}catch (ServerArchipelException ex) {
						stockTransferLineID = 0;
					}
					if (stockTransferLineID <= 0) {
						//Create object
						StockTransferLine stl = new StockTransferLine();
						stl.setStockTransferHeader(new StockTransferHeader(stockTransferHeaderID));
						stl.setProductLink(wol.getProduct());
						stl.setSizeDefinitionLink(wol.getSizeDefinition());
						stl.setQualityGrade(srg.getQualityGrade());
						stl.setCustomerLink(poh != null ? poh.getCustomer() : null);
						stl.setCustomerOwned(false);
						stl.setUniquelyCoded(uniquelyCoded.intValue());
						stl.setPieceValue(0.0);
						// Non-unique ordered quantity wins when positive, else the unique ordered
						// quantity is used. For example, 0 non-unique and 3 unique ships 3.
						stl.setQtyShipped(srg.getQtyNonUniqueOrdered() >0 ? (double) srg.getQtyNonUniqueOrdered() : srg.getQtyUniqueOrdered());
						stl.setTimestamp(new Timestamp(System.currentTimeMillis()));
						stl.setSystemUserID(getSession().getSysUserProfile().getID());
						stl.setShippingUser(getSession().getSysUserProfile());
						
						Currency cc = new Currency(currencyCountryID);
						stl.setPieceValueCurrency(cc);
	
						//Create new object
						stockTransferLineID = pdStockTransferLine.create(stl);
					} else {
						// We must update the line
						StockTransferLine stl = new StockTransferLine(stockTransferLineID); //Create object
						pdStockTransferLine.load(stl);							
						stl.setQtyShipped(stl.getQtyShipped() + (srg.getQtyNonUniqueOrdered() > 0 ? srg.getQtyNonUniqueOrdered() : srg.getQtyUniqueOrdered()));
						stl.setTimestamp(new Timestamp(System.currentTimeMillis()));
						stl.setSystemUserID(getSession().getSysUserProfile().getID());
						
						//Store object
						pdStockTransferLine.store(stl);
					}
				}
				
			}else {
				// For back orders an existing line is matched on the requested grade, but a new
				// line is created with the issued grade.
				if (issueFromBackOrders) {
					try {
						if (wo.getOrigin() == 8) {
							//Values for DB fields to use in search 
							Object[] values = { stockTransferHeaderID, 
									wol.getProduct().getID(),
									wol.getSizeDefinition().getID(), 
									wol.getRequestedGrade().getID(),
									poh != null && poh.getCustomer() != null ? Long.valueOf(poh.getCustomer().getID()) : null,
									"N",
									uniquelyCoded
							};
							stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", 7, fieldNames, values);
						} else {
							//Values for DB fields to use in search 
							Object[] values = { stockTransferHeaderID,
									wol.getProduct().getID(),
									wol.getSizeDefinition().getID(), 
									wol.getRequestedGrade().getID(),
									null,
									"N",
									uniquelyCoded
							};
							stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", 7, fieldNames, values);
						}
					} catch (ServerArchipelException e) {
						stockTransferLineID = 0;
					}					
					
					if (stockTransferLineID <= 0) {
						// Create Object
						StockTransferLine stl = new StockTransferLine();
						stl.setStockTransferHeader(new StockTransferHeader(stockTransferHeaderID));
						stl.setProductLink(wol.getProduct());
						stl.setSizeDefinitionLink(wol.getSizeDefinition());
						stl.setQualityGrade(new QualityGrade(issuedGradeID));
						stl.setCustomerLink(poh != null ? poh.getCustomer() : null);
						stl.setCustomerOwned(false);
						stl.setUniquelyCoded(uniquelyCoded.intValue());
						stl.setPieceValue(0.0);
						stl.setQtyShipped(qtyIssued);
						stl.setTimestamp(new Timestamp(System.currentTimeMillis()));
						stl.setSystemUserID(getSession().getSysUserProfile().getID());
						stl.setShippingUser(getSession().getSysUserProfile());
						
						Currency cc = new Currency(currencyCountryID);
						stl.setPieceValueCurrency(cc);
	
						//Create new object
						stockTransferLineID = pdStockTransferLine.create(stl);
					} else {
						// We must update the line
						StockTransferLine stl = new StockTransferLine(stockTransferLineID); //Create object
						pdStockTransferLine.load(stl);							
						stl.setQtyShipped(stl.getQtyShipped() + qtyIssued);
						stl.setTimestamp(new Timestamp(System.currentTimeMillis()));
						stl.setSystemUserID(getSession().getSysUserProfile().getID());
						
						//Store object
						pdStockTransferLine.store(stl);
					}
				}
				
				// Could not find A transfer line for DB fields used in search, so create one
				if (stockTransferLineID <= 0) {
					//Create object
					StockTransferLine stl = new StockTransferLine();
					stl.setStockTransferHeader(new StockTransferHeader(stockTransferHeaderID));
					stl.setProductLink(wol.getProduct());
					stl.setSizeDefinitionLink(wol.getSizeDefinition());
					stl.setQualityGrade(new QualityGrade(issuedGradeID));
					stl.setCustomerLink(poh != null ? poh.getCustomer() : null);
					stl.setCustomerOwned(false);
					stl.setUniquelyCoded(uniquelyCoded.intValue());
					stl.setPieceValue(0.0);
					stl.setQtyShipped(qtyIssued);
					stl.setTimestamp(new Timestamp(System.currentTimeMillis()));
					stl.setSystemUserID(getSession().getSysUserProfile().getID());
					stl.setShippingUser(getSession().getSysUserProfile());
					
					Currency cc = new Currency(currencyCountryID);
					stl.setPieceValueCurrency(cc);
					//Create new object
					stockTransferLineID = pdStockTransferLine.create(stl);
				} 
			}
			//A unique item record is needed for the issued ID code
			if(issueUnique){
				createSTUI = true;
			}

		} else {
			// We must update the line
			StockTransferLine stl = new StockTransferLine(stockTransferLineID); //Create object
			pdStockTransferLine.load(stl);							
			stl.setQtyShipped(stl.getQtyShipped() + qtyIssued);
			stl.setTimestamp(new Timestamp(System.currentTimeMillis()));
			stl.setSystemUserID(getSession().getSysUserProfile().getID());
			
			//Store object
			pdStockTransferLine.store(stl);
		}

		// The unique item row ties the code to both the header and the line chosen above. It needs
		// the line ID to be set first.
		if(createSTUI){
			StockTransferUniqueItem stui = new StockTransferUniqueItem();
			stui.setStockTransferHeader(new StockTransferHeader(stockTransferHeaderID));
			stui.setStockTransferLine(new StockTransferLine(stockTransferLineID));
			stui.setUniqueItemLink(new UniqueItemPool(uiID));
			stui.setPrimaryId(IDCode);
			stui.setTimestamp(new Timestamp(System.currentTimeMillis()));
			stui.setSystemUserID(getSession().getSysUserProfile().getID());
			pdStockTransferUniqueItem.create(stui);
		}

		return stockTransferHeaderID;
	}

	/**
	 * Generates an id code for the given package type and business unit from the matching sequence,
	 * left-padded with zeros to the configured length.
	 * @param packageType package type
	 * @param buID business unit id
	 * @param codeBU business unit code
	 * @return id code
	 * @throws ServerArchipelException
	 */
	public String generateIdCodeBU(int packageType, long buID, String codeBU) throws ServerArchipelException {
		// Each business unit code and package type pair has its own sequence. For example, codeBU
		// "A1" and type 3 give SEQ_UNIQUEITEM_A1_3.
		String seqName = "SEQ_UNIQUEITEM_" + codeBU + "_" + packageType;
		// get id uniqueIdConfiguration id for defined package type and business unit
		UniqueIdConfiguration configuration = pdUniqueIdConfiguration.getGenerateConfigurationBU(packageType, buID);
		
		try {
			// A null configuration makes getLength() throw the NullPointerException handled below.
			return ABSStringUtils.LeftPad(pdUniqueItem.getStringSequenceNextVal(seqName), configuration.getLength(), '0');
		} catch (SequenceNotFound snf) {
			ExceptionHandlerServer.handle(snf, getResourceBundle().getString("msgConfigurationNotExist"));
		}catch(NullPointerException e){
			//No configuration found for this package type and business unit
			ExceptionHandlerServer.handle(e, getResourceBundle().getString("msgConfigurationNotExist"));
		}catch(SeqNextValFailure snvf){
			//An error may occur when obtaining the next value of the sequence in case of exceeding the maximum
			ExceptionHandlerServer.handle(snvf, getResourceBundle().getString("msgMaxCodeReached"));
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		// Reached only when the handler does not rethrow. Callers then receive an empty code.
		return "";
	}


}
