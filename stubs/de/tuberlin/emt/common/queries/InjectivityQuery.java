/*
 * Stand-in for EMT's runtime (de.tuberlin.emt.common), which no registry serves:
 * written from the generated code's calls, members they call only.
 */
package de.tuberlin.emt.common.queries;

import org.eclipse.emf.ecore.EObject;

/**
 * Holds when the two variables are bound to different objects.
 */
public class InjectivityQuery extends VariableQuery {

	public InjectivityQuery(Variable a, Variable b) {
		super(a, b);
	}

	public boolean holds(EObject sourceObject, EObject targetObject) {
		return sourceObject != targetObject;
	}
}
