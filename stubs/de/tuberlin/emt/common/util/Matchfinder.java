/*
 * Stand-in for EMT's runtime (de.tuberlin.emt.common), which no registry serves:
 * written from the generated code's calls, members they call only.
 */
package de.tuberlin.emt.common.util;

import de.tuberlin.emt.common.queries.Variable;
import de.tuberlin.emt.common.queries.VariableQuery;

import java.util.HashMap;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.eclipse.emf.ecore.EObject;

/**
 * Backtracking search for the matches of a left hand side that no negative application
 * condition (NAC) forbids. Variables are bound in order, each to the objects of its domain
 * in domain order; a query held by a bound variable must hold once both its ends are bound.
 * A NAC is aligned with the left hand side: its variable at a position of the left hand side
 * is bound to the match's object there, the others are searched; null positions are skipped.
 */
public class Matchfinder {

	private Vector<Variable> lhs;
	private Vector<Vector<Variable>> nacs;
	private boolean first;

	public Matchfinder(Vector<Variable> lhs, Vector<Vector<Variable>> nacs, boolean first) {
		this.lhs = lhs;
		this.nacs = nacs;
		this.first = first;
	}

	/**
	 * @return The first match with first set, else the match at index (0-based); null if there is none.
	 */
	public Vector<EObject> getSolution(int index) {
		int wanted = first ? 0 : index;
		Vector<Vector<EObject>> solutions = find(wanted + 1);
		return (wanted < solutions.size()) ? solutions.get(wanted) : null;
	}

	/**
	 * @return All matches in left hand side order, or null if there is none.
	 */
	public Vector<Vector<EObject>> getSolutions() {
		Vector<Vector<EObject>> solutions = find(Integer.MAX_VALUE);
		return solutions.isEmpty() ? null : solutions;
	}

	private Vector<Vector<EObject>> find(int limit) {
		Vector<Vector<EObject>> solutions = new Vector<Vector<EObject>>();
		HashMap<Variable, EObject> bound = new HashMap<Variable, EObject>();
		bind(lhs, null, 0, bound, () -> {
			Vector<EObject> match = new Vector<EObject>();
			for (Variable var : lhs) match.add(bound.get(var));
			for (Vector<Variable> nac : nacs) {
				if (bind(nac, match, 0, new HashMap<Variable, EObject>(), () -> true)) return false;
			}
			solutions.add(match);
			return solutions.size() >= limit;
		});
		return solutions;
	}

	/**
	 * Binds the variables from position i on and calls complete once all are bound.
	 * @param fixed Objects the variables at its positions are bound to, or null.
	 * @return True as soon as complete returns true, which ends the search.
	 */
	private boolean bind(Vector<Variable> vars, Vector<EObject> fixed, int i,
			HashMap<Variable, EObject> bound, BooleanSupplier complete) {
		if (i == vars.size()) return complete.getAsBoolean();
		Variable var = vars.get(i);
		if (var == null) return bind(vars, fixed, i + 1, bound, complete);
		Vector<EObject> candidates = var.getDomain();
		if (fixed != null && i < fixed.size()) {
			if (!candidates.contains(fixed.get(i))) return false;
			candidates = new Vector<EObject>();
			candidates.add(fixed.get(i));
		}
		for (EObject candidate : candidates) {
			bound.put(var, candidate);
			boolean done = queriesHold(bound, var) && bind(vars, fixed, i + 1, bound, complete);
			bound.remove(var);
			if (done) return true;
		}
		return false;
	}

	/**
	 * Tests the queries between the newly bound variable and the variables bound before it.
	 */
	private boolean queriesHold(HashMap<Variable, EObject> bound, Variable newlyBound) {
		for (Variable var : bound.keySet()) {
			for (VariableQuery query : var.getOutQueries()) {
				if (query.getSource() != newlyBound && query.getTarget() != newlyBound) continue;
				EObject source = bound.get(query.getSource());
				EObject target = bound.get(query.getTarget());
				if (source != null && target != null && !query.holds(source, target)) return false;
			}
		}
		return true;
	}
}
