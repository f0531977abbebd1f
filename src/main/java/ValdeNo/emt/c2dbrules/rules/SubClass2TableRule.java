package ValdeNo.emt.c2dbrules.rules;

import ValdeNo.emt.c2dbrules.wrapper.SubClass2TableWrapper;

import de.tuberlin.emt.common.util.AbstractRule;
import de.tuberlin.emt.common.util.InputObject;
import de.tuberlin.emt.common.util.InputParameter;

import java.util.Vector;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * Rule that matches klass1 whose "parent" is klass0, where c2t0 already maps klass0 to table0. It
 * adds a new C2T mapping klass1 to the same table0 and lists it under classes2rdbms0's "c2t".
 */
public class SubClass2TableRule extends AbstractRule {

	/**
	 * The metamodel packages of the rule
	 */
	private Vector<EPackage> ePackages = new Vector<EPackage>();
	
	/**
	* Initializes the rule with a single root object.
	* @param root The root object of the model tree structure.
	*/
	public SubClass2TableRule(EObject root) {
		super();

		//Add metamodel packages
		EPackage.Registry registry = EPackage.Registry.INSTANCE;
		EPackage ePack = null;
		// Packages are looked up in this order and any that are not registered are skipped.
		// createNewObjects takes "C2T" from the first package here that declares it.
		ePack = registry.getEPackage("platform:/resource/mtip/valdeNo/metamodels/RDBMSMM.ecore");
		if (ePack != null) {
			ePackages.add(ePack);
		}
		ePack = registry.getEPackage("platform:/resource/mtip/valdeNo/metamodels/ClassMM.ecore");
		if (ePack != null) {
			ePackages.add(ePack);
		}
		ePack = registry.getEPackage("http://ValdeNo.model.classes2rdbms");
		if (ePack != null) {
			ePackages.add(ePack);
		}

		// rootObjects is inherited and is the model the solver searches; both constructors fill
		// it.
		rootObjects.add(root);
	}

	/**
	* Initializes the rule with a list of root objects.
	* @param roots The root objects of the model tree structure.
	*/
	public SubClass2TableRule(Vector<EObject> roots) {
		super();

		//Add metamodel packages
		EPackage.Registry registry = EPackage.Registry.INSTANCE;
		EPackage ePack = null;
		ePack = registry.getEPackage("platform:/resource/mtip/valdeNo/metamodels/RDBMSMM.ecore");
		if (ePack != null) {
			ePackages.add(ePack);
		}
		ePack = registry.getEPackage("platform:/resource/mtip/valdeNo/metamodels/ClassMM.ecore");
		if (ePack != null) {
			ePackages.add(ePack);
		}
		ePack = registry.getEPackage("http://ValdeNo.model.classes2rdbms");
		if (ePack != null) {
			ePackages.add(ePack);
		}

		// Copied, so later changes to the caller's vector do not alter this rule's search roots.
		rootObjects = new Vector<EObject>(roots);
	}

	/**
	 * Creates the new objects in the target model.
	 */
	private void createNewObjects() {
		//Create empty variables
		EClass newType = null;
		EPackage ePackage = null;

		//Create instances of new objects
		for (int i = 0; i < ePackages.size(); i++) {
			ePackage = ePackages.get(i);
			// Stops at the first package that has a "C2T" classifier.
			newType = (EClass) ePackage.getEClassifier("C2T");
			if (newType != null) break;
		}
		// One C2T instance is created per execution. undo and redo reuse it rather than creating
		// another.
		newC2T1 = ePackage.getEFactoryInstance().create(newType);

		//Mark these objects as being new
		newObjects.add(newC2T1);
	}

	/**
	 * Deletes all the new objects.
	 */
	private void deleteNewObjects() {
		delete(newC2T1);

		//Delete objects out of the container tree structures
		deleteTreeRefs();
	}

