package obvatia.bl.scan;

import java.io.Serializable;

public class TreatmentScanCharacteristic implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TreatmentScan treatmentScan;

	public void setTreatmentScan(TreatmentScan treatmentScan)
	{
		this.treatmentScan = treatmentScan;
	}

}
