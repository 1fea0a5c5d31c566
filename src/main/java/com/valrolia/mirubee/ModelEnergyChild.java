/*
 * Holds one child row of an energy list, tied to its group position and its own position. Each
 * constructor fills exactly one payload (a ratio, a name or a Tip) and leaves the other two null,
 * so the row kind can be told by which getter returns non-null. No constructor sets the bitmap,
 * which stays null until setBitmap.
 */
package com.valrolia.mirubee;

import android.graphics.Bitmap;

import com.valrolia.model.Tip;

public class ModelEnergyChild {
	private int PosicionGroup;
	private int Posicion;
	private Float Ratio;
	private String Name;
	private Tip tip;
    private Bitmap bitmap;

	
	public ModelEnergyChild(int PosicionGroup, int Posicion, Float Ratio) {
		this.PosicionGroup = PosicionGroup;
		this.Posicion = Posicion;
		this.Ratio = Ratio;
		this.Name = null;
        this.tip = null;
	}

    public ModelEnergyChild(int PosicionGroup, int Posicion, String Name) {
        this.PosicionGroup = PosicionGroup;
        this.Posicion = Posicion;
        this.Ratio = null;
        this.Name = Name;
        this.tip = null;
    }

    public ModelEnergyChild(int PosicionGroup, int Posicion, Tip tip) {
        this.PosicionGroup = PosicionGroup;
        this.Posicion = Posicion;
        this.Ratio = null;
        this.Name = null;
        this.tip = tip;
    }
	
	public int PosicionGroup() {
		return PosicionGroup;
	}
	
	public int getPosicion() {
		return Posicion;
	}
	
	public Float getRatio() {
		return Ratio;
	}

    public Tip getTip() {
        return tip;
    }

	public String getName() {
		return Name;
	}

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
