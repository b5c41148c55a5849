package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class OrderPriority extends PersistentObject
{

	public OrderPriority()
	{
		super(-1);
	}

	public OrderPriority(long id)
	{
		super(id);
	}

	/** The kinds of orders priorities are defined for; the value is the kind as stored. */
	public enum OrderType
	{
		/**
		 * 1 is the stored value for work orders; read it with getValue, not ordinal, which is 0.
		 */
		WORKORDER(1);

		private final long value;

		OrderType(long value)
		{
			this.value = value;
		}

		public long getValue()
		{
			return value;
		}
	}
}
