package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class handles xml content by turning it into a node tree.
 * The TagSoup SAX parser factory is loaded by reflection, so it is only needed at runtime.
 */
public class HtmlParser {

    private HtmlParser() {
    }

    private static boolean initialized;
    private static SAXParserFactory saxParserFactory;
    private static PhoenixException initException;

    /**
     * Initialize saxParser Factory, if xml parser isn't available, exception is saved for later.
     */
    private static synchronized void initSaxParserFactory() {
        if (initialized) {
            return;
        }
        Class<?> saxFactoryImplClass = null;
        try {
            // Loaded by name so TagSoup is needed only at runtime. When the class is missing, the
            // error is kept and thrown later by parseDocument, and isEnabled returns
            // false.
            saxFactoryImplClass = Class.forName("org.ccil.cowan.tagsoup.jaxp.SAXFactoryImpl");
        } catch (ClassNotFoundException e) {
            initException = ExceptionFactory.newException((LogBuilder) null, e, 9605);
        }
        if (saxFactoryImplClass != null) {
            try {
                saxParserFactory = (SAXParserFactory) saxFactoryImplClass.getConstructor().newInstance();
                // Both kinds of external entity are switched off before the factory is published,
                // so no parser it creates resolves external entities.
                saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (NoSuchMethodException | SecurityException e) {
                initException = ExceptionFactory.newException((LogBuilder) null, e, 9606);
                // Cleared so that a factory which was built but could not be configured is
                // reported as unavailable.
                saxParserFactory = null;
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e) {
                initException = ExceptionFactory.newException((LogBuilder) null, e, 9607);
                saxParserFactory = null;
            } catch (SAXNotRecognizedException | SAXNotSupportedException | ParserConfigurationException e) {
                initException = ExceptionFactory.newException((LogBuilder) null, e, 9608);
                saxParserFactory = null;
            }
        }
        // Set even after a failure, so loading is tried only once and a saved error is never
        // retried.
        initialized = true;
    }

    public static boolean isEnabled() {
        initSaxParserFactory();
        return saxParserFactory != null;
    }

    /**
     * This private handler creates a node tree from xml to simulate nodes from json.
     *
     */
    private static class XmlTreeHandler extends DefaultHandler {
        // Node currently being filled.
        private XmlNode currentNode;

        XmlTreeHandler(XmlNode root) {
            currentNode = root;
        }

        /**
         * When we open a xml element, we create a child node,
         * and attributes become leafs of this node, prefixed with '@'.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            String prefix = "";
            // The prefix is what comes before ":localName". For qName "xs:element" and localName
            // "element" it is "xs". Without a colon the prefix stays empty.
            if (qName.endsWith(':' + localName)) {
                prefix = qName.substring(0, qName.length() - localName.length() - 1);
            }
            // Moves down into the new child. endElement climbs back through parent, so open and
            // close events must stay paired.
            currentNode = currentNode.addChild(prefix, localName, null);

            for (int idx = 0; idx < atts.getLength(); idx++) {
                prefix = "";
                String qAttName = atts.getQName(idx);
                String attName = atts.getLocalName(idx);
                String attValue = atts.getValue(idx);
                if (qAttName.endsWith(':' + attName)) {
                    prefix = qAttName.substring(0, qAttName.length() - attName.length() - 1);
                }
                // Here we skip rowspan and colspan attributes whose value is 1.
                if (!("1".equals(attValue) && ("rowspan".equals(attName) || "colspan".equals(attName)))) {
                    currentNode.addChild(prefix, '@' + attName, attValue);
                }
            }
        }

        /**
         * For every xml element, we go back to the parent node at the end of the element.
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            currentNode = currentNode.parent;
        }

        /**
         * For every xml text, we add a leaf on the node.
         * If a text only contains line breaks and tabs, we ignore it.
         */
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            boolean sol = true;
            // Stops at the first character other than \n, \r or \t, so text made only of spaces is
            // kept. A parser may deliver one text run in several calls, and each call becomes its
            // own #text leaf.
            for (int idx = start; idx < start + length && sol; idx++) {
                sol = ch[idx] == '\n' || ch[idx] == '\r' || ch[idx] == '\t';
            }
            if (!sol) {
                currentNode.addChild(null, "#text", new String(ch, start, length));
            }
        }

    }

    static JsonNode parseDocument(final InputStream is) throws IOException {
        initSaxParserFactory();
        if (initException != null) {
            throw initException;
        } else {
            XmlNode root = new XmlNode();
            try {
                XmlTreeHandler xmlHandler = new XmlTreeHandler(root);
                saxParserFactory.newSAXParser().parse(is, xmlHandler);
            } catch (SAXException e) {
                // Parser errors reach callers as IOException, with the original error as the
                // cause.
                throw new IOException(e);
            } catch (ParserConfigurationException e) {
                throw new IOException(e);
            } finally {
                // The stream is closed here whether parsing succeeds or fails.
                StringUtils.closeQuietly(is);
            }
            return root.toJsonNode();
        }
    }

}
