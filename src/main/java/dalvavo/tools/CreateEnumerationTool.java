/*
 * Creates or reuses an enumeration, nested either in an owner class or in a package, and adds any
 * named literals it lacks. It plugs into CreateClassTool by overriding createClass, so the
 * surrounding creation flow comes from the parent class. The descriptor likewise appends every
 * CreateClassTool parameter after its own literals parameter. findEnumeration turns an existing
 * plain class of the same name into an enumeration before reusing it.
 */
package dalvavo.tools;

import dalvavo.ai.ToolDescriptor;
import dalvavo.ai.ToolParameterDescriptor;
import dalvavo.util.DalvavoApiHelper;

import com.change_vision.jude.api.inf.editor.BasicModelEditor;
import com.change_vision.jude.api.inf.exception.InvalidEditingException;
import com.change_vision.jude.api.inf.exception.InvalidUsingException;
import com.change_vision.jude.api.inf.exception.ProjectNotFoundException;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.IEnumeration;
import com.change_vision.jude.api.inf.model.IEnumerationLiteral;
import com.change_vision.jude.api.inf.model.INamedElement;
import com.change_vision.jude.api.inf.model.IPackage;
import com.change_vision.jude.api.inf.presentation.IPresentation;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

/**
 * Tool to create an enumeration, optionally with enumeration literals.
 */
public class CreateEnumerationTool extends CreateClassTool {

	public CreateEnumerationTool(DalvavoApiHelper dalvavoHelper) {
		super(dalvavoHelper);
	}

	public static ToolDescriptor getDescriptor() {
		var descriptor = new ToolDescriptor("create_enumeration_tool",
				"Creates a new enumeration, optionally with enumeration literals, and can show it on a diagram.");

		var literalName = new ToolParameterDescriptor("name", "string", "Enumeration literal name.", true);
		var literalSchema = new ToolParameterDescriptor("literal_item", "Schema for a single enumeration literal", true,
				Arrays.asList(literalName));
		descriptor.addParameter(
				new ToolParameterDescriptor("literals", "Optional: List of enumeration literals.", false, literalSchema));

		// Every parameter of CreateClassTool's descriptor follows the literals parameter
		// unchanged.
		for (var param : CreateClassTool.getDescriptor().getParameters()) {
			descriptor.addParameter(param);
		}

		return descriptor;
	}

	@Override
	protected IClass createClass(BasicModelEditor modelEditor, JsonObject arguments)
			throws ClassNotFoundException, InvalidEditingException, ProjectNotFoundException, InvalidUsingException {
		final var className = arguments.get("className").getAsString();
		final var packageName = arguments.has("packageName") ? arguments.get("packageName").getAsString() : null;
		final var ownerClassFQN = arguments.has("ownerClass") ? arguments.get("ownerClass").getAsString() : null;
		// isKeepMember defaults to false and is only passed on to dealWithReusedClass when an
		// existing enumeration is reused.
		final var isKeepMember = arguments.has("isKeepMember") ? arguments.get("isKeepMember").getAsBoolean() : false;

		IEnumeration enumeration;

		// When ownerClass resolves to a class, the enumeration is nested in it; otherwise it goes
		// into the package named by packageName.
		if (dalvavoHelper.findOrCreateClass(ownerClassFQN) instanceof IClass ownerClass) {
			enumeration = findEnumeration(modelEditor, className, ownerClass, isKeepMember);
			if (null == enumeration) {
				// The new enumeration is created at the project root and then moved under the
				// owner class.
				enumeration = modelEditor.createEnumeration(dalvavoHelper.getProjectModel(), className);
				modelEditor.changeParent(ownerClass, enumeration);
			}
		} else {
			IPackage ownerPackage = dalvavoHelper.findOrCreatePackage(packageName);
			enumeration = findEnumeration(modelEditor, className, ownerPackage, isKeepMember);
			if (null == enumeration) {
				enumeration = modelEditor.createEnumeration(ownerPackage, className);
			}
		}

		// Add literals if provided
		if (arguments.has("literals") && arguments.get("literals").isJsonArray()) {
			// Literals are matched by name only. A name already on the enumeration is skipped, so
			// rerunning with the same list adds nothing, and existing literals missing from the
			// list are kept.
			JsonArray literals = arguments.getAsJsonArray("literals");

			for (JsonElement literalEl : literals) {
				JsonObject literalObj = literalEl.getAsJsonObject();
				String literalNameStr = literalObj.get("name").getAsString();

				// Check if the enumeration literal already exists
				boolean literalExists = false;
				for (IEnumerationLiteral existingLiteral : enumeration.getEnumerationLiterals()) {
					if (existingLiteral.getName().equals(literalNameStr)) {
						literalExists = true;
						break;
					}
				}

				if (!literalExists) {
					modelEditor.createEnumerationLiteral(enumeration, literalNameStr);
				}
			}
		}
		return enumeration;
	}

	/**
	 * Looks up className under parent and returns it as an IEnumeration, or null when it is absent
	 * or not an enumeration after conversion. A plain class found there gets the enumeration
	 * stereotype and the jude.enumeration tagged value. The diagrams showing it are then reopened,
	 * once each, and it is looked up again so the refreshed element can be tested as an
	 * IEnumeration.
	 */
	private IEnumeration findEnumeration(BasicModelEditor modelEditor, String className, INamedElement parent, boolean isKeepMember)
			throws InvalidEditingException, ClassNotFoundException, InvalidUsingException {
		IClass newClass = dalvavoHelper.findClass(parent, className);
		if (newClass != null && !(newClass instanceof IEnumeration)) {
			if (!newClass.hasStereotype("enumeration")) {
				newClass.addStereotype("enumeration");
			}
			modelEditor.createTaggedValue(newClass, "jude.enumeration", "true");

			List<IDiagram> diagrams = Arrays.stream(newClass.getPresentations()).map(IPresentation::getDiagram).distinct().toList();
			dalvavoHelper.reopenDiagrams(diagrams);
			newClass = dalvavoHelper.findClass(parent, className);
		}
		if (newClass instanceof IEnumeration enumeration) {
			dalvavoHelper.dealWithReusedClass(newClass, isKeepMember);
			return enumeration;
		}
		return null;
	}

}
