/*
 * Reads the web application's own JAR manifest when the context starts, writes a copy into the
 * Catalina temp directory and publishes its main attributes as an immutable map under the context
 * attribute "manifest". The three steps run in a fixed order inside contextInitialized and share
 * the one manifest read at the start. Any failure in reading or writing is logged with the context
 * path and rethrown unchecked, so the later steps never run.
 */
package pl.ixranix.tt_application;

import com.google.common.collect.ImmutableMap;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.ixranix.tt_application.paths.Catalina;

public class ManifestListener implements ServletContextListener {
    private Logger logger;
    private ServletContext servletContext;

    @Override
    public void contextInitialized(ServletContextEvent contextEvent) {
        // Both fields must be set before the helpers run, since every helper reads servletContext
        // and logs through logger.
        logger = LoggerFactory.getLogger(getClass());
        servletContext = contextEvent.getServletContext();
        Manifest manifest = wczytajManifest();
        skopiujDoPliku(manifest);
        skopiujDoKontekstu(manifest);
    }

    @Override
    public void contextDestroyed(ServletContextEvent contextEvent) {
    }

    private Manifest wczytajManifest() {
        try (InputStream inputStream = servletContext.getResourceAsStream("/META-INF/MANIFEST.MF")) {
            Manifest manifest = new Manifest(inputStream);
            logger.info("{} - Wczytano manifest.", servletContext.getContextPath());
            return manifest;
        } catch (Exception e) {
            logger.error("{} - Nie udało się wczytać manifestu!", servletContext.getContextPath(), e);
            throw new RuntimeException(e);
        }
    }

    private void skopiujDoPliku(Manifest manifest) {
        // For context path "/app" this yields "app.MF", and for the root context (empty path)
        // ".MF".
        String outputName = servletContext.getContextPath().replaceFirst("^/", "") + ".MF";
        Path outputPath = Catalina.temp(servletContext).resolve(outputName);
        try (OutputStream outputStream = Files.newOutputStream(outputPath)) {
            manifest.write(outputStream);
            logger.info("{} - Zapisano manifest do pliku.", servletContext.getContextPath());
        } catch (Exception e) {
            logger.error("{} - Nie udało się zapisanie manifestu do pliku!", servletContext.getContextPath(), e);
            throw new RuntimeException(e);
        }
    }

    private void skopiujDoKontekstu(Manifest manifest) {
        servletContext.setAttribute("manifest", atrybuty(manifest));
        logger.info("{} - Wstawiono manifest do kontekstu.", servletContext.getContextPath());
    }

    private Map<String, String> atrybuty(Manifest manifest) {
        ImmutableMap.Builder<String, String> atrybuty = ImmutableMap.builder();
        // Only main attributes are copied and per-entry sections are left out. Keys, which are
        // Attributes.Name objects, are turned into their string names.
        for (Map.Entry<Object, Object> entry : manifest.getMainAttributes().entrySet()) {
            atrybuty.put(entry.getKey().toString(), entry.getValue().toString());
        }
        return atrybuty.build();
    }
}
