/*
 * Answers every entity lookup with an empty input source, so an XML parser using it never loads
 * DTDs or other external entities.
 */
package pl.ixranix.tt_application.resolvers;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NullEntityResolver implements EntityResolver {

    private InputSource emptyInputSource = new InputSource(new ByteArrayInputStream(new byte[0]));

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        return emptyInputSource;
    }
}
