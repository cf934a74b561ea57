/*
 * Plugin action that opens a ReverseDialog parented to the invoking window.
 */
package dalvavo;

import dalvavo.ui.ReverseDialog;

import com.change_vision.jude.api.inf.ui.IPluginActionDelegate;
import com.change_vision.jude.api.inf.ui.IWindow;

public class TemplateAction implements IPluginActionDelegate {

	@Override
	public Object run(IWindow window) {

		ReverseDialog reverseDialog = new ReverseDialog(window.getParent());

		reverseDialog.setVisible(true);

		// The action yields no value, so null is returned once the dialog is shown.
		return null;
	}
}
