/*
 * Finds matches in an Ecore model for a pattern made of an EClass object and an EPackage object,
 * linked through the ePackage and eClassifiers references. A constructor indexes every object
 * under the given roots by its class and all of its supertypes. It then builds two variables whose
 * domains are the indexed EClass and EPackage instances, and adds injectivity and link queries
 * between them. Callers may set parC and call reduceDomains, or pin variables with
 * instanciateVariables, before asking a Matchfinder for one solution or for all of them. A
 * negative matchIndex shuffles the domains before matching.
 */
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

public class CreateSuperclassWrapper {
	private Vector<EPackage> ePackage;
	private int matchIndex;
	/**
	 * Maps each EClass to every indexed object whose class is that type or one of its subtypes.
	 */
	private HashMap<EClass, Vector<EObject>> typeToDomain = new HashMap<EClass, Vector<EObject>>(5);
	/**
	 * Index 0 holds the EClass variable and index 1 the EPackage variable. createLinkQueries,
	 * reduceLHSDomains and instanciateVariables all rely on these positions.
	 */
	Vector<Variable> lhsVariables = new Vector<Variable>();
	Vector<Vector<Variable>> nacVariables = new Vector<Vector<Variable>>(0);
	/**
	 * When non-null, reduceLHSDomains keeps only EClass candidates whose name equals this value.
	 * Null turns that filtering off.
	 */
	String parC = null;
	Boolean parA = null;
	String parS = null;
	Matchfinder mf = null;
	
	/**
	 * The steps run in a set order: domains are read from the filled type map, and link queries
	 * index variables that must already exist.
	 */
	public CreateSuperclassWrapper (EObject root, Vector<EPackage> ePackage, int matchIndex) {
		this.ePackage = ePackage;
		this.matchIndex = matchIndex;
		Vector<EObject> roots = new Vector<EObject>();
		roots.add(root);
		fillTypeMap(roots);
		initLHSVariables();
		initNACVariables();
		createLinkQueries();
		createNACLinkQueries();
		initVarQueries();
	}
	
	public CreateSuperclassWrapper (Vector<EObject> roots, Vector<EPackage> ePackage, int matchIndex) {
		this.ePackage = ePackage;
		this.matchIndex = matchIndex;
		fillTypeMap(roots);
		initLHSVariables();
		initNACVariables();
		createLinkQueries();
		createNACLinkQueries();
		initVarQueries();
	}
	
	private void fillTypeMap (Vector<EObject> roots) {
		for (EObject root : roots) {
			addObjectToDomains(root);
		}
	}
	
	/**
	 * Recurses through eContents, so the whole containment tree is indexed. An object of class B
	 * with supertype A is added to both B's and A's domains.
	 */
	private void addObjectToDomains (EObject current) {
		Vector<EClass> types = new Vector<EClass>();
		Vector<EObject> domain = null;
		
		types.add(current.eClass());
		// getEAllSuperTypes leaves out the class itself, which is why that class is added
		// separately first.
		types.addAll(current.eClass().getEAllSuperTypes());
		
	for (EClass eClass : types) {
			if (typeToDomain.get(eClass) == null) {
				domain = new Vector<EObject>();
				typeToDomain.put(eClass, domain);
			} else {
				domain = typeToDomain.get(eClass);
			}
			domain.add(current);
		}
		
		for (EObject child : current.eContents()) {
			addObjectToDomains(child);
		}
		
	}
	
	public void initLHSVariables () {    
		Variable var = null;
		Vector<Variable> lhsVars = lhsVariables;
		EClass source = null;
		Vector<EObject> domain = null;
		Vector<EClass> types = new Vector<EClass>();
	
		
		// Takes the classifier named "EClass" from the first package that has one. If no package
		// has it, source stays null, the lookup below finds nothing, and the domain is empty.
		for (int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EClass");
			if (source != null) break;
		}
		domain = typeToDomain.get(source);
		if (domain == null) domain = new Vector<EObject>();
		
		// Shuffling builds a new vector, so the order stored in the type map is not changed.
		if (matchIndex < 0) domain = shuffleDomain(domain);
		var = new Variable(domain);
		lhsVars.add(var);
		// Kept parallel to lhsVars so createInjectivityQueries can compare the variables' types.
		types.add(source);
	
		
		for (int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EPackage");
			if (source != null) break;
		}
		domain = typeToDomain.get(source);
		if (domain == null) domain = new Vector<EObject>();
		
		if (matchIndex < 0) domain = shuffleDomain(domain);
		var = new Variable(domain);
		lhsVars.add(var);
		types.add(source);
	
		
		createInjectivityQueries(lhsVars, types);
	}
	
	public void initNACVariables () {    
		Variable var = null;
		Vector<Variable> nacVars = null;
		EClass source = null;
		Vector<EObject> domain = null;
		Vector<EClass> types = null;
	
	}
	
