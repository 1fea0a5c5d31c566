/*
 * Immutable header row of an energy list: position, value, progress, image and colour strings, and
 * whether it is the last group; the boxed value and progress may be null.
 */
package com.valrolia.mirubee;

public class ModelEnergyGroup {
	private int Posicion;
	private Float Valor;
	private Integer Progress;
	private String Imagen;
	private String Color;
	private Boolean IsLast;
	
	public ModelEnergyGroup(int Posicion, Float Valor, Integer Progress, String Imagen, String Color, boolean IsLast) {
		this.Posicion = Posicion;
		this.Valor = Valor;
		this.Progress = Progress;
		this.Imagen = Imagen;
		this.Color = Color;
		this.IsLast = IsLast;
	}
	
	public int getPosicion() {
		return Posicion;
	}
	
	public Float getValor() {
		return Valor;
	}
	
	public Integer getProgress() {
		return Progress;
	}
	
	public String getImagen() {
		return Imagen;
	}
	
	public String getColor() {
		return Color;
	}

	public boolean getIsLast(){ return IsLast; }
}
