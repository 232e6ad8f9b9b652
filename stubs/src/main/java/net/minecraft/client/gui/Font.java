// Stand-in for Minecraft's Font: the client's text font, which draws nothing here.
package net.minecraft.client.gui;

public final class Font {}
