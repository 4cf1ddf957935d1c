/*
 * Contributes six check-style menu items to the workbench and keeps a static map from each command
 * id to its Command, so their check marks can be refreshed later. createContributionItems first
 * asks findDuplicateMenu whether the menu bar already holds a populated settings menu under a
 * "HiChannel" menu. If it does, a later "HiChannel" menu is removed and nothing is contributed.
 * Otherwise the map is cleared and refilled. updateToggleState reads a DataModel and COMM to
 * replace each command's toggle state, so it needs createContributionItems to have filled the map
 * first, because every map.get result is dereferenced.
 */
package org.obvelin.s2.runtime.commands;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.commands.ToggleState;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.RegistryToggleState;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.ExtensionContributionFactory;
import org.eclipse.ui.menus.IContributionRoot;
import org.eclipse.ui.services.IServiceLocator;
import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.DataModel;

public class DefineCommands extends ExtensionContributionFactory
{
    /**
     * Command ids used both to build the contribution items and as the keys of map.
     */
    public static final String USB_SETTING =
            "org.obvelin.s2.ide.command.usbcommand";

    public static final String NETWORK_SETTING =
            "org.obvelin.s2.ide.command.dutnetwork";

    public static final String AUTO_UPDATE =
            "org.obvelin.s2.ide.command.autoUpdate";

    public static final String STOP_AUTO_UPDATE =
            "org.obvelin.s2.ide.command.stopAutoUpdate";

    public static final String BIT_REGISTER =
            "org.obvelin.s2.ide.command.bitRegister";

    public static final String WORD_REGISTER =
            "org.obvelin.s2.ide.command.wordRegister";

    /**
     * Shared registry of the six commands keyed by the id constants above; filled by
     * createContributionItems and read by updateToggleState.
     */
    public static Map<String, Command> map = new HashMap<String, Command>();

    public DefineCommands()
    {
    }

    public void createContributionItems( IServiceLocator serviceLocator,
                    IContributionRoot additions )
    {
        // When a populated settings menu already exists, the same items are not added again, and
        // map keeps the commands from the earlier pass.
        if ( findDuplicateMenu() )
        {
            return;
        }
        // Clearing before the refill drops the Command objects stored by any earlier pass.
        map.clear();

        // Each item has an empty id and STYLE_CHECK so it renders with a check mark; its label
        // comes from Messages.
        CommandContributionItemParameter autoUpdateitem =
                new CommandContributionItemParameter( serviceLocator, "",
                                AUTO_UPDATE, CommandContributionItem.STYLE_CHECK );
        autoUpdateitem.label = Messages.Action_AutoUpdate;
        CommandContributionItem autoUpdateCommand = new CommandContributionItem( autoUpdateitem );
        autoUpdateCommand.setVisible( true );
        // getCommand() on the item gives a ParameterizedCommand, and the second getCommand()
        // unwraps the plain Command whose state updateToggleState later replaces.
        final Command autoUpdate = autoUpdateCommand.getCommand().getCommand();

        CommandContributionItemParameter stopAutoUpdateItem =
                new CommandContributionItemParameter( serviceLocator, "",
                                STOP_AUTO_UPDATE,
                                CommandContributionItem.STYLE_CHECK );
        stopAutoUpdateItem.label = Messages.Action_StopAutoUpdate;
        CommandContributionItem stopAutoUpdateCommand = new CommandContributionItem( stopAutoUpdateItem );
        stopAutoUpdateCommand.setVisible( true );
        final Command stopAutoUpdate =
                stopAutoUpdateCommand.getCommand().getCommand();

        CommandContributionItemParameter bitRegisterItem =
                new CommandContributionItemParameter( serviceLocator, "",
                                BIT_REGISTER,
                                CommandContributionItem.STYLE_CHECK );
        bitRegisterItem.label = Messages.Action_BitRegister;
        CommandContributionItem bitRegisterCommand = new CommandContributionItem( bitRegisterItem );
        bitRegisterCommand.setVisible( true );
        final Command bitRegister =
                bitRegisterCommand.getCommand().getCommand();

        CommandContributionItemParameter wordRegisterItem =
                new CommandContributionItemParameter( serviceLocator, "",
                                WORD_REGISTER,
                                CommandContributionItem.STYLE_CHECK );
        wordRegisterItem.label = Messages.Action_WordRegister;
        CommandContributionItem wordRegisterCommand = new CommandContributionItem( wordRegisterItem );
        wordRegisterCommand.setVisible( true );
        final Command wordRegister =
                wordRegisterCommand.getCommand().getCommand();

        CommandContributionItemParameter usbItem =
                new CommandContributionItemParameter( serviceLocator, "",
                                USB_SETTING,
                                CommandContributionItem.STYLE_CHECK );
        usbItem.label = Messages.USB_Setting;
        CommandContributionItem usbCommand = new CommandContributionItem( usbItem );
        usbCommand.setVisible( true );
        final Command usbSetting = usbCommand.getCommand().getCommand();

        CommandContributionItemParameter dutnetworkItem =
                new CommandContributionItemParameter( serviceLocator, "",
                                NETWORK_SETTING,
                                CommandContributionItem.STYLE_CHECK );
        dutnetworkItem.label = Messages.DUT_NetWork;
        CommandContributionItem dutnetworkCommand = new CommandContributionItem( dutnetworkItem );
        dutnetworkCommand.setVisible( true );
        final Command dutnetwork =
                dutnetworkCommand.getCommand().getCommand();

        // Items are added in this order, so the menu lists USB and network first, then the two
        // auto-update entries, then the two register entries; the null visibility expression adds
        // no visibility condition.
        additions.addContributionItem( usbCommand, null );
        additions.addContributionItem( dutnetworkCommand, null );
        additions.addContributionItem( autoUpdateCommand, null );
        additions.addContributionItem( stopAutoUpdateCommand, null );
        additions.addContributionItem( bitRegisterCommand, null );
        additions.addContributionItem( wordRegisterCommand, null );

        // Registering each Command under its id lets updateToggleState reach them without going
        // through the menu.
        map.put( USB_SETTING, usbSetting );
        map.put( NETWORK_SETTING, dutnetwork );
        map.put( AUTO_UPDATE, autoUpdate );
        map.put( STOP_AUTO_UPDATE, stopAutoUpdate );
        map.put( BIT_REGISTER, bitRegister );
        map.put( WORD_REGISTER, wordRegister );

    }

