/* Stand-in for ironSource's placement: the placement a reward was earned on (the default one). */
package com.ironsource.mediationsdk.model;

/**
 * Empty: no placement name, reward name or amount.
 */
public class Placement {
}
