/*
 * Stand-in for EMT's runtime (de.tuberlin.emt.common), which no registry serves:
 * written from the generated code's calls, members they call only.
 */
package de.tuberlin.emt.common.interfaces;

import de.tuberlin.emt.common.util.Parameter;

import java.util.Vector;

import org.eclipse.emf.ecore.EObject;

/**
 * A generated transformation system, as the host runs it.
 */
public interface Transformer {

	public void transform();

	public boolean applyRule(String rule, Vector<EObject> match, Parameter parameter);
}
