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

/**
 * Builds the match variables, link queries and injectivity queries for the connect-superclass
 * rule, and runs a Matchfinder over them.
 */
public class ConnectSuperclassWrapper {

	private Vector<EPackage> ePackage;

	private int matchIndex;

	/**
	 * Maps each EClass to every object in the trees that is an instance of it or of one of its
	 * subtypes.
	 */
	private HashMap<EClass, Vector<EObject>> typeToDomain = new HashMap<EClass, Vector<EObject>>(5);

	//all the variables used in the pattern of the rule
	Vector<Variable> lhsVariables = new Vector<Variable>() ;

	//the variables used in the negative application conditions
	Vector<Vector<Variable>> nacVariables = new Vector<Vector<Variable>>(3) ;

	//the arguments fed into this rules
	String className = null;
	String superclassName = null;

	// the matchfinder that is used to run this rule
	Matchfinder mf = null;


	/**
	 * constructor for a single object of the core tree
	 * passed as parameter
	 */
	public ConnectSuperclassWrapper(EObject root, Vector<EPackage> ePackage, int matchIndex) {
		this.ePackage = ePackage;
		this.matchIndex = matchIndex;
		Vector<EObject> roots = new Vector<EObject>();
		roots.add(root);
		fillTypeMap(roots);
		initLHSVariables();
		initNACVariables();
		// Order matters here: fillTypeMap must run first because the variable domains are read
		// from typeToDomain. The link queries index into lhsVariables and nacVariables, so those
		// must already be filled.
		createLinkQueries();
		createNACLinkQueries();
		initVarQueries();
	}

	/**
	 * constructor for the vector which contains the roots of the
	 * complete resource tree passed as parameter
	 */
	public ConnectSuperclassWrapper(Vector<EObject> roots, Vector<EPackage> ePackage, int matchIndex) {
		this.ePackage = ePackage;
		this.matchIndex = matchIndex;
		fillTypeMap(roots);
		initLHSVariables();
		initNACVariables();
		createLinkQueries();
		createNACLinkQueries();
		initVarQueries();
	}


	/**
	 * fills the typeMap with the objects of the current core tree
	 */
	private void fillTypeMap(Vector<EObject> roots) {
		for(EObject root : roots){
			addObjectToDomains(root);
		}
	}

	/**
	 * recursive method that adds an object to the domains of the
	 * corresponding EClasses
	 * @param curElement EObject for which the class domains should be adjusted
	 */
	private void addObjectToDomains(EObject curElement){
		// collect the type of the object and all its supertypes
		Vector<EClass> types = new Vector<EClass>();
		Vector<EObject> domain = null;
		// The object is registered under each of its supertypes too, so a lookup for a type also
		// yields instances of its subclasses. An object reachable twice from the roots is added
		// twice.
		types.add(curElement.eClass());
		types.addAll(curElement.eClass().getEAllSuperTypes());

		for(EClass eClass : types){
			if(typeToDomain.get(eClass) == null){
				domain = new Vector<EObject>();
				typeToDomain.put(eClass, domain);
			}
			else {
				domain = typeToDomain.get(eClass);
			}
			domain.add(curElement);
		}
		for(EObject child : curElement.eContents()){
			addObjectToDomains(child);
		}
	}


