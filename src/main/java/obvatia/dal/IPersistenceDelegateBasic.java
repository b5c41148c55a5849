package obvatia.dal;

/** Marks a persistence delegate bean: the data access object of one part of the schema. */
public interface IPersistenceDelegateBasic
{
}
