// Stand-in for Minecraft's Language: only the members the mod calls, written from its callers.
package net.minecraft.locale;

public class Language {
}
