/*
 * Stand-in for EMT's runtime (de.tuberlin.emt.common), which no registry serves:
 * written from the generated code's calls, members they call only.
 */
package de.tuberlin.emt.common.queries;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Holds when the source object's feature of the given name is the target object,
 * or a list that contains it. Held by the source variable.
 */
public class TargetQuery extends VariableQuery {

	private String feature;

	public TargetQuery(Variable source, Variable target, String feature) {
		super(source, target);
		this.feature = feature;
	}

	public boolean holds(EObject sourceObject, EObject targetObject) {
		EStructuralFeature f = sourceObject.eClass().getEStructuralFeature(feature);
		if (f == null) return false;
		Object value = sourceObject.eGet(f);
		if (value instanceof Collection) return ((Collection<?>) value).contains(targetObject);
		return value == targetObject;
	}
}
