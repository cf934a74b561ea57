/*
 * Builds a UML combined fragment (alt, opt, loop, par or critical) on a sequence diagram from JSON
 * arguments and reports the outcome as a JSON status object. execute first resolves the covered
 * lifeline presentations to find the fragment's horizontal extent, and lengthens any lifeline too
 * short to reach the fragment's bottom. It then clips the box to an enclosing fragment's operand
 * found by getParentCombinedFragmentBounds. Next it creates the fragment through the shared
 * sequence diagram editor, sets the guards, and adds the remaining operands with their heights
 * stored as presentation properties. Any exception becomes an error status instead of propagating.
 */
package dalvavo.tools;

import dalvavo.ai.ToolDescriptor;
import dalvavo.ai.ToolParameterDescriptor;
import dalvavo.util.DalvavoApiHelper;

import com.change_vision.jude.api.inf.editor.SequenceDiagramEditor;
import com.change_vision.jude.api.inf.exception.InvalidUsingException;
import com.change_vision.jude.api.inf.model.ICombinedFragment;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.IInteractionOperand;
import com.change_vision.jude.api.inf.model.ILifeline;
import com.change_vision.jude.api.inf.model.ISequenceDiagram;
import com.change_vision.jude.api.inf.presentation.INodePresentation;
import com.change_vision.jude.api.inf.presentation.IPresentation;
import com.change_vision.jude.api.inf.presentation.PresentationPropertyUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateCombinedFragmentTool {

	private static final Logger LOGGER = LoggerFactory.getLogger(CreateCombinedFragmentTool.class);

	private final DalvavoApiHelper dalvavoHelper;

	/**
	 * Margin used three ways: the extra lifeline length past the fragment's bottom, the horizontal
	 * widening (2 × OFFSET = 20 on each side), and the inset kept from a parent operand's left and
	 * right edges.
	 */
	private static final double OFFSET = 10.0;

	public CreateCombinedFragmentTool(DalvavoApiHelper dalvavoHelper) {
		this.dalvavoHelper = dalvavoHelper;
	}

	/**
	 * x and width are not parameters because execute derives them from the covered lifelines.
	 */
	public static ToolDescriptor getDescriptor() {
		ToolDescriptor descriptor = new ToolDescriptor("create_combined_fragment_tool",
				"Creates a CombinedFragment with operands and precise geometry control");

		descriptor.addParameter(new ToolParameterDescriptor("diagramId", "string", "ID of the sequence diagram", true));

		descriptor.addParameter(new ToolParameterDescriptor("fragmentType", "string",
				"Type: alt/opt/loop/par/critical", true, List.of("alt", "opt", "loop", "par", "critical")));

		descriptor.addParameter(new ToolParameterDescriptor("coveredLifelineIds", "array",
				"List of IDs of lifelines covered by this fragment. x and width will be calculated based on these lifelines' positions.",
				true,
				new ToolParameterDescriptor("lifeline_id_item", "string", "Lifeline ID", true)));

		descriptor.addParameter(new ToolParameterDescriptor("y", "number",
				"Y coordinate of top-left corner of the fragment.", true));

		descriptor.addParameter(new ToolParameterDescriptor("height", "number",
				"Total height of fragment, calculated by the AI based on operand heights.", true));

		// Operands with guard and height
		descriptor.addParameter(new ToolParameterDescriptor("operands", "array", "Operand definitions", true,
				new ToolParameterDescriptor("operand_item", "Operand details", true, Arrays.asList(
						new ToolParameterDescriptor("guard", "string", "Condition text", false),
						new ToolParameterDescriptor("height", "number", "Operand height", true)))));
		return descriptor;
	}

	public JsonObject execute(JsonObject arguments) {
		JsonObject result = new JsonObject();

		try {
			final String diagramId = arguments.get("diagramId").getAsString();
			final String fragmentType = arguments.get("fragmentType").getAsString();
			final double y = arguments.get("y").getAsDouble();
			final JsonArray operands = arguments.getAsJsonArray("operands");
			final double totalHeight = arguments.get("height").getAsDouble();
			final JsonArray coveredLifelineIds = arguments.getAsJsonArray("coveredLifelineIds");

			double actualX;
			double actualWidth;

			// Without at least one covered lifeline id this block is skipped and the
			// IllegalArgumentException below is thrown, which the catch turns into an error
			// status.
			if (coveredLifelineIds != null && !coveredLifelineIds.isEmpty()) {
				List<ILifeline> coveredLifelines = new ArrayList<>();
				final var diagram = (ISequenceDiagram) dalvavoHelper.findDiagramById(diagramId);
				final SequenceDiagramEditor editor = dalvavoHelper.getSequenceDiagramEditor();
				// The editor comes from the helper, so it must be pointed at this diagram before
				// createCombinedFragment is called.
				editor.setDiagram(diagram);

				double minX = Double.MAX_VALUE;
				double maxX = Double.MIN_VALUE;
				boolean foundAnyLifeline = false;

				for (JsonElement lifelineIdEl : coveredLifelineIds) {
					String lifelineId = lifelineIdEl.getAsString();
					// Ids matching no presentation are skipped; the cast assumes any match is a
					// node presentation.
					INodePresentation lifelinePs = (INodePresentation) dalvavoHelper.findPresentationById(diagram, lifelineId);
					if (lifelinePs == null)
						continue;
					if (lifelinePs.getModel() instanceof ILifeline lifeline) {
						coveredLifelines.add(lifeline);
						minX = Math.min(minX, lifelinePs.getLocation().getX());
						maxX = Math.max(maxX, lifelinePs.getLocation().getX() + lifelinePs.getWidth());
						foundAnyLifeline = true;
						// Example: a lifeline head at y=20 with height 40 and lifeline_length 300
						// ends at 360. For a fragment at y=200 with height 250 the bottom is 450,
						// so length becomes 450 − 60 + 10 = 400 and the line ends 10 past the
						// fragment.
						double lifelineEndY = lifelinePs.getLocation().getY() + lifelinePs.getHeight()
								+ Double.valueOf(lifelinePs.getProperty("lifeline_length"));
						if (lifelineEndY < y + totalHeight) {
							double length = (y + totalHeight) - (lifelinePs.getLocation().getY() + lifelinePs.getHeight()) + OFFSET;
							lifelinePs.setProperty("lifeline_length", String.valueOf(length));
						}
					}
				}

				// x spans from the leftmost lifeline's left edge to the rightmost one's right
				// edge, e.g. lifelines at x=100 and x=300, each 40 wide, give x=100 and width 240.
				// If none resolved, a fixed 50/100 box is used and the covered list stays empty,
				// so every fragment on the diagram qualifies as a parent candidate below.
				if (foundAnyLifeline) {
					actualX = minX;
					actualWidth = maxX - minX;
				} else {
					actualX = 50.0;
					actualWidth = 100.0;
				}

				// Keep the fragment inside the enclosing operand of a parent CombinedFragment, if any.
				var bounds = new Rectangle2D.Double(actualX, y, actualWidth, totalHeight);
				// The parent is looked up with the unwidened box, before the margin is added on
				// the next line.
				Rectangle2D parentBounds = getParentCombinedFragmentBounds(diagram, bounds, coveredLifelines);
				// Continuing the example, the box widens by 20 on each side to x=80, width 280,
				// right edge 360.
				bounds.setRect(bounds.getX() - 2 * OFFSET, bounds.getY(), bounds.getWidth() + 4 * OFFSET, bounds.getHeight());
				if (null != parentBounds) {
					// Both edges are clamped to stay OFFSET inside the parent operand. With a
					// parent spanning 60 to 355, the left edge stays 80 (the larger of 80 and 70)
					// and the right edge becomes 345, giving width 265.
					double leftX = Math.max(bounds.getX(), parentBounds.getX() + OFFSET);
					double rightX = Math.min(bounds.getMaxX(), parentBounds.getMaxX() - OFFSET);
					bounds.setRect(leftX, bounds.getY(), rightX - leftX, bounds.getHeight());
				}

				final INodePresentation fragmentPresentation = editor.createCombinedFragment(
						"", fragmentType,
						new Point2D.Double(bounds.getX(), bounds.getY()), bounds.getWidth(), bounds.getHeight());
				final ICombinedFragment fragment = (ICombinedFragment) fragmentPresentation.getModel();

				// Configure operands with height sizes
				String guard = arguments.has("guard") ? arguments.get("guard").getAsString() : "";
				if(operands.size() > 1 || guard.equals("")) {
					JsonObject firstOperand = operands.get(0).getAsJsonObject();
					if (firstOperand.has("guard")) {
						guard = firstOperand.get("guard").getAsString();
					}
				}
				fragment.getInteractionOperands()[0].setGuard(guard);

				// Operands after the first are appended in order. Length key i records the height
				// of operand i − 1, which marks the boundary before operand i. The last operand's
				// height is never stored, and getParentCombinedFragmentBounds likewise treats the
				// last operand as the rest of the fragment.
				for (int i = 1; i < operands.size(); i++) {
					JsonObject operandDef = operands.get(i).getAsJsonObject();
					fragment.addInteractionOperand("", operandDef.has("guard") ? operandDef.get("guard").getAsString() : "");
					JsonObject previousOperandDef = operands.get(i - 1).getAsJsonObject();
					fragmentPresentation.setProperty(PresentationPropertyUtil.createOperandLengthKey(i),
							String.valueOf(previousOperandDef.get("height").getAsDouble()));
				}

				result.addProperty("status", "success");
				// The returned id is the model element's id, not the presentation's.
				result.addProperty("fragmentId", fragment.getId());
				result.addProperty("message", "CombinedFragment '" + fragmentType + "' created.");
				return result;
			}

			throw new IllegalArgumentException("Parameter 'coveredLifelineIds' must be provided and cannot be empty.");

		} catch (Exception e) {
			result.addProperty("status", "error");
			result.addProperty("message", "Error in CreateCombinedFragmentTool: " + e.getMessage());
			LOGGER.warn("Error creating combined fragment : {} Arguments: {}", e.getMessage(), arguments);
		}

		return result;
	}

	/**
	 * Returns the operand rectangle of an existing combined fragment that fully contains rect, or
	 * null. Presentations are scanned from the end of the diagram's array backwards, and the first
	 * fit wins. A fragment is a candidate only when its first operand's lifelines include every
	 * covered lifeline.
	 */
	private Rectangle2D getParentCombinedFragmentBounds(IDiagram diagram, Rectangle2D rect, List<ILifeline> coveredLifelines) throws InvalidUsingException {
		for (IPresentation presentation : Arrays.asList(diagram.getPresentations()).reversed()) {
			if (!(presentation instanceof INodePresentation nodePs)) {
				continue;
			}
			if (!(nodePs.getModel() instanceof ICombinedFragment fragment)) {
				continue;
			}
			IInteractionOperand[] operands = fragment.getInteractionOperands();
			ILifeline[] lifelines = operands[0].getLifelines();
			if(!Arrays.asList(lifelines).containsAll(coveredLifelines)) {
				continue;
			}
			var totalBounds = nodePs.getRectangle();
			double currentY = totalBounds.getY();
			// Operand i spans downward from the running y by the height stored under key i + 1,
			// and the last operand takes the remainder down to the fragment's bottom. For example,
			// a fragment at y=100 with height 300 and key 1 = 120 gives operands 100–220 and
			// 220–400.
			for (int i = 0; i < operands.length; i++) {
				double height = totalBounds.getMaxY() - currentY;
				if (i < operands.length - 1) {
					String property = nodePs.getProperty(PresentationPropertyUtil.createOperandLengthKey(i + 1));
					height = Double.valueOf(property);
				}
				var bounds = new Rectangle2D.Double(totalBounds.getX(), currentY, totalBounds.getWidth(), height);
				if (bounds.contains(rect)) {
					return bounds;
				}
				currentY += height;
			}
		}
		return null;
	}
}
