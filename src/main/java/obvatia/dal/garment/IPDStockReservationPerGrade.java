/*
 * Persistence contract for stock reservations per quality grade. A reservation is found either
 * from the full stock definition key (stock room, product, size, customer-owned flag, finishing
 * method) plus grade, or from a stock definition per item id plus grade; its grade and size can be
 * read on their own, and reserved quantities adjusted.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for StockReservationPerGrade. */
public interface IPDStockReservationPerGrade extends IPersistenceDelegate<StockReservationPerGrade>
{
	/** Deletes the stock reservation per grade; a failure is logged, not thrown. */
	void deleteStockReservationPerGrade(Long stockReservationPerGradeId);

	QualityGrade getSRGQuality(long stockReservationPerGradeID) throws ServerArchipelException;

	SizeDefinition getSRGSize(long stockReservationPerGradeID) throws ServerArchipelException;

	/**
	 * Same key as IPDStockDefinitionPerItem.getStockDefinitionPerItem, with the quality grade id
	 * added.
	 */
	StockReservationPerGrade getStockReservationPerGrade(long stockRoomID, long productID, long sizeDefinitionID, boolean customerOwned, long finishingMethodID,
			long qualityGradeID) throws ServerArchipelException;

	StockReservationPerGrade getStockReservationPerGrade(long stockDefinitionPerItemID, long qualityGradeID) throws ServerArchipelException;

	StockReservationPerGrade getStockReservationPerGradeFirstLocation(long stockDefinitionPerItemID, long qualityGradeID) throws ServerArchipelException;

	/** Adds the quantities to the non-unique and unique reserved quantities. */
	void updateQtyNONUniqueReserved(long stockReservationPerGradeID, long nonUniqueQuantity, long uniqueQuantity) throws ServerArchipelException;
}
