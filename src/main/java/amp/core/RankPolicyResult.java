/*
 * Ranked candidate indexes, plus the applied rule's cascade position or -1.
 */
package amp.core;

import java.util.List;

class RankPolicyResult {
    List<Integer> indexes;
    int ruleIndex;

    RankPolicyResult(List<Integer> indexes, int ruleIndex) {
        this.indexes = indexes;
        this.ruleIndex = ruleIndex;
    }
}
