/*
 * Scans tag markup one character at a time with a small state machine and appends one element per
 * tag, holding its name and its name=value attributes, to a list that the two getters read by
 * position. parse keeps its working state in locals. A shared buffer collects the current name or
 * value, and a state byte picks how the next character is read. Several states step the index back
 * one so the next state reads the same character again. Processing instructions, <! declarations
 * and <!-- --> comments produce no elements, and tags named tml are dropped.
 */
package app.ui;

import java.util.Vector;

public final class MarkupParser {
    private volatile boolean parsing = false;
    private volatile boolean parsedBefore = false;
    /**
     * The 30 is only a starting capacity; Vector grows past it, and nothing here removes entries,
     * so elements from successive parse calls follow each other.
     */
    private Vector elements = new Vector(30);

    public final int getElementCount() {
        return this.elements.size();
    }

    /**
     * The index is a position in parse order; Vector.elementAt throws
     * ArrayIndexOutOfBoundsException outside 0 to getElementCount()-1.
     */
    public final Element getElement(int index) {
        return (Element)this.elements.elementAt(index);
    }

    /**
     * A null string is ignored. A tag still open when the input ends, such as <a href='x' with no
     * closing '>', is never added, because only state 7 stores an element and the loop returns as
     * soon as the index passes the last character.
     */
    public final void parse(String markup) {
        if (markup == null) {
            return;
        }

        char[] chars = markup.toCharArray();
        StringBuffer buffer = new StringBuffer();
        Element element = new Element(this);
        Attribute attribute = null;
        char quote = 0;
        // True while the next character of a <! declaration is its first, so '--' opens a comment
        // only right after '<!', as in <!-- x -->, and not inside <!DOCTYPE a--b>.
        boolean atDeclarationStart = true;
        // States: 0 text, 1 just after '<', 2 tag name, 3 gap between attributes, 4 attribute
        // name, 5 after '=', 6 quoted value, 7 store element, 8 skip <?...>, 9 <! declaration, 10
        // comment body.
        byte state = 0;
        // parsing is set below and never cleared, so parsedBefore turns true on the second and
        // every later call.
        if (this.parsing) {
            this.parsedBefore = true;
        }

        this.parsing = true;
        int index = 0;

        while (true) {
            if (index >= chars.length) {
                return;
            }

            switch (state) {
                case 0:
                    switch (chars[index]) {
                        case '<':
                            state = 1;
                            // Clearing on '<' makes the tag name start from an empty buffer.
                            if (buffer.length() > 0) {
                                buffer.delete(0, buffer.length());
                            }
                            break;
                        default:
                            buffer.append(chars[index]);
                    }
                    break;
                case 1:
                    // anything that is not an XML name start character
                    if ((chars[index] < 'a' || chars[index] > 'z') && (chars[index] < 'A' || chars[index] > 'Z') && chars[index] != ':' && chars[index] != '_' && (chars[index] < 192 || chars[index] > 214) && (chars[index] < 216 || chars[index] > 246) && (chars[index] < 248 || chars[index] > 255) && (chars[index] < 880 || chars[index] > 893) && (chars[index] < 895 || chars[index] > 8191) && (chars[index] < 8204 || chars[index] > 8205) && (chars[index] < 8304 || chars[index] > 8591) && (chars[index] < 11264 || chars[index] > 12271) && (chars[index] < 12289 || chars[index] > '\ud7ff') && (chars[index] < 63744 || chars[index] > 64975) && (chars[index] < 65008 || chars[index] > '\ufffd')) {
                        // Characters other than the three handled below, such as the '/' of a
                        // closing tag, leave the state at 1 and are passed over, so </p> is read
                        // like <p> and stored as an element named p.
                        switch (chars[index]) {
                            case '!':
                                state = 9;
                                break;
                            case '>':
                                // '<>' goes straight to state 7 with no name read.
                                state = 7;
                                --index;
                                break;
                            case '?':
                                state = 8;
                        }
                    } else {
                        // Stepping back makes this character the first letter of the name read in
                        // state 2.
                        state = 2;
                        --index;
                    }
                    break;
                case 2:
                    switch (chars[index]) {
                        case '\t':
                        case '\n':
                        case '\r':
                        case ' ':
                            state = 3;
                            if (buffer.length() > 0) {
                                element.tagName = buffer.toString();
                                buffer.delete(0, buffer.length());
                            }
                            break;
                        case '/':
                            // The slash of '/>' is passed over either way; the '>' after it closes
                            // the tag on the next character.
                            if (chars.length > index + 1 && chars[index + 1] == '>') {
                            }
                            break;
                        case '>':
                            state = 7;
                            // For <br> the name br is stored here, and the step back lets state 7
                            // see the '>' again.
                            element.tagName = buffer.toString();
                            buffer.delete(0, buffer.length());
                            --index;
                            break;
                        default:
                            buffer.append(chars[index]);
                    }
                    break;
                case 3:
                    // anything that is not an XML name start character
                    if ((chars[index] < 'a' || chars[index] > 'z') && (chars[index] < 'A' || chars[index] > 'Z') && chars[index] != ':' && chars[index] != '_' && (chars[index] < 192 || chars[index] > 214) && (chars[index] < 216 || chars[index] > 246) && (chars[index] < 248 || chars[index] > 255) && (chars[index] < 880 || chars[index] > 893) && (chars[index] < 895 || chars[index] > 8191) && (chars[index] < 8204 || chars[index] > 8205) && (chars[index] < 8304 || chars[index] > 8591) && (chars[index] < 11264 || chars[index] > 12271) && (chars[index] < 12289 || chars[index] > '\ud7ff') && (chars[index] < 63744 || chars[index] > 64975) && (chars[index] < 65008 || chars[index] > '\ufffd')) {
                        // In this gap whitespace and any other non-name characters are skipped;
                        // only '>' ends the tag.
                        switch (chars[index]) {
                            case '/':
                                if (chars.length > index + 1 && chars[index + 1] == '>') {
                                }
                                break;
                            case '>':
                                state = 7;
                                --index;
                        }
                    } else {
                        state = 4;
                        --index;
                    }
                    break;
                case 4:
                    switch (chars[index]) {
                        // Everything up to '=' joins the name, spaces included, so <a b c="1">
                        // gives one attribute named "b c".
                        case '=':
                            state = 5;
                            if (buffer.length() > 0) {
                                attribute = new Attribute(this, buffer.toString());
                                buffer.delete(0, buffer.length());
                            }
                            break;
                        default:
                            buffer.append(chars[index]);
                    }
                    break;
                case 5:
                    switch (chars[index]) {
                        // Characters before the quote stay in the buffer, so a= "x" gives the
                        // value " x". An unquoted value runs up to '>' and takes in any spaces and
                        // later pairs, so a=1 b=2> gives a single attribute a with value "1 b=2".
                        case '"':
                        case '\'':
                            quote = chars[index];
                            state = 6;
                            break;
                        case '/':
                            if (chars.length > index + 1 && chars[index + 1] == '>') {
                            }
                            break;
                        case '>':
                            state = 7;
                            // For a=> the buffer is empty, so the attribute is added without
                            // setValue being called.
                            if (buffer.length() > 0) {
                                attribute.setValue(buffer.toString());
                                buffer.delete(0, buffer.length());
                            }

                            element.addAttribute(attribute);
                            --index;
                            break;
                        default:
                            buffer.append(chars[index]);
                    }
                    break;
                case 6:
                    // Only the quote that opened the value closes it, so it's inside double quotes
                    // keeps its apostrophe; an empty pair '' sets the value to the empty string.
                    if (chars[index] == quote) {
                        // Back to state 3 so further attributes can follow.
                        state = 3;
                        if (buffer.length() > 0) {
                            attribute.setValue(buffer.toString());
                            buffer.delete(0, buffer.length());
                        } else {
                            attribute.setValue("");
                        }

                        element.addAttribute(attribute);
                    } else {
                        buffer.append(chars[index]);
                    }
                    break;
                case 7:
                    // Runs with index on the '>' that closed the tag. The --index here cancels the
                    // ++index at the loop end, so state 0 reads that same '>' next.
                    if (!element.tagName.equals("tml")) {
                        this.elements.addElement(element);
                    }

                    // A fresh element keeps attributes from carrying over to the next tag.
                    element = new Element(this);
                    state = 0;
                    --index;
                    break;
                case 8:
                    // Skips a <? ... > instruction up to its first '>'.
                    if (chars[index] == '>') {
                        state = 0;
                    }
                    break;
                case 9:
                    if (chars[index] == '>') {
                        state = 0;
                        atDeclarationStart = true;
                    } else if (chars[index] == '-' && chars.length > index + 1 && chars[index + 1] == '-' && atDeclarationStart) {
                        state = 10;
                        ++index;
                        atDeclarationStart = true;
                    } else {
                        atDeclarationStart = false;
                    }
                    break;
                case 10:
                    // Ends only at '-->'; index += 2 plus the loop's ++index move past the '>'. A
                    // comment with no '-->' swallows the rest of the input.
                    if (chars[index] == '-' && chars.length > index + 2 && chars[index + 1] == '-' && chars[index + 2] == '>') {
                        state = 0;
                        index += 2;
                    }
            }

            ++index;
        }
    }
}
