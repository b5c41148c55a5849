/*
 * Bundles the data of one route stop for transfer: customer and contact details, delivery point,
 * navigation and GPS text, tax and payment settings, nested stop data and several lists. Each
 * field is a plain slot with a getter and setter and no checks, so a getter returns exactly what
 * was last set. Primitives start at 0 or false and object fields at null. Lists and the nested
 * StopDataDTO are stored and handed out by reference, so changes made through a getter's result
 * reach this stop.
 */
package obvatia.dto.ra;

import java.util.ArrayList;
import java.util.List;

/**
 * A stop of a route with its customer, delivery point, invoices and soil ticket lines as the route assistant gets it.
 */
public class StopDTO
{
	/**
	 * originalID and customerID are primitive longs, so an id that was never set reads as 0 rather
	 * than null.
	 */
	private long originalID;
	private int stopNumber;
	/**
	 * Kept as text beside the numeric stopNumber; neither is derived from the other.
	 */
	private String routeStopCode;
	private long customerID;
	private String customerName;
	private long customerNumber;
	/**
	 * Address parts are separate Strings with no formatting or joining here; a caller building one
	 * line must join them and skip nulls, for example when only customerAddress1 was set and
	 * customerAddress2 is null.
	 */
	private String customerAddress1;
	private String customerAddress2;
	private String customerCity;
	private String customerState;
	private String customerZipcode;
	private String contactPersonName;
	private String contactPersonPhone;
	private String contactPersonMobile;
	private long mobileAccessTemplateID;
	private long deliveryPointID;
	private String deliveryPointDesc;
	private String povBarcode;
	/**
	 * An int code stored without a range check.
	 */
	private int status;
	/**
	 * Held as text; this class does not parse it into days.
	 */
	private String routeDays;
	/**
	 * Coordinates are Strings, so no number parsing or range check happens here. Because the names
	 * start with two capitals, the JavaBeans naming rule keeps the property name as GPSWidth for
	 * the getter getGPSWidth.
	 */
	private String GPSWidth;
	private String GPSLength;
	private String deliveryInstructions;
	private String drivingInstructions;
	private String customerNavigationAddress;
	private String navigationHouseNr;
	private String navigationCountryCode;
	/**
	 * chargeForLoss is text while the two tax types are ints; none of them are checked here.
	 */
	private String chargeForLoss;
	private int lossChargeTaxType;
	private int damageChargeTaxType;
	/**
	 * Primitive boolean, so false covers both a false value and one that was never set.
	 */
	private boolean fullPaymentOnDelivery;
	private List<InvoiceDTO> invoiceList;
	private List<BusinessHoursDTO> businessHoursDTO;
	/**
	 * The wildcard type lets a list of any element type be stored, but readers get elements only
	 * as Object and cannot add to it except null.
	 */
	private List<?> transportItemsList;
	/**
	 * Declared as ArrayList rather than List, so the setter accepts only an ArrayList, and an
	 * immutable list such as one from List.of cannot be passed.
	 */
	private ArrayList<DeliveryNoteDTO> deliveryNoteList;
	private List<SoilTicketLineDTO> soilTicketLineList;
	/**
	 * Null until set; code reading payment data must check for null before calling its getters.
	 */
	private StopDataDTO stopData;
	private boolean blockUndeliverable;
	/**
	 * A primitive long, so a value that was never set reads as 0.
	 */
	private long nextCreditCardPayment;

	public long getOriginalID()
	{
		return originalID;
	}

	public void setOriginalID(long originalID)
	{
		this.originalID = originalID;
	}

	public int getStopNumber()
	{
		return stopNumber;
	}

	public void setStopNumber(int stopNumber)
	{
		this.stopNumber = stopNumber;
	}

	public String getRouteStopCode()
	{
		return routeStopCode;
	}

