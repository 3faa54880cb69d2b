/*
 * Configures log4j from an XML file packed in the web application when the context starts, and
 * shuts log4j down when it stops. Before parsing, it publishes the Tomcat base and the context
 * path as JVM system properties so the XML can refer to them. A missing file or a failure is only
 * logged, and the context keeps starting.
 */
package pl.ixranix.tt_application;

import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.LogManager;
import org.apache.log4j.extras.DOMConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log4jConfigurator implements ServletContextListener {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    public void contextInitialized(ServletContextEvent contextEvent) {
        ServletContext context = contextEvent.getServletContext();
        String contextPath = context.getContextPath();
        try {
            URL url = context.getResource("/WEB-INF/classes/log4j.custom.xml");
            if (url != null) {
                // System properties are shared by the whole JVM, so both are set immediately
                // before configure reads them.
                System.setProperty("catalina_base", ContextUtils.catalinaBase(context).getPath());
                System.setProperty("webapp_path", contextPath);
                DOMConfigurator.configure(url);
                // Clearing webapp_path after configuring keeps this context's path from lingering
                // in the JVM-wide property.
                System.setProperty("webapp_path", "");
            } else {
                logger.error(contextPath + " - Nie odnaleziono konfiguracji logowania.");
            }
        } catch (Exception e) {
            logger.error(contextPath + " - Nie udało się skonfigurować logowania!", e);
            e.printStackTrace();
        }
    }
    
    public void contextDestroyed(ServletContextEvent contextEvent) {
        LogManager.shutdown();
    }
}
