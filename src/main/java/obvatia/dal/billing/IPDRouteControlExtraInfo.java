/*
 * Declares the persistence contract for RouteControlExtraInfo records, extending
 * IPersistenceDelegate parameterized with that type, and most methods identify their target by a
 * primitive long routeControlID. Most calls return void or a primitive and report failure as
 * ServerArchipelException, while getMainRouteControl and getNotFinishedVirtualRoutes return
 * billing-layer RouteControl objects instead of the extra-info type.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.delivery.DTORouteCheckInReviewStatus;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.Set;

public interface IPDRouteControlExtraInfo extends IPersistenceDelegate<RouteControlExtraInfo> {

    public void updatePackingStatusInProgress(long routeControlID) throws ServerArchipelException;

    public void completePacking(long routeControlID, boolean completePacking) throws ServerArchipelException;

    public int getRouteBulkPackingStatus(long routeControlID) throws ServerArchipelException;

    public void updateTruckLoadingStatusInProgress(long routeControlID) throws ServerArchipelException;

    public boolean existsRouteControlExtraInfo(long routeControlID) throws ServerArchipelException;

    public void createWithTruckLoadingStatusInProgress(long routeControlID) throws ServerArchipelException;

    public void finishTruckLoading(long routeControlID) throws ServerArchipelException;

    /**
     * The category argument is the nested ReviewCategory type of DTORouteCheckInReviewStatus,
     * passed together with a reviewedByInventory flag.
     */
    public void markRouteControlExtraInfoFieldReviewed(final DTORouteCheckInReviewStatus.ReviewCategory category, long routeControlID, boolean reviewedByInventory) throws ServerArchipelException;

    void updateRouteControlExtraInfoTaxStatus(long routeControlID, int taxStatus) throws ServerArchipelException;
    
	/**
	 * Takes a route ID with an int drivingDay, not a Date, and returns a primitive long.
	 */
	long getRouteControlID(long routeID, int drivingDay) throws ServerArchipelException;
	
	void updateMainRouteControl(long currentRCID,long mainRCID) throws ServerArchipelException;
	boolean isMainRoute(long routeControlID)throws ServerArchipelException;
	RouteControl getMainRouteControl(long routeControlID)throws ServerArchipelException;
	List<RouteControl> getNotFinishedVirtualRoutes(List<Long> routeControlIDs) throws ServerArchipelException;

	void updateRouteControlWithToken(long rc_id,String token) throws ServerArchipelException;

	boolean areRouteControlsFinalized(Set<Long> routeControlIDs) throws ServerArchipelException;
	
	void updateFinalizationStatus(long routeControlID, int finalizationStatus) throws ServerArchipelException; 
	
	void updateTaxAndFinalizationStatus(long routeControlID) throws ServerArchipelException;
	
	RouteControlExtraInfo getTruckloadAndFinalizationStatus(long routeControlID) throws ServerArchipelException;
}
