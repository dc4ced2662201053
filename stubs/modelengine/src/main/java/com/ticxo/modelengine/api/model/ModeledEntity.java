/* Stand-in for the ModelEngine plug-in (not the real one): an entity's active models by blueprint name. */
package com.ticxo.modelengine.api.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModeledEntity {
    private final Map<String, ActiveModel> models = new LinkedHashMap<>();

    public Map<String, ActiveModel> getModels() {
        return models;
    }
}
