/*
 * Holds POEmailEntity, a value carrier for one document to be e-mailed. It keeps the document's id
 * and number, the customer and contact person it belongs to, the address, and whether to send.
 */
package obvatia.bl.applicationaccess;

/** Sending of documents to customers by e-mail. */
public class SendReportsByEmail
{
	/** A document (packing note, stop, ...) to send by e-mail, with its customer and contact person. */
	public static class POEmailEntity
	{
		private long id;
		private long number;
		private long customerNumber;
		private String customerName;
		private long contactPersonNumber;
		private String contactPersonName;
		private String email;
		private boolean sendEmail;
		private int origin;
		/**
		 * routeControlID and customerID are not constructor arguments, so they read 0 until their
		 * setters are called.
		 */
		private long routeControlID;
		private long customerID;

		/**
		 * Every other field is fixed here. No value is checked, so null names or a null address
		 * pass through as given.
		 */
		public POEmailEntity(long id, long number, long customerNumber, String customerName, long contactPersonNumber, String contactPersonName, String email, boolean sendEmail, int origin)
		{
			this.id = id;
			this.number = number;
			this.customerNumber = customerNumber;
			this.customerName = customerName;
			this.contactPersonNumber = contactPersonNumber;
			this.contactPersonName = contactPersonName;
			this.email = email;
			this.sendEmail = sendEmail;
			this.origin = origin;
		}

		public long getID()
		{
			return id;
		}

		public long getNumber()
		{
			return number;
		}

		public long getCustomerNumber()
		{
			return customerNumber;
		}

		public String getCustomerName()
		{
			return customerName;
		}

		public long getContactPersonNumber()
		{
			return contactPersonNumber;
		}

		public String getContactPersonName()
		{
			return contactPersonName;
		}

		public String getEmail()
		{
			return email;
		}

		public boolean isSendEmail()
		{
			return sendEmail;
		}

		public int getOrigin()
		{
			return origin;
		}

		public long getRouteControlID()
		{
			return routeControlID;
		}

		public void setRouteControlID(long routeControlID)
		{
			this.routeControlID = routeControlID;
		}

		public long getCustomerID()
		{
			return customerID;
		}

		public void setCustomerID(long customerID)
		{
			this.customerID = customerID;
		}
	}
}
