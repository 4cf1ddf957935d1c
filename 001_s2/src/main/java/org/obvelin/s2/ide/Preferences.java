package org.obvelin.s2.ide;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * 配置首选项
 *
 */
public class Preferences {

	static IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	public static String IP = "IP";
	public static String I2C_PORT = "i2cPORT";
	public static String I2C_SPEED = "i2cSPEED";
	public static String dev_ADDRESS = "devAddress";

	/**
	 * 获取配置管理
	 * @return 配置管理
	 */
	public static IPreferenceStore getPreferenceStore() {
		return store;
	}

	/**
	 * @param key 主键
	 * @return 值
	 * 根据名称获取存储的值
	 */
	public static String getValue(String key) {
		return store.getString(key);
	}

	/**
	 * @param key	主键
	 * @param value	值
	 * 设置到配置文件中
	 */
	public static void setValue(String key, String value) {
		store.setValue(key, value);
	}

	/**
	 * @return  设备地址
	 * 获取设备地址
	 */
	public static int getDevAddress() {
		return store.getInt(dev_ADDRESS);
	}

	/**
	 * @param devAddress 设备地址
	 * 设置设备地址
	 */
	public static void setDevAddress(int devAddress) {
		store.setValue(dev_ADDRESS, devAddress);
	}

	/**
	 * @return
	 * 获取I2C Port
	 */
	public static int getI2cPort() {
		return store.getInt(I2C_PORT);
	}

	/**
	 * @param port
	 * 设置端口
	 */
	public static void setI2cPort(int port) {
		store.setValue(I2C_PORT, port);
	}

	/**
	 * @return
	 * 获取I2C Speed
	 */
	public static int getI2cSpeed() {
		return store.getInt(I2C_SPEED);
	}

	/**
	 * @param i2cSpeed
	 * 设置I2C Speed
	 */
	public static void setI2cSpeed(int i2cSpeed) {
		store.setValue(I2C_SPEED, i2cSpeed);
	}

	/**
	 * 设置IP
	 * @param ip IP
	 */
	public static void setIP(String ip) {
		store.setValue(IP, ip);
	}
}
