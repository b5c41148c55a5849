/*
 * Persists DeliveryPointImage records as children through IPDPOChild. It adds reads for the route
 * assistant keyed by route control id, and a delete that finds an image by name and delivery point
 * id instead of record id.
 */
package obvatia.dal.customer;

import java.util.List;
import obvatia.bl.customer.DeliveryPointImage;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for DeliveryPointImage records.
 */
public interface IPDDeliveryPointImage extends IPDPOChild<DeliveryPointImage>
{
	public List getAllDeliveryPointsImagesForRA(long routeControlID) throws ServerArchipelException;
	/**
	 * Takes the image ids the caller already holds along with the route control id, and returns a
	 * raw List.
	 */
	public List getDeliveryPointImagesForSync(List<Long> currentDeliveryPointImageIDs, long routeControlID) throws ServerArchipelException;
	public void deleteDeliveryPointImageByNameAndDeliveryPointID(String imageName, long deliveryPointID) throws ServerArchipelException;
}
