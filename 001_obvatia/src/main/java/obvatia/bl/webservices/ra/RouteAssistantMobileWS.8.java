package obvatia.bl.webservices.ra;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.delivery.DeliveryOrPickUp;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;
import obvatia.util.ABSSystemUtils;

import java.sql.Date;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS
{
	private ServerSessionMgr serverSessionMgr;

	private List<RouteControl> routeControlList;
	
	private List<TransactionDTO> invLineLossAdjustDecreasedGarmentTransList = new ArrayList<>();

	/**
	 * Collects the decreased garment transactions that share stop and wearer inventory with an
	 * invoice line loss adjustment (type 703). The list is cleared first so results of an earlier
	 * call never carry over; each garment is added at most once because the invoice loop stops at
	 * the first match.
	 */
	private void checkInvLineLossAdjustForDecreasedGarmentTransactions(Map<Long, List<TransactionDTO>> allInvoiceAdjAndSettleTransHM, List<TransactionDTO> allGarmentTrans)
	{
		invLineLossAdjustDecreasedGarmentTransList.clear();
		if (allInvoiceAdjAndSettleTransHM == null || allInvoiceAdjAndSettleTransHM.isEmpty() || ABSSystemUtils.isEmpty(allGarmentTrans))
			return;

		for (TransactionDTO garmentTrans : allGarmentTrans)
		{
			if (RouteTransaction.hasDecreased(garmentTrans.getType().intValue()))
			{
				for (Map.Entry<Long, List<TransactionDTO>> invoiceEntry : allInvoiceAdjAndSettleTransHM.entrySet())
				{
					List<TransactionDTO> invoiceAdjTransList = invoiceEntry.getValue();

					// 703: invoice line loss adjust transaction
					Optional<TransactionDTO> findAnyInvLineLossAdjustTrans = invoiceAdjTransList.stream().filter(invLineAdjustTrans -> invLineAdjustTrans.getType().intValue() == 703 && invLineAdjustTrans.getStopID() != null
							&& invLineAdjustTrans.getStopID().equals((garmentTrans.getStopID())) && invLineAdjustTrans.getWearerInvID() != null
							&& invLineAdjustTrans.getWearerInvID().equals(garmentTrans.getWearerInvID())).findAny();
					if (findAnyInvLineLossAdjustTrans.isPresent())
					{
						invLineLossAdjustDecreasedGarmentTransList.add(garmentTrans);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Drops transactions that were already uploaded for the same routes, device transaction IDs
	 * and creation timestamps, so a resent upload is not processed twice. Matching relies on
	 * TransactionDTO equality against the returned list.
	 */
	private List<TransactionDTO> getTransactionListToBeProcessed(List<TransactionDTO> transactionList) throws ServerArchipelException
	{
		if (transactionList == null || transactionList.isEmpty())
		{
			return Collections.emptyList();
		}

		Set<Long> routeIDs = new HashSet<>();
		Set<Long> deviceTransactionIDs = new HashSet<>();
		Set<Long> creationTimestamps = new HashSet<>();
		for (TransactionDTO transaction : transactionList)
		{
			routeIDs.add(transaction.getRouteID());
			deviceTransactionIDs.add(transaction.getTransactionDtoID());
			creationTimestamps.add(transaction.getCreationTimestamp());
		}

		// Not reachable with a non-empty list, since each set then holds at least one element,
		// possibly null.
		if (routeIDs.isEmpty() || deviceTransactionIDs.isEmpty() || creationTimestamps.isEmpty())
		{
			return transactionList;
		}
		List<TransactionDTO> transactionsAlreadyUploaded = pdRouteTransaction.getTransactionsAlreadyUploaded(routeIDs, deviceTransactionIDs, creationTimestamps, getRAVersion());
		return transactionsAlreadyUploaded.isEmpty() ? transactionList : transactionList.stream().filter(Predicate.not(transaction -> transactionsAlreadyUploaded.contains(transaction))).collect(Collectors.toList());
	}

	/**
	 * Each distinct route ID is checked once against the database.
	 */
	private List<Long> getAlreadySettledRouteList(List<TransactionDTO> transList) throws ServerArchipelException
	{
		List<Long> routeControlIDs = transList.stream().map(TransactionDTO::getRouteID).distinct().collect(Collectors.toList());
		List<Long> alreadySettledRouteControlIds = new ArrayList<>();
		for (Long routeControlID : routeControlIDs)
		{
			if (pdRouteControl.isRouteControlSettled(routeControlID))
			{
				alreadySettledRouteControlIds.add(routeControlID);
			}
		}

		return alreadySettledRouteControlIds;
	}

	/**
	 * Invoices are exported and emailed on a separate thread so the upload does not wait for it.
	 * The thread runs in a nested dummy session built from the current session and always ends
	 * that nested session; errors are only logged.
	 */
	private void emailInvoices(List<InvoiceHeader> invoicesToBeEmailed, Plant plant, RALogFile ralogFile)
	{

		Runnable task = () ->
		{
			try
			{

				Session ds = serverSessionMgr.createNewDummySessionFromSession(session);
				ServerSessionMgr.startNestedSession(ds);
				ExportAndSendInvoicesForRA sendInvoicesProcess = Main.getBean(ExportAndSendInvoicesForRA.class);
				sendInvoicesProcess.initialize(invoicesToBeEmailed, plant, ralogFile);
				sendInvoicesProcess.exportAndEmailInvoices();
			} catch (Exception ex)
			{
				writeError("Error sending emails on upload! " + ex.getMessage(), ex);
			} finally
			{
				ServerSessionMgr.endNestedSession();
			}
		};
		new Thread(task).start();
	}

	/**
	 * Each transaction loads its route control and, with combined route logistics, its virtual
	 * route controls; the first list entry is always the main route control. Any failure is logged
	 * and rethrown as WebServicesException "999", and transactions processed before the failure
	 * stay stored.
	 */
	public void processRouteTransactions(List<TransactionDTO> allRouteTrans, String appVersion) throws Exception
	{
		if (allRouteTrans == null || allRouteTrans.isEmpty())
		{
			writeMessage("No Route Transactions found to import!");
			return;
		}

		String msgError = "";
		try
		{
			ListIterator routeTransIt = allRouteTrans.listIterator();
			TransactionDTO transDTO = null;
			writeMessage("START processing Route Transactions ");

			while (routeTransIt.hasNext())
			{
				transDTO = (TransactionDTO) routeTransIt.next();
				RouteControl rc = new RouteControl(transDTO.getRouteID());
				pdRouteControl.loadInfo(rc);
				boolean updateRt = true;
				List<RouteControl> routeControls = new ArrayList<>();
				routeControls.add(rc);
				if (hasCombinedRouteLogistics)
				{
					getVirtualRoutesControls(rc, routeControls);
				}
				msgError = processTransactionsByRouteTransactionsTypes(appVersion, msgError, transDTO, routeControls, updateRt);
			}
		} catch (RuntimeException re)
		{
			writeError("Error occurred on upload while processing Route Transactions. " + msgError, re);
			throw new WebServicesException("999");

		} catch (Exception e)
		{
			writeError("Error occurred on upload while processing Route Transactions. " + msgError, e);
			throw new WebServicesException("999");
		} finally
		{
			writeMessage("END processing Route Transactions");
		}
	}

	private void getVirtualRoutesControls(RouteControl rc, List<RouteControl> routeControls) throws ServerArchipelException
	{
		List<Long> virtualRouteControlsIds = pdRouteControl.getVirtualRouteControlsIDsList(rc.getID());
		for (Long virtualRouteID : virtualRouteControlsIds)
		{
			RouteControl routeControl = new RouteControl(virtualRouteID);
			pdRouteControl.loadInfo(routeControl);
			routeControls.add(routeControl);
		}
	}

	public String processTransactionsByRouteTransactionsTypes(String appVersion, String msgError, TransactionDTO transDTO, List<RouteControl> routeControlList,
			boolean updateRt) throws ServerArchipelException
	{
		// Only types 100 (start route) and 101 (end route) are handled; other types are ignored
		// and msgError is returned unchanged.
		RouteControl mainRC = routeControlList.get(0);
		// 100: start route, 101: end route
		if (transDTO.getType().intValue() == 100)
		{
			msgError = processStartRouteTransaction(appVersion, msgError, transDTO, routeControlList, updateRt);
		} else if (transDTO.getType().intValue() == 101)
		{
			msgError = processEndRouteTransaction(msgError, transDTO, routeControlList, updateRt, mainRC);
		}
		return msgError;
	}

	private String processEndRouteTransaction(String msgError, TransactionDTO transDTO, List<RouteControl> routeControlList, boolean updateRt, RouteControl mainRC) throws ServerArchipelException
	{
		for (RouteControl rc : routeControlList)
		{
			writeMessage("For RouteControlID " + rc.getID() + "  process ROUTE_TRANSACTION_END_ROUTE transaction!");

			setRouteControlInfoForEndRoute(transDTO, rc);

			pdRouteControl.store(rc);
			writeMessage("Stored route: routecontrol ID =  " + rc.getID() + " ReturnTime = " + rc.getReturnTime() + " EndMileage = " + rc.getEndMileage());

			msgError = "Process straight even exchage error ";

			// Deliveries and pickups are processed at end of route when settlement is off, or when
			// settlement is on and the device handles deliveries and pickups.
			if (!isSettlementActive() || isSettlementActive() && hasPDADelPickUp())
			{
				writeMessage("Start - Processing StraightEvenReturn/Deliveries and PickUps", 6);
				processStraightEvenReturnOrDeliveriesAndPickUpsForEndRoute(rc);
			}
			//if it is combined route checking for material transport only for main route control
			if (rc.getID() != mainRC.getID() && hasMatTransport())
			{
				processRouteControlContainers(mainRC.getID());
			}
			createOrUpdateRouteTransactionForRouteCheckIn(msgError, transDTO, rc.getID(), updateRt);

		}
		return msgError;
	}

	private String processStartRouteTransaction(String appVersion, String msgError, TransactionDTO transDTO, List<RouteControl> routeControlList, boolean updateRt) throws ServerArchipelException
	{

		for (RouteControl rc : routeControlList)
		{
			Date drivingDate = rc.getDrivingDate();
			writeMessage("For RouteControlID " + rc.getID() + "  process ROUTE_TRANSACTION_START_ROUTE transaction!");

			rc.setStartTime(getTimeValue(transDTO.getLongDate1()));
			rc.setStartMileage(transDTO.getDouble1());

			String[] parts = appVersion.split("\\.");

			// The driving date from the device is applied only when raChangesRcDrivingDate is 0
			// and the device sent a second date.
			if (transDTO.getLongDate2() != null && raChangesRcDrivingDate == 0)
			{
				rc.setDrivingDate(ABSMobileUtils.fromLongLocalDateToDateForMobile(transDTO.getLongDate2(), MobileAppCode.RA, getRAVersion()));
			}

			// Only the first dot-separated part of appVersion is parsed, e.g. "7.3.12" gives 7; a
			// non-numeric first part throws NumberFormatException, and a null appVersion throws
			// before any route control is stored.
			int majorVersionApp = Integer.parseInt(parts[0]);
			rc.setRaandroidversion(majorVersionApp);

			/* set truck from device for start route */
			if (isActiveTrucksOnRA() && transDTO.getString2() != null)
			{
				rc.setTruck(new Truck());
				rc.getTruck().setCode(transDTO.getString2());
			}

			msgError = "Storing routecontrol error";

			boolean existsRouteControl = pdRouteControl.existsDifferentRouteControlForRouteAndDrivingDate(rc.getID(), rc.getRoute().getID(), rc.getDrivingDate());

			// When another route control already exists for this route on the new driving date,
			// the device date is discarded and the route control is stored with its initial
			// driving date; the start transaction then records an error message for the check-in
			// screen.
			if (existsRouteControl)
			{
				rc.setDrivingDate(drivingDate); //save route control with its initial drivingDate
				pdRouteControl.store(rc);
			} else
			{

				pdRouteControl.store(rc);
			}
			writeMessage("Store route: routecontrol ID =  " + rc.getID() + " StartTime = " + rc.getStartTime() + " StartMileage = " + rc.getStartMileage());

			setRouteTransactionInfoForRouteCheckInScreen(msgError, transDTO, rc.getID(), updateRt, existsRouteControl);
		}
		return msgError;
	}

	private void processRouteControlContainers(long routeControlID) throws ServerArchipelException
	{
		RAMobileMatCarryUnit raMobileMatCarryUnit = Main.getBean(RAMobileMatCarryUnit.class);
		raMobileMatCarryUnit.initLogFilePlantAndSettings(getPlant(), getRaLog());
		raMobileMatCarryUnit.versionPDA = versionPDA;
		raMobileMatCarryUnit.setMobileDevice(mobileDevice);
		raMobileMatCarryUnit.processRouteControlContainers(routeControlID);
	}

	private void createOrUpdateRouteTransactionForRouteCheckIn(String msgError, TransactionDTO transDTO, long routeControlID, boolean updateRt) throws ServerArchipelException
	{
		if (useRouteCheckInScreen)
		{
			RouteTransaction rt = pdRouteTransaction.getRouteTansactionForRouteControl(101, routeControlID);

			if (rt == null)
			{
				rt = new RouteTransaction();
				// No stored end-route transaction exists for this route control, so a new one is
				// created instead of updating; the caller's updateRt value is overridden only for
				// this call.
				updateRt = false;
			}

			setRouteTransactionInfoForEndRoute(transDTO, rt);

			try
			{
				if (updateRt)
				{
					pdRouteTransaction.store(rt);
				} else
				{
					pdRouteTransaction.create(rt);
				}
			} catch (Exception ex)
			{
				writeError("Error occurred while creating RouteTransaction for ROUTE_TRANSACTION_END_ROUTE transactiontype " + msgError, ex);
			}

		}
	}

	public void setRouteControlInfoForEndRoute(TransactionDTO transDTO, RouteControl rc) throws ServerArchipelException
	{
		rc.setReturnDate(ABSMobileUtils.fromLongLocalDateTimeToDateForMobile(transDTO.getLongDate1(), MobileAppCode.RA, getRAVersion()));
		rc.setReturnTime(getTimeValue(transDTO.getLongDate1()));
		rc.setEndMileage(transDTO.getDouble1());
		setExpensesForEndRoute(transDTO, rc);

		// The truck mileage is updated from the end mileage, so the route control must already
		// have a truck and a plant loaded.
		pdTruck.updateTruckMileage(rc.getTruck().getCode(), rc.getPlant().getID(), rc.getEndMileage());

		// Without settlement, the return date is derived from the driving date: if the return time
		// is at or after the start time the route ended the same day, otherwise it is taken to
		// have crossed midnight, e.g. start 22:00 and return 02:00 gives driving date plus one
		// day.
		if (!settlementActive)
		{
			if (rc.getReturnTime() != null && ABSDateUtils.compareTimes(rc.getStartTime(), rc.getReturnTime()) <= 0)
			{
				rc.setReturnDate(rc.getDrivingDate());
			} else
			{
				rc.setReturnDate(ABSDateUtils.getDatePlusDays(rc.getDrivingDate(), 1));
			}
		}
		rc.setPocketPCStatus(2);
		if (hasKNTModuleActive)
		{
			boolean b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(rc.getID());
			rc.setEmailStatusCNTUsageRPT(b ? 1 : 0);
		}
	}

	public void setRouteTransactionInfoForEndRoute(TransactionDTO transDTO, RouteTransaction rt)
	{
		rt.setRouteTransactionType(new RouteTransactionType(101L));
		rt.setRouteControl(new RouteControl(transDTO.getRouteID()));
		rt.setMobileDevice(mobileDevice);
		rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
		rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
		rt.setImportedTimestamp(LocalDateTime.now());
		rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());

		rt.setApprovalStatus(1);
		rt.setApprovalTimestamp(LocalDateTime.now());
		rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
		rt.setDateValue1(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate1(), MobileAppCode.RA, getRAVersion()));
		rt.setDoubleValue1(transDTO.getDouble1());

		// Optional amounts are copied only when present, leaving existing values on an updated
		// transaction untouched.
		if (transDTO.getDouble2() != null)
		{
			rt.setDoubleValue2(transDTO.getDouble2());
		}
		if (transDTO.getDouble3() != null)
		{
			rt.setDoubleValue3(transDTO.getDouble3());
		}

		if (transDTO.getDouble4() != null)
		{
			rt.setDoubleValue4(transDTO.getDouble4());
		}

		if (transDTO.getDouble5() != null)
		{
			rt.setDoubleValue5(transDTO.getDouble5());
		}

		if (transDTO.getDouble6() != null)
		{
			rt.setDoubleValue6(transDTO.getDouble6());
		}

		if (transDTO.getDouble7() != null)
		{
			rt.setDoubleValue7(transDTO.getDouble7());
		}

		if (transDTO.getDouble8() != null)
		{
			rt.setDoubleValue8(transDTO.getDouble8());
		}
	}

	public void processStraightEvenReturnOrDeliveriesAndPickUpsForEndRoute(RouteControl rc)
	{
		try
		{
			// Every delivery and pickup of the route control is loaded, their update flags for
			// soil count lines cleared, and the set stored before processing.
			ArrayList<DeliveryOrPickUp> srList = straightEvenReturnProcessing.getAllDeliveriesAndPickUps(rc, -1L, -1L, true, true, false, null);
			removeUpdateFlagForSoilCountLines(srList);

			straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(rc, srList, true);
			// With material transport active, the final delivery and pickup processing is skipped
			// here.
			if (!hasMatTransport())
			{
				straightEvenReturnProcessing.processDeliveriesAndPickUps(rc, srList, false);
			}

			writeMessage("End - Processing StraightEvenReturn/Deliveries and PickUps", 6);
		} catch (ServerArchipelException ex)
		{
			writeError("Error on processing StraightEvenReturn/Deliveries and PickUps", ex);
		} catch (Exception e)
		{
			writeError("Error on processing StraightEvenReturn/Deliveries and PickUps", e);
		}
	}

	/**
	 * Expense amounts are overwritten only when the device sent a value, so a null keeps the value
	 * already on the route control.
	 */
	public void setExpensesForEndRoute(TransactionDTO transDTO, RouteControl rc)
	{
		if (transDTO.getDouble2() != null)
			rc.setExpenseparking(transDTO.getDouble2());

		if (transDTO.getDouble3() != null)
			rc.setExpensetolls(transDTO.getDouble3());

		if (transDTO.getDouble4() != null)
			rc.setExpensefuel(transDTO.getDouble4());

		if (transDTO.getDouble5() != null)
			rc.setExpenserepair(transDTO.getDouble5());

		if (transDTO.getDouble6() != null)
			rc.setExpensefood(transDTO.getDouble6());

		if (transDTO.getDouble7() != null)
			rc.setExpenselodging(transDTO.getDouble7());

		if (transDTO.getDouble8() != null)
			rc.setVoucherAmount(transDTO.getDouble8());

		// A relief driver is set only when both the employee ID and the employee number are
		// present and positive.
		if (transDTO.getLong2() != null && transDTO.getLong2() > 0 && transDTO.getLong1() != null && transDTO.getLong1() > 0)
		{
			rc.setReliefDriver(true);
			Employee e = new Employee(transDTO.getLong1());
			e.setEmployeeNumber(transDTO.getLong2());
			rc.setDriver(e);
		}
	}

	public void setRouteTransactionInfoForRouteCheckInScreen(String msgError, TransactionDTO transDTO, long routeControlID, boolean updateRt, boolean existsRouteControl) throws ServerArchipelException
	{
		if (useRouteCheckInScreen)
		{
			RouteTransaction rt = pdRouteTransaction.getRouteTansactionForRouteControl(100, routeControlID);

			if (rt == null)
			{
				rt = new RouteTransaction();

				// No stored start-route transaction exists, so a new one is created rather than
				// stored.
				updateRt = false;
			}

			rt.setRouteTransactionType(new RouteTransactionType(100L));
			rt.setRouteControl(new RouteControl(routeControlID));
			rt.setMobileDevice(mobileDevice);
			rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
			rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
			rt.setImportedTimestamp(LocalDateTime.now());
			rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());

			rt.setApprovalStatus(1);
			rt.setApprovalTimestamp(LocalDateTime.now());
			rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());

			rt.setDateValue1(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate1(), MobileAppCode.RA, getRAVersion()));
			rt.setDoubleValue1(transDTO.getDouble1());
			if (transDTO.getLongDate2() != null)
			{
				rt.setDateValue2(ABSMobileUtils.fromLongToLocalDateTimeNoTimeForMobile(transDTO.getLongDate2(), MobileAppCode.RA, getRAVersion()));
			}
			rt.setStringValue2(transDTO.getString2());

			if (existsRouteControl)
			{
				rt.setProcessErrorMessage(res.getString("errorSaveRouteControl"));
			}

			try
			{
				if (updateRt)
				{
					pdRouteTransaction.store(rt);
				} else
				{
					pdRouteTransaction.create(rt);
				}
			} catch (Exception ex)
			{
				writeError("Error occurred while creating RouteTransaction for ROUTE_TRANSACTION_START_ROUTE transactiontype " + msgError, ex);
			}
		}
	}

}
