package org.ralraria.wbemcmd.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Parses a CIM-XML document with the JDK's XML parser and turns it into XMLNode elements.
 * The stream is read to its end: for HTTPReader, the end of the request body.
 */
public class XMLParse {
    /**
     * The stream is read to its end but never closed here; closing it is up to whoever opened it.
     */
    private InputStream in;

    public XMLParse(InputStream is) {
        in = is;
    }

    /**
     * @return the document's root element
     * @throws IOException when the stream fails or the document is not well-formed XML
     */
    public XMLNode parse() throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A DOCTYPE that names an external DTD is not fetched. This is a Xerces feature name:
            // a parser that does not know it throws ParserConfigurationException, which is
            // reported as an IOException.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return convert(factory.newDocumentBuilder().parse(in).getDocumentElement());
        } catch (SAXException se) {
            // Malformed XML is reported as an IOException, so callers handle it the same way as a
            // failed read.
            throw new IOException("Invalid XML: " + se.getMessage());
        } catch (ParserConfigurationException pce) {
            throw new IOException("XML parser not available: " + pce.getMessage());
        }
    }

    /**
     * Recurses once per nesting level, so call depth grows with the depth of the document.
     */
    private static XMLNode convert(Element element) {
        XMLNode node = new XMLNode(element.getTagName());
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            // Attribute names are upper-cased so that lookups such as "TYPE" match whatever case
            // the sender used. Values are kept as they are.
            node.attributes.put(attr.getNodeName().toUpperCase(), attr.getNodeValue());
        }
        XMLNode last = null;
        // Child elements are chained in document order. The first becomes childNode, and each
        // later one becomes the nextNode of the one before it.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                XMLNode childNode = convert((Element) child);
                if (last == null)
                    node.childNode = childNode;
                else
                    last.nextNode = childNode;
                last = childNode;
            } else if (child.getNodeType() == Node.TEXT_NODE
                       || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Text and CDATA from all direct children are joined, including whitespace between
                // elements. Comments and processing instructions are dropped.
                node.text.append(child.getNodeValue());
            }
        }
        return node;
    }
}
