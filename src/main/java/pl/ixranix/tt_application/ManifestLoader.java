/*
 * Reads the application's own META-INF/MANIFEST.MF when the context starts and publishes its main
 * attributes as a Map<String, String> under the servlet context attribute "manifest". Only the
 * main section is copied; per-entry sections are ignored. On an IOException it logs a warning and
 * leaves the attribute unset, so readers must allow for it being absent.
 */
package pl.ixranix.tt_application;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestLoader implements ServletContextListener {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    public void contextInitialized(ServletContextEvent contextEvent) {
        ServletContext context = contextEvent.getServletContext();
        String contextPath = context.getContextPath();
        try (InputStream inputStream = context.getResourceAsStream("/META-INF/MANIFEST.MF")) {
            Manifest manifest = new Manifest(inputStream);
            Map<String, String> atrybuty = new HashMap<String, String> ();
            for (Map.Entry<Object, Object> entry : manifest.getMainAttributes().entrySet()) {
                // Keys are Attributes.Name objects whose toString gives the header name, such as
                // "Implementation-Version", so the map is keyed by plain strings.
                atrybuty.put(entry.getKey().toString(), entry.getValue().toString());
            }
            context.setAttribute("manifest", atrybuty);
            logger.info(contextPath + " - Wczytano manifest.");
        } catch (IOException e) {
            logger.warn(contextPath + " - Nie udało się wczytać manifestu!", e);
        }
    }
    
    public void contextDestroyed(ServletContextEvent contextEvent) {
    }
}
