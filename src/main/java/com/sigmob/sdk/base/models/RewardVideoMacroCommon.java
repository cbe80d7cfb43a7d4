package com.sigmob.sdk.base.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The macros of one ad, such as _ADSCENE_, and their values, replaced in its tracking URLs.
 */
public class RewardVideoMacroCommon implements Serializable {

    private final HashMap<String, String> macros = new HashMap<String, String>();

    public void addMarcoKey(String key, String value) {
        macros.put(key, value);
    }

    public String macroProcess(String url) {
        for (Map.Entry<String, String> macro : macros.entrySet()) {
            // A null value removes the macro from the URL. HashMap order is not fixed, so a value
            // that itself contains another macro may or may not be replaced; for example,
            // _ADSCENE_ set to "home" turns "s=_ADSCENE_" into "s=home".
            url = url.replace(macro.getKey(), macro.getValue() == null ? "" : macro.getValue());
        }
        return url;
    }
}
