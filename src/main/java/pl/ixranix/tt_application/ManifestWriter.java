/*
 * Copies the application's META-INF/MANIFEST.MF byte for byte into the Tomcat temp directory when
 * the context starts, naming the copy after the context path. A failure to read or write is logged
 * as a warning and does not stop startup.
 */
package pl.ixranix.tt_application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestWriter implements ServletContextListener {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    public void contextInitialized(ServletContextEvent contextEvent) {
        ServletContext context = contextEvent.getServletContext();
        String contextPath = context.getContextPath();
        // The path keeps its leading "/", so "/app" becomes temp/app.MF and the root context
        // temp/.MF; FileOutputStream overwrites any copy left from an earlier start.
        File manifestFile = new File(ContextUtils.tempBase(context), contextPath + ".MF");
        try (InputStream inputStream = context.getResourceAsStream("/META-INF/MANIFEST.MF");
                OutputStream outputStream = new FileOutputStream(manifestFile)) {
            IOUtils.copy(inputStream, outputStream);
            logger.info(contextPath + " - Skopiowano manifest.");
        } catch (IOException e) {
            logger.warn(contextPath + " - Nie udało się skopiować manifestu!", e);
        }
    }
    
    public void contextDestroyed(ServletContextEvent contextEvent) {
    }
}
