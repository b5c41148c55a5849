package obvatia.spring;

import java.lang.reflect.Method;

import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ClassUtils;

import obvatia.dal.AbsTransactional;

/**
 * Applies the AbsTransactionInterceptor to the public methods that carry AbsTransactional
 * themselves or whose class does.
 */
public class AbsTransactionalAdvisor extends StaticMethodMatcherPointcutAdvisor
{
	private static final long serialVersionUID = 1L;

	public AbsTransactionalAdvisor()
	{
		// One interceptor serves every proxy; its per-call state lives only in a ThreadLocal.
		super(new AbsTransactionInterceptor());
	}

	@Override
	public boolean matches(Method method, Class<?> targetClass)
	{
		return findAnnotation(method, targetClass) != null;
	}

	/** the annotation that rules a call: the method's own (also on an overridden method), else its class's */
	static AbsTransactional findAnnotation(Method method, Class<?> targetClass)
	{
		// getUserClass strips a generated proxy subclass, so that the annotations of the real
		// class are read.
		Class<?> userClass = targetClass != null ? ClassUtils.getUserClass(targetClass) : method.getDeclaringClass();
		Method specific = AopUtils.getMostSpecificMethod(method, userClass);
		AbsTransactional annotation = AnnotatedElementUtils.findMergedAnnotation(specific, AbsTransactional.class);
		// When the implementing method has no annotation, the method as called (on an interface or
		// superclass) is checked.
		if ( annotation == null && specific != method )
			annotation = AnnotatedElementUtils.findMergedAnnotation(method, AbsTransactional.class);
		// A class-level annotation covers only public methods, and never methods declared by
		// Object such as toString.
		if ( annotation == null && java.lang.reflect.Modifier.isPublic(specific.getModifiers())
				&& specific.getDeclaringClass() != Object.class )
			annotation = AnnotatedElementUtils.findMergedAnnotation(userClass, AbsTransactional.class);
		return annotation;
	}
}
