/*
 * Holds one distribution point of a department: its number, texts for drivers and notes, cost
 * center, delivery point, active switch and budget protection. makeDistributionPointLink condenses
 * it into a DistributionPointLink that carries only ids, numbers and the customer name of the
 * point, its department and that department's customer. Other objects can then refer to the point
 * without holding the full object graph. Two setters with different names write the same
 * protection field.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOActive;
import obvatia.bl.PersistentObject;

/**
 * A distribution point of a department: where the goods of a delivery point are handed over.
 */
public class DistributionPoint extends PersistentObject implements IPOActive
{
	private long distributionPointNumber;
	private String description;
	private Department department;
	private DeliveryPoint deliveryPoint;
	private CostCenter costCenter;
	private String driverInstruction;
	private String proofOfVisitBarcode;
	private String remarkOnDeliveryNote;
	private String remarkOnPackingNote;
	/**
	 * Returned by isActive for the IPOActive interface; false until set, and nothing in this class
	 * changes it on its own.
	 */
	private boolean active;
	/**
	 * Written by both setDistribPointBgProtection and setDistributionPointBgProtection, so
	 * whichever of them runs last decides the value.
	 */
	private DistribPointBgProtection distribPointBgProtection;

	public DistributionPoint()
	{
		super();
	}

	public DistributionPoint(long id)
	{
		super(id);
	}

	public long getDistributionPointNumber()
	{
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber)
	{
		this.distributionPointNumber = distributionPointNumber;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Department getDepartment()
	{
		return department;
	}

	public void setDepartment(Department department)
	{
		this.department = department;
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}

	public CostCenter getCostCenter()
	{
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter)
	{
		this.costCenter = costCenter;
	}

	public String getDriverInstruction()
	{
		return driverInstruction;
	}

	public void setDriverInstruction(String driverInstruction)
	{
		this.driverInstruction = driverInstruction;
	}

	public String getProofOfVisitBarcode()
	{
		return proofOfVisitBarcode;
	}

	public void setProofOfVisitBarcode(String proofOfVisitBarcode)
	{
		this.proofOfVisitBarcode = proofOfVisitBarcode;
	}

	public String getRemarkOnDeliveryNote()
	{
		return remarkOnDeliveryNote;
	}

	public void setRemarkOnDeliveryNote(String remarkOnDeliveryNote)
	{
		this.remarkOnDeliveryNote = remarkOnDeliveryNote;
	}

	public String getRemarkOnPackingNote()
	{
		return remarkOnPackingNote;
	}

	public void setRemarkOnPackingNote(String remarkOnPackingNote)
	{
		this.remarkOnPackingNote = remarkOnPackingNote;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public DistribPointBgProtection getDistribPointBgProtection()
	{
		return distribPointBgProtection;
	}

	public void setDistribPointBgProtection(DistribPointBgProtection distribPointBgProtection)
	{
		this.distribPointBgProtection = distribPointBgProtection;
	}

	/**
	 * A light reference to this distribution point, with its department and customer as far as they are known.
	 */
	public DistributionPointLink makeDistributionPointLink()
	{
		// The link reuses this point's id, so both identify the same record; for example, a point
		// with id 42 and number 7 yields a link with id 42 and number 7.
		DistributionPointLink link = new DistributionPointLink(getID());
		link.setDistributionPointNumber(distributionPointNumber);
		// Without a department the link gets no department link, and getDepartmentLink on it
		// returns null.
		if (department != null)
		{
			// Only the department's id and number are copied, not the Department itself, which
			// keeps the link light.
			DepartmentLink departmentLink = new DepartmentLink(department.getID());
			departmentLink.setDepartmentNumber(department.getNumber());
			// A department without a customer still yields a department link, but that link's
			// customer link stays null.
			if (department.getCustomer() != null)
			{
				// Copies the customer's id, number and name into a new CustomerLink; getCustomer
				// is called for each value, so all three come from whatever it returns at that
				// moment.
				CustomerLink customerLink = new CustomerLink(department.getCustomer().getID());
				customerLink.setCustomerNumber(department.getCustomer().getNumber());
				customerLink.setName(department.getCustomer().getName());
				departmentLink.setCustomerLink(customerLink);
			}
			link.setDepartmentLink(departmentLink);
		}
		return link;
	}

	/**
	 * Same as setDistribPointBgProtection, under the name some callers use.
	 */
	public void setDistributionPointBgProtection(DistribPointBgProtection distribPointBgProtection)
	{
		this.distribPointBgProtection = distribPointBgProtection;
	}
}
