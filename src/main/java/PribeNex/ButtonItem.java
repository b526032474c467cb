package PribeNex;

/** A name=value pair a button sends when pressed; belongs to the button whose parent is parentId. */
final class ButtonItem {
    int parentId;
    String name;
    String value;

    /**
     * In layout() parentId is the list row i, the same value as that row's button parent field.
     */
    ButtonItem(int parentId, String name, String value) {
        this.parentId = parentId;
        this.name = name;
        this.value = value;
    }
}
