/*
 * Starts the application's servlet context listeners in an embedded Tomcat against a temporary
 * docBase and catalina base. Each test then checks what the listeners published as context
 * attributes, which files they copied into temp/ or conf/, and whether the context became
 * available. Tests set contextPath or catalinaBaseParameter before calling start. start tears down
 * any earlier server first, so one test can restart with other listeners while the files written
 * by the earlier run stay in place. The helpers write and read UTF-8 text and build or parse the
 * Properties XML used for the defaults and for conf/app.xml.
 */
package pl.ixranix.tt_application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.ixranix.tt_application.paths.Catalina;

/*
 * Each test starts the listeners in an embedded Tomcat, as a web application's web.xml would: the
 * context "/app" has a docBase of its own and a "catalina.base" parameter pointing at a base with
 * conf/, logs/ and temp/.
 */
public class ListenersTest {
    /**
     * Two main attributes ending with the blank line that closes the section; copied manifests are
     * compared against this exact text.
     */
    private static final String MANIFEST = "Manifest-Version: 1.0\nImplementation-Title: app\n\n";

    /**
     * Gives each test fresh directories that are removed afterwards; base, docBase and every
     * Tomcat base dir are created under it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File base;
    private File docBase;
    /**
     * Drives the names of the external files: "/app" yields temp/app.MF and conf/app.xml, while ""
     * yields temp/.MF and conf/.xml.
     */
    private String contextPath = "/app";
    /**
     * When false, start adds no "catalina.base" context parameter, so paths must come from the JVM
     * system property instead.
     */
    private boolean catalinaBaseParameter = true;
    private Tomcat tomcat;
    private Context context;

    @Before
    public void setUp() throws Exception {
        base = folder.newFolder("base");
        for (String directory : Arrays.asList("conf", "logs", "temp")) {
            new File(base, directory).mkdir();
        }
        docBase = folder.newFolder("app");
    }

    @After
    public void tearDown() throws Exception {
        // Guards tests that never started a server; it also runs from start before every restart.
        if (tomcat != null) {
            tomcat.stop();
            tomcat.destroy();
        }
    }

    /**
     * Listeners are registered by class name, so Tomcat creates them and runs them inside
     * tomcat.start(). A listener failure does not throw here, which is why tests inspect
     * context.getState() afterwards.
     */
    private ServletContext start(Class<?>... listeners) throws Exception {
        // Stops the previous server so a second start in the same test does not leave two running;
        // base and docBase contents survive the restart.
        tearDown();
        tomcat = new Tomcat();
        // A fresh Tomcat base dir per start keeps its work files from one run out of the next.
        tomcat.setBaseDir(folder.newFolder().getPath());
        context = tomcat.addContext(contextPath, docBase.getPath());
        if (catalinaBaseParameter) {
            context.addParameter("catalina.base", base.getPath());
        }
        for (Class<?> listener : listeners) {
            context.addApplicationListener(listener.getName());
        }
        tomcat.start();
        return context.getServletContext();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Serialises with no comment in the format that Properties.loadFromXML reads back. It is used
     * both for the defaults in WEB-INF/classes/properties.xml and for the external conf file.
     */
    private static String propertiesXml(Map<String, String> entries) throws Exception {
        Properties properties = new Properties();
        properties.putAll(entries);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        properties.storeToXML(output, null);
        return output.toString("UTF-8");
    }

    /**
     * Reads the external file for the "/app" context; it throws if no listener has created it.
     */
    private Map<Object, Object> external() throws Exception {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(new File(base, "conf/app.xml").toPath())) {
            properties.loadFromXML(input);
        }
        return properties;
    }

