/* Stand-in for outside code that cannot be had here: a generated type of the Vertex O Series tax web service (types90), with the members the program calls only. */
package com.vertexinc.oseries.services.types90;

/** The level of a taxing jurisdiction. */
public enum JurisdictionLevelCodeType
{
	APO,
	CITY,
	COUNTRY,
	COUNTY,
	FPO,
	PARISH,
	PROVINCE,
	STATE,
	TERRITORY
}
