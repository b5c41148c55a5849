package obvatia.bl.customer;

/**
 * Company short names of the installations that have their own rules.
 */
public enum CustomerCode
{
	AMM, AUS, BDE, BNL, CLO, CUS, ECL, ELI, HPL, HUE, LSS, LST, LTS, MAL, PCO, RRA, SMG, SWL, UND, VEN, WMU;

	/**
	 * The company short name this constant stands for.
	 */
	public String getCode()
	{
		// Renaming a constant changes the code it returns, since name() is used.
		return name();
	}
}