	public void createLinkQueries() {
		Variable source, target;
		TargetQuery tq = null;
		SourceQuery sq = null;
	
		
		// Both queries are attached to the EClass variable: one follows its "ePackage" reference,
		// and the other checks "eClassifiers" from the EPackage side.
		source = lhsVariables.get(0);
		target = lhsVariables.get(1);
		tq = new TargetQuery(source, target, "ePackage");
		source.addOutQuery(tq);
		
		source = lhsVariables.get(1);
		target = lhsVariables.get(0);
		sq = new SourceQuery(source, target, "eClassifiers");
		target.addOutQuery(sq);
		
	}
	
	
	
	public void createNACLinkQueries () {
		Variable source, target;
		TargetQuery tq = null;
		SourceQuery sq = null;
	
	
	}
	
	
	
	/**
	 * Each pair i<j is checked once, and the query is attached only to the earlier variable.
	 * Variables whose types could bind the same object are kept distinct.
	 */
	public void createInjectivityQueries (Vector<Variable> vars, Vector<EClass> types) {
		for (int i = 0; i < vars.size(); i++) {
			for (int j = i+1; j < vars.size(); j++) {
				if (typesLinked(types.get(i), types.get(j))) {
					InjectivityQuery iq = new InjectivityQuery(vars.get(i), vars.get(j));
					vars.get(i).addOutQuery(iq);
				}
			}
		}
	}

	/**
	 * Two types are linked if they are equal or one is a supertype of the other. A null type is
	 * never linked.
	 */
	public boolean typesLinked(EClass type1, EClass type2) {
		if (type1 != null && type2 != null) {
			if (type1.equals(type2)) return true;
		if (type1.getEAllSuperTypes().contains(type2)) return true;
		if (type2.getEAllSuperTypes().contains(type1)) return true;
		}
		return false;
	}
	
	
	
	public void initVarQueries() {
		VariableQuery query = null;
		Variable source = null;
		Variable target = null;  
	}
	
	public void reduceDomains () {
		reduceLHSDomains();
		reduceNACDomains();
	}
	
	public void reduceLHSDomains() {
		EObject current;
		EStructuralFeature type;
		int i;
		
		
		
		Vector<EObject> domain = null;
		
		domain = lhsVariables.get(0).getDomain();
		// Walks backwards so that removing an entry does not shift the unvisited ones.
		for (i = domain.size()-1; i >= 0; i--) {
			current = domain.get(i);
			// If parC is "Shape", an element named "Shape" stays, while one named "Circle" or one
			// without a name is removed.
			type = current.eClass().getEStructuralFeature("name");
			if (current.eGet(type) == null && parC != null) domain.remove(current);
			if (current.eGet(type) != null && !current.eGet(type).equals(parC) && parC != null) domain.remove(current);
		}
		
		
	}
	
	public void reduceNACDomains() {
		Vector<EObject> domain = null;
	
	}
	
	/**
	 * Entry i of the mapping pins lhsVariables entry i, and null entries leave that variable open.
	 * A value outside the domain only prints an error.
	 */
	public void instanciateVariables (Vector<EObject> mapping) {
		Variable var;
		for (int i = 0; i < mapping.size(); i++) {
			if (mapping.get(i) != null) {
				EObject eObject = mapping.get(i);
				var = lhsVariables.get(i);
				if (var.getDomain().contains(eObject)) {
					var.setDomain(eObject);
				} else System.err.println("Assigned value is not part of the variable domain");
			}
		}
	}
	
	public void setParC (String newc) { parC = newc;}
	public void setParA (Boolean newa) { parA = newa;}
	public void setParS (String news) { parS = news;}
	
	public Vector<EObject> getSolution() {
		// A matchIndex below 1 passes true to the Matchfinder, and any other value passes false.
		if (matchIndex < 1) mf = new Matchfinder(lhsVariables, nacVariables, true);
		else mf = new Matchfinder(lhsVariables, nacVariables, false);
		return mf.getSolution(matchIndex);
	}
	
	public Vector<Vector<EObject>> getSolutions() {
		mf = new Matchfinder(lhsVariables, nacVariables, false);
		return mf.getSolutions();
	}
	
	/**
	 * Gathers the distinct objects found at position index across all solutions, in the order
	 * first seen. For example, [[C1,P1],[C2,P1]] with index 1 gives [P1]. It returns null when
	 * index is past the solution length.
	 */
	public Vector<EObject> getSolutionForIndex(int index) {
		Vector<Vector<EObject>> solutions = getSolutions();
		Vector<EObject> result = new Vector<EObject>();
		EObject current;
		if (solutions != null) {
			if (solutions.get(0).size() <= index) return null;
			for (int i = 0; i < solutions.size(); i++) {
				current = solutions.get(i).get(index);
				if (result.contains(current)) continue;
				else result.add(current);
			}
		} else return result;
		return result;
	}
	
	/**
	 * Draws elements at random without replacement from a copy, so the input vector keeps its
	 * order.
	 */
	public Vector<EObject> shuffleDomain (Vector<EObject> domain) {
		Vector<EObject> domainCopy = new Vector<EObject>();
		domainCopy.addAll(domain);
		Vector<EObject> result = new Vector<EObject>();
		Random rand = new Random();
		while (domainCopy.size() > 0) {
			int domainIndex = rand.nextInt(domainCopy.size());
			EObject value = domainCopy.get(domainIndex);
			domainCopy.remove(domainIndex);
			result.add(value);
		}
		return result;
	}
}
