/*
 * Holds one child row of a tariff list, keyed by its group position and its own position. Each
 * constructor sets at most one of power, tariff tip or distribution tariff and nulls the rest. The
 * two-argument form leaves all three null, for rows that carry no payload. No setters exist, so a
 * row's kind is fixed at creation and can be read back by checking which getter is non-null.
 */
package com.valrolia.mirubee;

import com.valrolia.model.DistributionTariff;
import com.valrolia.model.Power;
import com.valrolia.model.TariffTip;

public class ModelTarifaChild {
	private int PosicionGroup;
	private int Posicion;
	private Power power;
	private TariffTip tariffTip;
	private DistributionTariff distributionTariff;

	public ModelTarifaChild(int PosicionGroup, int Posicion) {
		this.PosicionGroup = PosicionGroup;
		this.Posicion = Posicion;
		this.power = null;
        this.tariffTip = null;
        this.distributionTariff = null;
	}

    public ModelTarifaChild(int PosicionGroup, int Posicion, Power power) {
        this.PosicionGroup = PosicionGroup;
        this.Posicion = Posicion;
        this.power = power;
        this.tariffTip = null;
        this.distributionTariff = null;
    }

    public ModelTarifaChild(int PosicionGroup, int Posicion, TariffTip tariffTip) {
        this.PosicionGroup = PosicionGroup;
        this.Posicion = Posicion;
        this.power = null;
        this.tariffTip = tariffTip;
        this.distributionTariff = null;
    }

    public ModelTarifaChild(int PosicionGroup, int Posicion, DistributionTariff distributionTariff) {
        this.PosicionGroup = PosicionGroup;
        this.Posicion = Posicion;
        this.power = null;
        this.tariffTip = null;
        this.distributionTariff = distributionTariff;
    }
	
	public int PosicionGroup() {
		return PosicionGroup;
	}
	
	public int getPosicion() {
		return Posicion;
	}

	public Power getPower() {
		return power;
	}

	public TariffTip getTariffTip() {
		return tariffTip;
	}

	public DistributionTariff getDistributionTariff() {
		return distributionTariff;
	}
}
