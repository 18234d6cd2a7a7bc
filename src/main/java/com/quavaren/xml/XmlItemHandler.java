package com.quavaren.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that collects a list of items from an XML document; each item holds text values
 * found by {@link ValueIdentifier}.
 */
public abstract class XmlItemHandler extends DefaultHandler {
    /**
     * Number of items held; indexes given to getValueForIndex are read against this count.
     */
    public abstract int size();

    /**
     * @return the value of the item at index, or null when the item did not hold it
     */
    public abstract String getValueForIndex(int index, ValueIdentifier identifier);
}
