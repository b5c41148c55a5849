package obvatia.dal.garment;

import obvatia.bl.garment.LabelLayout;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.Map;

/** Persistence delegate for LabelLayout. */
public interface IPDLabelLayout extends IPersistenceDelegate<LabelLayout>
{
	/** Loads the label layout of each id in the map, in one go, into the map's values. */
	void loadInfoMultiple(Map<Long, LabelLayout> labelLayouts) throws ServerArchipelException;

	/** The label layout marked as the default of the type (1 code label, 2 name label); null when none is. */
	LabelLayout getDefaultLabelLayout(int layoutType) throws ServerArchipelException;
}
