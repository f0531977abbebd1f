/*
 * Builds the class model described below, together with an empty RDBMS model and a Classes2RDBMS
 * root linked to it, from metamodels registered once through EmtHost. Each test either runs the
 * whole Transformation or applies single rules by name through applyRule. The optional match
 * vector passed in fixes some positions and leaves null positions for the search to fill. Results
 * are read reflectively by feature name. Rule order matters: columns and keys need a mapped table,
 * and Association2FKey needs Department's key column. The last test checks undo and redo by
 * comparing deep copies of the model.
 */
package ValdeNo.emt.c2dbrules.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tuberlin.emt.common.util.Parameter;

import host.EmtHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The class-to-table transformation and its five rules on a model built from the shipped metamodels:
 * Person (id: int, primary; name: String), Employee (parent Person; salary: int),
 * Department (code: String, primary), association worksIn from Employee to Department.
 */
class TransformationTest {

	/**
	 * Registry keys for the three metamodels, the same keys SetKeyRule reads from the registry;
	 * create fails on a key that is not registered.
	 */
	static final String CLASS_MM = "platform:/resource/mtip/valdeNo/metamodels/ClassMM.ecore";
	static final String RDBMS_MM = "platform:/resource/mtip/valdeNo/metamodels/RDBMSMM.ecore";
	static final String C2DB_MM = "http://ValdeNo.model.classes2rdbms";

	EObject intType, stringType, person, employee, department, id, name, salary, code, worksIn, rdbms, c2r;
	Vector<EObject> roots;
	Transformation transformation;

	/**
	 * Static and run once, because create needs the metamodels in the global registry before any
	 * model is built.
	 */
	@BeforeAll
	static void registerMetamodels() {
		EmtHost.registerMetamodels();
	}

	/**
	 * Runs before each test, so one test's rule applications never leak into the next. Only id and
	 * code are marked primary.
	 */
	@BeforeEach
	void buildModel() {
		intType = create(CLASS_MM, "PrimitiveDataType", "name", "int");
		stringType = create(CLASS_MM, "PrimitiveDataType", "name", "String");
		id = create(CLASS_MM, "Attribute", "name", "id", "primary", true, "type", intType);
		name = create(CLASS_MM, "Attribute", "name", "name", "type", stringType);
		salary = create(CLASS_MM, "Attribute", "name", "salary", "type", intType);
		code = create(CLASS_MM, "Attribute", "name", "code", "primary", true, "type", stringType);
		person = create(CLASS_MM, "Klass", "name", "Person", "attributes", List.of(id, name));
		employee = create(CLASS_MM, "Klass", "name", "Employee", "parent", person, "attributes", List.of(salary));
		department = create(CLASS_MM, "Klass", "name", "Department", "attributes", List.of(code));
		worksIn = create(CLASS_MM, "Association", "name", "worksIn", "src", employee, "dest", department);
		rdbms = create(RDBMS_MM, "RDBMSModel");
		c2r = create(C2DB_MM, "Classes2RDBMS", "rdbmsModel", rdbms);
		// Roots include the RDBMS model and the correspondence root, so the rules can find where
		// to add tables and mapping links.
		roots = new Vector<EObject>(List.of(person, employee, department, intType, stringType, worksIn, rdbms, c2r));
		transformation = new Transformation(roots);
	}

	/**
	 * The values alternate feature name and value and are set pairwise with eSet. A list value
	 * fills a many-valued feature such as attributes, and an odd count would read past the end of
	 * the array.
	 */
	static EObject create(String nsURI, String type, Object... values) {
		EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(nsURI);
		EObject object = EcoreUtil.create((org.eclipse.emf.ecore.EClass) ePackage.getEClassifier(type));
		for (int i = 0; i < values.length; i += 2) object.eSet(object.eClass().getEStructuralFeature((String) values[i]), values[i + 1]);
		return object;
	}

	@SuppressWarnings("unchecked")
	static List<EObject> list(EObject object, String feature) {
		return (List<EObject>) object.eGet(object.eClass().getEStructuralFeature(feature));
	}

	static Object get(EObject object, String feature) {
		return object.eGet(object.eClass().getEStructuralFeature(feature));
	}

	static List<Object> names(List<EObject> objects) {
		List<Object> names = new ArrayList<Object>();
		for (EObject object : objects) names.add(get(object, "name"));
		return names;
	}

	/**
	 * With no match objects it passes null, letting the rule search the whole model; otherwise
	 * each given object fixes the position it sits at.
	 */
	boolean apply(String rule, EObject... match) {
		return transformation.applyRule(rule, match.length == 0 ? null : new Vector<EObject>(Arrays.asList(match)), (Parameter) null);
	}

	/**
	 * Indexes tables in creation order: after mapAllButTheAssociation, 0 is Person's table and 1
	 * is Department's.
	 */
	EObject table(int index) {
		return list(rdbms, "tables").get(index);
	}

