/*
 * Finds matches of a pattern that maps a Klass object to a table, subject to two negative
 * conditions. The constructor indexes every object in the containment trees under its class and
 * all of its supertypes. It then creates Variables for the LHS nodes Classes2RDBMS, Klass and
 * RDBMSModel, and for two NAC lists. Next it wires target, source and injectivity queries between
 * them by list position. reduceDomains can filter the Klass domain by className, and getSolution
 * and getSolutions run Matchfinder over both variable sets.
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

public class Class2TableWrapper {

	private Vector<EPackage> ePackage;
	private int matchIndex;
	/**
	 * Filled once by the constructor; each object appears under its own class and every supertype.
	 */
	private HashMap<EClass, Vector<EObject>> typeToDomain = new HashMap<EClass, Vector<EObject>>(5);
	/**
	 * Positions are fixed: 0 Classes2RDBMS, 1 Klass, 2 RDBMSModel.
	 */
	Vector<Variable> lhsVariables = new Vector<Variable>();
	/**
	 * Index 0 is the parent NAC and index 1 is the C2T NAC, both laid out as [null, Klass, null,
	 * other].
	 */
	Vector<Vector<Variable>> nacVariables = new Vector<Vector<Variable>>(2);

	/**
	 * A null value leaves the Klass domain unfiltered; any other value keeps only Klass objects
	 * whose name equals it.
	 */
	String className = null;
	/**
	 * Replaced on every getSolution or getSolutions call.
	 */
	Matchfinder mf = null;
	
	public Class2TableWrapper(final EObject root, Vector<EPackage> ePackage, int matchIndex){
		this.ePackage = ePackage;
		this.matchIndex = matchIndex;
		
		Vector<EObject> roots = new Vector<EObject>();
		roots.add(root);
		fillTypeMap(roots);
		
		// The order is required: the link-query methods read the variable lists by index, so those
		// lists must be built first.
		initLHSVariables();
		initNACVariables();
		createLinkQueries();
		createNACLinkQueries();
		initVarQueries();
	}
	
	public Class2TableWrapper(final Vector<EObject> roots, Vector<EPackage> ePackage, int matchIndex){
		this.ePackage = ePackage;
		this.matchIndex = matchIndex;
		fillTypeMap(roots);
		
		initLHSVariables();
		initNACVariables();
		createLinkQueries();
		createNACLinkQueries();
		initVarQueries();	
	}
	

	private void fillTypeMap(final Vector<EObject> roots){
		for (EObject root : roots){
			addObjectToDomains(root);
		}
	}
	
	/**
	 * Recurses through eContents, so every contained descendant is indexed, not just the roots.
	 */
	private void addObjectToDomains(final EObject current){
		Vector<EClass> types = new Vector<EClass>();
		Vector<EObject> domain = null;
		
		types.add(current.eClass());
		types.addAll(current.eClass().getEAllSuperTypes());
	
		for (EClass eClass : types){
			if (typeToDomain.get(eClass) == null){
				domain = new Vector<EObject>();
				typeToDomain.put(eClass, domain);
			}else{
				domain = typeToDomain.get(eClass);
			}
		
			domain.add(current);	
		}
		
		for (EObject child : current.eContents()){
			addObjectToDomains(child);
		}
			
	}

	public void initLHSVariables(){

		EClass source = null;
		Vector<EObject> domain = null;
		Vector<EClass> types = new Vector<EClass>();
		Variable var = null;

		// The first package that declares "Classes2RDBMS" wins; if none does, source is null and
		// the domain is empty.
		for(int i = 0; i < ePackage.size(); i++){
			EPackage pack = ePackage.get(i);			
			source = (EClass)pack.getEClassifier("Classes2RDBMS");
			if (source != null) break;
		}
		domain = typeToDomain.get(source);
		if (domain == null) domain = new Vector<EObject>();
		// A negative matchIndex replaces the domain with a shuffled copy, which changes the order
		// in which candidates are offered.
		if (matchIndex < 0) domain = shuffleDomain(domain);
		var = new Variable(domain);
		lhsVariables.add(var);
		types.add(source);

		for(int i = 0; i < ePackage.size(); i++){
			EPackage pack = ePackage.get(i);			
			source = (EClass)pack.getEClassifier("Klass");
			if (source != null) break;
		}
		domain = typeToDomain.get(source);
		if (domain == null) domain = new Vector<EObject>();
		if (matchIndex < 0) domain = shuffleDomain(domain);
		var = new Variable(domain);
		lhsVariables.add(var);
		types.add(source);

		for(int i = 0; i < ePackage.size(); i++){
			EPackage pack = ePackage.get(i);			
			source = (EClass)pack.getEClassifier("RDBMSModel");
			if (source != null) break;
		}
		domain = typeToDomain.get(source);
		if (domain == null) domain = new Vector<EObject>();
		if (matchIndex < 0) domain = shuffleDomain(domain);
		var = new Variable(domain);
		lhsVariables.add(var);
		types.add(source);


		// The three LHS classes get injectivity queries only if they are equal or related by
		// inheritance.
		createInjectivityQueries(lhsVariables, types);
	}

	public void initNACVariables() {
		EClass source = null;
		Vector<EObject> domain = null;
		Variable var = null;
		Vector<Variable> nacVars = null;
		Vector<EClass> types = null;

		nacVars = new Vector<Variable>();
		types = new Vector<EClass>();

		// NAC: the class has a parent class
		nacVars.add(null);
		types.add(null);

		for(int i = 0; i < ePackage.size(); i++){
			EPackage pack = ePackage.get(i);			
			source = (EClass)pack.getEClassifier("Klass");
			if (source != null) break;
		}
		domain = typeToDomain.get(source);
		if (domain == null) domain = new Vector<EObject>();
		if (matchIndex < 0) domain = shuffleDomain(domain);
		var = new Variable(domain);
		nacVars.add(var);
		// Both Klass variables in this NAC share a type, so createInjectivityQueries adds an
		// injectivity query from slot 1 to slot 3, which keeps the two Klass variables from being
		// bound to the same object.
		types.add(source);

		nacVars.add(null);
		types.add(null);

		for(int i = 0; i < ePackage.size(); i++){
			EPackage pack = ePackage.get(i);			
			source = (EClass)pack.getEClassifier("Klass");
			if (source != null) break;
		}
		domain = typeToDomain.get(source);
		if (domain == null) domain = new Vector<EObject>();
		if (matchIndex < 0) domain = shuffleDomain(domain);
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);

		createInjectivityQueries(nacVars, types);
		// Must run before add(1, ...) below; inserting at index 1 into an empty vector would
		// throw.
		nacVariables.add(0,nacVars);

		// NAC: the class is already referenced by a C2T
		nacVars = new Vector<Variable>();
		types = new Vector<EClass>();

		nacVars.add(null);
		types.add(null);

		for(int i = 0; i < ePackage.size(); i++){
			EPackage pack = ePackage.get(i);			
			source = (EClass)pack.getEClassifier("Klass");
			if (source != null) break;
		}
		domain = typeToDomain.get(source);
		if (domain == null) domain = new Vector<EObject>();
		if (matchIndex < 0) domain = shuffleDomain(domain);
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);
		
		nacVars.add(null);
		types.add(null);
		
		for(int i = 0; i < ePackage.size(); i++){
			EPackage pack = ePackage.get(i);			
			source = (EClass)pack.getEClassifier("C2T");
			if (source != null) break;
		}
		domain = typeToDomain.get(source);
		if (domain == null) domain = new Vector<EObject>();
		if (matchIndex < 0) domain = shuffleDomain(domain);
		var = new Variable(domain);
		nacVars.add(var);
		// Klass and C2T get an injectivity query only if one class is the other or among its
		// supertypes.
		types.add(source);

		createInjectivityQueries(nacVars, types);
		nacVariables.add(1,nacVars);
		
	}


	public void createLinkQueries(){
		TargetQuery tq = null;
		SourceQuery sq = null;
		Variable source = null;
		Variable target = null;

		source = lhsVariables.get(0);
		target = lhsVariables.get(2);		
		// The only LHS link: Classes2RDBMS(0) to RDBMSModel(2) through "rdbmsModel". The Klass
		// variable is joined to the others only by injectivity queries, if any.
		tq = new TargetQuery(source, target, "rdbmsModel");
		source.addOutQuery(tq);	
	}
	
	public void createNACLinkQueries() {
		TargetQuery tq = null;
		SourceQuery sq = null;
		Variable source = null;
		Variable target = null;

		// Klass (1) to another Klass (3) through "parent", stored on the first Klass variable.
		source = nacVariables.get(0).get(1);
		target = nacVariables.get(0).get(3);
		tq = new TargetQuery(source, target, "parent");
		source.addOutQuery(tq);	
		
		source = nacVariables.get(1).get(3);
		target = nacVariables.get(1).get(1);
		// C2T (3) to Klass (1) through "class", stored on the Klass variable, the target.
		sq = new SourceQuery(source, target, "class");
		target.addOutQuery(sq);
	}

	/**
	 * Each qualifying pair i < j gets one query, held by the earlier variable.
	 */
	public void createInjectivityQueries(final Vector<Variable> vars, final Vector<EClass> types){		
		for(int i = 0; i < vars.size(); i++){
			for(int j = i+1; j < vars.size(); j++){
				if (typesLinked(types.get(i), types.get(j))){
					InjectivityQuery iq = new InjectivityQuery(vars.get(i), vars.get(j));
					vars.get(i).addOutQuery(iq);
				}
			}
		}
	}

	/**
	 * Null on either side gives false, which keeps placeholder slots free of injectivity queries.
	 */
	public boolean typesLinked(EClass type1, EClass type2){
		if (type1 == null || type2 == null) return false;

		if (type1.equals(type2)) return true;
		if (type1.getEAllSuperTypes().contains(type2)) return true;
		if (type2.getEAllSuperTypes().contains(type1)) return true;
		return false;
	}
	
	public void initVarQueries(){
		VariableQuery query = null;
		Variable source = null;
		Variable target = null;		
		
	}


	public void reduceDomains(){
		reduceLHSDomains();
		reduceNACDomains();
	}

	public void reduceLHSDomains(){
		Vector<EObject> domain = null;	
		
		
		// Walks backwards so removals do not disturb unvisited entries; with className "A", a
		// Klass named "B" or with a null name is removed.
		domain = lhsVariables.get(1).getDomain();
		for (int i = domain.size()-1; i >= 0; i--){
			EObject current = domain.get(i);
			EStructuralFeature type = current.eClass().getEStructuralFeature("name");
			if (current.eGet(type) == null && className != null) domain.remove(current);
			if (current.eGet(type) != null && !(current.eGet(type).equals(className)) && className != null) domain.remove(current);	
		}
	}
	
	
	public void reduceNACDomains(){
		Vector<EObject> domain = null;
		
		domain = nacVariables.get(0).get(1).getDomain();
		for (int i = domain.size()-1; i >= 0; i--){
			EObject object = domain.get(i);
		}
		
		domain = nacVariables.get(1).get(1).getDomain();
		for (int i = domain.size()-1; i >= 0; i--){
			EObject object = domain.get(i);
		}
	}

	
	/**
	 * Entries map by position onto lhsVariables; a fourth non-null entry throws, since only three
	 * variables exist.
	 */
	public void instanciateVariables(final Vector<EObject> mapping){
		for(int i = 0; i < mapping.size(); i++){
			if (mapping.get(i) != null){
				EObject eObject = mapping.get(i);
				Variable var = lhsVariables.get(i);
				if (var.getDomain().contains(eObject)){
					var.setDomain(eObject);	
				}
				else {
					System.err.println("Assigned value is not part of the variable domain");
				}
			} 
		}

	}

	/**
	 * A matchIndex of 0 or less passes true as Matchfinder's third argument; a positive one passes
	 * false.
	 */
	public Vector<EObject> getSolution(){
		if (matchIndex < 1) mf = new Matchfinder(lhsVariables, nacVariables, true);
		else{ mf = new Matchfinder(lhsVariables, nacVariables, false);}
		return mf.getSolution(matchIndex);
	}
	
	public Vector<Vector<EObject>> getSolutions(){
		mf = new Matchfinder(lhsVariables, nacVariables, false);
		return mf.getSolutions();

	}
	
	/**
	 * Returns the distinct objects at one position across all solutions; for [[r,k1,m],[r,k2,m]]
	 * and index 1 the result is [k1,k2]. An index of 3 or more against three-element solutions
	 * gives null.
	 */
	public Vector<EObject> getSolutionForIndex(final int index){
		Vector<Vector<EObject>> solutions = getSolutions();
		Vector<EObject> result = new Vector<EObject>();
		
		if (solutions != null) {
			if (solutions.get(0).size() <= index) return null;
			for (int i = 0; i < solutions.size(); i++){
				EObject current = solutions.get(i).get(index);
				if (!result.contains(current)) result.add(current);

			}		
			return result;
		}	
		return result;
	}
	
	/**
	 * Builds a random permutation in a new vector using a fresh Random per call; the input is left
	 * unchanged.
	 */
	public Vector<EObject> shuffleDomain(final Vector<EObject> domain){
		Vector<EObject> domainCopy = new Vector<EObject>();
		domainCopy.addAll(domain);
		Vector<EObject> result = new Vector<EObject>();
		
		Random rand = new Random();
		while (domainCopy.size() > 0){
			int domainIndex = rand.nextInt(domainCopy.size());
			EObject value = domainCopy.get(domainIndex);
			domainCopy.remove(domainIndex);
			result.add(value);
		}	
		return result;		
	}

}
