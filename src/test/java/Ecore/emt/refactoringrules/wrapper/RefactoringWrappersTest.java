/*
 * Exercises six wrapper classes that search Ecore models for matches of a rule's left-hand side.
 * Each test builds a small package with the static helpers and creates a wrapper from root
 * objects, the Ecore metamodel package and a match index. It may set name parameters or bind
 * variables, then calls reduceDomains before reading getSolution, getSolutions or
 * getSolutionForIndex. A solution is a vector of model objects in a fixed order per wrapper, and
 * an absent match reads as null. Tests that change the model after a first search use a Supplier,
 * so the second check runs on a fresh wrapper that sees the change.
 */
package Ecore.emt.refactoringrules.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Vector;
import java.util.function.Supplier;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The six refactoring match finders on small Ecore models, and the match-finding rules they rest on.
 */
class RefactoringWrappersTest {

	/**
	 * Metamodel package list handed to every wrapper: the models here are EClasses and EPackages,
	 * so the Ecore package itself is their metamodel.
	 */
	static final Vector<EPackage> ECORE = new Vector<EPackage>(List.of(EcorePackage.eINSTANCE));
	static final EcoreFactory FACTORY = EcoreFactory.eINSTANCE;

	static EPackage ePackage(String name, EClass... classes) {
		EPackage ePackage = FACTORY.createEPackage();
		ePackage.setName(name);
		ePackage.getEClassifiers().addAll(List.of(classes));
		return ePackage;
	}

	static EClass eClass(String name, EClass... superTypes) {
		EClass eClass = FACTORY.createEClass();
		eClass.setName(name);
		eClass.getESuperTypes().addAll(List.of(superTypes));
		return eClass;
	}

	static EAttribute addAttribute(EClass eClass, String name) {
		EAttribute attribute = FACTORY.createEAttribute();
		attribute.setName(name);
		eClass.getEStructuralFeatures().add(attribute);
		return attribute;
	}

	static EAnnotation annotate(EClass eClass, String source) {
		EAnnotation annotation = FACTORY.createEAnnotation();
		annotation.setSource(source);
		eClass.getEAnnotations().add(annotation);
		return annotation;
	}

	/**
	 * Copies the arguments into a Vector, the type the wrappers take as roots and return as
	 * solutions; a null argument stays a null element.
	 */
	static Vector<EObject> objects(EObject... objects) {
		return new Vector<EObject>(java.util.Arrays.asList(objects));
	}

	/**
	 * The Matchfinder's rules, driven through CreateSuperclassWrapper (a class and its package, no NAC).
	 */
	@Nested
	class MatchFinding {
		/**
		 * Each test gets fresh classes. The A, B, C order in the package is the domain order that
		 * decides which match each index selects.
		 */
		EClass a = eClass("A"), b = eClass("B"), c = eClass("C");
		EPackage p = ePackage("p", a, b, c);

		/**
		 * Sets no name parameter, so every class of p is a candidate; reduceDomains must run
		 * before any solution is read.
		 */
		CreateSuperclassWrapper wrapper(int matchIndex) {
			CreateSuperclassWrapper wrapper = new CreateSuperclassWrapper(objects(p), ECORE, matchIndex);
			wrapper.reduceDomains();
			return wrapper;
		}

		@Test
		void matchIndexPicksTheMatchInDomainOrderAndNullPastTheLast() {
			// With three matches, index 0 selects (a, p) and index 2 selects (c, p); index 3 is
			// one past the last match and gives null.
			assertEquals(objects(a, p), wrapper(0).getSolution());
			assertEquals(objects(c, p), wrapper(2).getSolution());
			assertNull(wrapper(3).getSolution());
		}

		@Test
		void parametersLeftNullFilterNoNames() {
			// The match index does not affect getSolutions, which lists every match in domain
			// order.
			assertEquals(List.of(objects(a, p), objects(b, p), objects(c, p)), wrapper(0).getSolutions());
		}

		@Test
		void noMatchGivesNullSolutions() {
			// A package without classes gives no match, so both the full list and the indexed
			// solution are null rather than empty.
			CreateSuperclassWrapper wrapper = new CreateSuperclassWrapper(objects(ePackage("empty")), ECORE, 0);
			wrapper.reduceDomains();
			assertNull(wrapper.getSolutions());
			assertNull(wrapper.getSolution());
		}

		@Test
		void instanciateVariablesBindsAVariableBeforeTheSearch() {
			CreateSuperclassWrapper wrapper = new CreateSuperclassWrapper(objects(p), ECORE, 0);
			// Binds position 0 to b and leaves position 1 open. Index 0 then yields (b, p)
			// although a comes first in the domain, so binding narrows the search.
			wrapper.instanciateVariables(objects(b, null));
			wrapper.reduceDomains();
			assertEquals(objects(b, p), wrapper.getSolution());
		}

