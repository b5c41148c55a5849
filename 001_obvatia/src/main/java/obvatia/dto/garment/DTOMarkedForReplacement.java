package obvatia.dto.garment;

import java.io.Serializable;

public class DTOMarkedForReplacement implements Serializable
{
	private static final long serialVersionUID = 1L;

}
