/*
 * Builds a pattern search for one rule over an EMF model. Objects reachable by containment from
 * the given roots are indexed under their EClass and every supertype. Six left-hand-side variables
 * and one negative set are then created from that index and tied together by named link queries
 * and injectivity queries. Callers may narrow or pin domains, then ask a Matchfinder for one
 * solution, all solutions, or the distinct objects at one position. The constructors fix the
 * order: the index is filled first, then the variables, then the links that address variables by
 * position.
 */
package ValdeNo.emt.c2dbrules.wrapper;

import de.tuberlin.emt.common.queries.InjectivityQuery;
import de.tuberlin.emt.common.queries.SourceQuery;
import de.tuberlin.emt.common.queries.TargetQuery;
import de.tuberlin.emt.common.queries.Variable;
import de.tuberlin.emt.common.queries.VariableQuery;
import de.tuberlin.emt.common.util.Matchfinder;

import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;

public class SetKeyWrapper {
	/**
	 * Packages are searched in order for each classifier name, and the first package that defines
	 * it wins.
	 */
	private Vector<EPackage> ePackage;
	/**
	 * A negative value shuffles every domain. A value below 1 selects the true flag in
	 * getSolution, and the value is also the index passed to Matchfinder.getSolution.
	 */
	private int matchIndex;
	/**
	 * An object appears once under its own class and once under each supertype, so the domain of a
	 * type holds instances of all its subtypes.
	 */
	private HashMap<EClass, Vector<EObject>> typeToDomain = new HashMap<EClass, Vector<EObject>>(5);
	/**
	 * Positions are fixed: 0 C2T, 1 A2C, 2 Table, 3 Klass, 4 Attribute, 5 Column. The link
	 * queries, reduceLHSDomains and instanciateVariables all index by these numbers.
	 */
	Vector<Variable> lhsVariables = new Vector<Variable>();
	/**
	 * Holds a single negative set at index 0. Its six slots mirror the left-hand-side positions,
	 * but only 2 (Table) and 5 (Column) are non-null.
	 */
	Vector<Vector<Variable>> nacVariables = new Vector<Vector<Variable>>(1);
	/**
	 * Replaced by a new Matchfinder on each getSolution or getSolutions call.
	 */
	Matchfinder mf = null;

	public SetKeyWrapper(EObject root, Vector<EPackage> ePackage, int matchIndex) {
		this.ePackage = ePackage;
		this.matchIndex = matchIndex;
		Vector<EObject> roots = new Vector<EObject>();
		roots.add(root);
		// The index must be complete before the variables are built, since every domain is read
		// from it.
		fillTypeMap(roots);
		initLHSVariables();
		initNACVariables();
		createLinkQueries();
		createNACLinkQueries();
		initVarQueries();
	}

	public SetKeyWrapper(Vector<EObject> roots, Vector<EPackage> ePackage, int matchIndex) {
		this.ePackage = ePackage;
		this.matchIndex = matchIndex;
		fillTypeMap(roots);
		initLHSVariables();
		initNACVariables();
		createLinkQueries();
		createNACLinkQueries();
		initVarQueries();
	}

	private void fillTypeMap(Vector<EObject> roots) {
		for (EObject root : roots)
			addObjectToDomains(root);
	}

	/**
	 * Recurses through eContents only, so objects reached solely through cross-references are not
	 * indexed.
	 */
	private void addObjectToDomains(EObject current) {
		Vector<EClass> types = new Vector<EClass>();
		Vector<EObject> domain = null;

		types.add(current.eClass());
		types.addAll(current.eClass().getEAllSuperTypes());
		for (EClass eClass : types) {
			if (this.typeToDomain.get(eClass) == null) {
				domain = new Vector<EObject>();
				this.typeToDomain.put(eClass, domain);
			} else
				domain = this.typeToDomain.get(eClass);
			domain.add(current);
		}

		for (EObject child : current.eContents())
			addObjectToDomains(child);
	}