    @Test
    public void manifestListenerPublishesImmutableMapAndCopiesManifest() throws Exception {
        write(new File(docBase, "META-INF/MANIFEST.MF"), MANIFEST);
        @SuppressWarnings("unchecked")
        Map<String, String> manifest = (Map<String, String>) start(ManifestListener.class).getAttribute("manifest");
        assertEquals(ImmutableMap.of("Manifest-Version", "1.0", "Implementation-Title", "app"), manifest);
        // Carriage returns are removed before comparing, so the check does not depend on the line
        // endings the copy uses.
        assertEquals(MANIFEST, read(new File(base, "temp/app.MF")).replace("\r", ""));
        try {
            manifest.put("Implementation-Title", "other");
            throw new AssertionError("the manifest map can be changed");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void manifestListenerWithoutManifestStopsContext() throws Exception {
        start(ManifestListener.class);
        assertFalse(context.getState().isAvailable());
    }

    @Test
    public void manifestLoaderPublishesMutableMap() throws Exception {
        write(new File(docBase, "META-INF/MANIFEST.MF"), MANIFEST);
        @SuppressWarnings("unchecked")
        Map<String, String> manifest = (Map<String, String>) start(ManifestLoader.class).getAttribute("manifest");
        assertEquals(ImmutableMap.of("Manifest-Version", "1.0", "Implementation-Title", "app"), manifest);
        // Passes only if no UnsupportedOperationException is thrown, which shows the loader's map
        // is mutable.
        manifest.put("Implementation-Title", "other");
    }

    @Test
    public void manifestWriterCopiesManifest() throws Exception {
        write(new File(docBase, "META-INF/MANIFEST.MF"), MANIFEST);
        start(ManifestWriter.class);
        assertEquals(MANIFEST, read(new File(base, "temp/app.MF")));
    }

    @Test
    public void rootContextUsesFilesNamedWithoutContextPath() throws Exception {
        contextPath = "";
        write(new File(docBase, "META-INF/MANIFEST.MF"), MANIFEST);
        write(new File(docBase, "WEB-INF/classes/properties.xml"), propertiesXml(ImmutableMap.of("a", "1")));
        start(ManifestListener.class, PropertiesListener.class, PropertiesLoader.class);
        // With an empty context path the file name is just the extension.
        assertTrue(new File(base, "temp/.MF").exists());
        assertEquals(ImmutableMap.of("a", "1"), context.getServletContext().getAttribute("properties"));
        // Deleting first means the exists check below can only pass if PropertiesWriter created
        // the file.
        new File(base, "conf/.xml").delete();
        start(PropertiesWriter.class);
        assertTrue(new File(base, "conf/.xml").exists());
    }

    /** The defaults alone without an external file, then external values laid over them. */
    private void assertMerges(Class<?> listener) throws Exception {
        write(new File(docBase, "WEB-INF/classes/properties.xml"), propertiesXml(ImmutableMap.of("a", "1", "b", "2")));
        start(listener);
        assertEquals(ImmutableMap.of("a", "1", "b", "2"), external());
        // Example: defaults a=1,b=2 and external b=5,c=9 give a=1,b=5, because external values
        // replace defaults while keys absent from the defaults, such as c, are dropped.
        write(new File(base, "conf/app.xml"), propertiesXml(ImmutableMap.of("b", "5", "c", "9")));
        start(listener);
        assertEquals(ImmutableMap.of("a", "1", "b", "5"), external());
    }

    @Test
    public void propertiesListenerMergesAndPublishes() throws Exception {
        assertMerges(PropertiesListener.class);
        // Reads from the context of the second start, which saw the external file.
        assertEquals(ImmutableMap.of("a", "1", "b", "5"), context.getServletContext().getAttribute("properties"));
    }

    @Test
    public void propertiesWriterMerges() throws Exception {
        assertMerges(PropertiesWriter.class);
    }

    @Test
    public void withoutDefaultsPropertiesListenerStopsAndPropertiesWriterLeavesExternalFile() throws Exception {
        String externalXml = propertiesXml(ImmutableMap.of("c", "9"));
        write(new File(base, "conf/app.xml"), externalXml);
        // With no properties.xml in the webapp, the listener leaves the context unavailable.
        start(PropertiesListener.class);
        assertFalse(context.getState().isAvailable());
        start(PropertiesWriter.class);
        assertTrue(context.getState().isAvailable());
        // The external file must come back byte for byte; the writer does not rewrite it when it
        // has no defaults.
        assertEquals(externalXml, read(new File(base, "conf/app.xml")));
    }

    @Test
    public void propertiesLoaderPublishesExternalFileOrEmpty() throws Exception {
        // With no conf/app.xml the loader publishes an empty map rather than failing.
        assertEquals(ImmutableMap.of(), start(PropertiesLoader.class).getAttribute("properties"));
        write(new File(base, "conf/app.xml"), propertiesXml(ImmutableMap.of("c", "9")));
        assertEquals(ImmutableMap.of("c", "9"), start(PropertiesLoader.class).getAttribute("properties"));
    }

    @Test
    public void propertiesProcessorExpandsListsAndMapsAndSkipsBadValues() throws Exception {
        // "b-[]", not JSON, comes between "x-[]" and "y-{}" in the order the processor reads them.
        write(new File(base, "conf/app.xml"), propertiesXml(ImmutableMap.of("x-[]", "\"a\",\"b\"", "y-{}", "\"k\":\"v\"", "b-[]", "a,b")));
        Properties properties = (Properties) start(PropertiesLoader.class, PropertiesProcessor.class).getAttribute("properties");
        assertEquals(Arrays.asList("a", "b"), properties.get("x"));
        assertEquals(ImmutableMap.of("k", "v"), properties.get("y"));
        assertFalse(properties.containsKey("b"));
    }

    @Test
    public void log4jConfiguratorSendsListenerLinesToItsFile() throws Exception {
        write(new File(docBase, "META-INF/MANIFEST.MF"), MANIFEST);
        // The File parameter resolves ${catalina_base} to base and ${webapp_path} to "/app",
        // giving logs/app.log.
        write(new File(docBase, "WEB-INF/classes/log4j.custom.xml"), "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
                + "<appender name=\"file\" class=\"org.apache.log4j.FileAppender\">"
                + "<param name=\"File\" value=\"${catalina_base}/logs${webapp_path}.log\"/>"
                + "<layout class=\"org.apache.log4j.SimpleLayout\"/></appender>"
                + "<root><level value=\"info\"/><appender-ref ref=\"file\"/></root></log4j:configuration>");
        // The configurator is registered first, so it runs before ManifestListener and that
        // listener's log line reaches the file.
        start(Log4jConfigurator.class, ManifestListener.class);
        // The line is prefixed with the context path.
        assertTrue(read(new File(base, "logs/app.log")).contains("/app - Wczytano manifest."));
    }

    @Test
    public void log4jConfiguratorWithoutConfigurationLetsContextStart() throws Exception {
        // No log4j.custom.xml exists here; a missing configuration must not stop the context.
        start(Log4jConfigurator.class);
        assertTrue(context.getState().isAvailable());
    }

    @Test
    public void catalinaBaseParameterWinsOverSystemProperty() throws Exception {
        // No listeners are needed; only the path helpers are exercised.
        ServletContext servletContext = start();
        assertEquals(new File(base, "conf"), ContextUtils.confBase(servletContext));
        assertEquals(Paths.get(base.getPath(), "logs"), Catalina.logs(servletContext));
        catalinaBaseParameter = false;
        // Restarts without the parameter so the helpers fall back to the catalina.base system
        // property.
        servletContext = start();
        assertEquals(new File(System.getProperty("catalina.base"), "temp"), ContextUtils.tempBase(servletContext));
        assertEquals(Paths.get(System.getProperty("catalina.base"), "temp"), Catalina.temp(servletContext));
    }
}
