package obvatia.bl.applicationaccess;

import java.util.ArrayList;

/**
 * An object that carries the values of its dialog's flex fields.
 */
public interface IFlexFieldsAwarePO
{
	long getID();

	ArrayList<DialogFlexFields> getAllDialogFlexFields();

	void setAllDialogFlexFields(ArrayList<DialogFlexFields> allDialogFlexFields);
}