	public void setRouteStopCode(String routeStopCode)
	{
		this.routeStopCode = routeStopCode;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getCustomerAddress1()
	{
		return customerAddress1;
	}

	public void setCustomerAddress1(String customerAddress1)
	{
		this.customerAddress1 = customerAddress1;
	}

	public String getCustomerAddress2()
	{
		return customerAddress2;
	}

	public void setCustomerAddress2(String customerAddress2)
	{
		this.customerAddress2 = customerAddress2;
	}

	public String getCustomerCity()
	{
		return customerCity;
	}

	public void setCustomerCity(String customerCity)
	{
		this.customerCity = customerCity;
	}

	public String getCustomerState()
	{
		return customerState;
	}

	public void setCustomerState(String customerState)
	{
		this.customerState = customerState;
	}

	public String getCustomerZipcode()
	{
		return customerZipcode;
	}

	public void setCustomerZipcode(String customerZipcode)
	{
		this.customerZipcode = customerZipcode;
	}

	public String getContactPersonName()
	{
		return contactPersonName;
	}

	public void setContactPersonName(String contactPersonName)
	{
		this.contactPersonName = contactPersonName;
	}

	public String getContactPersonPhone()
	{
		return contactPersonPhone;
	}

	public void setContactPersonPhone(String contactPersonPhone)
	{
		this.contactPersonPhone = contactPersonPhone;
	}

	public String getContactPersonMobile()
	{
		return contactPersonMobile;
	}

	public void setContactPersonMobile(String contactPersonMobile)
	{
		this.contactPersonMobile = contactPersonMobile;
	}

	public long getMobileAccessTemplateID()
	{
		return mobileAccessTemplateID;
	}

	public void setMobileAccessTemplateID(long mobileAccessTemplateID)
	{
		this.mobileAccessTemplateID = mobileAccessTemplateID;
	}

	public long getDeliveryPointID()
	{
		return deliveryPointID;
	}

	public void setDeliveryPointID(long deliveryPointID)
	{
		this.deliveryPointID = deliveryPointID;
	}

	public String getDeliveryPointDesc()
	{
		return deliveryPointDesc;
	}

	public void setDeliveryPointDesc(String deliveryPointDesc)
	{
		this.deliveryPointDesc = deliveryPointDesc;
	}

	public String getPovBarcode()
	{
		return povBarcode;
	}

	public void setPovBarcode(String povBarcode)
	{
		this.povBarcode = povBarcode;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getRouteDays()
	{
		return routeDays;
	}

	public void setRouteDays(String routeDays)
	{
		this.routeDays = routeDays;
	}

	public String getGPSWidth()
	{
		return GPSWidth;
	}

	public void setGPSWidth(String GPSWidth)
	{
		this.GPSWidth = GPSWidth;
	}

	public String getGPSLength()
	{
		return GPSLength;
	}

	public void setGPSLength(String GPSLength)
	{
		this.GPSLength = GPSLength;
	}

	public String getDeliveryInstructions()
	{
		return deliveryInstructions;
	}

	public void setDeliveryInstructions(String deliveryInstructions)
	{
		this.deliveryInstructions = deliveryInstructions;
	}

	public String getDrivingInstructions()
	{
		return drivingInstructions;
	}

	public void setDrivingInstructions(String drivingInstructions)
	{
		this.drivingInstructions = drivingInstructions;
	}

	public String getCustomerNavigationAddress()
	{
		return customerNavigationAddress;
	}

	public void setCustomerNavigationAddress(String customerNavigationAddress)
	{
		this.customerNavigationAddress = customerNavigationAddress;
	}

	public String getNavigationHouseNr()
	{
		return navigationHouseNr;
	}

	public void setNavigationHouseNr(String navigationHouseNr)
	{
		this.navigationHouseNr = navigationHouseNr;
	}

	public String getNavigationCountryCode()
	{
		return navigationCountryCode;
	}

	public void setNavigationCountryCode(String navigationCountryCode)
	{
		this.navigationCountryCode = navigationCountryCode;
	}

	public String getChargeForLoss()
	{
		return chargeForLoss;
	}

	public void setChargeForLoss(String chargeForLoss)
	{
		this.chargeForLoss = chargeForLoss;
	}

	public int getLossChargeTaxType()
	{
		return lossChargeTaxType;
	}

	public void setLossChargeTaxType(int lossChargeTaxType)
	{
		this.lossChargeTaxType = lossChargeTaxType;
	}

	public int getDamageChargeTaxType()
	{
		return damageChargeTaxType;
	}

	public void setDamageChargeTaxType(int damageChargeTaxType)
	{
		this.damageChargeTaxType = damageChargeTaxType;
	}

	public boolean isFullPaymentOnDelivery()
	{
		return fullPaymentOnDelivery;
	}

	public void setFullPaymentOnDelivery(boolean fullPaymentOnDelivery)
	{
		this.fullPaymentOnDelivery = fullPaymentOnDelivery;
	}

	public List<InvoiceDTO> getInvoiceList()
	{
		return invoiceList;
	}

	/**
	 * Stores the caller's list reference as is; the invoice list is neither copied nor checked for
	 * null.
	 */
	public void setInvoiceList(List<InvoiceDTO> invoiceList)
	{
		this.invoiceList = invoiceList;
	}

	public List<BusinessHoursDTO> getBusinessHoursDTO()
	{
		return businessHoursDTO;
	}

	public void setBusinessHoursDTO(List<BusinessHoursDTO> businessHoursDTO)
	{
		this.businessHoursDTO = businessHoursDTO;
	}

	/**
	 * Returns the stored reference as is, typed List<?>, so callers must cast elements to use
	 * them.
	 */
	public List<?> getTransportItemsList()
	{
		return transportItemsList;
	}

	public void setTransportItemsList(List<?> transportItemsList)
	{
		this.transportItemsList = transportItemsList;
	}

	public ArrayList<DeliveryNoteDTO> getDeliveryNoteList()
	{
		return deliveryNoteList;
	}

	/**
	 * Keeps the caller's ArrayList itself, not a copy.
	 */
	public void setDeliveryNoteList(ArrayList<DeliveryNoteDTO> deliveryNoteList)
	{
		this.deliveryNoteList = deliveryNoteList;
	}

	public List<SoilTicketLineDTO> getSoilTicketLineList()
	{
		return soilTicketLineList;
	}

	public void setSoilTicketLineList(List<SoilTicketLineDTO> soilTicketLineList)
	{
		this.soilTicketLineList = soilTicketLineList;
	}

	public StopDataDTO getStopData()
	{
		return stopData;
	}

	/**
	 * Replaces the nested object reference; passing null removes the stop data.
	 */
	public void setStopData(StopDataDTO stopData)
	{
		this.stopData = stopData;
	}

	public boolean isBlockUndeliverable()
	{
		return blockUndeliverable;
	}

	public void setBlockUndeliverable(boolean blockUndeliverable)
	{
		this.blockUndeliverable = blockUndeliverable;
	}

	public long getNextCreditCardPayment()
	{
		return nextCreditCardPayment;
	}

	public void setNextCreditCardPayment(long nextCreditCardPayment)
	{
		this.nextCreditCardPayment = nextCreditCardPayment;
	}
}
