package obvatia.spring;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.BeanCurrentlyInCreationException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.util.ReflectionUtils;

/**
 * Fills the bean-typed fields of the server's objects by type, as @Autowired would, without the
 * annotation: every instance field (inherited ones too) that is still null and whose type has one
 * bean in the context (or one primary bean, or one named like the field) gets that bean. The
 * context runs it on every bean before its init methods, so circular singleton references resolve
 * as they do for @Autowired; inject(Object) does the same for an object made with new.
 */
public class ABSInjector implements InstantiationAwareBeanPostProcessor, BeanFactoryAware, Ordered
{
	/**
	 * Set in setBeanFactory so that the static inject can reach the context; volatile so that
	 * other threads see it once the context has started.
	 */
	private static volatile ABSInjector current;

	/**
	 * Field lists are cached per concrete class, so the reflection walk runs once per class.
	 */
	private final Map<Class<?>, List<Field>> fieldsByClass = new ConcurrentHashMap<>();
	private ConfigurableListableBeanFactory beanFactory;

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException
	{
		// The cast assumes a listable, configurable factory, which resolveDependency and
		// registerDependentBean need.
		this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
		current = this;
	}

	/** runs after Spring's own @Autowired/@Resource handling, so those keep their meaning */
	@Override
	public int getOrder()
	{
		return Ordered.LOWEST_PRECEDENCE;
	}

	@Override
	public PropertyValues postProcessProperties(PropertyValues pvs, Object bean, String beanName) throws BeansException
	{
		// pvs is returned unchanged, so explicit property values are applied afterwards and win
		// over what was filled here.
		fill(bean, beanName);
		return pvs;
	}

	/** Fills the null bean-typed fields of an object that is not a bean of the server's context. */
	public static <T> T inject(T target)
	{
		ABSInjector injector = current;
		if ( injector == null )
			throw new IllegalStateException("The server's context is not started");
		injector.fill(target, null);
		return target;
	}

	private void fill(Object bean, String beanName)
	{
		for ( Field field : candidateFields(bean.getClass()))
		{
			// A field that is already set, by a constructor, an initializer or Spring's own
			// injection, is never overwritten.
			if ( ReflectionUtils.getField(field, bean) != null )
				continue;
			Set<String> autowiredNames = new LinkedHashSet<>();
			Object value;
			try
			{
				// For objects passed to inject, beanName is null, and no dependent-bean links are
				// recorded for them.
				value = beanFactory.resolveDependency(new UniqueBeanDescriptor(field), beanName, autowiredNames, null);
			}
			catch ( BeanCurrentlyInCreationException e)
			{
				// a prototype that is being made on this thread (it holds a field of its own kind): stays null
				continue;
			}
			// The field is not required: no matching bean, or several with no primary and no name
			// match, leave it null.
			if ( value != null )
			{
				ReflectionUtils.setField(field, bean, value);
				// Recording the dependency makes the context destroy this bean before the beans it
				// was given, as with @Autowired.
				if ( beanName != null )
					for ( String dependency : autowiredNames)
						beanFactory.registerDependentBean(dependency, beanName);
			}
		}
	}

	private List<Field> candidateFields(Class<?> type)
	{
		return fieldsByClass.computeIfAbsent(type, t -> {
			List<Field> fields = new ArrayList<>();
			// Superclasses are walked so inherited fields are filled too; the walk stops at Object
			// or at the first JDK or library superclass, whose fields are never touched.
			for ( Class<?> c = t; c != null && c != Object.class && !isLibraryType(c); c = c.getSuperclass())
			{
				for ( Field field : c.getDeclaredFields())
				{
					if ( isCandidate(field) )
					{
						// Made accessible once here so that fill can read and set private fields.
						ReflectionUtils.makeAccessible(field);
						fields.add(field);
					}
				}
			}
			// Unmodifiable because the cached list is shared by every thread that fills the class.
			return Collections.unmodifiableList(fields);
		});
	}

	private static boolean isCandidate(Field field)
	{
		int mod = field.getModifiers();
		Class<?> type = field.getType();
		// Fields Spring handles itself (@Autowired, @Value, @Resource) are left to it, and
		// multi-valued or primitive types are skipped because only a single bean by type is looked
		// up.
		return !Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.isSynthetic()
				&& !type.isPrimitive() && !type.isArray() && !type.isEnum()
				&& !Collection.class.isAssignableFrom(type) && !Map.class.isAssignableFrom(type)
				&& !isLibraryType(type)
				&& !field.isAnnotationPresent(Autowired.class) && !field.isAnnotationPresent(Value.class)
				&& !field.isAnnotationPresent(Resource.class);
	}

	/** JDK and library types are never filled: the context holds no beans of them */
	private static boolean isLibraryType(Class<?> type)
	{
		String name = type.getName();
		return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.")
				|| name.startsWith("sun.") || name.startsWith("org.springframework.") || name.startsWith("org.apache.");
	}

	/** the dependency of one field, not required, and empty instead of failing when several beans fit */
	private static class UniqueBeanDescriptor extends DependencyDescriptor
	{
		private static final long serialVersionUID = 1L;

		UniqueBeanDescriptor(Field field)
		{
			// Passing false marks the field as not required, so resolveDependency returns null
			// instead of throwing when nothing matches.
			super(field, false);
		}

		@Override
		public Object resolveNotUnique(org.springframework.core.ResolvableType type, Map<String, Object> matchingBeans)
		{
			// This is reached only after primary and field-name matching have found no single
			// bean; returning null leaves the field empty instead of failing the bean.
			return null;
		}
	}
}
