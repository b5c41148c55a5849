package obvatia.bl.webservices.ra;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.ra.ContactCategoryDTO;
import obvatia.dto.ra.ContainerDTO;
import obvatia.dto.ra.ContainerTypeDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	private List<RouteControl> routeControlList;

	private void processStopTransactions(List<TransactionDTO> allStopTransDTO) throws WebServicesException {
		List<Long> routeControlIDs = new ArrayList<>();
		if (allStopTransDTO != null) {
			routeControlIDs = allStopTransDTO
					.stream()
					.map(TransactionDTO::getRouteID)
					.distinct()
					.collect(Collectors.toList());
		}
		// Incoming transactions are stored, and contact person, proof-of-visit and signature data
		// are handled, before the selection below, so that this run reads what was just stored.
		storeStopTransactions(allStopTransDTO);
		processNewContactPersonTransactions(allStopTransDTO, routeControlIDs);
		RAMobileProofOfVisit raMobileProofOfVisit = Main.getBean(RAMobileProofOfVisit.class);
		raMobileProofOfVisit.processPovTransactions(routeControlIDs);
		processStopDeliverySignatureTransaction(routeControlIDs);
		ArrayList<RouteTransaction> approvedRouteTransactions = null;
		ArrayList<RouteTransaction> unloadAndPickupCartTransactions = new ArrayList<>();
		List<RouteTransaction> gpsTransactions = new ArrayList<>();
		// get unprocessed stop transactions (types 200..299) of the received routes
		try {
			SelectionCriteria sc = new SelectionCriteria();
			// The selection takes only unprocessed (status 0) transactions with type between 200
			// and 299. When the incoming DTO list is null or empty, no route filter is added and
			// unprocessed stop transactions of all routes are picked up.
			sc.addCondition("processedStatus", 1, 
					Long.valueOf(0L), 9);
			sc.addCondition("routeTransactionType", 4, 
					Long.valueOf(200L), 9);
			sc.addCondition("routeTransactionType", 5, 
					Long.valueOf(200L + 99L), 9);
			if (!routeControlIDs.isEmpty()) {
			sc.addCondition("ROUTECONTROL_ID", 17, 
					routeControlIDs, 9);
			}
			approvedRouteTransactions = (ArrayList<RouteTransaction>)pdRouteTransaction.getCollection(sc);
		}
		catch (Exception e) {
			writeError("Error retrieving stop transaction", e);
		}

		// Both a failed query and an empty result end processing here without an error to the
		// caller. The storing and proof-of-visit steps above have already run by then.
		if (approvedRouteTransactions == null || approvedRouteTransactions.isEmpty()) {
			writeMessage("No Stop Transactions found to import!");
			return;
		}

		// Go through all approved stop transactions.
		// process every route transaction according to its type.
		BusinessUnit mobileDeviceBU = (BusinessUnit)session.getCurrentBusinessUnit();
		try {
			// GPS coordinate changes (type 209) are processed first and separately
			Iterator<RouteTransaction> itr = approvedRouteTransactions.iterator();
			while (itr.hasNext()) {
				RouteTransaction routeTransaction = itr.next();
				if (routeTransaction.getRouteTransactionType().getID() == 209L) {
					gpsTransactions.add(routeTransaction);
					itr.remove();
				}
			}			
			// processGPSTransactions expects every stop to carry a customer, because it
			// dereferences stop.getCustomer() without a null check.
			processGPSTransactions(gpsTransactions);
			itr = approvedRouteTransactions.iterator();
			RouteTransaction routeTrans;
			Stop stop = new Stop();
			Customer customer = new Customer();
			long stopID = 0L;
			while (itr.hasNext()) {
				routeTrans = itr.next();

				// get the customer and stop info. First select them from database
				if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0) {
					// When the transaction carries a customer link, only the customer ID is set
					// here. The stop, stopID and business unit are left over from the previous
					// transaction in this loop, because stop, customer and stopID are declared
					// outside it and never reset.
					customer.setID(routeTrans.getCustomerLink().getID());
				} else if ((routeTrans.getStop() != null) && (routeTrans.getStop().getID() > 0)) {
					stop = routeTrans.getStop();
					pdStop.loadInfo(stop);
					stopID = stop.getID();
					customer = stop.getCustomer();
				}
				// This runs for every transaction, including those with neither a customer link
				// nor a stop. Those reload whatever customer the earlier iteration left in the
				// variable.
				pdCustomer.loadInfo(customer);

				BusinessUnit stopBU = pdBusinessUnit.getBusinessUnitOfStop(stop.getID());
				// The session business unit is switched only once a stop has been seen, since
				// stopID starts at 0. The device's own unit is put back after the loop on success
				// only. If an exception escapes, the session keeps the last stop's unit.
				if (stopID != 0) {
					session.setBusinessUnit(stopBU);
					if (session.getCurrentBusinessUnit() != null)
						session.getCurrentBusinessUnit().setPlant(plant);
				}

				SysUserProfile sysUserProfile = null;
				try {
					if (routeTrans.getSystemUserID() > 0) {
						sysUserProfile = new SysUserProfile(routeTrans.getSystemUserID());
						pdSYSUser.loadInfo(sysUserProfile);
					}
				}
				catch (Exception e) {
					writeError("Error loading System User: "+routeTrans.getSystemUserID(), e);
				}

				RouteTransactionType routeTransactionType = routeTrans.getRouteTransactionType();
				pdRouteTransactionType.load(routeTransactionType);
				switch ((int)routeTransactionType.getID()) {
					// arrive at stop
					case 200:
					{
						writeMessage("For stop nr "+stop.getStopNumber()+", stopID "+stop.getID()+"  process STOP_TRANSACTION_ARRIVE_AT_STOP transaction!", 1);
						stop.setArrivalTime(Time.valueOf(routeTrans.getDateValue4().toLocalTime()));
						stop.setTravelMinutes((int)routeTrans.getNumberValue1());
						stop.setReasonCode(null);
						pdStop.storeInfo(stop);
						storeStopGPSData(stop, 1, routeTrans);
						writeMessage("Store stop: stop ID =  "+stopID+" ArrivalTime = "+stop.getArrivalTime()+" TravelMinutes = "+stop.getTravelMinutes(), 1);
					}
					break;

					// depart from stop
					case 201:
					{
						writeMessage("For stop nr "+stop.getStopNumber()+ " stopID "+stop.getID()+"  process STOP_TRANSACTION_DEPART_FROM_STOP transaction!", 1);
						stop.setDepartureTime(Time.valueOf(routeTrans.getDateValue4().toLocalTime()));
						stop.setVisitMinutes((int)routeTrans.getNumberValue1());
						stop.setReasonCode(null);
						pdStop.storeInfo(stop);
						storeStopGPSData(stop, 2, routeTrans);
						writeMessage("Store stop: stopID =  "+stopID+" DepartureTime = "+stop.getDepartureTime()+" VisitMinutes = "+stop.getVisitMinutes(), 1);
					}
					break;


					// stop undeliverable
					case 202:
					{
						// This message logs the stop's reason code from before it is replaced
						// below.
						writeMessage("Process Undeliverable: stopID =  "+stopID+" ReasonCodeID = "+((stop.getReasonCode()!=null)? stop.getReasonCode().getID() : "-1"), 1);
						stop.setArrivalTime(Time.valueOf(routeTrans.getDateValue4().toLocalTime()));
						// An undeliverable stop has zero visit time, so departure is set equal to
						// arrival. Its reason code comes from the transaction, while arrive and
						// depart clear the reason code.
						stop.setDepartureTime(stop.getArrivalTime());
						stop.setTravelMinutes((int)routeTrans.getNumberValue1());
						stop.setVisitMinutes(0);
						stop.setReasonCode(routeTrans.getReasonCode());
						if(hasKNTModuleActive) stop.setEmailStatusCNTUsageRpt(0);
						pdStop.storeInfo(stop);
						storeStopGPSData(stop, 3, routeTrans);
						// modify Invoices also
						makeInvoicesLinkedToStopUndeliverable(stop);
						// When settlement is not active, packing notes and straight/even returns
						// of the stop are also cancelled. Otherwise only the invoices are
						// adjusted.
						if(!isSettlementActive()){
							pdPackingNote.updatePackingNotesForCancelStop(stop.getID());
							pdStraightEvenReturn.updateStraightEvenReturnForUndeliverableStop(stop.getID());
						}
						writeMessage("Store stopID =  "+stopID+" ArrivalTime=DepartureTime = "+stop.getArrivalTime()+" ReasonCodeID = "+((stop.getReasonCode()!=null)? stop.getReasonCode().getID() : "-1"), 1);
					}
					break;

					case 203:
					case 208:
					case 217:
					{
						processMoveStopTransactions(routeTrans, stop, customer);
					}
					break;

					case 204: 
					{
						processAddNewContactMessageTransaction(routeTrans, customer, sysUserProfile);
					}
					break; 

					case 205:
					{
						processUpdateExistingContactMessageTransaction(routeTrans, stopID, sysUserProfile);
					}
					break;
					
					// container unload / pick up, processed after all other transactions
					case 212:
					case 213:
					{
						unloadAndPickupCartTransactions.add(routeTrans);
					}
					break;

					// update contact person info
					case 215:
					{
						try {
							ContactPerson contactPerson;
							ContactPersonFunction contactPersonFunction = null;
							//Load Contact Person
							try {
								contactPerson = new ContactPerson(routeTrans.getNumberValue1());
								pdContactPerson.load(contactPerson);
							}
							catch (Exception e) {
								writeError("Error loading Contact Person info for ContactPersonID " + routeTrans.getNumberValue1(), e);
								// break inside this try leaves the switch, skipping the update.
								// The transaction is still marked processed below.
								break;
							}
							//Load Contact Person Function
							try {
								contactPersonFunction = new ContactPersonFunction(routeTrans.getNumberValue3());
								pdContactPersonFunction.load(contactPersonFunction);
							}
							catch (Exception e) {
								writeError("Error loading info for ContactPersonFunctionID " + routeTrans.getNumberValue3(), e);
								break;
							}
							contactPerson.setName(routeTrans.getStringValue1());
							contactPerson.setPhone(routeTrans.getStringValue2());
							contactPerson.setMobilePhone(routeTrans.getStringValue3());
							contactPerson.setEMail(routeTrans.getStringValue4());
							contactPerson.setContactPersonFunction(contactPersonFunction);
							pdContactPerson.store(contactPerson);
						}
						catch (Exception e) {
							writeError("Error updating contact Person for stopID " + stopID, e);
						}
					}
					break;
					
					// replaced contact person: move its references to the replacing person
					case 216:
					{
						try {
							// numberValue1 is the replaced person and numberValue3 the replacing
							// one. Every referencing table is repointed first, and only then is
							// the old person deactivated.
							if (routeTrans.getNumberValue1() > 0) {
								ContactPerson contactPerson = new ContactPerson(routeTrans.getNumberValue1());
								pdContactPerson.load(contactPerson);
								pdContact.updateContactForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdContract.updateContractForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdContractsPerCustomer.updateContractsPerCustForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdCostCenter.updateCostCenterForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdCustomer.updateCustomerForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdDeliveryPoint.updateDeliveryPointForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdDepartment.updateDepartmentsForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdRouteStop.updateRouteStopForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdStop.updateStopsForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								//set contact person as InActive (removed)
								contactPerson.setActive(false);
								pdContactPerson.store(contactPerson);
							}
						}
						catch (Exception e) {
							writeError("Error updating contact for stopID "+stopID, e);
						}
					}
					break;

					case 221:
					{
						writeMessage("For delivery point id "+(routeTrans.getNumberValue1())+" process STOP_TRANSACTION_ADD_DELIVERY_POINT_IMAGE transaction!", 1);
						processAddDeliveryPointImageTransaction(routeTrans);
					}
					break;

					case 222:
					{
						writeMessage("For delivery point id "+(routeTrans.getNumberValue1())+" process STOP_TRANSACTION_DELETE_DELIVERY_POINT_IMAGE transaction!", 1);
						processDeleteDeliveryPointImageTransaction(routeTrans);
					}
					break;
				}

				// set processStatus on the route transaction to processed
				routeTrans.setProcessStatus(2);
				pdRouteTransaction.updateRouteTransaction(routeTrans);

			}

			// Orders unload/pickup transactions by device creation time, oldest first, so
			// container moves replay in the sequence they happened on the device. The comparator
			// never returns 0 for two non-null items, even with equal timestamps, so equal-time
			// entries may come out in any order.
			Collections.sort(unloadAndPickupCartTransactions, (o1, o2) -> {
				if (null != o1 && null != o2) {
					return o1.getPdaCreationTimestamp().isAfter(o2.getPdaCreationTimestamp()) ? 1 : -1;
				} else {
					return 0;
				}
			});
			
			for (RouteTransaction rt : unloadAndPickupCartTransactions) {
				if (212L == rt.getRouteTransactionType().getID()) {
					processContainerTransactionUnload(rt, rt.getStop().getID());
				} else {
					processContainerTransactionPickUp(rt, rt.getStop().getID());		
				}
			}
			
			session.setBusinessUnit(mobileDeviceBU);
		}
		catch (RuntimeException re) {
			writeError("Error while processing Stop Transactions", re);
			throw new WebServicesException("999");
		}
		catch (Exception e) {
			writeError("Error while processing Stop Transactions", e);
			throw new WebServicesException("999");
		}
		finally {
			writeMessage("END processing Stop Transactions ");
		}
	}

	private void processGPSTransactions(List<RouteTransaction> gpsTransactions) throws ServerArchipelException {
		for (RouteTransaction routeTransaction : gpsTransactions) {
			Stop stop = routeTransaction.getStop();
			pdStop.loadStopForGPSTransactions(stop);
			writeMessage("For stop nr "+ stop.getStopNumber()+" stopID "+ stop.getID()+"  process STOP_TRANSACTION_CHANGE_GPS_COORDINATES transaction!", 1);
			processStopChangeGPSCoordinatesTrans(routeTransaction, stop, stop.getCustomer().getID());
		}

	}

	private void processUpdateExistingContactMessageTransaction(RouteTransaction routeTrans, long stopID, SysUserProfile sysUserProfile) {
		try {
			Contact contact = new Contact(routeTrans.getNumberValue5());
			pdContact.loadInfo(contact);
			contact.setStop(routeTrans.getStop());
			contact.setSystemUserID(routeTrans.getSystemUserID());
			// A resolution value of 0 or -1 means none, so it becomes null.
			contact.setContactResolution(routeTrans.getNumberValue4()==0 || routeTrans.getNumberValue4()==-1?null:new ContactResolution(routeTrans.getNumberValue4()));
			// Device status 2 or 3 maps to status 3. Device status 4 means completed (4) when
			// contactStatuses is 1, and closed (6) otherwise.
			if (routeTrans.getNumberValue6() == 3 || routeTrans.getNumberValue6() == 2) {
				contact.setStatus(3);
			} else if (routeTrans.getNumberValue6() == 4) {
				if (contactStatuses == 1) {
					contact.setStatus(4);
					contact.setCompletedDate(routeTrans.getTimestamp());
					contact.setCompletedByUser(sysUserProfile);
					// sysUserProfile is null when the transaction has no user ID. Here and below,
					// that throws, and the exception is logged by the catch, so the contact is not
					// stored.
					contact.setCompletedByUserName(sysUserProfile.getFullName());
					// A completed contact with no follow-up user and a follow-up date equal to the
					// maximum date gets the default resolution.
					if (contact.getFollowUpByUser() == null && contact.getFollowUpDate() != null && ABSDateUtils.compareSQLDates(ABSDateUtils.fromTimestampToDate(contact.getFollowUpDate()), ABSDateUtils.getABSMaxDate()) == 0) {
						contact.setContactResolution(pdContactResolution.getDefaultContactResolution());
					}
				} else {
					contact.setStatus(6);
					contact.setCloseDate(routeTrans.getTimestamp());
					contact.setClosedByUser(sysUserProfile);
					contact.setClosedByUserName(sysUserProfile.getFullName());
				}
			}

			contact.setInProgressDate(routeTrans.getTimestamp());
			contact.setInProgressByUser(sysUserProfile);
			contact.setInProgressByUserName(sysUserProfile.getFullName());
			// The existing notes are loaded before the new note is appended, so that storing the
			// contact keeps the earlier notes alongside the new one flagged 'I'.
			if (routeTrans.getStringValue2() != null) {
				contact.setFollowUpNotesList(pdContactFollowUpNote.loadAll(contact.getID()));
				createFollowUpNote(routeTrans, sysUserProfile, contact);
			}

			if (routeTrans.getNumberValue1() > 0) {
				contact.setContactPerson(new ContactPerson(routeTrans.getNumberValue1()));
				pdContactPerson.loadInfo(contact.getContactPerson());
			}

			pdContact.store(contact);
		}
		catch (Exception e) {
			writeError("Error updating contact for stopID "+stopID, e);
		}
	}

	private void createFollowUpNote(RouteTransaction routeTrans, SysUserProfile sysUserProfile, Contact contact) {
		ContactFollowUpNote contactFollowUpNote = new ContactFollowUpNote();
		contactFollowUpNote.setContact(contact);
		contactFollowUpNote.setCreationTimestamp(Timestamp.valueOf(routeTrans.getPdaCreationTimestamp()));
		contactFollowUpNote.setCreatedByUserFullName(sysUserProfile.getFullName());
		contactFollowUpNote.setCreatedByUserName(sysUserProfile.getName());
		contactFollowUpNote.setCreatedByUserID(sysUserProfile.getID());
		contactFollowUpNote.setNote(routeTrans.getStringValue2());
		contactFollowUpNote.setSystemUserID(sysUserProfile.getID());
		contactFollowUpNote.setSystemUserName(sysUserProfile.getName());
		contactFollowUpNote.setTimestamp(routeTrans.getTimestamp());
		contactFollowUpNote.setDbFlag('I');
		contact.getFollowUpNotesList().add(contactFollowUpNote);
	}

	private boolean isInvoiceHeaderLocked(long invoiceHeaderID)throws Exception{
		// The lock check applies only when the AUS custom module is on. Otherwise an invoice is
		// never treated as locked.
		return hasAUSCustomModule && pdInvoiceHeader.isInvoiceHeaderLockAndAutoSettleOnRA(invoiceHeaderID);
	}

	private void makeInvoicesLinkedToStopUndeliverable(Stop stop) throws Exception{
		try{
			long statusInvoiceCancelled = appServerCache.getStatusID("IN","3",session.getLocale());
			long statusSettledInvoiceID = appServerCache.getStatusID("IN","2",session.getLocale());
			Status statusSettledInvoice = new Status(statusSettledInvoiceID);

			ArrayList invoices	= pdInvoiceHeader.getInvoicesForPDAStop(stop, statusInvoiceCancelled);
			if (invoices != null && !invoices.isEmpty()){
				Iterator itInvoices = invoices.iterator();
				InvoiceHeader ih = null;
				while(itInvoices.hasNext()) {
					ih = (InvoiceHeader)itInvoices.next();	
					pdInvoiceHeader.loadInfo(ih);

					// Invoices that are already settled are skipped. All others get every amount
					// zeroed, and they get the stop's reason code only when they are not locked.
					if (ih.getStatus().equals(statusSettledInvoice)) {
						writeMessage("Invoice header is already settled, import is not done for it !! "+ih.getInvoiceNumber());
						continue;
					}					
					if(!isInvoiceHeaderLocked(ih.getID())) ih.setAdjustmentReason(new ReasonCode(stop.getReasonCode().getID()));
					// this invoice is undelivered, settle amount = 0
					ih.setPayThisAmount(0.0);
					// cash collected = 0
					ih.setCashCollected(0.0);
					ih.setTotalPlusAdjustment(0.0);
					ih.setTotalMinusAdjustment(0.0);	
					pdInvoiceHeader.storeInfo(ih);
				}	
			}

		} catch(Exception ex){
			writeError("Error while making Invoice Undelivered for Invoice for stopID="+stop.getID(), ex);
			// The error is rethrown so that the surrounding stop processing fails as a whole.
			throw ex;
		}		
	}

	protected void updateMobileDevice(String versionPDA) throws ServerArchipelException {
		if (versionPDA == null) {
			versionPDA = "";
		}

		// With no device the method returns before anything is changed.
		if (mobileDevice == null) {
			return;
		}

		// A null version from the device is stored as an empty string.
		if (mobileDevice.getRouteAssistantVersion() == null || !mobileDevice.getRouteAssistantVersion().equals(versionPDA)) {
			mobileDevice.setRouteAssistantVersion(versionPDA);
		}

		mobileDevice.setInitialLoadRequired(false);
		mobileDevice.setLastLoadStartTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
		//put a lock on mobile device
		pdMobileDevice.lockMobileDeviceRecord(mobileDevice);
		pdMobileDevice.storeInfo(mobileDevice);
	}

	public ArrayList<ContainerTypeDTO> exportAllContainerTypesData() {
		ArrayList<ContainerTypeDTO> containerTypeDTOList = new ArrayList<>();
		ArrayList containerTypes = new ArrayList();
		try {
			containerTypes = pdContainerType.getCollection(null);
		} catch (Exception e) {
		}
		ContainerTypeDTO containerDTO = null;
		for (ContainerType ct : (ArrayList<ContainerType>)containerTypes) {
			containerDTO = new ContainerTypeDTO();
			containerDTO.setID(ct.getID());
			containerDTO.setDescription(getDescriptionToExport(ct,session.getCurrentLanguage()));
			containerTypeDTOList.add(containerDTO);
		}
		// An ID 0 "unknown" entry is always appended, even when no container types were read.
		containerDTO = new ContainerTypeDTO();
		containerDTO.setID(0L);
		containerDTO.setDescription(res.getString("descriptionUnknown"));
		containerTypeDTOList.add(containerDTO);
		return containerTypeDTOList;
	}

	public ArrayList<ContainerDTO> exportAllContainerData() {
		ArrayList<ContainerDTO> allContainers = new ArrayList<>();
		ArrayList containers = null;
		try {
			// The export is empty unless routeControlList has been set. A failure part way through
			// keeps the containers already collected.
			if(routeControlList != null) {
				for(RouteControl rc: routeControlList) {
					containers = pdContainer.getContainersForRAExport(rc.getID());
					if(containers != null) allContainers.addAll(containers);
				}

			}
		}
		catch (Exception ex) {
			writeError(ex.getMessage(), ex);
		}

		return allContainers;
	}

	public ArrayList<ContactCategoryDTO> exportAllContactCategoriesData() {
		ArrayList<ContactCategoryDTO> contactCategoryDTOList = new ArrayList<ContactCategoryDTO>();
		ArrayList contactCategories = new ArrayList();
		try {
			contactCategories = pdContactCategory.getCollection(null);
		} catch (Exception e) {
		}
		ContactCategoryDTO contactCategoryDTO = null;
		for (ContactCategory cc : (ArrayList<ContactCategory>)contactCategories) {
			contactCategoryDTO = new ContactCategoryDTO();
			contactCategoryDTO.setContactCategory_ID(cc.getID());
			contactCategoryDTO.setCode(cc.getCode());
			contactCategoryDTO.setDefault(cc.isDefaultContactCategory());
			contactCategoryDTO.setDescription(getDescriptionToExport(cc,session.getCurrentLanguage()));
			contactCategoryDTOList.add(contactCategoryDTO);
		}
		return contactCategoryDTOList;
	}
}
