package obvatia.bl.webservices.ra;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomerProcessing;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	/**
	 * Gets the first active {@link ProductListPerCustomer} for the current
	 * transaction.
	 * 
	 * @param     garmentTrans the {@link TransactionDTO} transaction
	 * 
	 * @return the ProductListPerCustomer
	 */
	private ProductListPerCustomer determineFirstActiveProductListPerCustomer(final TransactionDTO garmentTrans) {
		// Without a product ID there is nothing to look up, so null is returned just as when no
		// list is found.
		if (garmentTrans == null || garmentTrans.getLong3() == null) {
			return null;
		} 
		try {
			return pdProductListPerCustomer.getFirstActiveProductListPerCustomer(garmentTrans.getCustomerID(), garmentTrans.getLong3(), -1, garmentTrans.getLong4(), garmentTrans.getLong5(), null);
		} catch (ServerArchipelException ex) {
			writeMessage("No plpc was found for garment transaction for product "+garmentTrans.getLong3() +", size "+garmentTrans.getLong4() +" and fm "+ garmentTrans.getLong5());
			//ignore
		}
		return null;
	}


	/**
	 * Process a route transaction container unload.
	 * @param routeTrans
	 * @throws Exception
	 */
	private void processContainerTransactionUnload(final RouteTransaction routeTrans, final long stopID) throws Exception {
		final long packingNoteContainerID = routeTrans.getNumberValue1();
		final LocalDateTime scanDateTime = routeTrans.getPdaCreationTimestamp();
		writeMessage ("For PackingNoteContainer ID " + packingNoteContainerID + ", stopID " + stopID + "  process " +
		"STOP_TRANSACTION_UNLOAD_SCAN transaction !", 1);
		PackingNoteContainer pnc = new PackingNoteContainer(packingNoteContainerID);
		// An ID above 0 means the unload refers to a known packing note container; otherwise the
		// container is looked up by its code and tied to a distribution point at this stop.
		if (packingNoteContainerID > 0) {
			pdPackingNoteContainer.load(pnc);
			pnc.setDeliveryScanTimestamp(Timestamp.valueOf(scanDateTime));

			pdPackingNoteContainer.storeInfo(pnc);	
			if (pnc.getContainer() != null) {
				final Container container = (Container)pdContainer.getContainer(routeTrans.getStringValue1());
				setStatusForContainerScanTransactions(routeTrans, Timestamp.valueOf(scanDateTime), container, 21);
				createContainerScanTransaction(routeTrans, stopID, packingNoteContainerID, container, 546L);
				
				// A distribution point ID of -1 makes the fee step read it from the packing note
				// of the container.
				createOrUpdateContainerFeesForPNContainer(pnc, -1);
			}

			// Unique items and their scans are updated for the packing note container even when it
			// has no container attached.
			pdUniqueItem.updatePackingNoteContainerContentUIForUnloadScan(packingNoteContainerID, Timestamp.valueOf(scanDateTime));
			
			long routeID = pdRouteControl.getRouteIDForRouteControl(routeTrans.getRouteControl().getID());
			pdScan.createScanForPNContainerContentUIForUnloadScan(packingNoteContainerID, Timestamp.valueOf(scanDateTime), routeID);
			
		} else {
			final Container container = (Container)pdContainer.getContainer(routeTrans.getStringValue1());
			if (container != null) {
				
				final SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("stop_id", 1, Long.valueOf(stopID), 9);
				final ArrayList<PackingNote> pns = pdPackingNote.getCollection(sc);
								
				final DistributionPoint dp = calculateDistributionPointForPNListAndStopID(routeTrans.getRouteControl().getID(), stopID, pns);
				setStatusForContainerScanTransactions(routeTrans, Timestamp.valueOf(scanDateTime), container, 21);
				container.setLastOutScanDate(Timestamp.valueOf(scanDateTime));
				// The container's distribution point is replaced when it has none or a
				// non-positive ID, or when the stop resolves to a different one; a null result
				// never clears an existing point.
				if (container.getDistributionPoint() == null || container.getDistributionPoint().getID() <= 0 ||
						(dp != null && container.getDistributionPoint().getID() != dp.getID())) {
					container.setDistributionPoint(dp);
				}
				createContainerScanTransaction(routeTrans, stopID, packingNoteContainerID, container, 546L);
				
				pnc.setContainer(container);
				// The distribution point is read without a null check, so a container left without
				// one fails here.
				createOrUpdateContainerFeesForPNContainer(pnc, container.getDistributionPoint().getID());
				
			} else {
				writeError("Could not find container, stopID " + stopID);;
			}
		}
	}
	
	
	private void createOrUpdateContainerFeesForPNContainer(PackingNoteContainer pnc, long distributionPointID) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
			
			// -1 is the marker for "derive from the packing note".
			if (distributionPointID == -1) {
				distributionPointID = HelperService.getIDByCode("PACKINGNOTE", "PACKINGNOTE_ID", "DISTRIBUTIONPOINT_ID", Long.valueOf(pnc.getPackingNoteID()));
			}
			
			// Rent at out-scan and the delivery charge are both dated from the delivery scan
			// timestamp, so that timestamp must be set before this call.
			Main.getBean(ContainerBillPerCustomerProcessing.class).createOrUpdateContainerRentAtOutscan(distributionPointID, ABSDateUtils.fromTimestampToDate(pnc.getDeliveryScanTimestamp()), List.of(pnc));
			Main.getBean(ContainerBillPerCustomerProcessing.class).createOrUpdateContainerChargeAtDelivery(distributionPointID, ABSDateUtils.fromTimestampToDate(pnc.getDeliveryScanTimestamp()), List.of(pnc));
		}
	}
	

	/**
	 * @param routeControlID
	 * @param stopID
	 * @param packingNotesList
	 * @return
	 * @throws ServerArchipelException
	 */
	private DistributionPoint calculateDistributionPointForPNListAndStopID(long routeControlID, long stopID, ArrayList<PackingNote> packingNotesList) throws ServerArchipelException {
		DistributionPoint distributionPoint = null;
		// Without packing notes at the stop the point comes from the stop: its first active point
		// for the route control when it has a delivery point, else the customer's first
		// distribution point.
		if (packingNotesList == null || packingNotesList.isEmpty()) {
			Stop stop = new Stop(stopID);
			pdStop.load(stop);
			if (stop.getRouteStop() != null && stop.getRouteStop().getDeliveryPoint() != null && stop.getRouteStop().getDeliveryPoint().getID() > 0) {
				final ArrayList<DistributionPoint> distributionPointsList = pdDistributionPoint.getAllActiveDistrPointsForRouteControl(routeControlID, stopID);
				if (!(distributionPointsList == null || distributionPointsList.isEmpty())) {
					distributionPoint = distributionPointsList.get(0);
				}
			} else {
				distributionPoint = pdDistributionPoint.getFirstDistributionPointOfCustomer(stop.getCustomer().getID(), false, 0, true);
			}
		} else {
			// With packing notes only the first note decides the distribution point.
			PackingNote packingNote = packingNotesList.get(0);
			pdPackingNote.load(packingNote);
			distributionPoint = packingNote.getDistributionPoint();
		}
		return distributionPoint;
	}


	/**
	 * @param routeTrans
	 * @throws Exception
	 */
	private void processContainerTransactionPickUp(final RouteTransaction routeTrans, final long stopID) throws Exception {
		final LocalDateTime scanDateTime = routeTrans.getPdaCreationTimestamp();
		final Container container = (Container)pdContainer.getContainer(routeTrans.getStringValue1());
		if (container != null && container.getID() > 0) {
			// Pick-up scans use status 22 and transaction code 547, against 21 and 546 for an
			// unload; no packing note container is linked.
			setStatusForContainerScanTransactions(routeTrans, Timestamp.valueOf(scanDateTime), container, 22);
			createContainerScanTransaction(routeTrans, stopID, null, container, 547L);
			
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
				// With container billing the open rent of the previous delivery is updated and a
				// return fee is raised for it.
				Main.getBean(ContainerBillPerCustomerProcessing.class).updatePreviousContainerRent(container.getID(), false);
				Main.getBean(ContainerBillPerCustomerProcessing.class).createReturnFeeForPreviousDelivery(container.getID(), false);
			}
		} else {
			writeError("Container " + routeTrans.getStringValue1() + " not found at stop " + stopID);
		}
	}
	
	/* 
	 * add flag to garment
	 */
    public void processAllGarmentFlagTransactions(final List<TransactionDTO> allGarmentTrans) throws Exception {
    	if (allGarmentTrans == null || allGarmentTrans.isEmpty()) {
    		writeMessage("No Garment Flag Transactions found to import!", 1);
    		return;
    	}
    	RouteTransaction rt = null;
    	UniqueItem ui;
    	for (TransactionDTO garmentTrans : allGarmentTrans) {
    		// Each flag transaction is stored as a route transaction whatever the result; process
    		// status 2 marks a placed flag and 3 a failure.
    		rt = new RouteTransaction();
    		LocalDateTime nowTS = LocalDateTime.now();
    		rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType()));
    		rt.setRouteControl(new RouteControl(garmentTrans.getRouteID()));
			rt.setMobileDevice(mobileDevice);
    		rt.setStop(new Stop(garmentTrans.getStopID()));
    		rt.setWearer(new Wearer(garmentTrans.getWearerID()));
    		rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID()));
    		rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
    		
    		rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(garmentTrans.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
    		rt.setImportedTimestamp(nowTS);
    		rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());
    		rt.setReasonCode(null);
    		rt.setStringValue1(garmentTrans.getString1());//store unique item id code
    		rt.setStringValue2(garmentTrans.getString2());//store remark
    		rt.setNumberValue1(garmentTrans.getLong1());//store flag id
    		rt.setApprovalStatus(1);
    		
    		rt.setApprovalTimestamp(nowTS);
    		rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
    		rt.setProcessStatus(0);
    		rt.setTimestamp(Timestamp.valueOf(nowTS));
    		rt.setProcessErrorMessage(null);
    		    		
			Flag flag = new Flag(garmentTrans.getLong1());
			try {
				// A flag that cannot be loaded marks the transaction failed and skips the unique
				// item lookup.
				pdFlag.load(flag);
			} catch (Exception ex) {
				writeError("Error placing flag on"+rt.getStringValue1()+"  flag with ID "+garmentTrans.getLong1()+" deleted from flag table.", ex);
				flag = null;
				rt.setProcessStatus(3);
			}
    		if (flag != null) {
				ui = null;
				try {
					// A failed lookup is logged and handled like a unique item that is not found.
					ui = pdUniqueItem.getUniqueItemByIDCodeForRA(rt.getWearerInventory().getID(), rt.getStop().getID(), garmentTrans.getString1());
				} catch (Exception e) {
					writeError("An exception occurred while searching for unique item", e);
				}
	    		if (ui != null) {
	        		long time = System.currentTimeMillis();
	    			try {
	    				// A failure here is reported as the flag already being on the item.
	    				pdUniqueItemFlag.addUniqueItemFlagRA(ui.getID(), flag.getID(), new Date(time), rt.getStringValue2());
	    				rt.setProcessStatus(2);
	    			} catch (Exception e) {
	    				writeError("Error placing flag " + flag.getCode() + " on " + garmentTrans.getString1() + " . Flag already put.", e);
	    				rt.setProcessStatus(3);
	    			}
	    		} else {
	    			writeError(String.format("Error placing flag %s on %s. Unique item not found with wearerInventoryID %d and stopID %d", flag.getCode(), garmentTrans.getString1(), rt.getWearerInventory().getID(), rt.getStop().getID()), null);
	    			rt.setProcessStatus(3);
	    		}
    		}
    		
			rt.setProcessedTimestamp(nowTS);
			
			try {
				// A failed create is only logged, so the loop goes on with the next transaction.
				rt.setID(pdRouteTransaction.create(rt));
			} catch (Exception ex) {
				writeError("Error occurred while creating RouteTransaction for SCAN_GARMENT_FLAG_ITEM ", ex);
			}
    	}
    }	
    
	public void processModifyWearerTransaction (final RouteTransaction routeTrans) throws Exception {
		 Stop stop=null;
		 Customer customer = null;
		 Locker locker = null;
		 DistributionPoint dp = null;
		 long dpID = -1;

		 try {
			 // A customer link takes priority over the stop; the stop is used only to find the
			 // customer when no link is set.
			 if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0) {
				 customer = new Customer (routeTrans.getCustomerLink().getID());
				 pdCustomer.loadCustomerShortInfo(customer);
			} else if (routeTrans.getStop() != null && routeTrans.getStop().getID() > 0) {
					stop = pdStop.getCustomerForStop(routeTrans.getStop().getID());
					customer = stop.getCustomer();
			 }
		 } catch (ServerArchipelException e) {
			 writeError("Error while searching stop for "+(routeTrans.getStop() != null?("stopID "+routeTrans.getStop().getID()):"customerID "+routeTrans.getCustomerLink().getID()));
			 return;
		 }
		 
		 String msgError = "Error on creating modify wearer method";
		 
		 // An empty message from the check means the transaction is valid; any other text is
		 // logged and the wearer is left unchanged.
		 msgError = checkValidEditWearerInvTrans(routeTrans, customer);

		 if (!("".equals(msgError)))
		 {
			 writeError(msgError, null);
			 return;
		 }

		 
		 if (routeTrans.getWearer() != null) {
		 	Wearer wearer = routeTrans.getWearer();
			pdWearer.loadInfo(wearer);
			wearer.setWearerEmployments(pdWearerEmployment.getInfoCollection(wearer, (wearer.getCustomer().getSortCustomer() != null), wearer.getCustomer()));

			long oldWearerNumber = wearer.getWearerNumber();
			
			// The number is checked for being free only when it changes; the first free number at
			// or above the requested one must equal it, otherwise another wearer already holds it
			// and nothing is stored.
			if (oldWearerNumber != routeTrans.getNumberValue7()){
				// first check available wearer number
				try {
					// A default wearer number of 0 is raised to 1 before it is passed on as the
					// lower bound of the search.
					if (defaultWearerNr == 0) {
						defaultWearerNr = 1;
					}
					long wearerNr = -1;
					msgError = "Check in the new wearer number if free for " + routeTrans.getNumberValue7() + " check for errors in server log !!";
					wearerNr = pdWearer.getFirstFreeWearerPerCustomerNumber(customer.getID(), routeTrans.getNumberValue7(), defaultWearerNr, null);
					if (wearerNr != routeTrans.getNumberValue7()) {
						writeError("The wearer from PDA with number " + routeTrans.getNumberValue7() + " already exists! The modify wearer process in stopped! ");
						return;
					}
				} catch (Exception ex) {
					writeError(msgError);
					return;
				}
			}
			wearer.setWearerNumber(routeTrans.getNumberValue7());

			wearer.setCustomer(customer);
			wearer.setFullName(routeTrans.getStringValue1());
			wearer.setFirstName(routeTrans.getStringValue4());
			wearer.setEmblemName(routeTrans.getStringValue2());
			wearer.setSearchName(routeTrans.getStringValue3());
			wearer.setRemark(routeTrans.getStringValue5());
			wearer.setCustomerEmployeeNumber(routeTrans.getStringValue8());

			try {
				pdWearer.store(wearer);
			} catch (ServerArchipelException e) {
				writeError("Error when modify  wearer record " + oldWearerNumber + " for customer " + wearer.getCustomer().getName());
				return;
			}
	
			//WearerEmployments
			WearerEmployment we;
			List wearerEmployments = wearer.getWearerEmployments();
			Iterator it = wearerEmployments.iterator();
			// Every employment of the wearer gets the same department distribution point, function
			// and locker from the transaction; a failure on any of them returns at once, leaving
			// earlier employments and the already stored wearer changed.
			while (it.hasNext()) {
				we = (WearerEmployment)it.next();
				pdWearerEmployment.loadJustInfo(we);
				
				String bankStr = routeTrans.getStringValue9();
				String lockerStr = routeTrans.getStringValue10();
				
				try {
					msgError = "First Distribution point record for wearer " + routeTrans.getNumberValue7() + " on department ID " + routeTrans.getNumberValue8()+ " can not be found.";
					dpID = pdDistributionPoint.getFirstDistributionPointOfDepartment(routeTrans.getNumberValue8(), false);

					dp = new DistributionPoint(dpID);			
					pdDistributionPoint.loadInfo(dp);
					we.setDistributionPoint(dp);
	
					// A bank, a locker code or a locker ID on the transaction means the garments
					// go to a locker, so the employment's delivery point is cleared; otherwise it
					// takes the delivery point of the department's first distribution point.
					if ((bankStr != null && !"".equals(bankStr)) || (lockerStr != null && !"".equals(lockerStr)) || routeTrans.getDoubleValue2() > 0D) {
						we.setDeliveryPoint(null);
					} else {
						we.setDeliveryPoint(dp.getDeliveryPoint());
					}
				} catch (Exception e) {
					writeError(msgError);
					return;				
				}
				
				// The function is replaced only when a function ID above 0 is sent and the
				// employment already has a different function; an employment without a function
				// keeps none.
				if (routeTrans.getNumberValue10() > 0 && (we.getWearerFunction() != null && we.getWearerFunction().getID() != routeTrans.getNumberValue10())) {
					we.setWearerFunction(new WearerFunction (routeTrans.getNumberValue10()));
				}
		
				//Manage the wearer locker
				if (routeTrans.getDoubleValue2() > 0D) {// manage with locker assignment
					try {
						msgError = "Error when load locker ID record " + routeTrans.getDoubleValue2() + " for wearer " + routeTrans.getNumberValue7() + " : Please check, locker does not exits ";
						locker = new Locker();
						locker.setID((long)routeTrans.getDoubleValue2());
						pdLocker.loadInfo(locker);
						
						boolean isLockerEqualWithExistingLockerForWearer = false;
						if (routeTrans.getWearer() != null) {
							isLockerEqualWithExistingLockerForWearer = (pdLocker.getLockerIDForWearer(routeTrans.getWearer().getID()) == locker.getID());
						}
						
						// A locker that is not free (status other than 1) is swapped for the
						// customer's first free locker only with the UNF custom module on, and
						// only when it is not already the wearer's own locker; without a free
						// locker the whole modify stops here.
						if (hasUNFCustomModule && locker.getLockerStatus() != 1 && 
								!isLockerEqualWithExistingLockerForWearer) {
							final String oldLocker = locker.getLocker();
							locker = pdLocker.getFirstLockerFromCustomerByStatus(customer.getID(), 1);
							
							if (locker == null) {
								writeWarning("No available locker found for customer: " + customer.getNumber());	
								return;
							}
							
							writeWarning("Locker occupied: " + oldLocker + ", locker to be used for this wearer: " + locker.getLocker());
						}
						// Whichever locker ends up chosen is marked status 2 and stored, so a
						// locker already occupied by someone else is still assigned when the UNF
						// module is off.
						locker.setLockerStatus((short) 2);
						msgError = "Error when update locker record with status occupied  : locker/ bank  "
							+ locker.getLocker() + "/ " + locker.getBank() + " for wearer " + routeTrans.getNumberValue7(); 
						pdLocker.store(locker);
					} catch (Exception e) {
						writeError(e.getMessage(), e);
						return;				
					}
				} else if (routeTrans.getStringValue10() != null && !"".equals(routeTrans.getStringValue10()) ) {
					//when is no locker management and there is a locker
					//check if there is a locker with this code
					try {
						locker = getLockerForNoLockerManagement(routeTrans, customer, dp.getDeliveryPoint(), we);
					} catch (Exception e) {
						writeError(e.getMessage(), e);
						return;		
					}
				}
				
				// A locker from an earlier pass of the loop is kept when neither a locker ID nor a
				// locker code is sent.
				we.setLocker(locker);
				we.setWearer(wearer);
				
				try {
					msgError = "Error when modify wearer employment record for wearer " + routeTrans.getNumberValue7() + ", customer " + customer.getName() + "! Please check error logs!";
					pdWearerEmployment.store(we);
				} catch (Exception e) {
					writeError(msgError);
					return;				
				}
			}//end while
		 }//end wearer != null   
	     
	}


	/**
	 * @param routeTrans
	 * @param customer 
	 * @param deliveryPoint 
	 * @param wearerEmployment 
	 * @return
	 * @throws ServerArchipelException 
	 */
	private Locker getLockerForNoLockerManagement(RouteTransaction routeTrans, Customer customer, DeliveryPoint deliveryPoint, WearerEmployment wearerEmployment) throws ServerArchipelException {
		Locker locker = null;
		Locker existingLocker = pdLocker.getLockerByBankAndLocker(customer.getID(), routeTrans.getStringValue9(), routeTrans.getStringValue10());
		if (existingLocker != null) {
			// Status 2 is occupied: the locker is reused only when it is the one already linked to
			// this employment, otherwise the employment falls back to its own linked locker, or to
			// null when it has none.
			if (existingLocker.getLockerStatus() == 2) {
				Locker alreadyLinkedLocker = pdLocker.getLockerForWearerEmploymentID(wearerEmployment.getID());
				if (alreadyLinkedLocker != null && existingLocker.getID() == alreadyLinkedLocker.getID()) {
					locker = existingLocker;
				} else {
					writeWarning(String.format("Wearer cannot be added to this locker (bank: %s, locker: %s) since it is already in use.", routeTrans.getStringValue9(), routeTrans.getStringValue10()));
					if (alreadyLinkedLocker != null) {
						locker = alreadyLinkedLocker;
					}
				}
			} else if (existingLocker.getLockerStatus() == 1) {
				locker = existingLocker;
			}
			if (locker != null) {
				locker.setCustomer(customer);
			}
		} else {
			//if there is no such locker, create one
			locker = new Locker();
			locker.setLocker(routeTrans.getStringValue10());
			locker.setLockerStatus((short) 2);
			locker.setCustomer(customer);
			locker.setBank(routeTrans.getStringValue9());

			locker.setDeliveryPoint(deliveryPoint);
			pdLocker.create(locker);
		}
		return locker;
	}

	
	
}
