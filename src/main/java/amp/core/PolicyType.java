/*
 * Policy kinds: AMPED ranks by rules, RANDOM shuffles, DEFAULT keeps order.
 */
package amp.core;

enum PolicyType {
    AMPED,
    DEFAULT,
    RANDOM;
}
