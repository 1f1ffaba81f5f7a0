/*
 * Holds a label, count and priority, set through chainable setters that each return this. count
 * and priority start at -1 and label starts at null until set.
 */
package params;

public class Settings {
    private String label;
    private int count=-1;
    private int priority=-1;

    public Settings setLabel(String label) {
        this.label = label;
        return this;
    }

    public Settings setCount(int count) {
        this.count = count;
        return this;
    }

    public Settings setPriority(int priority) {
        this.priority = priority;
        return this;
    }


    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    public int getPriority() {
        return priority;
    }
}
