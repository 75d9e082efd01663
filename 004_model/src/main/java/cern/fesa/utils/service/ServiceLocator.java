package cern.fesa.utils.service;

import java.util.Collection;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Gives the services of the program: the beans of the Spring context built once from the classpath
 * resource "fesa-services.xml". A service is found by any of its supertypes; there is exactly one
 * bean per type looked up with getService.
 */
public class ServiceLocator
{
    private static final String BEANS_FILE = "fesa-services.xml";

    private static ClassPathXmlApplicationContext context;

    /**
     * @return the one bean assignable to the type
     */
    public static synchronized <T> T getService(Class<T> type)
    {
        return getContext().getBean(type);
    }

    /**
     * @return every bean assignable to the type, in the order of the beans file
     */
    public static synchronized <T> Collection<T> getServices(Class<T> type)
    {
        return getContext().getBeansOfType(type).values();
    }

    private static ClassPathXmlApplicationContext getContext()
    {
        if (context == null)
        {
            // Beans that look services up while the context starts find it already assigned.
            context = new ClassPathXmlApplicationContext(new String[] { BEANS_FILE }, false);
            context.setClassLoader(ServiceLocator.class.getClassLoader());
            context.refresh();
        }
        return context;
    }
}
