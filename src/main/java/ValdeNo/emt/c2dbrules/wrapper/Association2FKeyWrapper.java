/*
 * Finds matches of a fixed pattern over an EMF object model, using Variable objects, queries and a
 * Matchfinder. The constructors first index every object reachable from the roots under its class
 * and under each supertype. They then build nine LHS variables and one NAC of eleven positions,
 * take their domains from that index, and connect them with reference-link and injectivity
 * queries. Callers can narrow the domains with reduceDomains or instanciateVariables. They then
 * call getSolution, getSolutions or getSolutionForIndex, each of which builds a new Matchfinder
 * over the current variable vectors.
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

public class Association2FKeyWrapper
{

    /**
     * Wraps the single root in a one-element list and runs the same setup as the list constructor.
     * index is kept as matchIndex: a negative value shuffles every domain, and any value below one
     * selects the true flag for Matchfinder in getSolution.
     */
    public Association2FKeyWrapper(EObject rootObject, Vector<EPackage> packages, int index)
    {
        typeToDomain = new HashMap<EClass, Vector<EObject>>(5);
        lhsVariables = new Vector<Variable>();
        nacVariables = new Vector<Vector<Variable>>(1);
        associationName = null;
        dataType = null;
        className = null;
        matchfinder = null;
        ePackage = packages;
        matchIndex = index;
        Vector<EObject> rootObjects = new Vector<EObject>();
        rootObjects.add(rootObject);
        fillTypeMap(rootObjects);
        initLHSVariables();
        initNACVariables();
        createLinkQueries();
        createNACLinkQueries();
        initVarQueries();
    }

    /**
     * The setup order matters. The type index must exist before any variable domain is read.
     * createLinkQueries and createNACLinkQueries fetch variables by position, so they must run
     * after initLHSVariables and initNACVariables.
     */
    public Association2FKeyWrapper(Vector<EObject> rootObjects, Vector<EPackage> packages, int index)
    {
        typeToDomain = new HashMap<EClass, Vector<EObject>>(5);
        lhsVariables = new Vector<Variable>();
        nacVariables = new Vector<Vector<Variable>>(1);
        associationName = null;
        dataType = null;
        className = null;
        matchfinder = null;
        ePackage = packages;
        matchIndex = index;
        fillTypeMap(rootObjects);
        initLHSVariables();
        initNACVariables();
        createLinkQueries();
        createNACLinkQueries();
        initVarQueries();
    }

    private void fillTypeMap(Vector<EObject> rootObjects)
    {
        for(EObject rootObject : rootObjects)
            addObjectToDomains(rootObject);

    }

    // Registers the object under its class and all supertypes, then recurses into its contents
    private void addObjectToDomains(EObject object)
    {
        Vector<EClass> classes = new Vector<EClass>();
        Vector<EObject> objects = null;
        classes.add(object.eClass());
        classes.addAll(object.eClass().getEAllSuperTypes());
        for(EClass type : classes)
        {
            // The first object seen for a type creates that type's list and later objects are
            // appended, so each list keeps depth-first encounter order.
            if(typeToDomain.get(type) == null)
            {
                objects = new Vector<EObject>();
                typeToDomain.put(type, objects);
            } else
            {
                objects = typeToDomain.get(type);
            }
            objects.add(object);
        }

        // Recursion walks the whole containment tree, so nested objects get indexed too. Each
        // object is added once for every type in its class hierarchy.
        for(EObject child : object.eContents())
            addObjectToDomains(child);

    }

    /**
     * Builds the nine LHS variables in fixed positions: 0 and 1 C2T, 2 Association, 3
     * Classes2RDBMS, 4 and 5 Table, 6 Column, 7 and 8 Klass. Each block takes the classifier from
     * the first package that defines the name. The link and reduction methods address variables by
     * these indices.
     */
    public void initLHSVariables()
    {
        EClass type = null;
        EPackage pack = null;
        Vector<EObject> domain = null;
        Variable variable = null;
        Vector<EClass> types = new Vector<EClass>();
        int i;
        for(i = 0; i < ePackage.size(); i++)
        {
            pack = ePackage.get(i);
            type = (EClass)pack.getEClassifier("C2T");
            if(type != null)
                break;
        }

        // If no package defines the name, type ends null; no null key is ever stored, so the
        // variable gets an empty domain. With an empty package list the loop never runs and type
        // keeps its previous value, which for this first block is null.
        domain = typeToDomain.get(type);
        if(domain == null)
            domain = new Vector<EObject>();
        // a negative match index asks for a randomly ordered search
        if(matchIndex < 0)
            domain = shuffleDomain(domain);
        variable = new Variable(domain);
        lhsVariables.add(variable);
        types.add(type);
        for(i = 0; i < ePackage.size(); i++)
        {
            pack = ePackage.get(i);
            type = (EClass)pack.getEClassifier("C2T");
            if(type != null)
                break;
        }

        domain = typeToDomain.get(type);
        if(domain == null)
            domain = new Vector<EObject>();
        if(matchIndex < 0)
            domain = shuffleDomain(domain);
        variable = new Variable(domain);
        lhsVariables.add(variable);
        types.add(type);
        for(i = 0; i < ePackage.size(); i++)
        {
            pack = ePackage.get(i);
            type = (EClass)pack.getEClassifier("Association");
            if(type != null)
                break;
        }

        domain = typeToDomain.get(type);
        if(domain == null)
            domain = new Vector<EObject>();
        if(matchIndex < 0)
            domain = shuffleDomain(domain);
        variable = new Variable(domain);
        lhsVariables.add(variable);
        types.add(type);
        for(i = 0; i < ePackage.size(); i++)
        {
            pack = ePackage.get(i);
            type = (EClass)pack.getEClassifier("Classes2RDBMS");
            if(type != null)
                break;
        }

        domain = typeToDomain.get(type);
        if(domain == null)
            domain = new Vector<EObject>();
        if(matchIndex < 0)
            domain = shuffleDomain(domain);
        variable = new Variable(domain);
        lhsVariables.add(variable);
        types.add(type);
        for(i = 0; i < ePackage.size(); i++)
        {
            pack = ePackage.get(i);
            type = (EClass)pack.getEClassifier("Table");
            if(type != null)
                break;
        }

        domain = typeToDomain.get(type);
        if(domain == null)
            domain = new Vector<EObject>();
        if(matchIndex < 0)
            domain = shuffleDomain(domain);
        variable = new Variable(domain);
        lhsVariables.add(variable);
        types.add(type);
        for(i = 0; i < ePackage.size(); i++)
        {
            pack = ePackage.get(i);
            type = (EClass)pack.getEClassifier("Table");
            if(type != null)
                break;
        }

        domain = typeToDomain.get(type);
        if(domain == null)
            domain = new Vector<EObject>();
        if(matchIndex < 0)
            domain = shuffleDomain(domain);
        variable = new Variable(domain);
        lhsVariables.add(variable);
        types.add(type);
        for(i = 0; i < ePackage.size(); i++)
        {
            pack = ePackage.get(i);
            type = (EClass)pack.getEClassifier("Column");
            if(type != null)
                break;
        }

        domain = typeToDomain.get(type);
        if(domain == null)
            domain = new Vector<EObject>();
        if(matchIndex < 0)
            domain = shuffleDomain(domain);
        variable = new Variable(domain);
        lhsVariables.add(variable);
        types.add(type);
        for(i = 0; i < ePackage.size(); i++)
        {
            pack = ePackage.get(i);
            type = (EClass)pack.getEClassifier("Klass");
            if(type != null)
                break;
        }

        domain = typeToDomain.get(type);
        if(domain == null)
            domain = new Vector<EObject>();
        if(matchIndex < 0)
            domain = shuffleDomain(domain);
        variable = new Variable(domain);
        lhsVariables.add(variable);
        types.add(type);
        for(i = 0; i < ePackage.size(); i++)
        {
            pack = ePackage.get(i);
            type = (EClass)pack.getEClassifier("Klass");
            if(type != null)
                break;
        }

        domain = typeToDomain.get(type);
        if(domain == null)
            domain = new Vector<EObject>();
        if(matchIndex < 0)
            domain = shuffleDomain(domain);
        variable = new Variable(domain);
        lhsVariables.add(variable);
        types.add(type);
        // Adds an injectivity query for every pair of positions whose types are equal or related
        // by inheritance, which includes at least the pairs 0-1, 4-5 and 7-8.
        createInjectivityQueries(lhsVariables, types);
    }

    /**
     * Builds the single NAC as eleven positions, of which only 2 (Association), 9 (FKey) and 10
     * (A2F) hold variables.
     */
    public void initNACVariables()
    {
        EClass type = null;
        EPackage pack = null;
        Vector<EObject> domain = null;
        Variable variable = null;
        Vector<Variable> nacVars = null;
        Vector<EClass> types = null;
        nacVars = new Vector<Variable>();
        types = new Vector<EClass>();
        // null entries keep the NAC positions aligned with the LHS variable indices
        nacVars.add(null);
        types.add(null);
        nacVars.add(null);
        types.add(null);
        int i;
        for(i = 0; i < ePackage.size(); i++)
        {
            pack = ePackage.get(i);
            type = (EClass)pack.getEClassifier("Association");
            if(type != null)
                break;
        }

        domain = typeToDomain.get(type);
        if(domain == null)
            domain = new Vector<EObject>();
        if(matchIndex < 0)
            domain = shuffleDomain(domain);
        // The NAC gets its own Variable, separate from the LHS Association variable at the same
        // position.
        variable = new Variable(domain);
        nacVars.add(variable);
        types.add(type);
        nacVars.add(null);
        types.add(null);
        nacVars.add(null);
        types.add(null);
        nacVars.add(null);
        types.add(null);
        nacVars.add(null);
        types.add(null);
        nacVars.add(null);
        types.add(null);
        nacVars.add(null);
        types.add(null);
        for(i = 0; i < ePackage.size(); i++)
        {
            pack = ePackage.get(i);
            type = (EClass)pack.getEClassifier("FKey");
            if(type != null)
                break;
        }

        domain = typeToDomain.get(type);
        if(domain == null)
            domain = new Vector<EObject>();
        if(matchIndex < 0)
            domain = shuffleDomain(domain);
        variable = new Variable(domain);
        nacVars.add(variable);
        types.add(type);
        for(i = 0; i < ePackage.size(); i++)
        {
            pack = ePackage.get(i);
            type = (EClass)pack.getEClassifier("A2F");
            if(type != null)
                break;
        }

        domain = typeToDomain.get(type);
        if(domain == null)
            domain = new Vector<EObject>();
        if(matchIndex < 0)
            domain = shuffleDomain(domain);
        variable = new Variable(domain);
        nacVars.add(variable);
        types.add(type);
        // typesLinked returns false for null types, so the placeholder positions get no
        // injectivity queries.
        createInjectivityQueries(nacVars, types);
        // Inserted at index 0, the position that createNACLinkQueries and reduceNACDomains read.
        nacVariables.add(0, nacVars);
    }

    /**
     * Each TargetQuery is registered on its source variable together with a reference name. The
     * Association at 2 links to the Klass at 7 by "src" and to the Klass at 8 by "dest". Each C2T
     * links to a Klass by "class" and to a Table by "table", and the Table at 5 links to the
     * Column at 6 by "pkey". Position 3 gets no link.
     */
    public void createLinkQueries()
    {
        TargetQuery targetQuery = null;
        SourceQuery sourceQuery = null;
        Variable sourceVar = null;
        Variable targetVar = null;
        sourceVar = lhsVariables.get(2);
        targetVar = lhsVariables.get(7);
        targetQuery = new TargetQuery(sourceVar, targetVar, "src");
        sourceVar.addOutQuery(targetQuery);
        sourceVar = lhsVariables.get(2);
        targetVar = lhsVariables.get(8);
        targetQuery = new TargetQuery(sourceVar, targetVar, "dest");
        sourceVar.addOutQuery(targetQuery);
        sourceVar = lhsVariables.get(5);
        targetVar = lhsVariables.get(6);
        targetQuery = new TargetQuery(sourceVar, targetVar, "pkey");
        sourceVar.addOutQuery(targetQuery);
        sourceVar = lhsVariables.get(0);
        targetVar = lhsVariables.get(7);
        targetQuery = new TargetQuery(sourceVar, targetVar, "class");
        sourceVar.addOutQuery(targetQuery);
        sourceVar = lhsVariables.get(0);
        targetVar = lhsVariables.get(4);
        targetQuery = new TargetQuery(sourceVar, targetVar, "table");
        sourceVar.addOutQuery(targetQuery);
        sourceVar = lhsVariables.get(1);
        targetVar = lhsVariables.get(8);
        targetQuery = new TargetQuery(sourceVar, targetVar, "class");
        sourceVar.addOutQuery(targetQuery);
        sourceVar = lhsVariables.get(1);
        targetVar = lhsVariables.get(5);
        targetQuery = new TargetQuery(sourceVar, targetVar, "table");
        sourceVar.addOutQuery(targetQuery);
    }

    /**
     * Each SourceQuery is built with the A2F variable at 10 as its source but is registered on the
     * other end: the Association at 2 with "association", or the FKey at 9 with "fkey".
     */
    public void createNACLinkQueries()
    {
        TargetQuery targetQuery = null;
        SourceQuery sourceQuery = null;
        Variable sourceVar = null;
        Variable targetVar = null;
        sourceVar = nacVariables.get(0).get(10);
        targetVar = nacVariables.get(0).get(2);
        sourceQuery = new SourceQuery(sourceVar, targetVar, "association");
        targetVar.addOutQuery(sourceQuery);
        sourceVar = nacVariables.get(0).get(10);
        targetVar = nacVariables.get(0).get(9);
        sourceQuery = new SourceQuery(sourceVar, targetVar, "fkey");
        targetVar.addOutQuery(sourceQuery);
    }

    /**
     * Each pair is checked once with i < j, and the query is stored only on the earlier variable.
     * For n variables this gives at most n(n-1)/2 queries, which is 36 for the nine LHS variables.
     */
    public void createInjectivityQueries(Vector<Variable> vars, Vector<EClass> types)
    {
        for(int i = 0; i < vars.size(); i++)
        {
            for(int j = i + 1; j < vars.size(); j++)
                if(typesLinked(types.get(i), types.get(j)))
                {
                    InjectivityQuery injectivityQuery = new InjectivityQuery(vars.get(i), vars.get(j));
                    vars.get(i).addOutQuery(injectivityQuery);
                }

        }

    }

    /**
     * The relation is symmetric. It returns true when both types are non-null and are either equal
     * or one is in the other's full supertype set.
     */
    public boolean typesLinked(EClass first, EClass second)
    {
        if(first == null || second == null)
            return false;
        if(first.equals(second))
            return true;
        if(first.getEAllSuperTypes().contains(second))
            return true;
        if(second.getEAllSuperTypes().contains(first))
            return true;
        else
            return false;
    }

    public void initVarQueries()
    {
        VariableQuery variableQuery = null;
        Variable sourceVar = null;
        Variable targetVar = null;
    }

    /**
     * Runs the LHS name and type filters first, then the NAC pass.
     */
    public void reduceDomains()
    {
        reduceLHSDomains();
        reduceNACDomains();
    }

    public void reduceLHSDomains()
    {
        Vector<EObject> domain = null;
        EStructuralFeature feature = null;
        domain = lhsVariables.get(2).getDomain();
        // The loop runs from the end so that removals do not shift elements still to be visited.
        // When associationName is set, an Association stays only if its name equals it; when it is
        // null, nothing is removed.
        for(int j = domain.size() - 1; j >= 0; j--)
        {
            EObject current = domain.get(j);
            // The feature is looked up on each object's own class, so instances of subclasses are
            // handled too.
            feature = current.eClass().getEStructuralFeature("name");
            if(current.eGet(feature) == null && associationName != null)
                domain.remove(current);
            if(current.eGet(feature) != null && !current.eGet(feature).equals(associationName) && associationName != null)
                domain.remove(current);
        }

        // The Column at position 6 is filtered by its name against className and by its type
        // against dataType. Each filter is skipped when its string is null. Removing an already
        // removed object a second time has no effect.
        domain = lhsVariables.get(6).getDomain();
        for(int k = domain.size() - 1; k >= 0; k--)
        {
            EObject current = domain.get(k);
            feature = current.eClass().getEStructuralFeature("name");
            if(current.eGet(feature) == null && className != null)
                domain.remove(current);
            if(current.eGet(feature) != null && !current.eGet(feature).equals(className) && className != null)
                domain.remove(current);
            feature = current.eClass().getEStructuralFeature("type");
            if(current.eGet(feature) == null && dataType != null)
                domain.remove(current);
            if(current.eGet(feature) != null && !current.eGet(feature).equals(dataType) && dataType != null)
                domain.remove(current);
        }

    }

    public void reduceNACDomains()
    {
        Vector<EObject> domain = null;
        domain = nacVariables.get(0).get(2).getDomain();
        for(int j = domain.size() - 1; j >= 0; j--)
        {
            EObject current = domain.get(j);
        }

    }

    /**
     * mapping is read by LHS position. A null entry leaves that variable free. A non-null entry
     * narrows the variable to that object only if the object is in its domain; otherwise the
     * domain is kept and a message goes to standard error.
     */
    public void instanciateVariables(Vector<EObject> mapping)
    {
        for(int i = 0; i < mapping.size(); i++)
            if(mapping.get(i) != null)
            {
                EObject assigned = mapping.get(i);
                Variable variable = lhsVariables.get(i);
                if(variable.getDomain().contains(assigned))
                    variable.setDomain(assigned);
                else
                    System.err.println("Assigned value is not part of the variable domain");
            }

    }

    public Vector<EObject> getSolution()
    {
        // Zero and negative match indices both use the true flag and positive ones use false. In
        // every case matchIndex is passed on to pick the solution.
        if(matchIndex < 1)
            matchfinder = new Matchfinder(lhsVariables, nacVariables, true);
        else
            matchfinder = new Matchfinder(lhsVariables, nacVariables, false);
        return matchfinder.getSolution(matchIndex);
    }

    public Vector<Vector<EObject>> getSolutions()
    {
        // Always builds a fresh Matchfinder with the false flag over the current LHS and NAC
        // variables.
        matchfinder = new Matchfinder(lhsVariables, nacVariables, false);
        return matchfinder.getSolutions();
    }

    // Collects the distinct objects bound at the given variable position over all solutions
    public Vector<EObject> getSolutionForIndex(int index)
    {
        // The index is checked only against the width of the first solution: an out-of-range index
        // returns null, while a null solution list gives an empty result. Duplicates are dropped
        // in first-seen order, so bindings A, B, A across three solutions yield A, B.
        Vector<Vector<EObject>> solutions = getSolutions();
        Vector<EObject> result = new Vector<EObject>();
        if(solutions != null)
        {
            if(solutions.get(0).size() <= index)
                return null;
            for(int j = 0; j < solutions.size(); j++)
            {
                EObject current = solutions.get(j).get(index);
                if(!result.contains(current))
                    result.add(current);
            }

            return result;
        } else
        {
            return result;
        }
    }

    /**
     * Returns a new vector and leaves the input untouched. Each step removes a random position
     * from a copy, so for three elements it picks from 3, then 2, then 1, and any permutation can
     * occur. A new Random is created on each call.
     */
    public Vector<EObject> shuffleDomain(Vector<EObject> domain)
    {
        Vector<EObject> remaining = new Vector<EObject>();
        remaining.addAll(domain);
        Vector<EObject> result = new Vector<EObject>();
        Random random = new Random();
        while(remaining.size() > 0)
        {
            int position = random.nextInt(remaining.size());
            EObject picked = remaining.get(position);
            remaining.remove(position);
            result.add(picked);
        }

        return result;
    }

    /**
     * Maps each EClass to every indexed object that is an instance of it, directly or through
     * inheritance. It is filled once by the constructors.
     */
    private HashMap<EClass, Vector<EObject>> typeToDomain;
    private Vector<EPackage> ePackage;
    /**
     * Package-visible. Position i holds the variable for the i-th pattern element laid out by
     * initLHSVariables.
     */
    Vector<Variable> lhsVariables;
    /**
     * Holds one entry per NAC, each a position-aligned vector that may contain null placeholders.
     */
    Vector<Vector<Variable>> nacVariables;
    /**
     * These three are filter values for reduceLHSDomains. All start null, which disables the
     * matching filter.
     */
    String associationName;
    String dataType;
    String className;
    /**
     * Holds the Matchfinder from the latest search and is replaced on every call to getSolution or
     * getSolutions.
     */
    Matchfinder matchfinder;
    private int matchIndex;
}
