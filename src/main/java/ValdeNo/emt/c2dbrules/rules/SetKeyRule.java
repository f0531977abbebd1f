package ValdeNo.emt.c2dbrules.rules;

import ValdeNo.emt.c2dbrules.wrapper.SetKeyWrapper;

import de.tuberlin.emt.common.util.AbstractRule;
import de.tuberlin.emt.common.util.InputObject;
import de.tuberlin.emt.common.util.InputParameter;

import java.util.Vector;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * Puts column0 into table0's primary key ("pkey") when attribute0 is marked primary, belongs to
 * klass0, and is mapped to column0 of klass0's table. The rule creates no objects and deletes no
 * references; it only adds and removes that one pkey entry.
 */
public class SetKeyRule extends AbstractRule {

	/**
	 * The metamodel packages of the rule
	 */
	private Vector<EPackage> ePackages = new Vector<EPackage>();
	
	/**
	* Initializes the rule with a single root object.
	* @param root The root object of the model tree structure.
	*/
	public SetKeyRule(EObject root) {
		super();

		//Add metamodel packages
		EPackage.Registry registry = EPackage.Registry.INSTANCE;
		EPackage ePack = null;
		// A package that is not registered under its key is skipped, so ePackages can hold fewer
		// than three entries and the solver gets whatever was found.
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

		// Adds to the superclass's root list, while the list constructor below replaces that list
		// with a copy.
		rootObjects.add(root);
	}

	/**
	* Initializes the rule with a list of root objects.
	* @param roots The root objects of the model tree structure.
	*/
	public SetKeyRule(Vector<EObject> roots) {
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

		// A copy, so later changes to the caller's vector do not reach the rule; a null roots
		// throws here.
		rootObjects = new Vector<EObject>(roots);
	}

	/**
	 * Creates the new objects in the target model.
	 */
	private void createNewObjects() {
		//This rule creates no objects
	}

	/**
	 * Deletes all the new objects.
	 */
	private void deleteNewObjects() {
		//Delete objects out of the container tree structures
		deleteTreeRefs();
	}

	/**
	 * Sets the references of the new objects.
	 */
	private void setNewReferences() {
		EReference inputR = null;
		EList valueList = null;

		//Set references between the objects of the left side
		inputR = (EReference) table0.eClass().getEStructuralFeature("pkey");
		valueList = (EList) table0.eGet(inputR);
		// Adds only when pkey is writable and not derived; otherwise the rule still counts as
		// executed but nothing changes.
		if (inputR.isChangeable() && !inputR.isDerived()) {			
			valueList.add(column0);
		}

	}

