/*
 * A station held as an id and a display name, which can be serialized and copied.
 */
package com.selretec.travelloadv3.model.rail;

import java.io.Serializable;

public class RailSearchStation implements Cloneable, Serializable {
    private static final String TAG = "TL." + RailSearchStation.class.getSimpleName();
    public static final String ARRIVAL = "arrival";
    public static final String DEPARTURE = "departure";
    private static final long serialVersionUID = 517705624435381200L;

    public String id;
    public String name;

    public RailSearchStation(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public RailSearchStation clone() {
        return new RailSearchStation(id, name);
    }

    @Override
    public String toString() {
        return "RailSearchStation [id=" + id + ", name=" + name + "]";
    }

}
