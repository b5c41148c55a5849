package obvatia.bl;

/** An object that can be switched inactive instead of being deleted. */
public interface IPOActive
{
	/**
	 * An inactive object keeps its stored row instead of being deleted.
	 */
	boolean isActive();

	void setActive(boolean active);
}
