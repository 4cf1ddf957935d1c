/*
 * A plain mutable holder for I2C communication options: a chip address, three further integers and
 * two strings. Each has a simple getter and setter with no validation.
 */
package org.obvelin.s2.model;

public class I2CSettings{
	/**
	 * The ints default to 0 and the strings to null until set, so an unfilled object reads as chip
	 * address 0.
	 */
	private int chipaddress;
	private int largeFPGA;
	private int middleFGPA;
	private int smallFGPA;
	private String communicationFunction;
	private String selectionItem;

	public int getChipaddress() {
		return chipaddress;
	}


	public void setChipaddress(int chipaddress) {
		this.chipaddress = chipaddress;
	}


	public int getLargeFPGA() {
		return largeFPGA;
	}


	public void setLargeFPGA(int largeFPGA) {
		this.largeFPGA = largeFPGA;
	}


	public int getMiddleFGPA() {
		return middleFGPA;
	}


	public void setMiddleFGPA(int middleFGPA) {
		this.middleFGPA = middleFGPA;
	}


	public int getSmallFGPA() {
		return smallFGPA;
	}


	public void setSmallFGPA(int smallFGPA) {
		this.smallFGPA = smallFGPA;
	}


	public String getCommunicationFunction() {
		return communicationFunction;
	}


	public void setCommunicationFunction(String communicationFunction) {
		this.communicationFunction = communicationFunction;
	}


	public String getSelectionItem() {
		return selectionItem;
	}


	public void setSelectionItem(String selectionItem) {
		this.selectionItem = selectionItem;
	}

}
