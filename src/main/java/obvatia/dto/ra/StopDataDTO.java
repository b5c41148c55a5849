/*
 * Holds one stop's payment, aging, last payment and customer settings as independent fields with
 * getters and setters and no checks or derived values. Primitive fields start at 0 or false, the
 * two Strings at null, and deliveryNote at null.
 */
package obvatia.dto.ra;

/**
 * The payment and customer data of a stop as the route assistant gets it.
 */
public class StopDataDTO
{
	/**
	 * Neither amount is derived from the other or from the aging buckets; each is stored as set.
	 */
	private double payThisAmount;
	private double totalCashCollected;
	private boolean signatureRequired;
	private boolean onSiteSoilScanAllowed;
	/**
	 * An int code with no range check here.
	 */
	private int paymentMethod;
	/**
	 * Five separate aging buckets; no total is kept, so a caller wanting one sums them, for
	 * example 100.0 + 50.0 + 0 + 0 + 0 = 150.0.
	 */
	private double agingCurent;
	private double aging30;
	private double aging60;
	private double aging90;
	private double aging120;
	private double openCredit;
	/**
	 * A primitive long with no unit or conversion applied here; when never set it reads as 0.
	 */
	private long lastPaymentDate;
	private String lastPaymentNumber;
	private double lastPaymentAmount;
	/**
	 * Like the other primitive boolean flags here, it reads false when never set.
	 */
	private boolean lockerManagement;
	private String customerRanking;
	private boolean emergency;
	/**
	 * An int code stored as given.
	 */
	private int stopType;
	/**
	 * A Boolean, not boolean, so besides true and false it can be null when never set; unboxing it
	 * into a boolean while it is null throws NullPointerException.
	 */
	private Boolean deliveryNote;
	private boolean satisfactionSurvey;

	public double getPayThisAmount()
	{
		return payThisAmount;
	}

	public void setPayThisAmount(double payThisAmount)
	{
		this.payThisAmount = payThisAmount;
	}

	public double getTotalCashCollected()
	{
		return totalCashCollected;
	}

	public void setTotalCashCollected(double totalCashCollected)
	{
		this.totalCashCollected = totalCashCollected;
	}

	public boolean isSignatureRequired()
	{
		return signatureRequired;
	}

	public void setSignatureRequired(boolean signatureRequired)
	{
		this.signatureRequired = signatureRequired;
	}

	public boolean isOnSiteSoilScanAllowed()
	{
		return onSiteSoilScanAllowed;
	}

	public void setOnSiteSoilScanAllowed(boolean onSiteSoilScanAllowed)
	{
		this.onSiteSoilScanAllowed = onSiteSoilScanAllowed;
	}

	public int getPaymentMethod()
	{
		return paymentMethod;
	}

	public void setPaymentMethod(int paymentMethod)
	{
		this.paymentMethod = paymentMethod;
	}

	public double getAgingCurent()
	{
		return agingCurent;
	}

	public void setAgingCurent(double agingCurent)
	{
		this.agingCurent = agingCurent;
	}

	public double getAging30()
	{
		return aging30;
	}

	public void setAging30(double aging30)
	{
		this.aging30 = aging30;
	}

	public double getAging60()
	{
		return aging60;
	}

	public void setAging60(double aging60)
	{
		this.aging60 = aging60;
	}

	public double getAging90()
	{
		return aging90;
	}

	public void setAging90(double aging90)
	{
		this.aging90 = aging90;
	}

	public double getAging120()
	{
		return aging120;
	}

	public void setAging120(double aging120)
	{
		this.aging120 = aging120;
	}

	public double getOpenCredit()
	{
		return openCredit;
	}

	public void setOpenCredit(double openCredit)
	{
		this.openCredit = openCredit;
	}

	public long getLastPaymentDate()
	{
		return lastPaymentDate;
	}

	public void setLastPaymentDate(long lastPaymentDate)
	{
		this.lastPaymentDate = lastPaymentDate;
	}

	public String getLastPaymentNumber()
	{
		return lastPaymentNumber;
	}

	public void setLastPaymentNumber(String lastPaymentNumber)
	{
		this.lastPaymentNumber = lastPaymentNumber;
	}

	public double getLastPaymentAmount()
	{
		return lastPaymentAmount;
	}

	public void setLastPaymentAmount(double lastPaymentAmount)
	{
		this.lastPaymentAmount = lastPaymentAmount;
	}

	public boolean isLockerManagement()
	{
		return lockerManagement;
	}

	public void setLockerManagement(boolean lockerManagement)
	{
		this.lockerManagement = lockerManagement;
	}

	public String getCustomerRanking()
	{
		return customerRanking;
	}

	public void setCustomerRanking(String customerRanking)
	{
		this.customerRanking = customerRanking;
	}

	public boolean isEmergency()
	{
		return emergency;
	}

	public void setEmergency(boolean emergency)
	{
		this.emergency = emergency;
	}

	public int getStopType()
	{
		return stopType;
	}

	public void setStopType(int stopType)
	{
		this.stopType = stopType;
	}

	/**
	 * Uses the get prefix, as the JavaBeans is prefix is only for primitive boolean; the result
	 * can be null.
	 */
	public Boolean getDeliveryNote()
	{
		return deliveryNote;
	}

	/**
	 * Accepts null, which puts deliveryNote back to its unset state.
	 */
	public void setdeliveryNote(Boolean deliveryNote)
	{
		this.deliveryNote = deliveryNote;
	}

	public boolean isSatisfactionSurvey()
	{
		return satisfactionSurvey;
	}

	public void setSatisfactionSurvey(boolean satisfactionSurvey)
	{
		this.satisfactionSurvey = satisfactionSurvey;
	}
}
