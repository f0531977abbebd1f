package Ecore.emt.refactoringrules.wrapper;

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

public class DeleteAttributeWrapper {

	private Vector<EPackage> ePackage;
	private int matchIndex;

	private HashMap<EClass, Vector<EObject>> typeToDomain = new HashMap<EClass, Vector<EObject>>(5);

	Vector<Variable> lhsVariables = new Vector<Variable>();
	Vector<Vector<Variable>> nacVariables = new Vector<Vector<Variable>>(1);

	String className = null;
	String attributeName = null;

	Matchfinder mf = null;

	/**
	 * @constructor
	 * @param root
	 * @param ePackage
	 * @param matchIndex
	 */
	public DeleteAttributeWrapper(final EObject root, final Vector<EPackage> ePackage, int matchIndex) {
		this.ePackage = ePackage;
		this.matchIndex = matchIndex;
		final Vector<EObject> roots = new Vector<EObject>();
		roots.add(root);
		this.fillTypeMap(roots);
		this.initLHSVariables();
		this.initNACVariables();
		this.createLinkQueries();
		this.createNACLinkQueries();
		this.initVarQueries();
	}

	/**
	 * @constructor
	 * @param roots
	 * @param ePackage
	 * @param matchIndex
	 */
	public DeleteAttributeWrapper(final Vector<EObject> roots, final Vector<EPackage> ePackage, int matchIndex) {
		this.ePackage = ePackage;
		this.matchIndex = matchIndex;
		this.fillTypeMap(roots);
		this.initLHSVariables();
		this.initNACVariables();
		this.createLinkQueries();
		this.createNACLinkQueries();
		this.initVarQueries();
	}

	/**
	 * @param roots
	 */
	private void fillTypeMap(final Vector<EObject> roots) {
		for (final EObject root : roots)
			this.addObjectToDomains(root);
	}

	/**
	 * @param current
	 */
	private void addObjectToDomains(final EObject current) {
		Vector<EClass> types = new Vector<EClass>();
		Vector<EObject> domain = null;
		types.add(current.eClass());
		types.addAll(current.eClass().getEAllSuperTypes());

		for (final EClass eClass : types) {
			if (this.typeToDomain.get(eClass) == null) {
				domain = new Vector<EObject>();
				this.typeToDomain.put(eClass, domain);
			} else
				domain = this.typeToDomain.get(eClass);
			domain.add(current);
		}

		for (final EObject child : current.eContents())
			this.addObjectToDomains(child);
	}

	public void initLHSVariables() {
		EClass source = null;
		Vector<EObject> domain = null;
		Vector<EClass> types = new Vector<EClass>();
		Variable var = null;

		// Creating variable Variable 1:
		for (int i = 0; i < this.ePackage.size(); i++) {
			EPackage pack = this.ePackage.get(i);
			source = (EClass) (pack.getEClassifier("EClass"));
			if (source != null) {
				break;
			}
		}
		domain = this.typeToDomain.get(source);
		if (domain == null)
			domain = new Vector<EObject>();
		if (matchIndex < 0) {
			domain = this.shuffleDomain(domain);
		}
		var = new Variable(domain);
		this.lhsVariables.add(var);
		types.add(source);

		// Creating variable Variable 2:
		for (int i = 0; i < this.ePackage.size(); i++) {
			EPackage pack = this.ePackage.get(i);
			source = (EClass) (pack.getEClassifier("EAttribute"));
			if (source != null) {
				break;
			}
		}
		domain = this.typeToDomain.get(source);
		if (domain == null)
			domain = new Vector<EObject>();
		if (matchIndex < 0) {
			domain = this.shuffleDomain(domain);
		}
		var = new Variable(domain);
		this.lhsVariables.add(var);
		types.add(source);

		// Creating variable Variable 3:
		for (int i = 0; i < this.ePackage.size(); i++) {
			EPackage pack = this.ePackage.get(i);
			source = (EClass) (pack.getEClassifier("EClass"));
			if (source != null) {
				break;
			}
		}
		domain = this.typeToDomain.get(source);
		if (domain == null)
			domain = new Vector<EObject>();
		if (matchIndex < 0) {
			domain = this.shuffleDomain(domain);
		}
		var = new Variable(domain);
		this.lhsVariables.add(var);
		types.add(source);

		// Creating injectivity queries between variables of related types
		this.createInjectivityQueries(this.lhsVariables, types);
	}

