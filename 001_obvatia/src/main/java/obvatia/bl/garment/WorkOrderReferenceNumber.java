package obvatia.bl.garment;

import java.io.Serializable;

public class WorkOrderReferenceNumber implements Serializable
{
	private static final long serialVersionUID = 1L;

}
