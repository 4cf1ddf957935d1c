/*
 * A process-wide singleton, reached through the static model field, that holds time-domain plot
 * data. It keeps one list of Double values per column, per-index maps for expression, style,
 * colour, radix and column, an x list and axis bounds. initColumnDataMap must run before column
 * data is read, because it builds the column lists. clear drops those lists, while reset wipes
 * only the per-index maps other than the column map, the x list and the bounds.
 */
package org.obvelin.s2.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.RGB;

public class TimeDomainModel {
	
	private TimeDomainModel(){
	}
	/**
	 * Public and non-final, so any code may replace the shared instance.
	 */
	public static TimeDomainModel model=new TimeDomainModel();

	

	private int dataSize;
	private ArrayList<Double>[] columnDataMap;
	private Map<Integer,Integer> indexColumnMap=new HashMap<Integer, Integer>();
	private Map<Integer,String> indexExpressionMap =new HashMap<Integer, String>();
	private Map<Integer,String> indexStyleMap =new HashMap<Integer, String>();
	private Map<Integer,RGB> indexColorMap =new HashMap<Integer, RGB>(); 
	private Map<Integer,Integer> indexRadixMap=new HashMap<>();
	private List<Integer> xs=new ArrayList<Integer>();
	
	private int minX;
	private int maxX;
	private double minY;
	private double maxY;
	/**
	 * Changed only through setColumnCount; initColumnDataMap does not update it, so it can differ
	 * from the column array length.
	 */
	private int columnCount;


	/**
	 * Calls clear first, which discards any previous columns. Each list gets dataSize as its
	 * initial capacity but starts empty, so initColumnDataMap(3, 1000) gives three empty lists,
	 * each sized for 1000 values.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Double>[] initColumnDataMap(int columnCount,int dataSize) {
		this.clear();
		this.dataSize=dataSize;
		columnDataMap = new ArrayList[columnCount];
		for (int i = 0; i <columnDataMap.length; i++) {
			this.columnDataMap[i] = new ArrayList<Double>(dataSize);
		}
		return columnDataMap;
	}
	/**
	 * reset leaves indexColumnMap and dataSize untouched, so index-to-column links survive both
	 * reset and clear. After clear, getColumnDataMap returns null until initColumnDataMap runs
	 * again.
	 */
	public void clear(){
		this.reset();
		if(columnDataMap!=null){
			for (int i = 0; i < columnDataMap.length; i++) {
				if(columnDataMap[i]!=null){
					columnDataMap[i].clear();
					columnDataMap[i].trimToSize();
					columnDataMap[i]=null;
				}
			}
			this.columnDataMap=null;
		}
	}
	public void reset(){
		this.indexExpressionMap.clear();
		this.indexStyleMap.clear();
		this.indexColorMap.clear();
		this.indexRadixMap.clear();
		xs.clear();
		this.minX=0;
		this.maxX=0;
		this.minY=0.0;
		this.maxY=0.0;
	}
	public void updateIndexExpressionMap(int index,String expression){
		this.indexExpressionMap.put(index, expression);
	}
	public void updateIndexStyleMap(int index,String style){
		this.indexStyleMap.put(index, style);
	}
	public void updateIndexColorMap(int index,RGB rgb){
		this.indexColorMap.put(index, rgb);
	}
	public void updateIndexRadix(int index,int radix){
		this.indexRadixMap.put(index, radix);
	}
	public void updateIndexColumnMap(int index,int column){
		this.indexColumnMap.put(index, column);
	}
	public int getMinX() {
		return minX;
	}
	public void setMinX(int minX) {
		this.minX = minX;
	}
	public int getMaxX() {
		return maxX;
	}
	public void setMaxX(int maxX) {
		this.maxX = maxX;
	}
	public double getMinY() {
		return minY;
	}
	public void setMinY(double minY) {
		this.minY = minY;
	}
	public double getMaxY() {
		return maxY;
	}
	public void setMaxY(double maxY) {
		this.maxY = maxY;
	}
	public List<Double>[] getColumnDataMap() {
		return columnDataMap;
	}
	public Map<Integer, String> getIndexExpressionMap() {
		return indexExpressionMap;
	}
	public Map<Integer, String> getIndexStyleMap() {
		return indexStyleMap;
	}
	public Map<Integer, RGB> getIndexColorMap() {
		return indexColorMap;
	}
	public Map<Integer,Integer> getIndexRadixMap(){
		return indexRadixMap;
	}
	/**
	 * Builds a fresh list of the index keys whose stored style equals the argument, in the map's
	 * iteration order. The list is empty when nothing matches.
	 */
	public List<Integer> getSpecifyStyleIndex(String style){
		List<Integer> list=new ArrayList<Integer>();
		Set<Integer> keys=indexStyleMap.keySet();
		for(Iterator<Integer> it=keys.iterator();it!=null && it.hasNext();){
			Integer cur=it.next();
			if(indexStyleMap.get(cur).equals(style)){
				list.add(cur);
			}
		}
		return list;
	}
	public List<Integer> getXs() {
		return xs;
	}

	public Map<Integer, Integer> getIndexColumnMap() {
		return indexColumnMap;
	}


	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	public int getDataSize() {
		return dataSize;
	}

}
