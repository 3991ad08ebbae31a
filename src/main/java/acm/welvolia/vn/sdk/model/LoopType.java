/*
 * Ties each loop kind to a size of 1, 3, 5 or 10.
 */
package acm.welvolia.vn.sdk.model;

public enum LoopType {
    loop(1), loop3(3), loop5(5), loop10(10);

    private int size;

    LoopType(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    /**
     * Matches the exact constant name, case included; null or an unknown name such as "loop7"
     * falls back to loop, whose size is 1.
     */
    public static LoopType from(String name) {
        for (LoopType type: values()) {
            if (type.toString().equals(name)) {
                return type;
            }
        }

        return loop;
    }
}
