/*
 * Turns route-assistant transactions uploaded by a device into route transactions and stores them.
 * Subclasses pass a list and a label to storeTransactions. It converts each item with
 * toRouteTransaction, creates it through pdRouteTransaction, and returns only the stored ones,
 * each carrying its new ID. The label appears only in log messages. Device timestamps go through
 * toDateTime, which ties the conversion to the RA app code and the version from getRAVersion.
 */
package obvatia.bl.webservices.ra;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.ra.TransactionDTO;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSMobileUtils;

/**
 * The import of uploaded route assistant transactions as route transactions: every value the
 * device sent is taken over, the transaction is approved on import and waits for processing
 * (process status 0).
 */
public abstract class RAMobileTransactionImport extends RouteAssistantMobileBasicWS
{
	/** The route transaction of the uploaded transaction, not stored yet. */
	protected RouteTransaction toRouteTransaction(TransactionDTO dto)
	{
		RouteTransaction rt = new RouteTransaction();
		// A single instant is used for both the imported and the approval timestamp, so the two
		// are always equal.
		LocalDateTime now = LocalDateTime.now();
		// The type is unboxed, so a null type throws a NullPointerException; storeTransactions
		// catches it and logs that transaction as failed.
		rt.setRouteTransactionType(new RouteTransactionType(dto.getType().longValue()));
		// The route is set for any non-null ID, unlike the references below, which need an ID
		// above zero.
		if (dto.getRouteID() != null)
			rt.setRouteControl(new RouteControl(dto.getRouteID()));
		// An ID of zero or below counts as absent, and the reference is left unset.
		if (dto.getStopID() != null && dto.getStopID() > 0)
			rt.setStop(new Stop(dto.getStopID()));
		if (dto.getCustomerID() != null && dto.getCustomerID() > 0)
			rt.setCustomerLink(new CustomerLink(dto.getCustomerID()));
		if (dto.getWearerID() != null && dto.getWearerID() > 0)
			rt.setWearer(new Wearer(dto.getWearerID()));
		if (dto.getWearerInvID() != null && dto.getWearerInvID() > 0)
			rt.setWearerInventory(new WearerInventory(dto.getWearerInvID()));
		if (dto.getReasonCodeID() != null && dto.getReasonCodeID() > 0)
			rt.setReasonCode(new ReasonCode(dto.getReasonCodeID()));
		rt.setMobileDevice(mobileDevice);
		// The device's creating user also becomes the transaction's user.
		rt.setCreationSystemUserID(dto.getCreationSystemUserID());
		rt.setSystemUserID(dto.getCreationSystemUserID());
		rt.setPdaCreationTimestamp(toDateTime(dto.getCreationTimestamp()));
		rt.setImportedTimestamp(now);
		rt.setDeviceTransaction_ID(dto.getTransactionDtoID());
		rt.setApprovalStatus(1);
		rt.setApprovalTimestamp(now);
		// The approver is the server session's current user, not the device user.
		rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
		rt.setProcessStatus(0);
		// Slot i of the array goes to value number i + 1. For example, getLong3() sits at index 2
		// and is written by setNumberValue(rt, 3, ...). Null slots are skipped, so the route
		// transaction keeps its own default there.
		Long[] numbers = { dto.getLong1(), dto.getLong2(), dto.getLong3(), dto.getLong4(), dto.getLong5(), dto.getLong6(), dto.getLong7(), dto.getLong8(),
				dto.getLong9(), dto.getLong10() };
		for (int i = 0; i < numbers.length; i++)
			if (numbers[i] != null)
				setNumberValue(rt, i + 1, numbers[i]);
		Double[] doubles = { dto.getDouble1(), dto.getDouble2(), dto.getDouble3(), dto.getDouble4(), dto.getDouble5(), dto.getDouble6(), dto.getDouble7(),
				dto.getDouble8(), dto.getDouble9(), dto.getDouble10() };
		for (int i = 0; i < doubles.length; i++)
			if (doubles[i] != null)
				setDoubleValue(rt, i + 1, doubles[i]);
		// Unlike the number and double slots, the date slots have no null check; every value goes
		// through toDateTime as it is.
		rt.setDateValue1(toDateTime(dto.getLongDate1()));
		rt.setDateValue2(toDateTime(dto.getLongDate2()));
		rt.setDateValue3(toDateTime(dto.getLongDate3()));
		rt.setDateValue4(toDateTime(dto.getLongDate4()));
		rt.setDateValue5(toDateTime(dto.getLongDate5()));
		rt.setStringValue1(dto.getString1());
		rt.setStringValue2(dto.getString2());
		rt.setStringValue3(dto.getString3());
		rt.setStringValue4(dto.getString4());
		rt.setStringValue5(dto.getString5());
		rt.setStringValue6(dto.getString6());
		rt.setStringValue7(dto.getString7());
		rt.setStringValue8(dto.getString8());
		rt.setStringValue9(dto.getString9());
		rt.setStringValue10(dto.getString10());
		// Decoding invalid Base64 throws IllegalArgumentException, which fails only this
		// transaction in storeTransactions.
		if (dto.getImageSignature() != null)
			rt.setSignatureImage(Base64.getDecoder().decode(dto.getImageSignature()));
		return rt;
	}

