/**
 * Keeps three counters starting at 1; reset and restore refresh snapshot as a separate copy, and
 * restore reads backup, which must be assigned first since the constructor leaves it null.
 */
class TripleCounter implements LookupTables {
    int teamId;
    int goals;
    boolean won;
    int shots;
    int corners;
    int possession;
    int fouls;
    int[] values;
    int[] snapshot;
    int[] backup;
    MainCanvas canvas;

    TripleCounter(MainCanvas canvas) {
        this.canvas = canvas;
        // Allocated before reset, which writes through set.
        values = new int[3];
        reset();
    }

    void setAll(int i, int j, int k) {
        set(0, i);
        set(1, j);
        set(2, k);
    }

    void set(int i, int j) {
        values[i] = j;
    }

    // Adds to a value, capped at 10
    void add(int i, int j) {
        // Only the top is capped: 8 plus 5 stores 10, while a negative j lowers the value with no
        // floor.
        values[i] = Math.min(10, values[i] + j);
    }

    void reset() {
        setAll(1, 1, 1);
        snapshot = copyValues();
    }

    int total() {
        int i = 0;
        for(int j = 0; j < 3; j++)
            i += values[j];

        return i;
    }

    int[] copyValues() {
        int i[] = new int[3];
        System.arraycopy(values, 0, i, 0, 3);
        return i;
    }

    void restore() {
        System.arraycopy(backup, 0, values, 0, 3);
        snapshot = copyValues();
    }
}
