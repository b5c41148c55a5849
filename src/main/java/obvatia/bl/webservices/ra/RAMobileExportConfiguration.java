package obvatia.bl.webservices.ra;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.dal.garment.GarmentJdbc;
import obvatia.dto.ra.ConfigurationDTO;
import obvatia.exceptions.ServerArchipelException;

/** The configuration the route assistant downloads: every system setting with the plant's own value where it has one. */
@Service
@Scope("prototype")
public class RAMobileExportConfiguration extends RouteAssistantMobileBasicWS
{
	/** The settings for the mobile device's user; the same set for every app version and device of the plant. */
	public List<ConfigurationDTO> exportConfigurationInfoForMobileUser(double raVersion, long mobileDeviceID) throws ServerArchipelException
	{
		// The left outer join keeps every system setting. nvl takes the plant's value where one
		// exists and the system value otherwise, and the rows come ordered by code.
		return GarmentJdbc.queryList("select S.CODE, nvl(P.SETTINGVALUE, S.SETTINGVALUE) from SYSTEMSETTING S"
				+ " left outer join PLANTSYSTEMSETTING P on P.CODE = S.CODE and P.PLANT_ID = ? order by S.CODE", rs -> {
					ConfigurationDTO dto = new ConfigurationDTO();
					dto.setCode(rs.getString(1));
					dto.setValue(rs.getString(2));
					return dto;
				}, getPlant().getID());
	}
}
