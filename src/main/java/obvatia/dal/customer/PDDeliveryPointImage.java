/*
 * Persists DeliveryPointImage rows and serves them to the route assistant as
 * DeliveryPointImageDTOs. The child-persistence base class is given the insert, update and delete
 * SQL. create binds the new id first and store binds it last, and bindFields fills the shared
 * columns in between and returns the next index. read maps the full column list for loadInfo and
 * loadAll, while toDTO maps only the id, delivery point, name, description and image bytes for the
 * route control queries.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointImage;
import obvatia.bl.plant.Employee;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.dto.ra.DeliveryPointImageDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;

/** The images of the delivery points (DELIVERYPOINTIMAGE), children of the delivery point; drivers add and delete them on the route assistant. */
@Repository
public class PDDeliveryPointImage extends PDPOChild<DeliveryPointImage> implements IPDDeliveryPointImage
{
	private static final String COLUMNS = "I.DELIVERYPOINTIMAGE_ID, I.DELIVERYPOINT_ID, I.IMAGENAME, I.DESCRIPTION, I.IMAGE, I.IMAGESIZE, I.EMPLOYEE_ID, I.ACTIVE";

	/** The active images of the delivery points of the route control's stops. */
	private static final String FOR_ROUTE_CONTROL = "select " + COLUMNS + " from DELIVERYPOINTIMAGE I where I.ACTIVE = 'Y'"
			+ " and I.DELIVERYPOINT_ID in (select S.DELIVERYPOINT_ID from STOP S where S.ROUTECONTROL_ID = ?)";

