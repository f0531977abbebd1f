/*
 * Stand-in for EMT's runtime (de.tuberlin.emt.common), which no registry serves:
 * written from the generated code's calls, members they call only.
 */
package de.tuberlin.emt.common.util;

/**
 * A rule parameter; the generated code only passes it around.
 */
public class Parameter {
}
