package obvatia.bl.garment;

import java.io.Serializable;

public class LocationType implements Serializable
{
	private static final long serialVersionUID = 1L;

}
