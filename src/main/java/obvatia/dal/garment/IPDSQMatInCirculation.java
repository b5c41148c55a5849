package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The status quo of mats in circulation. */
public interface IPDSQMatInCirculation extends IPersistenceDelegateBasic
{
}