	/**
	 * Set all references to null which point to new objects.
	 */
	private void unSetNewReferences() {
		EReference inputR = null;
		EList valueList = null;

		//Remove the references set by the rule
		inputR = (EReference) table0.eClass().getEStructuralFeature("pkey");
		valueList = (EList) table0.eGet(inputR);
		if (table0.eClass().getEStructuralFeature("pkey").isChangeable()) {
			// Removes one occurrence of column0, taking the current table0 and column0 bindings.
			valueList.remove(column0);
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
		if (c2t0 == null) return false;
		if (a2c0 == null) return false;
		if (table0 == null) return false;
		if (klass0 == null) return false;
		if (attribute0 == null) return false;
		if (column0 == null) return false;

		//Test if klass0 references are valid
		ref = (EReference) klass0.eClass().getEStructuralFeature("attributes");
		// The six bindings must form one connected match: klass0 owns attribute0, table0 owns
		// column0, c2t0 links klass0 to table0, and a2c0 links attribute0 to column0. Links are
		// compared by identity.
		if (!((EList) klass0.eGet(ref)).contains(attribute0)) return false;

		//Test if table0 references are valid
		ref = (EReference) table0.eClass().getEStructuralFeature("cols");
		if (!((EList) table0.eGet(ref)).contains(column0)) return false;

		//Test if c2t0 references are valid
		ref = (EReference) c2t0.eClass().getEStructuralFeature("class");
		if (c2t0.eGet(ref) != klass0) return false;

		//Test if c2t0 references are valid
		ref = (EReference) c2t0.eClass().getEStructuralFeature("table");
		if (c2t0.eGet(ref) != table0) return false;

		//Test if a2c0 references are valid
		ref = (EReference) a2c0.eClass().getEStructuralFeature("attribute");
		if (a2c0.eGet(ref) != attribute0) return false;

		//Test if a2c0 references are valid
		ref = (EReference) a2c0.eClass().getEStructuralFeature("column");
		if (a2c0.eGet(ref) != column0) return false;

		//Test if attribute0 attributes are valid
		att = (EAttribute) attribute0.eClass().getEStructuralFeature("primary");
		// Boolean.TRUE.equals makes an unset or null "primary" fail the check instead of throwing
		// on unboxing.
		if (!Boolean.TRUE.equals(attribute0.eGet(att))) return false;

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
		
		// The solver is seeded with the current bindings in getWeightedLHS order, so preset
		// parameters narrow the search; solutionIndex picks among the matches.
		SetKeyWrapper solver = new SetKeyWrapper( rootObjects, ePackages, solutionIndex );
		solver.instanciateVariables(getWeightedLHS());
		solver.reduceDomains();
		Vector<EObject> matches = solver.getSolution();
		// With no match, the bindings keep their previous values.
		if ( matches == null ) return false;
		
		// Rebinding happens before the isExecuted check, so a repeated call replaces the six
		// fields even though it returns false.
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
		// Undo acts once, and only after a successful execute; further calls do nothing until
		// redo.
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
		// Redo reads table0 and column0 at call time, so it depends on the bindings not having
		// changed since undo.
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
	private EObject c2t0 = null;
	public EObject getC2t0() {
		return this.c2t0;
	}
	public void setC2t0(EObject c2t0) {
		this.c2t0 = c2t0;
	}
	private EObject a2c0 = null;
	public EObject getA2c0() {
		return this.a2c0;
	}
	public void setA2c0(EObject a2c0) {
		this.a2c0 = a2c0;
	}
	private EObject table0 = null;
	public EObject getTable0() {
		return this.table0;
	}
	public void setTable0(EObject table0) {
		this.table0 = table0;
	}
	private EObject klass0 = null;
	public EObject getKlass0() {
		return this.klass0;
	}
	public void setKlass0(EObject klass0) {
		this.klass0 = klass0;
	}
	private EObject attribute0 = null;
	public EObject getAttribute0() {
		return this.attribute0;
	}
	public void setAttribute0(EObject attribute0) {
		this.attribute0 = attribute0;
	}
	private EObject column0 = null;
	public EObject getColumn0() {
		return this.column0;
	}
	public void setColumn0(EObject column0) {
		this.column0 = column0;
	}

	/**
	 * Parameters of the right side of the rule
	 */
	//This rule creates no objects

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
		// The constructors always set rootObjects. This class adds nothing to newObjects, so the
		// fallback below returns null.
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
		
		// Solutions are computed once and cached, so later binding or solutionIndex changes do not
		// affect this method.
		if ( solutions == null ) {
			//Create solver
			SetKeyWrapper solver = new SetKeyWrapper(rootObjects, ePackages, solutionIndex);
			
			//initialise wrapper
			solver.instanciateVariables( getWeightedLHS() );			
			solver.reduceDomains();			
			
			solutions = solver.getSolutions();
		}	
		if ( solutions == null ) return new Vector<EObject>();
		// Example: solutions [[c1,a1,t,k,x1,col1],[c2,a2,t,k,x2,col2]] with index 2 give [t];
		// index 6 or more gives null. Duplicates are dropped and first-seen order is kept.
		if ( solutions.get(0).size() <= index ) return null;
		
		Vector<EObject> matches = new Vector<EObject>();
		EObject current = null;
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
		if ( matches == null ){
			setC2t0(null);
			setA2c0(null);
			setTable0(null);
			setKlass0(null);
			setAttribute0(null);
			setColumn0(null);
		}else {
			// Positions are fixed: 0 c2t0, 1 a2c0, 2 table0, 3 klass0, 4 attribute0, 5 column0. A
			// vector shorter than six throws, and null entries leave a parameter unbound.
			setC2t0(((EObject) matches.get(0)));
			setA2c0(((EObject) matches.get(1)));
			setTable0(((EObject) matches.get(2)));
			setKlass0(((EObject) matches.get(3)));
			setAttribute0(((EObject) matches.get(4)));
			setColumn0(((EObject) matches.get(5)));
		}
	}

	/**
	 * Get object parameters 
	 */
	public Vector<EObject> getLHS() {
		// Same order as setLHS; unbound parameters appear as null entries.
		Vector<EObject> res = new Vector<EObject>();
		res.add(getC2t0());
		res.add(getA2c0());
		res.add(getTable0());
		res.add(getKlass0());
		res.add(getAttribute0());
		res.add(getColumn0());
		return res;
	}

	/**
	 * Set object parameters in the wrapper's order, which is the order of setLHS
	 */
	protected void setWeightedLHS(Vector matches) {
		setLHS(matches);
	}

	/**
	 * Get object parameters in the wrapper's order, which is the order of getLHS
	 */
	protected Vector<EObject> getWeightedLHS() {
		return getLHS();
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
		// Not range-checked; it is read by the next execute and by the first getSolutionForIndex
		// call.
		solutionIndex = i;		
	}
}