	/** Stores each uploaded transaction as a route transaction; one that fails is logged and skipped. The stored ones. */
	protected List<RouteTransaction> storeTransactions(List<TransactionDTO> transactions, String kind)
	{
		List<RouteTransaction> stored = new ArrayList<>();
		// A null or empty list logs a level-1 message and returns an empty list.
		if (transactions == null || transactions.isEmpty())
		{
			writeMessage("No " + kind + " transactions found to import!", 1);
			return stored;
		}
		writeMessage("Start storing " + kind + " transactions", 2);
		for (TransactionDTO dto : transactions)
		{
			try
			{
				RouteTransaction rt = toRouteTransaction(dto);
				// The ID returned by create is set on the object, so callers receive stored
				// transactions with their IDs.
				rt.setID(pdRouteTransaction.create(rt));
				stored.add(rt);
			}
			catch (Exception e)
			{
				writeError("Error while storing " + kind + " transaction of type " + dto.getType() + " with device id " + dto.getTransactionDtoID(), e);
			}
		}
		writeMessage("End storing " + kind + " transactions", 2);
		return stored;
	}

	/**
	 * Converts a device timestamp using the RA mobile app code and the connected app's version.
	 */
	protected LocalDateTime toDateTime(Long value)
	{
		return ABSMobileUtils.fromLongToLocalDateTimeForMobile(value, MobileAppCode.RA, getRAVersion());
	}

	/**
	 * Indexes 1 to 9 pick the matching setter, and every other index, including 10, falls to slot
	 * 10. The caller only passes 1 to 10.
	 */
	private static void setNumberValue(RouteTransaction rt, int index, long value)
	{
		switch (index)
		{
			case 1: rt.setNumberValue1(value); break;
			case 2: rt.setNumberValue2(value); break;
			case 3: rt.setNumberValue3(value); break;
			case 4: rt.setNumberValue4(value); break;
			case 5: rt.setNumberValue5(value); break;
			case 6: rt.setNumberValue6(value); break;
			case 7: rt.setNumberValue7(value); break;
			case 8: rt.setNumberValue8(value); break;
			case 9: rt.setNumberValue9(value); break;
			default: rt.setNumberValue10(value); break;
		}
	}

	/**
	 * Works like setNumberValue, but for the ten double slots.
	 */
	private static void setDoubleValue(RouteTransaction rt, int index, double value)
	{
		switch (index)
		{
			case 1: rt.setDoubleValue1(value); break;
			case 2: rt.setDoubleValue2(value); break;
			case 3: rt.setDoubleValue3(value); break;
			case 4: rt.setDoubleValue4(value); break;
			case 5: rt.setDoubleValue5(value); break;
			case 6: rt.setDoubleValue6(value); break;
			case 7: rt.setDoubleValue7(value); break;
			case 8: rt.setDoubleValue8(value); break;
			case 9: rt.setDoubleValue9(value); break;
			default: rt.setDoubleValue10(value); break;
		}
	}
}
