/*
 * Post-processes the "properties" attribute stored by PropertiesLoader, so that listener must run
 * first. Keys ending in "-[]" or "-{}" hold JSON fragments: the value is wrapped in brackets or
 * braces, parsed with Jackson, and the List or Map is added under the key without its suffix,
 * while the original string entry stays. An entry that fails to parse is logged by name and
 * skipped.
 */
package pl.ixranix.tt_application;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesProcessor implements ServletContextListener {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    public void contextInitialized(ServletContextEvent contextEvent) {
        ServletContext context = contextEvent.getServletContext();
        String contextPath = context.getContextPath();
        Properties properties = (Properties)context.getAttribute("properties");
        // stringPropertyNames returns a snapshot that is not backed by the Properties, so the puts
        // below do not disturb iteration and are never revisited.
        for (String name : properties.stringPropertyNames()) {
            try {
                String value = properties.getProperty(name);
                if (name.endsWith("-[]")) {
                    String _name = name.replace("-[]", "");
                    // Example: "hosts-[]" = "\"a\", \"b\"" parses to ["a", "b"] and is stored
                    // under "hosts"; unquoted items are not valid JSON and end in the catch.
                    List<String> _value = new ObjectMapper().readValue("[" + value + "]", new TypeReference<List<String>>(){ });
                    // getProperty returns null for non-String values, so readers must fetch these
                    // entries with get.
                    properties.put(_name, _value);
                }
                if (name.endsWith("-{}")) {
                    String _name = name.replace("-{}", "");
                    Map<String, String> _value = new ObjectMapper().readValue("{" + value + "}", new TypeReference<Map<String, String>>(){ });
                    properties.put(_name, _value);
                }
            } catch (Exception e) {
                logger.error(contextPath + " - Wystąpił błąd przy przetwarzaniu wpisu \"" + name + "\"");
            }
        }
        logger.info(contextPath + " - Przetworzono konfigurację.");
    }
    
    public void contextDestroyed(ServletContextEvent contextEvent) {
    }
}
