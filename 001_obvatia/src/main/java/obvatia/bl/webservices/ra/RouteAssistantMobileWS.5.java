package obvatia.bl.webservices.ra;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.dto.ra.SafetyDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	/**
	 * Returns the checks due on the route's driving date for its truck and plant, each marked not
	 * ok and without maintenance. Returns an empty list when the query gives null, but null when
	 * nothing is due or an exception is logged.
	 */
	private List<SafetyDTO> exportSafetyChecksPerRoute(RouteControl rc) {
		List<SafetyDTO> safetyDTOList = null;
		SafetyDTO safetyDTO = null;
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("code", 1, rc.getTruck().getCode(), 9);
			sc.addCondition("plant", 1, Long.valueOf(rc.getPlant().getID()) ,9);
			ArrayList checks = pdSafetyCheckPerTruck.getCollection(sc);
			if(checks == null){
				return new ArrayList<SafetyDTO>();
			}
			Iterator c = checks.iterator();
			while (c.hasNext()) {
				SafetyCheckPerTruck sct = (SafetyCheckPerTruck) c.next();
				boolean addCheck = false;
				// A last check date equal to the max date is treated as never checked, so the
				// check is always due.
				if (ABSDateUtils.compareSQLDates(sct.getLastCheckDate(),
						ABSDateUtils.getABSMaxDate()) == 0)   addCheck = true;			
				else
				{
					Date date = sct.getLastCheckDate();
					// frequency: 0 = daily, 1 = weekly, 2 = monthly
					switch (sct.getSafetyCheck().getFrequency()) {
					// Unknown frequencies add no days, so the check is due from its last check
					// date on.
					case 0:
						date = ABSDateUtils.getDatePlusDays(date, 1);
						break;
					case 1:
						date = ABSDateUtils.getDatePlusDays(date, 7);
						break;
					case 2:
						// Monthly is a fixed 30 days, not a calendar month.
						date = ABSDateUtils.getDatePlusDays(date, 30);
						break;
					default:
						break;
					}
					// Due on or after the next date, e.g. a weekly check last done on the 1st is
					// due from the 8th.
					if (ABSDateUtils.compareSQLDates(rc.getDrivingDate(), date)>=0) addCheck=true;
					
				}
				if(addCheck){
					safetyDTO = new SafetyDTO();
					safetyDTO.setSafetycode(sct.getSafetyCheck().getCode());
					safetyDTO.setDescription(sct.getSafetyCheck().getDescription());
					safetyDTO.setOk(false);
					safetyDTO.setMaintenance(false);
					if(safetyDTOList == null){
						safetyDTOList = new ArrayList<SafetyDTO>();
					}
					safetyDTOList.add(safetyDTO);
				}
			}
		} catch (Exception ex) {
			this.writeError("Error while exporting safetychecks!  "+ex.getMessage(), ex);
		}
		return safetyDTOList;
	}

}
