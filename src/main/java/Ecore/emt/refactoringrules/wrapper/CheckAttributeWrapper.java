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

public class CheckAttributeWrapper {

	private Vector<EPackage> ePackage;
	private int matchIndex;
	private HashMap<EClass, Vector<EObject>> typeToDomain = new HashMap<EClass, Vector<EObject>>(5);
	
	Vector<Variable> lhsVariables = new Vector<Variable>();
	Vector<Vector<Variable>> nacVariables = new Vector<Vector<Variable>>(2);
	
	String parA = null;
	String parC = null;
	
	
	Matchfinder mf = null;
	
	
	/**
	 * Creates a wrapper for an instance of the rule.
	 * 
	 * @param root The root of an EMT tree to search for matches in.
	 * @param ePackage The meta model the matching problem is based on.
	 * @param matchIndex The index at which to extract the solution from the variables.
	 */
	public CheckAttributeWrapper(EObject root, Vector<EPackage> ePackage, int matchIndex) {
		this.ePackage = ePackage;
		this. matchIndex = matchIndex;
				
		Vector<EObject> roots = new Vector<EObject> ();
		roots.add(root);
		
		fillTypeMap(roots);
		initLHSVariables();
		initNACVariables();
		
		createLinkQueries();
		createNACLinkQueries();
		
		initVarQueries();
	} 
	
	/**
	 * Creates a wrapper for an instance of the rule.
	 * 
	 * @param roots The roots of an EMT forest to search for matches in.
	 * @param ePackage The meta model the matching problem is based on.
	 * @param matchIndex The index at which to extract the solution from the variables.
	 */
	public CheckAttributeWrapper(Vector<EObject> roots, Vector<EPackage> ePackage, int matchIndex) {
		this.ePackage = ePackage;
		this. matchIndex = matchIndex;
		
		fillTypeMap(roots);
		initLHSVariables();
		initNACVariables();
		
		createLinkQueries();
		createNACLinkQueries();
		
		initVarQueries();
	}
	
	/**
	 * Finds all types occurring in the given tree and puts them in an intermediate
	 * representation to create variables quickly.
	 * 
	 * @param roots The root of the trees to be searched.
	 */
	private void fillTypeMap(Vector<EObject> roots) {
		for (EObject root : roots) {
			addObjectToDomains(root);
		}
	}
	
