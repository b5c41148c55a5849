package obvatia.dal.customer;

import java.sql.Date;

import org.springframework.stereotype.Repository;

import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/** The distribution points (consumption point lists) a product conversion phases a product out on (PRODUCTCONVERSIONCPL). */
@Repository
public class PDProductConversionCPL implements IPDProductConversionCPL
{
	/**
	 * The product that the converting conversion started by the date phases the product, size and
	 * finishing method out to on the distribution point; -1 when none does.
	 */
	@Override
	public long getPhaseOutConversionProduct(long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID, Date date) throws ServerArchipelException
	{
		// The newest start date on or before the date comes first, so the latest started
		// conversion wins. The parameter order is distribution point, product, size, finishing
		// method, date.
		return GarmentJdbc.queryLong("select PC.DESTINATIONPRODUCT_ID from PRODUCTCONVERSION PC"
				+ " join PRODUCTCONVERSIONCPL CPL on CPL.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID"
				+ " join PRODUCTCONVERSIONLINE PCL on PCL.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID"
				+ " join PRODUCTLISTPERCUSTOMER S on S.PRODUCTLISTPERCUSTOMER_ID = PCL.SOURCEPLPC_ID"
				+ " where CPL.DISTRIBUTIONPOINT_ID = ? and PC.SOURCEPRODUCT_ID = ? and S.SIZEDEFINITION_ID = ? and S.FINISHINGMETHOD_ID = ?"
				+ " and PC.STATUS = " + PDProductConversion.STATUS_CONVERTING + " and PC.STARTDATE <= ? order by PC.STARTDATE desc",
				distributionPointID, productID, sizeDefinitionID, finishingMethodID, date);
	}
}
