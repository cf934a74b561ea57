package dalvavo.util;

import com.change_vision.jude.api.inf.DalvavoAPI;
import com.change_vision.jude.api.inf.editor.BasicModelEditor;
import com.change_vision.jude.api.inf.editor.ClassDiagramEditor;
import com.change_vision.jude.api.inf.editor.SequenceDiagramEditor;
import com.change_vision.jude.api.inf.exception.InvalidEditingException;
import com.change_vision.jude.api.inf.exception.InvalidUsingException;
import com.change_vision.jude.api.inf.exception.ProjectNotFoundException;
import com.change_vision.jude.api.inf.model.AggregationKind;
import com.change_vision.jude.api.inf.model.IAssociation;
import com.change_vision.jude.api.inf.model.IAttribute;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IClassifierTemplateParameter;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.IElement;
import com.change_vision.jude.api.inf.model.IGeneralization;
import com.change_vision.jude.api.inf.model.IModel;
import com.change_vision.jude.api.inf.model.INamedElement;
import com.change_vision.jude.api.inf.model.IOperation;
import com.change_vision.jude.api.inf.model.IPackage;
import com.change_vision.jude.api.inf.model.IParameter;
import com.change_vision.jude.api.inf.model.IRealization;
import com.change_vision.jude.api.inf.model.ITypedElement;
import com.change_vision.jude.api.inf.presentation.INodePresentation;
import com.change_vision.jude.api.inf.presentation.IPresentation;
import com.change_vision.jude.api.inf.project.ProjectAccessor;
import com.change_vision.jude.api.inf.view.IDiagramViewManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plug-in's access to the host model. Names of packages and classes come as FQNs: packages
 * are separated by "::" and nested classes by "$", as in "com::example::Outer$Inner".
 */
