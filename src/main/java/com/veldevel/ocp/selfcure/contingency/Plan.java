package com.veldevel.ocp.selfcure.contingency;

/**
 * A contingency plan created for an alarm event.
 */
public class Plan {
}
