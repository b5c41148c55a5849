package obvatia.bl.billing;

/** The turnover group found for a key, or why none was found (message and line type), and whether the line is skipped. */
public class TurnoverGroupValue
{
	private final TurnoverGroup turnoverGroup;
	private final boolean skip;
	private final String lineType;
	private final String message;

	/**
	 * Char sequences are turned into Strings here, so a builder changed after the call does not
	 * alter the stored text. Null stays null.
	 */
	public TurnoverGroupValue(TurnoverGroup turnoverGroup, boolean skip, CharSequence lineType, CharSequence message)
	{
		this.turnoverGroup = turnoverGroup;
		this.skip = skip;
		this.lineType = lineType != null ? lineType.toString() : null;
		this.message = message != null ? message.toString() : null;
	}

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public boolean isSkip()
	{
		return skip;
	}

	public String getLineType()
	{
		return lineType;
	}

	public String getMessage()
	{
		return message;
	}
}