	/**
	 * Sets the references of the new objects.
	 */
	private void setNewReferences() {
		EReference inputR = null;
		EList valueList = null;

		//Set references of the new object
		inputR = (EReference) newC2T1.eClass().getEStructuralFeature("class");
		newC2T1.eSet(inputR, klass1);

		inputR = (EReference) newC2T1.eClass().getEStructuralFeature("table");
		newC2T1.eSet(inputR, table0);

		//Create container tree references
		inputR = (EReference) classes2rdbms0.eClass().getEStructuralFeature("c2t");
		valueList = (EList) classes2rdbms0.eGet(inputR);
		// The new C2T is only added to the container list when "c2t" may be written directly.
		// Otherwise it stays outside the tree.
		if (inputR.isChangeable() && !inputR.isDerived()) {			
			valueList.add(newC2T1);
		}

	}

	/**
	 * Set all references to null which point to new objects.
	 */
	private void unSetNewReferences() {
		EReference inputR = null;
		EList valueList = null;

		//Set references to null
		inputR = (EReference) newC2T1.eClass().getEStructuralFeature("class");
		// The old values are not kept: undo always clears to null, and redo sets them again from
		// klass1 and table0.
		if (newC2T1.eClass().getEStructuralFeature("class").isChangeable()) {
			newC2T1.eSet(inputR, null);
		}

		inputR = (EReference) newC2T1.eClass().getEStructuralFeature("table");
		if (newC2T1.eClass().getEStructuralFeature("table").isChangeable()) {
			newC2T1.eSet(inputR, null);
		}

		inputR = (EReference) classes2rdbms0.eClass().getEStructuralFeature("c2t");
		valueList = (EList) classes2rdbms0.eGet(inputR);
		if (classes2rdbms0.eClass().getEStructuralFeature("c2t").isChangeable()) {
			// Removal is from the live list returned by eGet, so the container changes directly.
			valueList.remove(newC2T1);
		}

	}

	/**
	 * Tests if the left hand side condition is fulfilled: all objects are set
	 * and reference each other as the rule requires.
	 * @return True if the rule is executable.
	 * @see AbstractRule#canExecute()
	 */
	public boolean canExecute() {
		EReference ref = null;
		EAttribute att = null;

		//Test if objects are available
		if (klass0 == null) return false;
		if (klass1 == null) return false;
		if (c2t0 == null) return false;
		if (table0 == null) return false;
		if (classes2rdbms0 == null) return false;

		//Test if klass1 references are valid
		ref = (EReference) klass1.eClass().getEStructuralFeature("parent");
		// Compares identity, not equals: klass1's parent must be the very klass0 object bound
		// here.
		if (klass1.eGet(ref) != klass0) return false;

		//Test if c2t0 references are valid
		ref = (EReference) c2t0.eClass().getEStructuralFeature("class");
		if (c2t0.eGet(ref) != klass0) return false;

		//Test if c2t0 references are valid
		ref = (EReference) c2t0.eClass().getEStructuralFeature("table");
		if (c2t0.eGet(ref) != table0) return false;

		return true;
	}

	/**
	 * This method tests if a specified reference was deleted during the execution of the rule.
	 */
	private boolean isDeletedReference(EObject source, EObject target,
			EReference reference) {
		//This rule deletes no references
		return false;
	}

	/**
	 * Create output of this rule
	 */
	public boolean execute() {
		
		// The solver reads solutionIndex at construction, so setSolutionIndex must come before
		// execute. The current bindings are passed in weighted order as the starting partial
		// match.
		SubClass2TableWrapper solver = new SubClass2TableWrapper( rootObjects, ePackages, solutionIndex );
		solver.instanciateVariables(getWeightedLHS());
		solver.reduceDomains();
		Vector<EObject> matches = solver.getSolution();
		if ( matches == null ) return false;
		
		// The solver returns objects in weighted order (c2t0, classes2rdbms0, klass1, table0,
		// klass0), so they must go through setWeightedLHS, not setLHS.
		setWeightedLHS(matches);
		//Only execute the rule once
		if (isExecuted == false) {		
			createNewObjects();		

			//Set references
			setNewReferences();

			//Execute the rule a single time
			isExecuted = true;
			return true;
		} 
		return false;
	}

