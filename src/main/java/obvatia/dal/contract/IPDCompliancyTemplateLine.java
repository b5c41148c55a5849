package obvatia.dal.contract;

import obvatia.exceptions.ServerArchipelException;

/** Persistence of the lines of the compliancy templates. */
public interface IPDCompliancyTemplateLine
{
	/** True when a line of the compliancy template may only be changed by a maintenance user. */
	boolean isCompliancyTemplateLineRestrictedToMaintUser(long templateID) throws ServerArchipelException;
}
