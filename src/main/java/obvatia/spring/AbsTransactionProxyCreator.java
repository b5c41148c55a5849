package obvatia.spring;

import java.util.Collections;
import java.util.List;

import org.springframework.aop.Advisor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.aop.support.AopUtils;

/**
 * Wraps the beans with AbsTransactional methods in a class-based Spring proxy that applies the
 * annotation; proxyOf gives such a proxy for any object (runThroughProxy).
 */
public class AbsTransactionProxyCreator extends DefaultAdvisorAutoProxyCreator
{
	private static final long serialVersionUID = 1L;

	private static final AbsTransactionalAdvisor ADVISOR = new AbsTransactionalAdvisor();

	public AbsTransactionProxyCreator()
	{
		// Class-based proxies let beans without interfaces be wrapped and still be cast to their
		// own class.
		setProxyTargetClass(true);
	}

	@Override
	protected List<Advisor> findCandidateAdvisors()
	{
		// Only this advisor is applied; other Advisor beans in the context are not picked up by
		// this creator.
		return Collections.singletonList(ADVISOR);
	}

	/**
	 * Returns the object itself when it is a proxy already or has no AbsTransactional method, else
	 * a proxy around it whose calls apply the annotation and run on the object.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T proxyOf(T target)
	{
		// canApply is true when any method of the class is matched by findAnnotation; a null
		// target is returned as null.
		if ( target == null || AopUtils.isAopProxy(target) || !AopUtils.canApply((Advisor) ADVISOR, target.getClass()) )
			return target;
		ProxyFactory factory = new ProxyFactory(target);
		factory.setProxyTargetClass(true);
		factory.addAdvisor(ADVISOR);
		// The target's class loader is used so that the generated subclass sees the same classes
		// as the target.
		return (T) factory.getProxy(target.getClass().getClassLoader());
	}
}
