/*
 * Converts register byte counts to capped bit widths and reads the count from a model.
 */
package org.obvelin.s2.ui.controls;

import org.obvelin.s2.model.DataModel;

public class DataLoadHelper
{

    public static int getBitWidth( int registerBytes )
    {
        int width = registerBytes * 8;
        // Capped at 32: 8 bytes give 64, then 32.
        if ( width > 32 )
        {
            width = 32;
        }
        return width;
    }

    public static int getRegisterByte( DataModel model )
    {
        return model.getGlobalSettings().getRegisterBytes();

    }
}
