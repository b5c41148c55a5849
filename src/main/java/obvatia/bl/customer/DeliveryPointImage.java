/*
 * Holds one persistent child row for an image taken at a delivery point: the image data, its name
 * and description, the employee linked to it, an active flag and the child-row flag.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;
import obvatia.util.InternalImage;

/**
 * An image taken at a delivery point.
 */
public class DeliveryPointImage extends PersistentObject implements IPOChild
{
	/**
	 * Back-reference to the owning point. Setting it does not add this image to that point's image
	 * list.
	 */
	private DeliveryPoint deliveryPoint;
	private InternalImage image;
	private String imageName;
	private String description;
	private Employee employee;
	/**
	 * False until set, so a new image reads as inactive. It is separate from dbFlag.
	 */
	private boolean active;
	private char dbFlag;

	public DeliveryPointImage()
	{
		super();
	}

	public DeliveryPointImage(long id)
	{
		super(id);
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}

	public InternalImage getImage()
	{
		return image;
	}

	public void setImage(InternalImage image)
	{
		this.image = image;
	}

	public String getImageName()
	{
		return imageName;
	}

	public void setImageName(String imageName)
	{
		this.imageName = imageName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Employee getEmployee()
	{
		return employee;
	}

	public void setEmployee(Employee employee)
	{
		this.employee = employee;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
