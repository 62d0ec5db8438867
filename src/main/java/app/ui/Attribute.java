/*
 * Holds one named markup attribute whose value is set afterwards through setValue, so getValue
 * returns null until then.
 */
package app.ui;

final class Attribute {
    private String name;
    private String value;

    public Attribute(MarkupParser parser, String name) {
        this.name = name;
    }

    protected final void setValue(String value) {
        this.value = value;
    }

    public final String getName() {
        return this.name;
    }

    public final String getValue() {
        return this.value;
    }
}
