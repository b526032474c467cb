/*
 * Stores attribute rows as groups of five strings (tag name, variable name, MD5, range string and
 * initial value) in one flat array. Rows are appended with addRow, which grows the array as
 * needed. Only the last cell of an existing row can be changed afterwards, through setRowValue.
 */
package PribeNex;

public final class AttributeTable {

    public final void addRow(String tagName,
                             String attrName,
                             String attrMd5,
                             String range,
                             String value) {

        // Growth runs only while count + 1 stays positive; the array must hold (count + 1) * 5
        // cells before the new row is written.
        if (count + 1 > 0) {
            if (entries == null || entries.length == 0) {
                int initialSize = 25;
                // The size starts at 25 cells, which is room for five rows, and doubles until the
                // new row fits.
                while (initialSize < (count + 1) * 5) {
                    initialSize <<= 1;
                }
                String temp[] = new String[initialSize];
                entries = temp;
            } else if (entries.length < (count + 1) * 5) {
                int newSize = entries.length;
                newSize = ((newSize == 0) ? 25 : newSize);
                while (newSize < (count + 1) * 5) {
                    newSize <<= 1;
                }
                String temp[] = new String[newSize];
                if (count > 0) {
                    // Only the count * 5 cells that hold rows are copied into the new array.
                    System.arraycopy(entries, 0, temp, 0, count * 5);
                }
                entries = temp;
            }
        }

        entries[count * 5 + 0] = tagName;
        entries[count * 5 + 1] = attrName;
        entries[count * 5 + 2] = attrMd5;
        entries[count * 5 + 3] = range;
        entries[count * 5 + 4] = value;
        count = count + 1;
    }

    public final void setRowValue(int i, String s) {
        // Only rows already added can be changed; the row's value cell sits at i * 5 + 4.
        if (i < 0 || i >= count) {
            throw new ArrayIndexOutOfBoundsException("Attempt to " +
                    "modify attribute" +
                    " at illegal index: " + i);
        }
        entries[i * 5 + 4] = s;
    }


    int count = 0;
    /** Here each attribute is stored in 5 contiguous cells:
     0: tag name
     1: VM var name
     2: VM MD5
     3: VM value range string
     4: VM init value
     */
    String entries[] = null;


}
