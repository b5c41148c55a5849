package obvatia.dto.ra;

import java.util.ArrayList;
import java.util.List;

/**
 * The delivery point images to send to the route assistant and an error code.
 */
public class DeliveryPointImagesSynchronizeResponse
{
	/**
	 * Starts empty, so a response that only sets an error code still holds a non-null image list.
	 */
	private List<DeliveryPointImageDTO> deliveryPointImages = new ArrayList<>();
	private String errorCode;

	public List<DeliveryPointImageDTO> getDeliveryPointImages()
	{
		return deliveryPointImages;
	}

	public void setDeliveryPointImages(List<DeliveryPointImageDTO> deliveryPointImages)
	{
		this.deliveryPointImages = deliveryPointImages;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}
}