	/**
	 * Reverts the references set by the rule.
	 */
	public void undo() {
		// Allowed only once after execute. newC2T1 is detached but not deleted, so redo can attach
		// the same object again.
		if (isExecuted == true && isUndone == false) {
			//Set references
			unSetNewReferences();

			//Restore Tree references
			restoreTreeRefs();

			//Rule is undone
			isUndone = true;
		}
	}

	/**
	 * Sets the references of the rule again after an undo.
	 */
	public void redo() {
		// Redo re-runs setNewReferences on the existing newC2T1, including adding it back to the
		// "c2t" list.
		if (isExecuted == true && isUndone == true){
			//Set references
			setNewReferences();


			//Rule is redone
			isUndone = false;
		}
	}

	/**
	 * Parameter of the left side of the rule
	 */
	private EObject klass0 = null;
	public EObject getKlass0() {
		return this.klass0;
	}
	public void setKlass0(EObject klass0) {
		this.klass0 = klass0;
	}
	private EObject klass1 = null;
	public EObject getKlass1() {
		return this.klass1;
	}
	public void setKlass1(EObject klass1) {
		this.klass1 = klass1;
	}
	private EObject c2t0 = null;
	public EObject getC2t0() {
		return this.c2t0;
	}
	public void setC2t0(EObject c2t0) {
		this.c2t0 = c2t0;
	}
	private EObject table0 = null;
	public EObject getTable0() {
		return this.table0;
	}
	public void setTable0(EObject table0) {
		this.table0 = table0;
	}
	private EObject classes2rdbms0 = null;
	public EObject getClasses2rdbms0() {
		return this.classes2rdbms0;
	}
	public void setClasses2rdbms0(EObject classes2rdbms0) {
		this.classes2rdbms0 = classes2rdbms0;
	}

	/**
	 * Parameters of the right side of the rule
	 */
	private EObject newC2T1 = null;

	/**
	 * All objects created by this rule.
	 */
	private Vector<EObject> newObjects = new Vector<EObject>();

	/**
	 * Execution state of the rule
	 */
	private boolean isExecuted = false;
	private boolean isUndone = false;


	/**
	 * Returns the root objects, or the root of the first new object if none are set.
	 */
	public Vector<EObject> getRootObjects() {
		// Both constructors set rootObjects, so the fallback is reached only if it has since been
		// set to null.
		if (rootObjects != null) {
			return rootObjects;
		}
	
		//Add 'new objects' package as root element
		if ( newObjects.size() == 0 ) return null;
		Vector<EObject> newRoots = new Vector<EObject>();
		newRoots.add( getRoot( newObjects.get(0) ) );
		return newRoots;
	}

	/**
	 * List of assoziated InputObjects part of the source model.
	 */
	private Vector<InputObject> inputObjects = new Vector<InputObject>();

	/**
	 * List of InputParameters part of the source model.
	 */
	private Vector<InputParameter> inputParameters = new Vector<InputParameter>();

	/**
	 * List of left hand side objects.
	 */
	private Vector<EObject> lhsObjects = new Vector<EObject>();
	 
	/**
	 * Always returns null for this rule.
	 */
	public EObject getEObjectByInputObject( InputObject iObject ) {
		
		return null;
	}

	public void setEObjectbyInputObject( InputObject iObject, EObject eObject ){
	}

	public void setInputObjects(Vector matches) {
	}

	public Vector<InputObject> getInputObjects() {
		return inputObjects;
	}

	public Vector<InputParameter> getInputParameter() {
		return inputParameters;
	}

	/**
	 * index of current solution being executed
	 * set by 'setSolutionIndex' method
	 */
	private int solutionIndex = -1;
	
