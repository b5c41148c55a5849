package obvatia.bl.webservices.ra;
import obvatia.bl.Main;
import obvatia.bl.Version;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RouteOrderTransactionProcessing;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopGPSData;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointImage;
import obvatia.bl.delivery.Container;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.dal.applicationaccess.IPDRouteAssistantSyncRequest;
import obvatia.dal.billing.IPDRouteControlContainer;
import obvatia.dal.billing.IPDRouteControlExtraInfo;
import obvatia.dal.delivery.IPDMatCarryUnit;
import obvatia.dal.delivery.IPDMatCarryUnitContents;
import obvatia.dto.DTOFirebaseToken;
import obvatia.dto.ra.ContactDataSyncRequest;
import obvatia.dto.ra.ContactDataSyncResponse;
import obvatia.dto.ra.DeliveryPointImageDTO;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeRequest;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeResponse;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.dto.ra.LoadMCUAsExtraUnitResponse;
import obvatia.dto.ra.LoadMatCarryUnitAsExtraUnitRequest;
import obvatia.dto.ra.MatCarryUnitDTO;
import obvatia.dto.ra.RouteDownloadedDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSGPSUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.InternalImage;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	private IPDMatCarryUnit pdMatCarryUnit;
	private IPDMatCarryUnitContents pdMatCarryUnitContents;
	private IPDRouteControlContainer pdRouteControlContainer;
	private IPDRouteControlExtraInfo pdRouteControlExtraInfo;
	private IPDRouteAssistantSyncRequest pdRouteAssistantSyncRequest;
	private List<TransactionDTO> invLineLossAdjustDecreasedGarmentTransList = new ArrayList<>();

	private void processMoveStopTransactions(RouteTransaction routeTrans, Stop stop, Customer customer)
			throws ServerArchipelException {
		// The passed stop and customer are reused only when they match the transaction's stop;
		// otherwise both are reloaded so the error message names the right customer.
		if (stop == null || stop.getID() != routeTrans.getStop().getID()) {
			stop = new Stop(routeTrans.getStop().getID());
			pdStop.loadInfo(stop);
			customer = stop.getCustomer();
			pdCustomer.loadInfo(customer);
		}

		// NumberValue1 carries the requested stop number for move transactions.
		long newStopNumber = routeTrans.getNumberValue1();

		// On a duplicated stop number, the next stop number is tried until the update succeeds
		boolean stopNumberUpdated = true;
		do {
			try {
				stopNumberUpdated = true;

				// Transaction type 208 skips the route-stop update and type 203 skips the stop
				// update, so either type renumbers only one of the two tables.
				if (stop.getRouteStop() != null && routeTrans.getRouteTransactionType().getID() != 208) {
					pdRouteStop.updateColumn("ROUTESTOP", "STOPNUMBER", stop.getRouteStop().getID(), newStopNumber);
					// Update stop number also for all future routes
					pdRouteStop.updateStopNumberForFutureRouteControls(stop.getRouteStop().getID(), stop.getID(),
							pdRouteControl.getDrivingDate(stop.getRouteControl().getID()), newStopNumber);
				}

				if (routeTrans.getRouteTransactionType().getID() != 203) {
					pdStop.updateColumn("STOP", "STOPNUMBER", stop.getID(), newStopNumber);
				}

			} catch (UniqueConstrainedException uce) {
				newStopNumber++;
				stopNumberUpdated = false;
			}
		} while (!stopNumberUpdated);

		// A changed number is reported with the requested number, the customer number and the
		// number actually stored, so the driver can see that stop 5 was saved as 7.
		if (routeTrans.getNumberValue1() != newStopNumber) {
			writeError(MessageFormat.format(res.getString("duplicatedStopNumberError"), routeTrans.getNumberValue1(),
					String.valueOf(customer.getNumber()), newStopNumber));
		}

	}

	private void processLossReplaceWearerInventory(RouteTransaction rt, int settingActivateReplacementFlag)
			throws ServerArchipelException {
		// Only transaction type 313 is handled here; every other type returns without change.
		if (rt.getRouteTransactionType().getID() != 313) {
			return;
		}
		RouteOrderTransactionProcessing routeOrderTransProcessing = Main.getBean(RouteOrderTransactionProcessing.class);

		String msgProcessingScanGarment = routeOrderTransProcessing.processLossReplacementTrans(rt,
				settingActivateReplacementFlag);

		// A non-empty message from the processing marks the transaction as failed with that text;
		// an empty message marks it processed.
		if (!msgProcessingScanGarment.equals("")) {
			writeError(msgProcessingScanGarment);
			pdRouteTransaction.updateRouteTransactionStatusAsError(rt.getID(), msgProcessingScanGarment);
			return;
		}
		pdRouteTransaction.updateRouteContractTransactionStatusAsProcessed(rt.getID(), -1L);

	}

	private void processWearerTransferTransaction(RouteTransaction routeTrans) throws ServerArchipelException {
		Customer customer = new Customer();
		// Without a linked customer ID above zero, the customer is loaded with its default ID.
		if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0) {
			customer.setID(routeTrans.getCustomerLink().getID());
		}
		pdCustomer.loadInfo(customer);

		// Try to get the system user that sent the message
		SysUserProfile sysUserProfile = null;
		// A failure while loading the sending user is logged only, and the contact message is
		// still created, with a null user.
		try {
			if (routeTrans.getSystemUserID() > 0) {
				sysUserProfile = new SysUserProfile(routeTrans.getSystemUserID());
				pdSYSUser.loadInfo(sysUserProfile);
			}
		} catch (Exception e) {
			writeError("Error loading System User: " + routeTrans.getSystemUserID(), e);
		}
		processAddNewContactMessageTransaction(routeTrans, customer, sysUserProfile);
	}

	private List<InvoiceDTO> filterInvoicesForVertex(List<InvoiceDTO> invoicesPerStop) {
		// With the Vertex tax module, only invoices with tax status 2 are kept; without it the
		// list is returned unchanged.
		if (hasVertexTaxModule) {
			invoicesPerStop = invoicesPerStop.stream().filter(inv -> inv.getTaxStatus() == 2)
					.collect(Collectors.toList());
		}
		return invoicesPerStop;

	}

	public DeliveryPointImagesSynchronizeResponse synchronizeDeliveryPointImages(
			DeliveryPointImagesSynchronizeRequest deliveryPointImagesSynchronizeRequest)
			throws ServerArchipelException {

		DeliveryPointImagesSynchronizeResponse response = new DeliveryPointImagesSynchronizeResponse();
		List<DeliveryPointImageDTO> deliveryPointImages = new ArrayList<>();

		// Images for every requested route control are merged into one list; the current image IDs
		// from the device are passed to each lookup.
		for (long routeControlID : deliveryPointImagesSynchronizeRequest.getRouteControlIDs()) {
			deliveryPointImages.addAll(pdDeliveryPointImage.getDeliveryPointImagesForSync(
					deliveryPointImagesSynchronizeRequest.getCurrentDeliveryPointImageIDs(), routeControlID));
		}

		response.setDeliveryPointImages(deliveryPointImages);
		response.setErrorCode("OK");
		return response;
	}

	public void processAddDeliveryPointImageTransaction(RouteTransaction routeTransaction)
			throws ServerArchipelException {
		try {
			DeliveryPointImage deliveryPointImage = new DeliveryPointImage();
			deliveryPointImage.setDeliveryPoint(new DeliveryPoint(routeTransaction.getNumberValue1()));
			deliveryPointImage.setImageName(routeTransaction.getStringValue1());
			deliveryPointImage.setDescription(routeTransaction.getStringValue2());
			deliveryPointImage.setImage(new InternalImage());
			deliveryPointImage.getImage().setInternalImageData(routeTransaction.getImage1());
			// The image size is the byte length of Image1, so a missing image throws here and is
			// logged by the catch below.
			deliveryPointImage.getImage().setInternalImageSize(routeTransaction.getImage1().length);
			deliveryPointImage.setEmployee(new Employee(emp.getID()));
			deliveryPointImage.setActive(true);
			long deliveryPointImageID = pdDeliveryPointImage.create(deliveryPointImage);

			// The new image ID is stored in NumberValue2 of the transaction.
			routeTransaction.setNumberValue2(deliveryPointImageID);
		} catch (Exception e) {
			writeError("Error adding delivery image for delivery point id " + routeTransaction.getNumberValue1(), e);
		}
	}

	public void processDeleteDeliveryPointImageTransaction(RouteTransaction routeTransaction)
			throws ServerArchipelException {
		try {
			pdDeliveryPointImage.deleteDeliveryPointImageByNameAndDeliveryPointID(routeTransaction.getStringValue1(),
					routeTransaction.getNumberValue1());
		} catch (Exception e) {
			writeError("Error deleting delivery image for delivery point id " + routeTransaction.getNumberValue1(), e);
		}
	}

	private void storeStopGPSData(Stop stop, int eventType, RouteTransaction routeTrans)
			throws ServerArchipelException {

		// GPS data is stored only when the delivery point has both coordinates and the capture
		// setting equals 2.
		if (isGPSLocationStoredForDeliveryPoint(stop) && getCaptureGPS() == 2) {
			// StringValue1 and StringValue2 carry the device latitude and longitude as text;
			// Double.valueOf throws on text that is not a number.
			if (routeTrans.getStringValue1() == null || routeTrans.getStringValue2() == null) {
				writeWarning("Could not store GPS Data for event type " + getGPSEventTypeName(eventType) + " for Stop "
						+ stop.getStopNumber() + " Customer " + stop.getCustomer().getNumber()
						+ ". GPS coordinates not captured.");
				return;
			}
			StopGPSData stopGPSData = new StopGPSData();
			stopGPSData.setStop(new Stop(stop.getID()));
			stopGPSData.setEventType(eventType);
			stopGPSData.setEmployee(new Employee(emp.getID()));
			stopGPSData.setMobileDevice(mobileDevice);
			// The allowed distance is the system setting rounded to two decimals, for example
			// 25.456 becomes 25.46.
			stopGPSData.setAllowedDistance(ABSNumberUtils
					.round(systemSettingsAndModulesMgr.getFloatSettingValue("RAGPSALLOWEDDISTANCE").floatValue(), 2));
			stopGPSData
					.setCalculatedDistance(ABSGPSUtils.calculateDistance(
							Double.valueOf(stop.getDeliveryPoint().getGpsLatitude()),
							Double.valueOf(stop.getDeliveryPoint().getGpsLongitude()),
							Double.valueOf(routeTrans.getStringValue1()), Double.valueOf(routeTrans.getStringValue2()),
							systemSettingsAndModulesMgr.getStringSettingValue("LENGTHUNIT")));
			stopGPSData.setGpsLatitude(routeTrans.getStringValue1());
			stopGPSData.setGpsLongitude(routeTrans.getStringValue2());
			// Timestamp.valueOf needs the JDBC format yyyy-mm-dd hh:mm:ss[.f...] and throws
			// otherwise.
			stopGPSData.setGpsTimestamp(Timestamp.valueOf(routeTrans.getPdaCreationTimestamp()));
			pdStopGPSData.create(stopGPSData);
		}
	}

	/**
	 * Unknown event types give an empty name, used only in the warning text.
	 */
	private String getGPSEventTypeName(int eventType) {
		switch (eventType) {
		case 1:
			return "ARRIVAL_AT_STOP";
		case 2:
			return "DEPARTURE_FROM_STOP";
		case 3:
			return "MARK_STOP_UNDELIVERABLE";
		default:
			return "";
		}
	}

	private boolean isGPSLocationStoredForDeliveryPoint(Stop stop) throws ServerArchipelException {
		if (stop != null && stop.getDeliveryPoint() != null) {
			// The GPS info is reloaded before the check, so coordinates held on the passed stop
			// are overwritten.
			pdDeliveryPoint.loadGPSInfo(stop.getDeliveryPoint());
			// Null and empty coordinates both count as not stored.
			return stop.getDeliveryPoint().getGpsLatitude() != null
					&& !"".equals(stop.getDeliveryPoint().getGpsLatitude())
					&& stop.getDeliveryPoint().getGpsLongitude() != null
					&& !"".equals(stop.getDeliveryPoint().getGpsLongitude());
		}
		return false;
	}

	public LoadMCUAsExtraUnitResponse loadMatCarryUnitAsExtraUnit(
			LoadMatCarryUnitAsExtraUnitRequest loadMatCarryUnitAsExtraUnitRequest) throws Exception {
		LoadMCUAsExtraUnitResponse response = new LoadMCUAsExtraUnitResponse();
		Container container = pdContainer
				.getContainerInfoForMatCarryUnitByIDCode(loadMatCarryUnitAsExtraUnitRequest.getIdCode());

		// The checks run in order and stop at the first failure: unknown code, inactive container,
		// no mat carry unit, or already on another route control.
		if (container == null) {
			throw new WebServicesException("ERR_MAT_CARRY_UNIT_001");
		} else if (ABSDateUtils.compareSQLDates(container.getDateInactive(),
				new java.sql.Date(System.currentTimeMillis())) < 0) {
			throw new WebServicesException("ERR_MAT_CARRY_UNIT_004");
		} else if (!pdMatCarryUnit.existsMatCarryUnitForContainerID(container.getID())) {
			throw new WebServicesException("ERR_MAT_CARRY_UNIT_002");
		} else if (pdRouteControlContainer.existsRouteControlContainerForOtherRouteControl(container.getID(),
				loadMatCarryUnitAsExtraUnitRequest.getRouteControlID())) {
			throw new WebServicesException("ERR_MAT_CARRY_UNIT_003");
		} else {
			MatCarryUnitDTO matCarryUnitDTO = new MatCarryUnitDTO();
			matCarryUnitDTO.setContainerID(container.getID());
			matCarryUnitDTO.setContainerTypeID(container.getContainerType().getID());
			matCarryUnitDTO.setIdCode(container.getPrimaryID());
			matCarryUnitDTO.setSecondaryIdCode(container.getSecondaryID());
			// The unit is returned with status 2 and the requested route control as its route.
			matCarryUnitDTO.setStatus(2);
			matCarryUnitDTO.setRouteID(loadMatCarryUnitAsExtraUnitRequest.getRouteControlID());

			matCarryUnitDTO.setMatCarryUnitContentList(
					pdMatCarryUnitContents.getMatCarryUnitContentForContainer(container.getID()));
			// Usage is 2 for a unit with no contents and 1 otherwise.
			matCarryUnitDTO.setUsage(matCarryUnitDTO.getMatCarryUnitContentList().isEmpty() ? 2 : 1);
			response.setMatCarryUnitDTO(matCarryUnitDTO);
			response.setErrorCode("OK");
			return response;
		}

	}

	public ContactDataSyncResponse synchronizeContactData(ContactDataSyncRequest contactDataRequest,
			String operationName, String appVersion) throws Exception {

		// Set application version on a variable
		versionPDA = appVersion;

		// Select only those transactions which must be processed
		List<TransactionDTO> transList = getTransactionListToBeProcessed(contactDataRequest.getTransactionsList());

		// Validate user/device/plant
		validateRequest(contactDataRequest.getPlantCode(), contactDataRequest.getMobileDeviceCode(),
				contactDataRequest.getMobileUser(), operationName);

		// Compare App version with current Supported Version
		// If the application is too old, reject the request

		if (!Version.isAndroidAppVersionCompatible(MobileAppCode.RA, appVersion)) {
			writeMessage("Route Assistant Android application version: " + appVersion
					+ " too old and is not compatible with this ABSSolute version!");
			throw new WebServicesException("998");
		}
		writeMessage("");
		writeMessage(
				"START upload Contact Data for user " + contactDataRequest.getMobileUser() + " from plant " + plantCode
						+ " mobile device " + mobileDeviceCode);
		writeMessage("RA version:" + appVersion);

		if (debugLevel >= 6) {
			// Write the list of transactions
			writeDebug("Received Transaction List :");
			for (TransactionDTO itTrans : transList) {
				writeDebug(itTrans.toString());
			}
		}

		List<ContactFollowUpNote> contactFollowUpNotesFromTransactions = new ArrayList<>();
		List<Contact> contactsFromTransactions = new ArrayList<>();

		writeMessage("Start Import Transactions");

		// Synchronize Contact Transactions
		raMobileContactSyncService = Main.getBean(RAMobileContactSyncService.class);
		raMobileContactSyncService.initLogFilePlantAndSettings(getPlant(), getRaLog());
		raMobileContactSyncService.versionPDA = versionPDA;
		raMobileContactSyncService.setMobileDevice(mobileDevice);

		// Get new contacts and contactFollowUpNotes for the related customers
		ContactDataSyncResponse response = getNewContactsAndFollowUpNotes(contactDataRequest, mobileDevice);

		// Contacts and notes changed by incoming transactions are added to the server-side new
		// data, so the response can hold both kinds for one customer.
		if (transList != null && !transList.isEmpty()) {
			// Get all transactions for Contacts
			List<RouteTransaction> allContactTransactions = getContactRouteTransactions(transList);

			for (RouteTransaction transaction : allContactTransactions) {
				Contact contact = raMobileContactSyncService.processUpdateContactTransactionOnSync(transaction);
				if (contact != null) {
					// include the contact itself, or otherwise only the follow up notes created by this transaction
					if (transaction.getStringValue2().isEmpty() && !contact.isDefaultFollowUpDateChanged()) {
						contactsFromTransactions.add(contact);
					} else {
						contactFollowUpNotesFromTransactions.addAll(contact.getFollowUpNotesList().stream()
								.filter(fn -> fn.getCreationTimestamp()
										.equals(Timestamp.valueOf(transaction.getPdaCreationTimestamp())))
								.collect(Collectors.toList()));
					}
				}
			}
			response.getContactFollowUpNotes()
					.addAll(contactFollowUpNotesFromTransactions.stream().map(
							fn -> raMobileContactSyncService.createContactFollowUpNoteDTO(fn, mobileDevice.getRaDoubleVersion()))
							.collect(Collectors.toList()));
			response.getContacts()
					.addAll(contactsFromTransactions.stream()
							.map(contact -> raMobileContactSyncService.createContactDTO(contact, mobileDevice.getRaDoubleVersion()))
							.collect(Collectors.toList()));
		}

		// save newly created contact dtos and contactFollowUpNoteDTOs
		pdContactRASync.addNewContactsRASync(response.getContacts(), contactDataRequest.getRouteControlID(), mobileDevice.getID());
		pdContactFollowUpNoteRASync.addNewContactFollowUpNotesRASync(response.getContactFollowUpNotes(),
				contactDataRequest.getRouteControlID(), mobileDevice.getID());

		// The sync request timestamps are updated only when the Firebase module is active.
		if (hasModuleFirebase()) {
			pdRouteAssistantSyncRequest.updateSentTimeStampForRouteControl(contactDataRequest.getRouteControlID());
			pdRouteAssistantSyncRequest.updateSyncTimestamp(contactDataRequest.getRouteControlID());
		}
		response.setErrorCode("OK");
		writeMessage("Synchronization finished");
		return response;
	}

	public List<DTOFirebaseToken> getTokensFromRouteControls() throws ServerArchipelException {
		return pdRouteAssistantSyncRequest.getTokensFromRouteControls();
	}

	public String sendFirebaseTokenFromRA(String appVersion, String operationName, String mobileUser,
			String plantCode, String mobileDeviceCode, List<RouteDownloadedDTO> routesList, String token)
			throws ServerArchipelException {

		Timestamp today = null;

		try {
			validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);

			// Without the Firebase module, the request is still validated and "OK" is returned,
			// but no route gets the token.
			if (hasModuleFirebase) {
				// General Information
				writeMessage("");
				writeMessage(
						"START sendFirebaseTokenFromRA for user " + mobileUser + " from plant " + plantCode + " mobile device " + mobileDeviceCode);
				writeMessage("RA version:" + appVersion);

				if (debugLevel >= 6) {
					// Write the list of routes
					writeDebug("Received Routes List That will have tokens asigned to them:");
					for (RouteDownloadedDTO itTrans : routesList) {
						writeDebug(itTrans.toString());
					}
				}

				StringBuilder sbRouteControls = new StringBuilder();

				int index = 1;
				// iterate through the route list that will have the token
				for (ListIterator<RouteDownloadedDTO> it = routesList.listIterator(); it.hasNext();) {
					RouteDownloadedDTO routeDown = it.next();

					pdRouteControlExtraInfo.updateRouteControlWithToken(routeDown.getRouteID(), token);

					ABSStringUtils.concatenateStringsToStringBuilder(sbRouteControls,
							String.valueOf(routeDown.getRouteID()), index == routesList.size() ? "" : ", ");

					index++;
				}
				writeMessage("RouteControls with ID's: " + sbRouteControls.toString()
						+ " successfully updated with Token");

			}
			return "OK";
		} catch (WebServicesException ex) {
			writeError("Error sendFirebaseTokenFromRA " + ex.getErrorCode() + ex.getMessage(), ex);
			return "999";
		} catch (Exception ex) {
			writeError("Error sendFirebaseTokenFromRA " + ex.getMessage(), ex);
			return "999";
		} finally {
			today = new Timestamp(System.currentTimeMillis());
			writeMessage("END sendFirebaseTokenFromRA " + sdftLogUS.format(today));
			if (raLog != null) {
				raLog.close();
			}
		}

	}

	public void updateSentTimeStamp(long routeAssistantSyncID) throws ServerArchipelException {
		pdRouteAssistantSyncRequest.updateSentTimeStamp(routeAssistantSyncID);
	}

	public ContactDataSyncResponse getNewContactsAndFollowUpNotes(ContactDataSyncRequest contactDataRequest,
			MobileDevice mobileDevice) throws ServerArchipelException {
		ContactDataSyncResponse response = new ContactDataSyncResponse();

		// get relevant customerIDs
		List<Long> customerIDList = pdCustomer.getCustomerIDsForContactSync(contactDataRequest.getRouteControlID(),
				mobileDevice.getID(), mobileDevice.isLoadOffCycleCustomers());

		// get new Contacts
		response.setContacts(
				pdContact.getNewContacts(customerIDList, mobileDevice.getRaDoubleVersion(), mobileDevice.getSystemUserID()));
		// get new ContactFollowUpNotes for the same customers
		response.setContactFollowUpNotes(pdContactFollowUpNote.getNewContactFollowUpNotes(customerIDList,
				contactDataRequest.getRouteControlID(), mobileDevice.getID(), mobileDevice.getRaDoubleVersion()));

		return response;
	}

	List<RouteTransaction> getContactRouteTransactions(List<TransactionDTO> transList) {
		List<TransactionDTO> allContactTransactionsDTOs = new ArrayList<>();
		TransactionDTO transDTO = null;
		// Filter transList into allContactTransactionsDTOs
		for (ListIterator<TransactionDTO> transItr = transList.listIterator(); transItr.hasNext();) {
			transDTO = transItr.next();
			// Only transaction type 205 is treated as a contact transaction.
			if (transDTO.getType().intValue() == 205) {
				allContactTransactionsDTOs.add(transDTO);
			}
		}

		List<RouteTransaction> allContactTransactions = new ArrayList<>();
		for (TransactionDTO trans : allContactTransactionsDTOs) {
			RouteTransaction newRouteTransaction = raMobileContactSyncService.createDefaultTransaction(trans);
			// DTOs that the contact sync service cannot turn into a transaction are dropped.
			if (newRouteTransaction != null) {
				allContactTransactions.add(newRouteTransaction);
			}
		}

		return allContactTransactions;
	}

	private boolean hasInvLineLossAdjust(TransactionDTO garmentTrans) {
		// Matching uses TransactionDTO.equals against the list held by this instance, which is
		// prototype-scoped.
		return invLineLossAdjustDecreasedGarmentTransList.contains(garmentTrans);
	}

	private boolean isReplaceWearerIventory(RouteTransaction routeTransaction) {
		// Types 312 and 313 count as replace-wearer-inventory transactions.
		return (routeTransaction.getRouteTransactionType().getID() == 312L
				|| routeTransaction.getRouteTransactionType().getID() == 313L);
	}

}