	@Test
	void transformGivesATablePerTopClassWithColumnsPrimaryAndForeignKeys() {
		transformation.transform();

		List<Object> tableNames = names(list(rdbms, "tables"));
		// Two tables are expected, for Person and Department: Employee has a parent, so it shares
		// Person's table.
		assertEquals(2, tableNames.size());
		EObject personTable = table(tableNames.indexOf("Person")), departmentTable = table(tableNames.indexOf("Department"));
		List<EObject> columns = list(personTable, "cols");
		assertEquals(4, columns.size());
		for (EObject column : columns) {
			// A column's type holds the primitive type's name. id and salary are int, and name and
			// worksIn_code are String, the latter from Department's key code.
			Object expected = List.of("id", "salary").contains(get(column, "name")) ? "int" : "String";
			assertEquals(expected, get(column, "type"), "type of " + get(column, "name"));
		}
		assertTrue(names(columns).containsAll(List.of("id", "name", "salary", "worksIn_code")));
		assertEquals(List.of("id"), names(list(personTable, "pkey")));
		assertEquals(List.of("code"), names(list(departmentTable, "pkey")));

		EObject fkey = list(personTable, "fkeys").get(0);
		assertEquals(departmentTable, get(fkey, "references"));
		assertEquals(List.of("worksIn_code"), names(list(fkey, "cols")));
		// One class-to-table link per class (3), one attribute-to-column link per attribute (4)
		// and one association-to-key link.
		assertEquals(3, list(c2r, "c2t").size());
		assertEquals(4, list(c2r, "a2c").size());
		assertEquals(1, list(c2r, "a2f").size());
	}

	@Test
	void class2TableMapsATopClassOnce() {
		// Fixes the correspondence root and the class and leaves the third position open. The
		// repeat call fails because Person is already mapped, and Employee fails because it has a
		// parent.
		assertTrue(apply("Class2Table", c2r, person, null));
		assertEquals(List.of("Person"), names(list(rdbms, "tables")));
		EObject c2t = list(c2r, "c2t").get(0);
		assertEquals(person, get(c2t, "class"));
		assertEquals(table(0), get(c2t, "table"));

		assertFalse(apply("Class2Table", c2r, person, null));
		assertFalse(apply("Class2Table", c2r, employee, null));
	}

	@Test
	void subClass2TableMapsASubclassToItsParentsTable() {
		apply("Class2Table", c2r, person, null);
		// With no match given, the rule finds Employee and maps it into Person's existing table
		// without adding a table. The second call finds no class left.
		assertTrue(apply("SubClass2Table"));
		EObject c2t = list(c2r, "c2t").get(1);
		assertEquals(employee, get(c2t, "class"));
		assertEquals(table(0), get(c2t, "table"));
		assertEquals(1, list(rdbms, "tables").size());

		assertFalse(apply("SubClass2Table"));
	}

	@Test
	void attribute2ColumnAddsATypedColumnOnce() {
		apply("Class2Table", c2r, person, null);
		// Only position 4, the attribute, is fixed; all other positions are left for the search.
		assertTrue(apply("Attribute2Column", null, null, null, null, name, null));
		EObject column = list(table(0), "cols").get(0);
		assertEquals("name", get(column, "name"));
		assertEquals("String", get(column, "type"));
		EObject a2c = list(c2r, "a2c").get(0);
		assertEquals(name, get(a2c, "attribute"));
		assertEquals(column, get(a2c, "column"));

		assertFalse(apply("Attribute2Column", null, null, null, null, name, null));
	}

	@Test
	void setKeyPutsAPrimaryAttributesColumnIntoThePrimaryKeyOnce() {
		apply("Class2Table", c2r, person, null);
		apply("Attribute2Column", null, null, null, null, name, null);
		// name is not primary, so SetKey has no match until id, which is primary, gets its column.
		assertFalse(apply("SetKey"));

		apply("Attribute2Column", null, null, null, null, id, null);
		assertTrue(apply("SetKey"));
		assertEquals(List.of("id"), names(list(table(0), "pkey")));

		assertFalse(apply("SetKey"));
	}

	/** Maps the classes and Department's key, so that worksIn can get its foreign key. */
	void mapAllButTheAssociation() {
		apply("Class2Table", c2r, person, null);
		apply("Class2Table", c2r, department, null);
		apply("SubClass2Table");
		apply("Attribute2Column", null, null, null, null, code, null);
		apply("SetKey");
	}

	@Test
	void association2FKeyAddsAForeignKeyToTheSourceTableOnce() {
		mapAllButTheAssociation();
		assertTrue(apply("Association2FKey"));
		EObject personTable = table(0);
		// The foreign key column is the first column of Person's table and copies the name and
		// type of Department's key column.
		EObject column = list(personTable, "cols").get(0);
		assertEquals("worksIn_code", get(column, "name"));
		assertEquals("String", get(column, "type"));
		EObject fkey = list(personTable, "fkeys").get(0);
		assertEquals(table(1), get(fkey, "references"));
		assertEquals(List.of(column), list(fkey, "cols"));
		EObject a2f = list(c2r, "a2f").get(0);
		assertEquals(worksIn, get(a2f, "association"));
		assertEquals(fkey, get(a2f, "fkey"));

		assertFalse(apply("Association2FKey"));
	}

	@Test
	void undoTakesBackAndRedoPutsBackExactlyTheRulesObjectsAndLinks() {
		mapAllButTheAssociation();
		// Deep copies taken before and after execute are the reference states. The rule is built
		// directly on the roots, so undo and redo act on that same model.
		List<EObject> before = new ArrayList<EObject>(EcoreUtil.copyAll(roots));
		Association2FKeyRule rule = new Association2FKeyRule(roots);
		assertTrue(rule.execute());
		List<EObject> after = new ArrayList<EObject>(EcoreUtil.copyAll(roots));

		rule.undo();
		assertTrue(EcoreUtil.equals(before, roots));
		rule.redo();
		assertTrue(EcoreUtil.equals(after, roots));
		// Confirms execute changed the model, so the two equality checks above cannot pass
		// trivially.
		assertFalse(EcoreUtil.equals(before, after));
	}
}
