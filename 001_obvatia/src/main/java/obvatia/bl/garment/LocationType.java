package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class LocationType extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

}
