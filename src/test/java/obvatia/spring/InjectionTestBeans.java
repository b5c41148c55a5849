package obvatia.spring;

import org.springframework.stereotype.Component;

/** Beans for the tests of the field filling: un-annotated fields, one inherited, one circular. */
public class InjectionTestBeans
{
	public abstract static class Base
	{
		/**
		 * A private field of an abstract superclass: filling it needs the superclass's fields too.
		 */
		private Second inheritedSecond;

		public Second getInheritedSecond()
		{
			return inheritedSecond;
		}
	}

	@Component
	public static class First extends Base
	{
		/**
		 * No annotation and no setter: only the field filling can set it.
		 */
		private Second second;

		public Second getSecond()
		{
			return second;
		}
	}

	@Component
	public static class Second
	{
		/**
		 * First holds Second and Second holds First, a cycle.
		 */
		private First first;

		public First getFirst()
		{
			return first;
		}
	}

	/** not a bean: made with new, filled by ABSInjector.inject */
	public static class Made implements IABSInjectable
	{
		private First first;

		public First getFirst()
		{
			return first;
		}
	}
}
