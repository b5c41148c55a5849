/* Stand-in for outside code that cannot be had here: a generated type of the Vertex O Series tax web service (types90), with the members the program calls only. */
package com.vertexinc.oseries.services.types90;


public class LoginType
{
	private String trustedId;

	public String getTrustedId()
	{
		return trustedId;
	}

	public void setTrustedId(String trustedId)
	{
		this.trustedId = trustedId;
	}
}
