package obvatia.bl.scan;

/** The process that recalculates until when rent is charged for unique items, item by item. */
public class RecalculateEndDateForRentProcedures
{
}
