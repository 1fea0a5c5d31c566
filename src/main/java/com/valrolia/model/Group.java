/*
 * Holds a named group of building ids. setJSON fills it from JSON, and getJSON writes the name and
 * ids back as a map, leaving out the id.
 */
package com.valrolia.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Group {
	private int id;
	private String name;
    private ArrayList<Integer> buildings_id = new ArrayList<Integer>();

	/**
	 * id is a primitive int, so it reads 0 until set; passing null to setId throws on unboxing.
	 */
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getGroupID_String() {
		return "" + id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setBuildings_id(ArrayList<Integer> buildings_id) {
		this.buildings_id = buildings_id;
	}

	public ArrayList<Integer> getBuildings_id() {
		return buildings_id;
	}

	public Map<String, Object> getJSON() {
		// -- Create object --//
		Map<String, Object> result = new HashMap<String, Object>();
		
		if (name != null)
			result.put("name", name);
		if (buildings_id != null)
			result.put("buildings_id", buildings_id);

		return result;
	}

	public void setJSON(JSONObject json) {
		id = json.optInt("id");
		name = json.optString("name");
        // The existing list is cleared rather than replaced, so a list earlier passed to
        // setBuildings_id, or obtained from getBuildings_id, is emptied and refilled in place.
        if (buildings_id == null) {
            buildings_id = new ArrayList();
        } else {
            buildings_id.clear();
        }

        JSONArray bArray = json.optJSONArray("buildings_id");
        if (bArray != null) {
            for (int i = 0; i < bArray.length(); i++) {
                // optInt yields 0 for entries that are not numbers, so such entries are stored as
                // 0.
                int b_id = bArray.optInt(i);
                buildings_id.add(b_id);
            }
        }

	}
}
