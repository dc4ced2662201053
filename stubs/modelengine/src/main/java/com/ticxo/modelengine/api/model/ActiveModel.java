/* Stand-in for the ModelEngine plug-in (not the real one): a model of one blueprint with its bones by name. */
package com.ticxo.modelengine.api.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint;
import com.ticxo.modelengine.api.model.bone.ModelBone;

public class ActiveModel {
    private final ModelBlueprint blueprint;
    private final Map<String, ModelBone> bones = new LinkedHashMap<>();

    public ActiveModel(ModelBlueprint blueprint) {
        this.blueprint = blueprint;
    }

    public ModelBlueprint getBlueprint() {
        return blueprint;
    }

    public Map<String, ModelBone> getBones() {
        return bones;
    }
}
