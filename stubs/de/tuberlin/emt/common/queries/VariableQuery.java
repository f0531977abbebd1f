/*
 * Stand-in for EMT's runtime (de.tuberlin.emt.common), which no registry serves:
 * written from the generated code's calls, members they call only.
 */
package de.tuberlin.emt.common.queries;

import org.eclipse.emf.ecore.EObject;

/**
 * A condition between the objects bound to two variables; the variable that holds it
 * is checked by the Matchfinder once both ends are bound.
 */
public abstract class VariableQuery {

	private Variable source;
	private Variable target;

	protected VariableQuery(Variable source, Variable target) {
		this.source = source;
		this.target = target;
	}

	public Variable getSource() {
		return source;
	}

	public Variable getTarget() {
		return target;
	}

	/**
	 * Tests the condition on the objects bound to source and target.
	 */
	public abstract boolean holds(EObject sourceObject, EObject targetObject);
}
