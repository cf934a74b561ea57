/*
 * A modal dialog that edits the named API configurations kept in the static
 * `ConfigUtil.apiConfigs` map and the `ConfigUtil.currentConfigName` pointer. The constructor
 * loads that map from preferences, builds the form, wires listeners and calls `populateConfigUI`,
 * which fills the combo box and the four fields. Picking a combo entry copies that config into the
 * fields. Add, Edit and Delete change the shared map directly and then repopulate; OK writes the
 * fields back under the selected name and saves the map. Test runs `ApiTester.testConnection` on a
 * `SwingWorker`; while it runs, the controls are disabled, mutating actions are refused, and
 * `dispose` cancels the worker.
 */
package dalvavo.ui;

import dalvavo.util.ApiConfig;
import dalvavo.util.ApiTester;
import dalvavo.util.ConfigUtil;
import dalvavo.util.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Add, Edit and Delete change `ConfigUtil.apiConfigs` in memory right away. Within this class,
 * only `onOk` calls `saveApiConfigsOnly`, so closing with Cancel leaves those changes in memory
 * but unsaved.
 */
public class OptionDialog extends EscDialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(OptionDialog.class);
    private static final long serialVersionUID = 1L;

    /**
     * Holds the keys of `apiConfigs`, or one placeholder text item when the map is empty. Handlers
     * treat any item that is not a map key as "no selection".
     */
    private JComboBox<String> configComboBox;
    private JTextField nameField;
    private JTextField urlField;
    private JPasswordField keyField;
    private JTextField modelField;

    private JButton testButton;
    private JButton addButton;
    private JButton editButton;
    private JButton deleteButton;

    /**
     * The most recent connection test. A non-null worker that is not done is what
     * `isTestingInProgress` treats as a running test. It is replaced by the next test, not cleared
     * when one finishes.
     */
    private SwingWorker<Boolean, Void> currentWorker;

    /**
     * `addListeners` runs before `populateConfigUI`, so the selections made while populating also
     * pass through the combo listener. `pack` comes last, so the size reflects the filled-in
     * content.
     */
    public OptionDialog(JDialog owner) {
        super(owner, Messages.getString("option.dialog.title"), true);

        // Must run before `populateConfigUI`, which reads `ConfigUtil.apiConfigs` to fill the
        // combo box.
        ConfigUtil.loadApiConfigsFromPreferences();

        setupDialogProperties();

        JPanel apiPanel = createApiConfigPanel();
        JPanel buttonPanel = createButtonPanel();

        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(apiPanel, BorderLayout.NORTH);

        add(mainPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        addListeners();
        populateConfigUI();

        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * The dialog's own content pane gets `BorderLayout` with 10-pixel gaps. The form goes in
     * CENTER and the OK/Cancel row goes in SOUTH.
     */
    private void setupDialogProperties() {
        setLayout(new BorderLayout(10, 10));
    }

    /**
     * Builds a `GridBagLayout` grid. Row 0 holds a label and the combo box spanning three columns,
     * rows 1–4 hold labels in column 0 and fields in column 1, and row 5 holds the button row. One
     * `gbc` object is reused, so each setting carries over to later `add` calls until it is
     * overwritten.
     */
    private JPanel createApiConfigPanel() {
        JPanel apiPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        apiPanel.add(new JLabel(Messages.getString("option.dialog.current_config")), gbc);

        configComboBox = new JComboBox<>();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        apiPanel.add(configComboBox, gbc);

        // `gridwidth` must drop back to 1 here, or the labels would inherit the combo box's span
        // of three columns. The HORIZONTAL fill from the combo box still carries over to the
        // labels.
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 1;
        apiPanel.add(new JLabel(Messages.getString("option.dialog.name")), gbc);
        gbc.gridy = 2;
        apiPanel.add(new JLabel(Messages.getString("option.dialog.api_url")), gbc);
        gbc.gridy = 3;
        apiPanel.add(new JLabel(Messages.getString("option.dialog.api_key")), gbc);
        gbc.gridy = 4;
        apiPanel.add(new JLabel(Messages.getString("option.dialog.api_model")), gbc);

        nameField = new JTextField(30);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // `weightx` 1.0 set here stays in effect for the remaining fields and the button row, so
        // column 1 absorbs any extra width.
        gbc.weightx = 1.0;
        apiPanel.add(nameField, gbc);

        urlField = new JTextField(30);
        gbc.gridx = 1;
        gbc.gridy = 2;
        apiPanel.add(urlField, gbc);

        keyField = new JPasswordField(30);
        gbc.gridx = 1;
        gbc.gridy = 3;
        apiPanel.add(keyField, gbc);

        modelField = new JTextField(30);
        gbc.gridx = 1;
        gbc.gridy = 4;
        apiPanel.add(modelField, gbc);

        // カスタムボタンパネル（右寄せ）
        JPanel configButtonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        testButton = new JButton(Messages.getString("option.dialog.test_connection"));
        addButton = new JButton(Messages.getString("option.dialog.add"));
        editButton = new JButton(Messages.getString("option.dialog.edit"));
        deleteButton = new JButton(Messages.getString("option.dialog.delete"));

        addButton.setToolTipText(Messages.getString("option.dialog.add.tooltip"));
        editButton.setToolTipText(Messages.getString("option.dialog.edit.tooltip"));
        deleteButton.setToolTipText(Messages.getString("option.dialog.delete.tooltip"));
        testButton.setToolTipText(Messages.getString("option.dialog.test_connection.tooltip"));

        configButtonsPanel.add(testButton);
        configButtonsPanel.add(addButton);
        configButtonsPanel.add(editButton);
        configButtonsPanel.add(deleteButton);

        // With HORIZONTAL fill the panel stretches across both columns. Its own right-aligned
        // `FlowLayout` then places the four buttons at the right edge.
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER; // 中央揃え
        apiPanel.add(configButtonsPanel, gbc);

        return apiPanel;
    }

    /**
     * A separator runs across the top, with OK and Cancel at the east side. Cancel only disposes:
     * through the `dispose` override it stops a running test, and it saves nothing.
     */
    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel(new BorderLayout());
        JSeparator separator = new JSeparator();
        buttonPanel.add(separator, BorderLayout.NORTH);

        JPanel commandButtons = new JPanel();
        JButton okButton = new JButton(Messages.getString("dialog.ok"));
        JButton cancelButton = new JButton(Messages.getString("dialog.cancel"));
        commandButtons.add(okButton);
        commandButtons.add(cancelButton);
        buttonPanel.add(commandButtons, BorderLayout.EAST);

        okButton.addActionListener(e -> onOk());
        cancelButton.addActionListener(e -> dispose());

        return buttonPanel;
    }

    /**
     * Every read of a field goes through this, so stored values, duplicate checks and change
     * detection all ignore leading and trailing spaces.
     */
    private String getTrimmedText(JTextComponent component) {
        return component.getText().trim();
    }

    private void addListeners() {
        // During a test, a selection change is reverted to `currentConfigName` on a later
        // event-queue turn, which avoids changing the selection from inside its own event. The
        // fields therefore keep showing the values under test; the combo box is also disabled
        // then, so this is a second guard.
        configComboBox.addActionListener(e -> {
            if (isTestingInProgress()) {
                SwingUtilities.invokeLater(() -> {
                    String selectedItemName = (String) configComboBox.getSelectedItem();
                    if (selectedItemName != null && ConfigUtil.apiConfigs.containsKey(selectedItemName)) {
                        configComboBox.setSelectedItem(ConfigUtil.currentConfigName);
                    }
                });
                return;
            }

            // A name that is not a map key, such as the placeholder item or null, clears all four
            // fields instead of loading a config.
            String selectedName = (String) configComboBox.getSelectedItem();
            ApiConfig config = null;
            if (selectedName != null && ConfigUtil.apiConfigs.containsKey(selectedName)) {
                config = ConfigUtil.apiConfigs.get(selectedName);
                nameField.setText(config.getName());
                urlField.setText(config.getUrl());
                keyField.setText(config.getKey());
                modelField.setText(config.getModel());
            } else {
                nameField.setText("");
                urlField.setText("");
                keyField.setText("");
                modelField.setText("");
            }
            // Each `setText` above has already fired the document listener. This final call
            // recomputes Edit and Delete against the newly selected config.
            updateButtonStates();
        });

        addButton.addActionListener(e -> onAdd());
        editButton.addActionListener(e -> onEdit());
        deleteButton.addActionListener(e -> onDelete());
        testButton.addActionListener(e -> onTest());

        // One listener is shared by all four documents, so every insert or removal in any field
        // re-evaluates which buttons are enabled.
        DocumentListener documentListener = new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                updateButtonStates();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateButtonStates();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                updateButtonStates();
            }
        };

        nameField.getDocument().addDocumentListener(documentListener);
        urlField.getDocument().addDocumentListener(documentListener);
        keyField.getDocument().addDocumentListener(documentListener);
        modelField.getDocument().addDocumentListener(documentListener);
    }

    /**
     * While a test runs, all four buttons are forced off. Otherwise Add, Edit/Delete and Test are
     * decided independently by the three helpers.
     */
    private void updateButtonStates() {
        if (isTestingInProgress()) {
            addButton.setEnabled(false);
            editButton.setEnabled(false);
            deleteButton.setEnabled(false);
            testButton.setEnabled(false);
            return;
        }
        updateAddButtonState();
        updateEditButtonState();
        updateTestButtonState();
    }

    /**
     * Example: with "Local" already stored, typing " Local " trims to "Local" and disables Add,
     * while "Local2" enables it.
     */
    private void updateAddButtonState() {
        String name = getTrimmedText(nameField);
        addButton.setEnabled(!name.isEmpty() && !ConfigUtil.apiConfigs.containsKey(name));
    }

    /**
     * Edit is enabled only when a stored config is selected and at least one trimmed field differs
     * from its stored value. Delete needs just a stored selection. Stored values are compared raw,
     * so a stored value with surrounding spaces counts as changed.
     */
    private void updateEditButtonState() {
        String selectedName = (String) configComboBox.getSelectedItem();
        ApiConfig currentConfig = (selectedName != null) ? ConfigUtil.apiConfigs.get(selectedName) : null;

        if (currentConfig != null) {
            boolean isNameChanged = !Objects.equals(currentConfig.getName(), getTrimmedText(nameField));
            boolean isUrlChanged = !Objects.equals(currentConfig.getUrl(), getTrimmedText(urlField));
            boolean isKeyChanged = !Objects.equals(currentConfig.getKey(), getTrimmedText(keyField));
            boolean isModelChanged = !Objects.equals(currentConfig.getModel(), getTrimmedText(modelField));
            editButton.setEnabled(isNameChanged || isUrlChanged || isKeyChanged || isModelChanged);
            deleteButton.setEnabled(true);
        } else {
            editButton.setEnabled(false);
            deleteButton.setEnabled(false);
        }
    }

    /**
     * Test needs URL, key and model to be non-empty after trimming; the name field plays no part.
     */
    private void updateTestButtonState() {
        boolean hasUrl = !getTrimmedText(urlField).isEmpty();
        boolean hasKey = !getTrimmedText(keyField).isEmpty();
        boolean hasModel = !getTrimmedText(modelField).isEmpty();
        testButton.setEnabled(hasUrl && hasKey && hasModel);
    }

    private void onOk() {
        // Refused during a test so the saved map cannot change while the worker is checking the
        // values it captured.
        if (isTestingInProgress()) {
            JOptionPane.showMessageDialog(this, Messages.getString("option.dialog.error.test_in_progress"),
                    Messages.getString("dialog.error.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // For a selected stored config, the current field values are stored under the selected
        // name, which becomes current; Add and Edit are the paths for new and renamed entries. The
        // whole map is then saved and the dialog closes.
        String selectedName = (String) configComboBox.getSelectedItem();
        if (selectedName != null && ConfigUtil.apiConfigs.containsKey(selectedName)) {
            ConfigUtil.currentConfigName = selectedName;
            // The key comes from the combo selection, not `nameField`, so a name typed into the
            // field is ignored on this path.
            ApiConfig currentConfig = new ApiConfig(selectedName, getTrimmedText(urlField), getTrimmedText(keyField), getTrimmedText(modelField));
            ConfigUtil.apiConfigs.put(currentConfig.getName(), currentConfig);
        }
        // Saving runs even when no stored config is selected, for example after deleting the last
        // one, so deletions made in this session are written as well.
        ConfigUtil.saveApiConfigsOnly();
        dispose();
    }

    /**
     * The three values are read on the event thread into locals captured by the worker, so the
     * background thread never reads Swing components.
     */
    private void onTest() {
        if (isTestingInProgress()) return;

        String url = getTrimmedText(urlField);
        String key = getTrimmedText(keyField);
        String model = getTrimmedText(modelField);

        if (!url.isEmpty() && !key.isEmpty() && !model.isEmpty()) {
            if (currentWorker != null && !currentWorker.isDone()) {
                currentWorker.cancel(true);
            }

            // The UI is locked before `execute`, so no action can slip in between starting the
            // worker and the controls being disabled.
            testButton.setEnabled(false);
            testButton.setText(Messages.getString("option.dialog.testing"));
            setAllFieldsEnabled(false);

            currentWorker = new SwingWorker<Boolean, Void>() {
                @Override
                protected Boolean doInBackground() throws Exception {
                    // Runs off the event thread; `done` below runs back on the event thread once
                    // this returns, throws or is cancelled.
                    return ApiTester.testConnection(url, key, model);
                }

                @Override
                protected void done() {
                    // 1. ダイアログが生きているかチェック
                    if (!OptionDialog.this.isDisplayable()) {
                        // 既に破棄済みなら何もしないで抜ける
                        return;
                    }

                    try {
                        // 2. 破棄済みでないのに isCancelled() が true の場合は処理しない
                        if (!isCancelled()) {
                            // `get` rethrows a failure from `doInBackground` wrapped in an
                            // exception. The catch below logs it and shows its message under the
                            // failure text.
                            boolean success = get();
                            if (success) {
                                JOptionPane.showMessageDialog(OptionDialog.this,
                                        Messages.getString("dialog.success.connection_test"),
                                        Messages.getString("dialog.success.title"),
                                        JOptionPane.INFORMATION_MESSAGE);
                            } else {
                                JOptionPane.showMessageDialog(OptionDialog.this,
                                        Messages.getString("dialog.failure.connection_test"),
                                        Messages.getString("dialog.failure.title"),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    } catch (Exception ex) {
                        // キャンセル時の例外は無視してよい
                        if (!isCancelled()) {
                            LOGGER.error("Connection test failed", ex);
                            JOptionPane.showMessageDialog(OptionDialog.this,
                                    Messages.getString("dialog.failure.connection_test") + "\n" + ex.getMessage(),
                                    Messages.getString("dialog.failure.title"),
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    } finally {
                        // 3. ここでもウィンドウが表示中の場合のみ UI状態を戻す
                        if (OptionDialog.this.isDisplayable()) {
                            // When `done` runs, the worker already reports done, so
                            // `isTestingInProgress` is false and `restoreUIState` re-enables the
                            // controls.
                            restoreUIState();
                        }
                    }
                }
            };
            currentWorker.execute();
        } else {
            JOptionPane.showMessageDialog(this, Messages.getString("option.dialog.error.all_required"),
                    Messages.getString("dialog.error.title"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Repeats the checks behind Add's enablement, then stores the trimmed values under the new
     * name and makes it current. `populateConfigUI` then selects it and reloads the fields;
     * nothing is saved until OK.
     */
    private void onAdd() {
        if (isTestingInProgress()) {
            JOptionPane.showMessageDialog(this, Messages.getString("option.dialog.error.test_in_progress"),
                    Messages.getString("dialog.error.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        String name = getTrimmedText(nameField);
        String url = getTrimmedText(urlField);
        String key = getTrimmedText(keyField);
        String model = getTrimmedText(modelField);

        if (name.isEmpty()) {
            JOptionPane.showMessageDialog(this, Messages.getString("option.dialog.error.empty_name"),
                    Messages.getString("dialog.error.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (ConfigUtil.apiConfigs.containsKey(name)) {
            JOptionPane.showMessageDialog(this, Messages.getString("option.dialog.error.name_exists"),
                    Messages.getString("dialog.error.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        ConfigUtil.apiConfigs.put(name, new ApiConfig(name, url, key, model));
        ConfigUtil.currentConfigName = name;
        populateConfigUI();
    }

    /**
     * Renaming removes the old key and puts the new one. Example: selected "A", name field "B", no
     * "B" stored gives a map with "B" and no "A", and "B" becomes current. With the same name,
     * `put` replaces the entry in place.
     */
    private void onEdit() {
        if (isTestingInProgress()) {
            JOptionPane.showMessageDialog(this, Messages.getString("option.dialog.error.test_in_progress"),
                    Messages.getString("dialog.error.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        String originalName = (String) configComboBox.getSelectedItem();
        if (originalName == null || !ConfigUtil.apiConfigs.containsKey(originalName)) {
            JOptionPane.showMessageDialog(this, Messages.getString("option.dialog.error.no_config_selected"),
                    Messages.getString("dialog.error.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        String newName = getTrimmedText(nameField);
        String url = getTrimmedText(urlField);
        String key = getTrimmedText(keyField);
        String model = getTrimmedText(modelField);

        // 新しい名前が空でないかチェック
        if (newName.isEmpty()) {
            JOptionPane.showMessageDialog(this, Messages.getString("option.dialog.error.empty_name"),
                    Messages.getString("dialog.error.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // 名前が変更された場合、新しい名前が既存のものと重複していないかチェック
        if (!originalName.equals(newName) && ConfigUtil.apiConfigs.containsKey(newName)) {
            JOptionPane.showMessageDialog(this, Messages.getString("option.dialog.error.name_exists"),
                    Messages.getString("dialog.error.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (!originalName.equals(newName)) {
            ConfigUtil.apiConfigs.remove(originalName);
        }

        ConfigUtil.apiConfigs.put(newName, new ApiConfig(newName, url, key, model));
        ConfigUtil.currentConfigName = newName;
        populateConfigUI();
    }

    /**
     * Deleting the current config makes the first key from the map's iteration current, or null
     * when the map is empty. The choice depends on the map's iteration order.
     */
    private void onDelete() {
        if (isTestingInProgress()) {
            JOptionPane.showMessageDialog(this, Messages.getString("option.dialog.error.test_in_progress"),
                    Messages.getString("dialog.error.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        String nameToDelete = (String) configComboBox.getSelectedItem();
        if (nameToDelete != null) {
            ConfigUtil.apiConfigs.remove(nameToDelete);

            if (nameToDelete.equals(ConfigUtil.currentConfigName)) {
                if (!ConfigUtil.apiConfigs.isEmpty()) {
                    ConfigUtil.currentConfigName = ConfigUtil.apiConfigs.keySet().iterator().next();
                } else {
                    ConfigUtil.currentConfigName = null;
                }
            }

            // Emptiness is captured before `loadFromResourcesIfEmpty`, so the reset notice appears
            // only when that call actually refilled the map.
            boolean wasEmpty = ConfigUtil.apiConfigs.isEmpty();
            ConfigUtil.loadFromResourcesIfEmpty();

            if (wasEmpty && !ConfigUtil.apiConfigs.isEmpty()) {
                JOptionPane.showMessageDialog(this, Messages.getString("option.dialog.info.config_reset"),
                        Messages.getString("dialog.success.title"), JOptionPane.INFORMATION_MESSAGE);
            }

            populateConfigUI();
        }
    }

    /**
     * Clears and rebuilds the combo box from the map keys. If `currentConfigName` is missing or
     * stale, index 0 is selected and written back as the current name, so this method also changes
     * `ConfigUtil` state.
     */
    private void populateConfigUI() {
        configComboBox.removeAllItems();

        if (!ConfigUtil.apiConfigs.isEmpty()) {
            for (String name : ConfigUtil.apiConfigs.keySet()) {
                configComboBox.addItem(name);
            }
            String currentName = ConfigUtil.currentConfigName;
            if (currentName != null && ConfigUtil.apiConfigs.containsKey(currentName)) {
                configComboBox.setSelectedItem(currentName);
            } else {
                configComboBox.setSelectedIndex(0);
                ConfigUtil.currentConfigName = (String) configComboBox.getSelectedItem();
            }

            String selectedName = (String) configComboBox.getSelectedItem();
            if (selectedName != null && ConfigUtil.apiConfigs.containsKey(selectedName)) {
                ApiConfig config = ConfigUtil.apiConfigs.get(selectedName);
                nameField.setText(config.getName());
                urlField.setText(config.getUrl());
                keyField.setText(config.getKey());
                modelField.setText(config.getModel());
            }
            // Fields are re-enabled only when no test is running; the final `updateButtonStates`
            // then narrows the buttons.
            if (!isTestingInProgress()) {
                setAllFieldsEnabled(true);
            }
            updateTestButtonState();
        } else {
            // The placeholder text is not a map key, so the combo listener, Edit, Delete and OK
            // all treat it as no selection.
            configComboBox.addItem(Messages.getString("option.dialog.no_configs"));
            nameField.setText("");
            urlField.setText("");
            keyField.setText("");
            modelField.setText("");
            setAllFieldsEnabled(false);
            testButton.setEnabled(false);
            editButton.setEnabled(false);
            deleteButton.setEnabled(false);
        }

        updateButtonStates();
    }

    /**
     * A worker that finished, failed or was cancelled counts as done, so only a test still running
     * returns true.
     */
    private boolean isTestingInProgress() {
        return currentWorker != null && !currentWorker.isDone();
    }

    /**
     * A blanket switch for the fields, the combo box and the buttons. Callers that re-enable
     * follow it with `updateButtonStates`, which disables the buttons that do not apply.
     */
    private void setAllFieldsEnabled(boolean enabled) {
        nameField.setEnabled(enabled);
        urlField.setEnabled(enabled);
        keyField.setEnabled(enabled);
        modelField.setEnabled(enabled);
        configComboBox.setEnabled(enabled);
        addButton.setEnabled(enabled);
        editButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        testButton.setEnabled(enabled);
    }

    /**
     * Resets the Test label that `onTest` changed to "testing", then recomputes the buttons from
     * the current field contents.
     */
    private void restoreUIState() {
        setAllFieldsEnabled(!isTestingInProgress());
        testButton.setText(Messages.getString("option.dialog.test_connection"));
        updateButtonStates();
    }

    /**
     * Cancelling with interruption lets a blocked background call be interrupted. Its later `done`
     * call then finds the dialog no longer displayable and returns without showing dialogs or
     * touching controls.
     */
    @Override
    public void dispose() {
        if (currentWorker != null && !currentWorker.isDone()) {
            currentWorker.cancel(true);
        }
        super.dispose();
    }
}
