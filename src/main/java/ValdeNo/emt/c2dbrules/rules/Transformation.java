package ValdeNo.emt.c2dbrules.rules;

import de.tuberlin.emt.common.interfaces.Transformer;
import de.tuberlin.emt.common.util.Parameter;

import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import org.eclipse.emf.ecore.EObject;

/**
 * Applies five rules in random order until none of them can be applied any more.
 */
public class Transformation implements Transformer{
	
	/**
	 * Rules of the transformation system
	 */
	private Class2TableRule Class2Table = null;
	private SubClass2TableRule SubClass2Table = null;
	private Attribute2ColumnRule Attribute2Column = null;
	private SetKeyRule SetKey = null;
	private Association2FKeyRule Association2FKey = null;
	
	
	/**
	 * The rootObject of the transformation 
	 */
	private Vector<EObject> rootObjects = new Vector<EObject>();

	/**
	 * Initializes the transformation system with the rootobject of the model tree structure. Creates all rule objects.
	 * @param rootObject The rootobject of the model tree structure.
	 */
	public Transformation( EObject rootObject ) {
		rootObjects.add(rootObject);
		// These instances are replaced by applyRule on every call, so each field holds the rule
		// last applied under that name.
		Class2Table = new Class2TableRule( rootObject );
		SubClass2Table = new SubClass2TableRule( rootObject );
		Attribute2Column = new Attribute2ColumnRule( rootObject );
		SetKey = new SetKeyRule( rootObject );
		Association2FKey = new Association2FKeyRule( rootObject );

	}

	/**
	 * Initializes the transformation system with the rootobjects of the model tree structure. Creates all rule objects.
	 * @param rootObjects The list of rootobjects of the model tree structure.
	 */
    public Transformation( Vector<EObject> rootObjects ) {
        this.rootObjects = new Vector<EObject>(rootObjects);
        Class2Table = new Class2TableRule( rootObjects );
		SubClass2Table = new SubClass2TableRule( rootObjects );
		Attribute2Column = new Attribute2ColumnRule( rootObjects );
		SetKey = new SetKeyRule( rootObjects );
		Association2FKey = new Association2FKeyRule( rootObjects );

    }
	/**
	 * Method to apply a single TransformationRule. The rule is created anew, gets the match as left hand side and is executed.
	 * @param rule Identifies of the rule which should be executed.
	 * @param match List of objects which fullfills the condition of the left hand side of the rule.
	 * @param parameter Parameter of the rule.
	 */
	public boolean applyRule(String rule, Vector<EObject> match, Parameter parameter) {
		boolean returnValue = false;
		/*
		 * 0 - Class2Table
		 * 1 - SubClass2Table
		 * 2 - Attribute2Column
		 * 3 - SetKey
		 * 4 - Association2FKey
		 */
		
		if ( rule.equals( "Class2Table")) {
			// A fresh rule is needed because a rule executes only once. With match null, setLHS
			// clears all bindings and the solver searches for a match from scratch.
			Class2Table = new Class2TableRule( rootObjects );
			Class2Table.setLHS( match);
			returnValue = Class2Table.execute();
		}	
		if ( rule.equals( "SubClass2Table")) {
			SubClass2Table = new SubClass2TableRule( rootObjects );
			SubClass2Table.setLHS( match);
			returnValue = SubClass2Table.execute();
		}	
		if ( rule.equals( "Attribute2Column")) {
			Attribute2Column = new Attribute2ColumnRule( rootObjects );
			Attribute2Column.setLHS( match);
			returnValue = Attribute2Column.execute();
		}	
		if ( rule.equals( "SetKey")) {
			SetKey = new SetKeyRule( rootObjects );
			SetKey.setLHS( match);
			returnValue = SetKey.execute();
		}	
		if ( rule.equals( "Association2FKey")) {
			Association2FKey = new Association2FKeyRule( rootObjects );
			Association2FKey.setLHS( match);
			returnValue = Association2FKey.execute();
		}	

		return returnValue;
	}
	/**
	 * params is not used; this overload behaves like the Parameter one.
	 */
	public boolean applyRule(String rule, Vector<EObject> match, Vector<?> params) {
		boolean returnValue = false;
		
		if ( rule.equals( "Class2Table")) {
			Class2Table = new Class2TableRule( rootObjects );
			Class2Table.setLHS( match);
			returnValue = Class2Table.execute();
		}	
		if ( rule.equals( "SubClass2Table")) {
			SubClass2Table = new SubClass2TableRule( rootObjects );
			SubClass2Table.setLHS( match);
			returnValue = SubClass2Table.execute();
		}	
		if ( rule.equals( "Attribute2Column")) {
			Attribute2Column = new Attribute2ColumnRule( rootObjects );
			Attribute2Column.setLHS( match);
			returnValue = Attribute2Column.execute();
		}	
		if ( rule.equals( "SetKey")) {
			SetKey = new SetKeyRule( rootObjects );
			SetKey.setLHS( match);
			returnValue = SetKey.execute();
		}	
		if ( rule.equals( "Association2FKey")) {
			Association2FKey = new Association2FKeyRule( rootObjects );
			Association2FKey.setLHS( match);
			returnValue = Association2FKey.execute();
		}	

		return returnValue;
	}
	
