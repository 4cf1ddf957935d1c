/*
 * Resolves the USB vendor and product IDs for whichever device the device manager reports as
 * current. A static initializer looks once for usb-config.txt in the Resources folder under the
 * platform install location. Each lookup rereads that file as properties keyed by device name,
 * parses a hexadecimal vendor:product pair, and falls back to fixed defaults when the caller asks
 * for them. The single-ID getters each run the full lookup, so each call reads the file anew.
 */
package org.obvelin.connector.api.libusb;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

public class UsbConfigurationManager {
	
	private static final String USB_CONFIG_TXT = "usb-config.txt"; //$NON-NLS-1$
	private static final int DEFAULT_VENDOR_ID = 4817; 	// 0X12D1
	private static final int DEFAULT_PRODUCT_ID = 53249;// 0XD001
	
	/**
	 * Stays null when the install folder or the file is absent; lookups then skip reading and go
	 * straight to the default branch.
	 */
	private static File USB_CONFIG_FILE = null;
	
	static {
		Location installLocation = Platform.getInstallLocation();
		String file = installLocation.getURL().getFile();
		File installFolder = new File(file);
		
		if(installFolder.exists()){
			File ini = new File(installFolder, "Resources" + File.separator + USB_CONFIG_TXT);//$NON-NLS-1$
			
			if(ini.exists()){
				USB_CONFIG_FILE = ini; 
			}
		}
	}

	public static Short getVendorIDForCurrentChip(boolean useDefault){
		Short[] usbConfigForCurrentChip = getUsbConfigForCurrentChip(useDefault);
		if(usbConfigForCurrentChip != null){
			return usbConfigForCurrentChip[0];
		}
		return null;
	}
	
	public static Short getProductIDForCurrentChip(boolean useDefault){
		Short[] usbConfigForCurrentChip = getUsbConfigForCurrentChip(useDefault);
		if(usbConfigForCurrentChip != null){
			return usbConfigForCurrentChip[1];
		}
		return null;
	}
	
	/**
	 * 
	 * @param useDefault whether to fall back to the default ids when none are configured
	 * @return A Short[] or null. [0]: VendorId; [1]: ProductId.
	 */
	public static Short[] getUsbConfigForCurrentChip(boolean useDefault){
		Short[] result = null;
		
		// Needs the bundle started: getDefault is null before start, and this call sits outside
		// the try.
		String currentDevice = Activator.getDefault().getDeviceManager().getCurrentDevice();
		
		Properties libUsb = new Properties();
		
		if(USB_CONFIG_FILE !=null ){
			
			FileInputStream fis =null;
			try{
				fis = new FileInputStream(USB_CONFIG_FILE);
				
				libUsb.load(fis);
				
				// The value is vendor:product in hex, each part with an optional 0x or 0X prefix,
				// for example 0x12D1:0xD001.
				String vendorAndProduct = (String) libUsb.get(currentDevice);
				
				String[] split = vendorAndProduct.split(":");//$NON-NLS-1$
				
				if(split != null && split.length == 2){
				
					/* parse vendor id */
					if(split[0].startsWith("0x") || split[0].startsWith("0X")){//$NON-NLS-1$//$NON-NLS-2$
						split[0] = split[0].substring(2);
					}

					int vendorId = Integer.parseInt(split[0], 16); 

					/* parse product id */
					if(split[1].startsWith("0x") || split[1].startsWith("0X")){//$NON-NLS-1$//$NON-NLS-2$
						split[1] = split[1].substring(2);
					}
					
					int productId = Integer.parseInt(split[1], 16); 
					
					result = new Short[2];
					
					// The narrowing cast keeps the low 16 bits, so a product ID of 0xD001 (53249)
					// becomes -12287; reading it as unsigned needs a 0xFFFF mask.
					result[0] = (short)vendorId;
					
					result[1] = (short)productId;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				try {
					if(fis != null){
						fis.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		if(result == null && useDefault){
			result = new Short[2];
			result[0] = (short)DEFAULT_VENDOR_ID;
			result[1] = (short)  DEFAULT_PRODUCT_ID;			
		}
		
		return result;
	}
	
	public static void main(String[] args) {
		// Runs the same parsing steps on a fixed sample; 0x1111:0x0001 prints 4369-1.
		String vendorAndProduct = "0x1111:0x0001";
		String[] split = vendorAndProduct.split(":");//$NON-NLS-1$
		
		if(split != null && split.length == 2){
		
			/* parse vendor id */
			if(split[0].startsWith("0x") || split[0].startsWith("0X")){//$NON-NLS-1$//$NON-NLS-2$
				split[0] = split[0].substring(2);
			}

			int vendorId = Integer.parseInt(split[0], 16); 

			/* parse product id */
			if(split[1].startsWith("0x") || split[1].startsWith("0X")){//$NON-NLS-1$//$NON-NLS-2$
				split[1] = split[1].substring(2);
			}
			
			int productId = Integer.parseInt(split[1], 16); 
			
			System.out.println(vendorId + "-" + productId);
		
		}
	}
}