	/**
	 * Adds the given object to the domain of each of its type.
	 * 
	 * @param current The object to add to the domains.
	 */
	private void addObjectToDomains(EObject current) {
		Vector<EClass> types = new Vector<EClass>();
		Vector<EObject> domain = null;
		
		types.add(current.eClass());
		types.addAll(current.eClass().getEAllSuperTypes());
		
		for (EClass eClass: types) {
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
	
	/**
	 * Creates the left hand side variables.
	 */
	public void initLHSVariables() {
		
		EClass source = null;
		Vector<EObject> domain = null;
		Vector<EClass> types = new Vector<EClass>();
		
		Variable var = null;
		
		// ----------- Variable EClass_1
		
		// Gets the type from the meta model to create the variable
		for (int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EClass");
			if (source != null) {
				break;
			}
		}
		
		// Attempts to retrieve a domain from the list
		domain = typeToDomain.get(source);
		
		// If no domain exists, initialize an empty one
		if (domain == null) {
			domain = new Vector<EObject>();
		}
		
		// Only shuffle the domain for a negative match index
		if (this.matchIndex < 0) {
			domain = shuffleDomain(domain);
		}
		
		var = new Variable(domain);
		lhsVariables.add(var);
		types.add(source);
		
		// ----------- Variable EClass_2
		
		// Gets the type from the meta model to create the variable
		for (int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EClass");
			if (source != null) {
				break;
			}
		}
		
		// Attempts to retrieve a domain from the list
		domain = typeToDomain.get(source);
		
		// If no domain exists, initialize an empty one
		if (domain == null) {
			domain = new Vector<EObject>();
		}
		
		// Only shuffle the domain for a negative match index
		if (this.matchIndex < 0) {
			domain = shuffleDomain(domain);
		}
		
		var = new Variable(domain);
		lhsVariables.add(var);
		types.add(source);
		
		// ---- INJECTIVITY QUERIES
		createInjectivityQueries(lhsVariables, types);
	}
	
	/**
	 * Creates the variables for the NACs and links them
	 */
	public void initNACVariables() {
		EClass source = null;
		Vector<EObject> domain = null;
		
		Variable var = null;
		Vector<Variable> nacVars = null;
		
		Vector<EClass> types = null;
		
		// ---------------------- NAC 0 ----------------------------
		
		nacVars = new Vector<Variable>();
		types = new Vector<EClass>();
		
		// ----------- Variable EClass_1
		
		// Gets the type from the meta model to create the variable
		for (int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EClass");
			if (source != null) {
				break;
			}
		}
		
		// Attempts to retrieve a domain from the list
		domain = typeToDomain.get(source);
		
		// If no domain exists, initialize an empty one
		if (domain == null) {
			domain = new Vector<EObject>();
		}
		
		// Only shuffle the domain for a negative match index
		if (this.matchIndex < 0) {
			domain = shuffleDomain(domain);
		}
		
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);
		
		// ----------- EClass_2
		
		// No variable at this index, add null as a placeholder.
		nacVars.add(null);
		types.add(null);
		
		// ----------- Variable EAttribute_1
		
		// Gets the type from the meta model to create the variable
		for (int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EAttribute");
			if (source != null) {
				break;
			}
		}
		
		// Attempts to retrieve a domain from the list
		domain = typeToDomain.get(source);
		
		// If no domain exists, initialize an empty one
		if (domain == null) {
			domain = new Vector<EObject>();
		}
		
		// Only shuffle the domain for a negative match index
		if (this.matchIndex < 0) {
			domain = shuffleDomain(domain);
		}
		
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);
		
		// ---- INJECTIVITY QUERY
		createInjectivityQueries(nacVars, types);
		
		// ---------------------- NAC 1 ----------------------------
		
		nacVariables.add(0, nacVars);
		nacVars = new Vector<Variable>();
		types = new Vector<EClass>();
		
		// ----------- Variable EClass_1
		
		// Gets the type from the meta model to create the variable
		for (int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EClass");
			if (source != null) {
				break;
			}
		}
		
		// Attempts to retrieve a domain from the list
		domain = typeToDomain.get(source);
		
		// If no domain exists, initialize an empty one
		if (domain == null) {
			domain = new Vector<EObject>();
		}
		
		// Only shuffle the domain for a negative match index
		if (this.matchIndex < 0) {
			domain = shuffleDomain(domain);
		}
		
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);
		
		// ----------- EClass_2
		
		// No variable at this index, add null as a placeholder.
		nacVars.add(null);
		types.add(null);
		
		// ----------- Variable EAnnotation_1
		
		// Gets the type from the meta model to create the variable
		for (int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EAnnotation");
			if (source != null) {
				break;
			}
		}
		
		// Attempts to retrieve a domain from the list
		domain = typeToDomain.get(source);
		
		// If no domain exists, initialize an empty one
		if (domain == null) {
			domain = new Vector<EObject>();
		}
		
