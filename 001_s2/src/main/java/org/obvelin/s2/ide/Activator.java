package org.obvelin.s2.ide;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID   插件id
	public static final String PLUGIN_ID = "org.obvelin.s2.ide";    //$NON-NLS-1$

	// The shared instance    单例，唯一对象
	private static Activator plugin;
	
	//初始化日志
	static Logger logger = Logger.getLogger(Activator.class);
	
	/**
	 * The constructor
	 */
	public Activator() {
	}


	/*
	 * (non-Javadoc)   
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 * 插件的启动方法，主要是进行初始化日志
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		configureLog();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 * 插件的结束方法
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * @return  插件单例
	 */
	public static Activator getDefault() {
		return plugin;
	}
	
	/**
	 * 通过路径获取图标
	 * @param path 图标路径
	 * @return 图标描述
	 */
	public static ImageDescriptor getImageDescriptor(String path){
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	
	
	/**
	 * 载入日志
	 */
	private void configureLog(){
		PropertyConfigurator.configure(plugin.getBundle().getResource("logger.properties"));
		logger.info(getVersionInfo());
	}
	
	

	
	/**
	 * 获取版本信息
	 * @return 版本信息字符串
	 */
	private String getVersionInfo()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		sb.append("------------Version info------------");
		sb.append("\n");
		String versionInfo = "";
		versionInfo = "Platform version:\t"+ Platform.getProduct().getDefiningBundle().getVersion().toString();
		sb.append(versionInfo);
		sb.append("\n");
		versionInfo = "HiChannel version:\t" + plugin.getBundle().getVersion().toString();
		sb.append(versionInfo);
		sb.append("\n");
		sb.append("------------------------------------");
		sb.append("\n");
		return sb.toString();
	}
	
}
