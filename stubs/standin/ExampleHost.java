// Example host: a stand-in for the UML tool that hosts the plug-in, on the host API stand-in. A
// main window whose menu runs the plug-in's action; after each run it prints what the model holds.
// It is not the real host.
package standin;

import dalvavo.Activator;
import dalvavo.TemplateAction;

import com.change_vision.jude.api.inf.DalvavoAPI;
import com.change_vision.jude.api.inf.model.AggregationKind;
import com.change_vision.jude.api.inf.model.IAssociation;
import com.change_vision.jude.api.inf.model.IAttribute;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.ICombinedFragment;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.IEnumeration;
import com.change_vision.jude.api.inf.model.IGeneralization;
import com.change_vision.jude.api.inf.model.IInteractionOperand;
import com.change_vision.jude.api.inf.model.ILifeline;
import com.change_vision.jude.api.inf.model.IMessage;
import com.change_vision.jude.api.inf.model.INamedElement;
import com.change_vision.jude.api.inf.model.IOperation;
import com.change_vision.jude.api.inf.model.IPackage;
import com.change_vision.jude.api.inf.model.IRealization;
import com.change_vision.jude.api.inf.model.ISequenceDiagram;
import com.change_vision.jude.api.inf.presentation.IPresentation;
import com.change_vision.jude.api.inf.project.ProjectAccessor;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public final class ExampleHost {

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        new Activator().start(null);
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Example host");
            JMenuItem reverse = new JMenuItem("AI Reverse...");
            reverse.addActionListener(event -> {
                new TemplateAction().run(() -> frame);
                System.out.println(printModel());
            });
            JMenu tools = new JMenu("Tools");
            tools.add(reverse);
            JMenuBar menuBar = new JMenuBar();
            menuBar.add(tools);
            frame.setJMenuBar(menuBar);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(480, 240);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    /** The packages, classes with their members and relations, and diagrams of the model. */
    public static String printModel() {
        try {
            ProjectAccessor accessor = DalvavoAPI.getDalvavoAPI().getProjectAccessor();
            StringBuilder out = new StringBuilder("=== Model ===\n");
            printPackage(accessor.getProject(), "", out);
            out.append("Associations:\n");
            for (IAssociation association : accessor.findElements(IAssociation.class)) {
                IAttribute[] ends = association.getMemberEnds();
                out.append("  ").append(end(ends[0])).append(" -- ").append(end(ends[1])).append('\n');
            }
            out.append("Open diagrams: ").append(Arrays.stream(accessor.getViewManager().getDiagramViewManager()
                    .getOpenDiagrams()).map(IDiagram::getName).collect(Collectors.joining(", "))).append('\n');
            return out.toString();
        } catch (Exception e) {
            return "The model could not be read: " + e;
        }
    }

    private static String end(IAttribute end) {
        return end.getType().getName() + (end.getName().isEmpty() ? "" : " " + end.getName())
                + (end.getMultiplicityStrings().length == 0 ? "" : " [" + Arrays.stream(end.getMultiplicityStrings())
                        .map(range -> String.join("..", range)).collect(Collectors.joining(",")) + "]")
                + (end.getAggregationKind() == AggregationKind.NONE ? "" : " " + end.getAggregationKind());
    }

    private static void printPackage(IPackage pkg, String indent, StringBuilder out) throws Exception {
        out.append(indent).append("package ").append(pkg.getName()).append('\n');
        for (INamedElement element : pkg.getOwnedElements()) {
            if (element instanceof IPackage child) {
                printPackage(child, indent + "  ", out);
            } else {
                printClass((IClass) element, indent + "  ", out);
            }
        }
        for (IDiagram diagram : pkg.getDiagrams()) {
            printDiagram(diagram, indent + "  ", out);
        }
    }

    private static void printClass(IClass cls, String indent, StringBuilder out) {
        out.append(indent).append(cls instanceof IEnumeration ? "enum " : "class ").append(cls.getName())
                .append(cls.getStereotypes().length > 0 ? " <<" + String.join(",", cls.getStereotypes()) + ">>" : "")
                .append(cls.isAbstract() ? " {abstract}" : "");
        for (IGeneralization generalization : cls.getGeneralizations()) {
            out.append(" extends ").append(generalization.getSuperType().getName());
        }
        for (IRealization realization : cls.getClientRealizations()) {
            out.append(" implements ").append(realization.getSupplier().getName());
        }
        out.append('\n');
        if (cls instanceof IEnumeration enumeration) {
            out.append(indent).append("  literals ").append(Arrays.stream(enumeration.getEnumerationLiterals())
                    .map(INamedElement::getName).collect(Collectors.joining(", "))).append('\n');
        }
        for (IAttribute attribute : cls.getAttributes()) {
            if (attribute.getAssociation() == null) {
                out.append(indent).append("  ").append(attribute.getVisibility()).append(' ').append(attribute.getName())
                        .append(" : ").append(attribute.getTypeExpression()).append('\n');
            }
        }
        for (IOperation operation : cls.getOperations()) {
            out.append(indent).append("  ").append(operation.getVisibility()).append(' ').append(operation.getName())
                    .append(Arrays.stream(operation.getParameters()).map(p -> p.getName() + " : " + p.getTypeExpression())
                            .collect(Collectors.joining(", ", "(", ")")))
                    .append(operation.getTypeExpression().isEmpty() ? "" : " : " + operation.getTypeExpression()).append('\n');
        }
        for (IClass nested : cls.getNestedClasses()) {
            printClass(nested, indent + "  ", out);
        }
    }

    private static void printDiagram(IDiagram diagram, String indent, StringBuilder out) throws Exception {
        out.append(indent).append("diagram ").append(diagram.getName()).append(" (")
                .append(diagram.getClass().getSimpleName().substring(1)).append(")\n");
        for (IPresentation presentation : diagram.getPresentations()) {
            out.append(indent).append("  [").append(presentation.getType()).append("] ")
                    .append(presentation.getModel() instanceof INamedElement named ? named.getName() : "")
                    .append(presentation.getProperties().isEmpty() ? "" : " " + presentation.getProperties()).append('\n');
        }
        if (diagram instanceof ISequenceDiagram sequence) {
            for (IMessage message : sequence.getInteraction().getMessages()) {
                out.append(indent).append("  message ").append(message.isAsynchronous() ? "async" : message.getKind()).append(' ').append(lifeline(message.getSource()))
                        .append(" -> ").append(lifeline(message.getTarget())).append(" : ").append(message.getName())
                        .append('(').append(message.getArgument()).append(')')
                        .append(message.getOperation() == null ? "" : " bound to " + message.getOperation().getName()).append('\n');
            }
            for (ICombinedFragment fragment : sequence.getInteraction().getFragments()) {
                out.append(indent).append("  fragment ").append(fragment.getInteractionOperator());
                for (IInteractionOperand operand : fragment.getInteractionOperands()) {
                    out.append(" [").append(operand.getGuard()).append(']');
                }
                out.append('\n');
            }
        }
    }

    private static String lifeline(ILifeline lifeline) {
        return lifeline.getName() + ":" + (lifeline.getBase() == null ? "" : lifeline.getBase().getName());
    }
}
