package obvatia.dal.delivery;

import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ServerArchipelException;

public interface IPDWeighingTicketLine extends IPersistenceDelegate<WeighingTicketLine>
{
	/** The clean return weighing of the container: the weight as number2. */
	DTONumber2 getCleanReturnWeight(long containerID) throws ServerArchipelException;
}