	public void initLHSVariables() {

		EClass source = null;
		Vector<EObject> domain = null;
		Variable var = null;
		Vector<EClass> types = new Vector<EClass>();
		for(int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EClass");
			if(source != null){
				break;
			}
		}
		// If no package defines the classifier, source stays null, HashMap.get(null) returns null
		// and the variable gets an empty domain.
		domain = typeToDomain.get(source);
		if(domain == null) {
			domain = new Vector<EObject>();
		}
		// A negative matchIndex gives each variable its own randomly ordered copy of the domain,
		// and typeToDomain keeps its order.
		if(matchIndex < 0){
			domain = shuffleDomain(domain);
		}
		var = new Variable(domain);
		lhsVariables.add(var);
		types.add(source);
		for(int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EClass");
			if(source != null){
				break;
			}
		}
		domain = typeToDomain.get(source);
		if(domain == null) {
			domain = new Vector<EObject>();
		}
		if(matchIndex < 0){
			domain = shuffleDomain(domain);
		}
		var = new Variable(domain);
		lhsVariables.add(var);
		types.add(source);
		for(int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EClass");
			if(source != null){
				break;
			}
		}
		domain = typeToDomain.get(source);
		if(domain == null) {
			domain = new Vector<EObject>();
		}
		if(matchIndex < 0){
			domain = shuffleDomain(domain);
		}
		var = new Variable(domain);
		lhsVariables.add(var);
		types.add(source);
		for(int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EPackage");
			if(source != null){
				break;
			}
		}
		domain = typeToDomain.get(source);
		if(domain == null) {
			domain = new Vector<EObject>();
		}
		if(matchIndex < 0){
			domain = shuffleDomain(domain);
		}
		var = new Variable(domain);
		lhsVariables.add(var);
		types.add(source);

		//creation of injectivity queries
		createInjectivityQueries(lhsVariables, types);
	}

