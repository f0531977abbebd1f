/*
 * Stand-in for EMT's runtime (de.tuberlin.emt.common), which no registry serves:
 * written from the generated code's calls, members they call only.
 */
package de.tuberlin.emt.common.queries;

import java.util.Vector;

import org.eclipse.emf.ecore.EObject;

/**
 * A pattern variable: the objects it may be bound to and the queries it holds.
 */
public class Variable {

	private Vector<EObject> domain;
	private Vector<VariableQuery> outQueries = new Vector<VariableQuery>();

	/**
	 * Keeps its own copy of the domain: the wrappers hand one vector to several variables.
	 */
	public Variable(Vector<EObject> domain) {
		this.domain = new Vector<EObject>(domain);
	}

	public Vector<EObject> getDomain() {
		return domain;
	}

	/**
	 * Narrows the domain to the given object.
	 */
	public void setDomain(EObject object) {
		domain.clear();
		domain.add(object);
	}

	public void addOutQuery(VariableQuery query) {
		outQueries.add(query);
	}

	public Vector<VariableQuery> getOutQueries() {
		return outQueries;
	}
}
