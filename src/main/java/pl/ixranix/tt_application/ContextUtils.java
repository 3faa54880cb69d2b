/*
 * Resolves directories under the Tomcat base: catalinaBase picks the base path, and confBase,
 * logsBase and tempBase each append one fixed subdirectory name to it, so "/opt/tomcat" gives
 * "/opt/tomcat/conf".
 */
package pl.ixranix.tt_application;

import java.io.File;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.ObjectUtils;

public final class ContextUtils {
    private ContextUtils() { }
    
    public static File confBase(final ServletContext servletContext) {
        return new File(ContextUtils.catalinaBase(servletContext), "conf");
    }

    public static File logsBase(final ServletContext servletContext) {
        return new File(ContextUtils.catalinaBase(servletContext), "logs");
    }

    public static File tempBase(final ServletContext servletContext) {
        return new File(ContextUtils.catalinaBase(servletContext), "temp");
    }

    public static File catalinaBase(final ServletContext servletContext) {
        // The context init parameter "catalina.base" wins over the JVM system property of the same
        // name; with neither set, new File(null) throws NullPointerException.
        final String catalinaBase = ObjectUtils.defaultIfNull(servletContext.getInitParameter("catalina.base"), System.getProperty("catalina.base"));
        return new File(catalinaBase);
    }
}
