package obvatia.dal.mobile;

import obvatia.dal.IPersistenceDelegateBasic;

/** Persistence of the details of mobile access templates. */
public interface IPDMAATemplateDetail extends IPersistenceDelegateBasic
{
}