	/**
	 * set of solutions
	 */ 
	private Vector<Vector<EObject>> solutions;	

	/**
	 * get all distinct objects at the given position of the solutions
	 * @param index
	 * @return
	 */
	private Vector<EObject> getSolutionForIndex( int index ) {
		
		// Solutions are computed once and cached. Later changes to the bindings or the solution
		// index do not refresh them.
		if ( solutions == null ) {
			//Create solver
			SubClass2TableWrapper solver = new SubClass2TableWrapper(rootObjects, ePackages, solutionIndex);
			
			//initialise wrapper
			solver.instanciateVariables( getWeightedLHS() );			
			solver.reduceDomains();			
			
			solutions = solver.getSolutions();
		}	
		// An empty vector means no solutions, while null (below) means index is past the tuple
		// length.
		if ( solutions == null ) return new Vector<EObject>();
		if ( solutions.get(0).size() <= index ) return null;
		
		Vector<EObject> matches = new Vector<EObject>();
		EObject current = null;
		// Collects distinct objects at one position. For example, solutions [[a,b],[a,c]] with
		// index 0 give [a], and with index 1 give [b,c].
		for ( int i = 0; i < solutions.size(); i++ ){
			current = solutions.get(i).get(index);
			if ( !matches.contains(current) ) matches.add(current);	
		}
		return matches;
	}

	public Vector<EObject> getSolutionForIO( InputObject iObject ){
		return new Vector<EObject>();
	}

	/**
	 * Set object parameters 
	 */
	public void setLHS(Vector matches) {
		// Positional order is klass0, klass1, c2t0, table0, classes2rdbms0. A non-null vector
		// needs at least five elements.
		if ( matches == null ){
			setKlass0(null);
			setKlass1(null);
			setC2t0(null);
			setTable0(null);
			setClasses2rdbms0(null);
		}else {
			setKlass0(((EObject) matches.get(0)));
			setKlass1(((EObject) matches.get(1)));
			setC2t0(((EObject) matches.get(2)));
			setTable0(((EObject) matches.get(3)));
			setClasses2rdbms0(((EObject) matches.get(4)));
		}
	}

	/**
	 * Get object parameters 
	 */
	public Vector<EObject> getLHS() {
		Vector<EObject> res = new Vector<EObject>();
		res.add(getKlass0());
		res.add(getKlass1());
		res.add(getC2t0());
		res.add(getTable0());
		res.add(getClasses2rdbms0());
		return res;
	}

	/**
	 * Set object parameters 
	 */
	protected void setWeightedLHS(Vector matches) {
		// Weighted order differs from setLHS: c2t0, classes2rdbms0, klass1, table0, klass0.
		if ( matches == null ){
		setC2t0(null);
		setClasses2rdbms0(null);
		setKlass1(null);
		setTable0(null);		
		setKlass0(null);
		
		}else {
		setC2t0(((EObject) matches.get(0)));
		setClasses2rdbms0(((EObject) matches.get(1)));
		setKlass1(((EObject) matches.get(2)));
		setTable0(((EObject) matches.get(3)));		
		setKlass0(((EObject) matches.get(4)));
		}
	}

	/**
	 * Get object parameters 
	 */
	protected Vector<EObject> getWeightedLHS() {
		Vector<EObject> res = new Vector<EObject>();
		res.add(getC2t0());
		res.add(getClasses2rdbms0());
		res.add(getKlass1());
		res.add(getTable0());
		res.add(getKlass0());
		return res;
	}

	public Vector<EObject> getNewObjects() {
		return newObjects;
	}

	public String getDescription() {
		return "";
	}

	/**
	 * The rule can be executed with different results
	 * User has to signal witch result he whats
	 * @see de.tuberlin.emt.common.util.AbstractRule#setSolutionIndex(int i)
	 */
	public void setSolutionIndex(int i) {
		// -1 is the initial value until this is called.
		solutionIndex = i;		
	}
}
