/* Stand-in for the ModelEngine plug-in (not the real one): a model's blueprint, known by its name. */
package com.ticxo.modelengine.api.generator.blueprint;

public class ModelBlueprint {
    private final String name;

    public ModelBlueprint(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