		@Test
		void solutionForIndexGivesDistinctObjectsAndNullPastTheLastPosition() {
			// p sits at position 1 of all three matches, so the distinct list is just p; a match
			// has only two positions, so position 2 gives null.
			assertEquals(objects(p), wrapper(0).getSolutionForIndex(1));
			assertNull(wrapper(0).getSolutionForIndex(2));
		}
	}

	@Test
	void checkAttributeFindsASubclassAndItsSuperclassUnlessTheSubclassHasTheAttributeOrAnnotation() {
		// C is the superclass of both A and B, and only A has x. The single expected match (b, c)
		// leaves A out. After B is annotated with "no attribute", no match remains.
		EClass c = eClass("C"), a = eClass("A", c), b = eClass("B", c);
		EPackage p = ePackage("p", a, b, c);
		addAttribute(a, "x");
		Supplier<CheckAttributeWrapper> wrapper = () -> {
			CheckAttributeWrapper w = new CheckAttributeWrapper(objects(p), ECORE, 0);
			w.setParC("C");
			w.setParA("x");
			w.reduceDomains();
			return w;
		};
		assertEquals(List.of(objects(b, c)), wrapper.get().getSolutions());

		annotate(b, "no attribute");
		assertNull(wrapper.get().getSolution());
	}

	@Test
	void connectSuperclassKeepsEachClassVariablesDomainAndDropsASuperclassWithAnAttribute() {
		// C is the parent of A only, and B stands apart. The expected match lists a, b, c and p;
		// once C holds an attribute, nothing matches.
		EClass c = eClass("C"), a = eClass("A", c), b = eClass("B");
		EPackage p = ePackage("p", a, b, c);
		Supplier<ConnectSuperclassWrapper> wrapper = () -> {
			ConnectSuperclassWrapper w = new ConnectSuperclassWrapper(objects(p), ECORE, 0);
			w.setParC("B");
			w.setParS("C");
			w.reduceDomains();
			return w;
		};
		assertEquals(objects(a, b, c, p), wrapper.get().getSolution());

		addAttribute(c, "x");
		assertNull(wrapper.get().getSolution());
	}

	@Test
	void createSuperclassFindsTheNamedClassInItsPackage() {
		EClass a = eClass("A"), b = eClass("B");
		EPackage p = ePackage("p", a, b);
		CreateSuperclassWrapper wrapper = new CreateSuperclassWrapper(objects(p), ECORE, 0);
		wrapper.setParC("B");
		wrapper.reduceDomains();
		assertEquals(objects(b, p), wrapper.getSolution());
	}

	@Test
	void deleteAnnotationFindsTheAnnotatedSubclassOfTheNamedClass() {
		// Both A and B subclass C, but only A's annotation has the source "no attribute". Only (a,
		// its annotation, c) is expected, and position 3 lies past the three-element match.
		EClass c = eClass("C"), a = eClass("A", c), b = eClass("B", c);
		EPackage p = ePackage("p", a, b, c);
		EAnnotation annotation = annotate(a, "no attribute");
		annotate(b, "other");
		DeleteAnnotationWrapper wrapper = new DeleteAnnotationWrapper(objects(p), ECORE, 0);
		wrapper.setParC("C");
		wrapper.reduceDomains();
		assertEquals(List.of(objects(a, annotation, c)), wrapper.getSolutions());
		assertNull(wrapper.getSolutionForIndex(3));
	}

	@Test
	void deleteAttributeFindsTheAttributeUnlessAnotherSubclassIsAnnotated() {
		// A holds x and D is a second subclass of C. The match (a, x, c) disappears as soon as D
		// carries the "no attribute" annotation.
		EClass c = eClass("C"), a = eClass("A", c), d = eClass("D", c);
		EPackage p = ePackage("p", a, d, c);
		EAttribute x = addAttribute(a, "x");
		Supplier<DeleteAttributeWrapper> wrapper = () -> {
			DeleteAttributeWrapper w = new DeleteAttributeWrapper(objects(p), ECORE, 0);
			w.setParC("C");
			w.setParA("x");
			w.reduceDomains();
			return w;
		};
		assertEquals(objects(a, x, c), wrapper.get().getSolution());

		annotate(d, "no attribute");
		assertNull(wrapper.get().getSolution());
	}

	@Test
	void moveClassFindsTheClassAndTargetPackageUnlessTheTargetHoldsThatName() {
		EClass a = eClass("A");
		// Roots cover both packages: p holds A and q is the empty target. The match order is
		// target package, class, source package.
		EPackage p = ePackage("p", a), q = ePackage("q");
		Supplier<MoveClassWrapper> wrapper = () -> {
			MoveClassWrapper w = new MoveClassWrapper(objects(p, q), ECORE, 0);
			w.setParP("q");
			w.setParN("A");
			w.reduceDomains();
			return w;
		};
		assertEquals(objects(q, a, p), wrapper.get().getSolution());

		// A second class named A in q blocks the move.
		q.getEClassifiers().add(eClass("A"));
		assertNull(wrapper.get().getSolution());
	}
}
