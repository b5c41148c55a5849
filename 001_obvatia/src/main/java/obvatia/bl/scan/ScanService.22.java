package obvatia.bl.scan;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.PlantFlagOptions;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDFlagOptions;
import obvatia.dal.garment.IPDPlantFlagOptions;
import obvatia.dal.ors.IPDCleanroomBatchContent;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {

	private IPDUniqueItem pdUniqueItem; 
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDScan pdScan;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDFlag pdFlag;
	private IPDCleanroomBatchContent pdCleanroomBatchContent;
	private IPDAutomaticFlag pdAutomaticFlag;
	private IPDFlagOptions pdFlagOptions;
	private IPDPlantFlagOptions pdPlantFlagOptions;
	private IPDDeliveryScan pdDeliveryScan;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	
	/**
	 * Checks the automatic flag events 4, 7, 12 and 16.
	 * 
	 * @param af
	 * @return 1 if the event's flag does not prohibit delivery, or if a flag option or plant flag option
	 *         of the flag for one of the outscan dialogs is not shown or is removed; otherwise 0
	 * @throws ServerArchipelException
	 */
	public int validateAutomaticFlag(AutomaticFlag af) throws ServerArchipelException{
		int iResult = 0;
		if(af.getID() == 4 || af.getID() == 7 || af.getID() == 12 || af.getID() == 16){
			// Only an event flag with a positive ID is loaded; otherwise the result depends only
			// on the option checks below.
			long flagID = pdAutomaticFlag.getFlagIDForEventType((int)af.getID());
			if(flagID > 0){
				Flag flag = new Flag(flagID);
				pdFlag.load(flag);
				
				if(flag.isProhibitDelivery() == false){
					iResult = 1;
				}
			}
			
			// The options are looked up by the flag held on the event itself, not by the flag ID
			// resolved above.
			ArrayList<FlagOptions> alFlagOptions = pdFlagOptions.getFlagOptionsForFlag(af.getFlag().getID());
			FlagOptions fo;
			Dialogs dialogs;
			for(Iterator it = alFlagOptions.iterator(); it.hasNext() == true; ){
				fo = (FlagOptions)it.next();
				dialogs = fo.getDialogs();
				// Any single option that hides or removes the flag in one of these outscan dialogs
				// is enough to return 1, even if the flag prohibits delivery.
				if( dialogs != null 
						&& ("OutScan".equals(dialogs.getCode()) 
								|| "OutScanSortBatch".equals(dialogs.getCode()) 
								|| "DeliveryNote".equals(dialogs.getCode())
								|| "OutscanBulkPutUpByRoute".equals(dialogs.getCode())
								|| "BundleSortScan".equals(dialogs.getCode())
								|| "UniqueBundle".equals(dialogs.getCode())
								|| "OutscanMultiRead".equals(dialogs.getCode())
								)
						&& (fo.isShow() == false || fo.isRemove() == true) ){
					iResult = 1;
				}
			}
			
			ArrayList<PlantFlagOptions> alPlantFlagOptions = pdPlantFlagOptions.getPlantFlagOptionsForFlag(af.getFlag().getID());
			PlantFlagOptions pfo;
			for(Iterator it = alPlantFlagOptions.iterator(); it.hasNext() == true; ){
				pfo = (PlantFlagOptions)it.next();			
				dialogs = pfo.getDialogs();
				if( dialogs != null 
						&& ("OutScan".equals(dialogs.getCode()) 
								|| "OutScanSortBatch".equals(dialogs.getCode()) 
								|| "DeliveryNote".equals(dialogs.getCode())
								|| "OutscanBulkPutUpByRoute".equals(dialogs.getCode())
								|| "BundleSortScan".equals(dialogs.getCode())
								|| "UniqueBundle".equals(dialogs.getCode())
								|| "OutscanMultiRead".equals(dialogs.getCode())
								)
						&& (pfo.isShow() == false || pfo.isRemove() == true) ){
					iResult = 1;
				}
			}
		}
		return iResult;
	}
	
	public void putOrRemoveFlagForUniqueItemsPerFabricCharge(List<UniqueItemPool> uniqueItems, long flagID, String freeText, boolean putFlag) throws ServerArchipelException{
		UniqueItemFlag uif;
		// One UniqueItemFlag object is reused for every item, only its item ID changes between
		// creates.
		if(putFlag == true){
			Flag f = new Flag(flagID);	
			Date currentDate = new Date(System.currentTimeMillis());
			uif = new UniqueItemFlag(f,
					 currentDate,					// start date
					 freeText);						// free text	
			for(UniqueItemPool ui : uniqueItems){
				uif.setUniqueItemID(ui.getID());							// garment id
				try{
					// A unique-constraint violation means the item already has the flag; it is
					// ignored so the rest of the list is still flagged.
					pdUniqueItemFlag.create(uif, false);
				}catch(UniqueConstrainedException e){
					// item already has this flag
				}
			}
		}else{
			pdUniqueItemFlag.removeFlagForUniqueItemsPerFabricCharge(uniqueItems, flagID);
		}			
	}
	
	/**
	 * Assigns the flag to the unique items that do not have it yet and creates a flag scan for each of them.
	 * Within a cleanroom batch the item's outscan is cancelled or its batch content and delivery scan are removed,
	 * depending on the flag.
	 *
	 * @param flag
	 * @param freeText
	 * @param uniqueItemsToBeFlagged
	 * @param cleanroomBatch
	 * @throws ServerArchipelException
	 */
	public void processAssignFlag (Flag flag,
			String freeText,
			List<UniqueItem> uniqueItemsToBeFlagged,
			CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		
		// Nothing to do without a flag or items; a null cleanroom batch is allowed and only skips
		// the batch handling.
		if(flag==null || 
		   uniqueItemsToBeFlagged==null             || 
		   uniqueItemsToBeFlagged.isEmpty()==true){ 
			return;
		}
		
		UniqueItem uniqueItem;
		Date currentDate = new Date(System.currentTimeMillis());
		// Null when there is no batch, so the flag scan keeps whatever batch number makeScan set.
		String cleanroomBatchNumber = (cleanroomBatch!=null) ? String.valueOf(cleanroomBatch.getCleanRoomBatchNumber()) : null;
		// Read once for the whole loop instead of per item.
		char countWashesAt = getCountWashesAt();
		
		for(Iterator iterator = uniqueItemsToBeFlagged.iterator(); iterator.hasNext();){
			uniqueItem = (UniqueItem) iterator.next();
			
			// Items that already carry this flag are skipped entirely, so running the assignment
			// twice creates no second flag scan and adjusts no washes twice.
			if(createUniqueItemFlagIfNotExists(flag.getID(), 
												uniqueItem.getID(), 
												currentDate, 
												freeText) == false){
				continue;
			}
			
			createFlagScan(cleanroomBatchNumber, uniqueItem);
			
			if(cleanroomBatch != null){

				// The cancel branch takes precedence: a flag that both cancels scans and prohibits
				// delivery only cancels when an outscan record exists for this batch, otherwise it
				// falls through to the prohibit-delivery removal.
				if(flag.isAssignFlagCancelScan() == true 
					  &&
					pdCleanroomBatchContent.existsOutscanRecordForCurrentBatch(cleanroomBatch.getID(), uniqueItem.getID()) == true){
					
					// Must run before the transaction, delivery scan and item dates are reset, so
					// the batch content reflects the inscan state first.
					clearCleanroomBatchContentBasedOnInscan(cleanroomBatch, uniqueItem);
					
					createNewTransactionWithStatusCancelled(uniqueItem, cleanroomBatchNumber);
					
					pdDeliveryScan.deleteDeliveryScanForBatch(uniqueItem.getID(), cleanroomBatchNumber);
		
					pdUniqueItem.updateUniqueItemPreviousStayAndLastOutScanDate(uniqueItem);
					
					// Undoing the outscan takes back the wash that outscan counted.
					updateUniqueItemWashes(countWashesAt, uniqueItem, -1);						
					
					continue;
				}		
				else if(flag.isProhibitDelivery() == true){
					pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(uniqueItem.getID(), cleanroomBatch.getID());
					pdDeliveryScan.deleteDeliveryScanForBatch(uniqueItem.getID(), cleanroomBatchNumber);	
					// This branch adds one wash, the opposite of the cancel-scan branch above.
					updateUniqueItemWashes(countWashesAt, uniqueItem, 1);						
				}
			}			
		}		
	}
	
	public void createFlagScan(String cleanroomBatchNumber, UniqueItem uniqueItem) throws ServerArchipelException {
		pdUniqueItem.load(uniqueItem);
		// The item is loaded first so the scan is built from its stored state.
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(),
				 100L								// --- REASON CODE ---
				);				

		// The reason code given to makeScan is cleared again before the scan is saved.
		scan.setReasonCode( null);
		if(cleanroomBatchNumber != null){
			scan.setBatchnumber(cleanroomBatchNumber);
		}
		
		pdScan.create(scan);
	}
	
	public void clearCleanroomBatchContentBasedOnInscan(CleanroomBatch cleanroomBatch, UniqueItem uniqueItem) throws ServerArchipelException{		
		// If the item was inscanned in this batch only its outscan link is cleared and the record
		// kept; otherwise the whole content record is deleted.
		if(pdCleanroomBatchContent.existsInscanRecordForCurrentBatch(cleanroomBatch.getID(), uniqueItem.getID()) == true){
			pdCleanroomBatchContent.clearOutscanRecordIDForUniqueItem(uniqueItem.getID(), cleanroomBatch.getID());		
		}else{
			pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(uniqueItem.getID(), cleanroomBatch.getID());
		}
	}
		
	/**
	 * Returns false when the flag already exists for the item, which callers use to skip further
	 * processing.
	 */
	public boolean createUniqueItemFlagIfNotExists(long flagID, long uniqueItemID, Date startDate, String freeText)
			throws ServerArchipelException {
		
		try {
			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagID);
			uniqueItemFlag.setUniqueItemID(uniqueItemID);
			uniqueItemFlag.setStartDate(startDate);
			uniqueItemFlag.setFreeText(freeText);
			
			pdUniqueItemFlag.create(uniqueItemFlag);
		} catch (UniqueConstrainedException ex) {
			return false;
		}
		
		return true;
	}
	
	public void updateUniqueItemWashes(char countWashesAt, UniqueItem uniqueItem, int washesToAdd) throws ServerArchipelException{
		// Washes are only changed when they are counted at outscan ('O'), and never pushed below
		// zero; with 0 washes a -1 adjustment is skipped entirely.
		if( countWashesAt == 'O' 
								&& uniqueItem.getWashesTotal() + washesToAdd >= 0){
			pdUniqueItem.updateUniqueItemWashesTotal(uniqueItem.getID(), uniqueItem.getWashesTotal() + washesToAdd);
			// For pool item type 2 the per-issue wash counter is shifted by the same amount as the
			// total.
			if(uniqueItem.getPoolItem() == 2){
				pdUniqueItemNonPool.updateByAddingToWashesThisIssue(uniqueItem.getID(), washesToAdd);			
			}
		}
		
	}
	
	public char getCountWashesAt() throws ServerArchipelException{
		try{
			return systemSettingsAndModulesMgr.getStringSettingValue(getSession().getCurrentBusinessUnit().getPlant(),"COUNTWASHESAT").charAt(0);
		}catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			// Falls back to a space (char 32), which never equals 'O', so a missing or failing
			// setting means washes are never adjusted.
			return 32;
		}
	}
	
	
}
