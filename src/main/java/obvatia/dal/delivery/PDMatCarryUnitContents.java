/*
 * Lists the unique item link ids that one container holds in MATCARRYUNITCONTENTS, in ascending
 * order, through one GarmentJdbc query that maps the first column of each row to a Long.
 */
package obvatia.dal.delivery;

import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/** The mats (unique items) a mat carry unit holds (MATCARRYUNITCONTENTS). */
@Repository
public class PDMatCarryUnitContents implements IPDMatCarryUnitContents
{
	@Override
	public List<Long> getMatCarryUnitContentForContainer(long containerID) throws ServerArchipelException
	{
		return GarmentJdbc.queryList("select UNIQUEITEM_LINK_ID from MATCARRYUNITCONTENTS where CONTAINER_ID = ? order by UNIQUEITEM_LINK_ID",
				rs -> rs.getLong(1), containerID);
	}
}