	public void initNACVariables() {
		EClass source = null;
		Vector<EObject> domain = null;
		Variable var = null;
		Vector<Variable> nacVars = null;
		Vector<EClass> types = null;

		nacVars = new Vector<Variable>();
		types = new Vector<EClass>();
		// Padding nac with nulls
		nacVars.add(null);
		types.add(null);
		// Padding nac with nulls
		nacVars.add(null);
		types.add(null);

		// Creating nac-variable Variable 3:
		for (int i = 0; i < this.ePackage.size(); i++) {
			EPackage pack = this.ePackage.get(i);
			source = (EClass) (pack.getEClassifier("EClass"));
			if (source != null) {
				break;
			}
		}
		domain = this.typeToDomain.get(source);
		if (domain == null)
			domain = new Vector<EObject>();
		if (matchIndex < 0) {
			domain = this.shuffleDomain(domain);
		}
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);

		// Creating nac-variable Variable 4:
		for (int i = 0; i < this.ePackage.size(); i++) {
			EPackage pack = this.ePackage.get(i);
			source = (EClass) (pack.getEClassifier("EClass"));
			if (source != null) {
				break;
			}
		}
		domain = this.typeToDomain.get(source);
		if (domain == null)
			domain = new Vector<EObject>();
		if (matchIndex < 0) {
			domain = this.shuffleDomain(domain);
		}
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);

		// Creating nac-variable Variable 5:
		for (int i = 0; i < this.ePackage.size(); i++) {
			EPackage pack = this.ePackage.get(i);
			source = (EClass) (pack.getEClassifier("EAnnotation"));
			if (source != null) {
				break;
			}
		}
		domain = this.typeToDomain.get(source);
		if (domain == null)
			domain = new Vector<EObject>();
		if (matchIndex < 0) {
			domain = this.shuffleDomain(domain);
		}
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);

		// Creating injectivity queries between variables of related types
		this.createInjectivityQueries(nacVars, types);
		this.nacVariables.add(0, nacVars);
	}

	public void createLinkQueries() {
		TargetQuery tq = null;
		SourceQuery sq = null;
		Variable source = null;
		Variable target = null;

		// Creating link query: Variable 1.eSuperTypes = Variable 3
		source = this.lhsVariables.get(0);
		target = this.lhsVariables.get(2);
		tq = new TargetQuery(source, target, "eSuperTypes");
		source.addOutQuery(tq);

		// Creating link query: Variable 1.eAllAttributes = Variable 2
		source = this.lhsVariables.get(0);
		target = this.lhsVariables.get(1);
		tq = new TargetQuery(source, target, "eAllAttributes");
		source.addOutQuery(tq);

		// Creating link query: Variable 1.eAttributes = Variable 2
		source = this.lhsVariables.get(0);
		target = this.lhsVariables.get(1);
		tq = new TargetQuery(source, target, "eAttributes");
		source.addOutQuery(tq);

		// Creating link query: Variable 1.eAllStructuralFeatures = Variable 2
		source = this.lhsVariables.get(0);
		target = this.lhsVariables.get(1);
		tq = new TargetQuery(source, target, "eAllStructuralFeatures");
		source.addOutQuery(tq);

		// Creating link query: Variable 1.eAllSuperTypes = Variable 3
		source = this.lhsVariables.get(0);
		target = this.lhsVariables.get(2);
		tq = new TargetQuery(source, target, "eAllSuperTypes");
		source.addOutQuery(tq);

		// Creating link query: Variable 1.eStructuralFeatures = Variable 2
		source = this.lhsVariables.get(0);
		target = this.lhsVariables.get(1);
		tq = new TargetQuery(source, target, "eStructuralFeatures");
		source.addOutQuery(tq);

		// Creating link query: Variable 2.eContainingClass = Variable 1
		source = this.lhsVariables.get(1);
		target = this.lhsVariables.get(0);
		sq = new SourceQuery(source, target, "eContainingClass");
		target.addOutQuery(sq);
	}

	public void createNACLinkQueries() {

		TargetQuery tq = null;
		SourceQuery sq = null;
		Variable source = null;
		Variable target = null;

		// Creating link query: Variable 4.eAnnotations = Variable 5
		source = this.nacVariables.get(0).get(3);
		target = this.nacVariables.get(0).get(4);
		tq = new TargetQuery(source, target, "eAnnotations");
		source.addOutQuery(tq);

		// Creating link query: Variable 4.eSuperTypes = Variable 3
		source = this.nacVariables.get(0).get(3);
		target = this.nacVariables.get(0).get(2);
		sq = new SourceQuery(source, target, "eSuperTypes");
		target.addOutQuery(sq);

		// Creating link query: Variable 4.eAllSuperTypes = Variable 3
		source = this.nacVariables.get(0).get(3);
		target = this.nacVariables.get(0).get(2);
		sq = new SourceQuery(source, target, "eAllSuperTypes");
		target.addOutQuery(sq);

		// Creating link query: Variable 5.eModelElement = Variable 4
		source = this.nacVariables.get(0).get(4);
		target = this.nacVariables.get(0).get(3);
		sq = new SourceQuery(source, target, "eModelElement");
		target.addOutQuery(sq);
	}

	/**
	 * This method allows storing queries of the form varsI != varsJ
	 * 
	 * Injectivity queries are only created between variables whose types are
	 * related.
	 * 
	 * @param vars
	 * @param types
	 */
	public void createInjectivityQueries(final Vector<Variable> vars, final Vector<EClass> types) {
		for (int i = 0; i < vars.size(); i++)
			for (int j = i + 1; j < vars.size(); j++)
				if (this.typesLinked(types.get(i), types.get(j))) {
					InjectivityQuery iq = new InjectivityQuery(vars.get(i), vars.get(j));
					vars.get(i).addOutQuery(iq);
				}
	}

	/**
	 * Given the types of two variables, this method determines whether the
	 * variables need an injectivity query.
	 * 
	 * @param type1
	 * @param type2
	 * @return true if types are in any hierarchical relationship, e.g. are the same
	 *         or an ancestor of either one.
	 */
	public boolean typesLinked(final EClass type1, final EClass type2) {
		if (type1 == null || type2 == null)
			return false;
		if (type1.equals(type2))
			return true;
		/*
		 * Types in a hierarchical relationship count as linked as well:
		 */
		if (type1.getEAllSuperTypes().contains(type2))
			return true;
		if (type2.getEAllSuperTypes().contains(type1))
			return true;
		return false;
	}

	public void initVarQueries() {
		@SuppressWarnings("unused")
		VariableQuery query = null;
		@SuppressWarnings("unused")
		Variable source = null;
		@SuppressWarnings("unused")
		Variable target = null;

	}

	public void reduceDomains() {
		this.reduceLHSDomains();
		this.reduceNACDomains();
	}

	public void reduceLHSDomains() {
		EObject current;
		EStructuralFeature type;
		Vector<EObject> domain = null;
		/* Variable 2 (EAttribute), filtered by attribute name */
		domain = this.lhsVariables.get(1).getDomain();
		for (int i = domain.size() - 1; i >= 0; i--) {
			current = domain.get(i);
			type = current.eClass().getEStructuralFeature("name");
			if (current.eGet(type) == null && this.attributeName != null) {
				domain.remove(current);
			}
			if (current.eGet(type) != null && !current.eGet(type).equals(this.attributeName) && this.attributeName != null) {
				domain.remove(current);
			}
		}
		/* Variable 3 (EClass), filtered by class name */
		domain = this.lhsVariables.get(2).getDomain();
		for (int i = domain.size() - 1; i >= 0; i--) {
			current = domain.get(i);
			type = current.eClass().getEStructuralFeature("name");
			if (current.eGet(type) == null && this.className != null) {
				domain.remove(current);
			}
			if (current.eGet(type) != null && !current.eGet(type).equals(this.className) && this.className != null) {
				domain.remove(current);
			}
		}
	}

	public void reduceNACDomains() {
		EObject current;
		EStructuralFeature type;
		Vector<EObject> domain = null;
		/* Variable 3 (EClass) */
		domain = this.nacVariables.get(0).get(2).getDomain();
		for (int i = domain.size() - 1; i >= 0; i--) {
			current = domain.get(i);
			type = current.eClass().getEStructuralFeature("name");
			if (current.eGet(type) == null) {
			}
			if (current.eGet(type) != null && !current.eGet(type).equals(null)) {
			}
		}
		/* Variable 5 (EAnnotation), filtered by source */
		domain = this.nacVariables.get(0).get(4).getDomain();
		for (int i = domain.size() - 1; i >= 0; i--) {
			current = domain.get(i);
			type = current.eClass().getEStructuralFeature("source");
			if (current.eGet(type) == null && "no attribute" != null) {
				domain.remove(current);
			}
			if (current.eGet(type) != null && !current.eGet(type).equals("no attribute") && "no attribute" != null) {
				domain.remove(current);
			}
		}
	}

	/**
	 * @param mapping
	 */
	public void instanciateVariables(final Vector<EObject> mapping) {
		for (int i = 0; i < mapping.size(); i++) {
			if (mapping.get(i) != null) {
				EObject eObject = mapping.get(i);
				Variable var = this.lhsVariables.get(i);
				if (var.getDomain().contains(eObject))
					var.setDomain(eObject);
				else
					System.err.println("Assigned value is not part of the variable domain");
			}
		}
	}

	/**
	 * @param newClassName
	 */
	public void setParC(final String newClassName) {
		this.className = newClassName;
	}

	/**
	 * @param newAttributeName
	 */
	public void setParA(final String newAttributeName) {
		this.attributeName = newAttributeName;
	}

	public Vector<EObject> getSolution() {
		// initialize the match finder depending on the match index
		if (matchIndex < 1) {
			mf = new Matchfinder(this.lhsVariables, this.nacVariables, true);
		} else {
			mf = new Matchfinder(this.lhsVariables, this.nacVariables, false);
		}
		return mf.getSolution(this.matchIndex);
	}

	public Vector<Vector<EObject>> getSolutions() {
		mf = new Matchfinder(this.lhsVariables, this.nacVariables, false);
		return mf.getSolutions();
	}

	/**
	 * Finds all solutions possible and collects the distinct objects bound to
	 * the variable at the given index.
	 * 
	 * @param index
	 * @return the distinct objects, or null if the index is out of range
	 */
	public Vector<EObject> getSolutionForIndex(final int index) {
		final Vector<Vector<EObject>> solutions = this.getSolutions();
		EObject current;
		final Vector<EObject> result = new Vector<EObject>();
		if (solutions != null) {
			if (solutions.get(0).size() <= index) {
				return null;
			}
			for (int i = 0; i < solutions.size(); i++) {
				current = solutions.get(i).get(index);
				if (!result.contains(current))
					result.add(current);
			}
		} else {
			return result;
		}
		return result;
	}

	/**
	 * @param domain
	 * @return a shuffled copy of the domain
	 */
	public Vector<EObject> shuffleDomain(final Vector<EObject> domain) {
		final Vector<EObject> domainCopy = new Vector<EObject>();
		domainCopy.addAll(domain);
		final Vector<EObject> result = new Vector<EObject>();
		final Random rand = new Random();
		while (domainCopy.size() > 0) {
			final int domainIndex = rand.nextInt(domainCopy.size());
			final EObject value = domainCopy.get(domainIndex);
			domainCopy.remove(domainIndex);
			result.add(value);
		}
		return result;
	}
}
