/*
 * Converts between beans and XML: toXML marshals a bean to a string without a declaration, parse
 * builds a DOM document, and toObject unmarshals one node into a bean.
 */
package netbank.firm.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * JAXB and DOM helpers for the request and response beans.
 */
public class XmlUtil {

	/**
	 * The object's XML as a fragment, with no XML declaration.
	 */
	public static String toXML(Object obj) throws JAXBException {
		Marshaller marshaller = JAXBContext.newInstance(obj.getClass()).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		StringWriter writer = new StringWriter();
		marshaller.marshal(obj, writer);
		return writer.toString();
	}

	public static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Any input that carries a DOCTYPE is rejected with an exception instead of being parsed.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static <T> T toObject(Node node, Class<T> clazz) throws JAXBException {
		// Unmarshalling by declared type binds the node even when its element name differs from
		// the class's root element name.
		return JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(node, clazz).getValue();
	}
}
