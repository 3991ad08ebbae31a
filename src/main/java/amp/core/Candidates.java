/*
 * Holds candidate options as a one-element list wrapping the original key-to-options map, together
 * with the list of maps that Utils.combinations derives from it.
 */
package amp.core;

import amp.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Candidates {
    private List<Map<String, List<Object>>> raw;
    private List<Map<String, Object>> crossProduct;

    Candidates(Map<String, List<Object>> map) {
        setRaw(map);
    }

    List<Map<String, List<Object>>> getRaw() {
        return raw;
    }

    private void setRaw(Map<String, List<Object>> map) {
        this.raw = new ArrayList<>();
        raw.add(map);
        // Computed only when the map is set here; later callers can replace the result through
        // setCrossProduct.
        crossProduct = Utils.combinations(map);
    }

    List<Map<String, Object>> getCrossProduct() {
        return crossProduct;
    }

    void setCrossProduct(List<Map<String, Object>> crossProduct) {
        this.crossProduct = crossProduct;
    }
}
