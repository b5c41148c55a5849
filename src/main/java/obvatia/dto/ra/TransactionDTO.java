/*
 * Carries one transaction as generic numbered slots for doubles, longs, date longs and strings,
 * plus ids for route, stop, invoice, wearer, reason code and customer, a type and a status. The
 * class fixes no meaning for any slot: each getter returns exactly what the matching setter
 * stored. Object fields start null, while creationSystemUserID and transactionDtoID are primitive
 * longs and status a primitive int, so those three start at 0. Not every field has both accessors:
 * status can only be set, and image1, imageSignature and invoiceLineDtoID can only be read.
 */
package obvatia.dto.ra;

public class TransactionDTO
{
	/**
	 * Primitive long, so a creator id that was never set reads as 0, unlike creationTimestamp,
	 * which stays null.
	 */
	private long creationSystemUserID;
	private Long creationTimestamp;
	/**
	 * Wrapper Long: reading it into a long when no value was set throws NullPointerException on
	 * unboxing, so check for null first.
	 */
	private Long customerID;
	/**
	 * Eighteen numbered Double slots, declared in text order (double1, double10 to double18, then
	 * double2 onward) rather than numeric order; each is independent and null until set.
	 */
	private Double double1;
	private Double double10;
	private Double double11;
	private Double double12;
	private Double double13;
	private Double double14;
	private Double double15;
	private Double double16;
	private Double double17;
	private Double double18;
	private Double double2;
	private Double double3;
	private Double double4;
	private Double double5;
	private Double double6;
	private Double double7;
	private Double double8;
	private Double double9;
	/**
	 * Neither image1 nor imageSignature has a setter in this class, so on an instance built with
	 * the no-argument constructor both getters return null.
	 */
	private byte[] image1;
	private String imageSignature;
	/**
	 * invoiceLineDtoID has a getter but no setter here, so code using only this class's methods
	 * always reads null from it; invoiceID and invoiceLineID do have setters.
	 */
	private Long invoiceID;
	private Long invoiceLineDtoID;
	private Long invoiceLineID;
	/**
	 * Sixteen numbered Long slots, null until set; this class fixes no meaning for any of them.
	 */
	private Long long1;
	private Long long10;
	private Long long11;
	private Long long12;
	private Long long13;
	private Long long14;
	private Long long15;
	private Long long16;
	private Long long2;
	private Long long3;
	private Long long4;
	private Long long5;
	private Long long6;
	private Long long7;
	private Long long8;
	private Long long9;
	/**
	 * Five Long date slots with no unit or conversion applied here; null means not set.
	 */
	private Long longDate1;
	private Long longDate2;
	private Long longDate3;
	private Long longDate4;
	private Long longDate5;
	private Long reasonCodeID;
	private Long routeID;
	/**
	 * stopDtoID and stopID are separate fields with separate setters; setting one never fills the
	 * other.
	 */
	private Long stopDtoID;
	private Long stopID;
	/**
	 * Ten numbered String slots, null until set.
	 */
	private String string1;
	private String string10;
	private String string2;
	private String string3;
	private String string4;
	private String string5;
	private String string6;
	private String string7;
	private String string8;
	private String string9;
	/**
	 * Primitive long, so a value that was never set reads as 0 rather than null.
	 */
	private long transactionDtoID;
	/**
	 * Integer, so it may be null; comparing two Integer values with == compares references, so use
	 * equals or an unboxed int after a null check.
	 */
	private Integer type;
	private Long wearerID;
	private Long wearerInvID;
	/**
	 * status has a setter but no getter in this class, so nothing here reads it back.
	 */
	private int status;

	/**
	 * Leaves every field at its default: null for wrappers, Strings and image1, and 0 for the
	 * three primitives.
	 */
	public TransactionDTO()
	{
	}

	public long getCreationSystemUserID()
	{
		return creationSystemUserID;
	}

	public Long getCreationTimestamp()
	{
		return creationTimestamp;
	}

	public Long getCustomerID()
	{
		return customerID;
	}

	public Double getDouble1()
	{
		return double1;
	}

	public Double getDouble10()
	{
		return double10;
	}

	public Double getDouble11()
	{
		return double11;
	}

	public Double getDouble12()
	{
		return double12;
	}

	public Double getDouble13()
	{
		return double13;
	}

	public Double getDouble14()
	{
		return double14;
	}

	public Double getDouble15()
	{
		return double15;
	}

	public Double getDouble16()
	{
		return double16;
	}

	public Double getDouble17()
	{
		return double17;
	}

