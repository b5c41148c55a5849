package obvatia.dal;

import java.util.Properties;

import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.jdbc.LabelableConnection;

/**
 * Lets the pool pick a connection by its labels: one carrying exactly the requested labels costs
 * nothing, any other is usable after the requested labels are applied to it.
 */
public class ABSConnectionLabelingCallback implements ConnectionLabelingCallback
{
	@Override
	public int cost(Properties requestedLabels, Properties currentLabels)
	{
		// With no labels requested, only an unlabelled connection is an exact match.
		if ( requestedLabels == null || requestedLabels.isEmpty() )
			return currentLabels == null || currentLabels.isEmpty() ? 0 : 1;
		// Properties.equals compares all entries, so a connection with extra labels costs 1.
		return requestedLabels.equals(currentLabels) ? 0 : 1;
	}

	@Override
	public boolean configure(Properties requestedLabels, Object connection)
	{
		try
		{
			LabelableConnection con = (LabelableConnection) connection;
			if ( requestedLabels != null )
				for ( String key : requestedLabels.stringPropertyNames())
					con.applyConnectionLabel(key, requestedLabels.getProperty(key));
			return true;
		}
		catch ( Exception e)
		{
			// Any failure, a connection that is not labelable included, reports to the pool that
			// it could not be configured.
			return false;
		}
	}
}
