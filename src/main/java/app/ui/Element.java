/*
 * Holds one markup element's tag name, empty until set, and its attributes in the order added,
 * read back by that index.
 */
package app.ui;

import java.util.Vector;

final class Element {
    String tagName = "";
    private Vector attributes = new Vector();

    Element(MarkupParser parser) {
    }

    final void addAttribute(Attribute attribute) {
        attributes.addElement(attribute);
    }

    final int getAttributeCount() {
        return attributes.size();
    }

    final Attribute getAttribute(int index) {
        return (Attribute) attributes.elementAt(index);
    }
}
