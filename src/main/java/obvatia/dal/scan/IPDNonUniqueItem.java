/*
 * Declares the persistence contract for NonUniqueItem records, on top of the generic
 * IPersistenceDelegate operations. The declared operations cover flag updates tied to wearer
 * inventories, batch ragging, charged-for-loss updates and queries that return lists, maps, counts
 * or sequence numbers. Every method throws ServerArchipelException, so that checked type is the
 * one failure path callers handle. Implementations decide all behaviour. The signatures only fix
 * the argument and result types, including some raw collections that callers must cast.
 */
package obvatia.dal.scan;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.ScanProcedures;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.scan.RagInBatchSelectionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The generic argument binds the inherited persistence-delegate methods to NonUniqueItem, so they
 * accept and return that type without casts.
 */
public interface IPDNonUniqueItem extends IPersistenceDelegate<NonUniqueItem>{
    /**
     * Returns nothing, unlike the updateNonUniqueItemFlag... variants below that return an int, so
     * callers get no count back from this update.
     */
    public void updateFlag(long itemId, long wearerInventoryId, Date serviceDate) throws ServerArchipelException;
    
    /**
     * The raw ArrayList return leaves the element type unfixed, so callers must cast each element.
     * The same holds for the used-sequences and to-rag queries below.
     */
    public ArrayList getAvailableSequencesWI(long wearerID) throws ServerArchipelException;

    public ArrayList getUsedSequencesWI(long wearerID) throws ServerArchipelException;
    
    /**
     * Takes a SelectionCriteria, while the matching count query getCountOfNonUniqueItemsToRag
     * takes a RagInBatchSelectionDTO, so the two cannot be driven by the same argument object.
     */
    public ArrayList getNonUniqueItemsToRag(SelectionCriteria nonUniqueItemSelCrit) throws ServerArchipelException;
    
    /**
     * This form has no Connection parameter. The overload that follows takes a java.sql.Connection
     * from the caller, for when the update must run on that caller's connection.
     */
    public int updateNonUniqueItemFlagWhenReplaced(long id, long wearerInventoryId, int flag) throws ServerArchipelException;
    
    public int updateNonUniqueItemFlagWhenReplaced(Connection con, long id, long wearerInventoryId, int flag) throws ServerArchipelException;
    
    public int activateNonUniqueItemFlagForSubstitute(long itemId, long wearerInventoryId, int flag) throws ServerArchipelException;
    
    public int updateNonUniqueItemFlagWhenSubstitute(long wearerInventoryId, int flag) throws ServerArchipelException;
    
    /**
     * There are four ragInBatch overloads. Three take item ids as List<Long> and return nothing,
     * and they differ in how many options are passed. The fourth takes a WearerInventory with
     * ScanProcedures and returns an int.
     */
    public void ragInBatch(List<Long> nonUniqueItemIds, ReasonCode reasonCode, RagReason ragReason, boolean isReplacement, Date serviceDate, boolean chargedForLoss) 
                                                                                                          throws ServerArchipelException;
    
    /**
     * RagInBatchParameter is used without an import, so it lives in this same package.
     */
    public void ragInBatch(List<Long> nonUniqueItemIds, RagInBatchParameter ragInBatchParameter) 
                                                                                                          throws ServerArchipelException;
    
    public void ragInBatch(List<Long> nonUniqueItemIds, ReasonCode reasonCode, RagReason ragReason) throws ServerArchipelException;
    
    public int ragInBatch(WearerInventory wearerInventory, ReasonCode reasonCode, RagReason ragReason, ScanProcedures scanProcedures) throws ServerArchipelException;
    public void updateNonUniqueItemFlagWhenMakeCOG(List<Long> nonUniqueItemIds, long wearerInventoryId, Date dateCOG) throws ServerArchipelException;
    
    /**
     * The caller supplies the OutputStreamWriter that this processing writes to, together with the
     * wearer inventory id and the process object.
     */
    public void processAllNonUniqueItemsForInternalValue(OutputStreamWriter buff, long wearerInventoryId, InternalValueCalculationProcess internalValueCalculationProcess) throws ServerArchipelException; 
    
