/*
 * Empty interface with no methods and no supertype.
 */
package obvatia.dal.billing;

public interface IPDWCPCSpecialCharge
{
}
