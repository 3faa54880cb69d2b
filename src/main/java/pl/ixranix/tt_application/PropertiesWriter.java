/*
 * Merges the bundled default configuration with the external one and writes the result to
 * conf/<context path>.xml when the context starts. The defaults are parsed as a DOM tree, the
 * external file is read as Properties, extend copies external values into matching default
 * elements, and saveProperties serialises the tree over the external file. The written file
 * therefore holds exactly the default keys, with external values where present; keys only in the
 * external file are not carried over.
 */
package pl.ixranix.tt_application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pl.ixranix.tt_application.resolvers.NullEntityResolver;

public class PropertiesWriter implements ServletContextListener {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    public void contextInitialized(ServletContextEvent contextEvent) {
        ServletContext context = contextEvent.getServletContext();
        String contextPath = context.getContextPath();
        try {
            // getResource returns null when the webapp bundles no defaults, and then the external
            // file is left untouched.
            URL defaultPropertiesURL = context.getResource("/WEB-INF/classes/properties.xml");
            File externalPropertiesFile = new File(ContextUtils.confBase(context), contextPath + ".xml");
            if (defaultPropertiesURL != null) {
                Document defaultProperties = loadProperties(defaultPropertiesURL, contextPath);
                // A missing external file yields empty Properties, so on first start every default
                // is kept and saveProperties creates the file.
                Properties externalProperties = loadProperties(externalPropertiesFile, contextPath);
                extend(defaultProperties, externalProperties, contextPath);
                saveProperties(externalPropertiesFile, defaultProperties, contextPath);
            } else {
                logger.error(contextPath + " - Nie odnaleziono konfiguracji domyślnej.");
            }
        } catch (Exception e) {
        }
    }
    
    // Overwrites default entries with values from the external configuration.
    private void extend(Document document, Properties properties, String contextPath) {
        // Only direct children of the root element with a non-empty key attribute are considered;
        // a default key absent from the external file keeps its text and logs a warning.
        Element root = document.getDocumentElement();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element element = (Element)node;
                String key = element.getAttribute("key");
                if (StringUtils.isNotEmpty(key)) {
                    if (properties.containsKey(key)) {
                        // setTextContent replaces the element's whole content, so <entry
                        // key="port">8080</entry> holds 9090 when the external file maps port to
                        // 9090.
                        element.setTextContent(properties.getProperty(key));
                    } else {
                        logger.warn(contextPath + " - Wczytano domyślną wartość wpisu \"" + key + "\"");
                    }
                }
            }
        }
    }
    
    /**
     * Parses the bundled defaults into a DOM with validation off; read or parse failures are
     * logged and rethrown to the caller.
     */
    private Document loadProperties(URL propertiesURL, String contextPath) throws Exception {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setSchema(null);
        builderFactory.setValidating(false);
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        builder.setEntityResolver(new NullEntityResolver());
        try (InputStream propertiesStream = propertiesURL.openStream()) {
            return builder.parse(propertiesStream);
        } catch (Exception e) {
            logger.error(contextPath + " - Nie udało się wczytać konfiguracji!", e);
            throw e;
        }
    }
    
    /**
     * Returns empty Properties when the file does not exist; a file that exists but cannot be
     * parsed is logged and rethrown, so merge and save are skipped.
     */
    private Properties loadProperties(File propertiesFile, String contextPath) throws Exception {
        Properties properties = new Properties();
        if (propertiesFile.exists()) {
            try (InputStream propertiesStream = new FileInputStream(propertiesFile)) {
                properties.loadFromXML(propertiesStream);
            } catch (Exception e) {
                logger.error(contextPath + " - Nie udało się wczytać konfiguracji!", e);
                throw e;
            }
        } else {
            logger.warn(contextPath + " - Nie odnaleziono konfiguracji.");
        }
        return properties;
    }
    
    private void saveProperties(File propertiesFile, Document document, String contextPath) throws Exception {
        // Declared outside the try so the catch can delete the temporary file after a failed
        // transform or move.
        File temporaryFile = null;
        try {
            // The output is written to a temporary file and then moved, so a failed transform
            // never leaves a half-written configuration.
            temporaryFile = File.createTempFile("properties", ".xml");
            try (OutputStream temporaryStream = new FileOutputStream(temporaryFile)) {
                Source source = new DOMSource(document);
                Result result = new StreamResult(temporaryStream);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // This DOCTYPE is the one Properties.loadFromXML expects, so PropertiesLoader and
                // the File overload above can read the written file back.
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://java.sun.com/dtd/properties.dtd");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.transform(source, result);
            }
            // Without REPLACE_EXISTING the move would throw FileAlreadyExistsException whenever
            // the external file already exists.
            Files.move(temporaryFile.toPath(), propertiesFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            logger.info(contextPath + " - Uaktualniono konfigurację.");
        } catch (Exception e) {
            logger.error(contextPath + " - Nie udało się uaktualnić konfiguracji!", e);
            if (temporaryFile != null) {
                temporaryFile.delete();
            }
            throw e;
        }
    }
    
    public void contextDestroyed(ServletContextEvent contextEvent) {
    }
}
