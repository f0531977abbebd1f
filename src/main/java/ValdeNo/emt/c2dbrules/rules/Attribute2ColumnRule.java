package ValdeNo.emt.c2dbrules.rules;

import ValdeNo.emt.c2dbrules.wrapper.Attribute2ColumnWrapper;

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
 * Rule that maps an attribute of an already-mapped class to a new column in that class's table. It
 * also creates an A2C trace linking the attribute to the column. The column is created once per
 * instance; undo and redo only unlink and relink it.
 */
public class Attribute2ColumnRule extends AbstractRule {

	/**
	 * The metamodel packages of the rule
	 */
	private Vector<EPackage> ePackages = new Vector<EPackage>();
	
	/**
	* Initializes the rule with a single root object.
	* @param root The root object of the model tree structure.
	*/
	public Attribute2ColumnRule(EObject root) {
		super();

		//Add metamodel packages
		EPackage.Registry registry = EPackage.Registry.INSTANCE;
		EPackage ePack = null;
		// Packages missing from the global registry are skipped. The order matters because
		// createNewObjects uses the first package that defines a requested classifier.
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

		rootObjects.add(root);
	}

	/**
	* Initializes the rule with a list of root objects.
	* @param roots The root objects of the model tree structure.
	*/
	public Attribute2ColumnRule(Vector<EObject> roots) {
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

		// The caller's vector is copied, so later changes to it do not alter the roots the solver
		// searches.
		rootObjects = new Vector<EObject>(roots);
	}

	/**
	 * Creates the new objects in the target model.
	 */
	private void createNewObjects() {
		//Create empty variables
		EClass newType = null;
		EPackage ePackage = null;
		EAttribute att = null;

		//Create instances of new objects
		for (int i = 0; i < ePackages.size(); i++) {
			ePackage = ePackages.get(i);
			// The loop stops at the first package that defines this classifier, which leaves
			// ePackage set for the factory call below.
			newType = (EClass) ePackage.getEClassifier("Column");
			if (newType != null) break;
		}
		newColumn1 = ePackage.getEFactoryInstance().create(newType);

		for (int i = 0; i < ePackages.size(); i++) {
			ePackage = ePackages.get(i);
			newType = (EClass) ePackage.getEClassifier("A2C");
			if (newType != null) break;
		}
		newA2C1 = ePackage.getEFactoryInstance().create(newType);

		//Set attributes of the new objects
		att = (EAttribute) newColumn1.eClass().getEStructuralFeature("name");
		newColumn1.eSet(att, attribute0.eGet(attribute0.eClass().getEStructuralFeature("name")));

		att = (EAttribute) newColumn1.eClass().getEStructuralFeature("type");
		// The column type is the name of the attribute's primitive data type; for example,
		// attribute "age" of type "int" yields column "age" with type "int".
		newColumn1.eSet(att, primitiveDataType0.eGet(primitiveDataType0.eClass().getEStructuralFeature("name")));

		//Mark these objects as being new
		newObjects.add(newColumn1);
		newObjects.add(newA2C1);
	}

	/**
	 * Deletes all the new objects.
	 */
	private void deleteNewObjects() {
		delete(newColumn1);
		delete(newA2C1);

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
		inputR = (EReference) newA2C1.eClass().getEStructuralFeature("attribute");
		newA2C1.eSet(inputR, attribute0);

		inputR = (EReference) newA2C1.eClass().getEStructuralFeature("column");
		newA2C1.eSet(inputR, newColumn1);

		//Create container tree references
		inputR = (EReference) table0.eClass().getEStructuralFeature("cols");
		valueList = (EList) table0.eGet(inputR);
		if (inputR.isChangeable() && !inputR.isDerived()) {			
			valueList.add(newColumn1);
		}

		inputR = (EReference) classes2rdbms0.eClass().getEStructuralFeature("a2c");
		valueList = (EList) classes2rdbms0.eGet(inputR);
		if (inputR.isChangeable() && !inputR.isDerived()) {			
			valueList.add(newA2C1);
		}

	}