	public Double getDouble18()
	{
		return double18;
	}

	public Double getDouble2()
	{
		return double2;
	}

	public Double getDouble3()
	{
		return double3;
	}

	public Double getDouble4()
	{
		return double4;
	}

	public Double getDouble5()
	{
		return double5;
	}

	public Double getDouble6()
	{
		return double6;
	}

	public Double getDouble7()
	{
		return double7;
	}

	public Double getDouble8()
	{
		return double8;
	}

	public Double getDouble9()
	{
		return double9;
	}

	/**
	 * Returns the stored array itself, so changing its bytes changes what this DTO holds.
	 */
	public byte[] getImage1()
	{
		return image1;
	}

	public String getImageSignature()
	{
		return imageSignature;
	}

	public Long getInvoiceID()
	{
		return invoiceID;
	}

	public Long getInvoiceLineDtoID()
	{
		return invoiceLineDtoID;
	}

	public Long getInvoiceLineID()
	{
		return invoiceLineID;
	}

	public Long getLong1()
	{
		return long1;
	}

	public Long getLong10()
	{
		return long10;
	}

	public Long getLong11()
	{
		return long11;
	}

	public Long getLong12()
	{
		return long12;
	}

	public Long getLong13()
	{
		return long13;
	}

	public Long getLong14()
	{
		return long14;
	}

	public Long getLong15()
	{
		return long15;
	}

	public Long getLong16()
	{
		return long16;
	}

	public Long getLong2()
	{
		return long2;
	}

	public Long getLong3()
	{
		return long3;
	}

	public Long getLong4()
	{
		return long4;
	}

	public Long getLong5()
	{
		return long5;
	}

	public Long getLong6()
	{
		return long6;
	}

	public Long getLong7()
	{
		return long7;
	}

	public Long getLong8()
	{
		return long8;
	}

	public Long getLong9()
	{
		return long9;
	}

	public Long getLongDate1()
	{
		return longDate1;
	}

	public Long getLongDate2()
	{
		return longDate2;
	}

	public Long getLongDate3()
	{
		return longDate3;
	}

	public Long getLongDate4()
	{
		return longDate4;
	}

	public Long getLongDate5()
	{
		return longDate5;
	}

	public Long getReasonCodeID()
	{
		return reasonCodeID;
	}

	public Long getRouteID()
	{
		return routeID;
	}

	/**
	 * Accepts null, which clears the route id.
	 */
	public void setRouteID(Long routeID)
	{
		this.routeID = routeID;
	}

	public Long getStopDtoID()
	{
		return stopDtoID;
	}

	public void setStopDtoID(Long stopDtoID)
	{
		this.stopDtoID = stopDtoID;
	}

	public Long getStopID()
	{
		return stopID;
	}

	public String getString1()
	{
		return string1;
	}

	public String getString10()
	{
		return string10;
	}

	public String getString2()
	{
		return string2;
	}

	public String getString3()
	{
		return string3;
	}

	public String getString4()
	{
		return string4;
	}

	public String getString5()
	{
		return string5;
	}

	public String getString6()
	{
		return string6;
	}

	public String getString7()
	{
		return string7;
	}

	public String getString8()
	{
		return string8;
	}

	public String getString9()
	{
		return string9;
	}

	public long getTransactionDtoID()
	{
		return transactionDtoID;
	}

	public void setTransactionDtoID(long transactionDtoID)
	{
		this.transactionDtoID = transactionDtoID;
	}

	public Integer getType()
	{
		return type;
	}

	public Long getWearerID()
	{
		return wearerID;
	}