    /**
     * Removes a duplicated "HiChannel" menu from the workbench menu bar.
     * 
     * @return true if the settings menu already exists
     */
    private boolean findDuplicateMenu()
    {
        try
        {
            // The cast to the internal WorkbenchWindow gives access to getMenuManager; a failed
            // cast or lookup lands in the catch block, which ends in returning false.
            WorkbenchWindow workbenchWindow =
                    (WorkbenchWindow) PlatformUI.getWorkbench()
                                    .getActiveWorkbenchWindow();
            if ( workbenchWindow == null )
            {
                return false;
            }
            MenuManager manager = workbenchWindow.getMenuManager();
            if ( manager == null )
            {
                return false;
            }
            IContributionItem[] items = manager.getItems();
            if ( items == null || items.length == 0 )
            {
                return false;
            }
            MenuManager duplicate = null;
            boolean s2Exist = false;
            // Path of the settings submenu looked up inside each "HiChannel" menu.
            String s2SettingPath = "s2.settings";
            String menuId = null;
            for ( IContributionItem item : items )
            {
                if ( item instanceof MenuManager )
                {
                    MenuManager menuManager = (MenuManager) item;
                    menuId = menuManager.getId();
                    // Example: a bar of [HiChannel with a three-item settings menu, File,
                    // HiChannel] sets s2Exist on the first entry, takes the third as duplicate,
                    // breaks, removes it and returns true.
                    if ( menuId != null && menuId.equals( "HiChannel" ) )
                    {
                        if ( s2Exist )
                        {
                            duplicate = menuManager;
                            break;
                        }

                        IContributionItem settingsItem =
                                menuManager.findUsingPath( s2SettingPath );
                        if ( settingsItem instanceof MenuManager )
                        {
                            MenuManager settingsMenu =
                                    (MenuManager) settingsItem;
                            int length = settingsMenu.getItems().length;
                            // A settings menu counts as present only with more than one item; with
                            // zero or one, s2Exist stays false and the contribution goes ahead.
                            if ( length > 1 )
                            {
                                s2Exist = true;
                            }
                        }
                    }
                }
            }
            // True is returned whenever a populated settings menu was found, whether or not a
            // second "HiChannel" menu followed it.
            if ( s2Exist )
            {
                manager.remove( duplicate );
                return true;
            }
        }
        catch ( Exception e )
        {
            // Any exception is printed and treated as no existing menu, so the caller contributes
            // the items.
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Rebuilds the check state of all six commands from the model's advance settings and from
     * whether COMM uses USB; a null model leaves every state untouched.
     */
    public static void updateToggleState( DataModel model )
    {
        if ( null == model )
        {
            return;
        }
        // Each existing toggle state is removed first so that the addState calls below install
        // fresh ones under the same id.
        if ( map.get( AUTO_UPDATE ).getState( RegistryToggleState.STATE_ID ) != null )
        {
            map.get( AUTO_UPDATE ).removeState( RegistryToggleState.STATE_ID );
        }
        if ( map.get( STOP_AUTO_UPDATE ).getState( RegistryToggleState.STATE_ID ) != null )
        {
            map.get( STOP_AUTO_UPDATE )
                            .removeState( RegistryToggleState.STATE_ID );
        }
        if ( map.get( BIT_REGISTER ).getState( RegistryToggleState.STATE_ID ) != null )
        {
            map.get( BIT_REGISTER ).removeState( RegistryToggleState.STATE_ID );
        }
        if ( map.get( WORD_REGISTER ).getState( RegistryToggleState.STATE_ID ) != null )
        {
            map.get( WORD_REGISTER )
                            .removeState( RegistryToggleState.STATE_ID );
        }
        if ( map.get( USB_SETTING ).getState( RegistryToggleState.STATE_ID ) != null )
        {
            map.get( USB_SETTING ).removeState( RegistryToggleState.STATE_ID );
        }
        if ( map.get( NETWORK_SETTING ).getState( RegistryToggleState.STATE_ID ) != null )
        {
            map.get( NETWORK_SETTING )
                            .removeState( RegistryToggleState.STATE_ID );
        }

        // get real value
        AdvanceSettings advanceSettings = model.getAdvanceSettings();
        // Only two flags from the settings drive the four auto-update and register entries.
        boolean isAuto = advanceSettings.isAutoUpdate();
        boolean isBit = advanceSettings.isBitRegister();
        // set state
        ToggleState autoUpdate = new ToggleState();
        ToggleState stopAutoUpdate = new ToggleState();
        ToggleState bitRegister = new ToggleState();
        ToggleState wordRegister = new ToggleState();
        ToggleState usbSetting = new ToggleState();
        ToggleState dutNetwork = new ToggleState();

        // Each pair is set as opposites: with isAuto true, auto update is checked and stop auto
        // update is unchecked; with isBit false, word register is checked and bit register is not.
        autoUpdate.setValue( Boolean.valueOf( isAuto ) );
        stopAutoUpdate.setValue( Boolean.valueOf( !isAuto ) );
        bitRegister.setValue( Boolean.valueOf( isBit ) );
        wordRegister.setValue( Boolean.valueOf( !isBit ) );
        // COMM.INSTANCE.isUsb() is read separately for each entry, so USB and network show as
        // opposites only if the value does not change between the two calls.
        usbSetting.setValue( Boolean.valueOf( COMM.INSTANCE.isUsb() ) );
        dutNetwork.setValue( Boolean.valueOf( !COMM.INSTANCE.isUsb() ) );

        // The new states are stored under RegistryToggleState.STATE_ID, the same id removed above,
        // so each command again has exactly one toggle state.
        map.get( AUTO_UPDATE )
                        .addState( RegistryToggleState.STATE_ID, autoUpdate );
        map.get( STOP_AUTO_UPDATE )
                        .addState( RegistryToggleState.STATE_ID,
                                        stopAutoUpdate );
        map.get( BIT_REGISTER )
                        .addState( RegistryToggleState.STATE_ID, bitRegister );
        map.get( WORD_REGISTER )
                        .addState( RegistryToggleState.STATE_ID, wordRegister );
        map.get( USB_SETTING )
                        .addState( RegistryToggleState.STATE_ID, usbSetting );
        map.get( NETWORK_SETTING )
                        .addState( RegistryToggleState.STATE_ID, dutNetwork );

    }
}
