package obvatia.bl.applicationaccess;

import java.sql.Date;

import obvatia.bl.PersistentObject;

/**
 * One row of the parameters of a report run (table REPORTPARAM): the rows of one run share its
 * id (REPORTPARAM_ID, given by ReportParamCreator) and the report joins them by that id; a row
 * carries its values (the main number, copy number, strings, numbers and dates).
 */
public class ReportParam extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Numbers left unset read as 0 and strings and dates as null, so a report cannot tell an unset
	 * number from a zero.
	 */
	private long numberValue;
	private int copyNumber;
	private String stringValue;
	private String stringValue1;
	private String stringValue2;
	private double number1Value;
	private double number3Value;
	private double number5Value;
	private double number6Value;
	private double number7Value;
	private double number9Value;
	private Date dateValue5;

	public ReportParam()
	{
		super();
	}

	/** a row with its main number value (e.g. the id of a document to report on) */
	public ReportParam(long numberValue)
	{
		this.numberValue = numberValue;
	}

	/**
	 * The one-argument constructor leaves the copy number at 0.
	 */
	public ReportParam(long numberValue, int copyNumber)
	{
		this.numberValue = numberValue;
		this.copyNumber = copyNumber;
	}

	/** with the language code of the report as the string value */
	public ReportParam(long numberValue, int copyNumber, String languageCode)
	{
		this.numberValue = numberValue;
		this.copyNumber = copyNumber;
		this.stringValue = languageCode;
	}

	public long getNumberValue()
	{
		return numberValue;
	}

	public void setNumberValue(long numberValue)
	{
		this.numberValue = numberValue;
	}

	public int getCopyNumber()
	{
		return copyNumber;
	}

	public void setCopyNumber(int copyNumber)
	{
		this.copyNumber = copyNumber;
	}

	public String getStringValue()
	{
		return stringValue;
	}

	public void setStringValue(String stringValue)
	{
		this.stringValue = stringValue;
	}

	public String getStringValue1()
	{
		return stringValue1;
	}

	public void setStringValue1(String stringValue1)
	{
		this.stringValue1 = stringValue1;
	}

	public String getStringValue2()
	{
		return stringValue2;
	}

	public void setStringValue2(String stringValue2)
	{
		this.stringValue2 = stringValue2;
	}

	public double getNumber1Value()
	{
		return number1Value;
	}

	public void setNumber1Value(double number1Value)
	{
		this.number1Value = number1Value;
	}

	public double getNumber3Value()
	{
		return number3Value;
	}

	public void setNumber3Value(double number3Value)
	{
		this.number3Value = number3Value;
	}

	public double getNumber5Value()
	{
		return number5Value;
	}

	public void setNumber5Value(double number5Value)
	{
		this.number5Value = number5Value;
	}

	public double getNumber6Value()
	{
		return number6Value;
	}

	public void setNumber6Value(double number6Value)
	{
		this.number6Value = number6Value;
	}

	public double getNumber7Value()
	{
		return number7Value;
	}

	public void setNumber7Value(double number7Value)
	{
		this.number7Value = number7Value;
	}

	public double getNumber9Value()
	{
		return number9Value;
	}

	public void setNumber9Value(double number9Value)
	{
		this.number9Value = number9Value;
	}

	public Date getDateValue5()
	{
		return dateValue5;
	}

	public void setDateValue5(Date dateValue5)
	{
		this.dateValue5 = dateValue5;
	}

	/**
	 * These four dates belong with dateValue5. Like it, they stay null unless set.
	 */
	private Date dateValue1;
	private Date dateValue2;
	private Date dateValue3;
	private Date dateValue4;

	/** the start of the first (most recent) aging period */
	public Date getDateValue1()
	{
		return dateValue1;
	}

	public void setDateValue1(Date dateValue1)
	{
		this.dateValue1 = dateValue1;
	}

	public Date getDateValue2()
	{
		return dateValue2;
	}

	public void setDateValue2(Date dateValue2)
	{
		this.dateValue2 = dateValue2;
	}

	public Date getDateValue3()
	{
		return dateValue3;
	}

	public void setDateValue3(Date dateValue3)
	{
		this.dateValue3 = dateValue3;
	}

	public Date getDateValue4()
	{
		return dateValue4;
	}

	public void setDateValue4(Date dateValue4)
	{
		this.dateValue4 = dateValue4;
	}
}
