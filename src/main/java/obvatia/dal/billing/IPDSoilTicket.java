/*
 * Declares the persistence contract for soil tickets. It covers reading ticket numbers and
 * outstanding or per-stop tickets, and updating, locking, deleting, disconnecting and moving
 * tickets relative to route controls, routes and stops. It holds signatures only, and every method
 * reports failure as ServerArchipelException.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.Stop;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public interface IPDSoilTicket extends IPersistenceDelegate<SoilTicket> {

    /**
     * This and the other raw ArrayList returns carry no element type, so callers must cast each
     * element themselves and get no compile-time check.
     */
    public ArrayList getSoilTicketNumbersForRouteControls(List<RouteControl> routeControls, boolean emailedOn) throws ServerArchipelException;
    public void updateRouteControl(long reason, RouteControl routeControl, Stop stop) throws ServerArchipelException;
    public void updateSoilReasonability(PersistentObject object) throws ServerArchipelException;
    public void deleteSoilTickets(long routeTransactionId) throws ServerArchipelException;
    /**
     * Both this lock call and deleteSoilTickets are keyed by a route transaction id rather than a
     * soil ticket id.
     */
    public void lockSoilTicketsAndLines(long routeTransactionId) throws ServerArchipelException;
    public ArrayList getOutstandingTickets(long routeControlId, long soilReason) throws ServerArchipelException;
    public int getNoOfCopiesToPrint(long contractId) throws ServerArchipelException;
    public void disconnectSoilTicketFromRouteControl(long customerId, long routeControlId) throws ServerArchipelException;
    /**
     * Takes five long ids in a row, so a misordered call compiles without complaint.
     */
    public void moveSoilTicketToNewRoute(long routeControlId, long routeId, long stopId, long newRouteId, long deliveryPointId) throws ServerArchipelException;
    public ArrayList getSoilTicketsForStop(long stopId) throws ServerArchipelException;
    public List<RouteControl> getMissingSoilTicketRouteControls(List<Long> ids) throws ServerArchipelException;
    /**
     * isContractInvoice is passed as an int rather than a boolean, and the alternate date is a
     * java.sql.Date.
     */
    public SoilTicket getOldestNonProcessedSoilTicket(long invoiceOnId, int status, int isContractInvoice, Date alternate) throws ServerArchipelException;
    public void cleanRouteStopInfo(long routeId) throws ServerArchipelException;

}
