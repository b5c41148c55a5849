/* Stand-in for outside code that cannot be had here: a generated type of the FreedomPay Freeway card gateway web service, with the members the program calls only. */
package com.freedompay.types;

public class CCCaptureService
{
	private String run;

	public String getRun()
	{
		return run;
	}

	public void setRun(String run)
	{
		this.run = run;
	}
}
