package obvatia.dal.garment;

import java.util.List;

import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of quality grades (new, used, ...) of stock garments, and the stock prices per grade. */
public interface IPDQualityGrade extends IPersistenceDelegate<QualityGrade>
{
	/** The id of the grade new garments are issued in. */
	long getDefaultQualityGradeID() throws ServerArchipelException;

	/**
	 * The FIFO price increase of the stock reservation per grade.
	 */
	double calcPriceIncreaseFifo(StockReservationPerGrade stockReservationPerGrade) throws ServerArchipelException;

	/**
	 * The average purchase price of the stock reservation per grade.
	 */
	double callGetAvgPurchasePrice(StockReservationPerGrade stockReservationPerGrade) throws ServerArchipelException;

	/**
	 * The fixed settle price, at a date, of the stock reservation per grade.
	 */
	double callGetFixedSettlePriceAtDate(StockReservationPerGrade stockReservationPerGrade) throws ServerArchipelException;

	double callPurchasePrice(StockDefinitionPerItem stockDefinitionPerItem) throws ServerArchipelException;

	/**
	 * All grades, for the route assistant download.
	 */
	List<QualityGrade> getAllGradesForRA() throws ServerArchipelException;
}
