package obvatia.bl.applicationaccess;

/** What a new process log job is created for: the process or dialog that runs it. */
public class ContextAbsLogProcessJobCreation
{
	private final String name;
	private final long webServiceLogID;

	public ContextAbsLogProcessJobCreation(String name)
	{
		this.name = name;
		// -1 marks a job that is not made for a web service call.
		this.webServiceLogID = -1;
	}

	/** a job for the work a web service call (its log entry) asked for */
	public ContextAbsLogProcessJobCreation(long webServiceLogID)
	{
		// The name comes from the log entry ID; for example, 42 gives "WebServiceLog 42".
		this.name = "WebServiceLog " + webServiceLogID;
		this.webServiceLogID = webServiceLogID;
	}

	/** the web service call the job is for, or -1 */
	public long getWebServiceLogID()
	{
		return webServiceLogID;
	}

	public String getName()
	{
		return name;
	}
}
