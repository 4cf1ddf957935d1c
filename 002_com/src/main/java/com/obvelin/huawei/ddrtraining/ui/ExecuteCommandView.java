/*
 * Provides an Eclipse view where the user types commands that TrainingComm sends over the active
 * connection, each followed by a newline. Commands entered with Enter go into a history list. A
 * de-duplicated copy of that list, proposals, feeds both the auto-complete popup and Up/Down
 * cycling in the text field. Every history change is followed by updateProposals so both stay in
 * step with the list. The history list also offers double-click and context-menu execution plus
 * deletion. The view registers with ScriptRunner.runner in init and unregisters in dispose,
 * receives disable/enable callbacks, and starts disabled if a script is already running.
 */
package com.obvelin.huawei.ddrtraining.ui;

import com.obvelin.huawei.ddrtraining.Messages;
import com.obvelin.huawei.ddrtraining.assistant.AutoCompleteField;
import com.obvelin.huawei.ddrtraining.comm.ScriptRunner;
import com.obvelin.huawei.ddrtraining.comm.TrainingComm;
import com.obvelin.huawei.ddrtraining.model.ICommandListener;

import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ViewPart;
import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.manager.ConnectionManager;

public class ExecuteCommandView extends ViewPart implements ICommandListener {
    /**
     * View identifier, equal to the fully qualified class name.
     */
    public static final String ID = ExecuteCommandView.class.getName();
    private Text commandText;
    private List historyList;
    private AutoCompleteField autoCompleteField;
    private MenuItem deleteItem;
    private MenuItem deleteAllItem;
    /**
     * Distinct history entries in first-seen order; rebuilt by updateProposals and read by the
     * Up/Down handlers and the auto-complete field.
     */
    ArrayList<String> proposals = new ArrayList<String>();
    private MenuItem executeItem;
    private FormToolkit toolkit;

