/*
 * Stand-in for the EMT plug-in that loads and runs a generated transformation in Eclipse.
 * It does the host's part only: registers the metamodels, loads a model, runs the
 * transformation, or one rule of it, on all the model's root objects and saves the model.
 */
package host;

import ValdeNo.emt.c2dbrules.rules.Transformation;

import de.tuberlin.emt.common.interfaces.Transformer;
import de.tuberlin.emt.common.util.Parameter;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

public class EmtHost {

	/**
	 * Registers the metamodels shipped in /metamodels under their nsURIs, where the rules look them up.
	 */
	public static void registerMetamodels() {
		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("ecore", new EcoreResourceFactoryImpl());
		for (String name : new String[] { "ClassMM.ecore", "RDBMSMM.ecore", "classes2rdbms.ecore" }) {
			URI uri = URI.createURI(EmtHost.class.getResource("/metamodels/" + name).toString());
			EPackage ePackage = (EPackage) resourceSet.getResource(uri, true).getContents().get(0);
			EPackage.Registry.INSTANCE.put(ePackage.getNsURI(), ePackage);
		}
	}

	/**
	 * EmtHost model.xmi out.xmi [rule]: runs the whole transformation, or the named rule once.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: EmtHost <model.xmi> <out.xmi> [rule]");
			System.exit(2);
		}
		registerMetamodels();
		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		Resource model = resourceSet.getResource(URI.createFileURI(new File(args[0]).getAbsolutePath()), true);

		Transformer transformation = new Transformation(new Vector<EObject>(model.getContents()));
		if (args.length > 2) {
			boolean applied = transformation.applyRule(args[2], null, (Parameter) null);
			System.out.println(args[2] + (applied ? " applied" : " did not apply"));
		} else {
			transformation.transform();
		}

		model.setURI(URI.createFileURI(new File(args[1]).getAbsolutePath()));
		model.save(null);
		System.out.println("saved " + args[1]);
	}
}
