/*
 * Gathers what the monitor displays for one unattended UHF workstation: the Workstation, its
 * reader status, the minutes since the last scan, the scan graph values, the concentrator host and
 * HTTP port, and whether the workstation is reachable from central. Setters store the given
 * objects and the list as references, and getters return them, so caller and DTO share the same
 * list. Object fields start null, numbers 0 and the flag false.
 */
package obvatia.dto.uhf;

import java.util.List;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.uhf.UHFReaderStatus;

/**
 * An unattended UHF workstation as the monitor shows it: reader status, minutes since the last scan, scan graph
 * and its concentrator.
 */
public class MonitorWorkstationDTO
{
	private Workstation workstation;
	private UHFReaderStatus uhfStatus;
	/**
	 * Stays 0 until set, and the setter accepts any int.
	 */
	private int numberOfMinutesLastScanned;
	private List<ReaderViewWorkstationGraphValueDTO> scanGraphValues;
	/**
	 * Host name and port together address the concentrator. The port is 0 until set, and no range
	 * check is done here.
	 */
	private String concentratorHostName;
	private int concentratorHTTPPort;
	/**
	 * Starts false until set.
	 */
	private boolean accessibleFromCentral;

	public Workstation getWorkstation()
	{
		return workstation;
	}

	public void setWorkstation(Workstation workstation)
	{
		this.workstation = workstation;
	}

	public UHFReaderStatus getUhfStatus()
	{
		return uhfStatus;
	}

	public void setUhfStatus(UHFReaderStatus uhfStatus)
	{
		this.uhfStatus = uhfStatus;
	}

	public int getNumberOfMinutesLastScanned()
	{
		return numberOfMinutesLastScanned;
	}

	public void setNumberOfMinutesLastScanned(int numberOfMinutesLastScanned)
	{
		this.numberOfMinutesLastScanned = numberOfMinutesLastScanned;
	}

	public List<ReaderViewWorkstationGraphValueDTO> getScanGraphValues()
	{
		return scanGraphValues;
	}

	public void setScanGraphValues(List<ReaderViewWorkstationGraphValueDTO> scanGraphValues)
	{
		this.scanGraphValues = scanGraphValues;
	}

	public String getConcentratorHostName()
	{
		return concentratorHostName;
	}

	public void setConcentratorHostName(String concentratorHostName)
	{
		this.concentratorHostName = concentratorHostName;
	}

	public int getConcentratorHTTPPort()
	{
		return concentratorHTTPPort;
	}

	public void setConcentratorHTTPPort(int concentratorHTTPPort)
	{
		this.concentratorHTTPPort = concentratorHTTPPort;
	}

	public boolean isAccessibleFromCentral()
	{
		return accessibleFromCentral;
	}

	public void setAccessibleFromCentral(boolean accessibleFromCentral)
	{
		this.accessibleFromCentral = accessibleFromCentral;
	}
}
