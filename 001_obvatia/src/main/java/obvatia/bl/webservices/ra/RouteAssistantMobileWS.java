package obvatia.bl.webservices.ra;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlRADownload;
import obvatia.bl.billing.Stop;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.applicationaccess.IPDRouteAssistantSyncRequest;
import obvatia.dal.billing.IPDRouteControlContainer;
import obvatia.dal.billing.IPDRouteControlExtraInfo;
import obvatia.dal.billing.IPDRouteControlRADownload;
import obvatia.dal.delivery.IPDMatCarryUnit;
import obvatia.dal.delivery.IPDMatCarryUnitContents;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, so the per-route counters and lists below
 * are not shared between concurrent callers; making this bean a singleton would mix their state.
 */
@Service
@Scope ("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {
	
	private IPDMatCarryUnit pdMatCarryUnit;
	
	private IPDMatCarryUnitContents pdMatCarryUnitContents;
	
	private IPDRouteControlContainer pdRouteControlContainer;
	
	private IPDRouteControlExtraInfo pdRouteControlExtraInfo;
	
	private IPDRouteAssistantSyncRequest pdRouteAssistantSyncRequest;
	
	private IPDRouteControlRADownload pdRouteControlRADownload;
	
	private ServerVersionCheckMgr serverVersionCheckMgr;

	private ServerSessionMgr serverSessionMgr;

	private PDGarmentSalesHistory pdGarmentSalesHistory;
	
	private int numberOfInvoicesPerRoute;
	
	private boolean isAtLeastOneStopDifferentFromStatusNoInvoice;
	
	private int countRentLinesForGarmentPerRoute;
	
	// Unlike the lists initialised below, this one and the route control lists start as null until
	// assigned.
	private List<RouteDTO> rentLinesForGarmentRoutes;
	
	private int countSoilCountMethodManual;
	
	private int countSoilTiketLinePerRoute;
	
	private int settledStops;
	
	private int undeliveredStops;

	private List<RouteControl> routeControlList;
	
	private List<RouteControlRADownload> routeControlRADownloadList;
	
	// Starts empty rather than null so stops can be appended without a null check.
	private List<Stop> allStopsForAllRoutes = new ArrayList<Stop>();
	
	private List<TransactionDTO> invLineLossAdjustDecreasedGarmentTransList = new ArrayList<TransactionDTO>();
	
	// Seeded with the maximum date so that the first real route date compared against it becomes
	// the running minimum.
	protected Date minRouteDate = ABSDateUtils.getABSMaxDate();
	
	private long currentRouteControl_Id;
}
