/*
 * Keeps a static cache of SWT images keyed by their path in this plug-in, so each path is built
 * into an image only once. getImage checks the cache first, and otherwise builds the image from
 * the descriptor that Activator resolves. dispose frees every cached image and empties the cache,
 * so images handed out before it must not be used afterwards.
 */
package org.obvelin.s2.ide;

import java.util.Collection;
import java.util.HashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * 图片工厂
 *
 */
public class ImageFactory {
	public static String BUTTON_STOP = "/icons/app/Btn_Stop.ico";
	public static String BUTTON_RUN = "/icons/app/btn_run.ico";
	public static String BUTTON_NONE = "/icons/app/Btn_none.ico";
	public static String OFFLINE = "/icons/app/Offline.jpg";
	public static String ONLINE = "/icons/app/Online.jpg";
	private static HashMap<String, Image> images = new HashMap<String, Image>();

	/**
	 * @param file 图片路径
	 * @return 图片
	 * 通过路径获取创建好的图片，如果存在直接返回，否则创建后返回
	 */
	public static Image getImage(String file) {
		Image image = images.get(file);
		if (image != null) {
			return image;
		}
		image = createImage(file);
		if (image != null) {
			// A null result is not cached, so a missing file is looked up again on the next call.
			images.put(file, image);
		}
		return image;
	}

	/**
	 * @param file
	 * @return
	 * 根据图片地址创建图片
	 */
	public static Image createImage(String file) {
		ImageDescriptor descriptor = getImageDescriptor(file);
		if(descriptor==null)
			return null;
		return descriptor.createImage();
	}

	/**
	 * @param path
	 * @return
	 * 如果返回空则标识路径对应的文件以及删除或改变路径
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return Activator.getImageDescriptor(path);
	}

	/**
	 * 销毁图片
	 */
	public static void dispose() {
		Collection<Image> values = images.values();
		for (Image image : values) {
			image.dispose();
		}
		// Clearing after disposing makes later getImage calls build fresh images instead of
		// returning disposed ones.
		images.clear();
	}

}
