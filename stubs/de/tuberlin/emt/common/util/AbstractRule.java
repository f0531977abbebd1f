/*
 * Stand-in for EMT's runtime (de.tuberlin.emt.common), which no registry serves:
 * written from the generated code's calls, members they call only.
 */
package de.tuberlin.emt.common.util;

import java.util.List;
import java.util.Vector;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

/**
 * Base of the generated rules: their root objects and the objects they take out of the tree.
 */
public abstract class AbstractRule {

	protected Vector<EObject> rootObjects = new Vector<EObject>();

	/**
	 * Objects marked by delete, and where deleteTreeRefs took them from.
	 */
	private Vector<EObject> marked = new Vector<EObject>();
	private Vector<EObject> taken = new Vector<EObject>();
	private Vector<EObject> containers = new Vector<EObject>();
	private Vector<EReference> features = new Vector<EReference>();
	private Vector<Integer> positions = new Vector<Integer>();

	/**
	 * Marks an object to be taken out of its container by deleteTreeRefs.
	 */
	protected void delete(EObject object) {
		marked.add(object);
	}

	/**
	 * Takes the marked objects out of their containers and remembers where they stood.
	 */
	protected void deleteTreeRefs() {
		for (EObject object : marked) {
			EObject container = object.eContainer();
			if (container == null) continue;
			EReference feature = object.eContainmentFeature();
			int position = -1;
			if (feature.isMany()) {
				List<?> list = (List<?>) container.eGet(feature);
				position = list.indexOf(object);
				list.remove(position);
			} else {
				container.eUnset(feature);
			}
			taken.add(object);
			containers.add(container);
			features.add(feature);
			positions.add(position);
		}
		marked.clear();
	}

	/**
	 * Puts the objects taken out by deleteTreeRefs back where they stood.
	 */
	@SuppressWarnings("unchecked")
	protected void restoreTreeRefs() {
		for (int i = containers.size() - 1; i >= 0; i--) {
			EObject container = containers.get(i);
			EReference feature = features.get(i);
			if (feature.isMany()) {
				((List<EObject>) container.eGet(feature)).add(positions.get(i), taken.get(i));
			} else {
				container.eSet(feature, taken.get(i));
			}
		}
		taken.clear();
		containers.clear();
		features.clear();
		positions.clear();
	}

	/**
	 * @return The topmost container of the object.
	 */
	protected EObject getRoot(EObject object) {
		while (object.eContainer() != null) object = object.eContainer();
		return object;
	}

	public abstract boolean canExecute();

	public abstract void setSolutionIndex(int i);
}
