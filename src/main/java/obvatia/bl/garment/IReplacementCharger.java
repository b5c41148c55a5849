package obvatia.bl.garment;

/** Marks a class that works out what replacing garments of a wearer inventory costs. */
public interface IReplacementCharger
{
}