    public void createPartControl(Composite parent) {
        // Released again in dispose.
        toolkit = new FormToolkit(Display.getDefault());
        toolkit.setBackground(Display.getDefault().getSystemColor(
                SWT.COLOR_WIDGET_BACKGROUND));

        Composite comPanel = new Composite(parent, SWT.NONE);
        comPanel.setLayout(new GridLayout(5, false));
        comPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label comLab = new Label(comPanel, SWT.NONE);
        comLab.setText(Messages.TrainingSettingView_LabCommand);
        commandText = new Text(comPanel, SWT.BORDER);
        commandText.setLayoutData(createGridData(4));
        commandText.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {

                // Ctrl+C sends the ETX control character (0x03)
                if (e.stateMask == SWT.CTRL && (e.keyCode == 'c' || e.keyCode == 'C')) {
                    // stateMask must equal SWT.CTRL exactly, so Ctrl combined with Shift or Alt
                    // sends nothing; executeCommand still appends its newline.
                    executeCommand(new String(new byte[]{3}));
                }

                // Enter
                if (e.character == SWT.CR) {
                    // While the auto-complete popup is open, Enter belongs to the popup for
                    // choosing a proposal, so nothing is executed.
                    if (autoCompleteField.isOpened()) {
                        return;
                    }

                    // A blank line is still sent, as a bare newline, but is not recorded; only
                    // non-empty input rebuilds proposals and clears the field.
                    handleExecuteString(commandText.getText().trim());
                    if(!commandText.getText().trim().equals("")){
                        updateProposals();
                        commandText.setText("");
                    }
                }

                // Up
                if (e.keyCode == SWT.ARROW_UP) {
                    handelKeyUp();
                }

                // Down
                if (e.keyCode == SWT.ARROW_DOWN) {
                    handelKeyDown();
                }
            }
        });

        GridData data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 5;
        Section historySection = toolkit.createSection(comPanel,
                ExpandableComposite.TITLE_BAR | ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED);
        historySection.setLayoutData(data);
        historySection.setText(Messages.ExecuteCommand_ComandHistory);
        historyList = new List(historySection, SWT.V_SCROLL | SWT.BORDER);
        historyList.setLayoutData(data);
        historySection.setClient(historyList);
        // Re-runs the selected entry without adding a new history line.
        historyList.addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent e) {
                if (historyList.getSelectionCount() > 0) {
                    String item = historyList.getItem(historyList.getSelectionIndex());
                    executeCommand(item);
                }
            }
        });

        // Seeded with proposals, which is empty at this point; later lists arrive through
        // updateProposals.
        autoCompleteField = new AutoCompleteField(commandText, new TextContentAdapter(), proposals.toArray(new String[proposals.size()]));
        createContextMenu(historyList);
        adapt(parent);
        // disableCommandView returns early while the widgets do not exist, so a script already
        // running when the view opens has to be checked here.
        updateCommandViewStatus();
    }

    private void updateCommandViewStatus() {
        if(ScriptRunner.runner.isRun){
            disableCommandView();
        }
    }

    /**
     * Applies the form toolkit look to the control and its descendants, but skips List and Text
     * children and their subtrees, so the input field and the history list keep their own look.
     */
    private void adapt(Control control) {
        toolkit.adapt(control, false, false);
        if (control instanceof Composite) {
            Control[] children = ((Composite) control).getChildren();
            for (Control child : children) {
                if (child instanceof List || child instanceof Text) {
                    continue;
                }
                adapt(child);
            }
        }
    }

    /**
     * Moves to the previous proposal and wraps around. With proposals [a, b, c], text "b" gives
     * "a" and text "a" gives "c". Text that matches none (index -1) also gives "c".
     */
    private void handelKeyUp() {
        if (proposals.size() == 0) {
            return;
        }

        int index = indexOfCommandText();
        if ((index - 1) < 0) {
            commandText.setText(proposals.get(proposals.size() - 1));
            return;
        }
        commandText.setText(proposals.get(index - 1));
    }

    /**
     * Moves to the next proposal and wraps around. With [a, b, c], "c" gives "a". Unmatched text
     * (index -1) gives "a", because -1 + 1 = 0.
     */
    private void handelKeyDown() {
        if (proposals.size() == 0) {
            return;
        }

        int index = indexOfCommandText();
        if ((index + 1) > (proposals.size() - 1)) {
            commandText.setText(proposals.get(0));
            return;
        }
        commandText.setText(proposals.get(index + 1));
    }

    /**
     * Adds non-empty commands to the end of the history, sends the command, then selects and
     * scrolls to the last history entry.
     */
    private void handleExecuteString(String cmd) {
        if (!cmd.isEmpty()) {
            historyList.add(cmd);
            historyList.update();
        }

        executeCommand(cmd);
        historyList.select(historyList.getItemCount() - 1);
        historyList.showSelection();
    }

    /**
     * Compares the untrimmed field text against each proposal, exactly and case-sensitively;
     * returns -1 when there is no match.
     */
    private int indexOfCommandText() {
        String str = commandText.getText();
        for (int i = 0; i < proposals.size(); i++) {
            if (str.equals(proposals.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public void setFocus() {
    }

    @Override
    public void init(IViewSite site) throws PartInitException {
        super.init(site);
        // From here until dispose this view receives ScriptRunner callbacks, including before its
        // widgets exist.
        ScriptRunner.runner.addCommandListener(this);
    }

    @Override
    public void dispose() {
        super.dispose();
        // Unregisters so later callbacks no longer reach this view.
        ScriptRunner.runner.removeCommandListener(this);
        toolkit.dispose();
    }

    /**
     * Rebuilds proposals from the history in order, keeping the first occurrence of each entry:
     * history [ls, pwd, ls] gives [ls, pwd].
     */
    private void updateProposals() {
        proposals.clear();
        for (String item : historyList.getItems()) {
            if (!proposals.contains(item)) {
                proposals.add(item);
            }
        }
        autoCompleteField.setProposals(proposals.toArray(new String[proposals.size()]));
    }

    /**
     * Sends only when there is an active connection that reports itself connected; otherwise shows
     * a warning. A write failure is printed and also shown in a warning dialog with the exception
     * message.
     */
    protected void executeCommand(String commandString) {
        IConnection<?> connection = ConnectionManager.INSTANCE.getActiveConnection();
        if (connection != null && connection.isConnected()) {
            try {
                TrainingComm.INSTANCE.executeUserUICommand(connection, commandString + "\n");
            } catch (IOException e) {
                e.printStackTrace();
                MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning,
                        Messages.ExecuteCommandView_SendFailed + "\r\n" + e.getMessage());
            }
        } else {
            handleNoConnectionFound();
        }
    }


    /**
     * Builds the history menu: Execute, a separator, Delete and Delete All. The enabled state of
     * the items is recomputed each time the menu is shown.
     */
    private void createContextMenu(List list) {
        Menu menu = new Menu(list);
        list.setMenu(menu);
        menu.addListener(SWT.Show, new Listener() {
            public void handleEvent(Event event) {
                changeContextMenuItemEnable();
            }
        });

        executeItem = new MenuItem(menu, SWT.NONE);
        executeItem.setText(Messages.ExecuteCommandView_menuExecute);
        executeItem.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // The Show listener enables this item only when an entry is selected, so the
                // selection index is valid here.
                String item = historyList.getItem(historyList.getSelectionIndex());
                executeCommand(item);
            }
        });

        new MenuItem(menu, SWT.SEPARATOR);
        deleteItem = new MenuItem(menu, SWT.NONE);
        deleteItem.setText(Messages.ExecuteCommand_delete);
        deleteItem.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // Proposals are rebuilt after each deletion so auto-complete and Up/Down match the
                // remaining history.
                handleDeleteHistoryItem();
                updateProposals();
            }
        });

        deleteAllItem = new MenuItem(menu, SWT.NONE);
        deleteAllItem.setText(Messages.ExecuteCommand_deleteAll);
        deleteAllItem.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                handleDeleteAllHistoryItem();
                updateProposals();
            }
        });
    }

    /**
     * Execute and Delete need a selected entry; Delete All needs at least one entry.
     */
    protected void changeContextMenuItemEnable() {
        if (historyList.getSelectionCount() == 0) {
            deleteItem.setEnabled(false);
            executeItem.setEnabled(false);
        } else {
            deleteItem.setEnabled(true);
            executeItem.setEnabled(true);
        }

        if (historyList.getItemCount() == 0) {
            deleteAllItem.setEnabled(false);
        } else {
            deleteAllItem.setEnabled(true);
        }
    }

    protected void handleDeleteAllHistoryItem() {
        historyList.removeAll();
        historyList.update();
    }

    protected void handleDeleteHistoryItem() {
        // This item is enabled only while an entry is selected, so the index is not -1.
        int selectionIndex = historyList.getSelectionIndex();
        historyList.remove(selectionIndex);
        historyList.update();
    }


    private void handleNoConnectionFound() {
        MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning, Messages.NoConnectionFound);
    }

    private GridData createGridData(int span) {
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = span;
        return layoutData;
    }

    @Override
    public void disableCommandView() {
        // Returns early when the widgets are not yet created or already disposed, since the view
        // stays registered as a listener across those times.
        if(commandText == null || commandText.isDisposed()){
            return;
        }
        commandText.setEnabled(false);
        historyList.setEnabled(false);
        // Delete and Delete All keep their state; the disabled list blocks their use.
        executeItem.setEnabled(false);
    }

    @Override
    public void enableCommandView() {
        // Same guard as disableCommandView.
        if(commandText == null || commandText.isDisposed()){
            return;
        }        
        commandText.setEnabled(true);
        historyList.setEnabled(true);
        executeItem.setEnabled(true);
    }
}
