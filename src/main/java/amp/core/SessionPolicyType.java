/*
 * Policy types a session holds, stored lowercased and restored by uppercasing.
 */
package amp.core;

enum SessionPolicyType {
    DEFAULT,
    AMPED,
    UNASSIGNED
}
