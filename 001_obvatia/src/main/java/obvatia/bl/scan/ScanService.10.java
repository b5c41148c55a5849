package obvatia.bl.scan;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.garment.IPDStandardLocationPerProduct;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SessionCache;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {
	
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	private IPDIssueHistory pdIssueHistory;
	private IPDProduct pdProduct;
	private IPDWorkOrder pdWorkOrder;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDStandardLocationPerProduct pdStandardLocationPerProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDUniqueItemRoute pdUniqueItemRoute;
	private IPDPlant pdPlant;
	
	/**
	 * Issues item(s) to a wearer employment. When generated unique items are given, one issue history
	 * with quantity 1 is created per item; otherwise a single issue history with the full quantity is created.
	 */
	public void updateIssue(BusinessUnit processBusinessUnit, WearerEmployment wearerEmployment, WearerInventory wearerInventory, 
			Customer relatedCustomer, int startRentFrom, Date deliveryDate, boolean itemFreeOfCharge, boolean itemWillBeSold, 
			QualityGrade qualityGrade, QualityGrade requestedGrade, ReasonCode reasonCode, WorkOrderLine workOrderLine, int quantity, 
			StockRoom stockRoom, List emblems, boolean customerRelated, boolean calledFromReceiveItemsFromPO,
			SubstituteProduct substProduct, SubstituteSize substSize, List genUniqueItems, int totalQty, int qtyToIssue)  
			throws ServerArchipelException
	{
        // When startRentFrom is 1, rent starts today instead of on deliveryDate.
        IssueHistory issueHistory = NonUniqueItem.makeIssueHistory(getSession().toUserSession(), processBusinessUnit, 
        		wearerEmployment.getWearer().getCustomer(), relatedCustomer, startRentFrom == 1? new Date(System.currentTimeMillis()):deliveryDate, 
        		itemFreeOfCharge, itemWillBeSold, qualityGrade, requestedGrade, reasonCode, workOrderLine.getProduct(), 
        		wearerInventory.getSizeDefinition(), wearerEmployment); 

        // With a substitute, the issued product and size become the substitute's, and the ordered
        // product and size are kept as the substitute reference. substSize must be non-null
        // whenever substProduct is.
        if (substProduct != null) {
            issueHistory.setProduct(substProduct.getProduct());
            issueHistory.setSizeDefinition(substSize.getSize());
            if (substSize.getQualityGrade()!= null) {
                issueHistory.setIssueGrade(substSize.getQualityGrade());
            }
            issueHistory.setSubstituteProduct(workOrderLine.getProduct());
            issueHistory.setSubstituteSizeDefinition(wearerInventory.getSizeDefinition());
        }
        issueHistory.setStockRoom(stockRoom);
        // Receiving from a purchase order overrides the given stock room with the purchase order
        // header's stock room, but only when both the line and the header exist.
        if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine()!= null  
        		&& workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() != null) {
            issueHistory.setStockRoom(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom());
        }

        issueHistory.setWorkOrder(workOrderLine.getWorkOrder());
        // Without a customer, -1 is passed as the customer id for the invoice business unit
        // lookup.
        if (issueHistory.getCustomer() != null) {
            issueHistory.setInvoicedBusinessUnit(
            pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(),
                                issueHistory.getProduct().getID(), true, false));
        }
        else {
            issueHistory.setInvoicedBusinessUnit(
            pdProduct.getInvoiceBusinessUnit(-1L,
                                issueHistory.getProduct().getID(), true, false));
        }
        
        boolean isUnique = false;
        int i = 0;
        
        if (genUniqueItems != null && !genUniqueItems.isEmpty()) {
        	isUnique = true;
        	boolean firstIssue = getScanProcedures().isFirstIssuePerEmployment(wearerEmployment.getID());
        	// Loops exactly quantity times and always takes the head of genUniqueItems, removing
        	// it after create, so genUniqueItems must hold at least quantity items or get(0)
        	// throws; the caller's list is consumed.
        	for (; i < quantity;) {
        		UniqueItem ui = (UniqueItem)genUniqueItems.get(0);
        		// The same IssueHistory object is reused for every item and created once per pass,
        		// so each field set in a pass also carries into the next pass unless it is set
        		// again.
        		issueHistory.setQuantity(1);
        		issueHistory.setUniqueItem(ui);
                // On a flat rated customer, only the first issue for the employment keeps status
                // 0; each later item, including later items in this same loop, gets status 1
                // because firstIssue is cleared after each create.
                if (issueHistory.getIssueStatus() == 0 && 
                		wearerEmployment.getDistributionPoint().getDepartment().getCustomer().isFlatRatedTypeCharge() && !firstIssue) {
                	issueHistory.setIssueStatus(1);
                }
                getScanProcedures().postIssueHistoryStatusToFreeOfChargeForPrepOrEmblemChargeOnFirstWearerInvoice(issueHistory,
                		processBusinessUnit, ui, wearerEmployment);
                if (ui != null && ui.getUniqueItemFixedInfo() != null) {
                	StockRoomLocation srl = ui.getUniqueItemFixedInfo().getStockRoomLocation();
                    StockReservationPerGrade srg = null;
                    // A failed reservation lookup is only logged, and the issue then goes on with
                    // a null original stock definition.
                    try { 
                        srg  = (StockReservationPerGrade)pdStockReservationPerGrade.getStockReservationPerGrade(
                        stockRoom != null ? stockRoom.getID() : (srl != null ? srl.getStockRoom().getID() : -1L), 
                        ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.isCustomerOwned(), 
                        relatedCustomer == null ? -1L: relatedCustomer.getID(), ui.getUniqueItemFixedInfo().getQualityGrade().getID());
                    }
                    catch (ServerArchipelException sae) {
                    	ExceptionHandlerServer.handleWithLogOnly(sae, "ERR-issueNonPoolUniqueItem-srg:" + sae.getMessage());
                    }
                    issueHistory.setOriginalGrade(qualityGrade);
                    issueHistory.setOriginalStockDefPerItem(srg != null ? srg.getStockDefinitionPerItem() : null);
                    // When the item has no location but has a delivery note number above zero, a
                    // location is built from that number.
                    issueHistory.setStockRoomLocation(srl == null && ui.getLastDeliveryNoteNumber() > 0L ? 
                       new StockRoomLocation(ui.getLastDeliveryNoteNumber()): srl);
                    issueHistory.setFromNonUniqueStock(true);
                    if (itemWillBeSold) {
                    	// Unique items are sold one at a time inside the loop, so the sale after
                    	// the loop runs only for non-unique issues.
                    	createGarmentSalesHistory(wearerEmployment, requestedGrade, reasonCode, workOrderLine, 1, stockRoom, customerRelated,
                    			issueHistory, ui);
                    }
                }
                getScanProcedures().setIssueHistoryExchangeChargeStatus(issueHistory, workOrderLine.getWorkOrder().getID(), wearerEmployment);
        		pdIssueHistory.create(issueHistory);
        		i++;
        		// After the first create, this employment no longer counts as a first issue for
        		// the rest of the loop, whatever isFirstIssuePerEmployment returned.
        		firstIssue = false;
        		genUniqueItems.remove(0);
        		List<UniqueItemEmblem> processedEmblems = new ArrayList<UniqueItemEmblem>();
                if (emblems != null) {
                	Iterator<UniqueItemEmblem> ite = (Iterator<UniqueItemEmblem>)emblems.iterator();
                    while (ite.hasNext()) {
                    	UniqueItemEmblem uie = (UniqueItemEmblem)ite.next();
                    	UniqueItemEmblem uie_1 = (UniqueItemEmblem)uie.makeCopy();
                    	// Splits each emblem's quantity evenly across the issued items with
                    	// integer division; for example 5 emblems over 2 items gives 2 per item
                    	// and the remainder of 1 is dropped.
                    	uie_1.setQuantity(uie.getQuantity()/quantity);
                		processedEmblems.add(uie_1);
                	}
                }
                Customer customerForEmblems = wearerEmployment.getWearer().getCustomer();
                getScanProcedures().updateUIEmblems(processedEmblems, ui, workOrderLine.getProduct(), 
                        issueHistory, customerForEmblems, 
                        wearerEmployment.getDistributionPoint(), wearerEmployment, reasonCode, 
                        getScanProcedures().computeEmblemHistoryStatus(itemFreeOfCharge, customerForEmblems), 1, workOrderLine.getID());
        	}
        }
        else {
        	issueHistory.setQuantity(quantity);
        	// A non-unique issue is a single history carrying the full quantity.
        	getScanProcedures().postIssueHistoryStatusToFreeOfCharge(issueHistory, processBusinessUnit, null, wearerEmployment, quantity);
        	pdIssueHistory.create(issueHistory);
        	ArrayList<UniqueItemEmblem> processedEmblems = new ArrayList<>();
        	if (emblems != null) {
        		Iterator<UniqueItemEmblem> ite = emblems.iterator();
        		while (ite.hasNext()) {
        			UniqueItemEmblem uie = (UniqueItemEmblem)ite.next();
        			UniqueItemEmblem uie_1 = (UniqueItemEmblem)uie.makeCopy();
        			// Divides before multiplying, so the per-unit share is truncated first; for
        			// example 5 emblems, totalQty 2 and quantity 2 gives (5/2)*2 = 4, not 5.
        			// totalQty of zero throws ArithmeticException when emblems are given.
        			uie_1.setQuantity((uie.getQuantity()/totalQty)*quantity);
        			processedEmblems.add(uie_1);
        		}
        	}
        	getScanProcedures().updateUIEmblems(processedEmblems, null, workOrderLine.getProduct(), 
        			issueHistory, wearerEmployment.getWearer().getCustomer(), 
        			wearerEmployment.getDistributionPoint(), wearerEmployment, reasonCode, 
        			issueHistory.getIssueStatus(), quantity, workOrderLine.getID());

        }

        // Guarded by !isUnique so that unique items, which were already sold per item, are not
        // sold twice.
        if (itemWillBeSold && !isUnique) {
        	createGarmentSalesHistory(wearerEmployment, requestedGrade, reasonCode, workOrderLine, quantity, stockRoom, customerRelated,
        			issueHistory, null);
        }
	}
	
	/**
	 * Records the sale of the issued garment(s), marking it as customer owned when the
	 * issue's stock room location is a customer owned location for the product.
	 */
	private void createGarmentSalesHistory(WearerEmployment wearerEmployment, QualityGrade requestedGrade, 
			ReasonCode reasonCode, WorkOrderLine workOrderLine, int quantity, StockRoom stockRoom,
			boolean customerRelated, IssueHistory issueHistory, UniqueItem ui) throws ServerArchipelException {
		Customer customer = wearerEmployment.getWearer().getCustomer();
		boolean isCOG = false;
		// The sale is marked customer owned only when the issue has a stock room location and that
		// location is a customer owned one for the product and customer.
		if (issueHistory.getStockRoomLocation() != null) {
			isCOG = pdStandardLocationPerProduct.isProductFromCustomerOwnedLocation(issueHistory.getStockRoomLocation().getID(),
					workOrderLine.getProduct().getID(), customer.getID());
		}

		getScanProcedures().createGarmentSalesHistory(ui, customer, wearerEmployment.getDistributionPoint().getDepartment(),
				wearerEmployment.getDistributionPoint(), wearerEmployment, workOrderLine.getProduct(), workOrderLine.getSizeDefinition(),
				requestedGrade, customerRelated, quantity, 0.0, stockRoom, workOrderLine, isCOG ? 1 : 0, reasonCode);
	}
	

	
    /**
     * Holds one ScanProcedures per session, built and initialized with the session's plant process
     * on first use. On a ServerArchipelException the stack trace is printed and null may be
     * returned.
     */
    public ScanProcedures getScanProcedures() {
        ScanProcedures sp = null;
		try {
			sp = (ScanProcedures)SessionCache.getSessionVariable(ScanMgr.class, "scanProcedures", null);
	        if (sp == null) {
	        	sp = Main.getBean(ScanProcedures.class);
	        	sp.initialize((PlantProcess)SessionCache.getSessionVariable (ScanMgr.class, "plantProcess"));
	          SessionCache.setSessionVariable(ScanMgr.class, "scanProcedures", sp);
	        }
		} catch (ServerArchipelException e) {
			e.printStackTrace();
		}
        return sp;
    }
    
    
    /**
     * Generates the next id code for the given package type from its database sequence,
     * left-padded with zeros to the configured length. Returns an empty string on failure.
     */
    public String generateIdCodeDatabase(int packageType) throws ServerArchipelException {
        String seqNameCode = "";
        // Only package type 3 gets a code in the sequence name; every other type gives a name like
        // SEQ_UNIQUEITEM__5, with two underscores.
        if (packageType == 3) {
        	seqNameCode = "CONTAINER";
        }
        String sequenceName = "SEQ_UNIQUEITEM_" + seqNameCode + "_" + packageType;

        UniqueIdConfiguration configuration = pdUniqueIdConfiguration.getGenerateConfigurationForDatabase(packageType);
        try {
            return ABSStringUtils.LeftPad(pdUniqueItem.getStringSequenceNextVal(sequenceName), 
        	    configuration.getLength(), '0');
        }
        catch (SequenceNotFound snf){
            ExceptionHandlerServer.handle(snf, getResourceBundle().getString("msgConfigurationNotExist"));
        }
        catch (NullPointerException e) {
            ExceptionHandlerServer.handle(e, getResourceBundle().getString("msgConfigurationNotExist"));
        } catch (SeqNextValFailure snvf) {
            ExceptionHandlerServer.handle(snvf, getResourceBundle().getString("msgMaxCodeReached"));
        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
        }
        // Reached only when a handler returns and does not throw; callers must treat the empty
        // string as no code.
        return ("");
    }
    
    /**
     * Loads the full info of each item, reports it through the progress listener and
     * processes its out scan.
     * @param proxyPL progress listener receiving the report lines
     * @param items the items to out scan
     * @param deliveryDate date shown for items without a last issue date
     * @return the delivery scans of the processed items
     */
    public ArrayList<DeliveryScan> generateDeliveryScanForOutScanWorkOrdersInBatch (ProxyCallbackProgressListener proxyPL, 
    		ArrayList<UniqueItemNonPool> items, Date deliveryDate) throws Exception 
    {
        ArrayList<DeliveryScan> deliveryScans = new ArrayList<DeliveryScan>();

        proxyPL.setMessage(getResourceBundle().getString("msgOutscannedItems"));
        // The report lines are fixed width: seven columns of 10 characters, split over two header
        // rows.
        proxyPL.setMessage(ABSStringUtils.rightPad("-",100,'-'));
        proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle().getString("Wearer"),      10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("msgWork"),   10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("Product"),       10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("Size"),      10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("ID_Code"),  10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("msgAssign"),  10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("msgFlag_"),    10,' '));
        proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle().getString("Number"),      10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("Order"),   10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("code"),       10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("code"),      10,' ')+
                    ABSStringUtils.rightPad("",10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("msgDate"),  10,' ')+
                    ABSStringUtils.rightPad("",10,' '));
        proxyPL.setMessage(ABSStringUtils.rightPad("-",100,'-'));
        proxyPL.setNoOfUnitsBar(items.size());

        //get allInfo
        Iterator<UniqueItemNonPool> it = items.iterator();
        while(it.hasNext()) {
            UniqueItemNonPool uinp = (UniqueItemNonPool) it.next();
            pdUniqueItem.loadInfo(uinp);
            pdUniqueItemNonPool.loadInfo(uinp);
            // The plant must be loaded before processOutScan, which is given the item with its
            // business unit.
            uinp.getBusinessUnit().setPlant(new Plant(pdPlant.getPlantForBusinessUnit(uinp.getBusinessUnit().getID())));
            UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uinp.getID());
            pdUniqueItemFixedInfo.loadInfo(uif);
            uinp.setUniqueItemFixedInfo(uif);
            pdWearerEmployment.loadRelatedInfo(uinp.getWearerEmployment());
            pdProduct.loadInfo(uinp.getProduct());
            pdSizeDefinition.loadInfo(uinp.getSizeDefinition());
            
            //load the issuing work order and its number
            long workOrderNr = 0L;
            // Work order number 0 is shown for items with no issuing work order.
            if (uinp.getUniqueItemFixedInfo().getIssuedByWorkOrder()!=null) {
                pdWorkOrder.loadInfo(uinp.getUniqueItemFixedInfo().getIssuedByWorkOrder());
                workOrderNr = uinp.getUniqueItemFixedInfo().getIssuedByWorkOrder().getWorkOrderNumber();
            }
                        
            // add uniqueItem route
            UniqueItemRoute uir = new UniqueItemRoute(uinp.getID());
            try {
                pdUniqueItemRoute.loadInfo(uir,false);
            } catch (Exception e){
                // ignored: the item keeps an unloaded route
            }
            uinp.setUniqueItemRoute(uir);
            // add uniqueItem flags
            uinp.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(uinp.getID(), true));
            
            // The outgoing route is calculated only when scanning is done by route, after the
            // route and flags have been loaded.
            if (getScanProcedures().isScanByRoute()) {
                getScanProcedures().calculateOutgoingRoute(uinp);
            }
            String flags = "";
            // Shows the flag code for a single flag and the word for Multiple for more than one;
            // otherwise the column stays empty.
            if (uinp.getAllUniqueItemFlags() != null && uinp.getAllUniqueItemFlags().size() == 1)
                flags = ((Flag) uinp.getAllUniqueItemFlags().get(0)).getCode();
            if (uinp.getAllUniqueItemFlags() != null && uinp.getAllUniqueItemFlags().size() > 1)
                flags = getResourceBundle().getString("Multiple");
            
            proxyPL.setMessage(
                ABSStringUtils.rightPad(""+uinp.getWearerEmployment().getWearer().getWearerNumber(),10,' ')+
                ABSStringUtils.rightPad(""+workOrderNr,10,' ')+
                ABSStringUtils.rightPad(uinp.getProduct().getCode(),10,' ')+
                ABSStringUtils.rightPad(uinp.getSizeDefinition().getCode(),10,' ')+
                ABSStringUtils.rightPad(uinp.getPrimaryID(),10,' ')+
                ABSStringUtils.rightPad(uinp.getUniqueItemFixedInfo().getLastIssueDate() == null ? (deliveryDate !=null ? ""+deliveryDate: ""): ""+uinp.getUniqueItemFixedInfo().getLastIssueDate(),10,' ')+
                flags);
            // Each item is out scanned as it is reported; an exception stops the batch, with
            // earlier items already processed.
            deliveryScans.add(getScanProcedures().processOutScan(uinp, null, true, false, 95L, -1));
            
            proxyPL.incrementBar();
        }
        return deliveryScans;
    }
	
}
