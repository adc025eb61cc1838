/*
 * Groups an int index with a text and a label, all in public mutable fields.
 */
package app.ftp.model;

public class IndexedText {
    public int index;
    public String text;
    public String label;

    public IndexedText(int index, String text, String label) {
        this.index = index;
        this.text = text;
        this.label = label;
    }
}
