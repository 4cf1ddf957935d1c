/*
 * Narrows the inherited main tab so that only the small FPGA choice in the I2C group stays usable,
 * and it starts selected. The superclass builds the group, then the FPGA and chip-address widgets
 * are switched on or off. updateI2cSet runs the inherited update, then wires the small FPGA text
 * and button to handlers from the base class.
 */
package org.obvelin.s2.ui.controls;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.obvelin.s2.model.I2CSettings;

public class SlaveTabItemControl extends MainTabItemControl
{

    public SlaveTabItemControl( Composite parent, int style )
    {
        super( parent, style );
    }

    @Override
    protected Group createI2CSetGroup( Composite parent )
    {
        Group createI2CSetGroup = super.createI2CSetGroup( parent );
        this.largeFpgaButton.setEnabled( false );
        this.btnMiddleFpga.setEnabled( false );
        this.middleFpgaText.setEnabled( false );
        this.hexPrefixLabel_1.setEnabled( false );
        this.hexPrefixLabel_2.setEnabled( false );
        this.largeFpgaText.setEnabled( false );
        this.btnChipAddress.setEnabled( false );
        this.chipAddressText.setEnabled( false );
        this.btnSmallFpga.setEnabled( true );
        // Selecting the button in code makes small FPGA the default choice, since the other
        // options are disabled.
        this.btnSmallFpga.setSelection( true );
        this.smallFpgaText.setEnabled( true );
        this.hexPrefixLabel_3.setEnabled( true );
        return createI2CSetGroup;
    }

    @Override
    protected void updateI2cSet()
    {
        super.updateI2cSet();
        // init
        if ( getDataModel() == null )
        {
            // Returning here skips the wiring below, so the small FPGA text and button get no
            // handlers.
            return;
        }
        I2CSettings settings = getDataModel().getI2cSettings();
        if ( settings == null )
        {
            return;
        }
        // The stored selection must match this exact label for the small FPGA text to be applied
        // at once.
        if ( settings.getSelectionItem().equals( "Small FPGA" ) )
        {
            modifySmallFpagText();
        }

        // The inherited verify listener filters input, and accepted edits then reach the modify
        // handler below.
        smallFpgaText.addVerifyListener( verifyListener );
        smallFpgaText.addModifyListener( new ModifyListener()
        {

            @Override
            public void modifyText( ModifyEvent e )
            {
                modifySmallFpagText();

            }
        } );

        btnSmallFpga.addSelectionListener( new SelectionAdapter()
        {

            @Override
            public void widgetSelected( SelectionEvent e )
            {
                handleBtnSmallFpag();

            }
        } );
    }
}
