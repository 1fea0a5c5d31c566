/*
 * Immutable header row of a tariff list with its position, display name and whether it is the last
 * group.
 */
package com.valrolia.mirubee;

public class ModelTarifaGroup {
	private int Posicion;
	private String Name;
	private Boolean IsLast;
	
	public ModelTarifaGroup(int Posicion, String Name, boolean IsLast) {
		this.Posicion = Posicion;
		this.Name = Name;
		this.IsLast = IsLast;
	}
	
	public int getPosicion() {
		return Posicion;
	}

	public String getName() {
		return Name;
	}

	public boolean getIsLast(){ return IsLast; }
}
