/*
 * Stand-in for EMT's runtime (de.tuberlin.emt.common), which no registry serves:
 * written from the generated code's calls, members they call only.
 */
package de.tuberlin.emt.common.queries;

/**
 * The condition of TargetQuery, held by the target variable.
 */
public class SourceQuery extends TargetQuery {

	public SourceQuery(Variable source, Variable target, String feature) {
		super(source, target, feature);
	}
}