	public void initNACVariables() {

		EClass source = null;
		Vector<EObject> domain = null;
		Variable var = null;
		Vector<Variable> nacVars = null;
		Vector<EClass> types = null;

		// first NAC
		nacVars = new Vector<Variable>();
		types = new Vector<EClass>();

		//fill variables from LHS
		nacVars.add(null);
		// The null slots at positions 0, 1 and 3 keep every NAC vector aligned with the LHS
		// positions. Only slots 2 and 4 get NAC-local variables, and their null types keep
		// typesLinked from pairing the placeholders in injectivity queries.
		types.add(null);
		nacVars.add(null);
		types.add(null);
		for(int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EClass");
			if(source != null){
				break;
			}
		}
		domain = typeToDomain.get(source);
		if(domain == null) {
			domain = new Vector<EObject>();
		}
		if(matchIndex < 0){
			domain = shuffleDomain(domain);
		}
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);
		//fill variables from LHS
		nacVars.add(null);
		types.add(null);
		for(int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EAttribute");
			if(source != null){
				break;
			}
		}
		domain = typeToDomain.get(source);
		if(domain == null) {
			domain = new Vector<EObject>();
		}
		if(matchIndex < 0){
			domain = shuffleDomain(domain);
		}
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);
		//creation of injectivity queries
		createInjectivityQueries(nacVars, types);
		// Each NAC is inserted at the index equal to the current size, so the three add calls must
		// stay in this order. createNACLinkQueries and reduceNACDomains find each NAC only by this
		// position.
		nacVariables.add(0, nacVars);

		// second NAC
		nacVars = new Vector<Variable>();
		types = new Vector<EClass>();

		//fill variables from LHS
		nacVars.add(null);
		types.add(null);
		nacVars.add(null);
		types.add(null);
		for(int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EClass");
			if(source != null){
				break;
			}
		}
		domain = typeToDomain.get(source);
		if(domain == null) {
			domain = new Vector<EObject>();
		}
		if(matchIndex < 0){
			domain = shuffleDomain(domain);
		}
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);
		//fill variables from LHS
		nacVars.add(null);
		types.add(null);
		for(int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EReference");
			if(source != null){
				break;
			}
		}
		domain = typeToDomain.get(source);
		if(domain == null) {
			domain = new Vector<EObject>();
		}
		if(matchIndex < 0){
			domain = shuffleDomain(domain);
		}
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);
		//creation of injectivity queries
		createInjectivityQueries(nacVars, types);
		nacVariables.add(1, nacVars);

		// third NAC
		nacVars = new Vector<Variable>();
		types = new Vector<EClass>();

		//fill variables from LHS
		nacVars.add(null);
		types.add(null);
		nacVars.add(null);
		types.add(null);
		for(int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EClass");
			if(source != null){
				break;
			}
		}
		domain = typeToDomain.get(source);
		if(domain == null) {
			domain = new Vector<EObject>();
		}
		if(matchIndex < 0){
			domain = shuffleDomain(domain);
		}
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);
		//fill variables from LHS
		nacVars.add(null);
		types.add(null);
		for(int i = 0; i < ePackage.size(); i++) {
			EPackage pack = ePackage.get(i);
			source = (EClass) pack.getEClassifier("EClass");
			if(source != null){
				break;
			}
		}
		domain = typeToDomain.get(source);
		if(domain == null) {
			domain = new Vector<EObject>();
		}
		if(matchIndex < 0){
			domain = shuffleDomain(domain);
		}
		var = new Variable(domain);
		nacVars.add(var);
		types.add(source);
		//creation of injectivity queries
		createInjectivityQueries(nacVars, types);
		nacVariables.add(2, nacVars);
	}

	// creating all queries for links
	public void createLinkQueries() {

		TargetQuery tq = null;
		SourceQuery sq = null;

		Variable source = null;
		Variable target = null;

		// LHS positions are 0, 1 and 2 for the EClass domains and 3 for the EPackage domain.
		// Variable 3 reaches 0 and 1 through eClassifiers, and 0 reaches 2 through eSuperTypes and
		// eAllSuperTypes. A SourceQuery is registered on its target, a TargetQuery on its source.
		source = lhsVariables.get(3);
		target = lhsVariables.get(0);
		sq = new SourceQuery(source, target, "eClassifiers");
		target.addOutQuery(sq);
		source = lhsVariables.get(3);
		target = lhsVariables.get(1);
		sq = new SourceQuery(source, target, "eClassifiers");
		target.addOutQuery(sq);
		source = lhsVariables.get(1);
		target = lhsVariables.get(3);
		tq = new TargetQuery(source, target, "ePackage");
		source.addOutQuery(tq);
		source = lhsVariables.get(0);
		target = lhsVariables.get(3);
		tq = new TargetQuery(source, target, "ePackage");
		source.addOutQuery(tq);
		source = lhsVariables.get(0);
		target = lhsVariables.get(2);
		tq = new TargetQuery(source, target, "eSuperTypes");
		source.addOutQuery(tq);
		source = lhsVariables.get(0);
		target = lhsVariables.get(2);
		tq = new TargetQuery(source, target, "eAllSuperTypes");
		source.addOutQuery(tq);
	}

	// creating all queries for NAC links
	public void createNACLinkQueries() {

		TargetQuery tq = null;
		SourceQuery sq = null;

		Variable source = null;
		Variable target = null;

		// NAC variables are addressed by position: in every NAC only entries 2 and 4 are non-null,
		// so any other index here would yield null.
		source = nacVariables.get(0).get(2);
		target = nacVariables.get(0).get(4);
		tq = new TargetQuery(source, target, "eAllAttributes");
		source.addOutQuery(tq);
		source = nacVariables.get(0).get(2);
		target = nacVariables.get(0).get(4);
		tq = new TargetQuery(source, target, "eAttributes");
		source.addOutQuery(tq);
		source = nacVariables.get(0).get(2);
		target = nacVariables.get(0).get(4);
		tq = new TargetQuery(source, target, "eAllStructuralFeatures");
		source.addOutQuery(tq);
		source = nacVariables.get(0).get(2);
		target = nacVariables.get(0).get(4);
		tq = new TargetQuery(source, target, "eStructuralFeatures");
		source.addOutQuery(tq);
		source = nacVariables.get(0).get(4);
		target = nacVariables.get(0).get(2);
		sq = new SourceQuery(source, target, "eContainingClass");
		target.addOutQuery(sq);
		source = nacVariables.get(1).get(2);
		target = nacVariables.get(1).get(4);
		tq = new TargetQuery(source, target, "eAllReferences");
		source.addOutQuery(tq);
		source = nacVariables.get(1).get(2);
		target = nacVariables.get(1).get(4);
		tq = new TargetQuery(source, target, "eReferences");
		source.addOutQuery(tq);
		source = nacVariables.get(1).get(2);
		target = nacVariables.get(1).get(4);
		tq = new TargetQuery(source, target, "eAllStructuralFeatures");
		source.addOutQuery(tq);
		source = nacVariables.get(1).get(2);
		target = nacVariables.get(1).get(4);
		tq = new TargetQuery(source, target, "eStructuralFeatures");
		source.addOutQuery(tq);
		source = nacVariables.get(1).get(4);
		target = nacVariables.get(1).get(2);
		sq = new SourceQuery(source, target, "eContainingClass");
		target.addOutQuery(sq);
		source = nacVariables.get(2).get(2);
		target = nacVariables.get(2).get(4);
		tq = new TargetQuery(source, target, "eSuperTypes");
		source.addOutQuery(tq);
		source = nacVariables.get(2).get(2);
		target = nacVariables.get(2).get(4);
		tq = new TargetQuery(source, target, "eAllSuperTypes");
		source.addOutQuery(tq);
	}

	// creating all injectivity queries between variables whose types are interconnected
	public void createInjectivityQueries(Vector<Variable> vars, Vector<EClass> types){
		// Each unordered pair is checked once (i < j), and the query is attached to the earlier
		// variable. For example, LHS types EClass, EClass, EClass, EPackage give the pairs 0-1,
		// 0-2 and 1-2. Position 3 joins a pair only if its type is equal to the other type or
		// related to it by inheritance.
		InjectivityQuery iq = null;
		for(int i = 0; i < vars.size(); i++){
			for(int j = i+1; j < vars.size(); j++){
				if(typesLinked(types.get(i), types.get(j))){
					iq = new InjectivityQuery(vars.get(i), vars.get(j));
					vars.get(i).addOutQuery(iq);
				}
			}
		}

	}

	// checks whether two EClasses are equal or related via inheritance
	public boolean typesLinked(EClass type1, EClass type2){
		// Null types mark placeholders and never link. The test is symmetric in its two arguments.
		if(type1 == null || type2 == null){
			return false;
		}
		if(type1.equals(type2)){
			return true;
		}
		if(type1.getEAllSuperTypes().contains(type2)){
			return true;
		}
		if(type2.getEAllSuperTypes().contains(type1)){
			return true;
		}
		return false;
	}

	// initializing all queries for variables
	public void initVarQueries() {

		VariableQuery query = null;

		Variable source = null;
		Variable target = null;
	}

	/**
	 * filters the domains of the constructed variables regarding
	 * certain names of objects
	 */
	public void reduceDomains() {
		reduceLHSDomains();
		reduceNACDomains();
	}

	/**
	 * filters the domains of the lhs variables regarding
	 * certain names of objects
	 */
	public void reduceLHSDomains() {
		Vector<EObject> domain = null;
		EObject current;
		EStructuralFeature type;
		domain = lhsVariables.get(1).getDomain();
		// Walking backwards keeps a removal from shifting elements that have not been visited yet.
		// A null className turns the filter off; otherwise only objects whose name equals it stay,
		// and unnamed objects are dropped.
		for(int i = domain.size()-1; i >= 0; i--){
			current = domain.get(i);
			type = current.eClass().getEStructuralFeature("name");
			if(current.eGet(type) == null && className != null){
				domain.remove(current);
			}
			if(current.eGet(type) != null && !current.eGet(type).equals(className) && className != null){
				domain.remove(current);
			}
		}
		domain = lhsVariables.get(2).getDomain();
		// Same filter for position 2, keyed on superclassName.
		for(int i = domain.size()-1; i >= 0; i--){
			current = domain.get(i);
			type = current.eClass().getEStructuralFeature("name");
			if(current.eGet(type) == null && superclassName != null){
				domain.remove(current);
			}
			if(current.eGet(type) != null && !current.eGet(type).equals(superclassName) && superclassName != null){
				domain.remove(current);
			}
		}
	}

	/**
	 * walks the domains of the nac variables; no name filtering
	 * is applied to them
	 */
	public void reduceNACDomains() {
		Vector<EObject> domain = null;
		EObject object = null;

		domain = nacVariables.get(0).get(2).getDomain();
		for(int i = domain.size()-1; i >= 0; i--) {
			object = domain.get(i);
		}
		domain = nacVariables.get(1).get(2).getDomain();
		for(int i = domain.size()-1; i >= 0; i--) {
			object = domain.get(i);
		}
		domain = nacVariables.get(2).get(2).getDomain();
		for(int i = domain.size()-1; i >= 0; i--) {
			object = domain.get(i);
		}
	}

	// instantiate all variables for a given mapping
	public void instanciateVariables(Vector<EObject> mapping) {
		EObject eObject = null;
		Variable var = null;
		// Mapping positions follow the lhsVariables order. A null entry leaves that variable
		// unbound, and a value outside the domain is reported and not assigned.
		for(int i = 0; i < mapping.size(); i++) {
			if(mapping.get(i) != null) {
				eObject = mapping.get(i);
				var = lhsVariables.get(i);
				if(var.getDomain().contains(eObject)){
					var.setDomain(eObject);
				}
				else{
					System.err.println("Assigned value is not part of the variable domain");
				}
			}
		}
	}

	// setting static values for matching variables
	public void setParC(String newClassName){
		this.className = newClassName;
	}

	// setting static values for matching variables
	public void setParS(String newSuperclassName){
		this.superclassName = newSuperclassName;
	}

	/** 
	 * @return The matching solution regarding the value of matchIndex.
	 */
	public Vector<EObject> getSolution( )
	{
		// A new Matchfinder is built on every call. Its flag is true for matchIndex 0 and for
		// every negative value.
		if (matchIndex<1) this.mf = new Matchfinder(lhsVariables, nacVariables, true);
		else this.mf = new Matchfinder(lhsVariables, nacVariables, false);
		return mf.getSolution(matchIndex); 
	}

	/**
	 * Return all solutions obtained by matching the left hand side 
	 * of the rule. For each matching solution a vector of eObjects
	 * is returned which represents the match for each variable in 
	 * the rule.
	 * @return All solutions that match the lhs of the rule.
	 */
	public Vector<Vector<EObject>> getSolutions( ){
		this.mf = new Matchfinder(lhsVariables, nacVariables, false); 
		return mf.getSolutions(); 
	}

	/**
	 * This method returns a set of solutions for the variable stored
	 * at the given index in lhsVariables. Duplicate matches are
	 * returned only once.
	 * @param index The index of the desired variable in lhsVariables.
	 * @return The set of solutions for that variable, or null if the
	 * index lies outside the solutions.
	 */
	public Vector<EObject> getSolutionForIndex(int index ){ 
		Vector<Vector<EObject>> solutions = this.getSolutions(); 
		Vector<EObject> result = new Vector<EObject>();
		if ( solutions != null ){
			// The bound is taken from the first solution, and the loop then reads that index from
			// every solution. The contains check keeps each object once, in first-seen order.
			if ( solutions.get(0).size() <= index){
				return null; 
			}
			else { 
				for( int i = 0; i < solutions.size(); i++ ){
					EObject current = solutions.get(i).get(index);
					if ( ! result.contains(current) ){
						result.add(current); 
					}
				}
				return result; 
			}
		}
		else {
			return result; 
		}
	}

	/**
	 * returns a shuffled copy of the domain
	 */
	public Vector<EObject> shuffleDomain(Vector<EObject> domain){
		Vector<EObject> domainCopy = new Vector<EObject>();
		domainCopy.addAll(domain);
		Vector<EObject> result = new Vector<EObject>();
		Random rand = new Random();
		int domainIndex = 0;
		EObject value = null;
		// This is a draw-and-remove shuffle: each pass moves a random element from the copy to the
		// result. For example, [a,b,c] drawing index 1, then 0, then 0 gives [b,a,c]. The input
		// vector is left unchanged, and a new Random is created on each call.
		while(domainCopy.size() > 0){
			domainIndex = (int) rand.nextInt(domainCopy.size());
			value = domainCopy.get(domainIndex);
			domainCopy.remove(domainIndex);
			result.add(value);
		}
		return result;
	}

}
