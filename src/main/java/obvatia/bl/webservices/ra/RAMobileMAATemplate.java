package obvatia.bl.webservices.ra;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.dal.garment.GarmentJdbc;
import obvatia.dto.ra.MAATDetailDTO;
import obvatia.dto.ra.MAATHeaderDTO;
import obvatia.exceptions.ServerArchipelException;

/** The mobile app access templates of the customers (CUSTOMEREXTRAINFO.RAATEMPLATEHEADER_ID) for the route assistant. */
@Service
@Scope("prototype")
public class RAMobileMAATemplate extends RouteAssistantMobileBasicWS
{
	/** The template of each of the customers that has one. */
	public List<MAATHeaderDTO> exportAllMAATHeaders(List<Long> customerIDs) throws ServerArchipelException
	{
		// Returning early avoids building "in ()", which is not a valid SQL list.
		if (customerIDs == null || customerIDs.isEmpty())
			return new ArrayList<>();
		// The inner join leaves out customers without a template. Customers sharing a template
		// each get their own row with the same header ID.
		return GarmentJdbc.queryList("select H.MAATEMPLATEHEADER_ID, H.CODE, CEI.CUSTOMER_ID from CUSTOMEREXTRAINFO CEI, MAATEMPLATEHEADER H"
				+ " where H.MAATEMPLATEHEADER_ID = CEI.RAATEMPLATEHEADER_ID and CEI.CUSTOMER_ID in (" + ids(customerIDs) + ")", rs -> {
					MAATHeaderDTO dto = new MAATHeaderDTO();
					dto.setId(rs.getLong(1));
					dto.setCode(rs.getString(2));
					dto.setCustomerID(rs.getLong(3));
					return dto;
				});
	}

	/** The attributes of the templates of the customers. */
	public List<MAATDetailDTO> exportAllMAATDetail(List<Long> customerIDs) throws ServerArchipelException
	{
		if (customerIDs == null || customerIDs.isEmpty())
			return new ArrayList<>();
		// A template shared by several customers yields its attributes only once. The order keeps
		// each template's rows together.
		return GarmentJdbc.queryList("select D.MAATEMPLATEDETAIL_ID, D.MAATEMPLATEHEADER_ID, D.ATTRIBUTECODE, D.ATTRIBUTEVALUE from MAATEMPLATEDETAIL D"
				+ " where D.MAATEMPLATEHEADER_ID in (select CEI.RAATEMPLATEHEADER_ID from CUSTOMEREXTRAINFO CEI where CEI.CUSTOMER_ID in (" + ids(customerIDs) + "))"
				+ " order by D.MAATEMPLATEHEADER_ID, D.ATTRIBUTECODE", rs -> {
					MAATDetailDTO dto = new MAATDetailDTO();
					dto.setId(rs.getLong(1));
					dto.setHeaderID(rs.getLong(2));
					dto.setAttributeCode(rs.getString(3));
					dto.setAttributeValue(rs.getString(4));
					return dto;
				});
	}

	/** The ids as a comma list of numbers (only numbers reach the statement). */
	private static String ids(List<Long> ids)
	{
		// Null IDs are dropped, so [5, null, 12] gives "5,12".
		return ids.stream().filter(id -> id != null).map(String::valueOf).collect(Collectors.joining(","));
	}
}