	/**
	 * Set all references to null which point to new objects.
	 */
	private void unSetNewReferences() {
		EReference inputR = null;
		EList valueList = null;

		//Set references to null
		inputR = (EReference) newA2C1.eClass().getEStructuralFeature("attribute");
		if (newA2C1.eClass().getEStructuralFeature("attribute").isChangeable()) {
			newA2C1.eSet(inputR, null);
		}

		inputR = (EReference) newA2C1.eClass().getEStructuralFeature("column");
		if (newA2C1.eClass().getEStructuralFeature("column").isChangeable()) {
			newA2C1.eSet(inputR, null);
		}

		inputR = (EReference) table0.eClass().getEStructuralFeature("cols");
		valueList = (EList) table0.eGet(inputR);
		if (table0.eClass().getEStructuralFeature("cols").isChangeable()) {
			valueList.remove(newColumn1);
		}

		inputR = (EReference) classes2rdbms0.eClass().getEStructuralFeature("a2c");
		valueList = (EList) classes2rdbms0.eGet(inputR);
		if (classes2rdbms0.eClass().getEStructuralFeature("a2c").isChangeable()) {
			valueList.remove(newA2C1);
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
		if (classes2rdbms0 == null) return false;
		if (klass0 == null) return false;
		if (table0 == null) return false;
		if (attribute0 == null) return false;
		if (primitiveDataType0 == null) return false;

		//Test if klass0 references are valid
		ref = (EReference) klass0.eClass().getEStructuralFeature("attributes");
		// attribute0 must be contained directly in klass0's attributes list.
		if (!((EList) klass0.eGet(ref)).contains(attribute0)) return false;

		//Test if attribute0 references are valid
		ref = (EReference) attribute0.eClass().getEStructuralFeature("type");
		if (attribute0.eGet(ref) != primitiveDataType0) return false;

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
		
		// The solver is rebuilt on every call from the current parameters and solutionIndex.
		Attribute2ColumnWrapper solver = new Attribute2ColumnWrapper( rootObjects, ePackages, solutionIndex );
		solver.instanciateVariables(getWeightedLHS());
		solver.reduceDomains();
		Vector<EObject> matches = solver.getSolution();
		if ( matches == null ) return false;
		
		// The match overwrites the parameters even when the rule has already run; in that case
		// execute returns false.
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
		// Only an execution that has run and is not yet undone is reverted; repeated calls do
		// nothing.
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
		// Redo reuses the objects made by the first execute and does not recompute the column's
		// name or type.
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
	private EObject classes2rdbms0 = null;
	public EObject getClasses2rdbms0() {
		return this.classes2rdbms0;
	}
	public void setClasses2rdbms0(EObject classes2rdbms0) {
		this.classes2rdbms0 = classes2rdbms0;
	}
	private EObject klass0 = null;
	public EObject getKlass0() {
		return this.klass0;
	}
	public void setKlass0(EObject klass0) {
		this.klass0 = klass0;
	}
	private EObject table0 = null;
	public EObject getTable0() {
		return this.table0;
	}
	public void setTable0(EObject table0) {
		this.table0 = table0;
	}
	private EObject attribute0 = null;
	public EObject getAttribute0() {
		return this.attribute0;
	}
	public void setAttribute0(EObject attribute0) {
		this.attribute0 = attribute0;
	}
	private EObject primitiveDataType0 = null;
	public EObject getPrimitiveDataType0() {
		return this.primitiveDataType0;
	}
	public void setPrimitiveDataType0(EObject primitiveDataType0) {
		this.primitiveDataType0 = primitiveDataType0;
	}

	/**
	 * Parameters of the right side of the rule
	 */
	private EObject newColumn1 = null;
	private EObject newA2C1 = null;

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
		
		// The solutions are computed once and cached; later changes to the parameters or to
		// solutionIndex do not refresh them.
		if ( solutions == null ) {
			//Create solver
			Attribute2ColumnWrapper solver = new Attribute2ColumnWrapper(rootObjects, ePackages, solutionIndex);
			
			//initialise wrapper
			solver.instanciateVariables( getWeightedLHS() );			
			solver.reduceDomains();			
			
			solutions = solver.getSolutions();
		}	
		if ( solutions == null ) return new Vector<EObject>();
		// The index is checked only against the width of the first solution, so all solutions are
		// expected to share the six-position layout of getLHS.
		if ( solutions.get(0).size() <= index ) return null;
		
		Vector<EObject> matches = new Vector<EObject>();
		EObject current = null;
		// Collects the distinct objects at this position in first-seen order; for example,
		// solutions [a,b] and [a,c] give [b,c] for index 1.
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
			setClasses2rdbms0(null);
			setKlass0(null);
			setTable0(null);
			setAttribute0(null);
			setPrimitiveDataType0(null);
		}else {
			// Positions 0 to 5 must stay in step with getLHS and with the wrapper's solution
			// order. A shorter vector throws ArrayIndexOutOfBoundsException.
			setC2t0(((EObject) matches.get(0)));
			setClasses2rdbms0(((EObject) matches.get(1)));
			setKlass0(((EObject) matches.get(2)));
			setTable0(((EObject) matches.get(3)));
			setAttribute0(((EObject) matches.get(4)));
			setPrimitiveDataType0(((EObject) matches.get(5)));
		}
	}

	/**
	 * Get object parameters 
	 */
	public Vector<EObject> getLHS() {
		Vector<EObject> res = new Vector<EObject>();
		res.add(getC2t0());
		res.add(getClasses2rdbms0());
		res.add(getKlass0());
		res.add(getTable0());
		res.add(getAttribute0());
		res.add(getPrimitiveDataType0());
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
		solutionIndex = i;		
	}
}
