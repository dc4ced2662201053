/* Stand-in for the Paper API (not the real server): a text display keeps its text and settings. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;

public class TextDisplay extends Display {
    private Component text = Component.empty();

    public Component text() {
        return text;
    }

    public void text(Component text) {
        this.text = text;
    }

    /**
     * These setters only store values in settings; on Paper they change how the display is drawn.
     */
    public void setAlignment(TextAlignment alignment) {
        settings.put("alignment", alignment);
    }

    public void setSeeThrough(boolean seeThrough) {
        settings.put("see-through", seeThrough);
    }

    public void setTextOpacity(byte opacity) {
        settings.put("text-opacity", opacity);
    }

    public void setShadowed(boolean shadowed) {
        settings.put("shadow", shadowed);
    }

    public void setDefaultBackground(boolean background) {
        settings.put("default-background", background);
    }

    public void setBackgroundColor(Color color) {
        settings.put("background-color", color);
    }

    public void setLineWidth(int width) {
        settings.put("line-width", width);
    }

    public enum TextAlignment {
        CENTER
    }
}
