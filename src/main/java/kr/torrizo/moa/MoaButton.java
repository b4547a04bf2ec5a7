/*
 * Draws a flat button 20 pixels tall. Its border takes the accent colour while active and the
 * muted colour while inactive, around a dark inner fill. The label is clipped to fit and centred.
 * Presses on an inactive button are dropped.
 */
package kr.torrizo.moa;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A flat button in MoaScreen's palette. Primary buttons carry the accent colour; inactive ones are
 * dimmed and ignore presses.
 */
public final class MoaButton extends Button {
    private final boolean primary;

    public MoaButton(int x, int y, int width, String label, boolean primary, OnPress onPress) {
        super(x, y, width, 20, Component.literal(label), onPress);
        this.primary = primary;
    }

    @Override
    public void onPress() {
        // The active check sits here as well, so a disabled button does nothing even when code
        // calls onPress directly.
        if (active) super.onPress();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        int accent = primary ? 0xFF58A6FF : 0xFF30363D;
        g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), active ? accent : 0xFF30363D);
        g.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, 0xFF161B22);
        var font = Minecraft.getInstance().font;
        // The label is cut to the button width less 8 pixels, so a 100-pixel button shows at most
        // 92 pixels of text.
        String label = font.plainSubstrByWidth(getMessage().getString(), getWidth() - 8);
        // The text colour is grey while inactive, the accent colour for a primary button, and
        // otherwise the light colour. The y offset of 6 sets the text inside the 20-pixel height.
        g.text(font, label, getX() + (getWidth() - font.width(label)) / 2, getY() + 6,
                !active ? 0xFF8B949E : primary ? 0xFF58A6FF : 0xFFF0F6FC, false);
    }
}
