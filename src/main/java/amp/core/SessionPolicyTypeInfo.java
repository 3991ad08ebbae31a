/*
 * Policy info for one session; a fresh instance defaults to the lowercase unassigned type and the
 * unassigned policy id.
 */
package amp.core;

class SessionPolicyTypeInfo {
    String sessionId;
    String policyType;
    String defaultPolicyId;
    Integer configVersion;

    public SessionPolicyTypeInfo() {
        this.policyType = SessionPolicyType.UNASSIGNED.name().toLowerCase();
        this.defaultPolicyId = Policy.UNASSIGNED_POLICY_ID;
    }
}