	public boolean applyRule(EObject rootObject, String rule, Vector<EObject> match, Parameter parameter) {
		// Replaces the shared root list in place. Rules created afterwards in applyRule search
		// only this root.
		this.rootObjects.clear();
		this.rootObjects.add( rootObject );
		return applyRule(rule, match, parameter );
	}

	/**
	 * Method to transform a root model tree structure
	 */	
	public void transform() {
		// 5 is the number of rules in layer 0.
		transform(null, 0, 5 );
	}

	public boolean transform( EObject rootObject ){
		rootObjects.clear();
		rootObjects.add( rootObject );
		transform();
		
		return true;
	}
	
	/**
	 * Method to transform a root model tree structure
	 * Rules will always be applied if they can be executed.
	 */	
	public void transform(HashMap<String, Parameter> ruleParameters) {
		transform(ruleParameters, 0, 5 );
	}


	/**
	 * Method to transform a root model tree structure.
	 * Only layer 0 contains rules; layerSize is the number of rules in the layer.
	 * Rules will always be applied if they can be executed.
	 */	
	public void transform(HashMap<String, Parameter> ruleParameters, int layerIndex, int layerSize ) {
		// Every rule starts out marked as applicable.
		Vector<Boolean> rulesToApply = new Vector<Boolean>(layerSize);
		for ( int ruleIndex = 0; ruleIndex < layerSize; ruleIndex++ ) {
			rulesToApply.add( new Boolean(true));
		}
		
		int rulesIndex = 0;
		
		boolean applyable = false;
		// Ends only once every rule has failed since the last success.
		while ( getApplicableRules(rulesToApply) > 0  ) {
			java.util.Random random = new java.util.Random();  
			// randomIndex picks among the rules still marked true. For example, flags
			// [true,false,true] give a count of 2, and randomIndex 1 maps to rule index 2.
			int randomIndex = ( random.nextInt( getApplicableRules(rulesToApply)  ) );
			rulesIndex = getRulesIndex( rulesToApply, randomIndex );
			
			// Apply a rule.
			// When a rule is not executed the boolean value will be set to false at the corresponding index.
			// When a rule is executed the boolean values will allways be set to true.
			// A rule should be applied again when one of the other rules has been applied successfully.
			applyable = false;
			// For layerIndex other than 0, or rule indexes of 5 or more, nothing is applied. Each
			// pick then fails and is marked false, so the loop ends after layerSize picks.
			if ( ( layerIndex == 0 ) && ( rulesIndex == 0 ) ) {
				if ( ruleParameters != null ) applyable = applyRule( "Class2Table", null, ruleParameters.get("Class2Table"));
				else applyable = applyRule( "Class2Table", null, (Parameter) null);
			}
			if ( ( layerIndex == 0 ) && ( rulesIndex == 1 ) ) {
				if ( ruleParameters != null ) applyable = applyRule( "SubClass2Table", null, ruleParameters.get("SubClass2Table"));
				else applyable = applyRule( "SubClass2Table", null, (Parameter) null);
			}
			if ( ( layerIndex == 0 ) && ( rulesIndex == 2 ) ) {
				if ( ruleParameters != null ) applyable = applyRule( "Attribute2Column", null, ruleParameters.get("Attribute2Column"));
				else applyable = applyRule( "Attribute2Column", null, (Parameter) null);
			}
			if ( ( layerIndex == 0 ) && ( rulesIndex == 3 ) ) {
				if ( ruleParameters != null ) applyable = applyRule( "SetKey", null, ruleParameters.get("SetKey"));
				else applyable = applyRule( "SetKey", null, (Parameter) null);
			}
			if ( ( layerIndex == 0 ) && ( rulesIndex == 4 ) ) {
				if ( ruleParameters != null ) applyable = applyRule( "Association2FKey", null, ruleParameters.get("Association2FKey"));
				else applyable = applyRule( "Association2FKey", null, (Parameter) null);
			}
			// A success can make earlier failed rules applicable again, so all flags are reset to
			// true.
			if ( applyable == true ) {
				for ( int ruleIndex = 0; ruleIndex < layerSize; ruleIndex++ ) {
					rulesToApply.remove(ruleIndex);
					rulesToApply.add( ruleIndex, new Boolean(true) );					
				}
			} else {
				// Remove then add at the same position keeps the vector's size and order.
				rulesToApply.remove(rulesIndex);
				rulesToApply.add(rulesIndex, new Boolean(false) );
			}
		}
	}

	/**
	 * This method returns the number of rules which are still marked as applicable.
	 */
	public int getApplicableRules(Vector<Boolean> rulesToApply ) {
		int applicableRules = 0;
		for ( int index = 0; index < rulesToApply.size(); index ++ ) {
			// equals compares values; the new Boolean instances are never identical to the stored
			// ones.
			if ( rulesToApply.get( index ).equals( new Boolean( true ) ) ) applicableRules++;
		}
		return applicableRules;
	}

	/**
	 * This method returns the rule index of the n-th applicable rule, or -1 if there is none.
	 */
	public int getRulesIndex(Vector<Boolean> rulesToApply, int index ) {
		int count = index;
		for ( int i = 0; i < rulesToApply.size(); i ++ ) {
			if ( rulesToApply.get( i ).equals( new Boolean( true ) ) ) {
				if ( count == 0 ) return i;
				count--;
			}
		}
		// -1 is returned only when index is at least the number of true flags; transform always
		// passes a smaller index.
		return -1;
	}
	
}
