/*
 * Builds a modal Swing dialog that gathers settings for generating a class diagram or a sequence
 * diagram from a source directory. It loads its starting values from the static fields of
 * ConfigUtil and writes them back when the user goes on. The constructor builds every panel once.
 * Then populateConfigUI and the radio-button listeners both go through updateDiagramPanel, which
 * rebuilds the lower part of centerPanel for the chosen type and keeps the type selector at index
 * 0. A single instructionsPanel moves between new containers and shows either the class text area
 * or the sequence text area. OK saves the settings, closes the dialog and runs a Reverser built
 * from the current fields; Resume saves the settings and hands control to ImportJsonProcessor,
 * with a callback that closes the dialog.
 */
package dalvavo.ui;

import dalvavo.action.ClassDiagramReverser;
import dalvavo.action.ImportJsonProcessor;
import dalvavo.action.Reverser;
import dalvavo.action.SequenceDiagramReverser;
import dalvavo.util.ConfigUtil;
import dalvavo.util.DirectoryChooser;
import dalvavo.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ソースコードからの逆設計図自動生成用の設定・制御ダイアログ。
 *
 * <p>図種別（クラス図またはシーケンス図）の選択、解析対象ディレクトリ・包含サブディレクトリの指定、
 * 図種別ごとのオプション設定（クラス図: 自動作成・詳細、シーケンス図: 最大探索深度・エントリポイントメソッド）、
 * AI（LLM）向けユーザー指示の編集、および生成処理の起動をワンストップで提供する。
 * 表示文字列は {@link Messages} によりローカライズされ、設定は {@link ConfigUtil}
 * を介して永続化される。「OK」で {@link #createAIGenerator()} 経由の {@code Reverser} 実行へ委譲、
 * 「Resume」で {@link ImportJsonProcessor} による前回の解析結果からの再開に対応する。
 *
 * @see Reverser
 * @see ImportJsonProcessor
 * @see dalvavo.action.ClassDiagramReverser
 * @see dalvavo.action.SequenceDiagramReverser
 * @see ConfigUtil
 */
public class ReverseDialog extends EscDialog {

	/**
	 * Used only to log a failed configuration save.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ReverseDialog.class);
	private static final long serialVersionUID = 1L;

	private final JTextField sourceDirectoryField;
	private final JCheckBox includeSubdirectoriesCheckbox;
	private final JRadioButton classDiagramRadio;
	private final JRadioButton sequenceDiagramRadio;
	/**
	 * Both class-diagram checkboxes start selected, but populateConfigUI overwrites them from
	 * ConfigUtil before the dialog is shown.
	 */
	private final JCheckBox autoCreateClassDiagramCheckbox;
	private final JCheckBox detailClassDiagramCheckbox;
	private final JSpinner maxDepthSpinner;
	private final JTextArea entryTextArea;
	private final JTextArea classInstructionsArea;
	private final JTextArea sequenceInstructionsArea;
	/**
	 * Holds the diagram type selector as component 0, followed by the settings panel and the
	 * instructions container that updateDiagramPanel adds for the current type.
	 */
	private final JPanel centerPanel;
	private final JPanel classSettingsPanel;
	private final JPanel sequenceSettingsPanel;
	/**
	 * One shared panel whose single scroll pane is swapped between the class and sequence text
	 * areas; each new instructions container takes it over, because Swing removes a component from
	 * its old parent when it is added elsewhere.
	 */
	private final JPanel instructionsPanel;

	/**
	 * 逆設計図生成ダイアログを構築し、設定パネルを初期化して表示準備を完了する。
	 *
	 * <p>ソースディレクトリ入力欄・包含サブディレクトリチェックボックスを含む
	 * 入力エリアを上部に配置し、図種別ラジオボタン・クラス図設定・シーケンス図設定・
	 * AI（LLM）インストラクションエリア、および「Resume／オプション／OK／キャンセル」ボタンを
	 * 上部／中央／下部BorderLayoutに持つ。現在の {@link ConfigUtil} 設定値で初期状態を
	 * {@code populateConfigUI()} で復元する。
	 *
	 * @param owner 親ウィンドウ。{@code null} 可で中央表示の基準となる
	 */
	public ReverseDialog(Window owner) {
		// APPLICATION_MODAL blocks the application's other windows, so setVisible(true) on this
		// dialog does not return until the dialog is disposed.
		super(owner, Messages.getString("reverse.dialog.title"), Dialog.ModalityType.APPLICATION_MODAL);

		setLayout(new BorderLayout(10, 10));

	// コンポーネントの初期化
		sourceDirectoryField = new JTextField();
		includeSubdirectoriesCheckbox = new JCheckBox(Messages.getString("reverse.dialog.include.subdirectories"));
		// The subdirectory flag is restored here, not in populateConfigUI, so the saved value is
		// applied only once, at construction.
		includeSubdirectoriesCheckbox.setSelected(ConfigUtil.includeSubdirectories);

		classDiagramRadio = new JRadioButton(Messages.getString("reverse.dialog.class_diagram"));
		sequenceDiagramRadio = new JRadioButton(Messages.getString("reverse.dialog.sequence_diagram"));
		autoCreateClassDiagramCheckbox = new JCheckBox(Messages.getString("reverse.dialog.auto_create_class_diagram"), true);
		detailClassDiagramCheckbox = new JCheckBox(Messages.getString("reverse.dialog.detail_class_diagram"), true);
		// SpinnerNumberModel needs the saved depth to lie between 1 and 20, or its constructor
		// throws IllegalArgumentException; the spinner steps by 1.
		maxDepthSpinner = new JSpinner(new SpinnerNumberModel(ConfigUtil.maxDepth, 1, 20, 1));
		entryTextArea = new JTextArea(4, 50);
		classInstructionsArea = new JTextArea(10, 50);
		sequenceInstructionsArea = new JTextArea(10, 50);
		classInstructionsArea.setLineWrap(true);
		sequenceInstructionsArea.setLineWrap(true);
		classInstructionsArea.setWrapStyleWord(true);
		sequenceInstructionsArea.setWrapStyleWord(true);

		// These panels must exist before populateConfigUI runs, because updateDiagramPanel adds
		// classSettingsPanel or sequenceSettingsPanel, together with instructionsPanel, to
		// centerPanel.
		classSettingsPanel = createClassSettingsPanel();
		sequenceSettingsPanel = createSequenceSettingsPanel();
		instructionsPanel = createInstructionsPanel();

		centerPanel = createCenterPanel();

		JPanel sourcePanel = createSourceDirectoryPanel();
		JPanel buttonPanel = createButtonPanel();

	// リスナーの追加
		addListeners();

	// 各コンポーネントを設定から得られた情報に基づいて更新
		populateConfigUI();

	// レイアウトの設定
		add(sourcePanel, BorderLayout.NORTH);
		add(centerPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		
		// クラス図選択時は、シーケンス図パネルを表示した状態でpack()してウィンドウサイズを決める
		boolean wasClassDiagram = classDiagramRadio.isSelected();
		if (wasClassDiagram) {
			// 一度シーケンス図パネルに切り替えてからクラス図に戻す
			sequenceDiagramRadio.setSelected(true);
			// setSelected does not fire ActionEvents, so the listeners from addListeners stay
			// silent and the sequence layout has to be built by this direct call.
			updateDiagramPanel("sequenceDiagram");
		}
		
		// コンテンツのサイズに基づいてウィンドウサイズを調整し、その後位置を設定
		pack();
		
		if (wasClassDiagram) {
			// クラス図に戻す
			classDiagramRadio.setSelected(true);
			// The direct call is needed again because setSelected fires no action; the class
			// layout then keeps the window size computed for the sequence layout.
			updateDiagramPanel("classDiagram");
		}
		// Centering comes after pack because the position depends on the final size; a null owner
		// centers the dialog on the screen.
		setLocationRelativeTo(owner); 
	}

	/**
	 * レイアウト中の「ソースディレクトリ」関連UIを生成する。
	 *
	 * <p>ソースコードのルートディレクトリを入力するテキストフィールドと「参照…」ボタン、
	 * 包含サブディレクトリ指定チェックボックスを要素として含むタイトル付きパネルを返す。
	 * 入力フィールドは水平方向に伸長し、参照ボタンはGridBagLayoutにより中央配置される。
	 * タイトル付きボーダーで枠線内に要素を収容し、他のUI要素と視覚的に区切る。
	 *
	 * @return ソースディレクトリ入力領域を構成するGridBagLayout・タイトル付きパネル
	 */
	private JPanel createSourceDirectoryPanel() {
		JPanel contentPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// One constraints object is reused for every cell, so each later cell must reset any field
		// an earlier cell changed, as the browse button does with weightx and fill.
		c.insets = new Insets(2, 5, 2, 5);
		
	// ソースディレクトリ入力欄（第一行）
		c.gridx = 0;
		c.gridy = 0;
		// weightx 1 gives all extra width to the text field; the browse button, at weight 0, keeps
		// its preferred size.
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		contentPanel.add(sourceDirectoryField, c);
		
	// 参照ボタン（第一行・中央配置）
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		contentPanel.add(createBrowseButton(), c);
		
	// 包含サブディレクトリチェックボックス（第二行）
		c.gridx = 0;
		c.gridy = 1;
		// gridwidth 2 lets the checkbox span both the field column and the button column.
		c.gridwidth = 2;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 5, 5, 5);
		contentPanel.add(includeSubdirectoriesCheckbox, c);
		
	// ボーダー付きパネルで全体を囲む
		JPanel borderedPanel = new JPanel(new BorderLayout());
		TitledBorder titledBorder = BorderFactory.createTitledBorder(Messages.getString("reverse.dialog.source_directory"));
		titledBorder.setTitlePosition(TitledBorder.DEFAULT_POSITION);
		Border marginBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		// The empty margin is the outer border, so the 5-pixel gap lies outside the titled frame.
		Border compoundBorder = BorderFactory.createCompoundBorder(marginBorder, titledBorder);
		borderedPanel.setBorder(compoundBorder);
		borderedPanel.add(contentPanel, BorderLayout.CENTER);
		
		return borderedPanel;
	}

	/**
	 * 「参照」ボタンのUIを生成し、クリックイベント時のディレクトリ選択動作を登録する。
	 *
	 * <p>ボタンが選択されると {@link DirectoryChooser} を開き、ユーザーが選択したフォルダパスを
	 * {@code sourceDirectoryField} に反映する。
	 *
	 * @return 設定済みの参照ボタン
	 */
	private JButton createBrowseButton() {
		// 参照ボタンのテキスト取得
		JButton browseButton = new JButton(Messages.getString("reverse.dialog.browse"));
		
	// イベントリスナー用ラムダ関数を設定
		browseButton.addActionListener(e -> {
			// The trimmed current text and the saved source directory are both passed to the
			// chooser as starting points.
			String currentPath = sourceDirectoryField.getText().trim();
			File selectedDirectory = DirectoryChooser.choose(this, Messages.getString("reverse.dialog.browse"), currentPath, ConfigUtil.sourceDirectory);
			// A null result means no folder was chosen, and the field keeps its text.
			if (selectedDirectory != null) {
				sourceDirectoryField.setText(selectedDirectory.getAbsolutePath());
			}
		});
		
		return browseButton;
	}

	/**
	 * 「図種別（クラス図／シーケンス図）」選択UIを含む中央パネルを生成する。
	 *
	 * <p>クラス図とシーケンス図のラジオボタンをグループ化して表示する。
	 * 図種別専用の設定パネルは {@code updateDiagramPanel(String)} によりこのパネルへ追加・切り替えられる。
	 *
	 * @return ローカライズ済みラジオボタンを含む図種別選択パネル
	 */
	private JPanel createCenterPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;

		// 初期状態では図種別選択部分のみ追加し、設定パネルは updateDiagramPanel で切り替える
		JPanel diagramTypePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		diagramTypePanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("reverse.dialog.diagram_type")));
		ButtonGroup diagramGroup = new ButtonGroup();
        // Grouping makes the two radio buttons mutually exclusive.
        diagramGroup.add(classDiagramRadio);
        diagramGroup.add(sequenceDiagramRadio);
        diagramTypePanel.add(classDiagramRadio);
        diagramTypePanel.add(sequenceDiagramRadio);
        gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		// This panel is added first, so it stays at index 0, which updateDiagramPanel relies on to
		// tell it apart from the panels it removes.
		panel.add(diagramTypePanel, gbc);

		return panel;
	}
	
	/**
	 * クラス図専用の設定パネルを生成する。
	 *
	 * <p>「クラス図を自動作成する」「クラス図結果を詳細にする」
	 * の2つのチェックボックスを縦並びに持つGridBagLayout設定パネルを返す。
	 *
	 * @return クラス図オプションチェックボックスを含むパネル
	 */
	private JPanel createClassSettingsPanel() {
		JPanel classSettingsPanel = new JPanel(new GridBagLayout());
		classSettingsPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("reverse.dialog.class_settings")));
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 5, 2, 5);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		
	// チェックボックス（第一行）
		gbc.gridy = 0;
		autoCreateClassDiagramCheckbox.setToolTipText(Messages.getString("reverse.dialog.auto_create_class_diagram.tooltip"));
		classSettingsPanel.add(autoCreateClassDiagramCheckbox, gbc);
		
	// 詳細な結果生成チェックボックス（第二行）
		gbc.gridy = 1;
		detailClassDiagramCheckbox.setToolTipText(Messages.getString("reverse.dialog.detail_class_diagram.tooltip"));
		classSettingsPanel.add(detailClassDiagramCheckbox, gbc);
		
		return classSettingsPanel;
	}

	/**
	 * インストラクションエリアを保持するパネルの初期インスタンスを作成する。
	 * 初期状態ではクラス図用のインストラクションエリアを表示し、
	 * 切り替えは {@code updateDiagramPanel(String)} が担当する。
	 * @return インストラクションパネルの初期インスタンス
	 */
	private JPanel createInstructionsPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		// The scroll pane made here is thrown away by the first switchTo call, which clears
		// instructionsPanel and wraps the chosen area in a new one.
		panel.add(new JScrollPane(classInstructionsArea), BorderLayout.CENTER);
		return panel;
	}

	/**
	 * シーケンス図専用の設定パネルを生成する。
	 *
	 * <p>シーケンス図選択時に表示される以下の2つの設定グループを含む組み合わせパネルを返す:
	 * <ul>
	 *   <li>最大探索深度設定（スピナー＋ツールチップ）</li>
	 *   <li>エントリポイントメソッド指定（テキストエリア）</li>
	 * </ul>
	 *
	 * @return シーケンス図専用設定オプションを含むパネル（クラス図選択時は非表示）
	 */
	private JPanel createSequenceSettingsPanel() {
		// シーケンス図設定パネル
		JPanel sequenceSettingsPanel = new JPanel(new GridBagLayout());
		sequenceSettingsPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("reverse.dialog.sequence_settings")));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.WEST;
		
	// 最大探索深度ラベルとスピナーの左右配置
		JLabel maxDepthLabel = new JLabel(Messages.getString("reverse.dialog.max_depth"));
		maxDepthSpinner.setToolTipText(Messages.getString("reverse.dialog.max_depth.tooltip"));
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.NONE;
		sequenceSettingsPanel.add(maxDepthLabel, gbc);
		
		gbc.gridx = 1;
		sequenceSettingsPanel.add(maxDepthSpinner, gbc);
		
		// エントリポイントパネル
		JPanel entryMethodsPanel = new JPanel(new BorderLayout());
		entryMethodsPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("reverse.dialog.entry_methods")));
		JScrollPane entryScrollPane = new JScrollPane(entryTextArea);
		entryTextArea.setToolTipText(Messages.getString("reverse.dialog.entry_methods.tooltip"));
		entryMethodsPanel.add(entryScrollPane, BorderLayout.CENTER);
		
		gbc.gridx = 0;
		gbc.gridy = 1;
		// Spanning two columns with both weights at 1 lets the entry area sit under the label and
		// spinner and take all spare space in this panel.
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		sequenceSettingsPanel.add(entryMethodsPanel, gbc);

		return sequenceSettingsPanel;
	}

	/**
	 * 図種別ラジオボタンに選択に伴って図種別専用設定パネルの切り替えに必要なリスナを登録する。
	 */
	private void addListeners() {
		// These listeners fire only on user clicks; the setSelected calls in the constructor and
		// in populateConfigUI bypass them.
		classDiagramRadio.addActionListener(e -> updateDiagramPanel("classDiagram"));
		sequenceDiagramRadio.addActionListener(e -> updateDiagramPanel("sequenceDiagram"));
	}

	/**
	 * 図種別ラジオボタンの切り替えに応じて図種別専用の設定パネルを動的に更新する。
	 *
	 * <p>図種別選択パネル以外のコンポーネントを削除した上で、選択された図種別に対応する設定パネル
	 * （{@code classSettingsPanel} または {@code sequenceSettingsPanel}）とインストラクション枠を追加する。
	 * その後、インストラクションパネルに対応する図種別のテキストエリアを表示し、
	 * レイアウト再計算と再描画を実行する。
	 *
	 * @param diagramType 切り替え後の図種別。{@code "classDiagram"} がクラス図、その他はシーケンス図
	 */
	private void updateDiagramPanel(String diagramType) {
		// centerPanelから図種別専用パネルのみ削除（diagramTypePanelは元位置のまま）
		Component[] components = centerPanel.getComponents();
		// getComponents returns an array snapshot, so removals in the loop do not disturb the
		// iteration; index 0 is read again each time and stays the type selector because it is
		// never removed.
		for (Component comp : components) {
			// diagramTypePanelは削除対象から除外する
			if (comp != centerPanel.getComponent(0)) {
				centerPanel.remove(comp);
			}
		}

		// 選択された図種別に応じて設定パネルを追加
		if ("classDiagram".equals(diagramType)) {
			// クラス図設定パネル追加
			GridBagConstraints gbcClass = new GridBagConstraints();
			gbcClass.insets = new Insets(5, 5, 5, 5);
			gbcClass.fill = GridBagConstraints.BOTH;
			gbcClass.gridx = 0;
			gbcClass.gridy = 1;
			gbcClass.weightx = 1.0;
			// weighty 0 keeps the class settings at their preferred height, so spare height goes
			// to the instructions row below.
			gbcClass.weighty = 0.0;
			centerPanel.add(classSettingsPanel, gbcClass);
			
			// 指示パネル追加（クラス図用）
			JPanel instructionsContainer = createInstructionsContainer();
			
			GridBagConstraints gbcInstructions = new GridBagConstraints();
			gbcInstructions.insets = new Insets(5, 5, 5, 5);
			gbcInstructions.fill = GridBagConstraints.BOTH;
			gbcInstructions.gridx = 0;
			gbcInstructions.gridy = 2;
			gbcInstructions.weightx = 1.0;
			gbcInstructions.weighty = 0.7;
			centerPanel.add(instructionsContainer, gbcInstructions);

			// The scroll pane is swapped after the container is added; the revalidate below lays
			// out both at once.
			switchToClassInstructions();
		} else {
			// シーケンス図設定パネル追加
			GridBagConstraints gbcSeq = new GridBagConstraints();
			gbcSeq.insets = new Insets(5, 5, 5, 5);
			gbcSeq.fill = GridBagConstraints.BOTH;
			gbcSeq.gridx = 0;
			gbcSeq.gridy = 1;
			gbcSeq.weightx = 1.0;
			// With weights 0.3 and 0.7, spare height is shared about three to seven between the
			// sequence settings and the instructions; for example, 100 extra pixels give about 30
			// and 70.
			gbcSeq.weighty = 0.3;
			centerPanel.add(sequenceSettingsPanel, gbcSeq);
			
			// 指示パネル追加（シーケンス図用）
			JPanel instructionsContainer = createInstructionsContainer();
			
			GridBagConstraints gbcInstructions = new GridBagConstraints();
			gbcInstructions.insets = new Insets(5, 5, 5, 5);
			gbcInstructions.fill = GridBagConstraints.BOTH;
			gbcInstructions.gridx = 0;
			gbcInstructions.gridy = 2;
			gbcInstructions.weightx = 1.0;
			gbcInstructions.weighty = 0.7;
			centerPanel.add(instructionsContainer, gbcInstructions);

			switchToSequenceInstructions();
		}

		// revalidate recomputes the layout after the component changes and repaint clears areas
		// left by removed panels; the dialog's own size is not changed here.
		centerPanel.revalidate();
		centerPanel.repaint();
	}

	/**
	 * {@link ConfigUtil} の設定済み値からダイアログ上の各入力コンポーネントへ初期値を復元する。
	 *
	 * <p>ソースディレクトリ、図種別選択、クラス図オプション、
	 * シーケンス図オプション、AI（LLM）インストラクションを順に設定した後、
	 * {@code updateDiagramPanel(ConfigUtil.diagramType)} を呼び出して図種別に応じたパネル表示を同期する。
	 */
	private void populateConfigUI() {
		// ConfigUtil値を設定ダイアログに反映
		sourceDirectoryField.setText(ConfigUtil.sourceDirectory);
		
		// Any value other than "classDiagram", including null, selects the sequence diagram, which
		// matches the else branch in updateDiagramPanel.
		if ("classDiagram".equals(ConfigUtil.diagramType)) {
			classDiagramRadio.setSelected(true);
		} else {
			sequenceDiagramRadio.setSelected(true);
		}
		
		autoCreateClassDiagramCheckbox.setSelected(ConfigUtil.autoCreateClassDiagram);
		detailClassDiagramCheckbox.setSelected(ConfigUtil.detailClassDiagram);
		// Both instruction areas are filled whatever the saved type, so switching types in the
		// dialog shows the saved text for either one.
		classInstructionsArea.setText(ConfigUtil.classDiagramInstructions);        
		// Repeats the depth already given to the spinner model in the constructor.
		maxDepthSpinner.setValue(ConfigUtil.maxDepth);
		entryTextArea.setText(ConfigUtil.entries);
		sequenceInstructionsArea.setText(ConfigUtil.sequenceDiagramInstructions);
		
	// 指示パネルの初期構築
		updateDiagramPanel(ConfigUtil.diagramType);
	}

	/**
	 * インストラクションエリアを保持する外枠パネルを生成する。
	 * インストラクション編集UIの外枠を共通化する目的で {@code updateDiagramPanel(String)} から使用する。
	 * 
	 * @return LLMユーザーインストラクションエリアを保持するタイトル付きパネル
	 */
	private JPanel createInstructionsContainer() {
		// インストラクションラベルを含むパネル
		JPanel container = new JPanel(new BorderLayout(5, 5));
		container.setBorder(BorderFactory.createTitledBorder(Messages.getString("reverse.dialog.user_instructions")));  
		// Each call builds a new titled frame; adding instructionsPanel here moves it out of the
		// frame made by the previous call, which updateDiagramPanel has already removed.
		container.add(instructionsPanel, BorderLayout.CENTER);
		return container;
	}
	
	/**
	 * LLMユーザーインストラクションエリアをクラス図用の内容に設定する。
	 * 
	 * @see #createInstructionsPanel()
	 */
	private void switchToClassInstructions() {
		// インストラクションパネルのテキスト切り替え（クラス図用）
		instructionsPanel.removeAll();
		// A new scroll pane is needed because removeAll discarded the old one; the text area
		// itself keeps its content.
		instructionsPanel.add(new JScrollPane(classInstructionsArea), BorderLayout.CENTER);
		classInstructionsArea.setToolTipText(Messages.getString("reverse.dialog.class_instructions.tooltip"));
	}

	/**
	 * LLMユーザーインストラクションエリアをシーケンス図用の内容に設定する。
	 * 
	 * @see #createInstructionsPanel()
	 */
	private void switchToSequenceInstructions() {
		// インストラクションパネルのテキスト切り替え（シーケンス図用）
		instructionsPanel.removeAll();
		// As in the class case, only the scroll pane is new, and the sequence text survives every
		// switch.
		instructionsPanel.add(new JScrollPane(sequenceInstructionsArea), BorderLayout.CENTER);
		sequenceInstructionsArea.setToolTipText(Messages.getString("reverse.dialog.sequence_instructions.tooltip"));
	}

	/**
	 * 「OK」ボタン押下時に呼び出される処理。
	 *
	 * <p>現在の入力値を {@code saveSettingsToConfig()} で {@link ConfigUtil} に永続化した後、
	 * ダイアログを閉じ、{@code callAIReverse()} で実際の逆設計図自動生成処理へ委譲する。
	 */
	private void onOk() {
		// Settings are stored before dispose so the configuration reflects what was submitted.
		// callAIReverse then reads the fields of the disposed dialog. Dispose releases native
		// resources but keeps component state, so those reads still return the entered values.
		saveSettingsToConfig();
		dispose();
		callAIReverse();
	}
	
	/**
	 * 「キャンセル」ボタン押下時に呼び出される処理。
	 *
	 * <p>ダイアログを閉じるのみで、ConfigUtilへの保存処理やAIへの実行要求などがないため、
	 * 現在の状態の変更を一切行わずに終了する。
	 */
	private void onCancel() {
		dispose();
	}
	
	/**
	 * 「オプション」ボタン押下時に呼び出される処理。
	 *
	 * <p>このダイアログを親としてオプションダイアログをインスタンス化し、表示する。
	 */
	private void onOption() {
		// This dialog is passed as owner of the options dialog.
		new OptionDialog(this).setVisible(true);
	}

	/**
	 * 「Resume」ボタン押下時に呼び出される処理。
	 *
	 * <p>チェックボックスの値を取得してから設定を保存し、
	 * {@link ImportJsonProcessor#runResumeFromAnalysisResults} に
	 * このダイアログ、ダイアログを閉じる処理、取得した値を渡して前回の解析結果からの再開を委ねる。
	 */
	private void onResume() {
		// The flags are read before saving so that Resume gets the checkbox state even when the
		// sequence diagram is selected, a case in which saveSettingsToConfig does not store them.
		boolean autoCreate = autoCreateClassDiagramCheckbox.isSelected();
		boolean isDetail = detailClassDiagramCheckbox.isSelected();
		saveSettingsToConfig();
		// Passing this::dispose leaves it to ImportJsonProcessor to decide whether and when the
		// dialog closes.
		ImportJsonProcessor.runResumeFromAnalysisResults(this, this::dispose, autoCreate, isDetail);
	}

	/**
	 * 現在のダイアログ上の入力値（ソースディレクトリ・包含サブディレクトリ・図種別・図種別別パネルの内容）を
	 * {@link ConfigUtil} に反映し、{@link ConfigUtil#saveAppConfigOnly()} を呼び出して設定ファイルに永続化する。
	 *
	 * <p>図種別選択に応じて、クラス図のインストラクション・自動作成・詳細化フラグか、
	 * シーケンス図の深度・メソッドリスト・インストラクションのどちらかを保存する。
	 * 保存に失敗した場合は {@link IOException} をログ出力し、ユーザーにエラーダイアログを表示するが、
	 * ダイアログ自体は閉じない（処理の継続は呼び出し元の判断に委ねる）。
	 */
	private void saveSettingsToConfig() {
		// The path is trimmed before it is stored, so spaces typed around it are not saved.
		ConfigUtil.sourceDirectory = sourceDirectoryField.getText().trim();
		ConfigUtil.includeSubdirectories = includeSubdirectoriesCheckbox.isSelected();
		
		// Only the selected type's fields are written; edits made in the other type's panel during
		// this session are not saved.
		if (classDiagramRadio.isSelected()) {
			ConfigUtil.diagramType = "classDiagram";
			ConfigUtil.classDiagramInstructions = classInstructionsArea.getText();
			ConfigUtil.autoCreateClassDiagram = autoCreateClassDiagramCheckbox.isSelected();
			ConfigUtil.detailClassDiagram = detailClassDiagramCheckbox.isSelected();
		} else {
			ConfigUtil.diagramType = "sequenceDiagram";
			ConfigUtil.sequenceDiagramInstructions = sequenceInstructionsArea.getText();
			// The spinner's number model holds Integer values, so the cast unboxes straight to
			// int.
			ConfigUtil.maxDepth = (int) maxDepthSpinner.getValue();
			// Entries are trimmed, but the instruction texts are stored exactly as typed.
			ConfigUtil.entries = entryTextArea.getText().trim();
		}
		
		try {
			// On IOException the ConfigUtil fields in memory still hold the new values even though
			// the file was not written, and the caller goes on after the error message.
			ConfigUtil.saveAppConfigOnly();
		} catch (IOException ex) {
			LOGGER.error("Failed to save configuration.", ex);
			JOptionPane.showMessageDialog(this,
					Messages.getString("dialog.error.save_config"),
					Messages.getString("dialog.error.title"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * 画面右下に「Resume」「オプション」「OK」「キャンセル」の4つのボタンを
	 * {@link FlowLayout#RIGHT} で並べたボタンパネルを生成する。
	 *
	 * <p>各ボタンのイベントリスナーを登録し、それぞれの専用メソッド呼び出しを行う。
	 *
	 * @return 設定済みのボタンパネル
	 */
	private JPanel createButtonPanel() {
		// Buttons are right-aligned in the order they are added, with 10-pixel gaps.
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		JButton resumeButton = new JButton(Messages.getString("reverse.dialog.resume.button"));
		resumeButton.setToolTipText(Messages.getString("reverse.dialog.resume.button.tooltip"));
		
		JButton optionButton = new JButton(Messages.getString("reverse.dialog.option"));
		JButton okButton = new JButton(Messages.getString("dialog.ok"));
		JButton cancelButton = new JButton(Messages.getString("dialog.cancel"));
		
		buttonPanel.add(resumeButton);
		buttonPanel.add(optionButton);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		resumeButton.addActionListener(e -> onResume());
		optionButton.addActionListener(e -> onOption());
		okButton.addActionListener(e -> onOk());
		cancelButton.addActionListener(e -> onCancel());
		
		return buttonPanel;
	}

	/**
	 * 「OK」ボタン押下後の本体処理。
	 *
	 * <p>{@code createAIGenerator()} で図種別に応じた {@link Reverser} を生成し、
	 * 入力欄のソースディレクトリと包含サブディレクトリ指定を引数に
	 * {@code execute} を実行する。
	 */
	private void callAIReverse() {
		Reverser generator = createAIGenerator();
		// After saveSettingsToConfig in onOk, this trimmed text equals ConfigUtil.sourceDirectory;
		// text that is not a valid path makes Paths.get throw InvalidPathException before execute
		// is reached.
		Path directory = Paths.get(sourceDirectoryField.getText().trim());
		boolean includeSubdirectories = includeSubdirectoriesCheckbox.isSelected();

		generator.execute(directory, includeSubdirectories);
	}

	/**
	 * 図種別（クラス図／シーケンス図）の選択に応じて適切な {@link Reverser} のインスタンスを生成する。
	 *
	 * <p>クラス図が選択されている場合は自動作成・詳細化の2つのブーリアン値を引数に
	 * {@link dalvavo.action.ClassDiagramReverser} を返し、シーケンス図の場合は
	 * {@link dalvavo.action.SequenceDiagramReverser} をエントリーポイントと最大深度の2つの引数とともに返す。
	 *
	 * @return 選択された図種別に対応する {@code Reverser} のインスタンス
	 */
	private Reverser createAIGenerator() {
		// Uses the same radio test as saveSettingsToConfig, so the generator matches the diagram
		// type that onOk has just saved.
		if (classDiagramRadio.isSelected()) {
            boolean isAutoCreateClassDiagram = autoCreateClassDiagramCheckbox.isSelected();
			boolean isDetail = detailClassDiagramCheckbox.isSelected();
			return new ClassDiagramReverser(isAutoCreateClassDiagram, isDetail);
		} else {
			// Entries reach SequenceDiagramReverser as one trimmed string, in the same form
			// saveSettingsToConfig stores.
			String entries = entryTextArea.getText().trim();
			int depth = (int) maxDepthSpinner.getValue();
			return new SequenceDiagramReverser(entries, depth);
		}
	}
}
