/*
 * Callbacks for an appliance editing screen, including a group lookup by type id.
 */
package com.valrolia.mirubee;

public interface IEditionAppliance {

    void newAppliance();
    void updateView();
    String getGroup(String applianceTypeId);
}
