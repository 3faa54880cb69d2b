/*
 * Derives Tomcat directory paths from the Catalina base. A context init parameter named
 * "catalina.base" takes precedence over the JVM system property of the same name.
 */
package pl.ixranix.tt_application.paths;

import com.google.common.base.MoreObjects;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletContext;

public final class Catalina {

    private Catalina() {
    }

    public static Path base(ServletContext servletContext) {
        // Guava's firstNonNull throws NullPointerException when neither value is set.
        String catalinaBase = MoreObjects.firstNonNull(
                servletContext.getInitParameter("catalina.base"),
                System.getProperty("catalina.base")
        );
        return Paths.get(catalinaBase);
    }

    public static Path conf(ServletContext servletContext) {
        return base(servletContext).resolve("conf");
    }

    public static Path logs(ServletContext servletContext) {
        return base(servletContext).resolve("logs");
    }

    public static Path temp(ServletContext servletContext) {
        return base(servletContext).resolve("temp");
    }
}
