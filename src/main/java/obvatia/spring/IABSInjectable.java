package obvatia.spring;

/**
 * Marks an object whose bean-typed fields are filled by type from the server's Spring context:
 * done by the context for beans, and by ABSInjector.inject(this) for objects made with new.
 */
public interface IABSInjectable
{
}
