package obvatia.dal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean method (or every method of a bean class) as a transaction boundary, applied by
 * the Spring proxy of the bean: the outermost boundary of a thread ends its transaction,
 * committing it when doCommit (or batchMode) is set and rolling it back otherwise or on an
 * exception. A method's annotation overrides the one of its class.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface AbsTransactional
{
	// False by default: unless doCommit or batchMode is set, the outermost boundary rolls back
	// even on success.
	boolean doCommit() default false;

	AbsPropagation propagation() default AbsPropagation.REQUIRED;

	/** exception types that reach the caller as themselves; other unchecked ones reach it as ServerArchipelException */
	Class<? extends Throwable>[] throwToCaller() default {};

	/** a long batch run: the work it has done is kept (committed) when it returns */
	boolean batchMode() default false;
}
