/*
 * Checks that the injector fills bean fields by type without annotations. First's own field and
 * the private field it inherits from Base both hold the same Second bean, and Second holds First
 * back, closing the cycle. ABSInjector.inject fills an object made with new with those same bean
 * instances.
 */
package obvatia.spring;

import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.spring.InjectionTestBeans.First;
import obvatia.spring.InjectionTestBeans.Made;
import obvatia.spring.InjectionTestBeans.Second;

public class ABSInjectorTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Test
	public void unAnnotatedBeanFieldsAreFilledByTypeIncludingInheritedAndCircularOnes()
	{
		First first = Main.getBean(First.class);
		Second second = Main.getBean(Second.class);
		assertSame(second, first.getSecond());
		assertSame(second, first.getInheritedSecond());
		assertSame(first, second.getFirst());
	}

	@Test
	public void injectFillsAnObjectMadeWithNew()
	{
		assertSame(Main.getBean(First.class), ABSInjector.inject(new Made()).getFirst());
	}
}
