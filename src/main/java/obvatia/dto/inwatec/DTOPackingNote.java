/*
 * Plain data holder for one packing note. It groups the note number, several date and time values
 * kept as strings, the customer, department and consumption point it serves, and the route with
 * its description, driving day and stop number. It also holds a combined transport number, an
 * order reference, a cart type and the list of articles to pack. The article list starts as an
 * empty ArrayList so articles can be added right away; setArticles swaps the reference. Nothing
 * here parses the string dates or ties numbers to descriptions.
 */
package obvatia.dto.inwatec;

import java.util.ArrayList;
import java.util.List;

public class DTOPackingNote
{
	private long packingNoteNumber;
	/**
	 * The production date, packing deadline and creation timestamp are Strings, so their format is
	 * whatever the setter received; no parsing or ordering check happens here.
	 */
	private String productionDate;
	private String packingDeadline;
	private String pnCreationTimestamp;
	private long customerNumber;
	private String customerName;
	/**
	 * An int priority that reads 0 when unset, with no range enforced.
	 */
	private int customerSmoothPrio;
	private long departmentNumber;
	private String departmentDesc;
	private long consumptionPointNumber;
	private String consumptionPointDesc;
	private long routeNumber;
	private String routeDesc;
	/**
	 * An int day value stored as given, with no range check here.
	 */
	private int routeDrivingDay;
	/**
	 * A long here but an int in DTOPackingNoteInfoForContainterStickerInAdvance, so copying a
	 * value from this class to that one needs a narrowing cast.
	 */
	private long routeStopNumber;
	private int combinedTransportNr;
	private String orderReferece;
	private String carttype;
	/**
	 * getArticles returns this same list, so additions through it change this note; after
	 * setArticles(null) the getter returns null instead of an empty list.
	 */
	private List<DTOArticle> articles = new ArrayList<>();

	public long getPackingNoteNumber()
	{
		return packingNoteNumber;
	}

	public void setPackingNoteNumber(long packingNoteNumber)
	{
		this.packingNoteNumber = packingNoteNumber;
	}

	public String getProductionDate()
	{
		return productionDate;
	}

	public void setProductionDate(String productionDate)
	{
		this.productionDate = productionDate;
	}

	public String getPackingDeadline()
	{
		return packingDeadline;
	}

	public void setPackingDeadline(String packingDeadline)
	{
		this.packingDeadline = packingDeadline;
	}

	public String getPnCreationTimestamp()
	{
		return pnCreationTimestamp;
	}

	public void setPnCreationTimestamp(String pnCreationTimestamp)
	{
		this.pnCreationTimestamp = pnCreationTimestamp;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public int getCustomerSmoothPrio()
	{
		return customerSmoothPrio;
	}

	public void setCustomerSmoothPrio(int customerSmoothPrio)
	{
		this.customerSmoothPrio = customerSmoothPrio;
	}

	public long getDepartmentNumber()
	{
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber)
	{
		this.departmentNumber = departmentNumber;
	}

	public String getDepartmentDesc()
	{
		return departmentDesc;
	}

	public void setDepartmentDesc(String departmentDesc)
	{
		this.departmentDesc = departmentDesc;
	}

	public long getConsumptionPointNumber()
	{
		return consumptionPointNumber;
	}

	public void setConsumptionPointNumber(long consumptionPointNumber)
	{
		this.consumptionPointNumber = consumptionPointNumber;
	}

	public String getConsumptionPointDesc()
	{
		return consumptionPointDesc;
	}

	public void setConsumptionPointDesc(String consumptionPointDesc)
	{
		this.consumptionPointDesc = consumptionPointDesc;
	}

	public long getRouteNumber()
	{
		return routeNumber;
	}

	public void setRouteNumber(long routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public String getRouteDesc()
	{
		return routeDesc;
	}

	public void setRouteDesc(String routeDesc)
	{
		this.routeDesc = routeDesc;
	}

	public int getRouteDrivingDay()
	{
		return routeDrivingDay;
	}

	public void setRouteDrivingDay(int routeDrivingDay)
	{
		this.routeDrivingDay = routeDrivingDay;
	}

	public long getRouteStopNumber()
	{
		return routeStopNumber;
	}

	public void setRouteStopNumber(long routeStopNumber)
	{
		this.routeStopNumber = routeStopNumber;
	}

	public int getCombinedTransportNr()
	{
		return combinedTransportNr;
	}

	public void setCombinedTransportNr(int combinedTransportNr)
	{
		this.combinedTransportNr = combinedTransportNr;
	}

	public String getOrderReferece()
	{
		return orderReferece;
	}

	public void setOrderReferece(String orderReferece)
	{
		this.orderReferece = orderReferece;
	}

	public String getCarttype()
	{
		return carttype;
	}

	public void setCarttype(String carttype)
	{
		this.carttype = carttype;
	}

	public List<DTOArticle> getArticles()
	{
		return articles;
	}

	public void setArticles(List<DTOArticle> articles)
	{
		this.articles = articles;
	}
}
