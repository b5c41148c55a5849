package obvatia.bl.scan;

/** The process that calculates the internal value of the garments in circulation. */
public class InternalValueCalculationProcess
{
}