	public void initLHSVariables() {
		EClass source = null;
		EPackage pack = null;
		Vector<EObject> domain = null;
		Vector<EClass> types = new Vector<EClass>();
		Variable var = null;

		for (int i = 0; i < ePackage.size(); i++) {
			pack = ePackage.get(i);
			// If no package defines the name, the last lookup leaves source null. The lookup below
			// then finds no entry and the variable gets an empty domain.
			source = (EClass) pack.getEClassifier("C2T");
			if (source != null)
				break;
		}
		domain = typeToDomain.get(source);
		if (domain == null)
			domain = new Vector<EObject>();
		// Shuffling works on a copy, so the indexed vector keeps its order. Without shuffling, the
		// index's own vector is passed to the variable.
		domain = ((this.matchIndex < 0) ? shuffleDomain(domain) : domain);
		var = new Variable(domain);
		lhsVariables.add(var);
		types.add(source);

		for (int i = 0; i < ePackage.size(); i++) {
			pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("A2C");
			if (source != null)
				break;
		}
		domain = typeToDomain.get(source);
		if (domain == null)
			domain = new Vector<EObject>();
		domain = ((this.matchIndex < 0) ? shuffleDomain(domain) : domain);
		var = new Variable(domain);
		lhsVariables.add(var);
		types.add(source);

		for (int i = 0; i < ePackage.size(); i++) {
			pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("Table");
			if (source != null)
				break;
		}
		domain = typeToDomain.get(source);
		if (domain == null)
			domain = new Vector<EObject>();
		domain = ((this.matchIndex < 0) ? shuffleDomain(domain) : domain);
		var = new Variable(domain);
		lhsVariables.add(var);
		types.add(source);

		for (int i = 0; i < ePackage.size(); i++) {
			pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("Klass");
			if (source != null)
				break;
		}
		domain = typeToDomain.get(source);
		if (domain == null)
			domain = new Vector<EObject>();
		domain = ((this.matchIndex < 0) ? shuffleDomain(domain) : domain);
		var = new Variable(domain);
		lhsVariables.add(var);
		types.add(source);

		for (int i = 0; i < ePackage.size(); i++) {
			pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("Attribute");
			if (source != null)
				break;
		}
		domain = typeToDomain.get(source);
		if (domain == null)
			domain = new Vector<EObject>();
		domain = ((this.matchIndex < 0) ? shuffleDomain(domain) : domain);
		var = new Variable(domain);
		lhsVariables.add(var);
		types.add(source);

		for (int i = 0; i < ePackage.size(); i++) {
			pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("Column");
			if (source != null)
				break;
		}
		domain = typeToDomain.get(source);
		if (domain == null)
			domain = new Vector<EObject>();
		domain = ((this.matchIndex < 0) ? shuffleDomain(domain) : domain);
		var = new Variable(domain);
		lhsVariables.add(var);
		types.add(source);

		// Only pairs whose types are equal or related by inheritance get an injectivity query.
		createInjectivityQueries(lhsVariables, types);
	}

	public void initNACVariables() {
		EClass source = null;
		EPackage pack = null;
		Vector<EObject> domain = null;
		Variable var = null;
		Vector<Variable> nacVars = null;
		Vector<EClass> types = null;

		nacVars = new Vector<Variable>();
		types = new Vector<EClass>();
		// The null placeholders keep the negative positions aligned with the left-hand side, so
		// Table lands at 2 and Column at 5. They yield no injectivity queries because typesLinked
		// rejects null types.
		nacVars.add(null);
		types.add(null);
		nacVars.add(null);
		types.add(null);

		for (int i = 0; i < ePackage.size(); i++) {
			pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("Table");
			if (source != null)
				break;
		}
		domain = typeToDomain.get(source);
		if (domain == null)
			domain = new Vector<EObject>();
		domain = ((this.matchIndex < 0) ? shuffleDomain(domain) : domain);
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);

		nacVars.add(null);
		types.add(null);
		nacVars.add(null);
		types.add(null);

