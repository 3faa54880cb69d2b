/*
 * Keeps an external XML properties file in Catalina's conf directory in step with the defaults
 * bundled in the web application, then publishes the result as a Properties object under the
 * context attribute "properties". On startup the bundled file is parsed as a DOM and values from
 * the existing external file are laid over matching entries. The whole DOM is then written back
 * over the external file, and that file is read again, so the published values are exactly what
 * was saved. Load and save failures are logged and rethrown unchecked.
 */
package pl.ixranix.tt_application;

import com.google.common.base.Strings;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.ixranix.tt_application.paths.Catalina;
import pl.ixranix.tt_application.resolvers.NullEntityResolver;

public class PropertiesListener implements ServletContextListener {
    private Logger logger;
    private ServletContext servletContext;

    @Override
    public void contextInitialized(ServletContextEvent contextEvent) {
        // Both fields are set first because every helper reads them.
        logger = LoggerFactory.getLogger(getClass());
        servletContext = contextEvent.getServletContext();
        // Example: defaults a=1, b=2 and external b=5, c=9 give a saved file with a=1, b=5. The
        // key c is dropped because only entries present in the bundled document are written.
        Document internalProperties = loadInternal();
        Properties externalProperties = loadExternal();
        merge(internalProperties, externalProperties);
        saveExternal(internalProperties);
        // Reads back the file just written instead of reusing externalProperties, which may hold
        // keys the save discarded.
        Properties mergedProperties = loadExternal();
        updateContext(mergedProperties);
    }

    @Override
    public void contextDestroyed(ServletContextEvent contextEvent) {
    }

    private Document loadInternal() {
        try (InputStream propertiesStream = servletContext.getResourceAsStream("/WEB-INF/classes/properties.xml")) {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            // Every external entity, such as the DTD named in the document type, resolves to empty
            // input, so parsing reads nothing outside the bundled file.
            builder.setEntityResolver(new NullEntityResolver());
            Document document = builder.parse(propertiesStream);
            logger.info("{} - Wczytano domyślną konfigurację.", servletContext.getContextPath());
            return document;
        } catch (Exception e) {
            logger.error("{} - Nie udało się wczytać domyślnej konfiguracji!", servletContext.getContextPath(), e);
            throw new RuntimeException(e);
        }
    }

    private Properties loadExternal() {
        Path propertiesPath = externalPropertiesPath();
        Properties properties = new Properties();
        // A missing external file is not an error. An empty Properties is returned, so merge keeps
        // every default and the save then creates the file.
        if (Files.exists(propertiesPath)) {
            try (InputStream propertiesStream = Files.newInputStream(propertiesPath)) {
                properties.loadFromXML(propertiesStream);
                logger.info("{} - Wczytano zewnętrzną konfigurację.", servletContext.getContextPath());
            } catch (Exception e) {
                logger.error("{} - Nie udało się wczytać zewnętrznej konfiguracji.", servletContext.getContextPath(), e);
                throw new RuntimeException(e);
            }
        } else {
            logger.warn("{} - Nie odnaleziono zewnętrznej konfiguracji.", servletContext.getContextPath());
        }
        return properties;
    }

    private void merge(Document document, Properties properties) {
        NodeList elements = document.getElementsByTagName("entry");
        for (int i = 0; i < elements.getLength(); ++i) {
            Element element = (Element) elements.item(i);
            String key = element.getAttribute("key");
            // Entries with no key attribute or an empty one are left untouched.
            if (!Strings.isNullOrEmpty(key)) {
                if (properties.containsKey(key)) {
                    // setTextContent replaces the element's whole content with the external value,
                    // including an empty string if that is what the external file holds.
                    element.setTextContent(properties.getProperty(key));
                } else {
                    logger.warn("{} - Wczytano domyślną wartość wpisu '{}'", servletContext.getContextPath(), key);
                }
            }
        }
        logger.info("{} - Uzupełniono konfigurację.", servletContext.getContextPath());
    }

    private void saveExternal(Document document) {
        Path propertiesPath = externalPropertiesPath();
        Path temporaryFile = null;
        try {
            // The DOM is written to a temporary file first and only then moved over the target, so
            // a failed transform leaves the existing external file as it was.
            temporaryFile = Files.createTempFile("properties", ".xml");
            Source source = new DOMSource(document);
            Result result = new StreamResult(temporaryFile.toFile());
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The properties DTD system identifier is written into the output so the file stays in
            // the format Properties.loadFromXML reads back.
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://java.sun.com/dtd/properties.dtd");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.transform(source, result);
            Files.move(temporaryFile, propertiesPath, StandardCopyOption.REPLACE_EXISTING);
            logger.info("{} - Zapisano zewnętrzną konfigurację.", servletContext.getContextPath());
        } catch (Exception e) {
            logger.error("{} - Nie udało się zapisać zewnętrznej konfiguracji!", servletContext.getContextPath(), e);
            if (temporaryFile != null) {
                temporaryFile.toFile().delete();
            }
            throw new RuntimeException(e);
        }
    }

    private void updateContext(Properties properties) {
        servletContext.setAttribute("properties", properties);
        logger.info("{} - Wstawiono konfigurację do kontekstu.", servletContext.getContextPath());
    }

    private Path externalPropertiesPath() {
        // For context path "/app" this resolves to <catalina base>/conf/app.xml, and for the root
        // context (empty path) to conf/.xml, as with the manifest copy.
        String propertiesName = servletContext.getContextPath().replaceFirst("^/", "") + ".xml";
        return Catalina.conf(servletContext).resolve(propertiesName);
    }
}