	public Long getWearerInvID()
	{
		return wearerInvID;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * Like the other slot setters, stores the value as given, null included; nothing checks which
	 * slots a given type uses.
	 */
	public void setLong1(Long long1)
	{
		this.long1 = long1;
	}

	public void setLong2(Long long2)
	{
		this.long2 = long2;
	}

	public void setLong3(Long long3)
	{
		this.long3 = long3;
	}

	public void setLong4(Long long4)
	{
		this.long4 = long4;
	}

	public void setLong5(Long long5)
	{
		this.long5 = long5;
	}

	public void setLong6(Long long6)
	{
		this.long6 = long6;
	}

	public void setLong7(Long long7)
	{
		this.long7 = long7;
	}

	public void setLong8(Long long8)
	{
		this.long8 = long8;
	}

	public void setLong9(Long long9)
	{
		this.long9 = long9;
	}

	public void setLong10(Long long10)
	{
		this.long10 = long10;
	}

	public void setLong11(Long long11)
	{
		this.long11 = long11;
	}

	public void setLong12(Long long12)
	{
		this.long12 = long12;
	}

	public void setLong13(Long long13)
	{
		this.long13 = long13;
	}

	public void setLong14(Long long14)
	{
		this.long14 = long14;
	}

	public void setLong15(Long long15)
	{
		this.long15 = long15;
	}

	public void setLong16(Long long16)
	{
		this.long16 = long16;
	}

	public void setDouble1(Double double1)
	{
		this.double1 = double1;
	}

	public void setDouble2(Double double2)
	{
		this.double2 = double2;
	}

	public void setDouble3(Double double3)
	{
		this.double3 = double3;
	}

	public void setDouble4(Double double4)
	{
		this.double4 = double4;
	}

	public void setDouble5(Double double5)
	{
		this.double5 = double5;
	}

	public void setDouble6(Double double6)
	{
		this.double6 = double6;
	}

	public void setDouble7(Double double7)
	{
		this.double7 = double7;
	}

	public void setDouble8(Double double8)
	{
		this.double8 = double8;
	}

	public void setDouble9(Double double9)
	{
		this.double9 = double9;
	}

	public void setDouble10(Double double10)
	{
		this.double10 = double10;
	}

	public void setDouble11(Double double11)
	{
		this.double11 = double11;
	}

	public void setDouble12(Double double12)
	{
		this.double12 = double12;
	}

	public void setDouble13(Double double13)
	{
		this.double13 = double13;
	}

	public void setDouble14(Double double14)
	{
		this.double14 = double14;
	}

	public void setDouble15(Double double15)
	{
		this.double15 = double15;
	}

	public void setDouble16(Double double16)
	{
		this.double16 = double16;
	}

	public void setDouble17(Double double17)
	{
		this.double17 = double17;
	}

	public void setDouble18(Double double18)
	{
		this.double18 = double18;
	}

	public void setString1(String string1)
	{
		this.string1 = string1;
	}

	public void setString2(String string2)
	{
		this.string2 = string2;
	}

	public void setString3(String string3)
	{
		this.string3 = string3;
	}

	public void setString4(String string4)
	{
		this.string4 = string4;
	}

	public void setString5(String string5)
	{
		this.string5 = string5;
	}

	public void setString6(String string6)
	{
		this.string6 = string6;
	}

	public void setString7(String string7)
	{
		this.string7 = string7;
	}

	public void setString8(String string8)
	{
		this.string8 = string8;
	}

	public void setString9(String string9)
	{
		this.string9 = string9;
	}

	public void setString10(String string10)
	{
		this.string10 = string10;
	}

	public void setLongDate1(Long longDate1)
	{
		this.longDate1 = longDate1;
	}

	public void setLongDate2(Long longDate2)
	{
		this.longDate2 = longDate2;
	}

	public void setLongDate3(Long longDate3)
	{
		this.longDate3 = longDate3;
	}

	public void setLongDate4(Long longDate4)
	{
		this.longDate4 = longDate4;
	}

	public void setLongDate5(Long longDate5)
	{
		this.longDate5 = longDate5;
	}

	public void setInvoiceID(Long invoiceID)
	{
		this.invoiceID = invoiceID;
	}

	public void setInvoiceLineID(Long invoiceLineID)
	{
		this.invoiceLineID = invoiceLineID;
	}

	/**
	 * Sets only stopID; stopDtoID keeps its own value.
	 */
	public void setStopID(Long stopID)
	{
		this.stopID = stopID;
	}

	public void setWearerInvID(Long wearerInvID)
	{
		this.wearerInvID = wearerInvID;
	}

	public void setWearerID(Long wearerID)
	{
		this.wearerID = wearerID;
	}

	public void setReasonCodeID(Long reasonCodeID)
	{
		this.reasonCodeID = reasonCodeID;
	}

	public void setCustomerID(Long customerID)
	{
		this.customerID = customerID;
	}

	/**
	 * Accepts null, leaving the type unset.
	 */
	public void setType(Integer type)
	{
		this.type = type;
	}

	/**
	 * Takes a primitive long, so this id can never be null, unlike most ids set here.
	 */
	public void setCreationSystemUserID(long creationSystemUserID)
	{
		this.creationSystemUserID = creationSystemUserID;
	}

	/**
	 * Takes a Long, so a null timestamp is allowed.
	 */
	public void setCreationTimestamp(Long creationTimestamp)
	{
		this.creationTimestamp = creationTimestamp;
	}
}
