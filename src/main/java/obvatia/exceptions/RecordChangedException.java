package obvatia.exceptions;

import obvatia.bl.POUpdateInfo;

/**
 * The record was changed (or is locked) by another user since it was read: carries who changed
 * it and when.
 */
public class RecordChangedException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	private final POUpdateInfo poUpdateInfo;

	public RecordChangedException(POUpdateInfo poUpdateInfo)
	{
		this(poUpdateInfo, null);
	}

	public RecordChangedException(POUpdateInfo poUpdateInfo, String message)
	{
		// An explicit message wins; otherwise one is built from the update info. No original text
		// is kept, so getOriginalMessage answers null.
		super(message != null ? message : describe(poUpdateInfo), null);
		this.poUpdateInfo = poUpdateInfo;
	}

	public POUpdateInfo getPOUpdateInfo()
	{
		return poUpdateInfo;
	}

	private static String describe(POUpdateInfo info)
	{
		// Null info still gives a message, only without user and time.
		if (info == null)
			return "The record has been changed by another user.";
		return "The record has been changed by user " + info.getSystemUserID() + " at " + info.getTimestamp() + ".";
	}
}