public class DalvavoApiHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(DalvavoApiHelper.class);

    /** Types that name no class of the model. */
    private static final Set<String> PRIMITIVE_TYPES = Set.of("void", "boolean", "byte", "char", "short", "int",
            "long", "float", "double", "string", "var");
    private static final Set<String> VISIBILITIES = Set.of("public", "private", "protected", "package");

    /** Layout of an automatically created class diagram: classes in rows of four. */
    private static final int DIAGRAM_COLUMNS = 4;
    private static final double DIAGRAM_COLUMN_WIDTH = 220;
    private static final double DIAGRAM_ROW_HEIGHT = 160;
    private static final double DIAGRAM_MARGIN = 40;

    private final ProjectAccessor projectAccessor;
    private final IModel projectModel;
    private final BasicModelEditor basicModelEditor;
    private final ClassDiagramEditor classDiagramEditor;
    private final SequenceDiagramEditor sequenceDiagramEditor;
    private final IDiagramViewManager diagramViewManager;

    public DalvavoApiHelper() throws ClassNotFoundException, ProjectNotFoundException, IOException, InvalidUsingException {
        projectAccessor = DalvavoAPI.getDalvavoAPI().getProjectAccessor();
        projectModel = projectAccessor.getProject();
        basicModelEditor = projectAccessor.getBasicModelEditor();
        classDiagramEditor = projectAccessor.getClassDiagramEditor();
        sequenceDiagramEditor = projectAccessor.getSequenceDiagramEditor();
        diagramViewManager = projectAccessor.getViewManager().getDiagramViewManager();
    }

    /** The host's edition, which names the folder of this plug-in's files under ~/.dalvavo. */
    public static String getEdition() {
        try {
            return DalvavoAPI.getDalvavoAPI().getProjectAccessor().getDalvavoEdition();
        } catch (ClassNotFoundException e) {
            LOGGER.error("The host API is not available.", e);
            return "default";
        }
    }

    public BasicModelEditor getBasicModelEditor() {
        return basicModelEditor;
    }

    public SequenceDiagramEditor getSequenceDiagramEditor() {
        return sequenceDiagramEditor;
    }

    public IModel getProjectModel() {
        return projectModel;
    }

    /** Finds or creates each package of a "::"-separated path; null or blank gives the root. */
    public IPackage findOrCreatePackage(String packageName) throws InvalidEditingException {
        IPackage current = projectModel;
        if (packageName == null || packageName.isBlank()) {
            return current;
        }
        for (String name : packageName.split("::")) {
            if (name.isBlank()) {
                continue;
            }
            IPackage parent = current;
            current = Arrays.stream(parent.getOwnedElements())
                    .filter(element -> element instanceof IPackage && name.equals(element.getName()))
                    .map(IPackage.class::cast).findFirst()
                    .orElse(null);
            if (current == null) {
                current = basicModelEditor.createPackage(parent, name);
            }
        }
        return current;
    }

    /**
     * Finds or creates the class of an FQN, with its packages and outer classes. Null or blank
     * gives null.
     */
    public IClass findOrCreateClass(String fqn) throws InvalidEditingException {
        if (fqn == null || fqn.isBlank()) {
            return null;
        }
        int separator = fqn.lastIndexOf("::");
        INamedElement owner = findOrCreatePackage(separator < 0 ? null : fqn.substring(0, separator));
        IClass current = null;
        for (String name : fqn.substring(separator < 0 ? 0 : separator + 2).split("\\$")) {
            current = findClass(owner, name);
            if (current == null) {
                current = basicModelEditor.createClass(owner, name);
            }
            owner = current;
        }
        return current;
    }

    /** The class of that name directly in a package, or nested directly in a class; else null. */
    public IClass findClass(INamedElement parent, String className) {
        INamedElement[] candidates = parent instanceof IClass cls ? cls.getNestedClasses() : ((IPackage) parent).getOwnedElements();
        return Arrays.stream(candidates)
                .filter(element -> element instanceof IClass && className.equals(element.getName()))
                .map(IClass.class::cast).findFirst()
                .orElse(null);
    }

    /**
     * Prepares a class that a tool reuses. Unless its members are kept, its attributes and
     * operations are deleted so that the new analysis rebuilds them. Association ends are kept:
     * associations are matched again when they are recreated.
     */
    public void dealWithReusedClass(IClass reusedClass, boolean isKeepMember) throws InvalidEditingException {
        if (isKeepMember) {
            return;
        }
        for (IAttribute attribute : reusedClass.getAttributes()) {
            if (attribute.getAssociation() == null) {
                basicModelEditor.delete(attribute);
            }
        }
        for (IOperation operation : reusedClass.getOperations()) {
            basicModelEditor.delete(operation);
        }
    }

    /** Gives the class exactly these template parameters, in this order of creation. */
    public void synchronizeTemplateParameters(IClass targetClass, List<String> names, boolean removeUnlisted)
            throws InvalidEditingException {
        List<String> existing = new ArrayList<>();
        for (IClassifierTemplateParameter parameter : targetClass.getTemplateParameters()) {
            if (removeUnlisted && !names.contains(parameter.getName())) {
                basicModelEditor.delete(parameter);
            } else {
                existing.add(parameter.getName());
            }
        }
        for (String name : names) {
            if (!existing.contains(name)) {
                basicModelEditor.createTemplateParameter(targetClass, name);
            }
        }
    }

    /**
     * The class named by a type expression, found or created. Type arguments, array brackets and
     * varargs dots are ignored; null, blank and primitive types give null.
     */
    public IClass resolveType(String typeExpression) throws InvalidEditingException {
        return findOrCreateClass(toClassName(typeExpression));
    }

    /**
     * Like resolveType, but a name without a package is first looked up from the subclass
     * outwards: among the classes nested in its owners, then in its package and the packages
     * above.
     */
    public IClass resolveSuperType(IClass subClass, String typeExpression) throws InvalidEditingException {
        String className = toClassName(typeExpression);
        if (className != null && !className.contains("::")) {
            for (IElement scope = subClass.getOwner(); scope instanceof INamedElement namedScope; scope = scope.getOwner()) {
                IClass found = findClassPath(namedScope, className);
                if (found != null) {
                    return found;
                }
            }
        }
        return findOrCreateClass(className);
    }

    private IClass findClassPath(INamedElement scope, String path) {
        IClass found = null;
        for (String name : path.split("\\$")) {
            found = findClass(scope, name);
            if (found == null) {
                return null;
            }
            scope = found;
        }
        return found;
    }

    private static String toClassName(String typeExpression) {
        if (typeExpression == null) {
            return null;
        }
        String name = typeExpression.replaceAll("<.*>", "").replace("[]", "").replace("...", "").trim();
        return name.isEmpty() || PRIMITIVE_TYPES.contains(name) ? null : name;
    }

    /**
     * The target end of an association from source to target whose target role has this name,
     * or null, so that an association made again is updated instead of added twice.
     */
    public IAttribute reuseAssociationEnd(IClass source, IClass target, String targetRoleName) {
        return Arrays.stream(source.getAttributes())
                .filter(end -> end.getAssociation() != null && end.getType() == target
                        && end.getAssociation().getMemberEnds()[1] == end && end.getName().equals(targetRoleName))
                .findFirst().orElse(null);
    }

    public IAttribute getOppositeAttribute(IAttribute associationEnd) {
        IAttribute[] ends = associationEnd.getAssociation().getMemberEnds();
        return ends[0] == associationEnd ? ends[1] : ends[0];
    }

    /** Sets ranges such as "1", "0..1", "0..*", "*" or "1, 3..5"; blank leaves it as it is. */
    public void setMultiplicity(IAttribute attribute, String multiplicity) throws InvalidEditingException {
        if (multiplicity == null || multiplicity.isBlank()) {
            return;
        }
        attribute.setMultiplicityStrings(Arrays.stream(multiplicity.split(","))
                .map(range -> range.trim().split("\\.\\."))
                .toArray(String[][]::new));
    }

    /** Null leaves the initial value as it is; any other text, even empty, replaces it. */
    public void setInitialValue(IAttribute attribute, String initialValue) throws InvalidEditingException {
        if (initialValue != null) {
            attribute.setInitialValue(initialValue);
        }
    }

    /**
     * Sets the type expression with empty type arguments made "?" and wildcards simplified. A
     * blank type leaves it as it is. A type the model refuses is logged with the tool arguments.
     */
    public void setTypeExpression(ITypedElement element, String typeExpression, JsonObject arguments) {
        if (typeExpression == null || typeExpression.isBlank()) {
            return;
        }
        String normalized = TypeSyntaxConverter.normalizeGenericSyntax(typeExpression);
        try {
            element.setTypeExpression(normalized);
        } catch (InvalidEditingException e) {
            LOGGER.warn("Type '{}' could not be set on {}: {} Arguments: {}", normalized, element.getName(), e.getMessage(), arguments);
        }
    }

    /** public, private, protected or package; null or any other value gives public. */
    public void setVisibility(INamedElement element, String visibility) throws InvalidEditingException {
        element.setVisibility(visibility != null && VISIBILITIES.contains(visibility) ? visibility : "public");
    }

    /**
     * The operation of the class with this name and these parameter types, or a new one. Types
     * are compared as setTypeExpression stores them, the last one with varargs made an array.
     */
    public IOperation findOrCreateOperation(IClass owner, String name, JsonArray parameters) throws InvalidEditingException {
        List<String> types = new ArrayList<>();
        for (int i = 0; i < parameters.size(); i++) {
            String type = parameters.get(i).getAsJsonObject().get("typeExpression").getAsString();
            if (i == parameters.size() - 1) {
                type = TypeSyntaxConverter.convertVarargsToArray(type);
            }
            types.add(TypeSyntaxConverter.normalizeGenericSyntax(type));
        }
        for (IOperation operation : owner.getOperations()) {
            if (operation.getName().equals(name)
                    && Arrays.stream(operation.getParameters()).map(IParameter::getTypeExpression).toList().equals(types)) {
                return operation;
            }
        }
        return basicModelEditor.createOperation(owner, name, "");
    }

    /**
     * Joins two one-way associations between the same two classes, each drawn from a field of one
     * of them, into one association navigable both ways, and deletes the second.
     */
    public void optimizeAssociations() throws ProjectNotFoundException, InvalidEditingException {
        List<IAssociation> associations = new ArrayList<>(projectAccessor.findElements(IAssociation.class));
        for (IAssociation association : associations) {
            if (!isOneWay(association)) {
                continue;
            }
            IAttribute[] ends = association.getMemberEnds();
            for (IAssociation reverse : associations) {
                IAttribute[] reverseEnds = reverse.getMemberEnds();
                if (reverse != association && isOneWay(reverse) && ends[0].getType() != ends[1].getType()
                        && reverseEnds[0].getType() == ends[1].getType() && reverseEnds[1].getType() == ends[0].getType()
                        && reverseEnds[0].getAggregationKind() == AggregationKind.NONE) {
                    ends[0].setName(reverseEnds[1].getName());
                    ends[0].setNavigability("Navigable");
                    ends[0].setMultiplicityStrings(reverseEnds[1].getMultiplicityStrings());
                    basicModelEditor.delete(reverse);
                    break;
                }
            }
        }
    }

    /** Made from one field: only the target end is named, and the association is still live. */
    private boolean isOneWay(IAssociation association) {
        IAttribute[] ends = association.getMemberEnds();
        return association.getOwner() != null && ends[0].getName().isEmpty() && !ends[1].getName().isEmpty();
    }

    public IDiagram findDiagramById(String id) throws ProjectNotFoundException {
        return findElementById(id, IDiagram.class);
    }

    public IPresentation findPresentationById(IDiagram diagram, String id) throws InvalidUsingException {
        return Arrays.stream(diagram.getPresentations()).filter(presentation -> presentation.getID().equals(id))
                .findFirst().orElse(null);
    }

    /** The element of the project with this id and type, or null. */
    public <E extends IElement> E findElementById(String id, Class<E> type) throws ProjectNotFoundException {
        IElement element = id == null ? null : projectAccessor.findElementById(id);
        return type.isInstance(element) ? type.cast(element) : null;
    }

    /** Closes and opens again those of the diagrams that are open, so that they show changes. */
    public void reopenDiagrams(List<IDiagram> diagrams) {
        List<IDiagram> openDiagrams = Arrays.asList(diagramViewManager.getOpenDiagrams());
        for (IDiagram diagram : diagrams) {
            if (openDiagrams.contains(diagram)) {
                diagramViewManager.close(diagram);
                open(diagram);
            }
        }
    }

    public void open(IDiagram diagram) {
        diagramViewManager.open(diagram);
    }

    /**
     * Creates a class diagram named after the package that shows the classes directly in it, in
     * rows of four, with the generalizations, realizations and associations among them. With
     * isDetail their attributes and operations are shown.
     */
    public IDiagram autoCreateClassDiagram(IPackage targetPackage, boolean isDetail, boolean isOpen)
            throws InvalidUsingException, InvalidEditingException {
        IDiagram diagram = classDiagramEditor.createClassDiagram(targetPackage, targetPackage.getName());
        Map<IClass, INodePresentation> nodes = new HashMap<>();
        List<IClass> classes = Arrays.stream(targetPackage.getOwnedElements())
                .filter(IClass.class::isInstance).map(IClass.class::cast).toList();
        for (IClass cls : classes) {
            int index = nodes.size();
            INodePresentation node = classDiagramEditor.createNodePresentation(cls, new Point2D.Double(
                    DIAGRAM_MARGIN + index % DIAGRAM_COLUMNS * DIAGRAM_COLUMN_WIDTH,
                    DIAGRAM_MARGIN + index / DIAGRAM_COLUMNS * DIAGRAM_ROW_HEIGHT));
            node.setProperty("attribute_visibility", String.valueOf(isDetail));
            node.setProperty("operation_visibility", String.valueOf(isDetail));
            nodes.put(cls, node);
        }
        for (IClass cls : classes) {
            for (IGeneralization generalization : cls.getGeneralizations()) {
                link(generalization, nodes.get(cls), nodes.get(generalization.getSuperType()));
            }
            for (IRealization realization : cls.getClientRealizations()) {
                link(realization, nodes.get(cls), nodes.get(realization.getSupplier()));
            }
            for (IAttribute attribute : cls.getAttributes()) {
                IAssociation association = attribute.getAssociation();
                if (association != null && association.getMemberEnds()[1] == attribute) {
                    link(association, nodes.get(cls), nodes.get(attribute.getType()));
                }
            }
        }
        if (isOpen) {
            open(diagram);
        }
        return diagram;
    }

    /** Draws a relation when both of its classes are on the diagram. */
    private void link(IElement relation, INodePresentation source, INodePresentation target) throws InvalidEditingException {
        if (source != null && target != null) {
            classDiagramEditor.createLinkPresentation(relation, source, target);
        }
    }
}
