package obvatia.bl.garment;

import java.io.Serializable;

public class CustomerGarmentDispenser implements Serializable
{
	private static final long serialVersionUID = 1L;

}
