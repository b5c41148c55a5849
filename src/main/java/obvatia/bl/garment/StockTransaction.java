/*
 * Holds one stock movement as a plain persistent value: the stock reservation per grade it belongs
 * to, when it happened, its reason and type, the source and target locations, the document it is
 * booked under, its valuation and its quantity. The fields are filled either all at once through
 * the full constructor or one by one through the setters. Each setter stores the value as given,
 * with no checks and no copy, and each getter returns it unchanged.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;
import java.sql.Date;
import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class StockTransaction extends PersistentObject implements Serializable
{
	/**
	 * Fixed serial version, so serialized instances stay compatible as long as the field set is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private long documentNumber;
	private long stockReservationPerGradeID;
	/**
	 * Calendar day of the movement; the time of day is held separately in transactionTimestamp.
	 */
	private java.sql.Date transactionDate;
	private long reasonCodeID;
	private long transactionTypeID;
	private boolean unique;
	private java.sql.Timestamp transactionTimestamp;
	private long fromStockRoomLocationID;
	private long toStockRoomLocationID;
	private int documentType;
	private String documentPrefix;
	/**
	 * The valuation method code and the calculation price are stored side by side; nothing here
	 * derives one from the other or from quantity.
	 */
	private int stockValuationMethod;
	private double calculationPrice;
	private String documentReference;
	private int quantity;

	/**
	 * Passes -1 as the id, the same value the full constructor uses for a transaction that has no
	 * id of its own yet.
	 */
	public StockTransaction()
	{
		super(-1);
	}

	/**
	 * Wraps a known id and leaves every other field at its Java default (0, false or null) until
	 * it is set or loaded.
	 */
	public StockTransaction(long id)
	{
		super(id);
	}

	/** A stock movement of the stock reservation per grade: quantity (negative out), from and/or to location (-1 none), document and valuation. */
	public StockTransaction(long stockReservationPerGradeID, java.sql.Date transactionDate, long reasonCodeID, long transactionTypeID,
			boolean unique, java.sql.Timestamp transactionTimestamp, long fromStockRoomLocationID, long toStockRoomLocationID,
			int documentType, long documentNumber, String documentPrefix, int stockValuationMethod, double calculationPrice,
			String documentReference, int quantity)
	{
		// A transaction built from values also starts at id -1, so it has no id until one is
		// assigned after storing.
		super(-1);
		this.stockReservationPerGradeID = stockReservationPerGradeID;
		this.transactionDate = transactionDate;
		this.reasonCodeID = reasonCodeID;
		this.transactionTypeID = transactionTypeID;
		this.unique = unique;
		this.transactionTimestamp = transactionTimestamp;
		this.fromStockRoomLocationID = fromStockRoomLocationID;
		this.toStockRoomLocationID = toStockRoomLocationID;
		this.documentType = documentType;
		this.documentNumber = documentNumber;
		this.documentPrefix = documentPrefix;
		this.stockValuationMethod = stockValuationMethod;
		this.calculationPrice = calculationPrice;
		this.documentReference = documentReference;
		this.quantity = quantity;
	}

	public void setDocumentNumber(long documentNumber)
	{
		this.documentNumber = documentNumber;
	}

	public long getDocumentNumber()
	{
		return documentNumber;
	}

	public long getStockReservationPerGradeID()
	{
		return stockReservationPerGradeID;
	}

	public void setStockReservationPerGradeID(long stockReservationPerGradeID)
	{
		this.stockReservationPerGradeID = stockReservationPerGradeID;
	}

	public Date getTransactionDate()
	{
		return transactionDate;
	}

	/**
	 * The parameter is java.sql.Date through the import, matching the field, so a plain
	 * java.util.Date is not accepted.
	 */
	public void setTransactionDate(Date transactionDate)
	{
		this.transactionDate = transactionDate;
	}

	public long getReasonCodeID()
	{
		return reasonCodeID;
	}

	public void setReasonCodeID(long reasonCodeID)
	{
		this.reasonCodeID = reasonCodeID;
	}

	public long getTransactionTypeID()
	{
		return transactionTypeID;
	}

	public void setTransactionTypeID(long transactionTypeID)
	{
		this.transactionTypeID = transactionTypeID;
	}

	public boolean isUnique()
	{
		return unique;
	}

	public void setUnique(boolean unique)
	{
		this.unique = unique;
	}

	public Timestamp getTransactionTimestamp()
	{
		return transactionTimestamp;
	}

	public void setTransactionTimestamp(Timestamp transactionTimestamp)
	{
		this.transactionTimestamp = transactionTimestamp;
	}

	public long getFromStockRoomLocationID()
	{
		return fromStockRoomLocationID;
	}

	public void setFromStockRoomLocationID(long fromStockRoomLocationID)
	{
		this.fromStockRoomLocationID = fromStockRoomLocationID;
	}

	public long getToStockRoomLocationID()
	{
		return toStockRoomLocationID;
	}

	public void setToStockRoomLocationID(long toStockRoomLocationID)
	{
		this.toStockRoomLocationID = toStockRoomLocationID;
	}

	public int getDocumentType()
	{
		return documentType;
	}

	public void setDocumentType(int documentType)
	{
		this.documentType = documentType;
	}

	public String getDocumentPrefix()
	{
		return documentPrefix;
	}

	public void setDocumentPrefix(String documentPrefix)
	{
		this.documentPrefix = documentPrefix;
	}

	public int getStockValuationMethod()
	{
		return stockValuationMethod;
	}

	public void setStockValuationMethod(int stockValuationMethod)
	{
		this.stockValuationMethod = stockValuationMethod;
	}

	public double getCalculationPrice()
	{
		return calculationPrice;
	}

	public void setCalculationPrice(double calculationPrice)
	{
		this.calculationPrice = calculationPrice;
	}

	public String getDocumentReference()
	{
		return documentReference;
	}

	public void setDocumentReference(String documentReference)
	{
		this.documentReference = documentReference;
	}

	public int getQuantity()
	{
		return quantity;
	}

	/**
	 * No sign or range check is made; the caller decides the sign of the movement.
	 */
	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}
}