		for (int i = 0; i < ePackage.size(); i++) {
			pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("Column");
			if (source != null)
				break;
		}
		domain = typeToDomain.get(source);
		if (domain == null)
			domain = new Vector<EObject>();
		domain = ((this.matchIndex < 0) ? shuffleDomain(domain) : domain);
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);

		createInjectivityQueries(nacVars, types);
		this.nacVariables.add(0, nacVars);
	}

	/**
	 * Each query is added to its source variable's out-queries and pairs it with a target position
	 * and a feature name, for example Klass (3) to Attribute (4) via attributes.
	 */
	public void createLinkQueries() {
		TargetQuery tq = null;
		SourceQuery sq = null;
		Variable source = null;
		Variable target = null;

		source = lhsVariables.get(3);
		target = lhsVariables.get(4);
		tq = new TargetQuery(source, target, "attributes");
		source.addOutQuery(tq);

		source = lhsVariables.get(2);
		target = lhsVariables.get(5);
		tq = new TargetQuery(source, target, "cols");
		source.addOutQuery(tq);

		source = lhsVariables.get(0);
		target = lhsVariables.get(3);
		tq = new TargetQuery(source, target, "class");
		source.addOutQuery(tq);

		source = lhsVariables.get(0);
		target = lhsVariables.get(2);
		tq = new TargetQuery(source, target, "table");
		source.addOutQuery(tq);

		source = lhsVariables.get(1);
		target = lhsVariables.get(4);
		tq = new TargetQuery(source, target, "attribute");
		source.addOutQuery(tq);

		source = lhsVariables.get(1);
		target = lhsVariables.get(5);
		tq = new TargetQuery(source, target, "column");
		source.addOutQuery(tq);
	}

	public void createNACLinkQueries() {
		TargetQuery tq = null;
		SourceQuery sq = null;
		Variable source = null;
		Variable target = null;

		source = nacVariables.get(0).get(2);
		target = nacVariables.get(0).get(5);

		// Links the negative Table slot to the negative Column slot through pkey.
		tq = new TargetQuery(source, target, "pkey");
		source.addOutQuery(tq);
	}

	/**
	 * Each unordered pair i<j is checked once, and the query is attached only to the lower-index
	 * variable. For example, six variables give fifteen checks.
	 */
	public void createInjectivityQueries(Vector<Variable> vars, Vector<EClass> types) {
		InjectivityQuery iq = null;

		for (int i = 0; i < vars.size(); i++) {
			for (int j = i + 1; j < vars.size(); j++)
				if (typesLinked(types.get(i), types.get(j))) {
					iq = new InjectivityQuery(vars.get(i), vars.get(j));
					vars.get(i).addOutQuery(iq);
				}
		}
	}

	/**
	 * True when the types are equal or either one is among the other's supertypes. A null on
	 * either side gives false.
	 */
	public boolean typesLinked(EClass type1, EClass type2) {
		if ((type1 != null) && (type2 != null)) {
			if (type1.equals(type2))
				return true;
			if (type1.getEAllSuperTypes().contains(type2))
				return true;
			if (type2.getEAllSuperTypes().contains(type1))
				return true;
			return false;
		} else
			return false;
	}

	public void initVarQueries() {
		@SuppressWarnings("unused")
		VariableQuery query = null;
		@SuppressWarnings("unused")
		Variable source = null, target = null;
	}

	public void reduceDomains() {
		reduceLHSDomains();
		reduceNACDomains();
	}

	/**
	 * Keeps only the Attribute objects whose primary feature is true. The loop runs backwards so
	 * that each removal cannot shift elements not yet visited.
	 */
	public void reduceLHSDomains() {
		Vector<EObject> domain = null;
		EObject current = null;
		EStructuralFeature type = null;

		domain = lhsVariables.get(4).getDomain();
		for (int i = domain.size() - 1; i >= 0; i--) {
			current = domain.get(i);
			type = current.eClass().getEStructuralFeature("primary");
			if (!(Boolean) (current.eGet(type)))
				domain.remove(current);
		}
	}

	public void reduceNACDomains() {
		@SuppressWarnings("unused")
		Vector<EObject> domain = null;
	}

	/**
	 * Entry i of the mapping pins left-hand-side variable i, and null entries leave that variable
	 * unconstrained. A value outside the variable's domain is only reported on standard error and
	 * leaves the domain unchanged.
	 */
	public void instanciateVariables(Vector<EObject> mapping) {
		EObject eObject = null;
		Variable var = null;

		for (int i = 0; i < mapping.size(); i++)
			if (mapping.get(i) != null) {
				eObject = mapping.get(i);
				var = this.lhsVariables.get(i);
				if (var.getDomain().contains(eObject))
					var.setDomain(eObject);
				else
					System.err.println("Assigned value is not part of the variable domain");
			}
	}

	public Vector<EObject> getSolution() {
		// For example, a matchIndex of 0 or -1 passes true, while 2 passes false.
		if (this.matchIndex < 1)
			mf = new Matchfinder(this.lhsVariables, this.nacVariables, true);
		else
			mf = new Matchfinder(this.lhsVariables, this.nacVariables, false);
		return mf.getSolution(this.matchIndex);
	}

	public Vector<Vector<EObject>> getSolutions() {
		// Always uses the false flag, whatever matchIndex is.
		this.mf = new Matchfinder(this.lhsVariables, this.nacVariables, false);
		return this.mf.getSolutions();
	}

	/**
	 * Collects the objects at column index across all solutions, without duplicates and in order
	 * of first appearance. It returns null when the first solution has no such column, and an
	 * empty vector when there are no solutions.
	 */
	public Vector<EObject> getSolutionForIndex(int index) {
		Vector<Vector<EObject>> solutions = getSolutions();
		Vector<EObject> result = new Vector<EObject>();
		EObject current = null;

		if (solutions != null) {
			if (solutions.get(0).size() <= index)
				return null;
			for (int i = 0; i < solutions.size(); i++) {
				current = solutions.get(i).get(index);
				if (!result.contains(current))
					result.add(current);
			}
		} else
			return result;
		return result;
	}

	/**
	 * Draws without replacement from a copy, so the input is left unchanged. For [a,b,c], one of
	 * three indices is picked and removed, then one of two, then the last. A fresh unseeded Random
	 * makes each call's order differ.
	 */
	public Vector<EObject> shuffleDomain(Vector<EObject> domain) {
		Vector<EObject> domainCopy = new Vector<EObject>();
		domainCopy.addAll(domain);
		Vector<EObject> result = new Vector<EObject>();
		int domainIndex = -1;
		EObject value = null;
		Random rand = new Random();

		while (domainCopy.size() > 0) {
			domainIndex = rand.nextInt(domainCopy.size());
			value = domainCopy.get(domainIndex);
			domainCopy.remove(domainIndex);
			result.add(value);
		}
		return result;
	}
}
