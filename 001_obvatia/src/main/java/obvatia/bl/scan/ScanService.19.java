package obvatia.bl.scan;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.ors.IPDCart;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.ors.IPDCleanroomBatchContent;
import obvatia.dal.ors.IPDSterilizationRun;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDTreatmentType;
import obvatia.dal.scan.IPDMultiReadScanBatchContKnt;
import obvatia.dal.scan.IPDMultiReadScanBatchContents;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDTreatmentScan;
import obvatia.dal.scan.IPDTreatmentScanCharacteristic;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dto.uhf.MonitorWorkstationDTO;
import obvatia.dto.uhf.ReaderViewWorkstationGraphValueDTO;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {
	private IPDUniqueItem pdUniqueItem;

	private IPDScan pdScan;

	private IPDUniqueItemFlag pdUniqueItemFlag;

	private IPDReasonCode pdReasonCode;

	private IPDPackingNote pdPackingNote;

	private IPDCleanroomBatch pdCleanroomBatch;

	private IPDFlag pdFlag;

	private IPDTreatmentType pdTreatmentType;

	private IPDWorkstation pdWorkstation;

	private IPDTreatmentScanCharacteristic pdTreatmentScanCharacteristic;

	private IPDTreatmentScan pdTreatmentScan;

	private IPDPlantDepartment pdPlantDepartment;

	private IPDMultiReadScanBatchContents pdMultiReadScanBatchContents;

	private IPDMultiReadScanBatchContKnt pdMultiReadScanBatchContKnt;

	private IPDCart pdCart;

	private IPDSterilizationRun pdSterilizationRun;

	private IPDCleanroomBatchContent pdCleanroomBatchContent;

	public CleanroomBatch createNewCleanroomBatchForTreatmentScan(PlantDepartment pd, Workstation creationWorkstation, String remark, TreatmentType treatmentType, long cleanroomBatchNumber)
			throws ServerArchipelException {

		CleanroomBatch batch = null;

		batch = new CleanroomBatch();

		// New batches start at status 0, the status hasClone searches for. The wash cycle number
		// stays null until completeCleanroomBatch stores one.
		batch.setBatchStatus(0);
		batch.setBusinessUnit(getSession().getCurrentBusinessUnit());
		batch.setCleanRoomBatchNumber(cleanroomBatchNumber);
		batch.setCreationDate(new Timestamp(System.currentTimeMillis()));
		batch.setPlantDepartment(pd);
		batch.setRemark(remark);
		batch.setTreatmentType(treatmentType);
		batch.setWorkstation(creationWorkstation);
		batch.setCreationUser(getSession().getSysUserProfile().getID());
		batch.setWashCycleNumber(null);

		pdCleanroomBatch.create(batch);

		return batch;
	}

	public void cloneBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		// The clone gets a fresh batch number. Plant department, workstation, remark and treatment
		// type are copied from the source batch.
		long cleanroomBatchNumber = getNextCleanroomBatchNumber();

		CleanroomBatch newCleanroomBatch = scanService.createNewCleanroomBatchForTreatmentScan(cleanroomBatch.getPlantDepartment(), cleanroomBatch.getWorkstation(),
				cleanroomBatch.getRemark(), cleanroomBatch.getTreatmentType(), cleanroomBatchNumber);

		Flag flag = pdFlag.getFlagForAutomaticFlagID(19);

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CLEANROOMBATCH", 1, cleanroomBatch.getID(), 9);
		List<CleanroomBatchContent> batchContents = pdCleanroomBatchContent.getCollection(sc);

		if (batchContents != null) {
			// Each content row is pointed at the new batch and created again, which attaches the
			// same unique items to the clone. The flag looked up above (automatic flag ID 19) is
			// then removed from each item. A null list from the lookup skips this loop.
			for (CleanroomBatchContent cbc : batchContents) {
				cbc.setCleanroomBatch(newCleanroomBatch);
				pdCleanroomBatchContent.create(cbc);
				// Throws NullPointerException if no flag exists for automatic flag ID 19.
				pdUniqueItemFlag.removeUniqueItemFlag(cbc.getUniqueItem().getID(), flag.getID());
			}
		}
	}

	public boolean hasClone(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CLEANROOMBATCH", 1, cleanroomBatch.getID(), 9);
		List<CleanroomBatchContent> cleanroomBatchContent = pdCleanroomBatchContent.getCollection(sc);
		if (cleanroomBatchContent != null && !cleanroomBatchContent.isEmpty()) {
			// Only the first content row is checked. The clone counts as present when that item's
			// primary ID has any batch with status 0, the status a new batch is created with.
			pdUniqueItem.load(cleanroomBatchContent.get(0).getUniqueItem());

			List<CleanroomBatch> batches = pdCleanroomBatch.findCleanroomBatchForUIAndStatus(0, cleanroomBatchContent.get(0).getUniqueItem().getPrimaryID());
			if (batches != null && !batches.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public void addTreatmentScanAndCharacteristics(CleanroomBatch cleanroomBatch, ArrayList<TreatmentScan> characteristics, boolean storeCharacteristics) throws ServerArchipelException {
		if (storeCharacteristics) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("CLEANROOMBATCH", 1, cleanroomBatch.getID(), 9);
			List<CleanroomBatchContent> batchContents = pdCleanroomBatchContent.getCollection(sc);

			if (batchContents != null) {
				for (CleanroomBatchContent cbc : batchContents) {
					pdUniqueItem.load(cbc.getUniqueItem());
					// One scan of transaction type 63 is created for each unique item in the
					// batch. The item is loaded first because makeScan builds the scan from it.
					createUniqueItemScanForTreatmentScan(cbc.getUniqueItem(), cleanroomBatch, 63L, characteristics);
				}
			}
		}
		// The document file name is written back whether or not characteristics are stored.
		changeTreatmentDocumentFileName(cleanroomBatch, cleanroomBatch.getCharacteristicsFile());
	}

	private void createUniqueItemScanForTreatmentScan(UniqueItem uniqueItem, CleanroomBatch cleanroomBatch, long transactionTypeID, ArrayList<TreatmentScan> characteristics)
			throws ServerArchipelException {
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);

		scan.setBatchnumber(String.valueOf(cleanroomBatch.getCleanRoomBatchNumber()));
		scan.setTreatmentType(new TreatmentType(cleanroomBatch.getTreatmentType().getID()));
		pdScan.create(scan);

		// Only the first TreatmentScan in the list is used as a template. Each item gets a new
		// TreatmentScan dated today, and the same characteristic objects are reattached to it and
		// created once per item.
		if (characteristics != null && !characteristics.isEmpty()) {
			TreatmentScan t = characteristics.get(0);
			List cha = t.getAllTreatmentScanCharacteristics();

			TreatmentScan ts = new TreatmentScan();
			ts.setNotes(t.getNotes());
			ts.setScan(scan);
			ts.setTreatmentType(new TreatmentType(cleanroomBatch.getTreatmentType().getID()));
			ts.setTreatmentDate(new Date(System.currentTimeMillis()));
			pdTreatmentScan.create(ts);
			if (cha != null && !cha.isEmpty()) {
				for (int i = 0; i < cha.size(); i++) {
					TreatmentScanCharacteristic tsc = (TreatmentScanCharacteristic) cha.get(i);
					tsc.setTreatmentScan(ts);
					pdTreatmentScanCharacteristic.create(tsc);
				}
			}
		}
	}

	public void rejectCleanroomBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException {

		// The rejection reason is read before the load because load replaces the object's fields
		// with the stored values. It is set again afterwards so the caller's reason is the one
		// stored.
		ReasonCode rejectionReasonCode = cleanroomBatch.getRejectionReasonCode();

		pdCleanroomBatch.load(cleanroomBatch);
		// Status 3 marks the batch as rejected. The completion date is set at rejection too.
		cleanroomBatch.setBatchStatus(3);
		cleanroomBatch.setRejectionReasonCode(rejectionReasonCode);
		pdCleanroomBatch.store(cleanroomBatch);
		pdCleanroomBatch.setCompletionDate(cleanroomBatch);

		Flag flag = pdFlag.getFlagForAutomaticFlagID(19);

		if (flag != null) {
			ArrayList<UniqueItemFlag> flags = new ArrayList<UniqueItemFlag>();
			UniqueItemFlag uif = new UniqueItemFlag(flag, new Date(System.currentTimeMillis()), null);
			// The 'I' db flag makes storeAll insert the flag. The same list is reused for every
			// item in the batch.
			uif.setDbFlag('I');
			flags.add(uif);

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("CLEANROOMBATCH", 1, cleanroomBatch.getID(), 9);
			List<CleanroomBatchContent> cleanroomBatchContent = pdCleanroomBatchContent.getCollection(sc);

			for (CleanroomBatchContent cbc : cleanroomBatchContent) {
				try {
					// A unique-constraint failure means the item already has this flag. It is
					// ignored so the remaining items still get flagged.
					pdUniqueItemFlag.storeAll(cbc.getUniqueItem().getID(), flags);
				} catch (UniqueConstrainedException e) {
				}
			}
			registerTreatmentScanAtCompleteOrReject(cleanroomBatch);
		} else {
			// Thrown after the batch has already been stored as rejected, so the status change is
			// not undone here.
			throw new ServerArchipelException("NO_REWASH_FLAG");
		}
	}

	private void registerTreatmentScanAtCompleteOrReject(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		// A treatment scan is recorded here only when the treatment type has no characteristics
		// template, and it is recorded without characteristics. Only the document file name is
		// updated in that case.
		if (cleanroomBatch.getTreatmentType().getCharacteristicsTemplate() == null) {
			addTreatmentScanAndCharacteristics(cleanroomBatch, null, false);
		}
	}

	/**
	 * 
	 * @param sc
	 * @return List of {@link CleanroomBatchContent} with their flags set. A
	 *         CHARGENUMBER condition is taken out of the criteria and instead
	 *         makes the sterilization run charge number get loaded.
	 * @throws ServerArchipelException
	 */
	public List<CleanroomBatchContent> getCleanroomBatchContents(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<CleanroomBatchContent> list = null;
		boolean loadSRChargeNumber = false;

		try {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("CHARGENUMBER");
			// A CHARGENUMBER condition is taken out of the criteria before the query runs. The
			// charge number is then filled in per item from the sterilization run below, rather
			// than used as a filter.
			if (co != null) {
				loadSRChargeNumber = true;
				sc.removeCondition(co);
			}
			list = pdCleanroomBatchContent.getCollectionForTreatmentBatchContent(sc);

			for (CleanroomBatchContent cbc : list) {
				cbc.setFlags(getFlagsForCleanroomBatchContents(cbc));
				if (loadSRChargeNumber) {
					// Only done when CHARGENUMBER was asked for; this assumes each content row
					// already holds a sterilization run object to set the number on.
					cbc.getSterilizationRun().setChargeNumber((pdSterilizationRun.getChargeNumberForUniqueItem(cbc.getUniqueItem().getID())));
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		// Stays null if the query throws SQLException and the handler returns, so callers must
		// allow for a null list as well as an empty one.
		return list;
	}

	public void closeCleanroomBatch(CleanroomBatch batch, int status, long timestamp) throws ServerArchipelException {
		batch.setBatchStatus(status);
		batch.setClosingEmployee(getSession().getSysUserProfile().getEmployee());
		batch.setClosingDate(new Timestamp(timestamp));
		pdCleanroomBatch.changeCleanroomBatchStatus(batch);
		pdCart.disconnectCartFromCleanroombatch(batch.getInternalCart() != null ? batch.getInternalCart().getID() : -1, batch.getID());
		// Runs after the status change and cart disconnect above, so the stored closing date
		// belongs to the batch as it ends up here. A batch without an internal cart passes -1 as
		// the cart ID.
		pdCleanroomBatch.setClosingDate(batch);
	}

	public void completeCleanroomBatch(long batchID, String washCycleNumber) throws ServerArchipelException {
		try {
			CleanroomBatch batch = new CleanroomBatch(batchID);
			// loadInfo must run first so the treatment type is present for the template check in
			// registerTreatmentScanAtCompleteOrReject.
			pdCleanroomBatch.loadInfo(batch);
			pdCleanroomBatch.setCompletionDate(batch);
			pdCleanroomBatch.storeWashCycleNumber(batchID, washCycleNumber);
			registerTreatmentScanAtCompleteOrReject(batch);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public List<TreatmentType> getActiveTreatmentTypesForBatch() throws ServerArchipelException {
		try {
			List<TreatmentType> treatmentTypes = pdTreatmentType.getAllActiveTreatmentTypes();
			for (TreatmentType tt : treatmentTypes) {
				pdTreatmentType.load(tt);
			}
			return treatmentTypes;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		// Reached only when the handler returns after an SQLException, giving an empty list
		// instead of null.
		return new ArrayList<TreatmentType>();
	}

	public ArrayList<CleanroomBatch> getAllCleanroomBatches(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<CleanroomBatch> list = pdCleanroomBatch.getCollection(sc);
		for (CleanroomBatch c : list) {
			if (c.getTreatmentType() != null) {
				pdTreatmentType.load(c.getTreatmentType());
			}
			// Unlike the other references, the plant department is loaded without a null check, so
			// every batch is expected to have one.
			pdPlantDepartment.loadInfo(c.getPlantDepartment());
			if (c.getWorkstation() != null) {
				pdWorkstation.loadInfo(c.getWorkstation());
			}
			if (c.getRejectionReasonCode() != null) {
				pdReasonCode.loadInfo(c.getRejectionReasonCode());
			}
			if (c.getClosingWorkstation() != null) {
				pdWorkstation.loadInfo(c.getClosingWorkstation());
			}
			if (c.getCompletionWorkstation() != null) {
				pdWorkstation.loadInfo(c.getCompletionWorkstation());
			}
		}
		return list;
	}

	public TreatmentScan findTreatmentScanForCleanroomBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		TreatmentScan ts = null;
		try {
			long treatmentScanID = pdCleanroomBatch.findTreatmentScanForCleanroomBatch(cleanroomBatch);
			// An ID of 0 or less means no treatment scan exists for the batch, and null is
			// returned.
			if (treatmentScanID > 0) {
				ts = new TreatmentScan(treatmentScanID);
				pdTreatmentScan.load(ts);
			}
			return ts;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	private void changeTreatmentDocumentFileName(CleanroomBatch batch, String fileName) throws ServerArchipelException {
		pdCleanroomBatch.changeTreatmentDocumentFileName(batch, fileName);
	}

	private List<Flag> getFlagsForCleanroomBatchContents(CleanroomBatchContent cbc) throws SQLException {
		return pdCleanroomBatchContent.getFlagsForCleanroomBatchContent(cbc);
	}

	public long getNextCleanroomBatchNumber() throws ServerArchipelException {
		try {
			// The next number is the current maximum plus one, e.g. a maximum of 41 gives 42. Two
			// callers running at the same time can get the same number. If the handler returns
			// after an SQLException, the result is -1.
			return pdCleanroomBatch.getMaxBatchNumber() + 1;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return -1;
	}

	/**
	 * 
	 * @param childPackingNoteNumber
	 * @return Returns the bulk {@link PackingNote} to which the given child
	 *         packing note is attached
	 * @throws ServerArchipelException
	 */
	public PackingNote getBulkPackingNoteForChild(long childPackingNoteNumber) throws ServerArchipelException {
		return pdPackingNote.getBulkPackingNoteForChild(childPackingNoteNumber);
	}

	/**
	 * 
	 * @param childPackingNoteNumber
	 * @return Returns all the child {@link PackingNote}s of the bulk packing note the given child belongs to, or null if it belongs to no bulk packing note
	 * @throws ServerArchipelException
	 */
	public List<PackingNote> findChildPackingNotesForBulkKnowingAChildPackingNoteInBulk(long childPackingNoteNumber) throws ServerArchipelException {
		PackingNote bulkPackingNote = pdPackingNote.getBulkPackingNoteForChild(childPackingNoteNumber);
		ArrayList<PackingNote> packingNotes = null;
		// When the child belongs to no bulk packing note, null is returned, not an empty list.
		if (bulkPackingNote != null) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("bulkpackingnote", 1, bulkPackingNote.getID(), 9);
			packingNotes = pdPackingNote.getCollection(sc);
		}
		return packingNotes;
	}

	public boolean createMultiReadScanBatchContentsForNonVirtualBundles(long multiReadScanBatchID, int subBatchNumber, String IDCode, String containerPrimaryId) {
		MultiReadScanBatchContents line = null;

		line = new MultiReadScanBatchContents();
		line.setMultiReadScanBatch(new MultiReadScanBatch(multiReadScanBatchID));
		line.setSubBatchNumber(subBatchNumber);
		line.setIDCode(IDCode);
		line.setSystemUserID(getSession().getSysUserProfile().getID());
		line.setTimestamp(new Timestamp(System.currentTimeMillis()));
		// The container ID is only set when one is given, so a null leaves the batch number field
		// at its default.
		if (containerPrimaryId != null) {
			line.setUniqueItemBatchNumber(containerPrimaryId);
		}

		// Any failure is logged and reported as false instead of thrown, so callers must check the
		// result.
		try {
			pdMultiReadScanBatchContents.create(line);
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog("Exception adding multiread scan batch contents ; multireadscanbatch_id: " + multiReadScanBatchID + "; " + "idcode: " + IDCode
					+ "; " + "systemuser_id: " + getSession().getSysUserProfile().getID() + "; " + "timestamp: " + System.currentTimeMillis());
		}
		return false;
	}

	
	public boolean createMultiReadScanBatchUnattended(long multiReadScanBatchID, int subBatchNumber, UniqueItemDTO unqueItem) {
		final MultiReadScanBatchContents line = new MultiReadScanBatchContents();

		line.setMultiReadScanBatch(new MultiReadScanBatch(multiReadScanBatchID));
		line.setSubBatchNumber(subBatchNumber);
		line.setIDCode(unqueItem.getIdCode());
		line.setSystemUserID(getSession().getSysUserProfile().getID());
		// Both timestamps come from the item read time, not from the server clock, unlike the
		// other create methods.
		line.setLastScanTimestamp(new Timestamp(unqueItem.getTimestamp()));
		line.setTimestamp(new Timestamp(unqueItem.getTimestamp()));

		try {
			pdMultiReadScanBatchContents.create(line);
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog("Exception adding multiread scan batch contents ; multireadscanbatch_id: " + multiReadScanBatchID + "; " + "idcode: "
					+ unqueItem.getIdCode() + "; " + "systemuser_id: " + getSession().getSysUserProfile().getID()+"; "+"unique item timestamp: " + unqueItem.getTimestamp()+"; " + "timestamp: " + System.currentTimeMillis());
		}
		return false;
	}

	
	public boolean createMultiReadScanBatchContentsForVirtualBundles(long multiReadScanBatchID, int subBatchNumber, String idCode) {
		MultiReadScanBatchContents line = null;

		line = new MultiReadScanBatchContents();
		line.setMultiReadScanBatch(new MultiReadScanBatch(multiReadScanBatchID));
		line.setSubBatchNumber(subBatchNumber);
		line.setIDCode(idCode);
		line.setSystemUserID(getSession().getSysUserProfile().getID());
		line.setTimestamp(new Timestamp(System.currentTimeMillis()));

		try {
			// Virtual bundles are created or updated rather than always inserted, so repeat reads
			// of the same code do not fail on insert.
			pdMultiReadScanBatchContents.createOrUpdateContentsForVirtualBundles(line);
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog("Exception adding multiread scan batch contents ; multireadscanbatch_id: " + multiReadScanBatchID + "; " + "idcode: " + idCode
					+ "; " + "systemuser_id: " + getSession().getSysUserProfile().getID() + "; " + "timestamp: " + System.currentTimeMillis());
		}
		return false;
	}

	public boolean createMultiReadScanBatchContentKnt(long multiReadScanBatchID, int subBatchNumber, String IDCode) {
		MultiReadScanBatchContKnt line = null;

		line = new MultiReadScanBatchContKnt();
		line.setMultiReadScanBatch(new MultiReadScanBatch(multiReadScanBatchID));
		line.setSubBatchNumber(subBatchNumber);
		line.setIDCode(IDCode);
		line.setSystemUserID(getSession().getSysUserProfile().getID());
		line.setTimestamp(new Timestamp(System.currentTimeMillis()));
		line.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
		try {
			pdMultiReadScanBatchContKnt.create(line);
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog("Exception adding multiread scan batch contents knt ; multireadscanbatch_id: " + multiReadScanBatchID + "; " + "idcode: "
					+ IDCode + "; " + "systemuser_id: " + getSession().getSysUserProfile().getID() + "; " + "timestamp: " + System.currentTimeMillis());
		}
		return false;

	}

	/**
	 * Add entry to the Map parameter map of TransactionType workstations that are
	 * unattended for the given TransactionType tt and plant; nothing is added if
	 * the number of workstations is 0
	 * 
	 * @param map
	 * @param tt
	 * @param plantID
	 * @throws ServerArchipelException
	 */
	public void defineWorkstationsByTransactionTypeForUHFMonitor(Map<TransactionType, List<MonitorWorkstationDTO>> map, TransactionType tt, long plantID)
			throws ServerArchipelException {
		List<Workstation> workstations = pdWorkstation.getWorkstationsByMultiReadTransactionType(tt.getID(), plantID);

		// Transaction types without workstations get no map entry at all, not an empty list.
		if (workstations.isEmpty())
			return;
		map.put(tt, createUnattendedWorkstations(workstations, plantID, tt.getID()));
	}

	/**
	 * Create items for UHF monitor
	 * 
	 * @param workstations
	 * @param plantID
	 * @param transactionTypeID
	 * @throws ServerArchipelException
	 */
	private List<MonitorWorkstationDTO> createUnattendedWorkstations(List<Workstation> workstations, long plantID, long transactionTypeID) throws ServerArchipelException {
		List<MonitorWorkstationDTO> monitorsDTO = new ArrayList<MonitorWorkstationDTO>();

		Map<Workstation, Integer> minutesScannedPerWorkstation;
		Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> graphPerWorkstation;

		// Production process scans are looked up separately from standard scans
		if (19L == transactionTypeID) {
			minutesScannedPerWorkstation = pdWorkstation.getTimeLastScanUhfMonitorProductionProcessScan(workstations, plantID);
			graphPerWorkstation = pdWorkstation.getUnattendedWorkstationScannedGraphValuesForProductionProcessScan(workstations, plantID);
		} else {
			minutesScannedPerWorkstation = pdWorkstation.getTimeLastScanUhfMonitorStandardScan(workstations, plantID, transactionTypeID);
			graphPerWorkstation = pdWorkstation.getUnattendedWorkstationScannedGraphValues(workstations, plantID, transactionTypeID);
		}

		for (Workstation w : workstations) {
			// A workstation missing from the minutes map is shown with 0 minutes. A missing graph
			// entry is passed on as null.
			monitorsDTO.add(createMonitorWorkstationDTO(w, plantID, minutesScannedPerWorkstation.get(w) != null ? minutesScannedPerWorkstation.get(w) : 0, graphPerWorkstation.get(w)));
		}

		return monitorsDTO;
	}

}
