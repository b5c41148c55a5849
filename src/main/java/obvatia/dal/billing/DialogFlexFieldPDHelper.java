package obvatia.dal.billing;

import java.util.ArrayList;

import org.springframework.stereotype.Component;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.IFlexFieldsAwarePO;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

/**
 * Loads and stores the flex field values of an object that carries them (IFlexFieldsAwarePO),
 * kept per dialog; only with the FLEXFIELDS module licensed, otherwise the object's flex fields
 * are left as they are.
 */
@Component
public class DialogFlexFieldPDHelper<T> implements IPDDialogFlexFieldHelper<T>
{
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private IPDDialogFlexFields pdDialogFlexFields;

	private boolean keepsFlexFields(T po)
	{
		// Without the FLEXFIELDS module, nothing is loaded or stored, even for aware objects.
		return po instanceof IFlexFieldsAwarePO && systemSettingsAndModulesMgr.hasModule(ABSModules.FLEXFIELDS);
	}

	@Override
	public void loadFlexFields(T po, String dialogName) throws ServerArchipelException
	{
		if ( !keepsFlexFields(po) )
			return;
		IFlexFieldsAwarePO aware = (IFlexFieldsAwarePO) po;
		// The loaded list replaces all the dialog flex fields the object held.
		aware.setAllDialogFlexFields(pdDialogFlexFields.loadAll(aware.getID(), dialogName));
	}

	@Override
	public void storeFlexFields(T po, String dialogName) throws ServerArchipelException
	{
		if ( !keepsFlexFields(po) )
			return;
		IFlexFieldsAwarePO aware = (IFlexFieldsAwarePO) po;
		ArrayList<DialogFlexFields> flexFields = aware.getAllDialogFlexFields();
		// A null or empty list writes nothing, so it never clears values already stored.
		if ( flexFields == null || flexFields.isEmpty() )
			return;
		pdDialogFlexFields.storeAll(aware.getID(), dialogName, flexFields);
	}
}
