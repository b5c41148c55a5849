package obvatia.bl.webservices.ra;

import java.sql.Timestamp;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;

/**
 * Smart barcodes scanned on the route: a ten-digit ID code of a garment of a wearer inventory that
 * the server does not know yet becomes a unique item of that inventory, in circulation at the
 * wearer's customer.
 */
@Service
@Scope("prototype")
public class RAMobileSmartBarcodeHelper extends RouteAssistantMobileBasicWS
{
	/** transaction type of a garment returned on the route */
	private static final long GARMENT_RETURNED = 18L;

	/** The new unique item of the transaction's wearer inventory with the scanned code (not stored). */
	public UniqueItemNonPool createUniqueItemNonPool(RouteTransaction rt, TransactionDTO transaction, boolean inCirculation) throws ServerArchipelException
	{
		// The wearer inventory is loaded first because its employment, product, size and finishing
		// method are copied onto the new item below.
		WearerInventory wi = new WearerInventory(transaction.getWearerInvID());
		pdWearerInventory.load(wi);
		UniqueItemNonPool uinp = new UniqueItemNonPool();
		// The scanned ID code arrives in the first string value of the route transaction.
		uinp.setPrimaryID(rt.getStringValue1());
		uinp.setWearerInventory(wi);
		uinp.setWearerEmployment(wi.getWearerEmployment());
		uinp.setProduct(wi.getProduct());
		uinp.setSizeDefinition(wi.getSizeDefinition());
		uinp.setFinishingMethod(wi.getFinishingMethod());
		// The customer is set only when both the employment and its wearer exist. Otherwise the
		// new item has no customer.
		if (wi.getWearerEmployment() != null && wi.getWearerEmployment().getWearer() != null)
			uinp.setCustomer(wi.getWearerEmployment().getWearer().getCustomer());
		uinp.setPoolItem(0);
		uinp.setBusinessUnit(session.getCurrentBusinessUnit());
		// Status code "20" of group "UI" is used when the item is in circulation, and "10"
		// otherwise.
		uinp.setStatus(new Status(appServerCache.getStatusID("UI", inCirculation ? "20" : "10", session.getLocale())));
		// The device creation time dates both the status change and the last scan, so the item
		// carries the time of the scan, not of the import.
		Timestamp scanned = fromLongToTimestampForRA(transaction.getCreationTimestamp());
		uinp.setStatusChangeDate(scanned);
		uinp.setLastScanDate(scanned);
		return uinp;
	}

	/** The fixed info of the new item: issued on the scan day, of the customer's default grade. */
	public UniqueItemFixedInfo createUniqueItemFixedInfo(RouteTransaction rt, TransactionDTO transaction, UniqueItemNonPool uinp) throws ServerArchipelException
	{
		UniqueItemFixedInfo uifi = new UniqueItemFixedInfo();
		// The issue day is the date part of the first date value. When that value is absent,
		// today's server date is used.
		java.sql.Date day = rt.getDateValue1() != null ? java.sql.Date.valueOf(rt.getDateValue1().toLocalDate()) : new java.sql.Date(System.currentTimeMillis());
		uifi.setFirstIssueDate(day);
		uifi.setLastIssueDate(day);
		uifi.setNumberOfIssues(1);
		// The default grade depends on the product, size, customer and employment of the new item,
		// so createUniqueItemNonPool must have filled those first.
		uifi.setQualityGrade(obvatia.bl.garment.QualityGrade.determineDefaultGrade(uinp.getProduct().getID(), uinp.getSizeDefinition().getID(),
				uinp.getCustomer(), uinp.getWearerEmployment(), null));
		// A reason code ID of zero or below counts as absent, the same as null.
		if (transaction.getReasonCodeID() != null && transaction.getReasonCodeID() > 0)
			uifi.setReasonCode(new ReasonCode(transaction.getReasonCodeID()));
		return uifi;
	}

	/** Stores the return scan of the new item. */
	public void createScanForSmartBarcodeItem(RouteTransaction rt, TransactionDTO transaction, UniqueItemNonPool uinp) throws ServerArchipelException
	{
		// The scan and its transaction type both use type 18, the garment-returned type.
		Scan scan = uinp.makeScan(session.toUserSession(), GARMENT_RETURNED);
		scan.setTransactionType(new TransactionType(GARMENT_RETURNED));
		if (transaction.getReasonCodeID() != null && transaction.getReasonCodeID() > 0)
			scan.setReasonCode(new ReasonCode(transaction.getReasonCodeID()));
		pdScan.create(scan);
	}
}
