/*
 * Loads the per-context configuration from conf/<context path>.xml in the Properties XML format
 * and stores it under the servlet context attribute "properties", where PropertiesProcessor reads
 * and extends it. A missing file gives a warning and a read failure an error; neither stops
 * startup. PropertiesWriter writes this same file.
 */
package pl.ixranix.tt_application;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesLoader implements ServletContextListener {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    public void contextInitialized(ServletContextEvent contextEvent) {
        ServletContext context = contextEvent.getServletContext();
        String contextPath = context.getContextPath();
        // The context path keeps its leading "/". So "/app" reads conf/app.xml, and the root
        // context (empty path) reads conf/.xml.
        File propertiesFile = new File(ContextUtils.confBase(context), contextPath + ".xml");
        Properties properties = new Properties();
        if (propertiesFile.exists()) {
            try (InputStream propertiesStream = new FileInputStream(propertiesFile)) {
                properties.loadFromXML(propertiesStream);
                logger.info(contextPath + " - Wczytano konfigurację.");
            } catch (Exception e) {
                logger.error(contextPath + " - Nie udało się wczytać konfiguracji!", e);
            }
        } else {
            logger.warn(contextPath + " - Nie odnaleziono konfiguracji.");
        }
        // The attribute is set on every branch, so a missing or unreadable file still leaves a
        // Properties object for the listeners that read it later.
        context.setAttribute("properties", properties);
    }
    
    public void contextDestroyed(ServletContextEvent contextEvent) {
    }
}
