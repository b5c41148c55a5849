package obvatia.dal.mobile;

import obvatia.dal.IPersistenceDelegateBasic;

/** Persistence of the headers of mobile access templates (what a customer's route assistant may do). */
public interface IPDMAATemplateHeader extends IPersistenceDelegateBasic
{
}
