package obvatia.bl.pwb;

/**
 * A product, size and finishing method as a selection offers them.
 */
public class DTOSelectProductSizeFinMethod
{
}
