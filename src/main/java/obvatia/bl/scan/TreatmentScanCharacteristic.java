/*
 * Serializable persistent characteristic that points back to the TreatmentScan it belongs to.
 */
package obvatia.bl.scan;

import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class TreatmentScanCharacteristic extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TreatmentScan treatmentScan;

	/**
	 * Calls the base no-argument constructor, whereas TreatmentScan's no-argument constructor
	 * passes -1.
	 */
	public TreatmentScanCharacteristic()
	{
	}

	public TreatmentScanCharacteristic(long id)
	{
		super(id);
	}

	public TreatmentScan getTreatmentScan()
	{
		return treatmentScan;
	}

	public void setTreatmentScan(TreatmentScan treatmentScan)
	{
		this.treatmentScan = treatmentScan;
	}

}