		// Only shuffle the domain for a negative match index
		if (this.matchIndex < 0) {
			domain = shuffleDomain(domain);
		}
		
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);
		
		// ---- INJECTIVITY QUERY
		createInjectivityQueries(nacVars, types);
		
		nacVariables.add(1, nacVars);
	}
	
	/**
	 * Creates all links between the LHS variables
	 */
	public void createLinkQueries() {
		TargetQuery tq = null;
		SourceQuery sq = null;
		
		Variable source = null;
		Variable target = null;
		
		// ---------- Source: EClass_1
		source = lhsVariables.get(0);
		target = lhsVariables.get(1);
		tq = new TargetQuery(source, target, "eSuperTypes");
		source.addOutQuery(tq);
		
		source = lhsVariables.get(0);
		target = lhsVariables.get(1);
		tq = new TargetQuery(source, target, "eAllSuperTypes");
		source.addOutQuery(tq);
	}
	
	/**
	 * Creates all links between the NAC variables
	 */
	public void createNACLinkQueries() {
		TargetQuery tq = null;
		SourceQuery sq = null;
		
		Variable source = null;
		Variable target = null;
		
		// ---------- NAC 0
		
		// Source: EClass_1
		source = nacVariables.get(0).get(0);
		target = nacVariables.get(0).get(2);
		tq = new TargetQuery(source, target, "eAllAttributes");
		source.addOutQuery(tq);
		
		source = nacVariables.get(0).get(0);
		target = nacVariables.get(0).get(2);
		tq = new TargetQuery(source, target, "eAttributes");
		source.addOutQuery(tq);
		
		source = nacVariables.get(0).get(0);
		target = nacVariables.get(0).get(2);
		tq = new TargetQuery(source, target, "eAllStructuralFeatures");
		source.addOutQuery(tq);
		
		source = nacVariables.get(0).get(0);
		target = nacVariables.get(0).get(2);
		tq = new TargetQuery(source, target, "eStructuralFeatures");
		source.addOutQuery(tq);
		
		// Source: EAttribute_1
		source = nacVariables.get(0).get(2);
		target = nacVariables.get(0).get(0);
		sq = new SourceQuery(source, target, "eContainingClass");
		target.addOutQuery(sq);
		
		// ---------- NAC 1
		
		// Source: EClass_1
		source = nacVariables.get(1).get(0);
		target = nacVariables.get(1).get(2);
		tq = new TargetQuery(source, target, "eAnnotations");
		source.addOutQuery(tq);
		
		// Source: EAnnotation_1
		source = nacVariables.get(1).get(2);
		target = nacVariables.get(1).get(0);
		sq = new SourceQuery(source, target, "eModelElement");
		target.addOutQuery(sq);
	}
	
	/**
	 * Adds an injectivity query to each pair of variables whose types are linked.
	 * 
	 * @param vars The list of variables.
	 * @param types The list of types.
	 */
	public void createInjectivityQueries(Vector<Variable> vars, Vector<EClass> types) {
		for (int i = 0; i < vars.size(); i++) {
			for (int j = i + 1; j < vars.size(); j++) {
				if (typesLinked(types.get(i), types.get(j))) {
					InjectivityQuery iq = new InjectivityQuery(vars.get(i), vars.get(j));
					vars.get(i).addOutQuery(iq);
				}
			}
		}
	}
	
	/**
	 * Checks whether two types share a connection. This is true if they are equal or one type is a super type of the other.
	 * 
	 * @param type1 The first type to check.
	 * @param type2 The second type to check.
	 * @return True if the types are connected, false otherwise.
	 */
	public boolean typesLinked(EClass type1, EClass type2) {
		if (type1 == null || type2 == null) {
			return false;
		}
		
		if (type1.equals(type2)) {
			return true;
		}
		
		if (type1.getEAllSuperTypes().contains(type2)) {
			return true;
		}
		
		if (type2.getEAllSuperTypes().contains(type1)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Initializes queries regarding attributes; this rule has none.
	 */
	public void initVarQueries() {
		VariableQuery query = null;
		
		Variable source = null;
		Variable target = null;
		
	}
	
	
	public void reduceDomains() {
		reduceLHSDomains();
		reduceNACDomains();
	}
	
	/**
	 * Reduces the domains according to the parameters on all variables on the left hand side
	 */
	public void reduceLHSDomains() {
		Vector<EObject> domain = null;
		
		// --------------- LHS
		
		// EClass_2 ------
				domain = lhsVariables.get(1).getDomain();
				
				for (int i = domain.size() - 1; i >= 0; i--) {
					EObject current = domain.get(i);
					EStructuralFeature type = current.eClass().getEStructuralFeature("name");
					if (current.eGet(type) == null && parC != null) {
						domain.remove(current);
					}
					
					if (current.eGet(type) != null && !current.eGet(type).equals(parC) && parC != null) {
						domain.remove(current);
					}
				}
	}
	
	/**
	 * Reduces the domains according to the parameters on the variables of the NACs
	 */
	public void reduceNACDomains() {
		Vector<EObject> domain = null;
		
		// --------------- NAC 0 ------------------
		
		// EAttribute_1 ------
		domain = nacVariables.get(0).get(2).getDomain();
		
		for (int i = domain.size() - 1; i >= 0; i--) {
			EObject current = domain.get(i);
			EStructuralFeature type = current.eClass().getEStructuralFeature("name");
			if (current.eGet(type) == null && parA != null) {
				domain.remove(current);
			}
			
			if (current.eGet(type) != null && !current.eGet(type).equals(parA) && parA != null) {
				domain.remove(current);
			}
		}
		
		// --------------- NAC 1
		
		// EAnnotation_1 ----
		domain = nacVariables.get(1).get(2).getDomain();
		
		for (int i = domain.size() - 1; i >= 0; i--) {
			EObject current = domain.get(i);
			EStructuralFeature type = current.eClass().getEStructuralFeature("source");
			if (current.eGet(type) == null && "no attribute" != null) {
				domain.remove(current);
			}
			
			if (current.eGet(type) != null && !current.eGet(type).equals("no attribute") && "no attribute" != null) {
				domain.remove(current);
			}
		}
	}
	
	/**
	 * Sets the variables to the given objects if they are part of the domain.
	 * 
	 * @param mapping The objects the variables should point to.
	 */
	public void instanciateVariables(Vector<EObject> mapping) {
		for (int i = 0; i < mapping.size(); i++) {
			// Do not try to map a non existing one
			if (!(mapping.get(i) == null)) {
				EObject eObject = mapping.get(i);
				Variable var = lhsVariables.get(i);
				
				// Only instantiate the variable to an object of its domain
				if (var.getDomain().contains(eObject)) {
					var.setDomain(eObject);
				} else {
					System.err.println("Assigned value is not part of the variable domain");
				}
			}
		}
	}
	
	/**
	 * Sets the required name of EAttribute_1; null matches any name.
	 * 
	 * @param newa The new name of EAttribute_1.
	 */
	public void setParA(String newa) {
		parA = newa;
	}
	
	/**
	 * Sets the required name of EClass_2; null matches any name.
	 * 
	 * @param newc The new name of EClass_2.
	 */
	public void setParC(String newc) {
		parC = newc;
	}
	
	
	/**
	 * Retrieves the solution through the matchfinder.
	 * 
	 * @return The solution element.
	 */
	public Vector<EObject> getSolution() {
		if (matchIndex < 1) {
			this.mf = new Matchfinder(lhsVariables, nacVariables, true);
		} else {
			this.mf = new Matchfinder(lhsVariables, nacVariables, false);
		}

		return mf.getSolution(matchIndex);
	}
	
	/**
	 * Retrieves all solution through the matchfinder as a vector
	 * 
	 * @return A vector of vectors with the solutions
	 */
	public Vector<Vector<EObject>> getSolutions() {
		this.mf = new Matchfinder(lhsVariables, nacVariables, false);

		return mf.getSolutions();
	}
	
	/**
	 * Collects the distinct objects at the given index over all solutions.
	 * 
	 * @param index The index at which to extract the solution
	 * @return The distinct objects at the index, or null if the index is out of range
	 */
	public Vector<EObject> getSolutionForIndex(int index) {
		Vector<Vector<EObject>> solutions = getSolutions();
		Vector<EObject> result = new Vector<EObject>();
		
		if (solutions != null) {
			if (!solutions.isEmpty() && solutions.get(0).size() <= index) {
				return null;
			}
			
			for (int i = 0; i < solutions.size(); i++) {
				EObject current = solutions.get(i).get(index);
				if (!result.contains(current)) {
					result.add(current);
				}
			}
		} else {
			return result;
		}
		
		return result;
	}
	
	/**
	 * Shuffles the elements of the given domain.
	 * 
	 * @param domain The original domain.
	 * @return A permuted copy of the original domain.
	 */
	public Vector<EObject> shuffleDomain(Vector<EObject> domain) {
		Vector<EObject> domainCopy = new Vector<EObject>();
		domainCopy.addAll(domain);
		Vector<EObject> result = new Vector<EObject>();
		Random rand = new Random();
		int domainIndex = 0;
		EObject value;
		
		while (domainCopy.size() > 0) {
			domainIndex = rand.nextInt(domainCopy.size());
			value = domainCopy.get(domainIndex);
			domainCopy.remove(domainIndex);
			result.add(value);
		}
		return result;
	}
}
