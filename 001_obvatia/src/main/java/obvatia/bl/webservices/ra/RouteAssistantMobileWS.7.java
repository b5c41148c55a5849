package obvatia.bl.webservices.ra;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Language;
import obvatia.dto.billing.DTOSpecialChargeCodeForInvoiceLine;
import obvatia.dto.billing.DTOWearerInventoryForInvoiceLine;
import obvatia.dto.ra.InvoiceLineDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {
	
	/**
	 * Lines loaded for the integrity check are only those from invoices of type 1 with line type 1
	 * or 2 that have no product-list-per-customer yet. The check also needs the integrity flag
	 * set. The cast assumes every such line is also an InvoiceLine.
	 */
	private boolean haveToLoadPLPCDetailsForIntegrityCheck(InvoiceLineProduct invoiceLine)
	{
		return isDataIntegrityChecks && invoiceLine != null
				&& invoiceLine.getProductListPerCustomer() == null
				&& invoiceLine.getInvoiceHeader().getInvoiceType() == 1
				&& (((InvoiceLine)invoiceLine).getInvoiceLineType().getID() == 1L || ((InvoiceLine)invoiceLine).getInvoiceLineType().getID() == 2L);
	}	
	
	/**
	 * The special charge codes for one line are returned without duplicates, in first-seen order;
	 * the result is empty if none match.
	 */
	private List<String> getSpecialChargesForInvoiceLineID(List<DTOSpecialChargeCodeForInvoiceLine> specialChargeCodeForInvoiceLines, final long invoiceLineID) {
		return specialChargeCodeForInvoiceLines.stream().filter(scc -> scc.getInvoiceLineID() == invoiceLineID).map(DTOSpecialChargeCodeForInvoiceLine::getSpecialChargeCode).distinct().collect(Collectors.toList());
	}	
	
	private void fillInvoiceLineDTOTaxesForVertex(List<InvoiceLineExtraInfo> invoiceLineExtraInfos, InvoiceLineDTO invoiceLineDTO, final long invoiceLineID)
	{
		// Extra info is matched by its own id against the line id. When nothing matches, the DTO
		// keeps its previous tax values.
		InvoiceLineExtraInfo invoiceLineExtraInfo = invoiceLineExtraInfos.parallelStream().filter(ilei -> ilei.getID() == invoiceLineID).findAny().orElse(null);
		if(invoiceLineExtraInfo != null)
		{
			invoiceLineDTO.setTotalTax(invoiceLineExtraInfo.getTotalTax());				
			invoiceLineDTO.setTaxPercentage(invoiceLineExtraInfo.getTotalTaxPercentage());
		}
	}
	
	private void fillInvoiceLineDTOLossInfo(List<Long> invoiceLinesWithSpecialChargeLinePercForLost, List<DTOWearerInventoryForInvoiceLine> wearerInventoryForInvoiceLines, InvoiceLineDTO invoiceLineDTO, InvoiceLine invoiceLine)
	{
		final long invoiceLineID = invoiceLine.getID();
		invoiceLineDTO.setLossWeeksToGo(invoiceLine.getLossWeeksToGo());
		// The loss special charge flag is set to "Y" only for line type 16 lines listed as having
		// a percentage special charge.
		if(invoiceLine.getInvoiceLineType().getID() == 16L && !invoiceLinesWithSpecialChargeLinePercForLost.isEmpty() && invoiceLinesWithSpecialChargeLinePercForLost.contains(invoiceLine.getID()))
		{
			invoiceLineDTO.setLossSpecialCharge("Y");
		}
		
		if(invoiceLine.getInvoiceLineType().getID() == 9L) 
		{
			DTOWearerInventoryForInvoiceLine dtoWearerInventoryForInvoiceLine = wearerInventoryForInvoiceLines.parallelStream().filter(dto -> dto.getInvoiceLineID() == invoiceLineID).findFirst().orElse(null);
			// For type 9 lines, -1 marks that no wearer inventory was found.
			invoiceLineDTO.setExtWearerInventoryID(dtoWearerInventoryForInvoiceLine != null ? dtoWearerInventoryForInvoiceLine.getWearerInventoryID() : -1L);
		}
	}
	
	
	private void setLineTypeDescription(Language plantLanguage, InvoiceLineDTO invoiceLineDTO, InvoiceLine invoiceLine)
	{
		// These type and subtype pairs use the subtype description. Subtypes 26–32 of type 11, and
		// 31 of type 9, need the budget protection module. Subtype 33 needs the MLP module as
		// well. Pairs 13/1 and 14/1 use the subtype description without any module.
		if(hasBudgetProtectionModule && ((invoiceLine.getInvoiceLineType().getID() == 9L && invoiceLine.getInvoiceLineSubType() == 31L)
			|| (invoiceLine.getInvoiceLineType().getID() == 11L 
				&&  (invoiceLine.getInvoiceLineSubType() == 26L 
					|| invoiceLine.getInvoiceLineSubType() == 27L || invoiceLine.getInvoiceLineSubType() == 28L
					|| invoiceLine.getInvoiceLineSubType() == 29L || invoiceLine.getInvoiceLineSubType() == 30L
					|| invoiceLine.getInvoiceLineSubType() == 31L || invoiceLine.getInvoiceLineSubType() == 32L
					|| (hasBudgetProtectionMLPModule && invoiceLine.getInvoiceLineSubType() == 33L)))) 
			|| (invoiceLine.getInvoiceLineType().getID() == 14L && invoiceLine.getInvoiceLineSubType() == 1L) || (invoiceLine.getInvoiceLineType().getID() == 13L && invoiceLine.getInvoiceLineSubType() == 1L))
		{
			invoiceLineDTO.setLineTypeDesc(invoiceLine.getInvoicelineSubTypeDescription());
		} else {
			// This falls back to the factory description when no plant-language description
			// exists.
			invoiceLineDTO.setLineTypeDesc(invoiceLine.getInvoiceLineType().getDescription(plantLanguage) != null && invoiceLine.getInvoiceLineType().getDescription(plantLanguage).getDescription() != null ? invoiceLine.getInvoiceLineType().getDescription(plantLanguage).getDescription() : invoiceLine.getInvoiceLineType().getFactoryDescription());
		}
	}
	
	protected String getDescriptionToExport(PersistentObjectDesc poDesc, Language plantLanguage)
	{
		DescriptionObject dObj = poDesc.getDescription(plantLanguage);
		// A missing description exports as an empty string, not null.
		if(dObj == null)
		{
			return "";
		}
		else
		{
			return dObj.getDescription();
		}
	}
	

	
	public String uploadRouteData(String appVersion, String operationName, String mobileUser,String plantCode, String mobileDeviceCode,	List<TransactionDTO> transactionList) throws Exception
	{
		Timestamp today = null;
		boolean hasInvoicesToBeEmailed = false;
		
		versionPDA = appVersion;
		try {
			validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);
			// A locked device record returns an error code instead of throwing, so the upload
			// stops before any transaction is read.
			String lockDeviceErrorCode = updateAndLockMobileDevice();
			if(lockDeviceErrorCode != null)
			{
				return lockDeviceErrorCode;
			}

			List<TransactionDTO> transList = getTransactionListToBeProcessed(transactionList);
			
			// The workstation must be set on the session before any processing, because it is
			// taken from the locked device.
			session.setWorkstation(mobileDevice.getPackingAssistantWorkstation());

			writeMessage("");
			writeMessage("START uploadRouteData for user "+mobileUser+" from plant " + plantCode + " mobile device " + mobileDeviceCode );
			writeMessage("RA version:"+appVersion);
			
			// The raw received list is dumped only at debug level 6 or higher, before filtering.
			if(debugLevel >= 6)
			{
				writeDebug("Received Transaction List :");
				for (Iterator<TransactionDTO> itTrans = transactionList.iterator(); itTrans.hasNext();) {
					TransactionDTO tDTO = itTrans.next();
					writeDebug(tDTO.toString());
				}
			}
			
			List<Long> alreadySettledRouteControlIds = null;
			Map<Long, List<TransactionDTO>> allInvoiceAdjAndSettleTransHM = null;  
			
			List<TransactionDTO> allRouteTrans = null;
			List<TransactionDTO> allRouteSafety = null;
			List<TransactionDTO> allStopTrans = null;
			List<TransactionDTO> allGarmentTrans = null;
			List<TransactionDTO> allGarmentFlagTrans = null;
			List<TransactionDTO> allGarmentReplaceAndDamageTrans = null;
			List<TransactionDTO> allGarmentSoilAndDeliveryTrans = null;
			List<TransactionDTO> allDeliveryTrans = null;
			List<TransactionDTO> allGarmentScanReturnTrans = null;
			List<TransactionDTO> allStatementTransactions = null;
			List<TransactionDTO> allContractTransactions = null;
			List<TransactionDTO> allServiceTransactions = null;
			List<TransactionDTO> allOneOffOrderTransactions = null;
			List<TransactionDTO> allMatTransportTransactions = null;
			
			List<String> stopIds = new ArrayList<String>();
			List<String> routeControlIds = new ArrayList<String>();
			List<String> wearerInvIds = new ArrayList<String>();
			
			writeMessage("Start Import Transactions");
			if (transList != null && !transList.isEmpty()) 
			{
				TransactionDTO transDTO = null;
				ListIterator<TransactionDTO> transItr = transList.listIterator();
				int transType = -1;
				
				getRaLog().setLoggingRouteControlId(true);
				// The settled route ids are looked up once for the whole batch. They are returned
				// to the device after "OK" so it can tell which routes were ignored.
				alreadySettledRouteControlIds = getAlreadySettledRouteList(transList);
				while (transItr.hasNext()) 
				{
					transDTO = transItr.next();
					transType = transDTO.getType();
					
					setLogRouteControlID(transDTO.getRouteID());
					
					if (hasAUSCustomModule && transDTO.getStopID() != null && transDTO.getRouteID() != null)
					{
						if (stopIds.indexOf(transDTO.getStopID().toString()) < 0)
						{
							stopIds.add(transDTO.getStopID().toString());
						}
						
						if (routeControlIds.indexOf(transDTO.getRouteID().toString()) < 0)
						{
							routeControlIds.add(transDTO.getRouteID().toString());
						}
					}
					
					// Every transaction whose route is already settled is skipped, even start/stop
					// route ones. The AUS stop and route ids above are still collected for such
					// transactions, because that step comes before this check.
					if (alreadySettledRouteControlIds.contains(transDTO.getRouteID())) //Already settled
					{
						continue;
					}
					if (transType >= 100	&& transType <= 101) //Start route / Stop route
					{
						if (allRouteTrans == null)
						{
							allRouteTrans = new ArrayList<TransactionDTO>();
						}
						allRouteTrans.add(transDTO);
						
						continue;
					}
					
					if (transType >= 102	&& transType <= 103) //Route Safety management - Start/Stop
					{
						if (allRouteSafety == null)
						{
							allRouteSafety = new ArrayList<TransactionDTO>();
						}
						allRouteSafety.add(transDTO);
						
						continue;
					}	
					
					if (transType >= 200	&& transType <= 299) //Arrive stop, Leave Stop
					{
						if (allStopTrans == null)
						{
							allStopTrans = new ArrayList<TransactionDTO>();
						}
						allStopTrans.add(transDTO);
						
						continue;
					}				
					
					if (transType >= 300	&& transType <= 350)
					{
						 // Types 308 and 309 fall through every later range check and are dropped.
						 // Type 310 falls through to the invoice adjustment/settle group below.
						 if(transType != 308 && transType != 309 && transType != 310)
						 {
							if (allGarmentTrans == null)
							{
								allGarmentTrans = new ArrayList<TransactionDTO>();
							}
							allGarmentTrans.add(transDTO);
							
							continue;
						 }
					}
					
					if (transType >= 400	&& transType <= 419) //Delivery
					{
						if (allDeliveryTrans == null)
						{
							allDeliveryTrans = new ArrayList<TransactionDTO>();
						}
						allDeliveryTrans.add(transDTO);
						
						continue;
					}
					
					if (transType >= 500	&& transType <= 599) //Contract Changes
					{
						if (allContractTransactions == null)
						{
							allContractTransactions = new ArrayList<TransactionDTO>();
						}
						allContractTransactions.add(transDTO);
						
						continue;
					}
					
					if (transType >= 600	&& transType <= 699)
					{
						//These transactions are not imported
						continue;
					}
					
					if (transType == 701 
						|| transType == 702
						|| transType == 703
						|| transType == 704
						|| transType == 705 
						|| transType == 700
						|| transType == 310
						|| transType == 706
						|| transType == 707)
					{
						if(allInvoiceAdjAndSettleTransHM == null)
						{
							allInvoiceAdjAndSettleTransHM = new HashMap<Long, List<TransactionDTO>>();
						}
						// Transactions are grouped per invoice id. A null invoice id is allowed as
						// a HashMap key, so such transactions form their own group.
						ArrayList allInAdjAndSettleTrans = (ArrayList)allInvoiceAdjAndSettleTransHM.get(transDTO.getInvoiceID());
						if(allInAdjAndSettleTrans == null)
						{
							allInAdjAndSettleTrans = new ArrayList<TransactionDTO>();
						} 
						allInAdjAndSettleTrans.add(transDTO);
						// put is repeated on every add. This is harmless when the list already
						// exists, and it stores a list that was just created.
						allInvoiceAdjAndSettleTransHM.put(transDTO.getInvoiceID(), allInAdjAndSettleTrans);
						
						continue;
					}					
					
					if (transType >= 750 && transType <= 752)
					{
						if(allStatementTransactions == null)
						{
							allStatementTransactions = new ArrayList<TransactionDTO>();
							}
						allStatementTransactions.add(transDTO);
						
						continue;
						}

					if (transType == 800) 
					{
						if (allGarmentFlagTrans == null) 
						{
							allGarmentFlagTrans = new ArrayList<TransactionDTO>();
						}
						allGarmentFlagTrans.add(transDTO);
						
						continue;
					}
					if (transType == 801 || transType == 806) 
					{
						if (allGarmentReplaceAndDamageTrans == null) 
						{
							allGarmentReplaceAndDamageTrans = new ArrayList<TransactionDTO>();
						}
						
						if(hasUNFCustomModule)
						{
							// With the UNF module, replace/damage scans need both a positive
							// wearer id and a positive wearer inventory id. Other scans are only
							// logged and dropped, but the list is still created so it is non-null.
							if(transDTO.getWearerID() != null && transDTO.getWearerID() > 0 && transDTO.getWearerInvID() != null && transDTO.getWearerInvID() > 0)
							{
								allGarmentReplaceAndDamageTrans.add(transDTO);
							}
							else
							{
								writeMessage("Scanned garment with id code : " + transDTO.getString1() + " was rejected because wearer or wearer inventory id's were not found!");
							}
						}
						else
						{
							allGarmentReplaceAndDamageTrans.add(transDTO);
						}
						
						// The AUS wearer inventory id is collected even when the UNF check above
						// rejected the transaction.
						if(hasAUSCustomModule && transDTO.getWearerInvID() != null && wearerInvIds.indexOf(transDTO.getWearerInvID().toString()) < 0)
						{
							wearerInvIds.add(transDTO.getWearerInvID().toString());
						}
						
						continue;
					}
					
					if (transType == 803 || transType == 808) 
					{
						if (allGarmentSoilAndDeliveryTrans == null) 
						{
							allGarmentSoilAndDeliveryTrans = new ArrayList<TransactionDTO>();
						}
						allGarmentSoilAndDeliveryTrans.add(transDTO);
						
						continue;
					}
					
					if (transType == 804) 
					{
						if (allGarmentScanReturnTrans == null) 
						{
							allGarmentScanReturnTrans = new ArrayList<TransactionDTO>();
						}
						
						if(hasUNFCustomModule)
						{
							if(transDTO.getWearerID() != null && transDTO.getWearerID() > 0 && transDTO.getWearerInvID() != null && transDTO.getWearerInvID() > 0)
							{
								allGarmentScanReturnTrans.add(transDTO);
							}
							else
							{
								writeMessage("Scanned garment with id code : " + transDTO.getString1() + " was rejected because wearer or wearer inventory id's were not found!");
							}
						}
						else
						{
							allGarmentScanReturnTrans.add(transDTO);
						}
						
						continue;
					}
					
					if (transType >= 850 && transType <= 856) 
					{
						if(allServiceTransactions == null)
						{
							allServiceTransactions = new ArrayList<TransactionDTO>();
						}
						allServiceTransactions.add(transDTO);
						
						continue;
					}
					
					if (transType == 360 || transType == 361 || transType == 362) 
					{	
						if(allOneOffOrderTransactions == null)
						{
							allOneOffOrderTransactions = new ArrayList<TransactionDTO>();
						}
						allOneOffOrderTransactions.add(transDTO);
						
						continue;
					}
					
					// This is the last bucket and has no continue; any type matching no range,
					// such as 1 or 900, is silently ignored.
					if (transType >= 420 && transType <= 431) 
					{
						if(allMatTransportTransactions == null)
						{
							allMatTransportTransactions = new ArrayList<TransactionDTO>();
						}
						allMatTransportTransactions.add(transDTO);
					}						
				}
			}
			

			// The processing order below matters. Deliveries and garment changes run before
			// invoicing, and invoicing runs before stop and route transactions, so that settling
			// sees the updated lines. Each helper receives the buckets as they are and may get
			// null when no transaction of that kind arrived.
			RAMobileDelivery raDelivery = Main.getBean(RAMobileDelivery.class);
			raDelivery.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raDelivery.versionPDA = versionPDA;
			raDelivery.setMobileDevice(mobileDevice);
			raDelivery.processDeliveryTransactions(allDeliveryTrans);

			/*Line loss adjust check */
			if(allGarmentTrans != null)
			{
				// The loss adjustment check needs the invoice adjustment map, which may still be
				// null at this point.
				checkInvLineLossAdjustForDecreasedGarmentTransactions(allInvoiceAdjAndSettleTransHM, allGarmentTrans);
			}
			processAllGarmentTransactions(allGarmentTrans);

			processAllGarmentFlagTransactions(allGarmentFlagTrans);
			
			RAMobileGarmentScanReplace raScanReplace = Main.getBean(RAMobileGarmentScanReplace.class);
			raScanReplace.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raScanReplace.versionPDA = versionPDA;
			raScanReplace.setMobileDevice(mobileDevice);
			List<RouteTransaction> allReplaceRouteTrans = raScanReplace.processAllGarmentReplaceTransactions(allGarmentReplaceAndDamageTrans);
			 
			if(hasAUSCustomModule && allReplaceRouteTrans != null && !allReplaceRouteTrans.isEmpty())
			{
				// Only replace transactions of route type 801 or 805 are passed on to the AUS
				// handling.
				List<RouteTransaction> filteredReplaceRouteTrans = allReplaceRouteTrans.stream().filter(trans -> trans.getRouteTransactionType().getID() == 801L || trans.getRouteTransactionType().getID() == 805L).collect(Collectors.toList());
				raScanReplace.processReplaceTransForAUS(filteredReplaceRouteTrans, stopIds, routeControlIds, wearerInvIds);
			}
			
			RAMobileGarmentDeliveryScan raDeliveryScan = Main.getBean(RAMobileGarmentDeliveryScan.class);
			raDeliveryScan.initLogFilePlantAndSettings(getPlant(), this.raLog);
			raDeliveryScan.versionPDA = versionPDA;
			raDeliveryScan.setMobileDevice(mobileDevice);
			raDeliveryScan.username = username;
			processAllGarmentSoilAndDeliveryTransactions(allGarmentSoilAndDeliveryTrans, mobileDeviceCode, raDeliveryScan);
			
			RAMobileInvoicing raInvoicing = Main.getBean(RAMobileInvoicing.class);
			raInvoicing.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raInvoicing.versionPDA = versionPDA;
			raInvoicing.setMobileDevice(mobileDevice);
			// invoicesToBeEmailed is dereferenced later without a null check, so this call must
			// return a list, even when it is empty.
			List<InvoiceHeader> invoicesToBeEmailed = raInvoicing.processAllStatementsTransactions(allStatementTransactions, allInvoiceAdjAndSettleTransHM);
			raInvoicing.processApplyOpenPaymentToInvoice(allInvoiceAdjAndSettleTransHM);	
			
			if(hasAUSCustomModule)
			{
				// The AUS wearer inventories come from the scan-replace step, so that step has to
				// run first.
				raInvoicing.setWearerInventoriesAndIDs(raScanReplace.getWearerInventoriesAndIDs());
			}
				// Adjustments are auto-approved only when invoiceLineAdjApproveRule is 0.
				raInvoicing.processAllInvoicesAdjAndSettleTransactionsDuringUpload(allInvoiceAdjAndSettleTransHM, invoiceLineAdjApproveRule == 0);
			
			processStopTransactions(allStopTrans);
			processRouteSafetyTransactions(allRouteSafety);
			 
			//MAT TRANSPORT TRANSACTIONS
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.MATTRANSPORT))
			{
				RAMobileMatCarryUnit raMobileMatCarryUnit = Main.getBean(RAMobileMatCarryUnit.class);
				raMobileMatCarryUnit.initLogFilePlantAndSettings(getPlant(), getRaLog());
				raMobileMatCarryUnit.versionPDA = versionPDA;
				raMobileMatCarryUnit.setMobileDevice(mobileDevice);
				raMobileMatCarryUnit.processMatTransportTransactions(allMatTransportTransactions);
			}
				
			processRouteTransactions(allRouteTrans, appVersion);	

			RAMobileGarmentScanReturn raScanReturn = Main.getBean(RAMobileGarmentScanReturn.class);
			raScanReturn.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raScanReturn.versionPDA = versionPDA;
			raScanReturn.setMobileDevice(mobileDevice);
			raScanReturn.processAllGarmentScanReturnTransactions(allGarmentScanReturnTrans);
			
			// The contract bean is stored in a field rather than a local, unlike the other
			// helpers.
			raMobileContractManagement = Main.getBean(RAMobileContractManagement.class);
			raMobileContractManagement.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raMobileContractManagement.versionPDA = versionPDA;
			raMobileContractManagement.setMobileDevice(mobileDevice);
			
			 
			//UNIQUE ITEM SERVICE TRANSACTIONS
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE))
			{
				RAMobileUniqueItemService raMobileUniqueItemService = Main.getBean(RAMobileUniqueItemService.class);
				raMobileUniqueItemService.initLogFilePlantAndSettings(getPlant(), getRaLog());
				raMobileUniqueItemService.versionPDA = versionPDA;
				// Unlike the other helpers, this one is not given the mobile device.
				raMobileUniqueItemService.processAllServiceTransactions(allServiceTransactions);
			}
			
			raMobileContractManagement.processAllContractTrans(allContractTransactions);
			
			 
			//ONE OFF ORDERING TRANSACTIONS
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER))
			{
				RAMobileOneOffOrdering raMobileOneOffOrdering = Main.getBean(RAMobileOneOffOrdering.class);
				raMobileOneOffOrdering.initLogFilePlantAndSettings(getPlant(), getRaLog());
				raMobileOneOffOrdering.versionPDA = versionPDA;
				raMobileOneOffOrdering.setMobileDevice(mobileDevice);
				raMobileOneOffOrdering.username = username;
				raMobileOneOffOrdering.processAllOneOffOrderTransactions(allOneOffOrderTransactions);
			}
			
			writeMessage("End Import Transactions");
			/*
			  Send invoice emails 
			 */
			if(!invoicesToBeEmailed.isEmpty())
			{
				hasInvoicesToBeEmailed = true;
				emailInvoices(invoicesToBeEmailed, plant, raLog);
			}
			
			
			// The list stays null when nothing was uploaded. The result is then a plain "OK";
			// otherwise it is, for example, "OK [12, 15]".
			if (alreadySettledRouteControlIds == null || alreadySettledRouteControlIds.isEmpty()) 
			{
				return "OK";
			} 
			else 
			{
				return "OK "+alreadySettledRouteControlIds.toString(); 
			}
			
		} catch (Exception ex) {
			if(ex instanceof WebServicesException)
			{
				writeError("Error uploadRouteData from ABSSolute ! "+((WebServicesException)ex).getErrorCode()+ex.getMessage(),ex);
			}
			else
			{
				writeError("Error uploadRouteData from ABSSolute ! "+ex.getMessage(),ex);
			}
			throw ex;
		} finally {
			// Runs on success and on failure, so the end marker is always logged. The log is
			// closed here only when no invoices were emailed; when emailInvoices was called with
			// raLog, the log is left open for that step.
			today = new Timestamp(System.currentTimeMillis());
			writeMessage("END uploadRouteData "+sdftLogUS.format(today)); 
			// raLog can be null if the exception was thrown before logging was set up, hence the
			// null check before close.
			if(!hasInvoicesToBeEmailed && raLog != null)
			{
				raLog.close();
			}
		}
	}	
	
	
	/**
	 * Will update mobile device
	 * @return an error code when the mobile device record is locked, otherwise null
	 * @throws ServerArchipelException 
	 */
	private String updateAndLockMobileDevice() throws ServerArchipelException
	{
		// A ResourceBusyException from the update is turned into a returned code. Any other
		// failure still propagates to the caller.
		try
		{
		updateMobileDevice(versionPDA);
			return null;
		}
		catch (ResourceBusyException e) 
		{
			return "ERR_MOBILE_DEVICE_RECORD_LOCKED_UPLOAD";
		}
	}	
}