    public List<NonUniqueItem> getAllNonUniqueItemsPerWearerInvForMBYO(long wearerInventoryID) throws ServerArchipelException;
    /**
     * Both lists are raw, so their element types are not checked at compile time.
     * updateChargedForLossDecreaseInv below has the same raw parameter.
     */
    public void updateChargedForLoss(List nonUniqueItemIds, List whIds, Date date) throws ServerArchipelException;
    
    public void updateChargedForLossToNo(List<WearerInventory> listWearerInventoryObj, double listNonUniqueItemsID) throws ServerArchipelException;
    
    public boolean existsAutomaticFlagForNonUnique(int automaticFlag, long wearerInventoryID) throws ServerArchipelException;
    
    public void  updateNonUniqueItemFlagWhenUpdWearerInv(long nonUniqueId, long oldWearerInventoryId, Date date, 
                                                  long newWearerInventoryId, boolean skipActualCharge, boolean decreaseWearer) throws ServerArchipelException;
    
    public void updateChargedForLossDecreaseInv(List nonUniqueItemIds, Date date) throws ServerArchipelException;
    
    /**
     * The result maps each Long key to an ArrayList of Integer values. The caller passes the
     * wearer inventories and a customer id to scope it.
     */
    public Map<Long, ArrayList<Integer>> getNoOfNonUniqueItemForReplacementFlag(List<WearerInventory> listOfWearerInventoryObj, long customerId) throws ServerArchipelException;
    public void ragInBatchForMBYO(ReasonCode reasonCode, RagReason ragReason, long wearerInventoryId) throws ServerArchipelException;        
    public void updateNonUniqueItemChargedForLossStatus(long wearerInventoryId) throws ServerArchipelException;    
    
    public List<NonUniqueItem> getAllNonUniqueItemsPerWearerInv(long id, int flagNotDeleted) throws ServerArchipelException;    
    public List<NonUniqueItem> getAllNonUniqueItemsPerWearerInvForMoveWearerInventory(long id) throws ServerArchipelException; 
    
    public void updateNonUniqueItemWhenFlagOrWearerInventoryWasChanged(long id, long newWearerInv, long wearerInventoryID) throws ServerArchipelException;
    public NonUniqueItem selectOneNonUniqueItemForWearerInventory(long wearerInventoryID) throws ServerArchipelException;
    
    public void updateNonUniqueChargedForLossWhenCustomerIsGarmentNotChargeLoss(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /**
     * Returns a Map<Long, Long> rather than a NonUniqueItem, unlike
     * selectOneNonUniqueItemForWearerInventory above. The returns-on-RA variant at the end has the
     * same shape.
     */
    public Map<Long, Long> getOneNonUniqueItemForWearerInventory(long wearerInventoryID) throws ServerArchipelException;
    
    public long getReplacementWorkOrder(long wearerInventoryID) throws ServerArchipelException;

    public void updateFlaggedNonUniqueItemChargedForLossStatus(long wearerInventoryID, Date serviceDate) throws ServerArchipelException;
    
    public void updateChargedForLossToNoForReplacementOrDecrease(List<WearerInventory> listWearerInventoryObj, double listNonUniqueItemsID, Date serviceDate, int modifyNonUnique) throws ServerArchipelException;
    public int getNumberOfFlaggedNonUniques(long wearerInventoryID) throws ServerArchipelException;
    public void updateNonUniqueItemDecreaseFlag(long nonUniqueItemId, int flag) throws ServerArchipelException;
    
    public int getMaxSequenceForWearerInventory(long wearerInventoryid) throws ServerArchipelException;
    
    public int getCountOfNonUniqueItemsToRag(RagInBatchSelectionDTO nonUniqueItemSelCrit) throws ServerArchipelException;
    
    public void updateNonUniqueItemFlagForCustomerID(long customerID, Date date) throws ServerArchipelException;
    
    public int getNoOfNonUniqueItemsFlagged(List<Long> wearerInventoriesToKeep, long invItemID, Date newDate) throws ServerArchipelException;
    
    public Map<Long, Long> getOneNonUniqueItemForWearerInventoryForReturnsOnRA(long wearerInventoryID) throws ServerArchipelException;
}
