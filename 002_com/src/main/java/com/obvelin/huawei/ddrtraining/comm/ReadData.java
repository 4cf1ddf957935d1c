/*
 * Keeps hex addresses, each with an optional hex value, in a map whose keys and non-null values
 * are normalized by DataHelper on every put and lookup. Null-valued addresses can be searched for
 * their minimum. getReadCount counts how many consecutive 256-byte windows the word-aligned
 * addresses fall into, using addressSet as scratch space that it clears afterwards.
 */
package com.obvelin.huawei.ddrtraining.comm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.obvelin.exceptions.InvalidHexStringException;

public class ReadData {
	private HashMap<String, String> mapping = new HashMap<String, String>();
	private HashSet<Long> addressSet = new HashSet<Long>();

	public ReadData() {
	}
	
	/**
	 * Refills addressSet with only the keys divisible by 4, skipping the rest, and returns the
	 * smallest of them, raised to 0 if negative.
	 */
	private long initAddressSet() throws InvalidHexStringException{
		addressSet.clear();
		long min = Long.MAX_VALUE;
		Set<String> keySet = mapping.keySet();
		for (String address : keySet) {
			long addressValue = DataHelper.toLong(address);
			if(addressValue % 4 != 0){
				// ignore wrong address;
			} else {
				addressSet.add(addressValue);
				if(min > addressValue){
					min = addressValue;
				}
			}
		}
		if(min % 4 != 0){
			min = min - min % 4;
		}
		if(min < 0){
			min = 0;
		}
		return min;
	}

	/**
	 * Only entries whose value is null take part; returns null when there are none.
	 */
	public String getMinAddress() throws InvalidHexStringException {
		Set<String> keySet = mapping.keySet();
		long min = Long.MAX_VALUE;
		for (String address : keySet) {
			String value = mapping.get(address);
			if (value != null) {
				continue;
			}
			long addressValue = DataHelper.toLong(address);
			if (addressValue < min) {
				min = addressValue;
			}
		}
		return (min == Long.MAX_VALUE) ? null : DataHelper.toRegularHexString(Long
				.toHexString(min), true);
	}
	/**
	 * Returns current unless a null-valued entry has a smaller address.
	 */
	public long getMinAddressLong(long current) throws InvalidHexStringException  {
		Set<String> keySet = mapping.keySet();
		long min = current;
		for (String address : keySet) {
			String value = mapping.get(address);
			if (value != null) {
				continue;
			}
			long addr = DataHelper.toLong(address);
			if (addr < min) {
				min = addr;
			}
		}
		return min;
	}

	public Set<String> getKeySet() {
		return mapping.keySet();
	}

	public String getValue(String key) throws InvalidHexStringException {
		return mapping.get(DataHelper.toRegularHexString(key, true));
	}

	public void put(String key, String value) throws InvalidHexStringException {
		if (value != null) {
			mapping.put(DataHelper.toRegularHexString(key, true), DataHelper
					.toRegularHexString(value, true));
		} else {
			mapping.put(DataHelper.toRegularHexString(key, true), value);
		}
	}
	
	/**
	 * Windows start at the lowest aligned address and advance 64 words (256 bytes) at a time. The
	 * first hit in a window counts once, and the rest of that window's addresses are removed.
	 * Example: 0x0, 0x10 and 0x104 fall in windows 0x0–0xFC and 0x100–0x1FC, so the count is 2.
	 */
	public int getReadCount() {
		try {
			long min = initAddressSet();
			if(min == Long.MAX_VALUE){
				return 0;
			}
			int readCount = 0;
			boolean contains = false;
			while (!addressSet.isEmpty()) {
				contains = false;
				for (int i = 0; i < 64; i++) {
					if (contains) {
						addressSet.remove(min);
					} else if (addressSet.contains(min)) {
						contains = true;
						addressSet.remove(min);
						readCount++;
					}
					min += 4;
				}
			}
			return readCount;
		} catch (InvalidHexStringException e) {
			e.printStackTrace();
		} finally {
			addressSet.clear();
		}
		return 0;
	}
	
}
