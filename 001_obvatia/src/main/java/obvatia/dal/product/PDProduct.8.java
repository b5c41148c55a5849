package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.Activity;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.PersistenceDelegate;
import obvatia.util.SelectionCriteria;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Persistence class for the business class Product.
 * 
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

    /**
     * Appends one line to errorMsg for each reason the row in rs fails the requested filters, and
     * returns the extended message. posToTakeObject must point at the first filter column after
     * the supplier column; each condition other than the one at saveIndexProductCode consumes one
     * column in criteria order.
     */
    protected String buildErrorMsg_Part1(SelectionCriteria sc, long productGroupID, int productType, List<Object> allowedTypesOfMerchandize,
    		ResultSet rs, String productGroups, long filterForProductPrefferedSupplierID, String errorMsg, int noOfCond, int saveIndexProductCode, int realMerchandizeType, long realProductGroupID, int posToTakeObject) throws SQLException
    {
	// Column 2 holds the flag tested against product types 80 and 77.
	if (productType == 80 && "Y".equals(rs.getObject(2)))
	{
	    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct1");
	}

	if (productType == 77 && "N".equals(rs.getObject(2)))
	{
	    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct2");
	}

	// -1 means no single product group filter was requested.
	if (productGroupID != -1 && productGroupID != realProductGroupID)
	{
	    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct3");
	}

	// the product is not found because the productgroup is not found that is
	// assigned to the product
	if (productGroups != null && productGroups.length() > 0 && productGroups.indexOf(String.valueOf(realProductGroupID)) < 0)
	{
	    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProductProductGroupsMultiple");
	}

	// The supplier column is consumed only when a supplier filter is set, which shifts the columns
	// read by the loop below.
	if (filterForProductPrefferedSupplierID > 0 && filterForProductPrefferedSupplierID != rs.getLong(posToTakeObject++))
	{
	    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProductPrefferedSupplier");
	}

	if (allowedTypesOfMerchandize != null && !allowedTypesOfMerchandize.contains(realMerchandizeType))
	{
	    // Merchandise type 5 has a message here but not in the typeOfMerchandise condition below.
	    if (realMerchandizeType == 2)
		errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct6");
	    else if (realMerchandizeType == 1)
		errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct7");
	    else if (realMerchandizeType == 3)
		errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct8");
	    else if (realMerchandizeType == 4)
		errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct9");
	    else if (realMerchandizeType == 5)
		errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct26");
	}

	// check all other conditions which are left
	for (int i = 0; i < noOfCond; i++)
	{
	    // The product code condition has no column of its own, so it is skipped without advancing
	    // posToTakeObject.
	    if (saveIndexProductCode != i)
	    {
		if (sc.getField(i).equals("pack"))
		{
		    if (!((String) sc.getValue(i)).equals(rs.getString(posToTakeObject)))
		    {
			if ("Y".equals(sc.getValue(i)))
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct4");
			else
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct5");
		    }
		}
		else if (sc.getField(i).equals("typeOfMerchandise"))
		{
		    int realTOM = rs.getInt(posToTakeObject);
		    int fixedTOM = (Integer) sc.getValue(i);
		    // Relational operator 1 is treated as requiring equality and 2 as requiring
		    // inequality, the same as for product_id below.
		    if ((realTOM == fixedTOM && sc.getRelOperator(i) == 2)
			    || (realTOM != fixedTOM && sc.getRelOperator(i) == 1))
		    {
			if (realTOM == 2)
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct6");
			else if (realTOM == 1)
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct7");
			else if (realTOM == 3)
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct8");
			else if (realTOM == 4)
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct9");
		    }
		}
		else if (sc.getField(i).equals("active"))
		{
		    if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getString(posToTakeObject)))
		    {
			if ("Y".equals(sc.getValue(i)))
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct10");
			else
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct11");
		    }
		}
		else if (sc.getField(i).equals("code"))
		{
		    // don't care at the present
		}
		else if ("product_id".equals(sc.getField(i)))
		{
		    long filteredProductID = (Long) sc.getValue(i);
		    if ((filteredProductID != rs.getLong(posToTakeObject) && sc.getRelOperator(i) == 1)
			    || (filteredProductID == rs.getLong(posToTakeObject) && sc.getRelOperator(i) == 2))
		    {
			errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct12");
		    }
		}
		else if (sc.getField(i).equals("recordPassiveStock"))
		{
		    if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getString(posToTakeObject)))
		    {
			if ("Y".equals(sc.getValue(i)))
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct22");
			else
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct21");
		    }
		}
		else
		{
		    // Fields with no specific handling report the database column and the row's value.
		    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct13") + " " + getDBColumnByPropertyName(sc.getField(i)) + ":"
			    + rs.getObject(posToTakeObject);
		}

		// Advances for every handled condition, including code, which reads nothing.
		posToTakeObject++;
	    }

	}

	if (allowedTypesOfMerchandize != null && allowedTypesOfMerchandize.size() < 5)
	{
	}

	return errorMsg;
    }
    

    /**
     * Maps one result-set row to a Product, reading columns strictly in sequence from index 2. Any
     * change to the query's column order or count must be matched here, or every later field
     * shifts by the difference.
     */
    private Product setProductFields(int orderByCondition, ResultSet rs, long filterForInternalBusinessUnitId, long filterForProcessingBusinessUnitId, long invoiceBuID, long id) throws SQLException
    {
	int idx = 2;
	int packType = rs.getInt(idx++);

	PersistentObject object;

	// Pack types 2 and 3 yield a ProductORPack so the sterile value read further down can be
	// stored; every other pack type yields a plain Product.
	if ((packType == 2) || (packType == 3))
	{
		object = new ProductORPack(id);
	}
	else
	{
		object = new Product(id);
	}

	((Product) object).setPackType(packType);
	((Product) object).setCode(rs.getString(idx++));
	((Product) object).setTypeOfMerchandise(rs.getInt(idx++));

	Color color = new Color();
	color.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	((Product) object).setColor(color);

	Fabric fabric = new Fabric();
	fabric.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	((Product) object).setFabric(fabric);

	((Product) object).setModel("Y".equals(rs.getString(idx++)));

	// Only one of the two description columns is used. With orderByCondition 2 the first is
	// skipped and the second becomes the long description; otherwise the first becomes the
	// description and the second is skipped. Both branches advance idx by two.
	if (orderByCondition == 2)
	{
	    idx++;
	    ((Product) object).addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	}
	else
	{
	    ((Product) object).addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	    idx++;
	}

	((Product) object).setSizeType(new SizeType(rs.getLong(idx++)));
	((Product) object).getSizeType().setCode(rs.getString(idx++));
	((Product) object).getSizeType().setDescription(rs.getString(idx++));

	((Product) object).setSoilCountMethod(rs.getInt(idx++));
	long wpID = rs.getLong(idx++);
	((Product) object).setWashingProcess(rs.wasNull() ? null : new WashingProcess(wpID));
	((Product) object).setPutUpType(rs.getInt(idx++));
	((Product) object).setRecordPassiveStock("Y".equals(rs.getString(idx++)));
	((Product) object).setActive("Y".equals(rs.getString(idx++)));
	((Product) object).setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
	((Product) object).setBenchmarkRelevant("Y".equals(rs.getString(idx++)));

	Timestamp exportDate = rs.getTimestamp(idx++);
	((Product) object).setExportDate(rs.wasNull() ? null : exportDate);

	((Product) object).setSquareMeters(rs.getDouble(idx++));
	// skip two columns that are not mapped here
	idx += 2;

	((Product) object).setMountingProduct("Y".equals(rs.getString(idx++)));

	((Product) object).setShowOnMountingOrder("Y".equals(rs.getString(idx++)));

	((Product) object).setShowOnDisMountingOrder("Y".equals(rs.getString(idx++)));

	((Product) object).setShowOnPickListRsc("Y".equals(rs.getString(idx++)));

	((Product) object).setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));

	// A null or zero grade id both mean no default grade. The residual value scheme below treats
	// only null as absent, so an id of 0 still creates a scheme.
	long idGrade = rs.getLong(idx++);

	((Product) object).setDefaultQualityGrade(!rs.wasNull() && idGrade != 0 ? new QualityGrade(idGrade) : null);

	((Product) object).setPercentageFirstDelivery(rs.getInt(idx++));

	long idResidualValue = rs.getLong(idx++);
	((Product) object).setDefaultResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(idResidualValue));

	idGrade = rs.getLong(idx++);
	((Product) object).setDefaultSalesGrade(!rs.wasNull() && idGrade != 0 ? new QualityGrade(idGrade) : null);

	idGrade = rs.getLong(idx++);
	((Product) object).setDefaultMountingGrade(!rs.wasNull() && idGrade != 0 ? new QualityGrade(idGrade) : null);
	((Product) object).setActive("Y".equalsIgnoreCase(rs.getString(idx++)));

	// The column is always consumed to keep idx aligned, even when the object is a plain Product
	// and the value is dropped.
	int sterile = rs.getInt(idx++);

	if (!rs.wasNull() && object instanceof ProductORPack)
	{
	    ((ProductORPack) object).setSterile(sterile);
	}

	((Product) object).setLotNumberRequired("Y".equalsIgnoreCase(rs.getString(idx++)));
	((Product) object).setUniquePoolItem("Y".equals(rs.getString(idx++)));

	((Product) object).setOrPackContentsAllowed(rs.getInt(idx++));

	// A null minimum or maximum delivery quantity is stored as 0.
	int res = rs.getInt(idx++);
	((Product) object).setMinQtyToDeliver(rs.wasNull() ? 0 : res);

	res = rs.getInt(idx++);
	((Product) object).setMaxQtyToDeliver(rs.wasNull() ? 0 : res);

	long mrpCodeID = rs.getLong(idx++);
	((Product) object).setMrpCode(rs.wasNull() ? null : new MRPCode(mrpCodeID));

	((Product) object).setProductGroup(new ProductGroup(rs.getLong(idx++)));
	((Product) object).getProductGroup().setCode(rs.getString(idx++));
	((Product) object).getProductGroup().setFixedStockroom("Y".equals(rs.getString(idx++)));
	((Product) object).getProductGroup().setDescription(rs.getString(idx++));
	((Product) object).getProductGroup().setActivity(new Activity(rs.getLong(idx++)));
	((Product) object).getProductGroup().getActivity().setCode(rs.getString(idx++));
	((Product) object).getProductGroup().getActivity().setDescription(rs.getString(idx++));

	long defaultStockroomID = rs.getLong(idx++);

	// With no default stockroom, its code and name columns are still skipped so that the columns
	// after them stay in position.
	if (rs.wasNull())
	{
	    ((Product) object).setDefaultStockroom(null);
	    idx += 2;
	}
	else
	{
	    ((Product) object).setDefaultStockroom(new StockRoom(defaultStockroomID));
	    ((Product) object).getDefaultStockroom().setCode(rs.getString(idx++));
	    ((Product) object).getDefaultStockroom().setName(rs.getString(idx++));
	}

	((Product) object).setChargeLossForPool("Y".equalsIgnoreCase(rs.getString(idx++)));
	((Product) object).setAllowPreWash(rs.getInt(idx++));
	((Product) object).setSalesOnly("Y".equals(rs.getString(idx)));

	// The legacy code is set only when both business unit filters are given, e.g. processing 7,
	// internal 3, invoice 9 gives "7*3*9".
	if ((filterForInternalBusinessUnitId != -1) && (filterForProcessingBusinessUnitId != -1))
	{
	    ((Product) object).getProductGroup().setLegacyProductGroupCode(
		    filterForProcessingBusinessUnitId + "*" + filterForInternalBusinessUnitId + "*" + invoiceBuID);
	}

	return (Product) object;
    }

    // Returns the value of the condition on the given field and removes that condition from the criteria
    protected Object calculateFilterValue(SelectionCriteria sc, String filterName)
    {
	// Returns null when sc is null or has no condition on filterName. Otherwise the condition is
	// removed from sc, so a second call for the same field returns null unless sc held more than
	// one.
	SelectionCriteria.ConditionObject co = null;
	Object filterValue = null;

	if (sc != null)
	{
	    co = sc.getConditionForField(filterName);
	}

	if (co != null)
	{
	    filterValue = co.value;
	    sc.removeCondition(co);
	}

	return filterValue;
    }
}