	public PDDeliveryPointImage()
	{
		super("insert into DELIVERYPOINTIMAGE (DELIVERYPOINTIMAGE_ID, DELIVERYPOINT_ID, IMAGENAME, DESCRIPTION, IMAGE, IMAGESIZE, EMPLOYEE_ID, ACTIVE,"
				+ " SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")",
				"update DELIVERYPOINTIMAGE set DELIVERYPOINT_ID = ?, IMAGENAME = ?, DESCRIPTION = ?, IMAGE = ?, IMAGESIZE = ?, EMPLOYEE_ID = ?, ACTIVE = ?,"
						+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYPOINTIMAGE_ID = ?",
				"delete from DELIVERYPOINTIMAGE where DELIVERYPOINTIMAGE_ID = ?");
		LOAD = "select " + COLUMNS + " from DELIVERYPOINTIMAGE I where I.DELIVERYPOINTIMAGE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINTIMAGE where DELIVERYPOINTIMAGE_ID = ? for update";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		DeliveryPoint deliveryPoint = ((DeliveryPointImage) po).getDeliveryPoint();
		// An image without a delivery point yields -1, which is then bound as DELIVERYPOINT_ID.
		return deliveryPoint != null ? deliveryPoint.getID() : -1;
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryPointImage po, long sysUserID) throws Exception
	{
		return create(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, DeliveryPointImage po, long sysUserID) throws Exception
	{
		// The id is bound as parameter one to match the insert's column order, and bindFields
		// continues from parameter two.
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYPOINTIMAGE");
		stmt.setLong(1, id);
		bindFields(stmt, 2, parentID, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryPointImage po, long sysUserID) throws Exception
	{
		store(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, DeliveryPointImage po, long sysUserID) throws Exception
	{
		// bindFields returns the index after the timestamp, which is where the where-clause id
		// goes. Starting from 1, it ends at 10 here; in create, starting from 2, it ends at 11.
		int idx = bindFields(stmt, 1, parentID, po, sysUserID);
		stmt.setLong(idx, po.getID());
		stmt.executeUpdate();
	}

	private static int bindFields(PreparedStatement stmt, int idx, long parentID, DeliveryPointImage po, long sysUserID) throws SQLException
	{
		stmt.setLong(idx++, parentID);
		stmt.setString(idx++, po.getImageName());
		stmt.setString(idx++, po.getDescription());
		InternalImage image = po.getImage();
		// A missing image writes null bytes and a size of 0.
		stmt.setBytes(idx++, image != null ? image.getInternalImageData() : null);
		stmt.setInt(idx++, image != null ? image.getInternalImageSize() : 0);
		if (po.getEmployee() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, po.getEmployee().getID());
		// Active is stored as the flag 'Y' or 'N', and read maps only 'Y' back to true.
		stmt.setString(idx++, po.isActive() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryPointImage po) throws Exception
	{
		stmt.setLong(1, po.getID());
		// read is called without next, so the result set that reload returns must already be on
		// the row.
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
	}

	private static DeliveryPointImage read(ResultSet rs, DeliveryPointImage po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setDeliveryPoint(new DeliveryPoint(rs.getLong(2)));
		po.setImageName(rs.getString(3));
		po.setDescription(rs.getString(4));
		InternalImage image = new InternalImage();
		image.setInternalImageData(rs.getBytes(5));
		image.setInternalImageSize(rs.getInt(6));
		po.setImage(image);
		// getLong turns a null EMPLOYEE_ID into 0, and like any other non-positive id it yields no
		// employee.
		long employeeID = rs.getLong(7);
		po.setEmployee(employeeID > 0 ? new Employee(employeeID) : null);
		po.setActive("Y".equals(rs.getString(8)));
		return po;
	}

	private static DeliveryPointImageDTO toDTO(ResultSet rs) throws SQLException
	{
		DeliveryPointImageDTO dto = new DeliveryPointImageDTO();
		dto.setDeliveryPointImageID(rs.getLong(1));
		dto.setDeliveryPointID(rs.getLong(2));
		dto.setImageName(rs.getString(3));
		dto.setDescription(rs.getString(4));
		dto.setImage(rs.getBytes(5));
		return dto;
	}

	@Override
	public ArrayList<DeliveryPointImage> loadAll(long deliveryPointID) throws ServerArchipelException
	{
		// The query's list is copied into an ArrayList to match the return type.
		return new ArrayList<>(GarmentJdbc.queryList("select " + COLUMNS + " from DELIVERYPOINTIMAGE I where I.DELIVERYPOINT_ID = ? order by I.DELIVERYPOINTIMAGE_ID",
				rs -> read(rs, new DeliveryPointImage()), deliveryPointID));
	}

	/** The active images of the delivery points the route control stops at. */
	@Override
	public List getAllDeliveryPointsImagesForRA(long routeControlID) throws ServerArchipelException
	{
		return GarmentJdbc.queryList(FOR_ROUTE_CONTROL + " order by I.DELIVERYPOINTIMAGE_ID", PDDeliveryPointImage::toDTO, routeControlID);
	}

	/** As getAllDeliveryPointsImagesForRA, without the images the device already holds. */
	@Override
	public List getDeliveryPointImagesForSync(List<Long> currentDeliveryPointImageIDs, long routeControlID) throws ServerArchipelException
	{
		List<DeliveryPointImageDTO> images = GarmentJdbc.queryList(FOR_ROUTE_CONTROL + " order by I.DELIVERYPOINTIMAGE_ID", PDDeliveryPointImage::toDTO,
				routeControlID);
		// A null list of held ids returns every active image. For example, held ids 3 and 7
		// against query results 3, 5 and 7 leave only image 5.
		if (currentDeliveryPointImageIDs != null)
			images.removeIf(image -> currentDeliveryPointImageIDs.contains(image.getDeliveryPointImageID()));
		return images;
	}

	@Override
	public void deleteDeliveryPointImageByNameAndDeliveryPointID(String imageName, long deliveryPointID) throws ServerArchipelException
	{
		// Every row with this name on the delivery point is deleted, so duplicates all go.
		GarmentJdbc.update("delete from DELIVERYPOINTIMAGE where IMAGENAME = ? and DELIVERYPOINT_ID = ?", imageName, deliveryPointID);
	}
}
