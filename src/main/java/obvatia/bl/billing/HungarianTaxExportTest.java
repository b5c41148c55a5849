package obvatia.bl.billing;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.PlantTaxExportSettings;

/**
 * Tests the token request of a plant's settings with the Hungarian tax authority's online invoice
 * system. That system cannot be reached from here, so, like the other outside services' stand-ins,
 * the request is answered as refused.
 */
@Service
public class HungarianTaxExportTest implements MethodObject
{
	/**
	 * Every answer of testToken ends with this text, so a token test never reports success.
	 */
	public static final String TOKEN_REFUSED = "Token request refused: the online invoice system of the tax authority is not reachable";

	public String testToken(PlantTaxExportSettings taxSettings)
	{
		// Null settings give only the refusal text. Settings with ID 7 give "Settings 7: "
		// followed by the refusal.
		return (taxSettings != null ? "Settings " + taxSettings.getID() + ": " : "") + TOKEN_REFUSED;
	}
}
