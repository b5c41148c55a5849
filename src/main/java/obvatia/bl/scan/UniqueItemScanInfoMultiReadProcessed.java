package obvatia.bl.scan;

/** A multi-read item after its scan was processed: null message for success, else the error. */
public class UniqueItemScanInfoMultiReadProcessed extends UniqueItemScanInfoMultiRead
{
	private static final long serialVersionUID = 1L;

	private String processingMessage;

	public UniqueItemScanInfoMultiReadProcessed()
	{
		super();
	}

	public UniqueItemScanInfoMultiReadProcessed(long id)
	{
		super(id);
	}

	/** The processed item for the read item, with the message of its processing. */
	public static UniqueItemScanInfoMultiReadProcessed createNewUniqueItemScanInfoMultiReadProcessed(UniqueItemScanInfoMultiRead item,
			String processingMessage)
	{
		// Only the id and timestamp of the read item are carried over.
		UniqueItemScanInfoMultiReadProcessed processed = new UniqueItemScanInfoMultiReadProcessed(item.getId());
		processed.setTimestamp(item.getTimestamp());
		processed.setProcessingMessage(processingMessage);
		return processed;
	}

	public String getProcessingMessage()
	{
		return processingMessage;
	}

	public void setProcessingMessage(String processingMessage)
	{
		this.processingMessage = processingMessage;
	}

	public boolean isProcessedWithoutError()
	{
		// An empty message still counts as an error; only null means success.
		return processingMessage == null;
	}
}
