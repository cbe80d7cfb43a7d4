/*
 * Collects named fields for one report event in a map and writes the whole map to the debug log as
 * a single line on commit(). The constructor puts category and status in first, and each setter
 * adds its key or replaces that key's value.
 */
package com.sigmob.sdk.common.mta;

import com.sigmob.logger.SigmobLog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A report point: an event with its fields, written to the log as one line by commit().
 */
public class PointEntitySigmob {

    /**
     * Insertion order is kept, so the logged map always starts with category then status;
     * LoadAdTest looks for a log message starting with "point {category=request".
     */
    protected final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public PointEntitySigmob(String category, String status) {
        fields.put("category", category);
        fields.put("status", status);
    }

    public void setPlacement_id(String placement_id) {
        fields.put("placement_id", placement_id);
    }

    public void setAdtype(String adtype) {
        fields.put("adtype", adtype);
    }

    public void setLoad_id(String load_id) {
        fields.put("load_id", load_id);
    }

    public void setRequest_id(String request_id) {
        fields.put("request_id", request_id);
    }

    public void setReady_filters(String ready_filters) {
        fields.put("ready_filters", ready_filters);
    }

    public void setOptions(HashMap<String, String> options) {
        fields.put("options", options);
    }

    public void setSub_category(String sub_category) {
        fields.put("sub_category", sub_category);
    }

    /**
     * The map's toString gives the form {category=..., status=..., ...}, with each key once
     * however often it was set.
     */
    public void commit() {
        SigmobLog.d("point " + fields);
    }
}
