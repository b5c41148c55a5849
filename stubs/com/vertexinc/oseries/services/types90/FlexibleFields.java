/* Stand-in for outside code that cannot be had here: a generated type of the Vertex O Series tax web service (types90), with the members the program calls only. */
package com.vertexinc.oseries.services.types90;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/** Free fields of a request line, passed through to the tax journal. */
public class FlexibleFields
{
	private List<FlexibleCodeField> flexibleCodeField;
	private List<FlexibleNumericField> flexibleNumericField;
	private List<FlexibleDateField> flexibleDateField;

	public List<FlexibleCodeField> getFlexibleCodeField()
	{
		if (flexibleCodeField == null)
			flexibleCodeField = new ArrayList<>();
		return flexibleCodeField;
	}

	public List<FlexibleNumericField> getFlexibleNumericField()
	{
		if (flexibleNumericField == null)
			flexibleNumericField = new ArrayList<>();
		return flexibleNumericField;
	}

	public List<FlexibleDateField> getFlexibleDateField()
	{
		if (flexibleDateField == null)
			flexibleDateField = new ArrayList<>();
		return flexibleDateField;
	}

	public static class FlexibleCodeField
	{
		private int fieldId;
		private String value;

		public int getFieldId()
		{
			return fieldId;
		}

		public void setFieldId(int fieldId)
		{
			this.fieldId = fieldId;
		}

		public String getValue()
		{
			return value;
		}

		public void setValue(String value)
		{
			this.value = value;
		}
	}

	public static class FlexibleNumericField
	{
		private int fieldId;
		private BigDecimal value;

		public int getFieldId()
		{
			return fieldId;
		}

		public void setFieldId(int fieldId)
		{
			this.fieldId = fieldId;
		}

		public BigDecimal getValue()
		{
			return value;
		}

		public void setValue(BigDecimal value)
		{
			this.value = value;
		}
	}

	public static class FlexibleDateField
	{
		private int fieldId;
		private XMLGregorianCalendar value;

		public int getFieldId()
		{
			return fieldId;
		}

		public void setFieldId(int fieldId)
		{
			this.fieldId = fieldId;
		}

		public XMLGregorianCalendar getValue()
		{
			return value;
		}

		public void setValue(XMLGregorianCalendar value)
		{
			this.value = value;
		}
	}
}
