package obvatia.dto.scan;

import java.io.Serializable;

public class DTOUniqueItemInfoForCorrection implements Serializable
{
	private static final long serialVersionUID = 1L;

}
